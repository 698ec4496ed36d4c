package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the downloads list (table Downloads) from FileManager/FetchDownloadsDetails.
 */
public class DownloadsDBHelper extends DocumentsBaseDBHelper {

    public DownloadsDBHelper(Context context) {
        super(context);
    }

    /**
     * Replaces the table with the reply's "DownloadEntity" rows; a row whose file was downloaded
     * keeps its tick. A reply without that array (a refused call) throws and leaves the table.
     */
    public void setDownloadsSQLite(JSONObject response, Context context) throws Exception {
        JSONArray rows = response.getJSONArray("DownloadEntity");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            Set<String> downloaded = downloadedKeys(db, "Downloads");
            db.delete("Downloads", null, null);
            for (int i = 0; i < rows.length(); i++) {
                ContentValues values = rowValues(rows.getJSONObject(i), DOWNLOADS_COLUMNS);
                markDownloaded(values, downloaded);
                db.insert("Downloads", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
