/*
 * Shows the employee's documents as tabs, one tab per document type, and the pager adapter builds
 * each tab. A first load fetches the type list, then the documents, and then rebuilds the tabs.
 * When the app's request queue refuses a first-load request, the stored types or stored documents
 * are used instead. documentTypes and currentPosition are shared fields that setDocumentData reads
 * on every rebuild, so a rebuild reopens the tab last shown. The add button opens AddDocument with
 * request code 123, and when that screen returns only the documents are reloaded, reusing the
 * types already held.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.DocumentsDBHelper;
import SQLiteHelper.MasterDBHelper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import helper.SessionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsFragment extends Fragment {

    private SessionManager sessionManager;
    private TabLayout tabLayout;
    /**
     * Document types from the master data, one tab each; every type fetch replaces this list, and
     * the tab titles and page codes are read from it.
     */
    private ArrayList<MasterModel> documentTypes;
    DocumentsFragmentAdapter documentsFragmentAdapter;
    ViewPager viewPager;

    /**
     * Index of the tab last scrolled to or selected; setDocumentData restores it after swapping in
     * a new adapter, which would otherwise leave the pager on its first tab.
     */
    int currentPosition;

    private FragmentManager fragman;

    MasterDBHelper masterDbHelper;
    FloatingActionButton btnAddDocument;
    private ProgressDialog pDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.documents_fragment, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        btnAddDocument=(FloatingActionButton) view.findViewById(R.id.btnAddDocument);
        // Passed to every adapter built in setDocumentData, which hosts the tab fragments with it.
        fragman = getFragmentManager();
        pDialog = new ProgressDialog(getActivity());
        sessionManager=new SessionManager(getActivity());
        masterDbHelper=new MasterDBHelper(getActivity());
        // Starts the chain of types, then documents, then tabs; a progress dialog appears only if
        // the first request is accepted.
        fetchDocumentTypes(false);
        btnAddDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocumentsModel documentsModel=new DocumentsModel();
                Intent addDocIntent=new Intent(getActivity(), AddDocument.class);
                documentsModel.setOperation("ADD");
                addDocIntent.putExtra("DocumentsModel",documentsModel);
                // documentsFragmentAdapter is assigned only in setDocumentData. Once the tabs are
                // built the visible tab's title is passed on as the category; before, none is.
                addDocIntent.putExtra("DocumentCategory",documentsFragmentAdapter == null ? "" : documentsFragmentAdapter.getPageTitle(viewPager.getCurrentItem()));
                // 123 is the request code that onActivityResult checks before reloading the
                // documents.
                startActivityForResult(addDocIntent,123);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page during a drag, so
                // currentPosition follows a swipe even before a page is selected.
                currentPosition=position;
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition=position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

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
        ((HomeActivity) getActivity()).setTitle(getResources().getStringArray(R.array.nav_drawer_items)[9]);
    }

    /**
     * isReload is true for a reload. It decides whether the dialog is shown and what happens when
     * addToRequestQueue returns false.
     */
    private void fetchDocumentTypes(final boolean isReload)
    {


        JSONObject paramMap = new JSONObject();
        try {
            // The body sent to Master/FetchMaster; the reply is stored under the DOC category
            // below.
            paramMap.put("OPR_TYPE","TYP");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.d("params", paramMap.toString());
        Log.d("url", AppConfig.URL_SERVER + "Master/FetchMaster");

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "Master/FetchMaster"
                , paramMap,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Closed before the chained documents request shows it again, and even
                        // when parsing or the chained call throws.
                        hideDialog();

                        try {
                            // insertMasterData stores the reply under DOC and returns the list
                            // that becomes the tabs.
                            masterDbHelper = new MasterDBHelper(getActivity());
                            documentTypes=masterDbHelper.insertMasterData(response,"DOC");

                           // Passes isReload on, so the documents request falls back the same way
                           // this one does.
                           fetchDocumentsData(isReload);

                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Once the fragment is detached, getActivity() returns null and the toast could
                // not be made; the early return skips it.
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
                hideDialog();
            }
        });
        boolean result = AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        if (result) {
            // A reload shows no dialog while the types are fetched.
            if(!isReload){
                pDialog.setMessage("Loading..");
                showDialog();
            } }
        else {
            // A refused reload goes straight to the app's queue with a 250000 ms timeout. With
            // Volley's default one retry and multiplier 1, the retry waits 500000 ms. A refused
            // first load uses the types stored in the master table and goes straight on to the
            // documents.
            if(isReload){
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(jsonObjectRequest);
            } else{
                documentTypes=masterDbHelper.fetchDocumentTypes("DOC");
                fetchDocumentsData(isReload);
            }
        }

    }

    private void fetchDocumentsData(final boolean isReload)
    {


        JSONObject paramMap = new JSONObject();
        try {
            // Both ids are sent as strings via String.valueOf, whatever type the session returns.
            paramMap.put("EmpId", String.valueOf(sessionManager.getEmpID()));
            paramMap.put("DeviceId", String.valueOf(sessionManager.getDeviceID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.d("params", paramMap.toString());
        Log.d("url", AppConfig.URL_SERVER + "FileManager/FetchMyDocumentsByTypePortal");

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "FileManager/FetchMyDocumentsByTypePortal"
                , paramMap,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                DocumentsDBHelper documentsDBHelper = null;
                try {
                    documentsDBHelper = new DocumentsDBHelper(getActivity());
                    // setDocumentsSQLite stores the reply in the local tables; setDocumentData
                    // then rebuilds the tabs, so every tab fragment is created again.
                    documentsDBHelper.setDocumentsSQLite(response,getActivity());

                    setDocumentData();

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Sits after the try block, so the dialog closes even when storing or rebuilding
                // throws.
                hideDialog();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (!isAdded()) return;
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                hideDialog();
                Toast.makeText(getActivity(), AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();

            }
        });
        boolean result = AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        // Unlike the types request, this one shows the dialog on reloads too, for example after
        // AddDocument returns.
        if (result) {
            pDialog.setMessage("Loading..");
            showDialog();
        }
        else {
            // A refused reload is sent straight on the app's queue with the long timeout. A refused
            // first load rebuilds the tabs from documentTypes without the server.
            if(isReload){
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(jsonObjectRequest);
            }else{
                setDocumentData();
            }
        }

    }

    private void setDocumentData(){


        // A fresh adapter is made from the current documentTypes on every rebuild.
        documentsFragmentAdapter = new DocumentsFragmentAdapter(fragman, getActivity(),documentTypes);
        viewPager.setAdapter(documentsFragmentAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Because the adapter answers POSITION_NONE, this destroys every page and creates it
        // again.
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.invalidate();
        // ViewPager clamps an index past the end: if the types shrink to 3 while currentPosition
        // is 5, tab 2 is shown.
        viewPager.setCurrentItem(currentPosition);

    }
    private void showDialog()
    {
        // The isShowing checks make repeated calls harmless, since both requests show and hide the
        // same dialog.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog()
    {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

       // Any result code, a cancel included, triggers the reload; only the documents are fetched
       // again, with isReload true so that a refused request is still sent.
       if(requestCode==123)
       {
          fetchDocumentsData(true);
       }
    }

}
