/*
 * Keeps two small lookup stores in Master.db: master lists grouped by a caller-chosen type, and
 * the feature switches from the login reply. insertMasterData replaces a type's master rows as a
 * whole. fetchDocumentTypes and getAllLabels read them back in stored order through the
 * autoincrement _id. insertFeatures replaces the features as a whole, and fetchFeature looks them
 * up one code at a time.
 */
package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnelio.rio.seafarerportalandroid.MasterModel;

import helper.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Master rows by type (Id, Name, Code) and the features of the login reply (code -> on). Every
 * method opens the database and closes it before returning.
 */
public class MasterDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Master.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * Type separates the lists that share this table. _id records insertion order, which both
     * readers sort by.
     */
    private static final String SQL_CREATE_MASTER =
            "CREATE TABLE MasterEntity (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "Type TEXT," +
                    "Id INTEGER," +
                    "Name TEXT," +
                    "Code TEXT )";

    private static final String SQL_CREATE_FEATURES =
            "CREATE TABLE FeatureEntity (" +
                    "Code TEXT PRIMARY KEY," +
                    "IsEnabled TEXT )";

    public MasterDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_MASTER);
        db.execSQL(SQL_CREATE_FEATURES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops both tables; lists and features come back only when they are next
        // inserted.
        db.execSQL("DROP TABLE IF EXISTS MasterEntity");
        db.execSQL("DROP TABLE IF EXISTS FeatureEntity");
        onCreate(db);
    }

    /**
     * Replaces the rows of the type with the reply's "MasterList" (Id, Name, Code) and returns
     * them in that order.
     */
    public ArrayList<MasterModel> insertMasterData(JSONObject response, String type) throws JSONException {
        ArrayList<MasterModel> masterList = new ArrayList<>();
        // This is read before the database opens, so a reply without "MasterList" throws with
        // nothing changed.
        JSONArray rows = response.getJSONArray("MasterList");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // Only this type's rows are removed; other types' lists stay.
            db.delete("MasterEntity", "Type = ?", new String[]{type});
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("Type", type);
                // getInt throws when Id is missing or not a number. The exception passes out, the
                // transaction rolls back and the old rows of the type remain.
                values.put("Id", row.getInt("Id"));
                values.put("Name", row.getString("Name"));
                values.put("Code", row.getString("Code"));
                db.insert("MasterEntity", null, values);
                // The returned list carries only name and code, in reply order. This matches what
                // fetchDocumentTypes later returns for the same type.
                masterList.add(new MasterModel(row.getString("Name"), row.getString("Code")));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        return masterList;
    }

    /**
     * Reads the rows of the type as name/code pairs in stored order; an unknown type gives an
     * empty list.
     */
    public ArrayList<MasterModel> fetchDocumentTypes(String type) {
        ArrayList<MasterModel> masterList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("MasterEntity", new String[]{"Id", "Name", "Code"}, "Type = ?", new String[]{type}, null, null, "_id");
        if (cursor.moveToFirst()) {
            do {
                masterList.add(new MasterModel(cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Code"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return masterList;
    }

    /**
     * The rows of the type as spinner rows: id, name (shown) and code (database code).
     */
    public List<SpinnerObject> getAllLabels(String type) {
        List<SpinnerObject> labels = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("MasterEntity", new String[]{"Id", "Name", "Code"}, "Type = ?", new String[]{type}, null, null, "_id");
        if (cursor.moveToFirst()) {
            do {
                // Unlike fetchDocumentTypes, this keeps the numeric Id, read back as an int.
                labels.add(new SpinnerObject(cursor.getInt(cursor.getColumnIndexOrThrow("Id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Code"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return labels;
    }

    /**
     * Replaces the features with the login reply's list of {Code, IsEnabled}.
     */
    public void insertFeatures(JSONArray features) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // All features are cleared, so a code missing from the new list reads as off
            // afterwards.
            db.delete("FeatureEntity", null, null);
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("Code", feature.getString("Code"));
                values.put("IsEnabled", feature.getString("IsEnabled"));
                // A code listed twice breaks the primary key. insert then returns -1 rather than
                // throwing, so the first entry is kept.
                db.insert("FeatureEntity", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * True when the login reply listed the feature as on ("Y").
     */
    public boolean fetchFeature(String code) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("FeatureEntity", new String[]{"IsEnabled"}, "Code = ?", new String[]{code}, null, null, null);
        boolean enabled = false;
        if (cursor.moveToFirst()) {
            // Only the exact string Y counts; a missing code, "N" or "y" all give false.
            enabled = "Y".equals(cursor.getString(cursor.getColumnIndexOrThrow("IsEnabled")));
        }
        cursor.close();
        db.close();
        return enabled;
    }
}
