/*
 * Lists the employee's downloadable files and downloads one when its row is tapped. Each fetch
 * posts to the server and stores the reply through DownloadsDBHelper. setDocumentData then reads
 * the stored rows back, rebuilds the list and syncs calendar reminders for travel entries. Fetches
 * start when the view is created, with the progress dialog, and without the dialog on pull to
 * refresh and on every resume. Because onResume runs after view creation, a first display sends
 * two requests.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.AttachmentDetailsDBHelper;
import SQLiteHelper.DownloadsDBHelper;
import SQLiteHelper.MasterDBHelper;
import SQLiteHelper.ReminderEventsDbHelper;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import helper.CommonFunctions;
import helper.FileDownload;
import helper.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsFragment extends Fragment {

    /**
     * Request code passed to the storage permission request made before a download.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 234;
    ReminderEventsDbHelper reminderEventsDbHelper;
    private ProgressDialog pDialog;
    private SessionManager session;
    private ListView mdownloadsList;
    private CommonFunctions objCommon;
    private DownloadsAdapter adapter;
    private ArrayList<DownloadsModel> downloadsItems;
    MasterDBHelper masterDBHelper;
    AttachmentDetailsDBHelper attachmentDetailsDBHelper;
    private SwipeRefreshLayout swipeContainer;
    /**
     * A single header instance is kept so that setDocumentData can remove exactly the view it
     * added.
     */
    private View noDataFound;

    public DownloadsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloads, container, false);


        objCommon = new CommonFunctions(getActivity());

        this.pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the back key can't close the dialog while a load runs.
        this.pDialog.setCancelable(false);
        this.session = new SessionManager(getActivity());
        attachmentDetailsDBHelper = new AttachmentDetailsDBHelper(getActivity());
        masterDBHelper = new MasterDBHelper(getActivity());
        reminderEventsDbHelper = new ReminderEventsDbHelper(getActivity());
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        noDataFound = mInflater.inflate(R.layout.no_data, null, false);
        LinearLayout noDataHeader = (LinearLayout) noDataFound.findViewById(R.id.actionBar);
        // The header's action bar part is hidden because the view sits inside the list.
        noDataHeader.setVisibility(View.GONE);
        mdownloadsList = (ListView) view.findViewById(R.id.downloadsListView);


        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchDownloadsData(true);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The initial load shows the dialog; onResume, which runs after this, starts a second load
        // without it.
        fetchDownloadsData(false);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any soft keyboard still open when this screen comes up.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }


    /**
     * When isSwipe is true, no dialog is shown and hideDialog stops the swipe spinner. The request
     * always goes straight to the app's queue, with no cached fallback. On failure the list keeps
     * its previous contents and a toast is shown.
     */
    private void fetchDownloadsData(final boolean isSwipe) {

        if (!isSwipe) {
            this.pDialog.setMessage("Loading..");
            showDialog();
        }

        JSONObject paramMap = new JSONObject();

        try {
            // Both ids are sent as strings, together with the fixed DOWNLOADS type.
            paramMap.put("EmpId", String.valueOf(this.session.getEmpID()));
            paramMap.put("Doc_Type", "DOWNLOADS");
            paramMap.put("DeviceId", String.valueOf(this.session.getDeviceID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.e("params", paramMap.toString());
        Log.e("url", AppConfig.URL_SERVER + "FileManager/FetchDownloadsDetails");

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "FileManager/FetchDownloadsDetails"
                , paramMap,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DownloadsDBHelper downloadDBHelper = null;
                        try {
                            downloadDBHelper = new DownloadsDBHelper(getActivity());
                            // The list is rebuilt only from the stored rows that setDocumentData
                            // reads back, never straight from the reply.
                            downloadDBHelper.setDownloadsSQLite(response, getActivity());

                            setDocumentData();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs after the try block, so the dialog and the spinner close even when
                        // storing or rebuilding throws; isAutenticate then gets the raw reply.
                        hideDialog(isSwipe);
                        objCommon.isAutenticate(response);

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                hideDialog(isSwipe);
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();

            }
        });

        // 250000 ms timeout, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);

    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).setTitle(getResources().getStringArray(R.array.nav_drawer_items)[3]);
        // Every return to this screen refreshes without the dialog; hideDialog(true) then just
        // clears the swipe spinner, plus the dialog if one is open.
        fetchDownloadsData(true);
    }

    private void showDialog() {
        if (!this.pDialog.isShowing()) {
            pDialog.show();
        }
    }

    /**
     * The dialog is dismissed whatever isSwipe is, so a silent refresh that finishes first also
     * closes the dialog opened by the initial load.
     */
    private void hideDialog(boolean isSwipe) {
        if (isSwipe) {
            swipeContainer.setRefreshing(false);
        }
        if (this.pDialog.isShowing())
            pDialog.dismiss();
    }

    private void setDocumentData() {

        AttachmentDetailsDBHelper attachmentDetailsDBHelper = new AttachmentDetailsDBHelper(getActivity());

        ArrayList<DownloadsModel> documentDetailsModels = new ArrayList<>();
        String reminderParams = "";
        String eventDate = "", eventName = "", eventFileName = "";
        // Reads the rows stored for the Downloads category, which the loop turns into list items
        // and reminder keys.
        Cursor cursor = attachmentDetailsDBHelper.fetchDetails("Downloads", "");

        if (cursor.moveToFirst()) {

            do {


                // Rows with an empty ID are neither listed nor given a reminder, but they still
                // take part in building the reminder keys below.
                if (!cursor.getString(cursor.getColumnIndexOrThrow("ID")).isEmpty()) {
                    // The fourth and fifth fields are fixed as "" and "Download"; IS_DOWNLOADED is
                    // read as an int and drives the adapter's tick icon.
                    documentDetailsModels.add(new DownloadsModel(cursor.getString(cursor.getColumnIndexOrThrow("ID")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Doctype")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                            "",
                            "Download",
                            cursor.getString(cursor.getColumnIndexOrThrow("IsExpired")),
                            cursor.getString(cursor.getColumnIndexOrThrow("DocCode")), cursor.getString(cursor.getColumnIndexOrThrow("Flag")), cursor.getString(cursor.getColumnIndexOrThrow("Attachment_Modified_On")), cursor.getInt(cursor.getColumnIndexOrThrow("IS_DOWNLOADED"))));

                    //Purpose : Adds Travel Documents to calendar
                    if (!masterDBHelper.fetchFeature("SF_CALEVE_DIS")) {
                        // This block runs only when fetchFeature returns false for SF_CALEVE_DIS;
                        // if one row fails here, the error is printed and the next row is
                        // processed.
                        try {
                            if (!cursor.getString(cursor.getColumnIndexOrThrow("From_Date")).equals("")) {
                                // eventDate, eventName and eventFileName keep their values across
                                // rows, because the reminder keys below are also built from them.
                                eventDate = CommonFunctions.convertDateFormat(cursor.getString(cursor.getColumnIndexOrThrow("From_Date")), new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a"));
                                eventName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                                eventFileName = cursor.getString(cursor.getColumnIndexOrThrow("FileName"));
                                // A reminder is added only for TRAVEL rows, and only when the
                                // session's save-calendar-events setting is on.
                                if (cursor.getString(cursor.getColumnIndexOrThrow("DocCode")).equals("TRAVEL") && session.getSaveCalendarEvents()) {
                                    objCommon.addReminder("DOWNLOADS", eventDate, eventName, eventFileName);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                // For each row with a non-empty From_Date, the quoted join of eventDate, eventName
                // and eventFileName, as last set, is appended; with keys k1 then k2,
                // reminderParams becomes 'k1','k2'. If the calendar block never ran, each key is
                // ''. A null From_Date throws inside this try, and that row adds no key.
                try {
                    if (!cursor.getString(cursor.getColumnIndexOrThrow("From_Date")).equals("")) {
                        if (reminderParams.equals("")) {
                            reminderParams = "'" + eventDate + eventName + eventFileName + "'";
                        } else {
                            reminderParams = reminderParams + "," +
                                    "'" + eventDate + eventName + eventFileName + "'";
                        }
                    }
                } catch (Exception e) {

                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // getCount counts header views too, so a list showing only the no-data header also reaches
        // this removal; removing a header that isn't present changes nothing.
        if (mdownloadsList.getCount() > 0) {
            mdownloadsList.removeHeaderView(noDataFound);
        }
        // The header is added before setAdapter below, so the new adapter is wrapped together with
        // it.
        if (documentDetailsModels.size() == 0) {
            mdownloadsList.addHeaderView(noDataFound);
            mdownloadsList.setDivider(null);
        }

        // Once the loop is done, the keys of all rows are passed to deleteReminders for the
        // DOWNLOADS type.
        reminderEventsDbHelper.deleteReminders("DOWNLOADS", reminderParams);
        // A new adapter on each rebuild replaces the previous list contents.
        adapter = new DownloadsAdapter(getActivity(),
                documentDetailsModels);

        mdownloadsList.setAdapter(adapter);


        mdownloadsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // A tap does nothing until storage permission is granted;
                // checkAndRequestPermissions is given request code 234.
                if (CommonFunctions.checkAndRequestPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST_CODE)) {

                    // With a header present, the list's adapter wraps DownloadsAdapter and maps i
                    // past the header; tapping the no-data header returns null, which the check
                    // below skips.
                    DownloadsModel dar = (DownloadsModel) adapterView.getAdapter().getItem(i);

                    if (dar != null) {

                        // Only entries flagged Y, the same ones that show the icon, start a
                        // download named after the document.
                        if (dar.getIsAttach().trim().matches("Y")) {
                            FileDownload fileDownload = new FileDownload(getActivity(), dar.getDocumentName());
                            fileDownload.ToFileDownload("DOWNLOADS", dar.getDocumentType(), dar.getDocumentID(), dar.getModifiedOn(), "", "");

                        }

                    }
                }
            }
        });

    }
}
