/*
 * STAND-IN for the company's server (see StubServer): allotments and the account holders they go
 * to. Records come from stubs/server/data.json under "Beneficiaries", "Allotments" and
 * "AllotmentDetails" (one row per month, STATUS "PEN" until the month is processed). Inserts and
 * deletes posted to Allotment/Allotment change these records, and later fetches answer from them.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AllotmentApi {

    private AllotmentApi() {
    }

    public static void register(StubServer s) {
        s.route("Allotment/AllotmentFetchMobile", call -> fetch(s, call.json));
        s.route("Allotment/AllotmentFetchMobileBSMSwiftCode", call -> fetch(s, call.json));

        s.route("Beneficiary/FetchBeneficiary", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            return StubServer.ok("").put("Beneficiary", ofEmployee(s.data.getJSONArray("Beneficiaries"), call.json.getString("EmpId")));
        });

        // One allotment per call, in Allotment[0]; ControlEntity[0] carries EmpId and DeviceId.
        s.route("Allotment/Allotment", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            String empId = call.json.getJSONArray("ControlEntity").getJSONObject(0).getString("EmpId");
            JSONObject allotment = call.json.getJSONArray("Allotment").getJSONObject(0);
            String operation = allotment.optString("OPERATION_TYPE");
            if (operation.equals("INS")) return insert(s, empId, allotment);
            if (operation.equals("DEL")) return delete(s, empId, allotment.optString("ID"));
            return StubServer.failed("Unknown operation " + operation);
        });
    }

    /**
     * One page of the crew member's allotments, latest FROM_PERIOD first, with the monthly details
     * of the allotments on that page only.
     */
    private static JSONObject fetch(StubServer s, JSONObject body) throws JSONException {
        if (!s.authorised(body)) return StubServer.signedOut();
        List<JSONObject> rows = new ArrayList<>();
        JSONArray mine = ofEmployee(s.data.getJSONArray("Allotments"), body.getString("EmpId"));
        for (int i = 0; i < mine.length(); i++) rows.add(mine.getJSONObject(i));
        Collections.sort(rows, (a, b) -> {
            int byFrom = b.optString("FROM_PERIOD").compareTo(a.optString("FROM_PERIOD"));
            return byFrom != 0 ? byFrom : Integer.compare(b.optInt("ID"), a.optInt("ID"));
        });
        JSONArray sorted = new JSONArray();
        for (JSONObject row : rows) sorted.put(row);
        JSONArray page = StubServer.page(sorted, body);

        Set<String> ids = new HashSet<>();
        for (int i = 0; i < page.length(); i++) ids.add(page.getJSONObject(i).getString("ID"));
        JSONArray details = new JSONArray();
        JSONArray all = s.data.getJSONArray("AllotmentDetails");
        for (int i = 0; i < all.length(); i++) {
            if (ids.contains(all.getJSONObject(i).getString("ALLOTMENT_ID"))) details.put(all.get(i));
        }
        return StubServer.ok("").put("Allotments", page).put("AllotmentDetails", details);
    }

    /** Stores a new allotment and one pending detail row for each month from FROM to TO. */
    private static JSONObject insert(StubServer s, String empId, JSONObject posted) throws JSONException {
        JSONObject account = beneficiary(s, empId, posted.optString("BANK_ACCOUNT_ID"));
        if (account == null) return StubServer.failed("Please select a valid account holder");
        String code = currencyCode(s, posted.optString("CURRENCY_ID"));
        if (code == null) return StubServer.failed("Please select a valid currency");
        double amount;
        try {
            amount = Double.parseDouble(posted.optString("AMOUNT"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) return StubServer.failed("Please enter a valid amount");
        Date from = parsePeriod(posted.optString("FROM_PERIOD"));
        Date to = parsePeriod(posted.optString("TO_PERIOD"));
        if (from == null || to == null) return StubServer.failed("Please enter valid from and to months");
        if (to.before(from)) return StubServer.failed("The to month cannot be before the from month");

        JSONArray allotments = s.data.getJSONArray("Allotments");
        int id = 0;
        for (int i = 0; i < allotments.length(); i++) id = Math.max(id, allotments.getJSONObject(i).optInt("ID"));
        id++;

        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat shortMonth = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
        allotments.put(new JSONObject()
                .put("ID", String.valueOf(id))
                .put("EMP_ID", empId)
                .put("BENEFICIARY_NAME", account.optString("FIRST_NAME") + " " + account.optString("SUR_NAME"))
                .put("BANK_NAME", account.optString("BANK_NAME"))
                .put("ACCOUNT_NO", account.optString("ACCOUNT_NO"))
                .put("CURRENCY_ID", posted.optString("CURRENCY_ID"))
                .put("CODE", code)
                .put("AMOUNT", posted.optString("AMOUNT"))
                .put("BANK_ACCOUNT_ID", account.optString("ID"))
                .put("FROM_PERIOD", stored.format(from))
                .put("TO_PERIOD", stored.format(to))
                .put("PERIOD", shortMonth.format(from) + " - " + shortMonth.format(to))
                .put("ALLOTMENT_TYPE", posted.optString("ALLOTMENT_TYPE").isEmpty() ? "Fixed" : posted.optString("ALLOTMENT_TYPE"))
                .put("IS_EDITABLE", "Y"));

        String[] monthNames = new DateFormatSymbols(Locale.ENGLISH).getMonths();
        JSONArray details = s.data.getJSONArray("AllotmentDetails");
        Calendar month = Calendar.getInstance();
        month.setTime(from);
        month.set(Calendar.DAY_OF_MONTH, 1);
        while (!month.getTime().after(to)) {
            details.put(new JSONObject()
                    .put("ALLOTMENT_ID", String.valueOf(id))
                    .put("STATUS", "PEN")
                    .put("MONTH", monthNames[month.get(Calendar.MONTH)])
                    .put("YEAR", String.valueOf(month.get(Calendar.YEAR)))
                    .put("TRANSACTION_DATE", ""));
            month.add(Calendar.MONTH, 1);
        }
        return StubServer.ok("Allotment saved successfully");
    }

    /** Removes an allotment and its months, refused once any month has been processed. */
    private static JSONObject delete(StubServer s, String empId, String id) throws JSONException {
        JSONArray allotments = s.data.getJSONArray("Allotments");
        int index = -1;
        for (int i = 0; i < allotments.length(); i++) {
            JSONObject row = allotments.getJSONObject(i);
            if (row.optString("ID").equals(id) && row.optString("EMP_ID").equals(empId)) index = i;
        }
        if (index < 0) return StubServer.failed("No such allotment");
        JSONArray details = s.data.getJSONArray("AllotmentDetails");
        for (int i = 0; i < details.length(); i++) {
            JSONObject row = details.getJSONObject(i);
            if (row.optString("ALLOTMENT_ID").equals(id) && !row.optString("STATUS").equals("PEN"))
                return StubServer.failed("Allotment cannot be deleted, since it has been already processed.");
        }
        allotments.remove(index);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < details.length(); i++) {
            if (!details.getJSONObject(i).optString("ALLOTMENT_ID").equals(id)) kept.put(details.get(i));
        }
        s.data.put("AllotmentDetails", kept);
        return StubServer.ok("Allotment deleted successfully");
    }

    private static JSONArray ofEmployee(JSONArray rows, String empId) throws JSONException {
        JSONArray mine = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString("EMP_ID").equals(empId)) mine.put(rows.get(i));
        }
        return mine;
    }

    private static JSONObject beneficiary(StubServer s, String empId, String id) throws JSONException {
        JSONArray all = s.data.getJSONArray("Beneficiaries");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (b.optString("ID").equals(id) && b.optString("EMP_ID").equals(empId)) return b;
        }
        return null;
    }

    /** The currency's code from the master list "CUR" (data.json), or null when unknown. */
    private static String currencyCode(StubServer s, String id) throws JSONException {
        JSONArray currencies = s.data.getJSONObject("Master").getJSONArray("CUR");
        for (int i = 0; i < currencies.length(); i++) {
            JSONObject c = currencies.getJSONObject(i);
            if (c.optString("Id").equals(id)) return c.optString("Code");
        }
        return null;
    }

    /** "yyyyMMdd" as the app posts it, or null when it is not a date. */
    private static Date parsePeriod(String period) {
        SimpleDateFormat posted = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        posted.setLenient(false);
        try {
            return period.length() == 8 ? posted.parse(period) : null;
        } catch (ParseException e) {
            return null;
        }
    }
}
