/*
 * Shows the trainings for the session's EmpId from a local table, refreshing that table from the
 * server first. onCreateView sets up the views and helpers and starts a fetch; a response is
 * written through TrainingDBHelper and setTrainingData then rebuilds the list from the database,
 * while a failed request rebuilds it from the rows already stored. A swipe starts the same fetch
 * but shows the refresh spinner instead of the blocking dialog, and hideDialog ends whichever one
 * is showing. setTrainingData also passes each dated training to the calendar reminders and to
 * deleteReminders.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.MasterDBHelper;
import SQLiteHelper.ReminderEventsDbHelper;
import SQLiteHelper.TrainingDBHelper;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import helper.CommonFunctions;
import helper.SessionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingFragment extends Fragment {

    private ListView mtrainingList;
    private TrainingAdapter adapter;
    private ArrayList<TrainingModel> trainingItems;
    private SwipeRefreshLayout swipeContainer;
    private ProgressDialog pDialog;
    private SessionManager session;
    MasterDBHelper masterDBHelper;
    private CommonFunctions objCommon;
    ReminderEventsDbHelper reminderEventsDbHelper;
    /**
     * No-data view, added as a list header only while there are no rows; its action bar is hidden.
     */
    private View noDataFound;
    LinearLayout actionBar;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.trainings, container, false);

        objCommon = new CommonFunctions(getActivity());

        mtrainingList = (ListView) rootView.findViewById(R.id.trainingListView);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        session = new SessionManager(getActivity());
        masterDBHelper = new MasterDBHelper(getActivity());
        reminderEventsDbHelper = new ReminderEventsDbHelper(getActivity());

        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once without a parent, so the same view can be added and removed as a header on
        // each rebuild.
        noDataFound = li.inflate(R.layout.no_data, null, false);
        actionBar = noDataFound.findViewById(R.id.actionBar);
        actionBar.setVisibility(View.GONE);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTrainingData(true);
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The first load shows the blocking dialog; swipes pass true and use the refresh spinner.
        fetchTrainingData(false);

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // The host must be HomeActivity, as the title is set through a cast to it; the title is
        // the third entry of nav_drawer_items.
        super.onResume();
        ((HomeActivity) getActivity()).setTitle(getResources().getStringArray(R.array.nav_drawer_items)[2]);
    }

    private void setTrainingData() {

        TrainingDBHelper mDBHelper = new TrainingDBHelper(getActivity());
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        String EntityCol[] = new String[]{"_id", "Course", "Status", "FromDate", "ToDate", "Venue", "Code", "Name"};
        // Leaves out rows whose TrainingId is empty and also rows where it is NULL, since NULL <>
        // '' is not true in SQL.
        String selection = "TrainingId <> ? ";
        Cursor cursor = db.query("TrainingEntity", EntityCol, selection, new String[]{""}, null, null, null);
        cursor.moveToFirst();
        trainingItems = new ArrayList<TrainingModel>();

        String FromDatereminder = "", CoursecReminder = "", VenueReminder = "", EventList = "";

        if (cursor.moveToFirst()) {
            do {
                // The schedule text joins the two dates with " to "; a missing date shows as
                // "null" in it.
                trainingItems.add(new TrainingModel(
                        cursor.getString(cursor.getColumnIndexOrThrow("Course")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Status")),
                        cursor.getString(cursor.getColumnIndexOrThrow("FromDate")) + " to " + cursor.getString(cursor.getColumnIndexOrThrow("ToDate")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Venue")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Code")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Name"))));
                // Reminder handling for a row runs only when fetchFeature returns false for this
                // key, which is queried again for each row.
                if(!masterDBHelper.fetchFeature("SF_CALEVE_DIS"))
                {
                    try
                    {
                        // A NULL FromDate throws on equals and the catch swallows it, so that row
                        // gets no calendar reminder and, through the same check below, no
                        // EventList entry.
                        if (! cursor.getString(cursor.getColumnIndexOrThrow("FromDate")).equals("")) {

                            FromDatereminder = cursor.getString(cursor.getColumnIndexOrThrow("FromDate"));
                            CoursecReminder = cursor.getString(cursor.getColumnIndexOrThrow("Course"));
                            VenueReminder = cursor.getString(cursor.getColumnIndexOrThrow("Venue"));

                            if(session.getSaveCalendarEvents()){
                                objCommon.addReminder("TRAINING",FromDatereminder,CoursecReminder,VenueReminder);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    try
                    {
                        // Uses the values the block above stored for this row, so it must stay
                        // after it; each entry is the escaped, quoted join of date, course and
                        // venue, and entries are separated by commas.
                        if (! cursor.getString(cursor.getColumnIndexOrThrow("FromDate")).equals("")) {
                            if (EventList.equals("")) {
                                EventList = DatabaseUtils.sqlEscapeString(FromDatereminder + CoursecReminder + VenueReminder);
                            } else {
                                EventList += ","+DatabaseUtils.sqlEscapeString(FromDatereminder + CoursecReminder + VenueReminder);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Called even when EventList is empty, as when no row had a FromDate or the feature check
        // skipped every row.
        reminderEventsDbHelper.deleteReminders("TRAINING",EventList);
        adapter = new TrainingAdapter(getActivity(), trainingItems);
        // A fresh adapter is built on each call, and the header is removed first so it is never
        // added twice.
        if (mtrainingList.getHeaderViewsCount() > 0)
            mtrainingList.removeHeaderView(noDataFound);
        if (trainingItems != null && trainingItems.size() == 0) {
            mtrainingList.addHeaderView(noDataFound);
            mtrainingList.setDivider(null);
        }
        mtrainingList.setAdapter(adapter);

    }

    private void fetchTrainingData(final boolean isSwipe) {
        if (!isSwipe) {
            pDialog.setMessage("Loading..");
            showDialog();
        }

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("EmpId", String.valueOf(session.getEmpID()));
            jObj.put("DeviceId", String.valueOf(session.getDeviceID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "Plan/FetchTraining", jObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Any exception while storing or rebuilding is only printed; hideDialog and
                // isAutenticate still run afterwards.
                try {
                    TrainingDBHelper trainingDBHelper = new TrainingDBHelper(getActivity());
                    trainingDBHelper.setTrainingSQLite(response, getActivity());
                    setTrainingData();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                hideDialog(isSwipe);

                objCommon.isAutenticate(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Once the fragment is detached the error is dropped, since the rebuild and the
                // toast need its activity.
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());

                // Falls back to the rows already in the local table.
                setTrainingData();
                hideDialog(isSwipe);
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        // Allows 250 000 ms per attempt and one retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                250 * 1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    //Show dialog
    private void showDialog() {
        if (!pDialog.isShowing()) pDialog.show();
    }

    //Hide dialog
    private void hideDialog(boolean isSwipe) {
        // A swipe load stops the spinner; the dialog is also dismissed if an earlier non-swipe
        // load left it showing.
        if (isSwipe)
            swipeContainer.setRefreshing(false);
        if (pDialog.isShowing()) pDialog.dismiss();
    }
}
