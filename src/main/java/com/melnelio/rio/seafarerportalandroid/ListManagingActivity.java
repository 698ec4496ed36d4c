/*
 * A searchable picker screen. The "REQUEST_CODE" intent extra selects which list to show:
 * countries from the local country/state database, currencies from the local spinner table, or
 * account holders and account types fetched from the server. Each of these four loaders turns its
 * source rows into ItemData entries in the shared arraylist, then wraps that list and the request
 * code in a new MyAdapter attached to the RecyclerView. Text typed in the filter box is passed to
 * that adapter once it exists. The network loaders show a ProgressDialog and post a JSON body
 * through the app-wide Volley queue, dismissing the dialog on either a reply or an error.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.CountryStateDBHelper;
import SQLiteHelper.MasterDBHelper;
import SQLiteHelper.SpinnerDBHelper;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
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
import helper.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListManagingActivity extends AppCompatActivity{
    SessionManager sessionManager;
    ProgressDialog pd;
    CommonFunctions commonFunctions;
    CountryStateDBHelper mCountryStateDBHelper;
    RecyclerView recyclerView;
    MyAdapter mAdapter;
    LinearLayoutManager layoutManager;
    EditText et_filterText;
    ArrayList<SpinnerObject> familyMemberslist;
    List<SpinnerObject> labels = new ArrayList<>();
    List<SpinnerObject> currencyList = new ArrayList<>();
    /**
     * Rows backing the adapter. The country, account-holder, account-type and relation loaders
     * clear it before refilling. loadCurrency appends without clearing, relying on it still being
     * empty when onCreate calls it.
     */
    ArrayList<ItemData> arraylist = new ArrayList<>();
    MasterDBHelper masterDBHelper;
    /**
     * Expected values for the "REQUEST_CODE" extra. onCreate branches on the first four, and the
     * chosen code is also handed to MyAdapter together with the rows.
     */
    int COUNTRY_REQUEST_CODE = 4001;
    int ACCOUNT_HOLDER_REQUEST_CODE = 4002;
    int CURRENCY_REQUEST_CODE = 4003;
    int ACCOUNT_TYPE_REQUEST_CODE = 4004;
    int RELATION_REQUEST_CODE = 4005;

    ArrayList<SpinnerObject> accountTypeList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_managing_activity);
        sessionManager = new SessionManager(this);

        ActionBar supportActionBar = getSupportActionBar();
        // The action-bar colour follows the session's on-board flag: the on-board theme colour
        // when it is set, the primary colour otherwise.
        if ( sessionManager.getIsOnBoard()) {
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.theme_onboard));
            supportActionBar.setBackgroundDrawable(colorDrawable);
        }  else
        {
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.color_primary));
            supportActionBar.setBackgroundDrawable(colorDrawable);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        masterDBHelper = new MasterDBHelper(this);
        commonFunctions = new CommonFunctions(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        et_filterText = (EditText) findViewById(R.id.editText);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //setup the recycleview
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Callers must start this screen with extras carrying REQUEST_CODE. A code matching none
        // of the branches leaves the list empty and mAdapter null, so typing in the filter does
        // nothing.
        if( getIntent().getExtras().getInt("REQUEST_CODE") == COUNTRY_REQUEST_CODE ) {
            et_filterText.setHint("Search Country..");
            callCountryList();
        } else if( getIntent().getExtras().getInt("REQUEST_CODE") == ACCOUNT_HOLDER_REQUEST_CODE ){
            et_filterText.setHint("Search Account Holder..");
            loadFamilyMembers();
        } else if (getIntent().getExtras().getInt("REQUEST_CODE") == CURRENCY_REQUEST_CODE) {
            et_filterText.setHint("Search Currency..");
            loadCurrency();
        }else if (getIntent().getExtras().getInt("REQUEST_CODE") == ACCOUNT_TYPE_REQUEST_CODE) {
            et_filterText.setHint("Search Account Type..");
            loadAccountType();
        }

        // On each keystroke the whole current text, not just the changed characters, is sent to
        // the adapter's filter.
        et_filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // the adapter is only set once the list has been loaded
                if (mAdapter != null) {
                    mAdapter.filter(s.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

    }

    /**
     * Country rows come from CountryStateDBHelper's "Country" labels, read synchronously, with
     * each numeric id turned into a string for ItemData.
     */
    private void callCountryList() {
        arraylist.clear();
        setTitle("Country List");
        mCountryStateDBHelper = new CountryStateDBHelper(ListManagingActivity.this);
        labels = mCountryStateDBHelper.getAllLabels(null, "Country");
        // The size check only skips the loop. An empty result still gets an adapter, so filtering
        // stays wired up.
        if(labels.size()>0) {
            for (int i = 0; i < labels.size(); i++) {
                ItemData itemData = new
                        ItemData(String.valueOf(labels.get(i).getId()), labels.get(i).getValue());
                arraylist.add(itemData);

            }
        }

        mAdapter = new MyAdapter(arraylist,ListManagingActivity.this,COUNTRY_REQUEST_CODE);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Currency rows come from SpinnerDBHelper's "CUR" labels, read synchronously like the
     * countries.
     */
    private void loadCurrency() {
        setTitle("Currency of the Account");
        currencyList = new SpinnerDBHelper(getApplicationContext()).getAllLabels("CUR");
        if(currencyList.size()>0) {
            for (int i = 0; i < currencyList.size(); i++) {
                    ItemData itemData = new ItemData(String.valueOf(currencyList.get(i).getId()),
                            currencyList.get(i).getValue());
                    arraylist.add(itemData);
            }
        }

        mAdapter = new MyAdapter(arraylist,ListManagingActivity.this,CURRENCY_REQUEST_CODE);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Posts the session's employee id, device id and OPR_TYPE "SEL" to
     * Beneficiary/FetchBeneficiary. The list and adapter are built only inside the success
     * callback, after the dialog is dismissed.
     */
    private void loadFamilyMembers() {
        setTitle("Account Holder");
        pd = new ProgressDialog(this);
        pd.setMessage("loading");
        pd.show();
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        JSONObject jsonBody = new JSONObject();
        //assign values to the params
        try {
            jsonBody.put("EmpId", String.valueOf(sessionManager.getEmpID()));
            jsonBody.put("DeviceId", String.valueOf(sessionManager.getDeviceID()));
            jsonBody.put("OPR_TYPE", "SEL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", jsonBody.toString());
        Log.d("url", AppConfig.URL_SERVER + "Beneficiary/FetchBeneficiary");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, AppConfig.URL_SERVER + "Beneficiary/FetchBeneficiary", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                try {
                    // A reply that fails isAutenticate leaves arraylist and mAdapter untouched, so
                    // the screen stays empty.
                    if (commonFunctions.isAutenticate(response)) {
                        arraylist.clear();
                        //Beneficiary
                        familyMemberslist = new ArrayList<SpinnerObject>();
                        // A JSON null here is JSONObject.NULL, whose equals(null) is true, so the
                        // parsing is skipped. A missing key makes get throw, which the outer catch
                        // swallows.
                        if (!response.get("Beneficiary").equals(null)) {
                            JSONArray jsonArraybeneficiary = response.getJSONArray("Beneficiary");
                            for (int i = 0; i < jsonArraybeneficiary.length(); i++) {
                                JSONObject beneficiaryObject = jsonArraybeneficiary.getJSONObject(i);
                                String beneficiaryName = getFamilyMemberName(beneficiaryObject);
                                // familyMemberslist is filled in step with arraylist, but only
                                // arraylist is handed to the adapter.
                                familyMemberslist.add(new SpinnerObject(
                                        beneficiaryObject.getInt("ID"),
                                        beneficiaryName
                                ));
                                String id = beneficiaryObject.getString("RELATION_ID");
                                String relatioName = beneficiaryObject.getString("RELATION_NAME");
                                // Account-holder rows also carry the relation name and relation
                                // id, so the adapter receives the four-argument ItemData form.
                                ItemData itemData = new ItemData(String.valueOf(beneficiaryObject.getInt("ID")),beneficiaryName,
                                                        relatioName,id);
                                arraylist.add(itemData);
                            }

                            // The adapter is created only after the loop completes. If any element
                            // fails to parse, the catch below skips this step and no list is
                            // shown.
                            mAdapter = new MyAdapter(arraylist,ListManagingActivity.this,ACCOUNT_HOLDER_REQUEST_CODE);
                            recyclerView.setAdapter(mAdapter);
                        }
                    }
                } catch (Exception e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both callbacks dismiss the dialog, so it never outlives the request.
                pd.dismiss();
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                Toast.makeText(getApplicationContext(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        // As elsewhere, this gives a 250-second per-attempt timeout with Volley's default retry
        // count and backoff.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsonObjectRequest);
    }

    /**
     * Builds a display name from SUR_NAME, FIRST_NAME and MIDDLE_NAME, in that order, via join. If
     * any of the three keys is absent, getString throws and the empty string is returned.
     */
    private String getFamilyMemberName(JSONObject beneficiaryObject) {
        String beneficiaryNameTmp="";
        try {
            beneficiaryNameTmp = join(new String[]{
                    beneficiaryObject.getString("SUR_NAME"),
                    beneficiaryObject.getString("FIRST_NAME"),
                    beneficiaryObject.getString("MIDDLE_NAME")});
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return beneficiaryNameTmp;
    }

    /**
     * Joins with commas. The first element is taken as-is, and later elements are dropped when
     * they are null, empty, or the literal text "null". For example, {"A", "B", "null"} gives
     * "A,B", and {"A", "", "C"} gives "A,C". A null array or an empty array returns "".
     */
    private String join(String[] strings) {
        if (strings == null) {
            return "";
        }
        String separator = ",";
        String joinStr;
        int strlen = strings.length;
        if (strlen > 0) {
            joinStr= strings[0];
            for (int i = 1; i < strlen; i++) {
                joinStr+=((strings[i] == null)||(strings[i].equals("null"))
                        ||(strings[i].isEmpty())?"":separator+strings[i]);
            }
            return joinStr;
        }
        return "";
    }

    /**
     * Posts the employee id, device id and OPR_TYPE "ACC_TYP" to Master/FetchMaster. Rows are
     * built from the reply's AccountTypeList.
     */
    private void loadAccountType() {
        setTitle("Account Type");
        pd = new ProgressDialog(this);
        pd.setMessage("loading");
        pd.show();
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        JSONObject jsonBody = new JSONObject();
        //assign values to the params
        try {
            jsonBody.put("EmpId", String.valueOf(sessionManager.getEmpID()));
            jsonBody.put("DeviceId", String.valueOf(sessionManager.getDeviceID()));
            jsonBody.put("OPR_TYPE", "ACC_TYP");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", jsonBody.toString());
        Log.d("url", AppConfig.URL_SERVER + "Master/FetchMaster");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, AppConfig.URL_SERVER + "Master/FetchMaster", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                try {
                    System.out.println("Response--->" + response);
                    arraylist.clear();
                    accountTypeList = new ArrayList<>();
                    // The same JSONObject.NULL check as the account-holder path: a JSON null list
                    // skips the build, and a missing key throws into the catch.
                    if (!response.get("AccountTypeList").equals(null)) {
                        JSONArray jsonArrayAccountType = response.getJSONArray("AccountTypeList");
                        for (int i = 0; i < jsonArrayAccountType.length(); i++) {
                            JSONObject accountTypeObject = jsonArrayAccountType.getJSONObject(i);
                            String accountTypeName =  accountTypeObject.getString("Name");
                            // Ids arrive as integers under "Id" and are stringified, and names
                            // come from "Name"; these rows use the two-argument ItemData form.
                            ItemData itemData = new ItemData(String.valueOf(accountTypeObject.getInt("Id")),accountTypeName);
                            arraylist.add(itemData);
                        }

                        mAdapter = new MyAdapter(arraylist,ListManagingActivity.this,ACCOUNT_TYPE_REQUEST_CODE);
                        recyclerView.setAdapter(mAdapter);
                    }
                } catch (Exception e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                Toast.makeText(getApplicationContext(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsonObjectRequest);
    }

    /**
     * Posts only OPR_TYPE "RTL", without employee or device ids, to Master/FetchMaster.
     */
    private void loadRelation() {
        setTitle("Relation");
        pd = new ProgressDialog(this);
        pd.setMessage("loading");
        pd.show();
        JSONObject jsonBody = new JSONObject();
        //assign values to the params
        try {
            jsonBody.put("OPR_TYPE", "RTL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", jsonBody.toString());
        Log.d("url", AppConfig.URL_SERVER + "Master/FetchMaster");

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, AppConfig.URL_SERVER + "Master/FetchMaster", jsonBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        if (commonFunctions.isAutenticate(response)) {
                            //inserting entity data into database
                            try {
                                // The reply is stored through insertMasterData under "RTL" before
                                // any rows are built. The separate inner try means a failure while
                                // building rows does not skip that save.
                                masterDBHelper.insertMasterData(response, "RTL");
                                try {
                                    arraylist.clear();
                                    //Master List
                                    if (!response.get("MasterList").equals(null)) {
                                        JSONArray jsonArrayRelation = response.getJSONArray("MasterList");
                                        for (int i = 0; i < jsonArrayRelation.length(); i++) {
                                            JSONObject relationObject = jsonArrayRelation.getJSONObject(i);
                                            // Here the id is read as a string, whereas the other
                                            // server loaders read it with getInt.
                                            String relationId = relationObject.getString("Id");
                                            String relationName =  relationObject.getString("Name");
                                            ItemData itemData = new ItemData(relationId,relationName);
                                            arraylist.add(itemData);

                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                Toast.makeText(getApplicationContext(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        // Add the request to the RequestQueue.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId() ) {
            // The action-bar up arrow closes the picker without choosing a row.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
