package com.melnelio.rio.seafarerportalandroid;

import android.support.v7.app.AppCompatActivity;

/**
 * Named by AllotmentFragment only as a class literal: with SF_SWIFTCODE_ENABLE on, allotments
 * are fetched from Allotment/AllotmentFetchMobileBSMSwiftCode. No caller uses any member.
 */
public class BSMAddBeneficiary extends AppCompatActivity {
}
