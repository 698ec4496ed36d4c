/*
 * Runs a screen that adds a new document record or edits an existing one for the signed-in user.
 * The DocumentsModel in the intent extras picks the mode. EDIT prefills the form, reads the stored
 * attachment rows from local SQLite and starts an attachment download. Choosing a category fetches
 * its document types from the server, and choosing a type fetches its documents, so the three
 * spinners fill in a fixed chain. Attachments are picked in MultipleDocumentViewer, which hands
 * back new files, kept attachments and deletions through onActivityResult. Submit sends every
 * field and file in one multipart Retrofit call, while editDocument and saveDocument build the
 * same fields as JSON for Volley and upload each file through saveAttachment.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.AttachmentDetailsDBHelper;
import SQLiteHelper.CountryStateDBHelper;
import SQLiteHelper.MasterDBHelper;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.ganfra.materialspinner.MaterialSpinner;

import helper.APIClient;
import helper.CommonFunctions;
import helper.DatePickerFragment;
import helper.FileDownload;
import helper.SaveDocumentApiInterface;
import helper.SessionManager;
import helper.SpinnerObject;
import helper.Validation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Implements View.OnClickListener so that both date fields share the date-picker handler in
 * onClick.
 */
public class AddDocument extends AppCompatActivity implements View.OnClickListener {
    MaterialSpinner spnDocumentCategory, spnDocumentType, spnDocument, spnIssuingCountry;
    EditText edtDocumentNo, edtRemarks, edtPlaceOfIssue, edtIssueDate, edtExpiryDate;
    Button  btnSubmit;
    CheckBox chkIsNational;


    /**
     * nationalDoc is "Y", "N" or "" depending on category and checkbox. documentCategoryId,
     * documentTypeId and documentId are set by the spinner listeners and fall back to "0" when
     * nothing is chosen. oprType, option and subOperationType are filled by getParameterValues
     * just before a request; option keeps its previous value unless the category is LICENCE.
     */
    String nationalDoc = "N", documentCategoryId, documentTypeId, documentId, operationType, oprType, option = "", documentCategoryCode;
    /**
     * type and base64 are written by getMimeType and read right after by saveAttachment. They are
     * shared fields, so each file must be encoded and packed before the next one is processed.
     */
    String attachmentFlag = "", selectedImageUri, type = null, base64 = null, document, documentType, documentCategory, entityName;
    /**
     * isRenewalReq is set when a document is chosen; validateFields reads it to decide whether the
     * expiry date is required.
     */
    private String expiryDate, isRenewalReq;

    /**
     * Each list is bound to a spinner in the same order. The code selects entry i with
     * setSelection(i + 1) and treats listener position -1 and selected position 0 as no choice, so
     * the spinner's first slot is a hint row and list entry i sits at position i + 1.
     */
    List<SpinnerObject> countryList, documentCategoryList, documentList, documentTypeList;
    ArrayAdapter<String> documentTypeAdapter, documentAdapter;
    MasterDBHelper masterDbHelper;
    DocumentsModel documentsModel;
    SessionManager sessionManager;
    ProgressDialog pDialog;
    CommonFunctions commonFunctions;
    EncodeDecode64 objEncode;
    TextInputLayout input_expiry_date;

    FloatingActionButton btnAddAttachments;

    String filePath = null;

    /**
     * Attachment rows stored locally for the edited document, filled by getAttachmentDetails and
     * compared with currentAttachments in getAttachmentChanges.
     */
    ArrayList<AttachmentDetailsModel> objList;
    /**
     * New files picked in the viewer and not yet uploaded. Replaced as a whole by the list
     * returned in onActivityResult.
     */
    List<File> attachments;
    /**
     * Stored attachments marked for removal in the viewer. Their attachment ids are joined into
     * deletedIds and, on the Volley paths, each one is sent to deleteAttachments.
     */
    ArrayList<AttachmentDetailsModel> deleteList;

    private static final int SELECT_FILE = 1;
    AttachmentDetailsDBHelper attachmentDetailsDBHelper;
    /**
     * Request code for the attachment viewer; onActivityResult acts only on results that carry it.
     */
    private static final int GET_RESULT = 100;
    /**
     * Comma-separated attachment ids sent as DeletedIds. saveDocumentInMultiPart clears it before
     * rebuilding, so repeated submits do not pile up ids.
     */
    StringBuilder deletedIds;

    List<File> selectedFiles = new ArrayList<File>();
    /**
     * Number of attachments the document will have. It starts as the stored row count in EDIT and
     * becomes kept plus new files after the viewer returns. The mandatory-attachment check and the
     * ATTACHMENT flag both read it.
     */
    int attachmentSize;
    String subOperationType = "";
    /**
     * Attachments the viewer reports as still attached. Starts empty, so before the viewer
     * returns, getAttachmentChanges compares against nothing.
     */
    ArrayList<AttachmentDetailsModel> currentAttachments = new ArrayList<>();

    String fileName;

