/*
 * Each tap is routed by onClick to one of three actions. The account holder and currency pickers
 * hand back an id and a display text through onActivityResult. The id goes into beneficiaryId or
 * currencyId, and the text is shown in the field. The month pickers store a Calendar fixed to day
 * 1 and show it as "MMMM yyyy". saveAllotment then turns these stored ids and Calendars, not the
 * visible texts, into a ControlEntity and Allotment JSON body and posts it on the app's shared
 * Volley queue. A non-cancelable progress dialog blocks input until the reply or error arrives.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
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
import helper.Validation;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds one allotment: account holder and currency are picked with ListManagingActivity, the amount
 * is typed, and the from and to months are picked. Save posts Allotment/Allotment with operation
 * INS; on success the screen closes and AllotmentFragment reloads in onResume.
 */
public class AddAllotment extends AppCompatActivity implements View.OnClickListener {
    /**
     * These request codes are sent to ListManagingActivity and come back as the result code; they
     * must stay different from each other.
     */
    int ACCOUNT_HOLDER_REQUEST_CODE = 4002;
    int CURRENCY_REQUEST_CODE = 4003;
    private EditText edtBeneficiary, edtCurrency, edtFromMonth, edtToMonth;
    private CustomEditText edtAmount;
    private Button btnSave;
    private ProgressDialog pDialog;
    private SessionManager session;
    private CommonFunctions objCommon;
    /**
     * Read only to choose the title; it is null when the launcher passes no "RemittanceModel"
     * extra.
     */
    RemittancesModel remittancesModel;
    /**
     * Empty until a list pick returns; validData checks the visible text, not these ids.
     */
    private String beneficiaryId = "", currencyId = "";
    // Day 1 of the picked months; null until picked.
    private Calendar fromMonth, toMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_allotment);
        session = new SessionManager(AddAllotment.this);
        objCommon = new CommonFunctions(AddAllotment.this);
        pDialog = new ProgressDialog(AddAllotment.this);
        pDialog.setCancelable(false);
        ActionBar actionBar = getSupportActionBar();
        // The action bar colour follows the session's on-board flag.
        if (session.getIsOnBoard())
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.theme_onboard)));
        else
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_primary)));
        actionBar.setDisplayHomeAsUpEnabled(true);

        remittancesModel = (RemittancesModel) getIntent().getSerializableExtra("RemittanceModel");
        // The add title is set only for the "INSERT" operation; otherwise the screen keeps the
        // title it already has.
        if (remittancesModel != null && "INSERT".equals(remittancesModel.getOperation()))
            setTitle(R.string.allot_add_title);

        edtBeneficiary = (EditText) findViewById(R.id.edtBeneficiary);
        edtCurrency = (EditText) findViewById(R.id.edtCurrency);
        edtAmount = (CustomEditText) findViewById(R.id.edtAmount);
        edtFromMonth = (EditText) findViewById(R.id.edtFromMonth);
        edtToMonth = (EditText) findViewById(R.id.edtToMonth);
        btnSave = (Button) findViewById(R.id.btnSave);

        edtBeneficiary.setOnClickListener(this);
        edtCurrency.setOnClickListener(this);
        edtFromMonth.setOnClickListener(this);
        edtToMonth.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        // Back on the amount's keyboard: close the keyboard and leave the field.
        edtAmount.setHandleDismissingKeyboard(new CustomEditText.handleDismissingKeyboard() {
            @Override
            public void dismissKeyboard() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtAmount.getWindowToken(), 0);
                edtAmount.clearFocus();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == edtBeneficiary) {
            // The same code is passed as the request code and as an extra, so the list screen
            // knows which list to show.
            pickFromList(ACCOUNT_HOLDER_REQUEST_CODE);
        } else if (v == edtCurrency) {
            pickFromList(CURRENCY_REQUEST_CODE);
        } else if (v == edtFromMonth || v == edtToMonth) {
            pickMonth((EditText) v);
        } else if (v == btnSave) {
            saveAllotment();
        }
    }

    private void pickFromList(int requestCode) {
        Intent intent = new Intent(AddAllotment.this, ListManagingActivity.class);
        intent.putExtra("REQUEST_CODE", requestCode);
        startActivityForResult(intent, requestCode);
    }

    /**
     * ListManagingActivity's MyAdapter answers with the request code as the result code, the
     * picked title in "value" and its id in "id". Back answers RESULT_CANCELED without data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick sends no data, and the field keeps its earlier choice.
        if (data == null)
            return;
        // Matching the result code, not the request code, relies on the list screen echoing it
        // back.
        if (resultCode == ACCOUNT_HOLDER_REQUEST_CODE) {
            beneficiaryId = data.getStringExtra("id");
            edtBeneficiary.setText(data.getStringExtra("value"));
            // Clears any error left by an earlier failed save.
            edtBeneficiary.setError(null);
        } else if (resultCode == CURRENCY_REQUEST_CODE) {
            currencyId = data.getStringExtra("id");
            edtCurrency.setText(data.getStringExtra("value"));
            edtCurrency.setError(null);
        }
    }

    private void pickMonth(final EditText field) {
        // The picker opens on the month picked before, or on today when none has been picked.
        Calendar shown = field == edtFromMonth ? fromMonth : toMonth;
        if (shown == null)
            shown = Calendar.getInstance();
        new DatePickerDialog(AddAllotment.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // clear() zeroes the time fields, so the stored Calendar is midnight on day 1
                // whatever day was tapped.
                picked.clear();
                picked.set(year, month, 1);
                if (field == edtFromMonth)
                    fromMonth = picked;
                else
                    toMonth = picked;
                field.setText(new SimpleDateFormat("MMMM yyyy").format(picked.getTime()));
                field.setError(null);
            }
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Stops at the first empty field, in form order, and shows that field's error message.
     */
    private boolean validData() {
        if (!Validation.hasText(edtBeneficiary, getString(R.string.allot_validate_beneficiary))) {
            return false;
        } else if (!Validation.hasText(edtCurrency, getString(R.string.currency_validation))) {
            return false;
        } else if (!Validation.hasText(edtAmount, getString(R.string.noAmount))) {
            return false;
        } else if (!Validation.hasText(edtFromMonth, getString(R.string.allot_validate_from))) {
            return false;
        } else if (!Validation.hasText(edtToMonth, getString(R.string.allot_validate_to))) {
            return false;
        }
        return true;
    }

    /**
     * Uses fromMonth and toMonth directly; validData's checks on the two month fields come first.
     */
    private void saveAllotment() {
        if (!validData())
            return;
        pDialog.setMessage("Saving..");
        showDialog();
        // Periods are sent as yyyyMMdd. The from month keeps day 1, and the to month is moved to
        // its last day.
        SimpleDateFormat period = new SimpleDateFormat("yyyyMMdd");
        Calendar lastDay = (Calendar) toMonth.clone();
        // getActualMaximum gives the real month length: picking June sends day 30, and February
        // sends 28 or 29 depending on the year.
        lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));

        JSONObject params = new JSONObject();
        JSONArray ControlEntity = new JSONArray();
        JSONObject ceObjOne = new JSONObject();
        try {
            ceObjOne.put("OPR_TYPE", "INS");
            // UserId and EmpId both carry the session employee id; the other control fields go as
            // empty strings.
            ceObjOne.put("UserId", String.valueOf(session.getEmpID()));
            ceObjOne.put("Company_Id", "");
            ceObjOne.put("Application_Id", "");
            ceObjOne.put("VESSEL_ID", "");
            ceObjOne.put("VESSEL_OBJECT_ID", "");
            ceObjOne.put("VESSEL_USER", "");
            ceObjOne.put("PERIOD", "");
            ceObjOne.put("ACCRUED_WAGE_PROCESS_REQUIRED_STATUS", "");
            ceObjOne.put("EmpId", String.valueOf(session.getEmpID()));
            ceObjOne.put("DeviceId", String.valueOf(session.getDeviceID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ControlEntity.put(ceObjOne);
        JSONArray Allotment = new JSONArray();
        JSONObject alotObjOne = new JSONObject();
        try {
            // ID "0" with OPERATION_TYPE INS marks a new record.
            alotObjOne.put("ID", "0");
            alotObjOne.put("OPERATION_TYPE", "INS");
            alotObjOne.put("EMP_ID", String.valueOf(session.getEmpID()));
            alotObjOne.put("BANK_ACCOUNT_ID", beneficiaryId);
            alotObjOne.put("TOUR_ID", "");
            alotObjOne.put("REFERENCE_NO", "");
            alotObjOne.put("VESSEL_ID", "");
            alotObjOne.put("VESSEL_OBJECT_ID", "");
            // The amount is sent as the typed text, with no number parsing here.
            alotObjOne.put("AMOUNT", edtAmount.getText().toString());
            alotObjOne.put("CURRENCY_ID", currencyId);
            alotObjOne.put("FROM_PERIOD", period.format(fromMonth.getTime()));
            alotObjOne.put("ALLOTMENT_TYPE", "");
            alotObjOne.put("VESSEL_APPROVED", "");
            alotObjOne.put("MODIFIED_BY_ID", String.valueOf(session.getEmpID()));
            alotObjOne.put("MODIFIED_ON", "");
            alotObjOne.put("TO_PERIOD", period.format(lastDay.getTime()));
            alotObjOne.put("SENDERS_BANK_ACCOUNT_ID", "");
            alotObjOne.put("VESSEL_APPROVED_ON", "");
            alotObjOne.put("PHI_ALLOTMENT", "");
            // The payment currency is set to the same currency as the allotment.
            alotObjOne.put("PAYMENT_CURRENCY_ID", currencyId);
            alotObjOne.put("BATCH_NO", "");
            alotObjOne.put("CARD_NO", "");
            alotObjOne.put("REMARKS", "");
            alotObjOne.put("DOB", "");
            alotObjOne.put("TYPE_OF_SALARY", "");
            alotObjOne.put("CONFIDENTIAL", "");
            alotObjOne.put("CONTRACT_PROFILE_ID", "");
            alotObjOne.put("TRANSACTION_DATE", "");
            alotObjOne.put("OVERRIDE_CHARGE", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Allotment.put(alotObjOne);
        try {
            params.put("ControlEntity", ControlEntity);
            params.put("Allotment", Allotment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", params.toString());
        Log.d("url", AppConfig.URL_SERVER + "Allotment/Allotment");
        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        // The request goes on the shared application queue, so it can still complete after this
        // screen has closed.
        JsonObjectRequest jsonreq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_SERVER + "Allotment/Allotment", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideDialog();
                try {
                    // The screen closes only when isAutenticate accepts the reply; otherwise it
                    // stays open with the form filled.
                    if (objCommon.isAutenticate(response)) {
                        Toast.makeText(getApplicationContext(), R.string.allot_saved, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                hideDialog();
                // Every Volley error, including timeouts and server errors, shows the same
                // no-internet message.
                Toast.makeText(getApplicationContext(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });
        // The timeout is 250 000 ms (250 s) per attempt, with Volley's default retry count and
        // backoff.
        jsonreq.setRetryPolicy(new DefaultRetryPolicy(250000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonreq);
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes the screen, so nothing is saved.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
