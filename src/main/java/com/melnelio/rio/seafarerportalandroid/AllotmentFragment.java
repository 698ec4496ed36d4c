/*
 * Shows the seafarer's allotments in an expandable list, loaded page by page from the server and
 * kept in a local SQLite store. fetchAllotments posts a paged request with Volley,
 * AllotmentDBHelper saves the response, and setAllotments reads the stored rows back to rebuild
 * the adapter. So the list always reflects the database, not the raw response. The offset field
 * tracks the page: refresh, resume and a finished delete reset it to 0, and scrolling to the
 * bottom raises it. A long press stores the chosen row in remittancesModel, which deleteAllotment
 * reads after the user confirms.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.AllotmentDBHelper;
import SQLiteHelper.MasterDBHelper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllotmentFragment extends Fragment
{
    private ExpandableListView lstAllotment;
    private AllotmentsAdapter allotmentsAdapter;
    private ArrayList<RemittancesModel> remittancesItems;
    private RemittancesModel remittancesModel;
    /**
     * Filled by setAllotments from the local store; it stays null until the first response has
     * been handled.
     */
    ArrayList<RemittancesModel> allotments;
    private SessionManager session;
    private CommonFunctions commonFunctions;
    private SwipeRefreshLayout swipeContainer;
    private ProgressDialog pDialog;
    private CommonFunctions objCommon;
    FloatingActionButton btnAddAllotment;
    Boolean fromNotification;
    String notificationPage = "";
    private long notificationDate = 0;
    MasterDBHelper masterDBHelper;
    private View loadMore, noDataFound;
    /**
     * Page index, not a row count: it is sent as the Offset value and grows by one per page.
     */
    int offset = 0;
    static int recordsPerPage = 20;
    LinearLayout actionBar;
    Class whichClass;
    String fetchUrl;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Allotments");
        fromNotification = false;
        // The fragment must be created with an arguments bundle, because getArguments() is used
        // here without a null check.
        if(getArguments().getBoolean("fromNotification"))
        {
            fromNotification = true;
            notificationPage = getArguments().getString("notificationPage");
            notificationDate = getArguments().getLong("notificationDate");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.allotment_fragment, container, false);
        objCommon = new CommonFunctions(getActivity());

        lstAllotment = (ExpandableListView) view.findViewById(R.id.lstAllotment);
        btnAddAllotment = (FloatingActionButton) view.findViewById(R.id.btnAddAllotment);
        btnAddAllotment.setVisibility(View.VISIBLE);
        // Inflated once and reused as the list header whenever there are no rows; its action bar
        // is hidden so only the empty message shows.
        noDataFound = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.no_data, null, false);
        actionBar = (LinearLayout)noDataFound.findViewById(R.id.actionBar);
        actionBar.setVisibility(View.GONE);

        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        session = new SessionManager(getActivity());
        commonFunctions = new CommonFunctions(getActivity());
        masterDBHelper = new MasterDBHelper(getActivity());
        // Inflated once as the paging footer; it is added when the next page is requested and
        // removed by refresh and by setAllotments.
        loadMore = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.load_more, null, false);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts paging from page 0. Passing isSwipe true skips the progress
                // dialog, since the swipe spinner already shows, and hideDialog later stops that
                // spinner.
                offset = 0;
                lstAllotment.removeFooterView(loadMore);
                fetchAllotments(true, offset, true);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The feature flag picks a class; in this fragment the choice only decides which fetch
        // endpoint fetchAllotments calls.
        if(masterDBHelper.fetchFeature("SF_SWIFTCODE_ENABLE"))
        {
            whichClass = BSMAddBeneficiary.class;
        }else
        {
            whichClass = AddBeneficiary.class;
        }

        // Adding allotments is hidden when amendment is disabled or the profile is not "ON"
        if(masterDBHelper.fetchFeature("SF_ALLOT_AMND_DIS"))
        {
            btnAddAllotment.hide();
        }else
        {
            if(session.getProfileStatus().equals("ON"))
            {
                btnAddAllotment.show();
            }else
            {
                btnAddAllotment.hide();
            }
        }

        btnAddAllotment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), AddAllotment.class);
                // A blank model marked INSERT is passed under the key "RemittanceModel", so the
                // add screen starts with an empty allotment.
                remittancesModel = new RemittancesModel();
                remittancesModel.setOperation("INSERT");
                intent.putExtra("RemittanceModel", remittancesModel);
                startActivity(intent);
            }
        });

        lstAllotment.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // Long presses are handled only after at least one allotment has loaded, which
                // keeps the no-data header from being treated as a row.
                if(allotments.size() > 0)
                {
                    // Kept in the field because the dialog callback runs later, and
                    // deleteAllotment reads the selection from there.
                    remittancesModel = (RemittancesModel) parent.getAdapter().getItem(position);

                    new AllotmentDBHelper(getActivity()).getAllotmentDetailsList(remittancesModel.getId());

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                    alertDialogBuilder.setTitle("Delete Allotment");
                    alertDialogBuilder.setMessage("Are you sure to delete?");
                    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialogBuilder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            deleteAllotment();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });
                    alertDialogBuilder.show();

                }
                return true;
            }
        });

        // Loads the first page when the view is built; onResume runs after this and requests page
        // 0 again.
        fetchAllotments(false, offset, true);

        lstAllotment.refreshDrawableState();
        lstAllotment.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstVisibleItem = view.getFirstVisiblePosition();
                int visibleItemCount = view.getChildCount();
                // The end of the list is reached when the last visible position meets the count,
                // which includes the header and footer. For example, with 20 items, 12 as the
                // first visible and 8 children shown, 12 + 8 = 20.
                if(lstAllotment.getCount() == (firstVisibleItem + visibleItemCount))
                {
                    // The footer is added and the next page requested only when
                    // CommonFunctions.getRemainder accepts the current group count.
                    if(CommonFunctions.getRemainder(allotmentsAdapter.getGroupCount()))
                    {
                        lstAllotment.addFooterView(loadMore);
                        // The pre-increment updates the field before the call, so setAllotments
                        // sees offset > 0 and keeps the scroll position.
                        fetchAllotments(false, ++offset, false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        return view;
    }

    private void deleteAllotment()
    {
        // Deletion goes ahead only when the local store has no processed month for this allotment;
        // otherwise the user is told it cannot be deleted.
        String lastProcessedMonth = new AllotmentDBHelper(getActivity()).getAllotmentDetailsList(remittancesModel.getId());
        if(lastProcessedMonth.equals(null) || lastProcessedMonth.equals(""))
        {
            //FOR DELETION
            JSONObject params = new JSONObject();
            // The request body holds two one-element arrays, ControlEntity and Allotment. Each
            // object is built in its own try, so a JSONException is only logged and the object is
            // sent with the keys set before the failure.
            JSONArray ControlEntity = new JSONArray();
            JSONObject ceObjOne = new JSONObject();
            try
            {
                ceObjOne.put("OPR_TYPE", "DEL");
                ceObjOne.put("UserId", "2965");
                ceObjOne.put("Company_Id", "");
                ceObjOne.put("Application_Id", "");
                ceObjOne.put("VESSEL_ID", "");
                ceObjOne.put("VESSEL_OBJECT_ID", "");
                ceObjOne.put("VESSEL_USER", "");
                ceObjOne.put("PERIOD", "");
                ceObjOne.put("ACCRUED_WAGE_PROCESS_REQUIRED_STATUS", "");
                ceObjOne.put("EmpId", String.valueOf(session.getEmpID()));
                ceObjOne.put("DeviceId", String.valueOf(session.getDeviceID()));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            ControlEntity.put(ceObjOne);
            JSONArray Allotment = new JSONArray();
            JSONObject alotObjOne = new JSONObject();
            try {
                alotObjOne.put("ID", String.valueOf(remittancesModel.getId()));
                alotObjOne.put("OPERATION_TYPE", "DEL");
                alotObjOne.put("EMP_ID", "");
                alotObjOne.put("BANK_ACCOUNT_ID", "");
                alotObjOne.put("TOUR_ID", "");
                alotObjOne.put("REFERENCE_NO", "");
                alotObjOne.put("VESSEL_ID", "");
                alotObjOne.put("VESSEL_OBJECT_ID", "");
                alotObjOne.put("AMOUNT", "");
                alotObjOne.put("CURRENCY_ID", "");
                // Dashes are stripped from the periods, so "12-34" becomes "1234". Apart from ID,
                // the operation type, the modifier id and these two periods, every field is sent
                // as an empty string.
                alotObjOne.put("FROM_PERIOD", remittancesModel.getFromDate().replace("-", ""));
                alotObjOne.put("ALLOTMENT_TYPE", "");
                alotObjOne.put("VESSEL_APPROVED", "");
                alotObjOne.put("MODIFIED_BY_ID", "2965");
                alotObjOne.put("MODIFIED_ON", "");
                alotObjOne.put("TO_PERIOD", remittancesModel.getToDate().replace("-", ""));
                alotObjOne.put("SENDERS_BANK_ACCOUNT_ID", "");
                alotObjOne.put("VESSEL_APPROVED_ON", "");
                alotObjOne.put("PHI_ALLOTMENT", "");
                alotObjOne.put("PAYMENT_CURRENCY_ID", "");
                alotObjOne.put("BATCH_NO", "");
                alotObjOne.put("CARD_NO", "");
                alotObjOne.put("REMARKS", "");
                alotObjOne.put("DOB", "");
                alotObjOne.put("TYPE_OF_SALARY", "");
                alotObjOne.put("CONFIDENTIAL", "");
                alotObjOne.put("CONTRACT_PROFILE_ID", "");
                alotObjOne.put("TRANSACTION_DATE", "");
                alotObjOne.put("OVERRIDE_CHARGE", "");
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            Allotment.put(alotObjOne);
            try
            {
                params.put("ControlEntity", ControlEntity);
                params.put("Allotment", Allotment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("params", params.toString());
            Log.d("url", AppConfig.URL_SERVER + "Allotment/Allotment");
            RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    AppConfig.URL_SERVER + "Allotment/Allotment", params, new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {

                    try
                    {
                        // Success is decided by isAutenticate on the response. When it fails, no
                        // toast is shown and the list is not reloaded.
                        if (commonFunctions.isAutenticate(response))
                        {
                            Toast.makeText(getActivity(), "Allotment deleted successfully", Toast.LENGTH_LONG).show();
                            // The reload passes isSwipe true, so no dialog is shown. The first
                            // page is fetched again with isDelete true, and paging starts over.
                            offset = 0;
                            fetchAllotments(true, 0, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley can call back after the fragment has left its activity; returning
                    // early avoids using a null getActivity() for the toast.
                    if (!isAdded()) return;
                    VolleyLog.d(".", "Error: " + error.getMessage());
                    Log.d("PANDA", error.toString());
                    Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
                }
            });

            // Sets a 250000 ms timeout per attempt, with Volley's default retry count and backoff.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(jsonObjectRequest);
        }else
        {
            Toast.makeText(getActivity(), "Allotment cannot be deleted, since it has been already processed.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The offset parameter hides the field of the same name, so inside this method and its
     * callbacks "offset" means the page passed in. The field is only changed by the callers.
     */
    private void fetchAllotments(final boolean isSwipe, final int offset, final boolean isDelete)
    {
        // The dialog is shown only for a first page that is not a swipe. A swipe has its own
        // spinner, and later pages show the footer instead.
        if(offset == 0 && !isSwipe)
        {
            pDialog.setMessage("Loading..");
            showDialog();
        }

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JSONObject params = new JSONObject();
        try
        {
            params.put("EmpId", String.valueOf(session.getEmpID()));
            params.put("DeviceId", String.valueOf(session.getDeviceID()));
            params.put("Offset", String.valueOf(offset));
            params.put("Rows", String.valueOf(recordsPerPage));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The endpoint follows the beneficiary class chosen from the feature flag in onCreateView.
        if(whichClass == BSMAddBeneficiary.class)
        {
            Log.d("params", params.toString());
            Log.d("url", AppConfig.URL_SERVER + "Allotment/AllotmentFetchMobileBSMSwiftCode");
            fetchUrl = AppConfig.URL_SERVER + "Allotment/AllotmentFetchMobileBSMSwiftCode";
        }else
        {
            Log.d("params", params.toString());
            Log.d("url", AppConfig.URL_SERVER + "Allotment/AllotmentFetchMobile");
            fetchUrl = AppConfig.URL_SERVER + "Allotment/AllotmentFetchMobile";
        }

        Log.d("params", params.toString());
        Log.d("url", fetchUrl);

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                fetchUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    AllotmentDBHelper allotmentDBHelper = new AllotmentDBHelper(getActivity());
                    //Resets the flag for allotment details table while processing next set of records
                    if(offset > 0) allotmentDBHelper.isDelete = false;
                    // Details are stored before the allotments, and setAllotments runs only after
                    // both writes, so the adapter is built from the updated store. Any exception
                    // here is caught so that the dialog below is still hidden.
                    allotmentDBHelper.setAllotmentDetails(response, isDelete);
                    allotmentDBHelper.setAllotments(response, isDelete);
                    setAllotments();

                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Only first-page requests can have shown the dialog or the swipe spinner, so only
                // they hide them.
                if(offset == 0)
                {
                    hideDialog(isSwipe);
                }
                objCommon.isAutenticate(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Same guard as in deleteAllotment: nothing is touched once the fragment is no
                // longer attached.
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                if(offset == 0)
                {
                    hideDialog(isSwipe);
                }
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    private void setAllotments()
    {
        AllotmentDBHelper allotmentDBHelper = new AllotmentDBHelper(getActivity());
        // The adapter is rebuilt from what the store now holds, paired with a detail map keyed by
        // Integer, instead of appending the new page to the old adapter.
        allotments = allotmentDBHelper.fetchAllotments();
        HashMap<Integer, ArrayList<RemittancesModel>> allotDetHashMap = allotmentDBHelper.fetchAllotmentDetails();
        allotmentsAdapter = new AllotmentsAdapter(getActivity(), allotments, allotDetHashMap);
        // Any header present is taken to be noDataFound and removed, so the empty message is never
        // added twice.
        if(lstAllotment.getHeaderViewsCount() > 0)
        {
            lstAllotment.removeHeaderView(noDataFound);
        }
        // The empty message and the removed divider appear only when a non-null list has no rows;
        // a null list shows neither.
        if(allotments != null && allotments.size() == 0)
        {
            lstAllotment.addHeaderView(noDataFound);
            lstAllotment.setDivider(null);
        }
        lstAllotment.removeFooterView(loadMore);

        // Read before setAdapter, which resets the scroll. For later pages the list is placed one
        // row further down: if the first visible row was 15, row 16 is put at the top.
        int currentPosition = lstAllotment.getFirstVisiblePosition();

        lstAllotment.setAdapter(allotmentsAdapter);
        if(offset > 0)
        {
            lstAllotment.setSelectionFromTop(++currentPosition, 0);
        }
    }

    private void showDialog()
    {
        // The check prevents showing the same dialog twice when requests overlap.
        if (!pDialog.isShowing())
        {
            pDialog.show();
        }
    }

    private void hideDialog(boolean isSwipe)
    {
        // The swipe spinner is stopped only for refresh-triggered loads; the dialog is dismissed
        // in either case if it is showing.
        if(isSwipe)
        {
            swipeContainer.setRefreshing(false);
        }

        if (pDialog.isShowing())
        {
            pDialog.dismiss();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((HomeActivity) getActivity()).setTitle(getResources().getStringArray(R.array.nav_drawer_items)[6]);
        // Every resume, including a return from the add screen, restarts paging and reloads page 0
        // with isDelete true and the progress dialog shown.
        offset = 0;
        fetchAllotments(false, 0, true);
    }

    /**
     * Joins the first two dash-separated parts, so "12-34-56" becomes "1234". Any exception, such
     * as a string with fewer than two parts or a null input, gives an empty string.
     */
    private String formatDate(String strDate)
    {
        String sDate = "";
        try
        {
            String[] separated = strDate.split("-");
            sDate = separated[0] + separated[1];
        }catch (Exception e)
        {
            sDate = "";
        }
        return sDate;
    }
}
