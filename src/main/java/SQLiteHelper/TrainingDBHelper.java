/*
 * setTrainingSQLite first checks that the reply carries the training array. It then clears the
 * table and re-inserts each entry in reply order. Every column, including the two dates, is stored
 * as the reply's text. The table and column names used here are the ones TrainingFragment queries.
 */
package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local cache of the employee's trainings (table TrainingEntity). TrainingFragment reads the table
 * itself; every method here opens the database and closes it before returning.
 */
public class TrainingDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Training.db";
    public static final int DATABASE_VERSION = 1;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * The AUTOINCREMENT _id records insert order; TrainingId is plain text and is not unique.
     */
    private static final String SQL_CREATE_TRAINING =
            "CREATE TABLE " + "TrainingEntity" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "TrainingId" + TEXT_TYPE + COMMA_SEP +
                    "Course" + TEXT_TYPE + COMMA_SEP +
                    "Status" + TEXT_TYPE + COMMA_SEP +
                    "FromDate" + TEXT_TYPE + COMMA_SEP +
                    "ToDate" + TEXT_TYPE + COMMA_SEP +
                    "Venue" + TEXT_TYPE + COMMA_SEP +
                    "Code" + TEXT_TYPE + COMMA_SEP +
                    "Name" + TEXT_TYPE + " )";

    /**
     * Removes every row but keeps the table; used on each refresh.
     */
    private static final String SQL_DELETE_TRAINING = "Delete from  TrainingEntity";

    public TrainingDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TRAINING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS TrainingEntity");
        onCreate(db);
    }

    /**
     * A lower version also drops and recreates the table rather than failing to open; the cache
     * refills on the next reply.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Replaces the table with the reply's "TrainingEntity" rows. A reply without that array (a
     * refused call) leaves the stored rows as they are.
     */
    public void setTrainingSQLite(JSONObject json, Context context) {
        // Closed in the finally block, so the database closes even when parsing fails.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            JSONArray m_jArry = json.getJSONArray("TrainingEntity");
            // There is no transaction: if an entry fails below, the old rows are already deleted
            // and only the entries before it remain.
            db.execSQL(SQL_DELETE_TRAINING);
            // One ContentValues is reused for every row; this works because all eight keys are
            // overwritten on each pass.
            ContentValues values = new ContentValues();
            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                // Each getString throws on a missing field, which ends the loop at that entry
                // through the catch below.
                values.put("TrainingId", jo_inside.getString("TrainingId"));
                values.put("Course", jo_inside.getString("Course"));
                values.put("Status", jo_inside.getString("Status"));
                values.put("FromDate", jo_inside.getString("FromDate"));
                values.put("ToDate", jo_inside.getString("ToDate"));
                values.put("Venue", jo_inside.getString("Venue"));
                values.put("Code", jo_inside.getString("Code"));
                values.put("Name", jo_inside.getString("Name"));
                // The empty nullColumnHack has no effect, because values always holds eight
                // columns.
                db.insert("TrainingEntity", "", values);
            }
        } catch (Exception e) {
            // Errors are only logged; the caller gets no sign that the refresh failed.
            e.printStackTrace();
        } finally {
            db.close();
        }
    }
}
