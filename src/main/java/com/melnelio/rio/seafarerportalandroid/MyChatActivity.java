/*
 * Shows the message thread with one contact, identified by the Id extra, and lets the user post
 * new messages. fetchChatData reads pages and saveChatData sends messages, both through Volley. A
 * successful reply goes to setChatData, which stores it through MyChatDBHelper, and getSQLite then
 * rebuilds the ListView from the local table, so the list always reflects stored rows rather than
 * the raw reply. A failed fetch falls back to getSQLite, showing whatever was stored earlier. The
 * pageNo field, read by setChatData and getSQLite and changed by the scroll and refresh listeners,
 * tracks which page was last requested.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.MasterDBHelper;
import SQLiteHelper.MyChatDBHelper;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MyChatActivity extends AppCompatActivity {

    /**
     * Non-cancelable blocking dialog; opened only through showDialog and closed only through
     * hideDialog.
     */
    private ProgressDialog pDialog;
    private ArrayList<MyChatsModel> chatsItems;
    private MyChatsAdapter adapter;
    private CommonFunctions objCommon;
    private ListView mchatsList;
    EditText txtMessage;

    private SessionManager session;
    private SwipeRefreshLayout swipeContainer;
    private String name;
    private String role;
    /**
     * id is the contact's id from the extras; it is sent as "Id" when fetching and as "ToUserId"
     * when saving.
     */
    private View loadMore; int id;
    int pageNo = 0;
    /**
     * Sent as "Rows" with every fetch, next to pageNo as "Offset".
     */
    int recordsPerPage = 20;
    private long notificationDate = 0;
    /**
     * Set by setFocusToMessage; cleared again at the end of onCreate.
     */
    private String ChatID = "";
    MasterDBHelper masterDBHelper;
    /**
     * Chosen again on every send, so a change of the feature flag applies from the next message.
     */
    String insertChatURL;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mychats);
        setTitle(name+","+ role);
        objCommon = new CommonFunctions(getApplicationContext());

        // get Session
        session = new SessionManager(this);

        pDialog = new ProgressDialog(this);
        masterDBHelper=new MasterDBHelper(this);

        // Progress dialog
        pDialog.setCancelable(false);

        ActionBar ab = getSupportActionBar();
        if (session.getIsOnBoard()) {
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.theme_onboard)));
        } else {
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_primary)));
        }

        mchatsList = (ListView) findViewById(R.id.list_view_messages);
        pageNo = 0;

        // creating footer to add into listview
        LayoutInflater inflaterFooter = (LayoutInflater) getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Footer shown while an older page is loading; the scroll listener adds it and getSQLite
        // removes it after each reload.
        loadMore = inflaterFooter.inflate(R.layout.load_more, null, false);

        // The launching Intent must carry extras, because b is dereferenced without a check.
        Bundle b = getIntent().getExtras();

        // Get Id from bundle
        id = b.getInt("Id");
        name=b.getString("Name");
        role=b.getString("Role");
        boolean fromNotification=b.getBoolean("fromNotification");
        if(fromNotification)
            notificationDate=b.getLong("notificationDate");

        // Get todays chat data
        fetchChatData(true,pageNo, true);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the field makes the reload count as page 0, so setChatData leaves the
                // helper's isDelete flag alone and getSQLite does not restore a scroll position.
                pageNo = 0;
                // Get todays chat data
                mchatsList.removeHeaderView(loadMore);

				fetchChatData(true,pageNo, true);
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        TextView txtSend = (TextView) findViewById(R.id.txtSend);
        txtMessage = (EditText) findViewById(R.id.txtMessage);

        txtSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A message is sent only when its trimmed text is non-empty, but the untrimmed
                // text is what goes out; the field is cleared right after queuing, before the
                // server answers.
                if (!txtMessage.getText().toString().trim().equals(null) &&
                        !txtMessage.getText().toString().trim().equals("")
                        && !txtMessage.getText().toString().trim().isEmpty()) {
                    // Calling chat api
                    saveChatData(txtMessage.getText().toString());
                    txtMessage.setText("");
                }

            }
        });

        ChatID = "";

        /**
         * Creating on scroll listener
         * */
        mchatsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstVisibleItem = view.getFirstVisiblePosition();

                // scrolled to the top - so lets call for our api...
                if (firstVisibleItem == 0 && CommonFunctions.getRemainder(mchatsList.getCount())) {
                    mchatsList.addFooterView(loadMore);
                    // The field is incremented first because setChatData() and getSQLite() read
                    // the field, not the parameter.
                    pageNo += 1;
                    fetchChatData(false,pageNo, false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.notification:
                // Opens the keyboard on the message field with the hint "Chat to Crew Officer" and
                // an empty chat id.
                setFocusToMessage("Crew Officer", "");
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * recipientName is only used in the hint. chatId is stored in ChatID, and the hint is applied
     * only if the field actually takes focus.
     */
    public void setFocusToMessage(String recipientName, String chatId) {
        txtMessage.setText("");
        if (txtMessage.requestFocus()) {
            txtMessage.setHint("Chat to " + recipientName);
            ChatID = chatId;
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(txtMessage, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the title is set to the contact name alone.
        setTitle(name);
    }

    /**
     * Function for calling chat api and inserting in sqlite
     */
    private void saveChatData(final String messageParam) {

        pDialog.setMessage("Saving..");
        showDialog();

        JSONObject jsonParams = new JSONObject();
        try {
            // Every value is sent as a string, including the numeric ids.
            jsonParams.put("EmpId", String.valueOf(session.getEmpID()));
            jsonParams.put("Message", messageParam);
            jsonParams.put("DeviceId", String.valueOf(session.getDeviceID()));
            jsonParams.put("ToUserId", String.valueOf(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ex array", jsonParams.toString());

        // The feature flag picks between the two save endpoints defined in MyChatsContract.
        if (masterDBHelper.fetchFeature("SF_CHAT_NOTFY_ENABLE")) {
            insertChatURL = MyChatsContract.MyChats.CHAT_SAVE_NEW_METHOD;
        } else {
            insertChatURL = MyChatsContract.MyChats.CHAT_SAVE_OLD_METHOD;
        }

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, AppConfig.URL_SERVER + insertChatURL, jsonParams,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Passes isDelete true, so the reply is stored the same way as a
                            // first-page fetch and the list is rebuilt from the table.
                            setChatData(response, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        hideDialog(false);
                        objCommon.isAutenticate(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                // On a failed send only a toast appears; the list is not reloaded and the already
                // cleared text is not restored.
                hideDialog(false);
                Toast.makeText(getApplicationContext(),
                        AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });
        // Each attempt may wait up to 250000 ms (250 seconds), with Volley's default retry count
        // and backoff.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

    /**
     * Function for calling chat api and inserting in sqlite
     */
    private void fetchChatData(final boolean isSwipe, final int pageNo, final boolean isDelete) {

        // The blocking dialog is used only for a non-swipe first page; a swipe has its own spinner
        // and later pages show the footer instead.
        if (pageNo == 0 && !isSwipe) {
            pDialog.setMessage("Loading..");
            showDialog();
        }

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("EmpId", String.valueOf(session.getEmpID()));
            jsonParams.put("OPR_TYPE", "MSG");
            jsonParams.put("Id", String.valueOf(id));
            // Offset carries the page number itself: the third page sends Offset "2" with Rows
            // "20".
            jsonParams.put("Offset", String.valueOf(pageNo));
            jsonParams.put("Rows", String.valueOf(recordsPerPage));
            jsonParams.put("DeviceId", String.valueOf(session.getDeviceID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("params ", jsonParams.toString());
        Log.d("url ", AppConfig.URL_SERVER + MyChatsContract.MyChats.CHAT_METHOD);
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, AppConfig.URL_SERVER + MyChatsContract.MyChats.CHAT_METHOD, jsonParams,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Inside this listener pageNo is the captured parameter, while
                            // setChatData and getSQLite read the field of the same name.
                            setChatData(response, isDelete);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only a first-page load closes the dialog or the refresh spinner.
                        if (pageNo == 0) {
                            hideDialog(isSwipe);
                        }
                        objCommon.isAutenticate(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                // The error path still rebuilds the list from stored rows, so earlier messages
                // stay visible without a connection and the footer is removed.
                getSQLite();
                if (pageNo == 0) {
                    hideDialog(isSwipe);
                }
                Toast.makeText(getApplicationContext(),
                        AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

    private void setChatData(JSONObject response, boolean isDelete) {
        try {
            MyChatDBHelper sqlHelper = new MyChatDBHelper(getApplicationContext());
            // This reads the field, so on every page after the first the helper's isDelete flag is
            // cleared before the reply is stored.
            if (pageNo > 0) {
                sqlHelper.isDelete = false;
            }
            sqlHelper.setMyChatSQLite(response, getApplicationContext(), isDelete);
            getSQLite();
        } catch (Exception e) {
            // Any failure is printed and swallowed; getSQLite is then skipped and the footer stays
            // until the next reload.
            e.printStackTrace();
        }
    }

    /**
     * Reading SqLite and load data into adapter
     */
    private void getSQLite() {
        MyChatDBHelper sqlHelper = new MyChatDBHelper(getApplicationContext());
        SQLiteDatabase db = sqlHelper.getReadableDatabase();

        // Rows with an empty chat id are left out; in SQLite a NULL chat id also fails the "<> ?"
        // test, so those rows are left out too.
        final String selection = MyChatsContract.MyChats.COLUMN_NAME_CHAT_ID + " <> ? ";
        final String[] selectionArgs = {""};
        Cursor cursor = db.query(
                MyChatsContract.MyChats.TABLE_NAME,
                new String[]{
                        MyChatsContract.MyChats._ID,
                        MyChatsContract.MyChats.COLUMN_NAME_CHAT_ID,
                        MyChatsContract.MyChats.COLUMN_NAME_USER,
                        MyChatsContract.MyChats.COLUMN_NAME_MESSAGE,
                        MyChatsContract.MyChats.COLUMN_NAME_CHAT_CREATED_ON,
                        MyChatsContract.MyChats.COLUMN_NAME_IS_MOBILE
                },
                selection,
                selectionArgs,
                null,
                null,
                MyChatsContract.MyChats._ID + " DESC"
        );
        cursor.moveToFirst();
        // The list is rebuilt from scratch on each call and covers the whole table, not only the
        // latest page.
        chatsItems = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                chatsItems.add(new MyChatsModel(
                        cursor.getString(cursor.getColumnIndexOrThrow(MyChatsContract.MyChats.COLUMN_NAME_CHAT_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MyChatsContract.MyChats.COLUMN_NAME_USER)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MyChatsContract.MyChats.COLUMN_NAME_MESSAGE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MyChatsContract.MyChats.COLUMN_NAME_CHAT_CREATED_ON)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MyChatsContract.MyChats.COLUMN_NAME_IS_MOBILE))
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();

        adapter = new MyChatsAdapter(getApplicationContext(), chatsItems);
        mchatsList.setAdapter(adapter);
        mchatsList.removeFooterView(loadMore);
        // Read after the adapter swap; on later pages the row one past it is put at the top, so a
        // reading of 0 scrolls row 1 to the top.
        int index = mchatsList.getFirstVisiblePosition();
        index=index+1;
        mchatsList.setAdapter(adapter);
        if (pageNo > 0)
            mchatsList.setSelectionFromTop(index, 0);
    }

    private void showDialog() {
        // The guards keep the dialog from being shown twice or dismissed when it is not open.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog(boolean isSwipe) {
        // Only loads started by a swipe stop the refresh spinner.
        if (isSwipe)
            swipeContainer.setRefreshing(false);
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
