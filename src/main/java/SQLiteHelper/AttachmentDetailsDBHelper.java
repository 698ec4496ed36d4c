package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnelio.rio.seafarerportalandroid.AttachmentDetailsModel;

import java.util.ArrayList;

/**
 * Reads the document area's tables (Documents, Downloads, PaySlips) and keeps the documents'
 * attachment rows (AttachmentDetailsEntity).
 */
public class AttachmentDetailsDBHelper extends DocumentsBaseDBHelper {

    public AttachmentDetailsDBHelper(Context context) {
        super(context);
    }

    /**
     * The rows of the table in the order they were stored, only those of docType when one is
     * given. The rows are copied out, so the database is closed before returning.
     */
    public Cursor fetchDetails(String table, String docType) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        if (docType != null && !docType.isEmpty()) {
            cursor = db.query(table, null, "Doctype = ?", new String[]{docType}, null, null, "rowid");
        } else {
            cursor = db.query(table, null, null, null, null, null, "rowid");
        }
        MatrixCursor rows = new MatrixCursor(cursor.getColumnNames());
        if (cursor.moveToFirst()) {
            do {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i) : cursor.getString(i);
                }
                rows.addRow(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return rows;
    }

    /**
     * The stored attachments of the document with this ID.
     */
    public ArrayList<AttachmentDetailsModel> fetchAttachments(String id) {
        ArrayList<AttachmentDetailsModel> attachments = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("AttachmentDetailsEntity", ATTACHMENT_COLUMNS, "ID = ?", new String[]{id}, null, null, "rowid");
        if (c.moveToFirst()) {
            do {
                attachments.add(new AttachmentDetailsModel(c.getString(c.getColumnIndexOrThrow("ID")),
                        c.getString(c.getColumnIndexOrThrow("ATTACHMENT_ID")),
                        c.getString(c.getColumnIndexOrThrow("FileName")),
                        c.getString(c.getColumnIndexOrThrow("HiddenFileName")),
                        c.getString(c.getColumnIndexOrThrow("ModifiedOn")),
                        c.getString(c.getColumnIndexOrThrow("Doctype"))));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return attachments;
    }

    /**
     * Removes one stored attachment (by its ATTACHMENT_ID).
     */
    public void deleteAttachments(String attachmentId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("AttachmentDetailsEntity", "ATTACHMENT_ID = ?", new String[]{attachmentId});
        db.close();
    }

    /**
     * Marks the row of the table downloaded (IS_DOWNLOADED 1), the file of modifiedOn when given.
     */
    public void setDownloaded(String table, String id, String modifiedOn) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IS_DOWNLOADED", 1);
        if (modifiedOn != null && !modifiedOn.isEmpty()) {
            db.update(table, values, "ID = ? AND Attachment_Modified_On = ?", new String[]{id, modifiedOn});
        } else {
            db.update(table, values, "ID = ?", new String[]{id});
        }
        db.close();
    }
}
