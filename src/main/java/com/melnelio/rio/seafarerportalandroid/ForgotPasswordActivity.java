/*
 * Lets the user request a password reset by email. The entered text is posted as the "Username"
 * field of a JSON body to the forgot-password endpoint through the app-wide Volley queue. A
 * progress dialog stays up until the reply or an error arrives. A successful reply may show the
 * server's message as a toast and then closes the screen. An error shows the app's no-internet
 * message and leaves the screen open so the user can retry.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    private Button btnSend;
    /**
     * Created once in onCreate and made non-cancelable, so the user cannot dismiss it while a
     * request is in flight; only hideDialog closes it.
     */
    private ProgressDialog pDialog;
    private EditText inputEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        btnSend = (Button) findViewById(R.id.btnSend);
        inputEmail = (EditText) findViewById(R.id.txtemail);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String strEmail = inputEmail.getText().toString();

                // Blank or whitespace-only input is rejected with a toast. The untrimmed text is
                // what gets sent, so surrounding spaces reach the server as typed.
                if (strEmail.trim().length()> 0) {
                    //send request to the server
                    pDialog.setMessage("Sending ...");
                    showDialog();

                    JSONObject jsonBody = new JSONObject();
                    try {
                        // If put fails, the exception is only printed and the request is still
                        // sent with an empty body.
                        jsonBody.put("Username", strEmail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    RequestQueue queue = AppController.getInstance().getRequestQueue();

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                            AppConfig.URL_FORGOT_PASSWORD, jsonBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The dialog is hidden before the reply is read, so it closes even
                                // if extracting the message throws.
                                hideDialog();

                                String response_msg = CommonFunctions.getCommonEntityMessage(response);

                                if (response_msg != "" ) {
                                    Toast.makeText(getApplicationContext(), response_msg, Toast.LENGTH_LONG).show();
                                }
                                // Any parsed reply ends the activity, whatever the message said;
                                // an exception thrown above skips this and keeps the screen open.
                                finish();
                            } catch (Exception e) {
                                // JSON error
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d("PANDA", "Error: " + error.getMessage());
                            Log.d("PANDA", error.toString());

                            // Every Volley failure (timeout, HTTP error status, no connection)
                            // lands here and gets the same no-internet toast.
                            hideDialog();
                            Toast.makeText(getApplicationContext(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();

                        }
                    });

                    // 250000 ms gives each attempt a 250-second timeout, combined with Volley's
                    // default retry count and backoff multiplier.
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    queue.add(jsonObjectRequest);

                } else  {
                    Toast.makeText(getApplicationContext(), "Please enter the email!", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * The isShowing guards let showDialog and hideDialog be called in any order or repeatedly
     * without error.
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
