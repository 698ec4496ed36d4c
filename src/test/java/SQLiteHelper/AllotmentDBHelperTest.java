/*
 * Checks AllotmentDBHelper against the Robolectric application. Each test writes JSON shaped like
 * a server reply through setAllotmentDetails or setAllotments, then reads it back with
 * fetchAllotmentDetails, getAllotmentDetailsList or fetchAllotments. The month, page and allotment
 * helpers build those replies, setting every key the rows carry so that only the values under test
 * differ.
 */
package SQLiteHelper;

import static org.junit.Assert.assertEquals;

import com.melnelio.rio.seafarerportalandroid.AppTestSupport;
import com.melnelio.rio.seafarerportalandroid.RemittancesModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules of the allotments cache that the allotments list and its delete rest on. */
public class AllotmentDBHelperTest extends AppTestSupport {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own helper
     * object.
     */
    private final AllotmentDBHelper db = new AllotmentDBHelper(RuntimeEnvironment.getApplication());

    @Test
    public void detailsAreGroupedByAllotmentAndTheLatestProcessedMonthFound() throws Exception {
        // The rows are out of date order on purpose. Allotment 7 has four rows: November 2023,
        // February 2024 and December 2023 processed, and March 2024 pending. Allotment 12 has only
        // pending rows, and 9 has one processed May 2024 row.
        JSONArray rows = new JSONArray()
                .put(month("7", "PRC", "November", "2023"))
                .put(month("12", "PEN", "April", "2024"))
                .put(month("7", "PRC", "February", "2024"))
                .put(month("9", "PRC", "May", "2024"))
                .put(month("7", "PEN", "March", "2024"))
                .put(month("12", "PEN", "May", "2024"))
                .put(month("7", "PRC", "December", "2023"));
        db.setAllotmentDetails(new JSONObject().put("AllotmentDetails", rows), true);

        HashMap<Integer, ArrayList<RemittancesModel>> groups = db.fetchAllotmentDetails();
        assertEquals(3, groups.size());
        assertEquals(4, groups.get(7).size());
        assertEquals(2, groups.get(12).size());
        assertEquals(1, groups.get(9).size());
        for (int id : new int[]{7, 12, 9}) {
            for (RemittancesModel m : groups.get(id)) assertEquals(id, m.getId());
        }

        // Only processed rows count, formatted MM-yyyy. For 7, February 2024 wins: March is
        // pending, and December 2023 is older even though it comes last in the input. Allotment 12
        // has no processed row, so it gives an empty string.
        assertEquals("02-2024", db.getAllotmentDetailsList(7));
        assertEquals("05-2024", db.getAllotmentDetailsList(9));
        assertEquals("", db.getAllotmentDetailsList(12));
    }

    @Test
    public void allotmentsComeLatestFirstAndAreKeptUnlessDeleteIsAsked() throws Exception {
        // Worked case: true stores 1 (2023-05) and 2 (2024-01), and false then adds 3 (2023-11)
        // without clearing them. Reading latest FROM_PERIOD first gives [2, 3, 1]. The next true
        // call leaves only 4.
        db.setAllotments(page(allotment("1", "2023-05-01"), allotment("2", "2024-01-01")), true);
        db.setAllotments(page(allotment("3", "2023-11-01")), false);
        assertEquals("[2, 3, 1]", ids(db.fetchAllotments()));
        db.setAllotments(page(allotment("4", "2022-01-01")), true);
        assertEquals("[4]", ids(db.fetchAllotments()));
    }

    @Test
    public void monthNamesAreReadAsTheServerSendsThemWhateverTheDeviceLanguage() throws Exception {
        java.util.Locale device = java.util.Locale.getDefault();
        // German month names differ from the English ones in the reply, so parsing with the
        // default locale would fail here. The finally block puts the device locale back so later
        // tests are unaffected.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            db.setAllotmentDetails(new JSONObject().put("AllotmentDetails", new JSONArray().put(month("7", "PRC", "March", "2024"))), true);
            assertEquals("03-2024", db.getAllotmentDetailsList(7));
        } finally {
            java.util.Locale.setDefault(device);
        }
    }

    private static JSONObject month(String id, String status, String month, String year) throws Exception {
        return new JSONObject().put("ALLOTMENT_ID", id).put("STATUS", status).put("MONTH", month)
                .put("YEAR", year).put("TRANSACTION_DATE", "");
    }

    private static JSONObject page(JSONObject... allotments) throws Exception {
        return new JSONObject().put("Allotments", new JSONArray(java.util.Arrays.asList(allotments)));
    }

    private static JSONObject allotment(String id, String from) throws Exception {
        JSONObject row = new JSONObject().put("ID", id).put("FROM_PERIOD", from);
        for (String key : new String[]{"BENEFICIARY_NAME", "BANK_NAME", "ACCOUNT_NO", "CURRENCY_ID", "CODE", "AMOUNT",
                "BANK_ACCOUNT_ID", "TO_PERIOD", "PERIOD", "ALLOTMENT_TYPE", "IS_EDITABLE"}) row.put(key, "");
        return row;
    }

    /**
     * Joins the ids with List.toString, for example "[2, 3, 1]", so a whole order is checked in
     * one assertion.
     */
    private static String ids(List<RemittancesModel> list) {
        List<Integer> ids = new ArrayList<>();
        for (RemittancesModel m : list) ids.add(m.getId());
        return ids.toString();
    }
}
