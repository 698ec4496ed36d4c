package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import helper.CommonFunctions;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the payslips (table PaySlips) from FileManager/FetchDownloadsDetails, page by page.
 */
public class PayslipDBHelper extends DocumentsBaseDBHelper {

    /**
     * Cleared by the caller for later pages, which are added to the stored ones.
     */
    public boolean isDelete = true;

    public PayslipDBHelper(Context context) {
        super(context);
    }

    /**
     * Stores the reply's "DownloadEntity" rows. With isDelete (and the field) true the table is
     * emptied first (a first page); otherwise a row updates the stored row of its ID or is
     * added. A refused reply (checked with isAutenticate) leaves the table as it is.
     */
    public void setPayslipSQLite(JSONObject response, Context context, boolean isDelete) throws Exception {
        if (!new CommonFunctions(context).isAutenticate(response)) {
            return;
        }
        JSONArray rows = response.getJSONArray("DownloadEntity");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            Set<String> downloaded = downloadedKeys(db, "PaySlips");
            if (this.isDelete && isDelete) {
                db.delete("PaySlips", null, null);
            }
            for (int i = 0; i < rows.length(); i++) {
                ContentValues values = rowValues(rows.getJSONObject(i), PAYSLIPS_COLUMNS);
                markDownloaded(values, downloaded);
                if (db.update("PaySlips", values, "ID = ?", new String[]{values.getAsString("ID")}) == 0) {
                    db.insert("PaySlips", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
