/*
 * Hosts the signed-in screens in one activity. A drawer list built from a string array decides
 * which fragment fills the content frame. Each tap goes through displayView, which maps the tapped
 * position to a page, swaps the fragment and closes the drawer. The ActionBarDrawerToggle ties the
 * action bar's home button to the drawer and has to be kept in sync across the activity lifecycle.
 * Signing out clears the session and restarts at LoginActivity as a fresh task.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import helper.SessionManager;

/**
 * The signed-in home: a drawer listing nav_drawer_items; picking one replaces the content frame
 * with that page's fragment (item 8 signs out). Opens on Notifications.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Shared by onCreate and displayView, which closes this drawer after each page change.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Draws the drawer icon in the action bar and opens or closes the drawer when the icon is
     * tapped.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        // displayView picks the page by position alone, so reordering nav_drawer_items changes
        // which page each entry opens.
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item,
                getResources().getStringArray(R.array.nav_drawer_items)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                displayView(position);
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.home_drawer_open, R.string.home_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Only on first creation. After a rotation the fragment manager restores the page that was
        // showing, and calling displayView again would replace it with Notifications.
        if (savedInstanceState == null) {
            displayView(0);
        }
    }

    /**
     * Shows the page of drawer item position.
     */
    private void displayView(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new NotificationsFragment();
                break;
            case 1:
                fragment = new ExpenseFragment();
                break;
            case 2:
                fragment = new TrainingFragment();
                break;
            case 3:
                fragment = new DownloadsFragment();
                break;
            case 4:
                fragment = new SettingsFragment();
                break;
            case 5:
                fragment = new PayslipFragment();
                break;
            case 6:
                fragment = new AllotmentFragment();
                // AllotmentFragment is told it was opened from the drawer, not from a
                // notification.
                Bundle arguments = new Bundle();
                arguments.putBoolean("fromNotification", false);
                fragment.setArguments(arguments);
                break;
            case 7:
                fragment = new WithdrawalFragment();
                break;
            case 8:
                // Returns before the transaction, so no fragment replaces the page and the drawer
                // item is not checked.
                logout();
                return;
            case 9:
                fragment = new DocumentsFragment();
                break;
            case 10:
                fragment = new ChatContactFragment();
                break;
            default:
                // Any position without a page leaves the current page untouched.
                return;
        }
        // replace removes whatever is in frame_container. With no back-stack entry, Back leaves
        // the activity instead of stepping through earlier pages.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    private void logout() {
        // Clearing the session first means LoginActivity's isLoggedIn check fails, so it shows the
        // form instead of sending the user straight back here.
        new SessionManager(this).clearSession();
        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back on the login screen
        // cannot return to this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore so the icon matches whether the drawer is actually open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon; any other menu items fall through to the
        // default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
