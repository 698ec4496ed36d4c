/*
 * Fetches the reminder list from the server on open and on swipe, and stores it through
 * ReminderListHelper and NotificationDbHelper. It then fills the list from NotificationDbHelper,
 * so rows come from local storage, not from the reply itself. A failed request still shows
 * whatever is stored. The calendar switch saves its state in SessionManager and asks for calendar
 * permissions when turned on. The progress dialog covers only the first load; swipe refreshes use
 * the swipe spinner, and hideDialog stops whichever one was started.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.NotificationDbHelper;
import SQLiteHelper.ReminderListHelper;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification settings: one row per reminder type (lead days, on/off) from NotificationDbHelper,
 * whose rows come from the reminder list the server sends, and the save-calendar-events switch.
 */
public class SettingsFragment extends Fragment {

    /**
     * Request code for READ_CALENDAR and WRITE_CALENDAR, which CommonFunctions.addReminder needs to
     * find the calendar and insert events.
     */
    private static final int REQUEST_CALENDAR = 235;

    private RecyclerView mSettingsList;
    private SettingsAdapter adapter;
    private SwipeRefreshLayout swipeContainer;
    private ProgressDialog pDialog;
    private SessionManager session;
    private CommonFunctions objCommon;
    private View noDataFound;
    Switch switchCalendarEvents;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        objCommon = new CommonFunctions(getActivity());
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        session = new SessionManager(getActivity());

        mSettingsList = (RecyclerView) rootView.findViewById(R.id.settingsRecyclerView);
        mSettingsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        noDataFound = rootView.findViewById(R.id.noDataLayout);
        noDataFound.findViewById(R.id.actionBar).setVisibility(View.GONE);

        switchCalendarEvents = (Switch) rootView.findViewById(R.id.switchCalendarEvents);
        // The stored state is set before the listener is attached, so restoring it saves nothing
        // and asks for no permission.
        switchCalendarEvents.setChecked(session.getSaveCalendarEvents());
        switchCalendarEvents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The choice is saved before the permission request, so it stays on whatever the
                // permission outcome.
                session.setSaveCalendarEvents(b);
                if (b) {
                    // Permissions are requested only when switching on; switching off just saves
                    // false.
                    CommonFunctions.checkAndRequestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, REQUEST_CALENDAR);
                }
            }
        });

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // true skips the progress dialog, and hideDialog then stops the swipe spinner.
                fetchReminderList(true);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The first load shows the progress dialog. Rows appear only once the request finishes or
        // fails.
        fetchReminderList(false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // The title is entry 4 of nav_drawer_items, and the cast expects HomeActivity as the host.
        super.onResume();
        ((HomeActivity) getActivity()).setTitle(getResources().getStringArray(R.array.nav_drawer_items)[4]);
    }

    private void setSettingsData() {
        // Reads the rows from the database on every call, so the list reflects whatever the last
        // successful reply stored.
        List<NotificationModel> settings = new NotificationDbHelper(getActivity()).getNotificationList();
        // An empty table shows the no-data view; any rows hide it.
        noDataFound.setVisibility(settings.size() == 0 ? View.VISIBLE : View.GONE);
        // A new adapter replaces the old one on each call.
        adapter = new SettingsAdapter(getActivity(), settings);
        mSettingsList.setAdapter(adapter);
    }

    /**
     * Stores the reminder list reply (the reminders, and a settings row for each new reminder
     * code) and rebuilds the rows from storage; on failure the stored rows are shown.
     */
    private void fetchReminderList(final boolean isSwipe) {
        // A swipe already shows its own spinner, so the dialog is only for the first load.
        if (!isSwipe) {
            pDialog.setMessage("Loading..");
            showDialog();
        }

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("EmpId", String.valueOf(session.getEmpID()));
            jObj.put("DeviceId", String.valueOf(session.getDeviceID()));
            // OPR_TYPE is sent as "LIST" along with the employee and device ids, both sent as
            // strings.
            jObj.put("OPR_TYPE", "LIST");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("params", jObj.toString());
        Log.d("url", AppConfig.URL_SERVER + "Home/NotificationRemainderList");

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "Home/NotificationRemainderList", jObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Reminders are stored before the settings rows, and setSettingsData runs last
                    // so the list reads the newly stored codes. An exception skips the remaining
                    // steps but is caught, so the dialog is still hidden below.
                    new ReminderListHelper(getActivity()).setReminders(response);
                    new NotificationDbHelper(getActivity()).setNotificationList(response);
                    setSettingsData();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                hideDialog(isSwipe);
                // The reply is handed to isAutenticate only after the dialog is gone.
                objCommon.isAutenticate(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Once the fragment is detached, getActivity returns null, so the error path stops
                // here.
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                // Shows the rows stored by an earlier successful load, or the no-data view if
                // there are none.
                setSettingsData();
                hideDialog(isSwipe);
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        // 250000 ms timeout with one retry. With the default backoff multiplier of 1, the retry's
        // timeout doubles to 500000 ms, so a request can wait about 750 s in total.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                250 * 1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    private void showDialog() {
        // Prevents showing the dialog a second time while it is already up.
        if (!pDialog.isShowing()) pDialog.show();
    }

    private void hideDialog(boolean isSwipe) {
        // Only a swipe started the spinner. The dialog is dismissed in either case, since
        // isShowing is checked first.
        if (isSwipe)
            swipeContainer.setRefreshing(false);
        if (pDialog.isShowing()) pDialog.dismiss();
    }
}
