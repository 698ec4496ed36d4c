/*
 * Seeds the settings table from the server's reminder list and keeps rows that already exist.
 * getNotificationList reads every row back in the order the rows were first inserted. The two
 * setters each change one column of the row matching a code. A code only gets a row through
 * setNotificationList, so the setters do nothing for codes the server has not yet sent.
 */
package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnelio.rio.seafarerportalandroid.NotificationModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's notification settings, one row per reminder code: default lead days (from the
 * server), the user's lead days (null until set) and the on/off flag "Y"/"N". Every method opens
 * the database and closes it before returning.
 */
public class NotificationDbHelper extends SQLiteOpenHelper {

    /**
     * The database file name; the version below triggers onUpgrade when it is raised.
     */
    public static final String DATABASE_NAME = "NotificationSettings.db";
    public static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "NotificationSettings";

    /**
     * Code is the primary key, which gives each reminder code at most one row and makes the
     * ignore-on-conflict insert below work. Every column, including the day counts, is stored as
     * text.
     */
    private static final String SQL_CREATE_SETTINGS =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "Code TEXT PRIMARY KEY," +
                    "DefaultDays TEXT," +
                    "UserDefinedDays TEXT," +
                    "IsUserConfigured TEXT )";

    /**
     * The database is opened lazily: the file and table are created on the first get…Database
     * call, not here.
     */
    public NotificationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SETTINGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, so every user-chosen day count and on/off flag is lost until
        // setNotificationList seeds the rows again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Adds a row, switched on, for each reminder code of the reminder list reply ("ReminderList")
     * that has none yet; existing rows keep the user's settings.
     */
    public void setNotificationList(JSONObject json) {
        // The database is closed in the finally block, so it closes even when the JSON is
        // malformed.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // A reply without "ReminderList" throws here, is caught below, and the table stays as
            // it was.
            JSONArray rows = json.getJSONArray("ReminderList");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("Code", row.getString("Code"));
                values.put("DefaultDays", row.getString("DefaultDays"));
                // A new row has no user value yet; readers see null until setUserDefinedDays is
                // called for that code.
                values.putNull("UserDefinedDays");
                values.put("IsUserConfigured", "Y");
                // With CONFLICT_IGNORE, a code that already has a row is skipped whole: its
                // DefaultDays is not refreshed from the server, and its user settings survive.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            // There is no transaction, so a row missing "Code" or "DefaultDays" ends the loop, and
            // the rows inserted before it are kept.
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Returns one NotificationModel per row; any of its string fields may be null, UserDefinedDays
     * most often. On a database error the rows read so far are returned.
     */
    public List<NotificationModel> getNotificationList() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        List<NotificationModel> list = new ArrayList<NotificationModel>();
        try {
            // Ordering by rowid keeps the server's first-seen order, because rows are only ever
            // added, never re-inserted.
            cursor = db.query(TABLE_NAME, new String[]{"Code", "DefaultDays", "UserDefinedDays", "IsUserConfigured"},
                    null, null, null, null, "rowid");
            if (cursor.moveToFirst()) {
                do {
                    list.add(new NotificationModel(
                            cursor.getString(cursor.getColumnIndexOrThrow("Code")),
                            cursor.getString(cursor.getColumnIndexOrThrow("DefaultDays")),
                            cursor.getString(cursor.getColumnIndexOrThrow("UserDefinedDays")),
                            cursor.getString(cursor.getColumnIndexOrThrow("IsUserConfigured"))));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return list;
    }

    /**
     * Stores days as its decimal text, for example 7 becomes "7". A code without a row changes
     * nothing. There is no catch, so errors reach the caller after the database is closed.
     */
    public void setUserDefinedDays(String code, int days) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("UserDefinedDays", String.valueOf(days));
            db.update(TABLE_NAME, values, "Code = ?", new String[]{code});
        } finally {
            db.close();
        }
    }

    /**
     * Stores the flag exactly as passed, with no check that it is "Y" or "N"; an unknown code
     * updates no row.
     */
    public void setIsUserConfigured(String code, String isUserConfigured) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("IsUserConfigured", isUserConfigured);
            db.update(TABLE_NAME, values, "Code = ?", new String[]{code});
        } finally {
            db.close();
        }
    }
}
