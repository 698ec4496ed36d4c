/*
 * Lets the user review, add and remove the attachments of one document, then hands the outcome
 * back to the caller. Two lists make up the screen: stored attachments, loaded from the local
 * database when editing, and newly picked File objects. loadAttachments rebuilds the adapter from
 * both lists in that order after every change. Removing a stored attachment moves it into
 * deletedFiles, while removing a new file simply drops it. Both lists, plus the deletions, are
 * returned with RESULT_OK.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.AttachmentDetailsDBHelper;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import helper.CommonFunctions;
import helper.FileDownload;
import helper.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * The attachments of the document AddDocument edits: its stored attachments (files saved by
 * FileDownload) and the newly picked files. Files are added through EasyImage and removed with a
 * row's delete icon; Done or Back hands SELECTED_FILES, ATTACHMENTS and DELETED_FILES back.
 */
public class MultipleDocumentViewer extends AppCompatActivity implements ExpenseAttachmentAdapter.OnClickListener {

    private ListView lstAttachments;
    /**
     * New files not yet stored. They are shown after the stored attachments.
     */
    private ArrayList<File> selectedFiles;
    /**
     * Stored attachments still kept. Their count marks where the new files start in the list.
     */
    private ArrayList<AttachmentDetailsModel> attachments;
    /**
     * Stored attachments the user has removed. The list arrives from the caller and is extended
     * here.
     */
    private ArrayList<AttachmentDetailsModel> deletedFiles;
    /**
     * "Y" hides the add button and is also passed to the adapter. Any other isOnBoard value, or a
     * missing one, gives "N".
     */
    private String isApproved;
    private File folder;
    private CommonFunctions commonFunctions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiple_document_viewer);
        setTitle("Attachments");
        lstAttachments = (ListView) findViewById(R.id.lstAttachments);
        FloatingActionButton btnAddAttachment = (FloatingActionButton) findViewById(R.id.btnAddAttachment);
        Button btnDone = (Button) findViewById(R.id.btnDone);
        commonFunctions = new CommonFunctions(this);
        // Stored attachments are looked up by file name inside this folder of the app's private
        // storage.
        folder = new File(getFilesDir(), "SeafarerPortalNauticFleet");

        Bundle b = getIntent().getExtras();
        // The caller must supply SELECTED_FILES and DELETED_FILES, because both are used without
        // null checks. The selected files are copied into a new ArrayList that this activity then
        // changes freely.
        selectedFiles = new ArrayList<>((List<File>) b.getSerializable("SELECTED_FILES"));
        deletedFiles = b.getParcelableArrayList("DELETED_FILES");
        isApproved = "Y".equals(b.getString("isOnBoard")) ? "Y" : "N";
        if (b.getString("fileName") != null) {
            setTitle(b.getString("fileName"));
        }

        // Stored attachments already marked for removal stay out of the list.
        attachments = new ArrayList<>();
        // Only the EDIT operation loads stored attachments. Any other operation starts with an
        // empty stored list.
        if ("EDIT".equals(b.getString("Operation"))) {
            for (AttachmentDetailsModel stored : new AttachmentDetailsDBHelper(getApplicationContext()).fetchAttachments(b.getString("docID"))) {
                boolean deleted = false;
                // A stored row is hidden if any earlier deletion has the same attachment id. For
                // example, with stored ids 5, 7 and 9 and a deleted 7, the list shows 5 and 9.
                for (AttachmentDetailsModel removed : deletedFiles) {
                    deleted = deleted || removed.getAttachmentId().equals(stored.getAttachmentId());
                }
                if (!deleted) {
                    attachments.add(stored);
                }
            }
        }

        EasyImage.configuration(this)
                .setImagesFolderName("SeafarerPortalNauticFleet")
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setCopyPickedImagesToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(true);
        btnAddAttachment.setVisibility(isApproved.equals("Y") ? View.GONE : View.VISIBLE);
        btnAddAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 0 is the type value EasyImage passes back to the callbacks. The callbacks
                // here do not check it.
                EasyImage.openChooserWithGallery(MultipleDocumentViewer.this, "Pick source", 0);
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
        loadAttachments();
    }

    /**
     * Stored rows come first and new files after them. onItemClicked relies on this order to turn
     * a row position back into an index in the right list.
     */
    private void loadAttachments() {
        List<ExpenseAttachmentModel> items = new ArrayList<>();
        for (AttachmentDetailsModel stored : attachments) {
            // The on-disk name is the hidden file name after replaceSpecialCharacters, while the
            // row shows the original file name.
            File file = new File(folder, commonFunctions.replaceSpecialCharacters(stored.getHiddenFileName()));
            // The attachment id must be a numeric string, otherwise Integer.valueOf throws. New
            // files get id 0.
            items.add(new ExpenseAttachmentModel(Integer.valueOf(stored.getAttachmentId()), stored.getFileName(),
                    file.getAbsolutePath(), getDoctype(stored.getFileName())));
        }
        for (File file : selectedFiles) {
            items.add(new ExpenseAttachmentModel(0, file.getName(), file.getAbsolutePath(), getDoctype(file.getName())));
        }
        ExpenseAttachmentAdapter adapter = new ExpenseAttachmentAdapter(this, items, isApproved);
        adapter.setRowClickListener(this);
        lstAttachments.setAdapter(adapter);
    }

    private static String getDoctype(String fileName) {
        // Takes the text after the last dot, in lowercase. A name without a dot gives lastIndexOf
        // -1, so the whole name is treated as the extension, which usually ends in "FILE". For
        // example, "Scan.JPG" gives "jpg", which is IMG.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        if (extension.equals("pdf")) {
            return "PDF";
        } else if (extension.equals("doc") || extension.equals("docx")) {
            return "DOC";
        } else if (extension.equals("xls") || extension.equals("xlsx")) {
            return "EXL";
        } else if (extension.matches("jpg|jpeg|png|gif|bmp|webp")) {
            return "IMG";
        }
        return "FILE";
    }

    /**
     * The delete icon: a new file is dropped, a stored attachment moves to the deleted list.
     */
    @Override
    public void onItemClicked(Integer id, int position) {
        // Example: with 2 stored rows and 3 new files, position 3 removes selectedFiles index 1.
        // Position 1 moves the second stored row into deletedFiles.
        if (position < attachments.size()) {
            deletedFiles.add(attachments.remove(position));
        } else {
            selectedFiles.remove(position - attachments.size());
        }
        // Rebuilds the adapter, so the positions of later rows shift down by one.
        loadAttachments();
    }

    @Override
    public void onImageViewClicked(ExpenseAttachmentModel expenseAttachmentModel) {
        // Images open in the in-app viewer by file path. Other types are handed to
        // FileDownload.FileOpen.
        if (expenseAttachmentModel.getDoctype().equals("IMG")) {
            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("IMAGE_URL", expenseAttachmentModel.getFileUrl());
            startActivity(intent);
        } else {
            new FileDownload(this).FileOpen(expenseAttachmentModel.getFileUrl());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                e.printStackTrace();
            }

            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                for (File file : imageFiles) {
                    // Each picked file is checked on its own. Oversized ones get a toast showing
                    // the size limit from the session, and the rest are still added.
                    if (CommonFunctions.checkFileSize(MultipleDocumentViewer.this, file)) {
                        selectedFiles.add(file);
                    } else {
                        Toast.makeText(MultipleDocumentViewer.this, "Uploading file should not exceed "
                                + new SessionManager(MultipleDocumentViewer.this).getMaxAttachmentSize() + "MB", Toast.LENGTH_SHORT).show();
                    }
                }
                loadAttachments();
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
            }
        });
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("SELECTED_FILES", selectedFiles);
        data.putExtra("ATTACHMENTS", attachments);
        // DELETED_FILES goes back as a parcelable list, while the other two lists are put as
        // serializable extras.
        data.putParcelableArrayListExtra("DELETED_FILES", deletedFiles);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }
}
