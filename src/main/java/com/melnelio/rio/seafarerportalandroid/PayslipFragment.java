/*
 * Shows the signed-in seafarer's payslips as an expandable list grouped by year, loaded a page at
 * a time from the server. Each fetch posts the employee and device ids with an Offset page number
 * and Rows = recordsPerPage, and stores the reply in the local database through PayslipDBHelper.
 * setPayslipData then rebuilds the whole list from the local PaySlips table, not from the reply.
 * The offset field is shared state: a swipe refresh resets it to 0, and reaching the end of the
 * list increments it before the next fetch. Tapping a payslip asks the adapter for its attachment
 * once storage read permission is held.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.AttachmentDetailsDBHelper;
import SQLiteHelper.PayslipDBHelper;

import android.Manifest;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayslipFragment extends Fragment {

    ExpandableListView lstPaySlip;
    HashMap<String, ArrayList<PayslipModel>> paySlipList;
    /**
     * One single-entry map per year group, in the order the groups come from the local cursor;
     * PayslipAdapter receives it as its group data.
     */
    ArrayList<HashMap<String, ArrayList<PayslipModel>>> paySlips;
    ArrayList<PayslipModel> payslipModelList;
    /**
     * Holds the map of the last year group built by setPayslipData, or an empty map when the table
     * has no rows; the child click reads its size, and so does the no-data check.
     */
    HashMap<String, ArrayList<PayslipModel>> payslipItems;
    PayslipAdapter paySlipAdapter;
    SwipeRefreshLayout swipeContainer;
    private ProgressDialog pDialog;
    private SessionManager session;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 234;

    /**
     * Page number of the most recent page requested, not a row index; setPayslipData reads it to
     * decide whether to restore the scroll position.
     */
    int offset = 0;
    /**
     * Page size sent as Rows; a reply with exactly this many entries means another page may
     * follow.
     */
    static int recordsPerPage = 20;
    private View loadMore;
    private View noDataFound;
    PayslipModel payslipModel;
    LinearLayout actionBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payslip_fragment, container, false);
        lstPaySlip = (ExpandableListView) rootView.findViewById(R.id.lstPaySlip);
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);

        // Inflated with no parent and kept, so setPayslipData can add and later remove this same
        // view as the list header when there are no payslips.
        noDataFound = ((LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.no_data, null, false);
        actionBar = (LinearLayout) noDataFound.findViewById(R.id.actionBar);
        actionBar.setVisibility(View.GONE);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts over at page 0 and uses the swipe spinner instead of the
                // dialog; the footer is dropped first so no load-more view is left under the new
                // first page.
                offset = 0;
                lstPaySlip.removeFooterView(loadMore);
                fetchPayslipData(true, offset, true);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        // First page load with the progress dialog; onResume also calls getPayslips, which fetches
        // the page held in offset.
        fetchPayslipData(false, offset, true);
        lstPaySlip.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // With no payslips, or with storage permission not yet granted (requested under
                // STORAGE_PERMISSION_REQUEST_CODE), the click is not consumed.
                if (payslipItems.size() > 0
                        && CommonFunctions.checkAndRequestPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, STORAGE_PERMISSION_REQUEST_CODE)) {
                    paySlipAdapter.getPayslipAttachment(groupPosition, childPosition);
                    return true;
                }
                return false;
            }

        });

        lstPaySlip.refreshDrawableState();
        lstPaySlip.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstVisibleItem = view.getFirstVisiblePosition();
                int visibleItemCount = view.getChildCount();
                // Last item reached, so load the next page
                if ((lstPaySlip.getCount() == (firstVisibleItem + visibleItemCount))) {
                    // offset counts pages, not rows. Each load that reaches the end increases it
                    // by one and sends it with Rows = recordsPerPage (20). The year rows are not
                    // payslips, so they are left out of the count.
                    if (CommonFunctions.getRemainder(lstPaySlip.getCount() - paySlipAdapter.getGroupCount())) {
                        lstPaySlip.addFooterView(loadMore);
                        // offset is incremented before the call, so the field and the request
                        // agree on the page, and setPayslipData then sees offset > 0 and keeps the
                        // scroll position.
                        fetchPayslipData(false, ++offset, false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(getActivity());
        // The user cannot dismiss the dialog; only hideDialog closes it, after page 0 succeeds or
        // fails.
        pDialog.setCancelable(false);

        // Inflated once per fragment instance, so every add and remove of the footer refers to the
        // same view.
        loadMore = ((LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.load_more, null, false);
        session = new SessionManager(getActivity());

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity())
                .setTitle(getResources().getStringArray(R.array.nav_drawer_items)[5]);
        getPayslips();
    }

    public void getPayslips() {
        fetchPayslipData(false, offset, true);
     }

    /**
     * isSwipe picks which indicator to stop (swipe spinner or progress dialog), offset is the page
     * to request, and isDelete is passed on to setPayslipSQLite. Only page 0 shows and hides an
     * indicator; later pages rely on the footer.
     */
    private void fetchPayslipData(final boolean isSwipe, final int offset, final boolean isDelete) {
        if (offset == 0) {
            if (!isSwipe) {
                pDialog.setMessage("Loading..");
                showDialog();
            }
        }

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JSONObject params = new JSONObject();
        try {
            // Every value is sent as a string; with offset 2, for example, the body carries Offset
            // "2" and Rows "20".
            params.put("EmpId", String.valueOf(session.getEmpID()));
            params.put("Doc_Type", "PAYSLIP");
            params.put("Offset", String.valueOf(offset));
            params.put("Rows", String.valueOf(recordsPerPage));
            params.put("DeviceId", String.valueOf(session.getDeviceID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("params", params.toString());
        Log.e("url", AppConfig.URL_SERVER + "FileManager/FetchDownloadsDetails");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "FileManager/FetchDownloadsDetails", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply that arrives after the fragment is detached is dropped, since
                        // getActivity() could then return null.
                        if (!isAdded()) return;
                        try {
                            PayslipDBHelper payslipDBHelper = new PayslipDBHelper(getActivity());
                            // Pages after the first clear the helper's isDelete flag before the
                            // reply is stored, while the caller's isDelete is still passed in.
                            if (offset > 0)
                                payslipDBHelper.isDelete = false;
                            payslipDBHelper.setPayslipSQLite(response, getActivity(), isDelete);
                            // JSONObject.NULL.equals(null) is true, so a JSON null DownloadEntity
                            // skips the page check. A missing key throws, and the catch below
                            // skips setPayslipData. The footer is not added a second time when
                            // the scroll that asked for this page already added it.
                            if (!response.get("DownloadEntity").equals(null)) {
                                if (response.getJSONArray("DownloadEntity").length() == recordsPerPage
                                        && lstPaySlip.getFooterViewsCount() == 0) {
                                    lstPaySlip.addFooterView(loadMore);
                                }
                            }
                            // The list is rebuilt from the whole local table each time, so pages
                            // build up in the database rather than in memory.
                            setPayslipData();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Only page 0 opened an indicator, so only page 0 closes one; this runs
                        // even when parsing threw.
                        if (offset == 0)
                            hideDialog(isSwipe);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                if (offset == 0)
                    hideDialog(isSwipe);
                // Every network failure, including a timeout, is reported with the same
                // no-internet message.
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });
        // Waits up to 250000 ms per attempt and retries once, with Volley's default backoff
        // multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(250000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(req);
    }

    /**
     * Groups cursor rows into runs of the same Year. For rows with years 2023, 2023, 2022: row 1
     * starts a list and sets year to 2023, and row 2 joins it. Row 3 differs, so {2023: [r1, r2]}
     * is appended and a new list starts. After the loop, {2022: [r3]} is appended. This needs the
     * cursor to return each year's rows together; a year that comes back later becomes a second
     * group.
     */
    private void setPayslipData() {
        AttachmentDetailsDBHelper attachmentDetailsDBHelper = new AttachmentDetailsDBHelper(getActivity());
        paySlips = new ArrayList<>();
        String year = "";
        ArrayList<PayslipModel> payslipModelList = new ArrayList<>();
        payslipItems = new HashMap<>();
        // Reads every stored payslip, not just the latest page.
        Cursor cursor = attachmentDetailsDBHelper.fetchDetails("PaySlips", "");
        if (cursor.moveToFirst()) {
            do {
                if (!year.equals("") && year.equals(cursor.getString(cursor.getColumnIndexOrThrow("Year")))) {  // Create payslip records list for the same year
                    payslipModelList.add(new PayslipModel(cursor.getString(cursor.getColumnIndexOrThrow("ID")), cursor.getString(cursor.getColumnIndexOrThrow("Month")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Processed_On")), cursor.getString(cursor.getColumnIndexOrThrow("Total")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Code")), cursor.getString(cursor.getColumnIndexOrThrow("Year")),
                            cursor.getString(cursor.getColumnIndexOrThrow("FileName")), cursor.getString(cursor.getColumnIndexOrThrow("Attachment_Modified_On")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Remarks")), cursor.getString(cursor.getColumnIndexOrThrow("Flag")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("IS_DOWNLOADED")), cursor.getString(cursor.getColumnIndexOrThrow("RefId")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Is_Reviewed")),cursor.getString(cursor.getColumnIndexOrThrow("IsDirect"))));
                } else {
                    if (!year.equals("")) {  // Skip on the first row, before any year group exists
                        payslipItems = new HashMap<>();
                        payslipItems.put(year, payslipModelList);
                        paySlips.add(payslipItems);
                    }

                    payslipModelList = new ArrayList<>();
                    payslipModelList.add(new PayslipModel(cursor.getString(cursor.getColumnIndexOrThrow("ID")), cursor.getString(cursor.getColumnIndexOrThrow("Month")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Processed_On")), cursor.getString(cursor.getColumnIndexOrThrow("Total")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Code")), cursor.getString(cursor.getColumnIndexOrThrow("Year")),
                            cursor.getString(cursor.getColumnIndexOrThrow("FileName")), cursor.getString(cursor.getColumnIndexOrThrow("Attachment_Modified_On")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Remarks")), cursor.getString(cursor.getColumnIndexOrThrow("Flag")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("IS_DOWNLOADED")), cursor.getString(cursor.getColumnIndexOrThrow("RefId")),
                            cursor.getString(cursor.getColumnIndexOrThrow("Is_Reviewed")),cursor.getString(cursor.getColumnIndexOrThrow("IsDirect"))));
                    year = cursor.getString(cursor.getColumnIndexOrThrow("Year"));

                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        // Appends the last group, which the loop never closes; with an empty cursor the list is
        // empty and nothing is added.
        if (payslipModelList.size() > 0) {
            payslipItems = new HashMap<>();
            payslipItems.put(year, payslipModelList);
            paySlips.add(payslipItems);
        }

        // The only header this fragment adds is noDataFound, so any header present is taken to be
        // it.
        if (lstPaySlip.getHeaderViewsCount() > 0) {  //To remove no data found view if any
            lstPaySlip.removeHeaderView(noDataFound);
        }
        // payslipItems was reset to an empty map above, so it stays empty only when the cursor had
        // no rows.
        if (payslipItems != null) {
            if (payslipItems.size() == 0) { // To display 'No Data Found' message if no records found
                lstPaySlip.addHeaderView(noDataFound);
                lstPaySlip.setDivider(null);
            }
        }
        lstPaySlip.removeFooterView(loadMore);//To remove load more view if any and not required
        paySlipAdapter = new PayslipAdapter(this, paySlips);
        // Read before the new adapter replaces the old one, so it reflects what the user was
        // viewing.
        int index = lstPaySlip.getFirstVisiblePosition();
        lstPaySlip
                .setAdapter(paySlipAdapter);
        // Every year group is expanded so payslips show without a tap; any exception while
        // expanding is ignored.
        try {
            for (int i = 0; i < paySlipAdapter.getGroupCount(); i++)
                    lstPaySlip.expandGroup(i);
        } catch (Exception ex) {
        }
        // After a later page, the list returns to one row past the position seen before the
        // rebuild.
        if (offset > 0) {
            lstPaySlip.setSelectionFromTop(++index, 0);
        }
    }

    /**
     * Does nothing if the dialog is already showing.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Stops the swipe spinner only for swipe loads; the dialog is dismissed only if it is showing.
     */
    private void hideDialog(boolean isSwipe) {
        if (isSwipe)
            swipeContainer.setRefreshing(false);

        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
