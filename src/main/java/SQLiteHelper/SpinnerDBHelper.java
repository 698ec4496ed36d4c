package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import helper.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spinner lists filled at login: "CUR" currencies, "CAT" expense categories, "VSL" vessels. Every
 * method opens the database and closes it before returning.
 */
public class SpinnerDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Spinner.db";
    public static final int DATABASE_VERSION = 1;

    private static final String SQL_CREATE_SPINNER =
            "CREATE TABLE SpinnerEntity (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "Type TEXT," +
                    "Id INTEGER," +
                    "Name TEXT," +
                    "Code TEXT )";

    public SpinnerDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SPINNER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS SpinnerEntity");
        onCreate(db);
    }

    /**
     * Replaces the rows of the type with the list's {Id, Name, Code}.
     */
    public void insertSpinnerData(JSONArray rows, String type) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("SpinnerEntity", "Type = ?", new String[]{type});
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("Type", type);
                values.put("Id", row.getInt("Id"));
                values.put("Name", row.getString("Name"));
                values.put("Code", row.getString("Code"));
                db.insert("SpinnerEntity", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * The rows of the type: id, name (shown) and code.
     */
    public List<SpinnerObject> getAllLabels(String type) {
        return fetch(type, "_id");
    }

    /**
     * The vessels: id (VesselId), name (shown) and code (VesselObjectId, the database code).
     */
    public List<SpinnerObject> getVesselList(String type) {
        return fetch(type, "_id");
    }

    /**
     * The rows of the type: id, name and code, in the given order.
     */
    protected List<SpinnerObject> fetch(String type, String orderBy) {
        List<SpinnerObject> labels = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("SpinnerEntity", new String[]{"Id", "Name", "Code"}, "Type = ?", new String[]{type}, null, null, orderBy);
        if (cursor.moveToFirst()) {
            do {
                labels.add(new SpinnerObject(cursor.getInt(cursor.getColumnIndexOrThrow("Id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Code"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return labels;
    }
}
