/*
 * Loads the employee's notifications with a POST that carries the session's employee and device
 * ids, then rebuilds the list from the reply. The first load shows a modal dialog, while
 * pull-to-refresh relies on the swipe spinner instead. hideDialog ends whichever indicator was
 * used. An empty reply shows a reusable no-data view as a list header. Network errors show the
 * no-internet text only while the fragment is still attached.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.app.ProgressDialog;
import android.content.Context;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the employee's notifications as the server lists them ("Notifications": Caption, Message,
 * MsgType, IsRead, Duration).
 */
public class NotificationsFragment extends Fragment {

    /**
     * Appended to AppConfig.URL_SERVER to form the request URL.
     */
    public static final String NOTIFICATIONS_FETCH_METHOD = "Home/FetchNotifications";

    private ListView mNotificationsList;
    private MyNotificationsAdapter adapter;
    /**
     * Replaced with a fresh list on every successful load; earlier rows are never merged in.
     */
    private ArrayList<MyNotificationsModel> notificationItems;
    private SwipeRefreshLayout swipeContainer;
    private ProgressDialog pDialog;
    private SessionManager session;
    private CommonFunctions objCommon;
    private View noDataFound;
    LinearLayout actionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.notifications_fragment, container, false);

        objCommon = new CommonFunctions(getActivity());
        mNotificationsList = (ListView) rootView.findViewById(R.id.notificationsListView);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        session = new SessionManager(getActivity());

        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused as the list header on every empty load. Its actionBar part is
        // hidden because this screen does not use it.
        noDataFound = li.inflate(R.layout.no_data, null, false);
        actionBar = noDataFound.findViewById(R.id.actionBar);
        actionBar.setVisibility(View.GONE);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true skips the modal dialog, since the swipe spinner is already showing.
                fetchNotifications(true);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Runs each time the view is created, so returning to this page from the drawer reloads
        // the list.
        fetchNotifications(false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).setTitle(getResources().getStringArray(R.array.nav_drawer_items)[0]);
    }

    private void setNotificationData(JSONObject response) throws JSONException {
        notificationItems = new ArrayList<MyNotificationsModel>();
        JSONArray rows = response.getJSONArray("Notifications");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            notificationItems.add(new MyNotificationsModel(
                    row.getString("Caption"),
                    row.getString("Message"),
                    row.getString("MsgType"),
                    row.getString("IsRead"),
                    row.optString("Duration", "")));
        }
        adapter = new MyNotificationsAdapter(getActivity(), notificationItems);
        // The old header is removed first, so repeated refreshes never stack several no-data
        // views.
        if (mNotificationsList.getHeaderViewsCount() > 0)
            mNotificationsList.removeHeaderView(noDataFound);
        // The no-data header appears only for an empty reply, and the dividers are removed while
        // it shows.
        if (notificationItems.size() == 0) {
            mNotificationsList.addHeaderView(noDataFound);
            mNotificationsList.setDivider(null);
        }
        mNotificationsList.setAdapter(adapter);
    }

    private void fetchNotifications(final boolean isSwipe) {
        // A swipe refresh already shows the SwipeRefreshLayout spinner, so the dialog is only used
        // for the first load.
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

        Log.d("params", jObj.toString());
        Log.d("url", AppConfig.URL_SERVER + NOTIFICATIONS_FETCH_METHOD);

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + NOTIFICATIONS_FETCH_METHOD, jObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    setNotificationData(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs even when parsing fails, so neither the dialog nor the spinner is left
                // running.
                hideDialog(isSwipe);
                objCommon.isAutenticate(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If the fragment has been detached, getActivity would be null for the Toast, so
                // the error is dropped.
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                hideDialog(isSwipe);
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        // The timeout is 250 s with one retry, so the POST may be sent up to twice before the
        // error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                250 * 1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    private void showDialog() {
        if (!pDialog.isShowing()) pDialog.show();
    }

    private void hideDialog(boolean isSwipe) {
        // The spinner is stopped only for swipe calls. The dialog is dismissed whenever it is
        // showing.
        if (isSwipe)
            swipeContainer.setRefreshing(false);
        if (pDialog.isShowing()) pDialog.dismiss();
    }
}
