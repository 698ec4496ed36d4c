package com.melnelio.rio.seafarerportalandroid;

import android.support.v7.app.AppCompatActivity;

/**
 * Named by AllotmentFragment only as a class literal (the feature switch that picks the fetch
 * URL); no caller uses any member.
 */
public class AddBeneficiary extends AppCompatActivity {
}
