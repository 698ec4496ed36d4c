/*
 * Decides at launch whether to show a sign-in form or go straight to HomeActivity, depending on
 * the stored session. On sign-in it posts the user name and password as JSON to the login
 * endpoint. A reply with TransactionStatus "Y" is unpacked in two steps: storeMasterData fills the
 * local lookup tables, then storeSession records the employee fields and finally the logged-in
 * flag. Any other status shows the server's message. A network error shows the no-internet text. A
 * modal progress dialog runs from the moment the request is queued until a reply or an error
 * arrives.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.CountryStateDBHelper;
import SQLiteHelper.MasterDBHelper;
import SQLiteHelper.SpinnerDBHelper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import helper.SessionManager;
import helper.Validation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Signed in already: straight on to HomeActivity. Otherwise user name and password
 * go to the server's login; a successful reply fills the session and the master tables.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Both fields are read in the login button's handler.
     */
    private EditText txtUserName, txtPassword;
    /**
     * Created non-cancelable, so the user cannot dismiss it while a request is in flight.
     */
    private ProgressDialog pDialog;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        // The return skips setContentView and the listeners, because this activity is finishing
        // and never shows.
        if (session.isLoggedIn()) {
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.login_activity);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        txtUserName = (EditText) findViewById(R.id.txtUserName);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        TextView txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkLogin runs only when both checks pass. The && stops at the first failing
                // check, so the password is not checked while the user name fails.
                if (Validation.hasText(txtUserName, getString(R.string.login_empty_username))
                        && Validation.hasText(txtPassword, getString(R.string.login_empty_password))) {
                    // The user name is trimmed but the password is sent exactly as typed, spaces
                    // included.
                    checkLogin(txtUserName.getText().toString().trim(), txtPassword.getText().toString());
                }
            }
        });

        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    private void checkLogin(String userName, String password) {
        JSONObject params = new JSONObject();
        try {
            params.put("Username", userName);
            params.put("Password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", params.toString());
        Log.d("url", AppConfig.URL_SERVER + AppConfig.LOGIN_PATH);

        JsonObjectRequest loginReq = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + AppConfig.LOGIN_PATH, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is hidden first, so it closes whether the reply succeeds,
                        // fails or cannot be parsed.
                        hideDialog();
                        try {
                            JSONObject commonEntity = response.getJSONObject("CommonEntity");
                            // Only "Y" counts as success. For example, "N" shows the server's
                            // Message text and leaves the user on the form.
                            if (commonEntity.getString("TransactionStatus").equals("Y")) {
                                // The master tables are written before the session. Because the
                                // login flag is set last, a JSONException part way through leaves
                                // the user logged out, and the next launch shows the form again.
                                storeMasterData(response);
                                storeSession(response.getJSONObject("EmployeeEntity"));
                                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                                // Finishing removes the login screen, so Back from HomeActivity
                                // does not return to it.
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), commonEntity.getString("Message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                hideDialog();
                Toast.makeText(getApplicationContext(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });
        // The timeout is 250000 ms (250 s) and the retry count is zero, so the login POST is sent
        // only once even on a slow network.
        loginReq.setRetryPolicy(new DefaultRetryPolicy(250000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The dialog appears only when addToRequestQueue returns true. On false the same
        // no-internet text is shown immediately and nothing is sent.
        if (AppController.getInstance().addToRequestQueue(loginReq)) {
            pDialog.setMessage(getString(R.string.login_signing_in));
            showDialog();
        } else {
            Toast.makeText(getApplicationContext(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The login flag is set last, once everything else is stored.
     */
    private void storeSession(JSONObject employee) throws JSONException {
        session.setEmpID(employee.getString("EmpId"));
        session.setDeviceID(employee.getString("DeviceId"));
        session.setProfileStatus(employee.getString("ProfileStatus"));
        // Only the exact string "Y" counts as on board. Any other value, including lowercase "y",
        // stores false.
        session.setIsOnBoard(employee.getString("IsOnBoard").equals("Y"));
        session.setExpenseTag(employee.getString("ExpenseTag"));
        // getInt throws if MaxAttachmentSize cannot be read as a number, and that happens before
        // setLogin is reached.
        session.setMaxAttachmentSize(employee.getInt("MaxAttachmentSize"));
        session.setDefCurrency(employee.getString("DefaultCurrency"));
        session.setLogin(true);
    }

    /**
     * Features, master lists ({"Type", "MasterList"} each), currencies, expense categories,
     * vessels and countries of the login reply.
     */
    private void storeMasterData(JSONObject response) throws JSONException {
        MasterDBHelper masterDBHelper = new MasterDBHelper(this);
        masterDBHelper.insertFeatures(response.getJSONArray("FeatureList"));
        JSONArray masterData = response.getJSONArray("MasterData");
        for (int i = 0; i < masterData.length(); i++) {
            JSONObject master = masterData.getJSONObject(i);
            // Each MasterData entry is stored under its own Type value, so one loop handles every
            // master list the server sends.
            masterDBHelper.insertMasterData(master, master.getString("Type"));
        }
        SpinnerDBHelper spinnerDBHelper = new SpinnerDBHelper(this);
        // The three lists go into the same helper, told apart by the tags CUR, CAT and VSL.
        spinnerDBHelper.insertSpinnerData(response.getJSONArray("CurrencyList"), "CUR");
        spinnerDBHelper.insertSpinnerData(response.getJSONArray("CategoryList"), "CAT");
        spinnerDBHelper.insertSpinnerData(response.getJSONArray("VesselList"), "VSL");
        new CountryStateDBHelper(this).insertCountryState(response.getJSONArray("CountryList"), "Country");
    }

    /**
     * The guard keeps a second queued request from calling show on a dialog that is already
     * visible.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
