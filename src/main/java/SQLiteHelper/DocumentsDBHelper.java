/*
 * Refreshes the Documents and AttachmentDetailsEntity tables from one documents reply inside a
 * single transaction. Download ticks carry over only for rows whose file is unchanged.
 */
package SQLiteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import helper.CommonFunctions;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the crew member's documents (table Documents) and their attachments
 * (AttachmentDetailsEntity) from FileManager/FetchMyDocumentsByTypePortal.
 */
public class DocumentsDBHelper extends DocumentsBaseDBHelper {

    public DocumentsDBHelper(Context context) {
        super(context);
    }

    /**
     * Replaces both tables with the reply's "DocumentsEntity" rows, each with its
     * "AttachmentDetails". A refused reply (checked with isAutenticate) leaves them as they are.
     */
    public void setDocumentsSQLite(JSONObject response, Context context) throws Exception {
        if (!new CommonFunctions(context).isAutenticate(response)) {
            return;
        }
        JSONArray documents = response.getJSONArray("DocumentsEntity");
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // This is read before the delete below, because the ticks live only in the rows being
            // replaced.
            Set<String> downloaded = downloadedKeys(db, "Documents");
            db.delete("Documents", null, null);
            // All attachments are cleared, not only those of the listed documents; each one is
            // re-added under its document below.
            db.delete("AttachmentDetailsEntity", null, null);
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.getJSONObject(i);
                ContentValues values = rowValues(document, DOCUMENTS_COLUMNS);
                markDownloaded(values, downloaded);
                db.insert("Documents", null, values);
                JSONArray attachments = document.optJSONArray("AttachmentDetails");
                for (int j = 0; attachments != null && j < attachments.length(); j++) {
                    ContentValues attachment = rowValues(attachments.getJSONObject(j), ATTACHMENT_COLUMNS);
                    // The document's own ID and Doctype win, so fetchAttachments finds the row by
                    // the document ID. A document without "ID" or "Doctype" throws here.
                    attachment.put("ID", document.getString("ID"));
                    attachment.put("Doctype", document.getString("Doctype"));
                    db.insert("AttachmentDetailsEntity", null, attachment);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, as when any JSON read throws, this rolls back, and
            // both tables keep their previous rows.
            db.endTransaction();
            db.close();
        }
    }
}
