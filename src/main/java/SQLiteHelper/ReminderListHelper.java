/*
 * Caches the server's reminder list in its own database so alarms can be scheduled without a
 * network call. setReminders wipes the table and inserts one row per reply entry in reply order.
 * fetchReminders returns the rows in that same order, because the AUTOINCREMENT Id follows insert
 * order. Only Code is required in each entry; the other fields default to empty text.
 */
package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnelio.rio.seafarerportalandroid.ReminderModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reminders of Home/NotificationRemainderList ("ReminderList": Code, MsgType, Date,
 * MessageContent, DefaultDays), cached for the alarm scheduling. Every method opens the database
 * and closes it before returning.
 */
public class ReminderListHelper extends SQLiteOpenHelper {

    /**
     * A separate database file from the notification settings; the two are not joined here.
     */
    public static final String DATABASE_NAME = "Reminders.db";
    public static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "ReminderList";

    /**
     * Id exists only to keep insert order. Code is not unique, so a code repeated in the reply
     * gives two rows.
     */
    private static final String SQL_CREATE_REMINDERS =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "Code TEXT," +
                    "MsgType TEXT," +
                    "Date TEXT," +
                    "MessageContent TEXT," +
                    "DefaultDays TEXT )";

    public ReminderListHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_REMINDERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the cache; it refills on the next setReminders call.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /** Replaces the cached reminders with the reply's list. */
    public void setReminders(JSONObject json) {
        // Closed in the finally block, so the database closes on both the success path and the
        // error path.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The array is read before the delete, so a reply without "ReminderList" throws first
            // and keeps the old cache.
            JSONArray rows = json.getJSONArray("ReminderList");
            // There is no transaction: if an entry fails below, the old rows are already gone and
            // only the entries before it are stored.
            db.delete(TABLE_NAME, null, null);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                // getString throws when Code is missing, which ends the loop through the catch
                // below.
                values.put("Code", row.getString("Code"));
                // optString turns a missing field into empty text rather than null, so readers get
                // "" for these four columns.
                values.put("MsgType", row.optString("MsgType", ""));
                values.put("Date", row.optString("Date", ""));
                values.put("MessageContent", row.optString("MessageContent", ""));
                values.put("DefaultDays", row.optString("DefaultDays", ""));
                db.insert(TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            // Errors are only logged, so the caller cannot tell a failed refresh from a successful
            // one.
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * The cached reminders, all of them: SettingsAdapter numbers its alarms by list position, so a
     * type switched off is left out when its alarm fires (AlarmReceiver), not here.
     */
    public List<ReminderModel> fetchReminders() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        List<ReminderModel> list = new ArrayList<ReminderModel>();
        try {
            cursor = db.query(TABLE_NAME, new String[]{"Code", "MsgType", "Date", "MessageContent", "DefaultDays"},
                    null, null, null, null, "Id");
            if (cursor.moveToFirst()) {
                do {
                    list.add(new ReminderModel(cursor.getString(cursor.getColumnIndexOrThrow("Code")),
                            cursor.getString(cursor.getColumnIndexOrThrow("MsgType")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Date")),
                            cursor.getString(cursor.getColumnIndexOrThrow("MessageContent")),
                            cursor.getString(cursor.getColumnIndexOrThrow("DefaultDays"))));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On a read error the reminders read so far are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        // Never null; empty when the table has no rows or the first read fails.
        return list;
    }
}
