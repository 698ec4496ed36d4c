/*
 * Lists the employee's expense bills from the local Expense table and keeps that table in step
 * with the server. onCreateView wires up the list, swipe-to-refresh and the add button, then
 * starts fetchExpenseData; onResume draws the stored rows, so they show before the reply arrives.
 * A successful reply is stored through ExpenseDBHelper and the list is rebuilt from the table. A
 * failed one rebuilds from the old rows and shows a toast. setExpenseData is the only place the
 * adapter is made, and every path shares the no-data header and the progress indicators.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.ExpenseDBHelper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import helper.CommonFunctions;
import helper.SessionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.melnelio.rio.seafarerportalandroid.ExpenseContract.Expense;

/**
 * Shows the employee's expense bills. Data is fetched from the server into ExpenseEntity and the
 * list is always rebuilt from that table; a tap opens the bill, the + button a new one.
 */
public class ExpenseFragment extends Fragment {

    private ListView mExpenseList;
    private ExpenseAdapter adapter;
    /**
     * Replaced with a new list on each setExpenseData call; no other method adds to it.
     */
    private ArrayList<ExpenseModel> expenseItems;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Not cancelable, so the user cannot dismiss it; it is shown only for loads that are not
     * swipes.
     */
    private ProgressDialog pDialog;
    private SessionManager session;
    private CommonFunctions objCommon;
    /**
     * Inflated once and reused as the list's only header, so setExpenseData can remove it by
     * reference before deciding whether to add it again.
     */
    private View noDataFound;
    LinearLayout actionBar;
    FloatingActionButton btnAddExpense;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.expense_fragment, container, false);

        objCommon = new CommonFunctions(getActivity());
        mExpenseList = (ListView) rootView.findViewById(R.id.expenseListView);
        btnAddExpense = (FloatingActionButton) rootView.findViewById(R.id.btnAddExpense);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        session = new SessionManager(getActivity());

        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        noDataFound = li.inflate(R.layout.no_data, null, false);
        // The no-data layout's actionBar is hidden on this screen; the rest of that layout still
        // shows.
        actionBar = noDataFound.findViewById(R.id.actionBar);
        actionBar.setVisibility(View.GONE);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe skips the progress dialog; hideDialog stops the swipe spinner instead.
                fetchExpenseData(true);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mExpenseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The no-data header has null data, so a tap on it opens nothing.
                ExpenseModel expenseModel = (ExpenseModel) adapterView.getAdapter().getItem(i);
                if (expenseModel != null) {
                    // The tapped model is passed under "EXPENSE_MODEL"; the add button starts the
                    // same activity without this extra.
                    Intent intent = new Intent(getActivity(), SubmitBillActivity.class);
                    intent.putExtra("EXPENSE_MODEL", expenseModel);
                    startActivity(intent);
                }
            }
        });

        btnAddExpense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SubmitBillActivity.class));
            }
        });

        // Runs before onResume, which is when the stored rows are first drawn. The reply and
        // onResume both rebuild the list, so the final view is correct whichever comes last.
        fetchExpenseData(false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // The host must be a HomeActivity, or this cast throws ClassCastException; the title is
        // entry 1 of nav_drawer_items.
        super.onResume();
        ((HomeActivity) getActivity()).setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
        // A bill saved in SubmitBillActivity is already stored; the list is rebuilt when this
        // screen comes back.
        setExpenseData();
    }

    private void setExpenseData() {
        // Reads every stored bill, ordered by _ID, and turns each row into an ExpenseModel.
        ExpenseDBHelper mDBHelper = new ExpenseDBHelper(getActivity());
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        String EntityCol[] = new String[]{Expense.COLUMN_NAME_EXPENSE_ID, Expense.COLUMN_NAME_VESSEL_ID,
                Expense.COLUMN_NAME_VESSEL_OBJECT_ID, Expense.COLUMN_NAME_DATE, Expense.COLUMN_NAME_DESC,
                Expense.COLUMN_NAME_APPROVED, Expense.COLUMN_NAME_REMARKS, Expense.COLUMN_NAME_CATEGORY_NAME,
                Expense.COLUMN_NAME_AMOUNT, Expense.COLUMN_NAME_CURRENCY, Expense.COLUMN_NAME_SUBMITTED_AMOUNT,
                Expense.COLUMN_NAME_CATEGORY_CODE, Expense.COLUMN_NAME_CATEGORY_ID, Expense.COLUMN_NAME_CURRENCY_ID,
                Expense.COLUMN_NAME_REIMBURSED_ON};
        Cursor cursor = db.query(Expense.TABLE_NAME, EntityCol, null, null, null, null, Expense._ID);
        expenseItems = new ArrayList<ExpenseModel>();
        if (cursor.moveToFirst()) {
            do {
                // Each column is looked up by name with getColumnIndexOrThrow, so a column missing
                // from the table throws IllegalArgumentException instead of reading the wrong
                // value.
                expenseItems.add(new ExpenseModel(
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_EXPENSE_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_VESSEL_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_VESSEL_OBJECT_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_DATE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_DESC)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_APPROVED)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_REMARKS)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_CATEGORY_NAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_AMOUNT)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_CURRENCY)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_SUBMITTED_AMOUNT)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_CATEGORY_CODE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_CATEGORY_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_CURRENCY_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Expense.COLUMN_NAME_REIMBURSED_ON))));
            } while (cursor.moveToNext());
        }
        // The cursor and the database are closed before the adapter is built; the models hold
        // plain strings, so nothing reads the cursor after this.
        cursor.close();
        db.close();

        adapter = new ExpenseAdapter(getActivity(), expenseItems);
        // The placeholder is removed first so repeated rebuilds never stack more than one copy.
        if (mExpenseList.getHeaderViewsCount() > 0)
            mExpenseList.removeHeaderView(noDataFound);
        // With zero rows the no-data layout becomes the header and dividers are turned off; with
        // rows the header stays removed.
        if (expenseItems.size() == 0) {
            mExpenseList.addHeaderView(noDataFound);
            mExpenseList.setDivider(null);
        }
        // A fresh adapter is set each time instead of notifying the old one, because expenseItems
        // is a new list.
        mExpenseList.setAdapter(adapter);
    }

    /**
     * On success the reply replaces the stored bills and the list is rebuilt from storage; on
     * failure the list is rebuilt from what was stored before.
     */
    private void fetchExpenseData(final boolean isSwipe) {
        // Only a load that is not a swipe shows the blocking dialog, since a swipe already shows
        // its own spinner.
        if (!isSwipe) {
            pDialog.setMessage("Loading..");
            showDialog();
        }

        JSONObject jObj = new JSONObject();
        try {
            // Both ids are sent as strings. If a put fails, the exception is printed and the
            // request still goes out with whatever was added.
            jObj.put("EmpId", String.valueOf(session.getEmpID()));
            jObj.put("DeviceId", String.valueOf(session.getDeviceID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("params", jObj.toString());
        Log.d("url", AppConfig.URL_SERVER + Expense.EXPENSE_FETCH_METHOD);

        // The request goes straight onto the shared queue, so it is queued even with no
        // connection, and Volley then reports the failure to onErrorResponse.
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + Expense.EXPENSE_FETCH_METHOD, jObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ExpenseDBHelper expenseDBHelper = new ExpenseDBHelper(getActivity());
                    // The reply is stored through setExpenseQLite, and the list is then rebuilt
                    // from the table, never straight from the JSON.
                    expenseDBHelper.setExpenseQLite(response, getActivity(), true);
                    setExpenseData();
                } catch (Exception ex) {
                    // A failure while storing or redrawing is only printed, so the dialog below is
                    // still hidden.
                    ex.printStackTrace();
                }
                hideDialog(isSwipe);
                // Called after the dialog is gone, with the raw reply.
                objCommon.isAutenticate(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error that arrives after the fragment has left its activity is dropped,
                // because the database rebuild and the toast both need getActivity().
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                setExpenseData();
                hideDialog(isSwipe);
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        // The timeout is 250 000 ms with one retry. With Volley's default backoff multiplier of 1,
        // the retry waits 250 000 + 250 000 × 1 = 500 000 ms, so an unresponsive server can keep
        // the dialog up for about 12.5 minutes.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                250 * 1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    private void showDialog() {
        // The guard keeps a second show() from running on a dialog that is already open.
        if (!pDialog.isShowing()) pDialog.show();
    }

    private void hideDialog(boolean isSwipe) {
        // Stops the swipe spinner only for swipe loads; the guarded dismiss does nothing when the
        // dialog was never shown.
        if (isSwipe)
            swipeContainer.setRefreshing(false);
        if (pDialog.isShowing()) pDialog.dismiss();
    }
}
