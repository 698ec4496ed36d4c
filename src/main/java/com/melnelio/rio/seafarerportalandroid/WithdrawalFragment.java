/*
 * Posts the employee and device ids to the withdrawal fetch endpoint, and setWithdrawalData fills
 * the balance header and a list of WithdrawalModel rows from the reply. The balance, its date and
 * its currency are kept in fields, because the item click passes them with the tapped row to
 * PendingWithdrawalActivity. Every successful fetch rebuilds the list with a new adapter and adds
 * a no-data header when there are no rows. A swipe refresh reruns the fetch without the progress
 * dialog.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
 * Shows the current balance and the withdrawal requests; a tap opens the request read only in
 * PendingWithdrawalActivity.
 */
public class WithdrawalFragment extends Fragment {

    /**
     * Appended to AppConfig.URL_SERVER for both the request and its log line.
     */
    public static final String WITHDRAWAL_FETCH_METHOD = "Payment/FetchWithdrawal";

    private ListView mWithdrawalList;
    private ArrayList<WithdrawalModel> withdrawalItems;
    private SwipeRefreshLayout swipeContainer;
    private ProgressDialog pDialog;
    private SessionManager session;
    private CommonFunctions objCommon;
    private View noDataFound;
    LinearLayout actionBar;
    TextView txtCurrentBalance, txtDate, txtCurrencyCode;
    /**
     * Empty until a reply parses. They are kept for the extras of the item click and for the
     * currency shown in each row.
     */
    String currentBalance = "", currentBalanceDate = "", currencyCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.withdrawal_fragment, container, false);

        objCommon = new CommonFunctions(getActivity());
        mWithdrawalList = (ListView) rootView.findViewById(R.id.withdrawalListView);
        View balanceLayout = rootView.findViewById(R.id.balanceLayout);
        txtCurrentBalance = (TextView) balanceLayout.findViewById(R.id.txtCurrentBalance);
        txtDate = (TextView) balanceLayout.findViewById(R.id.txtDate);
        txtCurrencyCode = (TextView) balanceLayout.findViewById(R.id.txtCurrencyCode);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        session = new SessionManager(getActivity());

        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is added to the list as a header view, not placed
        // in this layout.
        noDataFound = li.inflate(R.layout.no_data, null, false);
        actionBar = noDataFound.findViewById(R.id.actionBar);
        actionBar.setVisibility(View.GONE);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchWithdrawals(true);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mWithdrawalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With a header added, the list wraps the adapter and the header position yields
                // null data, so the null check ignores a tap on the no-data header.
                WithdrawalModel withdrawalModel = (WithdrawalModel) adapterView.getAdapter().getItem(i);
                if (withdrawalModel != null) {
                    Intent intent = new Intent(getActivity(), PendingWithdrawalActivity.class);
                    // The balance values come from the latest reply, not from the tapped row.
                    intent.putExtra("CurrentBalance", currentBalance);
                    intent.putExtra("CurrentBalanceDate", currentBalanceDate);
                    intent.putExtra("CurrencyCode", currencyCode);
                    intent.putExtra("WithdrawalModel", withdrawalModel);
                    startActivity(intent);
                }
            }
        });

        fetchWithdrawals(false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // The title is entry 7 of nav_drawer_items.
        super.onResume();
        ((HomeActivity) getActivity()).setTitle(getResources().getStringArray(R.array.nav_drawer_items)[7]);
    }

    private void setWithdrawalData(JSONObject response) throws JSONException {
        // getJSONArray and getString throw JSONException when a key is missing. Reading
        // Withdrawals first means a reply without it changes nothing on screen. A row missing a
        // required key stops after the balance texts are updated, leaving the older list in place.
        JSONArray rows = response.getJSONArray("Withdrawals");
        currentBalance = response.getString("CurrentBalance");
        currentBalanceDate = response.getString("CurrentBalanceDate");
        currencyCode = response.getString("CurrencyCode");
        txtCurrentBalance.setText(currentBalance);
        txtDate.setText(currentBalanceDate);
        txtCurrencyCode.setText(currencyCode);

        withdrawalItems = new ArrayList<WithdrawalModel>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            withdrawalItems.add(new WithdrawalModel(
                    row.getString("RequestedAmount"),
                    row.getString("RequestedOn"),
                    row.getString("Status"),
                    row.getString("StatusName"),
                    row.optString("RemarkToOffice", ""),
                    row.optString("OfficeRemarks", "")));
        }
        // The no-data header is removed before it may be added again, so repeated refreshes never
        // stack it. noDataFound is the only header this list gets.
        if (mWithdrawalList.getHeaderViewsCount() > 0)
            mWithdrawalList.removeHeaderView(noDataFound);
        if (withdrawalItems.size() == 0) {
            // Added before the setAdapter call below, so the list wraps the new adapter with this
            // header.
            mWithdrawalList.addHeaderView(noDataFound);
            mWithdrawalList.setDivider(null);
        }
        // Each row shows the amount with the currency code appended; for example, RequestedAmount
        // "500" and CurrencyCode "USD" give "500 USD". currencyCode is read when the row is drawn,
        // so rows use the latest value.
        mWithdrawalList.setAdapter(new ArrayAdapter<WithdrawalModel>(getActivity(), R.layout.withdrawal_row, withdrawalItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.withdrawal_row, parent, false);
                // position counts only this adapter's items; the header offset is handled by the
                // list's wrapping adapter.
                WithdrawalModel item = getItem(position);
                ((TextView) convertView.findViewById(R.id.txtRequestedAmount)).setText(item.getRequestedAmount() + " " + currencyCode);
                ((TextView) convertView.findViewById(R.id.txtRequestedOn)).setText(item.getRequestedOn());
                ((TextView) convertView.findViewById(R.id.txtStatus)).setText(item.getStatusName());
                return convertView;
            }
        });
    }

    private void fetchWithdrawals(final boolean isSwipe) {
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
        Log.d("url", AppConfig.URL_SERVER + WITHDRAWAL_FETCH_METHOD);

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + WITHDRAWAL_FETCH_METHOD, jObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any parse failure is caught, so the dialog below is still hidden.
                    setWithdrawalData(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                hideDialog(isSwipe);
                // Runs after the dialog is hidden and receives the raw reply.
                objCommon.isAutenticate(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops once the fragment is detached, when getActivity would return null.
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                // Nothing is redrawn on error; the list keeps what the last successful reply
                // showed.
                hideDialog(isSwipe);
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        // 250000 ms timeout with one retry. The default backoff multiplier of 1 doubles the
        // retry's timeout to 500000 ms.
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
        // The spinner is stopped only for a swipe. The dialog is dismissed whenever it is showing.
        if (isSwipe)
            swipeContainer.setRefreshing(false);
        if (pDialog.isShowing()) pDialog.dismiss();
    }
}
