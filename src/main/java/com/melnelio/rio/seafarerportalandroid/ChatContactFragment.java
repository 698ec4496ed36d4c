/*
 * Shows the signed-in employee's chat partners in two lists, split by each record's IsFpo flag.
 * fetchChatContacts posts the employee and device ids to the Chat/FetchContactList endpoint. On
 * success it passes the response to MyChatDBHelper.InsertChatContacts, and setContactsAndUserList
 * splits the returned list between lstContacts ("Y") and lstUsers (any other value). The fetch
 * runs when the view is created, on every resume and on swipe-to-refresh. Tapping a row in either
 * list opens MyChatActivity with that row's id, name and a role string from the adapter.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.MyChatDBHelper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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

public class ChatContactFragment extends Fragment {

    ListView lstUsers, lstContacts;
    TextView txtContacts, txtUsers;
    LinearLayout actionBar;
    String name;
    MyChatDBHelper myChatDBHelper;
    /**
     * Full list from the last successful response; it is replaced on every fetch, and both split
     * lists are rebuilt from it.
     */
    ArrayList<ChatContactsModel> ContactsUsersList;
    ArrayList<ChatContactsModel> chatContactsList;
    ArrayList<ChatContactsModel> chatUsersList;
    SessionManager sessionManager;
    SwipeRefreshLayout swipeContainer;
    ProgressDialog progressDialog;
    ChatContactAdapter chatContactAdapter;
    private View noDataFound;
    /**
     * Row colours loaded once from resources and handed to both adapters.
     */
    int[] androidColors;
    /**
     * The list's original divider, kept so it can be put back after an empty response has set both
     * dividers to null.
     */
    Drawable divider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.chat_contact_fragment, container, false);

        lstUsers = (ListView) view.findViewById(R.id.lstUsers);
        lstContacts = (ListView) view.findViewById(R.id.lstContacts);
        txtContacts = (TextView) view.findViewById(R.id.txtContacts);
        txtUsers = (TextView) view.findViewById(R.id.txtUsers);
        divider = lstContacts.getDivider();

        androidColors = getResources().getIntArray(R.array.androidcolors);

        LayoutInflater inflater1 = (LayoutInflater) getActivity()
                .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be added as a header view of lstContacts when
        // nothing comes back; its action bar is hidden there.
        noDataFound = inflater1.inflate(R.layout.no_data, null, false);
        actionBar = (LinearLayout) noDataFound.findViewById(R.id.actionBar);
        actionBar.setVisibility(View.GONE);

        sessionManager = new SessionManager(getActivity());
        progressDialog = new ProgressDialog(getActivity());

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // On a pull-to-refresh the swipe spinner is already running, so fetchChatContacts skips
        // the progress dialog.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchChatContacts();
            }
        });


        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // First load; onResume calls fetchChatContacts again.
        fetchChatContacts();

        //Item on click
        lstContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When both lists are empty, the only row in lstContacts is the no-data header,
                // and this size check makes a tap on it do nothing.
                if(chatContactsList.size()>0){
                    ChatContactsModel chatContactsModel = (ChatContactsModel)parent.getAdapter().getItem(position);
                    moveToMyChatActivity(chatContactsModel);
                }
            }
        });

        //Item on click
        lstUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // lstUsers never gets a header, so the position maps straight to the adapter item.
                if(chatUsersList.size()>0) {
                    ChatContactsModel chatContactsModel = (ChatContactsModel) parent.getAdapter().getItem(position);
                    moveToMyChatActivity(chatContactsModel);
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((HomeActivity) getActivity()).setTitle(getResources().getStringArray(R.array.nav_drawer_items)[10]);
        // Refetches on every resume, so coming back from MyChatActivity shows the current list;
        // the title just set is entry 10 of nav_drawer_items.
        fetchChatContacts();
    }

    private void moveToMyChatActivity(ChatContactsModel chatContactsModel) {
        Intent myChatIntent = new Intent(getActivity(), MyChatActivity.class);
        myChatIntent.putExtra("Id",chatContactsModel.getId());
        myChatIntent.putExtra("Name",chatContactsModel.getName());
        // chatContactAdapter refers to the adapter built last, the one for lstUsers, even when the
        // tapped row is in lstContacts.
        myChatIntent.putExtra("Role",chatContactAdapter.getCharacters(chatContactsModel.getName()));
        startActivity(myChatIntent);
    }

    private void fetchChatContacts() {
        // The modal dialog appears only when the swipe spinner is not already showing progress.
        if (!swipeContainer.isRefreshing()) {
            progressDialog.setMessage("Loading..");
            CommonFunctions.showDialog(progressDialog);
        }
        JSONObject params = new JSONObject();
        try {
            // A JSONException here is only logged, and the request is still sent with whatever
            // fields were set.
            params.put("EmpId", String.valueOf(sessionManager.getEmpID()));
            params.put("DeviceId", sessionManager.getDeviceID());
            params.put("OPR_TYPE", "USER");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", params.toString());
        Log.d("url", AppConfig.URL_SERVER + "Chat/FetchContactList");
        RequestQueue queue = AppController.getInstance().getRequestQueue();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_SERVER + "Chat/FetchContactList", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // InsertChatContacts turns the server response into the list that
                            // setContactsAndUserList splits.
                            myChatDBHelper = new MyChatDBHelper(getActivity());
                            ContactsUsersList = myChatDBHelper.InsertChatContacts(response, getActivity());
                            setContactsAndUserList();


                        } catch (Exception ex) {
                            // On an exception hideDialog runs here and again below, so the dialog
                            // and swipe container are released on both paths.
                            CommonFunctions.hideDialog(progressDialog, swipeContainer);
                            ex.printStackTrace();
                        }
                        CommonFunctions.hideDialog(progressDialog, swipeContainer);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getActivity is null once the fragment is detached, so the handler stops here
                // before the Toast; the dialog is not hidden in that case.
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                CommonFunctions.hideDialog(progressDialog, swipeContainer);
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET,
                        Toast.LENGTH_LONG).show();
            }
        });
        // 250 000 ms timeout with one retry; Volley adds timeout × 1.0 for the retry, so the
        // second attempt waits 500 s, and the error listener can fire up to about 750 s after
        // sending.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                250000,
                1,
                1.0f));
        queue.add(jsonObjectRequest);
    }

    private void setContactsAndUserList() {
        chatContactsList = new ArrayList<ChatContactsModel>();
        chatUsersList = new ArrayList<ChatContactsModel>();
        // Each counter marks the end of its list, so add(index, item) appends and keeps the
        // response order; flags Y, N, Y give contacts [0, 2] and users [1].
        int contactListPosition =0, userListPosition =0;
        for (int i =0; i<ContactsUsersList.size(); i++ ){
            // Only the exact string "Y" selects the contacts list; every other value, "N"
            // included, goes to users.
            if(ContactsUsersList.get(i).getIsFpo().equals("Y")){
                chatContactsList.add(contactListPosition, ContactsUsersList.get(i));
                contactListPosition++;
            }
            else {
                chatUsersList.add(userListPosition, ContactsUsersList.get(i));
                userListPosition++;
            }
        }

        // Removes the header that an earlier empty response added before deciding again, so at
        // most one no-data header is present.
        if (lstContacts.getHeaderViewsCount() > 0) {
            lstContacts.removeHeaderView(noDataFound);
        }
        // The no-data header is shown only when the whole response is empty; otherwise the headings
        // and dividers an earlier empty response hid are shown again.
        if (chatContactsList != null && chatContactsList.size() == 0 && ContactsUsersList != null && ContactsUsersList.size() == 0) {
            txtContacts.setVisibility(View.INVISIBLE);
            txtUsers.setVisibility(View.INVISIBLE);
            lstContacts.addHeaderView(noDataFound);
            lstContacts.setDivider(null);
            lstUsers.setDivider(null);
        } else {
            txtContacts.setVisibility(View.VISIBLE);
            txtUsers.setVisibility(View.VISIBLE);
            lstContacts.setDivider(divider);
            lstUsers.setDivider(divider);
        }

        //Chat Contact List
        chatContactAdapter = new ChatContactAdapter(getActivity(), chatContactsList, androidColors, true);
        // The boolean passed to the adapter is true for the contacts list and false for the users
        // list below.
        lstContacts.setAdapter(chatContactAdapter);

        //Chat User List
        chatContactAdapter = new ChatContactAdapter(getActivity(), chatUsersList, androidColors, false);
        // Overwrites chatContactAdapter, so the field keeps the users adapter that
        // moveToMyChatActivity relies on.
        lstUsers.setAdapter(chatContactAdapter);
    }

}
