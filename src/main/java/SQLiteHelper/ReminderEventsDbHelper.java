package SQLiteHelper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CalendarContract;

import java.util.HashSet;
import java.util.Set;

/**
 * The calendar events the app put on the device's calendar, by page ("TRAINING", "DOWNLOADS")
 * and key (date + name + extra), with the calendar's event id. Every method opens the database
 * and closes it before returning.
 */
public class ReminderEventsDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "ReminderEvents.db";
    public static final int DATABASE_VERSION = 1;

    private static final String SQL_CREATE_REMINDER_EVENTS =
            "CREATE TABLE ReminderEvents (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "Page TEXT," +
                    "EventKey TEXT," +
                    "EventId INTEGER )";

    private Context mContext;

    public ReminderEventsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_REMINDER_EVENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS ReminderEvents");
        onCreate(db);
    }

    public void insertReminder(String page, String key, long eventId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Page", page);
        values.put("EventKey", key);
        values.put("EventId", eventId);
        db.insert("ReminderEvents", null, values);
        db.close();
    }

    public boolean isReminderAdded(String page, String key) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("ReminderEvents", new String[]{"_id"}, "Page = ? AND EventKey = ?", new String[]{page, key}, null, null, null);
        boolean added = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return added;
    }

    /**
     * Deletes the page's recorded reminders whose key is not in keepList, with their calendar
     * events. keepList is the callers' SQL-quoted comma list ('k1','k2'); an empty list deletes
     * every reminder of the page.
     */
    public void deleteReminders(String page, String keepList) {
        Set<String> keep = parseQuotedList(keepList);
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("ReminderEvents", new String[]{"_id", "EventKey", "EventId"}, "Page = ?", new String[]{page}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                if (!keep.contains(cursor.getString(cursor.getColumnIndexOrThrow("EventKey")))) {
                    long eventId = cursor.getLong(cursor.getColumnIndexOrThrow("EventId"));
                    try {
                        mContext.getContentResolver().delete(
                                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.delete("ReminderEvents", "_id = ?", new String[]{cursor.getString(cursor.getColumnIndexOrThrow("_id"))});
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * 'a','b''c' -> {a, b'c}. A quote inside a key that was not doubled is kept as it is.
     */
    private static Set<String> parseQuotedList(String list) {
        Set<String> keys = new HashSet<>();
        if (list == null) return keys;
        String trimmed = list.trim();
        if (trimmed.length() < 2) return keys;
        trimmed = trimmed.substring(1, trimmed.length() - 1);
        for (String key : trimmed.split("'\\s*,\\s*'", -1)) {
            keys.add(key.replace("''", "'"));
        }
        return keys;
    }
}
