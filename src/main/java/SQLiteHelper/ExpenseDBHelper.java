/*
 * Caches expense bills from a server reply in Expense.db, in one table whose column names double
 * as the reply's JSON keys. setExpenseQLite either replaces the cached list or adds to it. It
 * stamps every row it writes with the time of that call.
 */
package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnelio.rio.seafarerportalandroid.ExpenseContract.Expense;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local cache of the crew member's expense bills (ExpenseEntity, columns per ExpenseContract).
 * Every method opens the database and closes it before returning.
 */
public class ExpenseDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Expense.db";
    public static final int DATABASE_VERSION = 1;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * _ID is the local row key assigned by SQLite. Every other column, amounts and ids included,
     * is TEXT, so values keep the form the reply sent them in.
     */
    private static final String SQL_CREATE_EXPENSE =
            "CREATE TABLE " + Expense.TABLE_NAME + " (" +
                    Expense._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    Expense.COLUMN_NAME_EXPENSE_ID + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_VESSEL_ID + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_VESSEL_OBJECT_ID + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_DATE + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_DESC + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_APPROVED + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_REMARKS + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_CATEGORY_NAME + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_AMOUNT + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_CURRENCY + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_SUBMITTED_AMOUNT + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_CATEGORY_CODE + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_CATEGORY_ID + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_CURRENCY_ID + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_REIMBURSED_ON + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_TIME_STAMP + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_FILE_NAME + TEXT_TYPE + COMMA_SEP +
                    Expense.COLUMN_NAME_EMPLOYEE_ID + TEXT_TYPE + " )";

    /**
     * Lists every copied column except _ID and the time stamp, which are set locally. A new column
     * has to be added both here and in the create statement.
     */
    private static final String[] COLUMNS = {
            Expense.COLUMN_NAME_EXPENSE_ID, Expense.COLUMN_NAME_VESSEL_ID, Expense.COLUMN_NAME_VESSEL_OBJECT_ID,
            Expense.COLUMN_NAME_DATE, Expense.COLUMN_NAME_DESC, Expense.COLUMN_NAME_APPROVED,
            Expense.COLUMN_NAME_REMARKS, Expense.COLUMN_NAME_CATEGORY_NAME, Expense.COLUMN_NAME_AMOUNT,
            Expense.COLUMN_NAME_CURRENCY, Expense.COLUMN_NAME_SUBMITTED_AMOUNT, Expense.COLUMN_NAME_CATEGORY_CODE,
            Expense.COLUMN_NAME_CATEGORY_ID, Expense.COLUMN_NAME_CURRENCY_ID, Expense.COLUMN_NAME_REIMBURSED_ON,
            Expense.COLUMN_NAME_FILE_NAME, Expense.COLUMN_NAME_EMPLOYEE_ID};

    public ExpenseDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_EXPENSE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table and its cached bills; they return only with the next
        // reply.
        db.execSQL("DROP TABLE IF EXISTS " + Expense.TABLE_NAME);
        onCreate(db);
    }

    /**
     * Stores the reply's "ExpenseEntity" rows (keys as the column names). isDelete clears the
     * table first, so a full list replaces what was cached.
     */
    public void setExpenseQLite(JSONObject json, Context context, boolean isDelete) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The array is read before the delete, so a reply without it throws into the catch and
            // leaves the cached rows as they were.
            JSONArray rows = json.getJSONArray(Expense.TABLE_NAME);
            if (isDelete)
                db.delete(Expense.TABLE_NAME, null, null);
            // Taken once per call, so all rows of one reply share one time stamp.
            String timestamp = String.valueOf(System.currentTimeMillis());
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (String column : COLUMNS)
                    values.put(column, row.optString(column, ""));
                values.put(Expense.COLUMN_NAME_TIME_STAMP, timestamp);
                // The null-column argument matters only for an empty value set, which cannot
                // happen here because every column is put.
                db.insert(Expense.TABLE_NAME, Expense.COLUMN_NAME_NULLABLE, values);
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so the caller gets no sign that the store failed.
            e.printStackTrace();
        } finally {
            // The database is closed here even after a failure, so the next call reopens it.
            db.close();
        }
    }
}