    private SaveDocumentApiInterface saveDocumentApiInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_document);
        setTitle("Add Document");
        deletedIds = new StringBuilder();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        spnDocumentCategory = (MaterialSpinner) findViewById(R.id.spnDocumentCategory);
        spnDocumentType = (MaterialSpinner) findViewById(R.id.spnDocumentType);
        spnDocument = (MaterialSpinner) findViewById(R.id.spnDocument);
        spnIssuingCountry = (MaterialSpinner) findViewById(R.id.spnIssuingCountry);
        edtDocumentNo = (EditText) findViewById(R.id.edtDocumentNo);
        edtRemarks = (EditText) findViewById(R.id.edtRemarks);
        edtPlaceOfIssue = (EditText) findViewById(R.id.edtPlaceOfIssue);
        edtIssueDate = (EditText) findViewById(R.id.edtIssueDate);
        input_expiry_date = (TextInputLayout) findViewById(R.id.input_expiry_date);
        edtExpiryDate = (EditText) findViewById(R.id.edtExpiryDate);
        btnAddAttachments = (FloatingActionButton) findViewById(R.id.btnAddAttachments);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        chkIsNational = (CheckBox) findViewById(R.id.chkIsNational);
        // Gives focus to a spinner so that no text field takes focus, which keeps the keyboard
        // closed as the soft input mode above asks.
        spnDocumentType.requestFocus();
        // Both date fields open the picker from onClick rather than taking typed input.
        edtIssueDate.setOnClickListener(this);
        edtExpiryDate.setOnClickListener(this);
        pDialog = new ProgressDialog(this);

        attachmentDetailsDBHelper = new AttachmentDetailsDBHelper(getApplicationContext());
        objList = new ArrayList<AttachmentDetailsModel>();
        attachments = new ArrayList<>();
        deleteList = new ArrayList<>();

        masterDbHelper = new MasterDBHelper(getApplicationContext());
        sessionManager = new SessionManager(getApplicationContext());
        commonFunctions = new CommonFunctions(AddDocument.this);
        objEncode = new EncodeDecode64(getApplicationContext());

        // Retrofit service used only by the multipart save.
        saveDocumentApiInterface = APIClient.getClient().create(SaveDocumentApiInterface.class);

        // Single-label adapters keep the type and document spinners showing a caption until the
        // server lists arrive and replace them.
        String documentTypeItems[] = {"Document Type"};
        documentTypeAdapter = new ArrayAdapter<String>(AddDocument.this, R.layout.spinner_item, documentTypeItems);
        documentTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
        spnDocumentType.setAdapter(documentTypeAdapter);

        String documentItems[] = {"Document"};
        documentAdapter = new ArrayAdapter<String>(AddDocument.this, R.layout.spinner_item, documentItems);
        documentAdapter.setDropDownViewResource(R.layout.spinner_item);
        spnDocument.setAdapter(documentAdapter);
        Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.date);
        // setCompoundDrawables draws a drawable at its own bounds, so the calendar icon needs
        // explicit 60 by 60 pixel bounds or it would not show.
        img.setBounds(0, 0, 60, 60);
        edtIssueDate.setCompoundDrawables(null, null, img, null);
        edtExpiryDate.setCompoundDrawables(null, null, img, null);
        // Categories and countries load before the extras are read, because the selection loops
        // below and in loadEditDetails search these lists.
        loadDocumentCategory();
        loadIssuingCountry();

        Bundle b = getIntent().getExtras();
        // Any exception while reading the extras, such as a missing bundle or model, is swallowed
        // and leaves the form unselected.
        try {
            documentsModel = b.getParcelable("DocumentsModel");
            documentCategory = b.getString("DocumentCategory");
            // ADD preselects the category whose value matches the DocumentCategory extra. EDIT
            // starts the attachment download and prefills all fields from the model.
            if (!documentsModel.getOperation().equals("EDIT")) {
                for (int i = 0; i < documentCategoryList.size(); i++) {
                    if (documentCategory.equals(documentCategoryList.get(i).getValue())) {
                        spnDocumentCategory.setSelection(i + 1);
                        break;
                    }
                }
            } else {
                setTitle("Edit Document");
                downloadAttachments();
                loadEditDetails();
            }
        } catch (Exception e) {
        }

        // A spinner reports a selection when it lays out, so the setSelection calls above still
        // reach this listener even though it is attached afterwards. That starts the type fetch
        // for a preselected category.
        spnDocumentCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    if (position != -1) {
                        // The category's database code is the key for everything downstream. It is
                        // sent as OPR_TYPE to the type and document fetches and as DocType on
                        // save.
                        documentCategoryId = String.valueOf(documentCategoryList.get(position).getId());
                        documentCategoryCode = String.valueOf(documentCategoryList.get(position).getDatabaseCode());
                        fetchDocumentTypes(documentCategoryCode);
                        // The national checkbox applies only to TRAVEL and LICENCE, which send
                        // what the box shows; other categories send an empty national flag.
                        if (documentCategoryCode.equals("TRAVEL") || documentCategoryCode.equals("LICENCE")) {
                            // Carries the checkbox's current state over when switching to TRAVEL
                            // or LICENCE, since the checkbox listener fires only on a change.
                            nationalDoc = chkIsNational.isChecked() ? "Y" : "N";
                            chkIsNational.setVisibility(View.VISIBLE);
                        } else {
                            nationalDoc = "";
                            chkIsNational.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // No category chosen, so an id of "0" and an empty code mark the empty
                        // state.
                        documentCategoryId = "0";
                        documentCategoryCode = "";
                    }
                } catch (Exception e) {
                    // An index outside the list or a null code lands here and resets the same way
                    // as having no choice.
                    documentCategoryId = "0";
                    documentCategoryCode = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Choosing a type stores its name and id, then chains fetchDocument, which sends the
        // current category code and this type id.
        spnDocumentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    if (position != -1) {
                        documentType = documentTypeList.get(position).toString();
                        documentTypeId = String.valueOf(documentTypeList.get(position).getId());
                        fetchDocument();
                    } else {
                        documentType = "";
                        documentTypeId = "0";
                    }
                } catch (Exception e) {
                    documentType = "";
                    documentTypeId = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spnDocument.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                try {
                    if (position != -1) {

                        document = documentList.get(position).toString();
                        documentId = String.valueOf(documentList.get(position).getId());
                        // Only an IsRenewReq of exactly "N" makes expiry optional; any other value
                        // counts as "Y". If the flag is null, equals throws and the catch resets
                        // the document but leaves isRenewalReq at its previous value.
                        if (documentList.get(position).getIsRenewalRequired().equals("N")) {
                            isRenewalReq = "N";
                        } else {
                            isRenewalReq = "Y";
                        }
                    } else {
                        document = "";
                        documentId = "0";
                    }
                } catch (Exception e) {
                    document = "";
                    documentId = "0";
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Keeps nationalDoc in step with the box; setChecked in loadEditDetails also goes through
        // here.
        chkIsNational.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    nationalDoc = "Y";
                } else {
                    nationalDoc = "N";
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ADD always submits. EDIT submits only when a field differs from the model, the
                // attachment set changed or a deletion is pending, and otherwise closes without
                // any request.
                if (documentsModel.getOperation().equals("ADD")) {
                    saveDocumentInMultiPart();
                } else {
                    if (getChangesMade() || getAttachmentChanges() || deleteList.size() > 0) {
                        saveDocumentInMultiPart();
                    } else {
                        finish();
                    }
                }
            }
        });

        btnAddAttachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current new files and deletions so the viewer can show the same
                // selection again. EDIT also passes the record id, file name and on-board flag so
                // the viewer can reach the stored files.
                Intent intent = new Intent(AddDocument.this, MultipleDocumentViewer.class);
                if (documentsModel.getOperation().equals("EDIT")) {
                    intent.putExtra("docID", documentsModel.getId());
                    intent.putExtra("fileName", documentsModel.getDocumentName());
                    intent.putExtra("isOnBoard", documentsModel.getIsOnBoard());
                }
                intent.putExtra("Operation", documentsModel.getOperation());
                intent.putExtra("SELECTED_FILES", (Serializable) attachments);
                intent.putParcelableArrayListExtra("DELETED_FILES", deleteList);
                startActivityForResult(intent, GET_RESULT);
            }
        });

        // In EDIT, loads the stored attachment rows, which sets objList and attachmentSize for the
        // mandatory check and change detection.
        if (documentsModel != null)
            if (documentsModel.getOperation().equals("EDIT"))
                getAttachmentDetails();

    }

    /**
     * Reports a change only when new files were picked, i.e. attachments is non-empty. A count of
     * kept and new files (attachmentSize) different from the stored rows is a change, so a new
     * file is one unless as many stored ones were removed. So is any stored row whose ModifiedOn
     * differs from any current attachment's. Every stored row is compared with every current one,
     * so stored times A and B against current times A and B already return true at the A/B pair.
     */
    private boolean getAttachmentChanges() {
        if (attachments.size() > 0) {
            if (objList.size() != attachmentSize) {
                return true;
            } else {
                for (int i = 0; i < objList.size(); i++) {
                    for (int j = 0; j < currentAttachments.size(); j++) {
                        if (!objList.get(i).getModifiedOn().equals(currentAttachments.get(j).getModifiedOn())) {
                            return true;
                        }
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks the form against the loaded model field by field and returns true at the first
     * difference. If only the remarks were edited, every earlier check matches and the remarks
     * check returns true. The country is compared as the id of the selected adapter item in string
     * form. For a category other than TRAVEL or LICENCE, nationalDoc is "", so it matches only a
     * stored empty value.
     */
    private boolean getChangesMade() {
        if (!documentsModel.getDocType().equals(documentCategoryCode)) {
            return true;
        } else if (!documentsModel.getDocID().equals(documentId)) {
            return true;
        } else if (!documentsModel.getCountryId().equals(String.valueOf(((SpinnerObject) spnIssuingCountry.getAdapter().getItem(spnIssuingCountry.getSelectedItemPosition())).getId()))) {
            return true;
        } else if (!documentsModel.getDocumentNo().equals(edtDocumentNo.getText().toString())) {
            return true;
        } else if (!documentsModel.getIssueDate().equals(edtIssueDate.getText().toString())) {
            return true;
        } else if (!documentsModel.getExpiryDate().equals(edtExpiryDate.getText().toString())) {
            return true;
        } else if (!documentsModel.getIssuePlace().equals(edtPlaceOfIssue.getText().toString())) {
            return true;
        } else if (!documentsModel.getRemarks().equals(edtRemarks.getText().toString())) {
            return true;
        } else if (!documentsModel.getNationalDoc().equals(nationalDoc)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hands the document's module name, type, id, modification time, on-board flag and operation
     * to FileDownload for this record's attachment.
     */
    private void downloadAttachments() {
        FileDownload fd = new FileDownload(AddDocument.this, documentsModel.getDocumentName());
        fd.ToFileDownload("DOCUMENTS", documentsModel.getDocType(), documentsModel.getId(),
                documentsModel.getModifiedOn(), documentsModel.getIsOnBoard(), documentsModel.getOperation());
    }

    /**
     * Reads every attachment row whose ID equals this document's id. Each row becomes a model
     * appended to objList, so calling this twice would duplicate entries. attachmentSize is set
     * only when at least one row exists, so a document without attachments keeps its previous
     * count, which is 0 on first load.
     */
    private void getAttachmentDetails() {
        // query the Attachment Details table
        AttachmentDetailsDBHelper attachmentDetailsDBHelper = new AttachmentDetailsDBHelper(getApplicationContext());
        SQLiteDatabase sqLiteDatabase = attachmentDetailsDBHelper.getReadableDatabase();
        Cursor c = sqLiteDatabase.query("AttachmentDetailsEntity",
                new String[]{"ID", "ATTACHMENT_ID", "Doctype", "FileName", "HiddenFileName", "ModifiedOn"},
                "ID = ?", new String[]{documentsModel.getId()}, null, null, null);
        c.moveToFirst();
        AttachmentDetailsModel attachmentDetailsModel;
        if (c.moveToFirst()) {
            do {
                // Constructor arguments follow the model's order (ID, attachment id, file name,
                // hidden name, modified time, doc type), not the column order of the projection.
                attachmentDetailsModel = new AttachmentDetailsModel(c.getString(c.getColumnIndexOrThrow("ID")),
                        c.getString(c.getColumnIndexOrThrow("ATTACHMENT_ID")),
                        c.getString(c.getColumnIndexOrThrow("FileName")),
                        c.getString(c.getColumnIndexOrThrow("HiddenFileName")),
                        c.getString(c.getColumnIndexOrThrow("ModifiedOn")),
                        c.getString(c.getColumnIndexOrThrow("Doctype")));
                objList.add(attachmentDetailsModel);
            } while (c.moveToNext());
            attachmentSize = objList.size();
        }
        c.close();
        sqLiteDatabase.close();
    }

    /**
     * Sends the edited record as JSON to UploadDocuments with the existing id. When the response
     * is accepted, it uploads each new file against that same id and deletes each removed
     * attachment, then closes. It uses the same mandatory-attachment gate and validation as the
     * multipart save.
     */
    private void editDocument() {
        if (masterDbHelper.fetchFeature("SF_DOCUMENT_ATTACHMENT_MANDATORY_ENABLE") && attachmentSize <= 0) {
            Toast.makeText(getApplicationContext(), "Attachment is mandatory to proceed", Toast.LENGTH_LONG).show();
        } else if (validateFields()) {
            // ATTACHMENT is "N" only when no attachment would remain; for example, 1 kept and 0
            // new gives 1 and so "Y".
            if (attachmentSize == 0) {
                attachmentFlag = "N";
            } else {
                attachmentFlag = "Y";
            }
            pDialog.setMessage("Saving..");
            showDialog();
            JSONObject params = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject objControlEntity = new JSONObject();
            // Must run before the JSON is built, since OPR_TYPE, SUB_OPR_TYPE and OPTION read the
            // fields it sets.
            getParameterValues();
            try {
                objControlEntity.put("EmpId", String.valueOf(sessionManager.getEmpID()));
                objControlEntity.put("DeviceId", String.valueOf(sessionManager.getDeviceID()));
                objControlEntity.put("OPR_TYPE", oprType);
                objControlEntity.put("SUB_OPR_TYPE", subOperationType);
                objControlEntity.put("DOC_TYPE_ID", "");
                objControlEntity.put("MODIFIED_BY", "");
                objControlEntity.put("DOCUMENT_NO", "");
                objControlEntity.put("VSL_OBJ_ID", "");
                objControlEntity.put("DOC_TYPE", documentCategoryCode);
                objControlEntity.put("TAB_NAME", "");
                objControlEntity.put("APPLICATION_FLAG", "");
                objControlEntity.put("OPTION", option);
                objControlEntity.put("TRAVEL_ID", "");
                objControlEntity.put("ID", documentsModel.getId());
                objControlEntity.put("DOC_CAT_ID", "");
                objControlEntity.put("USER_ID", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(objControlEntity);
            JSONArray jsonArray1 = new JSONArray();
            JSONObject objDocumentsEntity = new JSONObject();
            try {
                objDocumentsEntity.put("ID", documentsModel.getId());
                objDocumentsEntity.put("OPERATION_TYPE", oprType);
                objDocumentsEntity.put("EMP_ID", String.valueOf(sessionManager.getEmpID()));
                objDocumentsEntity.put("COUNTRY_ID", String.valueOf(((SpinnerObject) spnIssuingCountry.getAdapter().getItem(spnIssuingCountry.getSelectedItemPosition())).getId()));
                objDocumentsEntity.put("DOCUMENT_ID", documentId);
                objDocumentsEntity.put("DOCUMENT_NO", edtDocumentNo.getText().toString());
                objDocumentsEntity.put("NATIONAL_DOC", nationalDoc);
                objDocumentsEntity.put("EXPIRY_DATE", edtExpiryDate.getText());
                objDocumentsEntity.put("ISSUE_DATE", edtIssueDate.getText().toString());
                objDocumentsEntity.put("ISSUE_PLACE", edtPlaceOfIssue.getText().toString());
                objDocumentsEntity.put("ATTACHMENT", attachmentFlag);
                objDocumentsEntity.put("REMARKS", edtRemarks.getText().toString());
                objDocumentsEntity.put("ACTIVE", "Y");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray1.put(objDocumentsEntity);
            try {
                params.put("ControlEntity", jsonArray);
                params.put("DocumentsEntity", jsonArray1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("params", params.toString());
            Log.d("url", AppConfig.URL_SERVER + "FileManager/UploadDocuments");
            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    AppConfig.URL_SERVER + "FileManager/UploadDocuments", params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Follow-up uploads and deletes run only when commonFunctions
                                // accepts the response; otherwise the dialog is hidden and the
                                // screen stays open.
                                if (commonFunctions.isAutenticate(response)) {
                                    if (attachments.size() > 0) {
                                        for (int i = 0; i < attachments.size(); i++) {
                                            saveAttachment(documentsModel.getId(), attachments.get(i));
                                        }
                                    }
                                    if (deleteList.size() > 0) {
                                        for (int i = 0; i < deleteList.size(); i++) {
                                            deleteAttachments(deleteList.get(i));
                                            // The last id is appended without a trailing comma, so
                                            // ids 4 and 9 become "4,9".
                                            if (i < deleteList.size() - 1) {
                                                deletedIds.append(deleteList.get(i).getAttachmentId() + ",");
                                            } else {
                                                deletedIds.append(deleteList.get(i).getAttachmentId());
                                            }
                                        }
                                    }
                                    finish();
                                }
                                hideDialog();
                            } catch (Exception e) {
                                hideDialog();
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideDialog();
                    VolleyLog.d("PANDA", "Error: " + error.getMessage());
                    Log.d("PANDA", error.toString());
                }
            });
            // Allows 250000 ms per attempt with Volley's default retry count and backoff
            // multiplier, which suits large bodies on slow links.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjReq);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up button goes through the same unsaved-changes check as the hardware back
        // key.
        switch (item.getItemId()) {
            case android.R.id.home:
                backToActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here; key repeats from holding the key fall through
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            backToActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void backToActivity() {
        // Asks for confirmation when the model reports changes or when attachments are picked or
        // marked for deletion; otherwise it closes at once.
        if (documentsModel.isDirty() || attachments.size() > 0 || deleteList.size() > 0) {
            CommonFunctions.showConfimationDialog(AddDocument.this, onDialogClickListener);
        } else {
            finish();
        }
    }

    DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The positive button discards the changes and closes; any other button only dismisses
            // the dialog.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                default:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Prefills the form for EDIT. Selecting the category starts a chain: the category listener
     * fetches types, loadDocumentTypes selects the stored type, and that fetches documents, where
     * loadDocument selects the stored document. So type and document settle only after both server
     * responses arrive.
     */
    private void loadEditDetails() {

        // Categories are matched by database code, because the model stores the code rather than
        // the id.
        for (int i = 0; i < documentCategoryList.size(); i++) {
            if (documentsModel.getDocType().equals(documentCategoryList.get(i).getDatabaseCode())) {
                spnDocumentCategory.setSelection(i + 1);
                break;
            }
        }

        for (int i = 0; i < countryList.size(); i++) {
            if (documentsModel.getCountryId().equals(String.valueOf(countryList.get(i).getId()))) {
                spnIssuingCountry.setSelection(i + 1);
                break;
            }
        }

        edtDocumentNo.setText(documentsModel.getDocumentNo());
        edtIssueDate.setText(documentsModel.getIssueDate());
        // Clears the calendar icons on the prefilled date fields; the fields still open the picker
        // when tapped.
        edtIssueDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        edtExpiryDate.setText(documentsModel.getExpiryDate());
        edtExpiryDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        edtPlaceOfIssue.setText(documentsModel.getIssuePlace());
        edtRemarks.setText(documentsModel.getRemarks());

        // Anything other than "Y", including an empty flag, unchecks the box and sets nationalDoc
        // to "N".
        if (documentsModel.getNationalDoc().equals("Y")) {
            nationalDoc = "Y";
            chkIsNational.setChecked(true);
        } else {
            nationalDoc = "N";
            chkIsNational.setChecked(false);
        }

        // The category is fixed once a record exists, so an edit cannot move it to another
        // category.
        spnDocumentCategory.setEnabled(false);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without GET_RESULT or RESULT_OK, such as backing out of the viewer, leaves all
        // attachment state as it was.
        if (requestCode == GET_RESULT && resultCode == RESULT_OK) {
            attachments = (List<File>) data.getSerializableExtra("SELECTED_FILES");
            currentAttachments = (ArrayList<AttachmentDetailsModel>) data.getSerializableExtra("ATTACHMENTS");
            deleteList = data.getParcelableArrayListExtra("DELETED_FILES");
            // Counts the attachments the document will have after saving; for example, 2 kept and
            // 1 new file give 3.
            attachmentSize = currentAttachments.size() + attachments.size();
        }

    }

    /**
     * Sets type from the file extension and base64 from the file contents. HTML and PDF are
     * encoded from their raw bytes. Anything else is decoded as a bitmap and encoded through
     * EncodeDecode64. For "scan.pdf", type becomes application/pdf and the raw file bytes are
     * encoded. Results go into fields, not a return value.
     */
    public void getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (type.equals("text/html") || type.equals("application/pdf")) {
            try {
                byte[] retByteArray = FileUtils.readFileToByteArray(new File(url));
                base64 = Base64.encodeToString(retByteArray, Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory
                    .decodeFile(url, options);
            int scaleWidth = bitmap.getWidth();
            int scaleHeight = bitmap.getHeight();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
            base64 = objEncode.encodeFileToBase64Bitmap(bitmap);
        }
    }

    /**
     * Main save path, used for both ADD and EDIT. It stops with a toast when the
     * attachment-mandatory feature is on and attachmentSize is 0 or less, then stops at the first
     * field validateFields rejects. Otherwise it sends every field as a text part plus one file
     * part per new attachment in a single Retrofit call. Deleted attachments travel as DeletedIds
     * in that call rather than through separate requests.
     */
    private void saveDocumentInMultiPart() {
        if (masterDbHelper.fetchFeature("SF_DOCUMENT_ATTACHMENT_MANDATORY_ENABLE") && attachmentSize <= 0) {
            Toast.makeText(getApplicationContext(), "Attachment is mandatory to proceed", Toast.LENGTH_LONG).show();
        } else if (validateFields()) {
            // Hiding the button and making the dialog non-cancellable block a second submit until
            // the response arrives. Both failure paths show the button again.
            btnSubmit.setVisibility(View.GONE);
            pDialog.setMessage("Saving..");
            pDialog.setCancelable(false);
            showDialog();
            // Clears ids left from an earlier failed attempt before rebuilding; ids 11, 12 and 15
            // become "11,12,15".
            deletedIds.setLength(0);
            if (deleteList.size() > 0) {
                for (int i = 0; i < deleteList.size(); i++) {
                    if (i < deleteList.size() - 1) {
                        deletedIds.append(deleteList.get(i).getAttachmentId() + ",");
                    } else {
                        deletedIds.append(deleteList.get(i).getAttachmentId());
                    }
                }
            }
            getParameterValues();

            // One part per new file, each with an empty form field name, the file's own name and a
            // wildcard media type. With no new files the array is empty and only the text fields
            // are sent.
            MultipartBody.Part[] parts = new MultipartBody.Part[attachments.size()];
            for (int i = 0; i < attachments.size(); i++) {
                RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), attachments.get(i));
                parts[i] = MultipartBody.Part.createFormData("", attachments.get(i).getName(), requestFile);
            }
            RequestBody Id;
            // An insert sends id "0"; an update sends the existing record id.
            if (oprType.equals("INS")) {
                Id = RequestBody.create(
                        MediaType.parse("text/plain"), "0");
            } else {
                Id = RequestBody.create(
                        MediaType.parse("text/plain"), documentsModel.getId());
            }
            RequestBody EmpId = RequestBody.create(
                    MediaType.parse("text/plain"), String.valueOf(sessionManager.getEmpID()));
            RequestBody DeviceId = RequestBody.create(
                    MediaType.parse("text/plain"), sessionManager.getDeviceID());
            RequestBody OperationType = RequestBody.create(
                    MediaType.parse("text/plain"), oprType);
            RequestBody SubOperationType = RequestBody.create(
                    MediaType.parse("text/plain"), subOperationType);
            RequestBody DocType = RequestBody.create(
                    MediaType.parse("text/plain"), documentCategoryCode);
            RequestBody CountryId = RequestBody.create(
                    MediaType.parse("text/plain"), String.valueOf(((SpinnerObject) spnIssuingCountry.getAdapter().getItem(spnIssuingCountry.getSelectedItemPosition())).getId()));
            RequestBody DocumentId = RequestBody.create(
                    MediaType.parse("text/plain"), documentId);
            RequestBody DocumentNo = RequestBody.create(
                    MediaType.parse("text/plain"), edtDocumentNo.getText().toString());
            RequestBody NationalDoc = RequestBody.create(
                    MediaType.parse("text/plain"), nationalDoc);
            RequestBody ExpiryDate = RequestBody.create(
                    MediaType.parse("text/plain"), edtExpiryDate.getText().toString());
            RequestBody IssueDate = RequestBody.create(
                    MediaType.parse("text/plain"), edtIssueDate.getText().toString());
            RequestBody IssuePlace = RequestBody.create(
                    MediaType.parse("text/plain"), edtPlaceOfIssue.getText().toString());
            RequestBody Remarks = RequestBody.create(
                    MediaType.parse("text/plain"), edtRemarks.getText().toString());
            // This path always sends "Y" for Attachment, unlike the JSON paths, which derive the
            // flag from attachmentSize.
            RequestBody Attachment = RequestBody.create(
                    MediaType.parse("text/plain"), "Y");
            RequestBody Option = RequestBody.create(
                    MediaType.parse("text/plain"), option);
            RequestBody DeletedIds = RequestBody.create(
                    MediaType.parse("text/plain"), deletedIds.toString());
            RequestBody Active = RequestBody.create(
                    MediaType.parse("text/plain"), "Y");
            // Writes the outgoing values to the app log through commonFunctions; any exception
            // while logging is ignored so that it cannot stop the save.
            try {
                commonFunctions.appendLog("*********SAVE DOCUMENT*********");
                commonFunctions.appendLog("EmpId" + String.valueOf(sessionManager.getEmpID()));
                commonFunctions.appendLog("DeviceId" + sessionManager.getDeviceID());
                commonFunctions.appendLog("Id" + "0");
                commonFunctions.appendLog("OperationType" + oprType);
                commonFunctions.appendLog("SubOperationType" + subOperationType);
                commonFunctions.appendLog("DocType" + documentCategoryCode);
                commonFunctions.appendLog("CountryId" + String.valueOf(((SpinnerObject) spnIssuingCountry.getAdapter().getItem(spnIssuingCountry.getSelectedItemPosition())).getId()));
                commonFunctions.appendLog("DocumentId" + documentId);
                commonFunctions.appendLog("DocumentNo" + edtDocumentNo.getText().toString());
                commonFunctions.appendLog("NationalDoc" + nationalDoc);
                commonFunctions.appendLog("ExpiryDate" + edtExpiryDate.getText().toString());
                commonFunctions.appendLog("IssueDate" + edtIssueDate.getText().toString());
                commonFunctions.appendLog("IssuePlace" + edtPlaceOfIssue.getText().toString());
                commonFunctions.appendLog("Remarks" + edtRemarks.getText().toString());
                commonFunctions.appendLog("Attachment" + "Y");
                commonFunctions.appendLog("Option" + option);
                commonFunctions.appendLog("Active" + "Y");
                commonFunctions.appendLog("DeletedIds" + deletedIds.toString());
                for (int i = 0; i < attachments.size(); i++) {
                    commonFunctions.appendLog("attachments " + String.valueOf(attachments.get(i)));
                }
            } catch (Exception e) {

            }
            // The arguments are positional, so their order must match the parameter order of
            // saveDocument in SaveDocumentApiInterface.
            Call<SaveDocumentResponseObj> call = saveDocumentApiInterface
                    .saveDocument(parts, EmpId, DeviceId, Id, OperationType, SubOperationType,
                            DocType, CountryId, DocumentId, DocumentNo, NationalDoc, ExpiryDate,
                            IssueDate, IssuePlace, Attachment, Remarks, Active, Option, DeletedIds);
            call.enqueue(new Callback<SaveDocumentResponseObj>() {
                @Override
                public void onResponse(Call<SaveDocumentResponseObj> call, retrofit2.Response<SaveDocumentResponseObj> response) {
                    SaveDocumentResponseObj saveDocumentResponseObj = response.body();
                    // An error status comes without a body and counts as a failed call.
                    if (saveDocumentResponseObj == null) {
                        onFailure(call, new retrofit2.HttpException(response));
                        return;
                    }
                    // The dialog closes before the branch, so every outcome below leaves the
                    // screen usable.
                    hideDialog();
                    // An unauthorised reply logs the user out and opens the login screen in place
                    // of this one.
                    if (saveDocumentResponseObj.getCommonEntity().getIsauthourized().equals("N")) {
                        Intent intent = new Intent(AddDocument.this, LoginActivity.class);
                        startActivity(intent);
                        sessionManager.setLogin(false);
                        finish();
                    } else {
                        hideDialog();
                        // A transaction status of "Y" confirms the save and closes the screen. Any
                        // other status shows the server's message and brings the submit button
                        // back for another try.
                        if (saveDocumentResponseObj.getCommonEntity().getTransactionstatus().equals("Y")) {
                            Toast.makeText(AddDocument.this, "Document saved successfully", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(AddDocument.this, saveDocumentResponseObj.getCommonEntity().getMessage(), Toast.LENGTH_LONG).show();
                            btnSubmit.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SaveDocumentResponseObj> call, Throwable t) {
                    // Network errors and, through the null-body check above, error responses both
                    // end here, bringing the button back and closing the dialog.
                    btnSubmit.setVisibility(View.VISIBLE);
                    hideDialog();
                }
            });
        }
    }

    /**
     * JSON insert path. It posts the record with ID "0", reads the new row id from
     * GeneralResult[0].Id, uploads each new file against that id, deletes each removed attachment
     * and closes. A reply without GeneralResult throws inside the try, so the dialog is hidden and
     * the screen stays open.
     */
    private void saveDocument() {
        if (masterDbHelper.fetchFeature("SF_DOCUMENT_ATTACHMENT_MANDATORY_ENABLE") && attachmentSize <= 0) {
            Toast.makeText(getApplicationContext(), "Attachment is mandatory to proceed", Toast.LENGTH_LONG).show();
        } else if (validateFields()) {
            if (attachmentSize == 0) {
                attachmentFlag = "N";
            } else {
                attachmentFlag = "Y";
            }
            pDialog.setMessage("Saving..");
            showDialog();
            getParameterValues();
            JSONObject params = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject objControlEntity = new JSONObject();
            try {
                objControlEntity.put("EmpId", String.valueOf(sessionManager.getEmpID()));
                objControlEntity.put("DeviceId", String.valueOf(sessionManager.getDeviceID()));
                objControlEntity.put("OPR_TYPE", oprType);
                objControlEntity.put("SUB_OPR_TYPE", subOperationType);
                objControlEntity.put("DOC_TYPE_ID", "");
                objControlEntity.put("MODIFIED_BY", "");
                objControlEntity.put("DOCUMENT_NO", "");
                objControlEntity.put("VSL_OBJ_ID", "");
                objControlEntity.put("DOC_TYPE", documentCategoryCode);
                objControlEntity.put("TAB_NAME", "");
                objControlEntity.put("APPLICATION_FLAG", "");
                objControlEntity.put("OPTION", option);
                objControlEntity.put("TRAVEL_ID", "");
                objControlEntity.put("ID", "");
                objControlEntity.put("DOC_CAT_ID", "");
                objControlEntity.put("USER_ID", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(objControlEntity);
            JSONArray jsonArray1 = new JSONArray();
            JSONObject objDocumentsEntity = new JSONObject();
            try {
                // "0" marks a new record; the server's id comes back in the response and links the
                // attachments.
                objDocumentsEntity.put("ID", "0");
                objDocumentsEntity.put("OPERATION_TYPE", oprType);
                objDocumentsEntity.put("EMP_ID", String.valueOf(sessionManager.getEmpID()));
                objDocumentsEntity.put("COUNTRY_ID", String.valueOf(((SpinnerObject) spnIssuingCountry.getAdapter().getItem(spnIssuingCountry.getSelectedItemPosition())).getId()));
                objDocumentsEntity.put("DOCUMENT_ID", documentId);
                objDocumentsEntity.put("DOCUMENT_NO", edtDocumentNo.getText().toString());
                objDocumentsEntity.put("NATIONAL_DOC", nationalDoc);
                objDocumentsEntity.put("EXPIRY_DATE", edtExpiryDate.getText());
                objDocumentsEntity.put("ISSUE_DATE", edtIssueDate.getText().toString());
                objDocumentsEntity.put("ISSUE_PLACE", edtPlaceOfIssue.getText().toString());
                objDocumentsEntity.put("ATTACHMENT", attachmentFlag);
                objDocumentsEntity.put("REMARKS", edtRemarks.getText().toString());
                objDocumentsEntity.put("ACTIVE", "Y");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray1.put(objDocumentsEntity);
            try {
                params.put("ControlEntity", jsonArray);
                params.put("DocumentsEntity", jsonArray1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("params", params.toString());
            Log.d("url", AppConfig.URL_SERVER + "FileManager/UploadDocuments");
            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    AppConfig.URL_SERVER + "FileManager/UploadDocuments", params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (commonFunctions.isAutenticate(response)) {
                                    JSONArray jsonArray = response.getJSONArray("GeneralResult");
                                    // The new row id is taken from the first GeneralResult entry
                                    // and is the RefRowId for every attachment upload below.
                                    String refRowId = jsonArray.getJSONObject(0).getString("Id").toString();
                                    if (attachments.size() > 0) {
                                        for (int i = 0; i < attachments.size(); i++) {
                                            saveAttachment(refRowId, attachments.get(i));
                                        }
                                    }
                                    if (deleteList.size() > 0) {
                                        for (int i = 0; i < deleteList.size(); i++) {
                                            deleteAttachments(deleteList.get(i));
                                        }
                                    }
                                    finish();
                                }
                                hideDialog();
                            } catch (Exception e) {
                                hideDialog();
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideDialog();
                    VolleyLog.d("PANDA", "Error: " + error.getMessage());
                    Log.d("PANDA", error.toString());
                }
            });
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjReq);
        }
    }

    /**
     * Asks the server to delete one attachment, identified by its document id, attachment id and
     * attachment type. Only after an accepted reply is the matching local row removed by
     * attachment id, so a failed call leaves the local copy in place. This method does not touch
     * the progress dialog.
     */
    private void deleteAttachments(final AttachmentDetailsModel attachmentDetailsModel) {
        JSONObject params = new JSONObject();
        try {
            params.put("EmpId", String.valueOf(sessionManager.getEmpID()));
            params.put("DeviceId", sessionManager.getDeviceID());
            params.put("DocId", attachmentDetailsModel.getFileID());
            params.put("AtchId", attachmentDetailsModel.getAttachmentId());
            params.put("Doc_Type", attachmentDetailsModel.getAttType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", params.toString());
        Log.d("url", AppConfig.URL_SERVER + "FileManager/DeleteAttachment");
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_SERVER + "FileManager/DeleteAttachment", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (commonFunctions.isAutenticate(response)) {
                                attachmentDetailsDBHelper.deleteAttachments(attachmentDetailsModel.getAttachmentId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                Toast.makeText(getApplicationContext(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq);
    }

    /**
     * Checks fields in screen order and stops at the first failure, putting focus on that field. A
     * selected position of 0 on any spinner means only the hint is showing. The expiry date is
     * required only when the chosen document needs renewal, so a document with IsRenewReq "N"
     * passes with an empty expiry date.
     */
    private boolean validateFields() {
        if (spnDocumentCategory.getSelectedItemPosition() == 0) {
            spnDocumentCategory.setError(R.string.validate_doc_category);
            spnDocumentCategory.requestFocus();
            return false;
        } else if (spnDocumentType.getSelectedItemPosition() == 0) {
            spnDocumentType.setError(R.string.validate_doc_type);
            spnDocumentType.requestFocus();
            return false;
        } else if (spnDocument.getSelectedItemPosition() == 0) {
            spnDocument.setError(R.string.validate_doc);
            spnDocument.requestFocus();
            return false;
        } else if (spnIssuingCountry.getSelectedItemPosition() == 0) {
            spnIssuingCountry.setError(R.string.validate_country);
            spnIssuingCountry.requestFocus();
            return false;
        } else if (!Validation.hasText(edtDocumentNo, "Please enter the document number")) {
            return false;
        } else if (!Validation.hasText(edtIssueDate, "Please enter the issued date")) {
            return false;
        } else if (!Validation.hasText(edtPlaceOfIssue, "Please enter the place of issue")) {
            return false;
        } else if (isRenewalReq.equals("Y")) {
            if (!Validation.hasText(edtExpiryDate, "Please enter the expiry date")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uploads one file as base64 JSON linked to referenceId. getMimeType must run first, because
     * the type and base64 fields it fills are read below. Each upload is its own request, and the
     * first accepted reply shows the success toast and closes the screen.
     */
    private void saveAttachment(String referenceId, File file) {
        getMimeType(file.getAbsolutePath());
        JSONObject params = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject objControlEntity = new JSONObject();
        try {
            objControlEntity.put("EmpId", String.valueOf(sessionManager.getEmpID()));
            objControlEntity.put("DeviceId", String.valueOf(sessionManager.getDeviceID()));
            objControlEntity.put("OPR_TYPE", "INS");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray.put(objControlEntity);
        JSONArray jsonArray1 = new JSONArray();
        JSONObject objAttachmentEntity = new JSONObject();
        try {
            // RefRowId ties the attachment to its document record, either the existing id on edit
            // or the new id on insert.
            objAttachmentEntity.put("RefRowId", referenceId);
            objAttachmentEntity.put("DocumentType", documentCategoryCode);
            objAttachmentEntity.put("ContentType", type);
            objAttachmentEntity.put("FileName", file.getName());
            objAttachmentEntity.put("FileDescription", "");
            objAttachmentEntity.put("FilePath", file.getAbsolutePath());
            objAttachmentEntity.put("FileSize", "");
            objAttachmentEntity.put("ID", "");
            objAttachmentEntity.put("FileBlob", base64);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray1.put(objAttachmentEntity);
        try {
            params.put("AttachmentControlEntity", jsonArray);
            params.put("AttachmentEntity", jsonArray1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", params.toString());
        Log.d("url", AppConfig.URL_SERVER + "FileManager/UploadAttachment");
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_SERVER + "FileManager/UploadAttachment", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (commonFunctions.isAutenticate(response)) {
                                Toast.makeText(AddDocument.this, "Document saved successfully", Toast.LENGTH_LONG).show();
                                finish();
                            }
                            hideDialog();
                        } catch (Exception e) {
                            hideDialog();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq);
    }

    /**
     * Fetches the documents for the chosen category and type and rebuilds the document spinner.
     * The loading dialog appears only in ADD, so EDIT prefill runs without it.
     */
    private void fetchDocument() {
        if (documentsModel.getOperation().equals("ADD")) {
            pDialog.setMessage("Loading..");
            showDialog();
        }
        JSONObject params = new JSONObject();
        try {
            params.put("EmpId", sessionManager.getEmpID());
            params.put("DeviceId", sessionManager.getDeviceID());
            params.put("OPR_TYPE", documentCategoryCode);
            params.put("CATEGORY_ID", documentTypeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", params.toString());
        Log.d("url", AppConfig.URL_SERVER + "FileManager/GetDocByCategory");
        // A fresh list before each request means a quick change of type cannot mix documents from
        // two responses into one list.
        documentList = new ArrayList<>();
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_SERVER + "FileManager/GetDocByCategory", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject row;
                        try {
                            if (response.getJSONArray("MasterList") != null) {
                                JSONArray dataArray = response.getJSONArray("MasterList");
                                for (int j = 0; j < dataArray.length(); j++) {
                                    row = dataArray.getJSONObject(j);
                                    // Each row carries its renewal flag, which the document
                                    // listener copies into isRenewalReq.
                                    documentList.add(new SpinnerObject(row.getInt("Id"),
                                            row.getString("Name"),
                                            row.getString("Code"),
                                            row.getString("IsRenewReq")));
                                }
                            }
                            // loadDocument runs even after a parse error, so the spinner shows
                            // whatever rows were read before the failure.
                            loadDocument();
                        } catch (Exception e) {
                            loadDocument();
                            e.printStackTrace();
                        }
                        if (documentsModel.getOperation().equals("ADD")) {
                            hideDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                // On a network error the document spinner is left without an adapter, so no stale
                // documents from an earlier type stay selectable.
                spnDocument.setAdapter(null);
                if (documentsModel.getOperation().equals("ADD")) {
                    hideDialog();
                }
                Toast.makeText(getApplicationContext(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq);
    }

    /**
     * Binds documentList to the spinner and selects the entry whose id matches the model's
     * document id, which is how EDIT restores the stored document. If the model has no document
     * id, equals throws and the catch leaves the hint showing.
     */
    private void loadDocument() {
        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getApplicationContext(), R.layout.spinner_item, documentList);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spnDocument.setAdapter(adapter);
        try {
            for (int i = 0; i < documentList.size(); i++) {
                if (documentsModel.getDocID().equals(String.valueOf(documentList.get(i).getId()))) {
                    spnDocument.setSelection(i + 1);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Categories come from the local master table under the "DOC" key, so this spinner fills
     * without a network call.
     */
    private void loadDocumentCategory() {
        documentCategoryList = masterDbHelper.getAllLabels("DOC");
        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getApplicationContext(), R.layout.spinner_item, documentCategoryList);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spnDocumentCategory.setAdapter(adapter);
    }

    /**
     * The parameter shadows the oprType field and carries the category code, sent as OPR_TYPE to
     * the master fetch.
     */
    private void fetchDocumentTypes(String oprType) {
        if (documentsModel.getOperation().equals("ADD")) {
            pDialog.setMessage("Loading..");
            showDialog();
        }
        JSONObject params = new JSONObject();
        try {
            params.put("OPR_TYPE", oprType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", params.toString());
        Log.d("url", AppConfig.URL_SERVER + "Master/FetchMaster");
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_SERVER + "Master/FetchMaster", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject row;
                        try {
                            // documentTypeList is rebuilt in each response, so the list always
                            // matches the most recent category.
                            documentTypeList = new ArrayList<>();
                            if (response.getJSONArray("MasterList") != null) {
                                JSONArray dataArray = response.getJSONArray("MasterList");
                                for (int j = 0; j < dataArray.length(); j++) {
                                    row = dataArray.getJSONObject(j);
                                    documentTypeList.add(new SpinnerObject(row.getInt("Id"),
                                            row.getString("Name"),
                                            row.getString("Code")));
                                }
                                loadDocumentTypes();
                            } else {
                                spnDocumentType.setAdapter(null);
                            }
                        } catch (Exception e) {
                            // Hides the dialog on a parse error; the unconditional hide after the
                            // catch runs as well, which is harmless because hideDialog checks
                            // isShowing.
                            if (documentsModel.getOperation().equals("ADD")) {
                                hideDialog();
                            }
                            e.printStackTrace();
                        }
                        if (documentsModel.getOperation().equals("ADD")) {
                            hideDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                if (documentsModel.getOperation().equals("ADD")) {
                    hideDialog();
                }
                Toast.makeText(getApplicationContext(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq);
    }

    /**
     * Binds the type list and selects the model's stored type id. In EDIT that selection fires the
     * type listener and so starts fetchDocument. When nothing matches or the model has no type id,
     * the hint stays and the chain stops here.
     */
    private void loadDocumentTypes() {
        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getApplicationContext(), R.layout.spinner_item, documentTypeList);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spnDocumentType.setAdapter(adapter);
        try {
            for (int i = 0; i < documentTypeList.size(); i++) {
                if (documentsModel.getDocTypeId().equals(String.valueOf(documentTypeList.get(i).getId()))) {
                    spnDocumentType.setSelection(i + 1);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads all countries from the local country table, passing null as the first argument and
     * "Country" as the second.
     */
    private void loadIssuingCountry() {
        CountryStateDBHelper countryDB = new CountryStateDBHelper(this);
        countryList = countryDB.getAllLabels(null, "Country");
        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(this, R.layout.spinner_item, countryList);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spnIssuingCountry.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // Shared by both date fields. The clicked view and both fields are handed to the picker
        // along with the "DOCUMENT" tag.
        DialogFragment newFragment = new DatePickerFragment(getApplicationContext(), view, edtIssueDate, edtExpiryDate, true, "DOCUMENT");
        newFragment.show(getFragmentManager(), "Date Picker");
    }

    private void showDialog() {
        // Guarded so that overlapping requests, such as the type and document fetches, do not show
        // the dialog twice.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // Safe to call more than once; several response paths call it on the same dialog.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Derives the request codes from the mode and category: ADD gives oprType "INS", and anything
     * else gives "UPD". option is set only for LICENCE ("INS" on ADD, "UPD" on EDIT) and otherwise
     * keeps its last value, initially "". subOperationType is empty for COURSE and LICENCE and
     * "Normal" otherwise, so TRAVEL in EDIT gives UPD, the unchanged option and "Normal".
     */
    private void getParameterValues() {
        if (documentsModel.getOperation().equals("ADD")) {
            oprType = "INS";
        } else {
            oprType = "UPD";
        }
        if (documentCategoryCode.equals("LICENCE") && documentsModel.getOperation().equals("ADD")) {
            option = "INS";
        } else if (documentCategoryCode.equals("LICENCE") && documentsModel.getOperation().equals("EDIT")) {
            option = "UPD";
        }

        if (documentCategoryCode.equals("COURSE") || documentCategoryCode.equals("LICENCE")) {
            subOperationType = "";
        } else {
            subOperationType = "Normal";
        }
    }


}
