/*
 * Caches chat contacts and messages in MyChats.db for MyChatActivity. InsertChatContacts swaps in
 * a new contact list and reads it back. setMyChatSQLite either clears the messages and stores a
 * fresh page, or merges a page into the stored ones. When merging, it chooses each message's _ID
 * so that the activity's "_ID DESC" order keeps time order: older pages get ids above everything
 * stored, and newer messages get ids below the current minimum. chatValues maps one reply message
 * to its columns and is shared by both insert loops.
 */
package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnelio.rio.seafarerportalandroid.ChatContactsModel;
import com.melnelio.rio.seafarerportalandroid.MyChatsContract.ChatContacts;
import com.melnelio.rio.seafarerportalandroid.MyChatsContract.MyChats;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local cache of the chat partners (ContactList) and of the open chat's messages (chatEntity),
 * named per MyChatsContract. The server sends messages newest first and they are stored in that
 * order, so MyChatActivity's "_ID DESC" puts the oldest loaded message at the top.
 */
public class MyChatDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "MyChats.db";
    public static final int DATABASE_VERSION = 1;
    /** MyChatActivity sets this false for older pages; the table is then never cleared. */
    public Boolean isDelete;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    private static final String SQL_CREATE_CONTACTS =
            "CREATE TABLE " + ChatContacts.TABLE_NAME + " (" +
                    ChatContacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ChatContacts.COLUMN_NAME_ID + " INTEGER" + COMMA_SEP +
                    ChatContacts.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    ChatContacts.COLUMN_NAME_JOB_TITLE + TEXT_TYPE + COMMA_SEP +
                    ChatContacts.COLUMN_NAME_IS_FPO + TEXT_TYPE + COMMA_SEP +
                    ChatContacts.COLUMN_NAME_UNREAD + TEXT_TYPE + COMMA_SEP +
                    ChatContacts.COLUMN_NAME_LOGIN_NAME + TEXT_TYPE + " )";

    /** Chat_Id is unique: a message already stored is not stored twice. */
    private static final String SQL_CREATE_CHATS =
            "CREATE TABLE " + MyChats.TABLE_NAME + " (" +
                    MyChats._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MyChats.COLUMN_NAME_CHAT_ID + TEXT_TYPE + " UNIQUE" + COMMA_SEP +
                    MyChats.COLUMN_NAME_USER + TEXT_TYPE + COMMA_SEP +
                    MyChats.COLUMN_NAME_MESSAGE + TEXT_TYPE + COMMA_SEP +
                    MyChats.COLUMN_NAME_PARENT_ID + TEXT_TYPE + COMMA_SEP +
                    MyChats.COLUMN_NAME_CHAT_CREATED_ON + TEXT_TYPE + COMMA_SEP +
                    MyChats.COLUMN_NAME_IS_MOBILE + TEXT_TYPE + COMMA_SEP +
                    MyChats.COLUMN_NAME_IS_READ + TEXT_TYPE + COMMA_SEP +
                    MyChats.COLUMN_NAME_TIME_STAMP + TEXT_TYPE + COMMA_SEP +
                    MyChats.COLUMN_NAME_FROM_USER_ID + TEXT_TYPE + COMMA_SEP +
                    MyChats.COLUMN_NAME_TO_USER_ID + TEXT_TYPE + " )";

    public MyChatDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // It starts true, so a fresh helper clears the messages whenever the caller passes
        // _IsDelete true.
        isDelete = true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CONTACTS);
        db.execSQL(SQL_CREATE_CHATS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + ChatContacts.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + MyChats.TABLE_NAME);
        onCreate(db);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws, so a database from a higher schema version
     * would fail to open. Here it is rebuilt empty instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Replaces the contacts with the reply's "ContactList" rows (a reply without it keeps the
     * stored ones) and returns the stored contacts in reply order.
     */
    public ArrayList<ChatContactsModel> InsertChatContacts(JSONObject json, Context context) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<ChatContactsModel> Lst = new ArrayList<ChatContactsModel>();
        Cursor cursor = null;
        try {
            try {
                // getJSONArray throws before the delete when the key is missing. The inner catch
                // then skips to the read below, which returns the contacts already stored.
                JSONArray m_jArry = json.getJSONArray(ChatContacts.TABLE_NAME);
                db.delete(ChatContacts.TABLE_NAME, null, null);
                // One ContentValues is reused for every contact. Each pass puts all six columns,
                // so nothing carries over from the previous contact.
                ContentValues values = new ContentValues();
                for (int i = 0; i < m_jArry.length(); i++) {
                    JSONObject jo_inside = m_jArry.getJSONObject(i);
                    // A contact lacking any of these keys throws and ends the loop: contacts
                    // before it stay inserted, and those after it are dropped.
                    values.put(ChatContacts.COLUMN_NAME_ID, jo_inside.getInt(ChatContacts.COLUMN_NAME_ID));
                    values.put(ChatContacts.COLUMN_NAME_NAME, jo_inside.getString(ChatContacts.COLUMN_NAME_NAME));
                    values.put(ChatContacts.COLUMN_NAME_JOB_TITLE, jo_inside.getString(ChatContacts.COLUMN_NAME_JOB_TITLE));
                    values.put(ChatContacts.COLUMN_NAME_IS_FPO, jo_inside.getString(ChatContacts.COLUMN_NAME_IS_FPO));
                    values.put(ChatContacts.COLUMN_NAME_UNREAD, jo_inside.getString(ChatContacts.COLUMN_NAME_UNREAD));
                    values.put(ChatContacts.COLUMN_NAME_LOGIN_NAME, jo_inside.getString(ChatContacts.COLUMN_NAME_LOGIN_NAME));
                    db.insert(ChatContacts.TABLE_NAME, ChatContacts.COLUMN_NAME_NULLABLE, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rows are ordered by _ID, which follows insertion, so the list comes back in reply
            // order. Only four columns are read into the model.
            cursor = db.query(ChatContacts.TABLE_NAME,
                    new String[]{ChatContacts.COLUMN_NAME_ID, ChatContacts.COLUMN_NAME_NAME,
                            ChatContacts.COLUMN_NAME_JOB_TITLE, ChatContacts.COLUMN_NAME_IS_FPO},
                    null, null, null, null, ChatContacts._ID);
            if (cursor.moveToFirst()) {
                do {
                    Lst.add(new ChatContactsModel(
                            cursor.getInt(cursor.getColumnIndexOrThrow(ChatContacts.COLUMN_NAME_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(ChatContacts.COLUMN_NAME_NAME)),
                            cursor.getString(cursor.getColumnIndexOrThrow(ChatContacts.COLUMN_NAME_JOB_TITLE)),
                            cursor.getString(cursor.getColumnIndexOrThrow(ChatContacts.COLUMN_NAME_IS_FPO))));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return Lst;
    }

    /**
     * Stores the reply's "chatEntity" rows (newest first). The table is cleared first when both
     * _IsDelete and the isDelete field are true; a reply without the array changes nothing. When
     * rows are added to the stored ones, an older page goes after them (above them in
     * MyChatActivity's "_ID DESC"), and messages newer than every stored one, such as one just
     * sent, go before them with lower ids, so they show below.
     */
    public void setMyChatSQLite(JSONObject json, Context context, boolean _IsDelete) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            JSONArray m_jArry = json.getJSONArray(MyChats.TABLE_NAME);
            // Long.MAX_VALUE makes every timestamp pass the first loop's test, so a cleared table
            // is simply filled in reply order.
            long newestStored = Long.MAX_VALUE;
            if (_IsDelete && isDelete) {
                db.delete(MyChats.TABLE_NAME, null, null);
            } else {
                // Timestamps are stored as TEXT, so they are cast to compare as numbers. An empty
                // table gives 0, which sends every incoming message with a positive timestamp to
                // the second loop.
                newestStored = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(CAST(" + MyChats.COLUMN_NAME_TIME_STAMP
                        + " AS INTEGER)), 0) FROM " + MyChats.TABLE_NAME, null);
            }
            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                // Messages at or before the newest stored one form an older page. They are
                // inserted in reply order, newest first, with rising autoincrement ids, so they
                // sit above the stored rows in "_ID DESC".
                if (jo_inside.getLong(MyChats.COLUMN_NAME_TIME_STAMP) <= newestStored) {
                    // A Chat_Id already stored makes insert return -1, so the row is skipped.
                    db.insert(MyChats.TABLE_NAME, MyChats.COLUMN_NAME_NULLABLE, chatValues(jo_inside));
                }
            }
            // The loop walks backwards so the oldest of the newer messages gets an id first and
            // the newest ends with the lowest id. Example: with stored ids 1 to 3, newest stored
            // timestamp 500 and a reply of timestamps 700, 600, 400, the first loop makes 400 id
            // 4. Here 600 then gets 0 and 700 gets -1, so "_ID DESC" lists 400, the stored three,
            // 600, 700.
            for (int i = m_jArry.length() - 1; i >= 0; i--) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                if (jo_inside.getLong(MyChats.COLUMN_NAME_TIME_STAMP) > newestStored) {
                    ContentValues values = chatValues(jo_inside);
                    // The id is one below the current minimum, or -1 in an empty table. Ids below
                    // 1 are accepted because _ID is set explicitly here.
                    values.put(MyChats._ID, DatabaseUtils.longForQuery(db, "SELECT IFNULL(MIN(" + MyChats._ID + "), 0) - 1 FROM " + MyChats.TABLE_NAME, null));
                    db.insert(MyChats.TABLE_NAME, MyChats.COLUMN_NAME_NULLABLE, values);
                }
            }
        } catch (Exception e) {
            // Any parse failure is printed and swallowed; rows inserted before it stay.
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Every column is read with getString, so a missing key throws, and the calling loop stops at
     * that message.
     */
    private ContentValues chatValues(JSONObject jo_inside) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(MyChats.COLUMN_NAME_CHAT_ID, jo_inside.getString(MyChats.COLUMN_NAME_CHAT_ID));
        values.put(MyChats.COLUMN_NAME_USER, jo_inside.getString(MyChats.COLUMN_NAME_USER));
        values.put(MyChats.COLUMN_NAME_MESSAGE, jo_inside.getString(MyChats.COLUMN_NAME_MESSAGE));
        values.put(MyChats.COLUMN_NAME_PARENT_ID, jo_inside.getString(MyChats.COLUMN_NAME_PARENT_ID));
        values.put(MyChats.COLUMN_NAME_CHAT_CREATED_ON, jo_inside.getString(MyChats.COLUMN_NAME_CHAT_CREATED_ON));
        values.put(MyChats.COLUMN_NAME_IS_MOBILE, jo_inside.getString(MyChats.COLUMN_NAME_IS_MOBILE));
        values.put(MyChats.COLUMN_NAME_IS_READ, jo_inside.getString(MyChats.COLUMN_NAME_IS_READ));
        values.put(MyChats.COLUMN_NAME_TIME_STAMP, jo_inside.getString(MyChats.COLUMN_NAME_TIME_STAMP));
        values.put(MyChats.COLUMN_NAME_FROM_USER_ID, jo_inside.getString(MyChats.COLUMN_NAME_FROM_USER_ID));
        values.put(MyChats.COLUMN_NAME_TO_USER_ID, jo_inside.getString(MyChats.COLUMN_NAME_TO_USER_ID));
        return values;
    }
}
