/*
 * Shows one document type's list from the local SQLite copy, and lets the user edit, download or
 * delete entries through the server. The document type comes from the arguments set by
 * newInstance. getDocumentDetails reads only the local rows for that type. fetchDocumentsData asks
 * the server for all of the employee's documents, stores the reply through DocumentsDBHelper, then
 * calls getDocumentDetails again to rebuild the list. A tap or long press first stores the chosen
 * row in documentsModel. The edit screen, the download, getParameterValues and both delete
 * requests all read that shared field. A successful delete or a return from the edit screen starts
 * another fetch.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.AttachmentDetailsDBHelper;
import SQLiteHelper.DocumentsDBHelper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import helper.APIClient;
import helper.CommonFunctions;
import helper.FileDownload;
import helper.SaveDocumentApiInterface;
import helper.SessionManager;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DocumentDetailFragment extends Fragment {
    /**
     * Set by newInstance and again from the attached activity when the view is created; shared by
     * every instance. The session, helpers, dialog and requests here are all built from it.
     */
    private static Context mContext;
    private static ArrayList<MasterModel> documentTypes;
    /**
     * Argument key under which newInstance stores the document type; onCreate reads it back into
     * docType.
     */
    public static final String DOC_TYPE = "DOC_TYPE";

    /**
     * "No data" view, inflated again on each view creation, which getDocumentDetails adds as the
     * list's only header when the list is empty.
     */
    private View noDataFound;
    LinearLayout actionBar;
    private ListView lstDocuments;
    /**
     * Row last tapped or long-pressed. getParameterValues and the delete requests read it, so a
     * click must set it before they run.
     */
    DocumentsModel documentsModel;

    private ProgressDialog pDialog;
    private SessionManager sessionManager;
    private DocumentDetailsAdapter documentDetailsAdapter;
    private SaveDocumentApiInterface saveDocumentApiInterface;
    CommonFunctions commonFunctions;
    private static FragmentManager mFragman;
    private String docType;
    /**
     * Rebuilt as a new list by every getDocumentDetails call. The click guards check its size so
     * that the lone "no data" header, shown only when the list is empty, is never cast to a
     * DocumentsModel.
     */
    ArrayList<DocumentsModel> documentsList;
    private SwipeRefreshLayout swipeContainer;
    StringBuilder deletedIds = new StringBuilder();
    /**
     * These four operation codes are written by getParameterValues from the selected document's
     * type and then copied into the delete requests.
     */
    String subOperationType;
    String operationType;
    String oprType;
    String option;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.document_details, container, false);

        lstDocuments = rootView.findViewById(R.id.lstDocuments);
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);

        // These use the static context, taken from the activity the fragment is attached to now: a
        // fragment the system restores (after a rotation) does not pass through newInstance.
        mContext = getActivity();
        sessionManager = new SessionManager(mContext);
        commonFunctions = new CommonFunctions(mContext);
        pDialog = new ProgressDialog(mContext);

        // Inflated with no parent so it can later be added to the ListView as a header; its action
        // bar is hidden inside that placeholder.
        LayoutInflater inflater1 = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        noDataFound = inflater1.inflate(R.layout.no_data, null, false);
        actionBar = noDataFound.findViewById(R.id.actionBar);
        actionBar.setVisibility(View.GONE);

        // Retrofit service used by deleteDocumentInMultipart; the JSON calls go through the Volley
        // queue instead.
        saveDocumentApiInterface = APIClient.getClient().create(SaveDocumentApiInterface.class);

        // Passes true so the swipe spinner, not the progress dialog, shows the load, and
        // hideDialog(true) stops the spinner when it ends.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchDocumentsData(true);
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        lstDocuments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (documentsList.size() > 0) {
                    documentsModel = (DocumentsModel) adapterView.getAdapter().getItem(i);
                    // The operation is set to "EDIT" before the branch, so both the edit screen
                    // and FileDownload receive it.
                    documentsModel.setOperation("EDIT");

                    // Documents whose IsOnBoard value is exactly "N" open the edit screen; any
                    // other value goes to the download branch instead.
                    if (documentsModel.getIsOnBoard().equals("N")) {
                        Intent intent = new Intent(getActivity(), AddDocument.class);
                        intent.putExtra("DocumentCategory", "");
                        intent.putExtra("DocumentsModel", documentsModel);
                        // The request code 123 is the one onActivityResult checks to reload the
                        // list when the edit screen returns.
                        startActivityForResult(intent, 123);
                    } else {
                        // matches() needs the whole trimmed string to fit the pattern, so only "Y"
                        // or a blank value starts a download; "N" or anything else does nothing.
                        if (documentsModel.getIsAttach().trim().matches("Y") || documentsModel.getIsAttach().trim().matches("")) {
                            FileDownload fileDownload = new FileDownload(mContext, documentsModel.getDocumentName());
                            fileDownload.ToFileDownload("DOCUMENTS", documentsModel.getDocType(), documentsModel.getId(), documentsModel.getModifiedOn(), documentsModel.getIsOnBoard(), documentsModel.getOperation());
                        }
                    }
                }
            }
        });

        lstDocuments.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (documentsList.size() > 0) {
                    documentsModel = (DocumentsModel) adapterView.getAdapter().getItem(i);

                    // Deletion runs only from the YES button, so the request always uses the row
                    // picked by this long press.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.MyAlertDialogStyle);
                    builder.setTitle("Delete Document");
                    builder.setMessage("Are you sure to delete?");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteDocumentInMultipart();
                        }
                    });

                    builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }
                // Returning true consumes the long press, so the normal item click (edit or
                // download) does not also fire.
                return true;
            }
        });
        // Fills the list from the local store only; nothing is fetched from the server until a
        // swipe, a delete or a return from the edit screen.
        getDocumentDetails();
        return rootView;
    }

    /**
     * Removes or archives the selected document by posting an empty file array plus text fields to
     * the same save endpoint used for uploads. Which of the two happens depends on the codes from
     * getParameterValues.
     */
    private void deleteDocumentInMultipart() {
        pDialog.setMessage("Deleting document..");
        pDialog.setCancelable(false);
        showDialog();

        // Must run before the bodies below are built, because oprType, subOperationType and option
        // are only set there.
        getParameterValues();

        // A zero-length array sends no file parts, so only the text fields below reach the server.
        MultipartBody.Part[] uploadedDocs = new MultipartBody.Part[0];

        // Every field is a text/plain part. Fields with no meaning for a delete are sent as empty
        // strings rather than left out.
        RequestBody mIsEmail = RequestBody.create(MediaType.parse("text/plain"), "Y");
        RequestBody mEmpId = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(sessionManager.getEmpID()));
        RequestBody mDeviceId = RequestBody.create(MediaType.parse("text/plain"), sessionManager.getDeviceID());
        RequestBody mDocumentId = RequestBody.create(MediaType.parse("text/plain"), documentsModel.getId());
        RequestBody mOprType = RequestBody.create(MediaType.parse("text/plain"), oprType);
        RequestBody mSubOprType = RequestBody.create(MediaType.parse("text/plain"), subOperationType);
        RequestBody mDocumentType = RequestBody.create(MediaType.parse("text/plain"), documentsModel.getDocType());
        RequestBody mDocTypeId = RequestBody.create(MediaType.parse("text/plain"), "");
        // The DocumentNo part carries the document's DocID value, not its DocumentNo.
        RequestBody mDocumentNo = RequestBody.create(MediaType.parse("text/plain"), documentsModel.getDocID());
        RequestBody mTabName = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody mNationalDoc = RequestBody.create(MediaType.parse("text/plain"), documentsModel.getNationalDoc());
        RequestBody mFilePaths = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody mStatus = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody mUserId = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody mCourseName = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody mIsArchive = RequestBody.create(MediaType.parse("text/plain"), "Y");
        RequestBody mOption = RequestBody.create(MediaType.parse("text/plain"), option);
        RequestBody mDeletedIds = RequestBody.create(MediaType.parse("text/plain"), deletedIds.toString());

        // The arguments are positional, so their order must match the parameter order of
        // saveDocument in SaveDocumentApiInterface.
        Call<SaveDocumentResponseObj> call = saveDocumentApiInterface.saveDocument(uploadedDocs, mEmpId, mDeviceId, mDocumentId, mOprType, mSubOprType, mDocumentType, mDocTypeId,
                mDocumentNo, mTabName, mNationalDoc, mFilePaths, mStatus, mUserId, mIsEmail, mCourseName, mIsArchive, mOption, mDeletedIds);
        call.enqueue(new Callback<SaveDocumentResponseObj>() {
            @Override
            public void onResponse(Call<SaveDocumentResponseObj> call, Response<SaveDocumentResponseObj> response) {
                SaveDocumentResponseObj saveDocumentData = response.body();
                // An error status comes without a body and counts as a failed call.
                if (saveDocumentData == null) {
                    onFailure(call, new retrofit2.HttpException(response));
                    return;
                }

                // Passes false because this call shows the progress dialog, not the swipe spinner.
                hideDialog(false);
                // An "N" authorisation flag ends the session: login opens, the login flag is
                // cleared and the host activity is finished.
                if (saveDocumentData.getCommonEntity().getIsauthourized().equals("N")) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    sessionManager.setLogin(false);
                    Toast.makeText(getActivity(), R.string.loggedOut, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), saveDocumentData.getCommonEntity().getMessage().toString(), Toast.LENGTH_LONG).show();

                    // The server message is shown in every case, but the list is reloaded only
                    // when the transaction status is "Y".
                    if (saveDocumentData.getCommonEntity().getTransactionstatus().equals("Y")) {
                        fetchDocumentsData(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<SaveDocumentResponseObj> call, Throwable t) {
                // A failure closes the dialog and tells the user; the list is left as it was.
                hideDialog(false);
                Toast.makeText(mContext, AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * JSON form of the same delete, sent through Volley. ControlEntity and DocumentsEntity each
     * hold one object built from documentsModel and the codes from getParameterValues. Unlike the
     * multipart call it opens no dialog, and its error listener only logs.
     */
    private void deleteDocument() {
        JSONObject jsonObject = new JSONObject();
        JSONArray controlEntityArray = new JSONArray();
        JSONObject controlEntityObjects = new JSONObject();

        try {
            // Sets the operation codes before they are put into the control object. A
            // JSONException skips the rest of that object's fields, but the object is still added.
            getParameterValues();

            controlEntityObjects.put("EmpId", String.valueOf(sessionManager.getEmpID()));
            controlEntityObjects.put("DeviceId", String.valueOf(sessionManager.getDeviceID()));
            controlEntityObjects.put("OPR_TYPE", oprType);
            controlEntityObjects.put("SUB_OPR_TYPE", subOperationType);
            controlEntityObjects.put("DOC_TYPE_ID", "");
            controlEntityObjects.put("MODIFIED_BY", "");
            controlEntityObjects.put("DOCUMENT_NO", "");
            controlEntityObjects.put("VSL_OBJ_ID", "");
            controlEntityObjects.put("DOC_TYPE", documentsModel.getDocType());
            controlEntityObjects.put("TAB_NAME", "");
            controlEntityObjects.put("APPLICATION_FLAG", "");
            controlEntityObjects.put("OPTION", option);
            controlEntityObjects.put("TRAVEL_ID", "");
            controlEntityObjects.put("ID", documentsModel.getId());
            controlEntityObjects.put("DOC_CAT_ID", "");
            controlEntityObjects.put("USER_ID", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        controlEntityArray.put(controlEntityObjects);

        JSONArray attachmentDetailsArray = new JSONArray();
        JSONObject attachmentDetailsObjects = new JSONObject();

        try {
            attachmentDetailsObjects.put("ID", documentsModel.getId());
            // operationType differs from oprType for most types; for MEDICAL, for example,
            // OPR_TYPE is "UPD" while OPERATION_TYPE is "DEL".
            attachmentDetailsObjects.put("OPERATION_TYPE", operationType);
            attachmentDetailsObjects.put("EMP_ID", String.valueOf(sessionManager.getEmpID()));
            attachmentDetailsObjects.put("COUNTRY_ID", documentsModel.getCountryId());
            attachmentDetailsObjects.put("DOCUMENT_ID", documentsModel.getDocID());
            attachmentDetailsObjects.put("DOCUMENT_NO", documentsModel.getDocumentNo());
            attachmentDetailsObjects.put("NATIONAL_DOC", documentsModel.getNationalDoc());
            attachmentDetailsObjects.put("EXPIRY_DATE", documentsModel.getExpiryDate());
            attachmentDetailsObjects.put("ISSUE_DATE", documentsModel.getIssueDate());
            attachmentDetailsObjects.put("ISSUE_PLACE", documentsModel.getIssuePlace());
            attachmentDetailsObjects.put("ATTACHMENT", documentsModel.getIsAttach());
            attachmentDetailsObjects.put("REMARKS", documentsModel.getRemarks());
            attachmentDetailsObjects.put("ACTIVE", "Y");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        attachmentDetailsArray.put(attachmentDetailsObjects);

        try {
            jsonObject.put("ControlEntity", controlEntityArray);
            jsonObject.put("DocumentsEntity", attachmentDetailsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("params", jsonObject.toString());

        Log.d("url", AppConfig.URL_SERVER + "FileManager/UploadDocuments");

        RequestQueue mRequestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "FileManager/UploadDocuments", jsonObject,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The message is shown and the list reloaded only when isAutenticate
                            // accepts the response. Any exception while reading it is printed and
                            // the list stays as it was.
                            if (commonFunctions.isAutenticate(response)) {
                                JSONObject commonEntity = response.getJSONObject("CommonEntity");
                                Toast.makeText(getActivity(), commonEntity.getString("Message"), Toast.LENGTH_LONG).show();

                                fetchDocumentsData(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
            }
        });

        // Volley's first argument is the initial timeout in milliseconds, so each attempt waits up
        // to 250 seconds, with the library's default retry count and backoff.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Maps the selected document's type to the codes the delete requests send; the string
     * comparisons are case-sensitive. Traced: TRAVEL gives UPD/UPD/"Archive"/"". LICENCE gives
     * UPD/UPD/""/"ARC". COURSE gives ARC/ARC/""/"". MEDICAL and OTHERS give UPD/DEL/"Archive"/"".
     * Any other type gives UPD/DEL/""/"". Each tuple is
     * oprType/operationType/subOperationType/option.
     */
    private void getParameterValues() {
        if (documentsModel.getDocType().equals("TRAVEL") || documentsModel.getDocType().equals("LICENCE")) {
            oprType = "UPD";
            operationType = "UPD";
        } else if (documentsModel.getDocType().equals("COURSE")) {
            oprType = "ARC";
            operationType = "ARC";
        } else {
            oprType = "UPD";
            operationType = "DEL";
        }

        if (documentsModel.getDocType().equals("TRAVEL") || documentsModel.getDocType().equals("MEDICAL") || documentsModel.getDocType().equals("OTHERS")) {
            subOperationType = "Archive";
        } else {
            subOperationType = "";
        }

        if (documentsModel.getDocType().equals("LICENCE")) {
            option = "ARC";
        } else {
            option = "";
        }
    }

    /**
     * Keeps the type in the arguments bundle so it survives the system recreating the fragment;
     * the context goes into the shared static field.
     */
    public static DocumentDetailFragment newInstance(String docType, Context context) {
        DocumentDetailFragment documentDetailFragment = new DocumentDetailFragment();
        mContext = context;
        Bundle extras = new Bundle();
        extras.putString(DOC_TYPE, docType);
        documentDetailFragment.setArguments(extras);
        return documentDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance, because getArguments() is read without a null
        // check.
        this.docType = this.getArguments().getString(DOC_TYPE);
    }

    /**
     * isSwipe is true for a swipe and for a return from the edit screen, so no dialog opens; it is
     * false after a delete, which shows "Loading...". The same flag is passed to hideDialog on
     * both success and error.
     */
    private void fetchDocumentsData(final boolean isSwipe) {
        if (!isSwipe) {
            pDialog.setMessage("Loading...");
            showDialog();
        }
        JSONObject jsonObject = new JSONObject();

        try {
            // Only the employee and device IDs are sent, so the server returns documents of every
            // type; getDocumentDetails later keeps only this fragment's docType.
            jsonObject.put("EmpId", String.valueOf(sessionManager.getEmpID()));
            jsonObject.put("DeviceId", String.valueOf(sessionManager.getDeviceID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("params", jsonObject.toString());

        Log.d("url", AppConfig.URL_SERVER + "FileManager/FetchMyDocumentsByTypePortal");

        final DocumentsDBHelper mDocumentsDbHelper = new DocumentsDBHelper(mContext);

        RequestQueue mRequestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "FileManager/FetchMyDocumentsByTypePortal", jsonObject,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The reply is written to SQLite before the list is rebuilt from it.
                            // An exception in either step is printed, and hideDialog still runs
                            // afterwards.
                            mDocumentsDbHelper.setDocumentsSQLite(response, mContext);
                            getDocumentDetails();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        hideDialog(isSwipe);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());

                // On a network error the dialog or spinner is closed and a no-internet toast is
                // shown; the displayed list keeps its previous rows.
                hideDialog(isSwipe);
                Toast.makeText(mContext, AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds one DocumentsModel per cursor row from the local "Documents" data for docType,
     * reading every column by name. getColumnIndexOrThrow therefore throws if any named column is
     * missing. The eighth constructor argument is the fixed string "Download", not a column value.
     */
    public void getDocumentDetails() {
        final AttachmentDetailsDBHelper mAttachmentDetailsDBHelper = new AttachmentDetailsDBHelper(mContext);

        // A fresh list and a fresh adapter are made on each call, so rows from a previous load
        // never remain.
        documentsList = new ArrayList<>();

        Cursor attachmentDetail = mAttachmentDetailsDBHelper.fetchDetails("Documents", docType);

        // A null or empty cursor leaves documentsList empty, which leads to the "no data" header
        // below.
        if (attachmentDetail != null && attachmentDetail.moveToFirst()) {
            do {
                documentsList.add(new DocumentsModel(
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("ID")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("DocId")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("Doctype")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("Name")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("DocumentNo")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("IssueDate")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("ExpiryDate")),
                        "Download",
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("IsExpired")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("Flag")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("Attachment_Modified_On")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("Country")),
                        attachmentDetail.getInt(attachmentDetail.getColumnIndexOrThrow("IS_DOWNLOADED")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("FileUrl")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("Verified_By")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("Verified_By_Date")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("National_Doc")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("Remarks")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("Attachment")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("IssuePlace")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("DocTypeId")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("CountryId")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("IsDirect")),
                        attachmentDetail.getString(attachmentDetail.getColumnIndexOrThrow("Is_OnBoard"))));
            }
            while (attachmentDetail.moveToNext());
        }
        attachmentDetail.close();

        documentDetailsAdapter = new DocumentDetailsAdapter(mContext, documentsList);
        // Removes any earlier placeholder first so at most one header is ever attached.
        // noDataFound is the only header this code adds.
        if (lstDocuments.getHeaderViewsCount() > 0) {
            lstDocuments.removeHeaderView(noDataFound);
        }

        // With zero rows, the placeholder becomes the list's only item and the row dividers are
        // turned off.
        if (documentsList != null && documentsList.size() == 0) {
            lstDocuments.addHeaderView(noDataFound);
            lstDocuments.setDivider(null);
        }

        // The adapter is set after the header change; before API 19, ListView accepted
        // addHeaderView only before setAdapter.
        lstDocuments.setAdapter(documentDetailsAdapter);

        // Stops the swipe spinner after every rebuild, including the one that follows a fetch
        // started from onActivityResult.
        swipeContainer.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checking isShowing keeps repeated calls from showing the same dialog again.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * isSwipe only decides whether the swipe spinner is also stopped; the progress dialog is
     * dismissed whenever it is showing.
     */
    private void hideDialog(boolean isSwipe) {
        if (isSwipe) {
            swipeContainer.setRefreshing(false);
        }

        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so even a cancelled edit screen triggers a silent reload
        // through the swipe path.
        if (requestCode == 123) {
            fetchDocumentsData(true);
        }
    }
}
