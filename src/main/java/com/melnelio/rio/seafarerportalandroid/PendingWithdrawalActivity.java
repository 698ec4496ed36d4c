/*
 * Shows one withdrawal request read-only: the current balance with its date and currency, and the
 * request's amount, date, status and both remarks, all taken from the launching intent's extras.
 * The WithdrawalModel arrives as a parcelable. The status label is coloured by its status code,
 * and both remark fields are filled and then disabled. The home button and the back key each just
 * finish the activity.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class PendingWithdrawalActivity extends AppCompatActivity {
    View balanceLayout;
    TextView txtCurrentBalance, txtDate, txtRequestedAmount, txtRequestedOn, txtCurrencyCode, txtStatus;
    String currentBalance, currentBalanceDate, currencyCode;
    WithdrawalModel withdrawalModel;
    EditText edtRemarksToOffice, edtOfficeRemarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_withdrawal);
        // Keeps the keyboard hidden on entry, since the only edit fields are disabled below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        balanceLayout = findViewById(R.id.balanceLayout);
        txtCurrentBalance = (TextView) balanceLayout.findViewById(R.id.txtCurrentBalance);
        txtDate = (TextView) balanceLayout.findViewById(R.id.txtDate);
        txtCurrencyCode = (TextView) balanceLayout.findViewById(R.id.txtCurrencyCode);
        txtRequestedAmount = (TextView) findViewById(R.id.txtRequestedAmount);
        txtRequestedOn = (TextView) findViewById(R.id.txtRequestedOn);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        edtRemarksToOffice = (EditText) findViewById(R.id.edtRemarksToOffice);
        edtOfficeRemarks = (EditText) findViewById(R.id.edtOfficeRemarks);

        Bundle extras = getIntent().getExtras();
        // Any exception while reading the extras is ignored, which leaves the affected fields
        // null.
        try {
            currentBalance = extras.getString("CurrentBalance");
            currentBalanceDate = extras.getString("CurrentBalanceDate");
            withdrawalModel = extras.getParcelable("WithdrawalModel");
            currencyCode = extras.getString("CurrencyCode");
        } catch (Exception ex) {
        }

        txtCurrencyCode.setText(currencyCode);
        txtCurrentBalance.setText(currentBalance);
        txtDate.setText(currentBalanceDate);

        // Requires withdrawalModel to have been supplied, as its getters are called directly.
        txtRequestedAmount.setText(withdrawalModel.getRequestedAmount());
        txtRequestedOn.setText(withdrawalModel.getRequestedOn());
        txtStatus.setText(withdrawalModel.getStatusName());
        edtRemarksToOffice.setText(withdrawalModel.getRemarkToOffice());
        edtOfficeRemarks.setText(withdrawalModel.getOfficeRemarks());

        setTextColor();
        // Disabled after the text is set, so the remarks show but cannot be edited.
        edtRemarksToOffice.setEnabled(false);
        edtOfficeRemarks.setEnabled(false);
    }

    /**
     * Status PND gets the pending colours, and every other status code gets the review colours.
     * The status view's background must be a GradientDrawable or the cast throws; its fill colour
     * is changed in place.
     */
    private void setTextColor() {
        if (withdrawalModel.getStatus().equals("PND")) {
            txtStatus.setTextColor(getResources().getColor(R.color.pending_text));
            GradientDrawable drawable = (GradientDrawable) txtStatus.getBackground();
            drawable.setColor(getResources().getColor(R.color.pending_bg));
        } else {
            txtStatus.setTextColor(getResources().getColor(R.color.review_text));
            GradientDrawable drawable = (GradientDrawable) txtStatus.getBackground();
            drawable.setColor(getResources().getColor(R.color.on_review_bg));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up button closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event finishes the activity; repeats from a held key, and all other
        // keys, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
