/*
 * Creates and versions the single Documents.db that the document-area helpers share, and gives
 * them the pieces their refresh code reuses. Each column list is both a table's TEXT columns and
 * the JSON keys that rowValues reads, so adding a name to a list adds it to the table and to what
 * is copied from a reply. downloadedKeys and markDownloaded work as a pair around a table refresh:
 * the ticks are read before the delete, then each new row's tick is set as it is inserted.
 */
package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The one database of the document area (documents, downloads, payslips and the documents'
 * attachments). AttachmentDetailsDBHelper, DocumentsDBHelper, DownloadsDBHelper and PayslipDBHelper
 * all extend this class, so whichever of them opens the database first creates all four tables.
 */
public class DocumentsBaseDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Documents.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * downloadedKeys and markDownloaded build their key from ID and Attachment_Modified_On, so
     * both names must stay in the Documents, Downloads and PaySlips lists.
     */
    static final String[] DOCUMENTS_COLUMNS = {"ID", "DocId", "Doctype", "Name", "DocumentNo", "IssueDate",
            "ExpiryDate", "IsExpired", "Flag", "Attachment_Modified_On", "Country", "FileUrl", "Verified_By",
            "Verified_By_Date", "National_Doc", "Remarks", "Attachment", "IssuePlace", "DocTypeId", "CountryId",
            "IsDirect", "Is_OnBoard"};
    static final String[] DOWNLOADS_COLUMNS = {"ID", "Doctype", "Name", "IsExpired", "DocCode", "Flag",
            "Attachment_Modified_On", "From_Date", "FileName"};
    static final String[] PAYSLIPS_COLUMNS = {"ID", "Month", "Processed_On", "Total", "Code", "Year", "FileName",
            "Attachment_Modified_On", "Remarks", "Flag", "RefId", "Is_Reviewed", "IsDirect"};
    /**
     * ID and Doctype hold the owning document's values, which DocumentsDBHelper writes over
     * whatever the attachment reply had.
     */
    static final String[] ATTACHMENT_COLUMNS = {"ID", "ATTACHMENT_ID", "Doctype", "FileName", "HiddenFileName",
            "ModifiedOn"};

    public DocumentsBaseDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTable("Documents", DOCUMENTS_COLUMNS, true));
        db.execSQL(createTable("Downloads", DOWNLOADS_COLUMNS, true));
        db.execSQL(createTable("PaySlips", PAYSLIPS_COLUMNS, true));
        db.execSQL(createTable("AttachmentDetailsEntity", ATTACHMENT_COLUMNS, false));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops every table, so cached rows and download ticks are lost until the
        // next refresh rebuilds them.
        db.execSQL("DROP TABLE IF EXISTS Documents");
        db.execSQL("DROP TABLE IF EXISTS Downloads");
        db.execSQL("DROP TABLE IF EXISTS PaySlips");
        db.execSQL("DROP TABLE IF EXISTS AttachmentDetailsEntity");
        onCreate(db);
    }

    /**
     * For Downloads this yields "CREATE TABLE Downloads (ID TEXT,Doctype TEXT,...,FileName
     * TEXT,IS_DOWNLOADED INTEGER DEFAULT 0)"; only the attachment table is built without the flag.
     */
    private static String createTable(String table, String[] columns, boolean downloadFlag) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ",").append(columns[i]).append(" TEXT");
        }
        if (downloadFlag) {
            sql.append(",IS_DOWNLOADED INTEGER DEFAULT 0");
        }
        return sql.append(")").toString();
    }

    /**
     * The row's values of the columns, taken from the reply's keys of the same names ("" when a
     * key is missing or null).
     */
    static ContentValues rowValues(JSONObject row, String[] columns) {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            // isNull is true both for a missing key and for a JSON null, so no column is ever
            // stored as SQL NULL from here.
            values.put(column, row.isNull(column) ? "" : row.optString(column));
        }
        return values;
    }

    /**
     * The rows of the table marked downloaded, as ID + "|" + Attachment_Modified_On: a refreshed
     * row keeps its tick while its file is the one downloaded.
     */
    static Set<String> downloadedKeys(SQLiteDatabase db, String table) {
        Set<String> keys = new HashSet<>();
        Cursor cursor = db.query(table, new String[]{"ID", "Attachment_Modified_On"}, "IS_DOWNLOADED = ?",
                new String[]{"1"}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                // A row with ID 7 and file stamp m1 gives the key 7|m1.
                keys.add(cursor.getString(cursor.getColumnIndexOrThrow("ID")) + "|"
                        + cursor.getString(cursor.getColumnIndexOrThrow("Attachment_Modified_On")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return keys;
    }

    static void markDownloaded(ContentValues values, Set<String> downloaded) {
        String key = values.getAsString("ID") + "|" + values.getAsString("Attachment_Modified_On");
        // A row that kept its ID but has a new Attachment_Modified_On gets 0, so a changed file
        // has to be downloaded again.
        values.put("IS_DOWNLOADED", downloaded.contains(key) ? 1 : 0);
    }
}
