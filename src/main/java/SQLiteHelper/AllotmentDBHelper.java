/*
 * Keeps a local SQLite copy of allotment records and their monthly status rows, taken from a
 * server JSON response, and reads them back as RemittancesModel objects. setAllotments and
 * setAllotmentDetails each open a writable database, may empty their table, insert one row per
 * element of a JSON array, then close the database. The read methods open it again, turn rows into
 * models and close it. The tables are linked only by AllotmentDetails.ALLOTMENT_ID holding the
 * same value as an Allotments ID, with no foreign key. Errors inside the query or insert steps are
 * printed and swallowed, so callers get partial or empty results instead of exceptions.
 */
package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnelio.rio.seafarerportalandroid.RemittancesModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllotmentDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Remittances.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops both
     * tables, so any stored rows are lost.
     */
    public static final int DATABASE_VERSION = 3;
    public Boolean isDelete;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Every column is TEXT except ID, which as INTEGER PRIMARY KEY is the rowid. Inserting an ID
     * that already exists fails, and SQLiteDatabase.insert then returns -1 instead of throwing, so
     * that row is skipped.
     */
    private static final String SQL_CREATE_ALLOTMENTS =
            "CREATE TABLE " + "Allotments" + " (" +
                    "ID" + " INTEGER PRIMARY KEY," +
                    "BENEFICIARY_NAME" +   TEXT_TYPE + COMMA_SEP +
                    "BANK_NAME" +   TEXT_TYPE + COMMA_SEP +
                    "ACCOUNT_NO" +   TEXT_TYPE + COMMA_SEP +
                    "CURRENCY_ID" +   TEXT_TYPE + COMMA_SEP +
                    "CODE" +   TEXT_TYPE + COMMA_SEP +
                    "AMOUNT" +   TEXT_TYPE + COMMA_SEP +
                    "BANK_ACCOUNT_ID" +   TEXT_TYPE + COMMA_SEP +
                    "PERIOD" +   TEXT_TYPE + COMMA_SEP +
                    "FROM_PERIOD" +   TEXT_TYPE + COMMA_SEP +
                    "TO_PERIOD" +   TEXT_TYPE + COMMA_SEP +
                    "IS_EDITABLE" +   TEXT_TYPE + COMMA_SEP +
                    "ALLOTMENT_TYPE" +   TEXT_TYPE + " )";


    /**
     * Id is generated by AUTOINCREMENT and nothing else is unique, so each insert adds a new row.
     * Loading the same JSON twice without clearing gives duplicate detail rows.
     */
    private static final String SQL_CREATE_ALLOTMENT_DETAILS =
            "CREATE TABLE " + "AllotmentDetails" + " (" +
                    "Id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "ALLOTMENT_ID" +   TEXT_TYPE + COMMA_SEP +
                    "STATUS" +   TEXT_TYPE + COMMA_SEP +
                    "MONTH" +   TEXT_TYPE + COMMA_SEP +
                    "YEAR" +   TEXT_TYPE + COMMA_SEP +
                    "TRANSACTION_DATE" +   TEXT_TYPE + " )";

    /**
     * Removes every row but keeps the table, unlike dropping it, so no onCreate is needed before
     * the next insert.
     */
    private static final String SQL_DELETE_ALLOTMENTS=
            "Delete from  Allotments";

    private static final String SQL_DELETE_ALLOTMENT_DETAILS=
            "Delete from  AllotmentDetails";

    private static final String SQL_DELETE_ENTRIES =
            " DROP TABLE IF EXISTS AllotmentDetails DROP TABLE IF EXISTS Allotments";

    public AllotmentDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        isDelete = true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ALLOTMENTS);
        db.execSQL(SQL_CREATE_ALLOTMENT_DETAILS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // AllotmentDetails is dropped before Allotments and both are rebuilt by onCreate, so the
        // schema always matches the current CREATE statements, whatever the old version was.
        db.execSQL("DROP TABLE IF EXISTS AllotmentDetails");
        db.execSQL("DROP TABLE IF EXISTS Allotments");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled by the same drop-and-recreate path, since the old schema is not
        // known here.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Expects json to hold an "Allotments" key. A missing key makes json.get throw, which the
     * catch swallows after any requested delete has already run.
     */
    public void setAllotments(JSONObject json, boolean _IsDelete)
    {
        SQLiteDatabase db  = this.getWritableDatabase();
        try
        {
            ContentValues values = new ContentValues();
            // The table is cleared before inserting only when the caller asks. Otherwise new rows
            // are merged with existing ones, and repeated IDs are rejected by the primary key.
            if(_IsDelete) {
                db.execSQL(SQL_DELETE_ALLOTMENTS);
            }
            // In org.json, JSONObject.NULL equals null, so a JSON null value skips the insert loop
            // and leaves the table empty or unchanged.
            if(!json.get("Allotments").equals(null)) {
                JSONArray m_jArry = json.getJSONArray("Allotments");
                for (int i = 0;i < m_jArry.length();i++ ){
                    JSONObject jo_inside = m_jArry.getJSONObject(i);
                    // One ContentValues is reused for all elements. Each iteration overwrites
                    // every key, so each inserted row holds only the current element's values.
                    values.put("ID", jo_inside.getString("ID"));
                    values.put("BENEFICIARY_NAME", jo_inside.getString("BENEFICIARY_NAME"));
                    values.put("BANK_NAME", jo_inside.getString("BANK_NAME"));
                    values.put("ACCOUNT_NO", jo_inside.getString("ACCOUNT_NO"));
                    values.put("CURRENCY_ID", jo_inside.getString("CURRENCY_ID"));
                    values.put("CODE", jo_inside.getString("CODE"));
                    values.put("AMOUNT", jo_inside.getString("AMOUNT"));
                    values.put("BANK_ACCOUNT_ID", jo_inside.getString("BANK_ACCOUNT_ID"));
                    values.put("FROM_PERIOD", jo_inside.getString("FROM_PERIOD"));
                    values.put("TO_PERIOD", jo_inside.getString("TO_PERIOD"));
                    values.put("PERIOD", jo_inside.getString("PERIOD"));
                    values.put("ALLOTMENT_TYPE", jo_inside.getString("ALLOTMENT_TYPE"));
                    values.put("IS_EDITABLE", jo_inside.getString("IS_EDITABLE"));

                    // No transaction wraps the loop. If getString throws on a missing field, rows
                    // inserted before it stay and later ones are not added.
                    db.insert("Allotments","", values);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Works the same way as setAllotments, but on the "AllotmentDetails" array. Id is not
     * supplied, so SQLite assigns it.
     */
    public void setAllotmentDetails(JSONObject json, boolean _IsDelete)
    {
        SQLiteDatabase db  = this.getWritableDatabase();
        try
        {
            ContentValues values = new ContentValues();

            if(_IsDelete) {
                db.execSQL(SQL_DELETE_ALLOTMENT_DETAILS);
            }
            if(!json.get("AllotmentDetails").equals(null))
            {
                JSONArray m_jArry = json.getJSONArray("AllotmentDetails");
                for (int i = 0;i < m_jArry.length();i++ ){
                    JSONObject jo_inside = m_jArry.getJSONObject(i);

                    values.put("ALLOTMENT_ID", jo_inside.getString("ALLOTMENT_ID"));
                    values.put("STATUS", jo_inside.getString("STATUS"));
                    values.put("MONTH", jo_inside.getString("MONTH"));
                    values.put("YEAR", jo_inside.getString("YEAR"));
                    values.put("TRANSACTION_DATE", jo_inside.getString("TRANSACTION_DATE"));

                    db.insert("AllotmentDetails","", values);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Returns an empty list if the query fails or the table is empty. Rows come newest first by
     * FROM_PERIOD compared as text, since the column is TEXT.
     */
    public ArrayList<RemittancesModel> fetchAllotments()
    {
        SQLiteDatabase db  = this.getReadableDatabase();
        Cursor cursor = null;
        ArrayList<RemittancesModel> Lst = new ArrayList<RemittancesModel>();
        try {
            cursor = db.rawQuery("SELECT " +
                            "ID" + "," +
                            "BENEFICIARY_NAME" + "," +
                            "BANK_NAME" + "," +
                            "BANK_ACCOUNT_ID" + "," +
                            "CURRENCY_ID" + "," +
                            "CODE" + "," +
                            "ACCOUNT_NO" + "," +
                            "AMOUNT" + "," +
                            "PERIOD" + "," +
                            "FROM_PERIOD" + "," +
                            "TO_PERIOD" + "," +
                            "IS_EDITABLE" + "," +
                            "ALLOTMENT_TYPE" +
                            " FROM " + "Allotments" + " ORDER BY "
                            + "FROM_PERIOD" + " DESC "

                    ,null);

            Lst = new ArrayList<RemittancesModel>();
            if (cursor.moveToFirst()) {
                do {
                    // ID and BANK_ACCOUNT_ID are stored as text but read with getInt, which relies
                    // on SQLite converting the text to an integer. The constructor order differs
                    // from the SELECT order, with ALLOTMENT_TYPE passed before IS_EDITABLE.
                    RemittancesModel model = new RemittancesModel(
                            cursor.getInt(cursor.getColumnIndexOrThrow("ID")),
                            cursor.getString(cursor.getColumnIndexOrThrow("BENEFICIARY_NAME")),
                            cursor.getString(cursor.getColumnIndexOrThrow("BANK_NAME")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("BANK_ACCOUNT_ID")),
                            cursor.getString(cursor.getColumnIndexOrThrow("CURRENCY_ID")),
                            cursor.getString(cursor.getColumnIndexOrThrow("CODE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("ACCOUNT_NO")),
                            cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT")),
                            cursor.getString(cursor.getColumnIndexOrThrow("PERIOD")),
                            cursor.getString(cursor.getColumnIndexOrThrow("FROM_PERIOD")),
                            cursor.getString(cursor.getColumnIndexOrThrow("TO_PERIOD")),
                            cursor.getString(cursor.getColumnIndexOrThrow("ALLOTMENT_TYPE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("IS_EDITABLE"))
                    );
                    Lst.add(model);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            // The database is closed on every path, so each call opens its own connection.
            db.close();
        }
        return Lst;
    }

    /**
     * Builds a map from ALLOTMENT_ID to its detail rows. For example, ids 5, 5, 7 give {5=[r1,
     * r2], 7=[r3]}. ALLOTMENT_ID is TEXT, so the sort is textual ("10" before "9"), but grouping
     * only needs equal ids to be next to each other.
     */
    public HashMap<Integer,ArrayList<RemittancesModel>> fetchAllotmentDetails()
    {
        SQLiteDatabase db  = this.getReadableDatabase();
        Cursor cursor = null;
        ArrayList<RemittancesModel> Lst = new ArrayList<RemittancesModel>();
        HashMap<Integer,ArrayList<RemittancesModel>> Hmap = new HashMap<Integer,ArrayList<RemittancesModel>>();
        int allotmentId = 0;

        try {
            cursor = db.rawQuery("SELECT " +
                            "ALLOTMENT_ID" + "," +
                            "STATUS" + "," +
                            "MONTH" + "," +
                            "YEAR" + "," +
                            "TRANSACTION_DATE" +
                            " FROM " + "AllotmentDetails" + " ORDER BY "
                    +"ALLOTMENT_ID"

                    ,null);

            // Rows are sorted by allotment id, so consecutive rows are grouped into one list per allotment
            if (cursor.moveToFirst()) {
                Hmap = new HashMap<Integer,ArrayList<RemittancesModel>>();
                do {

                    // allotmentId starts at 0, so the first row always opens a new group. After
                    // that, a group is stored only when the id changes.
                    if (allotmentId == 0 || allotmentId !=cursor.getInt(cursor.getColumnIndexOrThrow("ALLOTMENT_ID"))) {
                        if (allotmentId != 0)
                            Hmap.put(allotmentId, Lst);
                        Lst = new ArrayList<RemittancesModel>();
                        Lst.add(new RemittancesModel(
                                        cursor.getInt(cursor.getColumnIndexOrThrow("ALLOTMENT_ID")),cursor.getString(cursor.getColumnIndexOrThrow("STATUS")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("MONTH")),cursor.getString(cursor.getColumnIndexOrThrow("YEAR")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("TRANSACTION_DATE")))
                        );
                        allotmentId = cursor.getInt(cursor.getColumnIndexOrThrow("ALLOTMENT_ID"));

                        // continue in a do-while still evaluates moveToNext, so the row that
                        // opened the group is not added twice.
                        continue;
                    }
                    Lst.add(new RemittancesModel(cursor.getInt(cursor.getColumnIndexOrThrow("ALLOTMENT_ID")),cursor.getString(cursor.getColumnIndexOrThrow("STATUS")),
                            cursor.getString(cursor.getColumnIndexOrThrow("MONTH")),cursor.getString(cursor.getColumnIndexOrThrow("YEAR")),cursor.getString(cursor.getColumnIndexOrThrow("TRANSACTION_DATE"))));

                } while (cursor.moveToNext());
            }
            // The last group is never stored inside the loop, so it is stored here. When there are
            // no rows, Lst is empty and the map stays empty.
            if(Lst.size() > 0)
                Hmap.put(allotmentId,Lst);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            db.close();
        }
        return Hmap;
    }

    // Returns the latest non-pending month of the allotment as "MM-yyyy", or "" if there is none
    public String getAllotmentDetailsList(int allotmentId)
    {
        SQLiteDatabase db  = this.getReadableDatabase();
        Cursor cursor = null;
        Date maxDate = null,tempDate = null;

        try {
            // allotmentId is an int, so the concatenated SQL holds only digits. Rows whose STATUS
            // is NULL are also excluded, because NULL != 'PEN' is not true in SQL.
            cursor = db.rawQuery("SELECT " +
                            "ALLOTMENT_ID" + "," +
                            "STATUS" + "," +
                            "MONTH" + "," +
                            "YEAR" +
                            " FROM " + "AllotmentDetails" + " WHERE " +"ALLOTMENT_ID" +" = "+allotmentId
                                +" AND "+"STATUS" + "!='PEN'",null);

            if (cursor.moveToFirst()) {
                do {
                    // MONTH must be a full English month name, as the server sends it, for
                    // example "March" with YEAR "2024", which gives "March-2024".
                    String s = cursor.getString(cursor.getColumnIndexOrThrow("MONTH"))
                            + "-" + cursor.getString(cursor.getColumnIndexOrThrow("YEAR"));
                    // Parsing with the full month name needs Locale.ENGLISH. The output format
                    // uses the default locale but has only digits.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat requiredFormatSmall = new SimpleDateFormat("MM-yyyy");
                    try {
                        // Parses the text, formats it as "MM-yyyy" and parses that again. Either
                        // way the result is midnight on the first day of that month in the default
                        // time zone, so Dates from different rows can be compared directly.
                        tempDate = requiredFormatSmall.parse(requiredFormatSmall.format(formatter.parse(s)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Keeps the latest month seen. Rows come back unordered, so every row must be
                    // checked.
                    if (maxDate == null || tempDate.after(maxDate)) {
                        maxDate = tempDate;
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            db.close();
        }
        if(maxDate != null)
            return  new SimpleDateFormat("MM-yyyy").format(maxDate);
        else return "";
    }

    /**
     * Returns today's local midnight in epoch milliseconds. For example, a call at 14:30 gives
     * 14.5 hours less than the current time. It returns 0 only if parsing fails.
     */
    public long getCurrentDateInMilliSec()
    {
        Calendar calender = Calendar.getInstance();
        SimpleDateFormat simpledateformat = new SimpleDateFormat("dd-MM-yyyy");
        // Formatting to "dd-MM-yyyy" and parsing back removes the hours, minutes, seconds and
        // milliseconds of the current time.
        String s = simpledateformat.format(calender.getTime());

        Date date = null;
        long millisecond = 0;
        try {
            date = simpledateformat.parse(s);
            millisecond = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millisecond;
    }


}
