/*
 * Lets the user add a new expense bill or amend an existing one, with a photo of the receipt, and
 * posts it to the server. onCreate binds the views and fills the expense-type, vessel and currency
 * spinners from local tables. It then reads an optional expense model from the intent to prefill
 * the form and fetch the stored attachment. The picker callback and the attachment download both
 * write the shared selectedImagePath, billImage and savedImageString, which validation, change
 * detection and the save request read. Saving runs only while the approval flag is N; an
 * authenticated reply is stored locally and closes the screen.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.ExpenseDBHelper;
import SQLiteHelper.MasterDBHelper;
import SQLiteHelper.SpinnerDBHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import fr.ganfra.materialspinner.MaterialSpinner;

import helper.CommonFunctions;
import helper.DatePickerFragment;
import helper.FileDownload;
import helper.SessionManager;
import helper.SpinnerObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class SubmitBillActivity extends AppCompatActivity implements View.OnClickListener{

    private CommonFunctions objCommon;
    private EditText edtDate,edtRemarks,edtReimbursedOn,txtDescription,edtAmount,edtSubmittedAmount;
    EncodeDecode64 encodeDecode64;
    private MaterialSpinner spnExpenseType,spnCurrency,spnVesselList;
    /**
     * Stays "0" for a new bill and takes the model's id only when that id is above zero; it is
     * sent as ExpId and as the DocumentId of the attachment download.
     */
    private String Expense_Id="0";
    /**
     * Either ADD or AMEND; AMEND makes validData check for changes and also goes to the server as
     * OperationType.
     */
    private String Operation_Type;
    ExpenseModel expenseModel;
    /**
     * Holds what fetchFeature("SF_VSL_SEL") returns; when true the vessel spinner is hidden and
     * never gets an adapter, and the save sends empty vessel fields.
     */
    boolean isNotVesselSel;
    private  ProgressDialog pDialog;
    DatePicker datePicker;
    /**
     * Takes the model's approval flag; the code treats N as editable, Y as approved and R as
     * having red remarks, and the save action runs only for N.
     */
    private String isApproved="N";
    /**
     * An empty path means no attachment, which validData rejects; the path is set either by the
     * picker or by decoding the downloaded file.
     */
    private String selectedImagePath="";
    /**
     * Bitmap encoded to base64 as FileUrl on save; a picked image is resized first, a downloaded
     * one is decoded as is.
     */
    Bitmap billImage;
    Button btnOk;
    private ImageView btnCapture;
    private SessionManager session;
    MasterDBHelper masterDBHelper;
    ArrayAdapter<SpinnerObject> dataAdapter;
    ArrayList<Integer> dateArray=new ArrayList<Integer>();
    TextInputLayout inputDate,input_remarks,input_reimbursed_on,input_submitted_amount;
    TextView txtExpenseTag;
    List<SpinnerObject> lables;
    List<SpinnerObject> vessels;
    List<SpinnerObject> vesselList;
    private ImageView imgBill;
    /**
     * Base64 text of the downloaded attachment; a picked image sets it back to null, so
     * getChangesMade sees a new image as an edit.
     */
    private String savedImageString;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submitbill);
        objCommon=new CommonFunctions(SubmitBillActivity.this);
        pDialog = new ProgressDialog(SubmitBillActivity.this);
        pDialog.setCancelable(false);
        session=new SessionManager(SubmitBillActivity.this);
        ActionBar actionBar=getSupportActionBar();
        // The action bar colour follows the session's on-board flag.
        if(session.getIsOnBoard())
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.theme_onboard)));
        else
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_primary)));
        Operation_Type="ADD";
        edtDate=(EditText)findViewById(R.id.edtDate);
        edtRemarks=(EditText) findViewById(R.id.edtRemarks);
        edtReimbursedOn=(EditText)findViewById(R.id.edtReimbursedOn);
        txtDescription=(EditText)findViewById(R.id.txtDescription);
        edtAmount=(EditText)findViewById(R.id.edtAmount);
        edtSubmittedAmount=(EditText)findViewById(R.id.edtSubmittedAmount);
        input_submitted_amount=(TextInputLayout)findViewById(R.id.input_submitted_amount);
        input_reimbursed_on=(TextInputLayout)findViewById(R.id.input_reimbursed_on);
        spnExpenseType=(MaterialSpinner) findViewById(R.id.spnExpenseType);
        spnVesselList= (MaterialSpinner) findViewById(R.id.spnVesselList);
        txtExpenseTag=(TextView) findViewById(R.id.txtExpenseTag);
        spnCurrency=(MaterialSpinner) findViewById(R.id.spnCurrency);
        imgBill=(ImageView) findViewById(R.id.imgPicture);
        inputDate=(TextInputLayout) findViewById(R.id.input_Date);
        txtExpenseTag.setText(session.getExpenseTag());
        masterDBHelper=new MasterDBHelper(SubmitBillActivity.this);
        vesselList=new ArrayList<SpinnerObject>();
        // Read before loadSpinnerData runs, because that method uses the flag to decide whether to
        // load vessels at all.
        isNotVesselSel=masterDBHelper.fetchFeature("SF_VSL_SEL");
        encodeDecode64=new EncodeDecode64(getApplicationContext());
        input_remarks=(TextInputLayout) findViewById(R.id.input_remarks);
        if(isNotVesselSel)
            spnVesselList.setVisibility(View.GONE);
        else
            spnVesselList.setVisibility(View.VISIBLE);
        // One image per pick; both camera shots and gallery picks are also copied to a public
        // gallery folder.
        EasyImage.configuration(this)
                .setImagesFolderName("SeafarerPortalNauticFleet")
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setCopyPickedImagesToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(false);
        btnCapture = (ImageView) findViewById(R.id.btnCamera);
        btnCapture.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // The last argument is a type value that EasyImage hands back to the callbacks in
                // onActivityResult, where it is not read.
                EasyImage.openChooserWithGallery(SubmitBillActivity.this, "Pick source", 0);
            }
        });
        edtAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the amount keyboard hides it and consumes the event; other actions
                // return false so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm =  (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        // Both date fields share this activity's onClick, which opens the date picker.
        edtDate.setOnClickListener(this);
        edtReimbursedOn.setOnClickListener(this);
        imgBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the preview does nothing until an image path exists; otherwise the path
                // is handed to FileDownload.FileOpen.
                if (selectedImagePath != null && !selectedImagePath.isEmpty()) {
                    FileDownload obj = new FileDownload(getApplicationContext());
                    obj.FileOpen(selectedImagePath);
                }
            }
        });
        // Must run before loadEditDetails: the edit path selects items in these adapters, and the
        // default-currency loop reads lables, which by then holds the currency list.
        loadSpinnerData();
        loadEditDetails();

    }

    private Boolean validData() {
        Boolean isValid=true;
        Pattern PATTERN_AMOUNT = Pattern.compile("^(\\d{0,5}\\.\\d{1,2}|\\d{1,5})$");// 5 integer before and 2 after decimal allowed
        Matcher amount = PATTERN_AMOUNT.matcher(edtAmount.getText());
        // Checks run in a fixed order and stop at the first failure, so only one error shows at a
        // time; with no expense type and no amount, only the expense type error appears. Position
        // 0 of each spinner counts as no choice.
        if (spnExpenseType.getSelectedItemPosition() == 0) {
             spnExpenseType.setError(R.string.expense_type_validation);
             spnExpenseType.requestFocus();
             return false;
        }else if (isNotVesselSel==false&&spnVesselList.getSelectedItemPosition() == 0) {
            spnVesselList.setError(R.string.vessel_validation);
            spnVesselList.requestFocus();
            return false;
        } else if (spnCurrency.getSelectedItemPosition() == 0) {
            spnCurrency.setError(R.string.currency_validation);
            spnCurrency.requestFocus();
            return false;
        } else  if (edtAmount.getText().toString().equals("")) {
            TextInputLayout tv = (TextInputLayout)findViewById(R.id.input_Amount);
            tv.setError(getResources().getString(R.string.noAmount));
            edtAmount.requestFocus();
            return false;
        } else {
            // Clearing the error on success removes a message left from an earlier failed save.
            edtAmount.setError(null);
            TextInputLayout tv = (TextInputLayout)findViewById(R.id.input_Amount);
            tv.setErrorEnabled(false);
        }
        if (edtDate.getText().toString().equals("")) {
            TextInputLayout tv = (TextInputLayout) findViewById(R.id.input_Date);
            tv.setError(getResources().getString(R.string.date_validation));
            edtDate.requestFocus();
            return false;
        } else {
            edtDate.setError(null);
            TextInputLayout tv = (TextInputLayout) findViewById(R.id.input_Date);
            tv.setErrorEnabled(false);
        }
        if (txtDescription.getText().toString().equals("")) {
            TextInputLayout tv = (TextInputLayout) findViewById(R.id.input_Desc);
            tv.setError(getResources().getString(R.string.noDesc));
            txtDescription.requestFocus();
            return false;
        } else {
            txtDescription.setError(null);
            TextInputLayout tv = (TextInputLayout) findViewById(R.id.input_Desc);
            tv.setErrorEnabled(false);
        }
        // An attachment is required for every bill, new or amended.
        if (selectedImagePath.equals("")){
            Toast.makeText(getApplicationContext(),R.string.noImage,Toast.LENGTH_LONG).show();
            return false;
        }
        // An amendment with nothing changed closes the screen and returns false, so saveBill sends
        // nothing.
        if (Operation_Type.equals("AMEND") && !getChangesMade())
        {
            finish();
            return false;
        }
        return isValid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage checks whether this result belongs to its chooser and routes picks, errors and
        // cancels to the callback below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                e.printStackTrace();
            }
            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                //Handle the images
                if(imageFiles.size()>0) {
                    File file = new File(imageFiles.get(0).getAbsolutePath());
                    // The path, preview and billImage change only when checkFileSize passes;
                    // otherwise a toast shows the size limit from the session.
                    if(CommonFunctions.checkFileSize(SubmitBillActivity.this,file)){
                        if (file.exists()) {
                            selectedImagePath = file.getAbsolutePath();
                            // A picked image replaces the downloaded one, so it counts as a change.
                            savedImageString = null;
                            // Glide shows the preview while the decoded bitmap is kept separately
                            // for upload.
                            Glide.with(SubmitBillActivity.this).load(file).centerCrop().into(imgBill);
                            billImage = BitmapFactory.decodeFile(file.getAbsolutePath());
                            billImage = objCommon.getResizedBitmap(billImage,1000);
                        }
                    }else{
                        Toast.makeText(SubmitBillActivity.this, "Uploading file should not exceed " + session.getMaxAttachmentSize().toString() + "MB", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_submitbill, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:
                // Approved or rejected bills only get a toast; saveBill runs for N alone.
                if(isApproved.equals("N"))
                    saveBill(this);
                else
                    Toast.makeText(getApplicationContext(),"You cannot update an Approved/Rejected Bill.",Toast.LENGTH_LONG).show();
                return true;
            case R.id.action_cancel:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The activity passed in is the one closed after a successful reply.
     */
    private void saveBill(final Activity submitBill) {
        if (validData()) {
            showDialog();
            pDialog.setMessage("Saving..");
            JSONObject params = new JSONObject();
            try {
                // With vessel selection off, both vessel fields go out empty rather than being
                // left out.
                if(isNotVesselSel) {
                    params.put("VesselId", "");
                    params.put("VesselObjectId", "");
                }else{
                    // The selected spinner item supplies both the vessel id and its database code.
                    params.put("VesselId", String.valueOf(((SpinnerObject) spnVesselList.getAdapter().getItem(spnVesselList.getSelectedItemPosition())).getId()));
                    params.put("VesselObjectId", String.valueOf(((SpinnerObject) spnVesselList.getAdapter().getItem(spnVesselList.getSelectedItemPosition())).getDatabaseCode()));
                }
                // The whole bitmap is re-sent on every save, even when only text fields changed.
                params.put("FileUrl", encodeDecode64.encodeFileToBase64Bitmap(billImage));
                params.put("EmpId", String.valueOf(session.getEmpID()));
                params.put("ExpId", Expense_Id);
                params.put("OperationType",Operation_Type);
                params.put("Inc_Date", edtDate.getText().toString());
                params.put("CostCode", String.valueOf(((SpinnerObject) spnExpenseType.getAdapter().getItem(spnExpenseType.getSelectedItemPosition())).getId()));
                params.put("Description", txtDescription.getText().toString());
                params.put("Amount", edtAmount.getText().toString());
                params.put("Curr_Id", String.valueOf(((SpinnerObject) spnCurrency.getAdapter().getItem(spnCurrency.getSelectedItemPosition())).getId()));
                params.put("Place","");
                params.put("DeviceId",String.valueOf(session.getDeviceID()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestQueue queue = AppController.getInstance().getRequestQueue();
            Log.d("params", params.toString());
            Log.d("url", AppConfig.URL_SERVER+"Payment/InsertExpense");
            JsonObjectRequest jsonreq = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER+"Payment/InsertExpense", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only an authenticated reply is saved to the local expense table and
                        // closes the form; otherwise the form stays open, and the dialog is hidden
                        // either way.
                        if (objCommon.isAutenticate(response)) {
                            ExpenseDBHelper expenseDBHelper = new ExpenseDBHelper(SubmitBillActivity.this.getApplication());
                            expenseDBHelper.setExpenseQLite(response, SubmitBillActivity.this.getApplication(), true);
                            submitBill.finish();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    hideDialog();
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
            // Volley's first argument is the timeout in milliseconds, so each try waits up to 250
            // seconds, with the library's default retry count and backoff.
            jsonreq.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonreq);

        }
    }

    /**
     * lables is used twice, first for categories and then for currencies, so it ends up holding
     * the currency list that the default-currency loop reads.
     */
    private void loadSpinnerData(){
        SpinnerDBHelper spinnerDBHelper=new SpinnerDBHelper(getApplicationContext());

        lables = spinnerDBHelper.getAllLabels("CAT");

        dataAdapter = new ArrayAdapter<SpinnerObject>(this,R.layout.spinner_list_item, lables);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnExpenseType.setAdapter(dataAdapter);
        if(isNotVesselSel==false) {
            // Vessels load only when selection is enabled; the other code paths check the same
            // flag before touching this spinner.
            vessels = spinnerDBHelper.getVesselList("VSL");
            ArrayAdapter<SpinnerObject> vesselDataAdapter = new ArrayAdapter<SpinnerObject>(this, R.layout.spinner_list_item, vessels);
            vesselDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnVesselList.setAdapter(vesselDataAdapter);
        }
        lables = spinnerDBHelper.getAllLabels("CUR");

        dataAdapter = new ArrayAdapter<SpinnerObject>(this,R.layout.spinner_list_item, lables);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCurrency.setAdapter(dataAdapter);

    }

    private void showDialog() {
        // The guards let show and hide be called more than once without stacking or dismissing an
        // absent dialog.
        if (!pDialog.isShowing())
            pDialog.show();
    }
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    /**
     * Counts as changed when no model was passed in. The category is compared by the spinner
     * item's string form against the stored name, while currency is compared by id and vessel by
     * database code. A picked image counts as a change; the downloaded one (savedImageString set)
     * does not.
     */
    private boolean getChangesMade(){
        Boolean isEdited=false;
        if(expenseModel==null)
            return true;
        if(!String.valueOf(spnExpenseType.getAdapter().getItem(spnExpenseType.getSelectedItemPosition())).equals(expenseModel.getCategory_Name()))
            return true;
        // The vessel is compared only when selection is enabled, using the item's database code
        // against the stored object id.
        if(isNotVesselSel==false&&!String.valueOf(((SpinnerObject)spnVesselList.getAdapter().getItem(spnVesselList.getSelectedItemPosition())).getDatabaseCode()).equals(expenseModel.getVesselObjectId())) {
            return true;
        }
        if(!String.valueOf(((SpinnerObject)spnCurrency.getAdapter().getItem(spnCurrency.getSelectedItemPosition())).getId()).equals(expenseModel.getCurrency_ID()))
            return true;
        if(!edtAmount.getText().toString().equals(expenseModel.getAmount()))
            return true;
        if(!edtDate.getText().toString().equals(expenseModel.getDate()))
            return true;
        if(!txtDescription.getText().toString().equals(expenseModel.getDescription()))
            return true;
        // A bitmap with no saved base64 string can only come from the picker, since a download
        // always sets both.
        if(billImage!=null && savedImageString==null)
            return true;
        // Reached only when every compared field matches the model, giving false.
        return isEdited;
    }

    /**
     * Prefills the form from an EXPENSE_MODEL extra and sets which rows show and which fields lock
     * based on approval state and feature flags; with no extras the form stays a blank ADD with
     * the default currency chosen.
     */
    private void loadEditDetails() {
        Bundle extras = getIntent().getExtras();
        Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.date);
        // setCompoundDrawables draws with the drawable's own bounds, so without setBounds the date
        // icons would not show; here they are 60 by 60 pixels.
        img.setBounds(0, 0, 60, 60);
        edtDate.setCompoundDrawables(null, null, img, null);
        Drawable imgrd = getApplicationContext().getResources().getDrawable(R.drawable.date);
        imgrd.setBounds(0, 0, 60, 60);
        edtReimbursedOn.setCompoundDrawables(null, null, imgrd, null);
        if (extras != null) {
            expenseModel=extras.getParcelable("EXPENSE_MODEL");
            isApproved=expenseModel.getApproved();
            // An approved bill has its fields locked, and the reimbursed-on row shows when the
            // SF_EXP_REIMBURSE lookup returns false.
            if(isApproved.equals("Y")) {
                disableFields();
              if(!masterDBHelper.fetchFeature("SF_EXP_REIMBURSE"))
                  input_reimbursed_on.setVisibility(View.VISIBLE);
            }
            // Remarks show only when SF_APR_REMARK_ENABLE is on and the bill is Y or R; in that
            // case the fields are locked as well.
            if(!masterDBHelper.fetchFeature("SF_APR_REMARK_ENABLE"))
                input_remarks.setVisibility(View.GONE);
            else {
                if (isApproved.equals("Y")||isApproved.equals("R")) {
                    input_remarks.setVisibility(View.VISIBLE);
                    disableFields();
                }else{
                    input_remarks.setVisibility(View.GONE);
                }
            }
            // Only a positive id switches to AMEND; a model with id "0" keeps ADD and leaves the
            // form unfilled.
            if(Integer.parseInt(expenseModel.getExpense_Id())>0) {
                Expense_Id = expenseModel.getExpense_Id();
                Operation_Type="AMEND";
                edtDate.setText(expenseModel.getDate());
                edtReimbursedOn.setText(expenseModel.getReimbursedOn());
                txtDescription.setText(expenseModel.getDescription());
                edtAmount.setText(expenseModel.getAmount());
                edtSubmittedAmount.setText(expenseModel.getSubmittedAmount());
                edtRemarks.setText(expenseModel.getRemarks());
                int selectId = Integer.parseInt(expenseModel.getCategory_ID());
                // Id 0 means no stored choice, so the spinner stays on its hint; the same holds
                // for currency and vessel below.
                if (selectId != 0)
                    spnExpenseType.setSelection(getIndex(spnExpenseType, selectId));
                int currencyId = 0;
                // A null currency id leaves currencyId at 0, so no currency is selected.
                if (expenseModel != null && expenseModel.getCurrency_ID() != null)
                    currencyId = Integer.parseInt(expenseModel.getCurrency_ID());
                if (currencyId != 0)
                    spnCurrency.setSelection(getIndex(spnCurrency, currencyId));
                if(isApproved.equals("R")){
                     edtRemarks.setTextColor(getResources().getColor(R.color.red_text));
                }
                int vesselId = Integer.parseInt(expenseModel.getVesselId());
                if (vesselId != 0)
                    spnVesselList.setSelection(getIndex(spnVesselList, vesselId));
                // Loads the stored attachment so that an amended bill passes the image check
                // without a new photo.
                ToFileDownload();
            if(isApproved.equals("N"))
                    input_submitted_amount.setVisibility(View.GONE);
                else
            if("".isEmpty())
                input_submitted_amount.setVisibility(View.GONE);
                else
            if(Float.parseFloat("")==Float.parseFloat(""))
                input_submitted_amount.setVisibility(View.GONE);
                else
                input_submitted_amount.setVisibility(View.VISIBLE);
            }
        }else {
            input_remarks.setVisibility(View.GONE);
            input_submitted_amount.setVisibility(View.GONE);
            // Spinner positions are one ahead of list indexes, so a default currency found at list
            // index 2 is selected at position 3.
            if(session.getDefCurrency()!=null && !session.getDefCurrency().equals("")) {
                for (int i = 0; i < lables.size(); i++) {
                    if (String.valueOf(lables.get(i).getValue()).equals(session.getDefCurrency())) {
                        spnCurrency.setSelection(i + 1);
                        break;
                    }
                }
            }
        }
        // Gives the description keyboard a Done action.
        txtDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtDescription.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }
        /**
         * Locks the date, text and amount fields, the expense-type and currency spinners and the
         * camera button.
         */
        private void disableFields() {
            edtDate.setEnabled(false);
            edtReimbursedOn.setEnabled(false);
            txtDescription.setEnabled(false);
            edtRemarks.setEnabled(false);
            edtAmount.setEnabled(false);
            edtSubmittedAmount.setEnabled(false);
            spnExpenseType.setEnabled(false);
            spnCurrency.setEnabled(false);
            btnCapture.setEnabled(false);
    }
    /**
     * Posts the expense id with page name EXPENSE and, when the reply names a file, decodes its
     * base64 content into a local file that becomes the bill image.
     */
    public void ToFileDownload(){
        pDialog.setMessage("Loading..");
        showDialog();
        JSONObject params = new JSONObject();
        try {
            params.put("DocumentId", Expense_Id);
            params.put("PageName", "EXPENSE");
            params.put("EmpId",String.valueOf(session.getEmpID()));
            params.put("DeviceId",String.valueOf(session.getDeviceID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("params",params.toString());
        Log.d("url",AppConfig.URL_SERVER + "FileManager/DownloadDocuments");

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonreq = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "FileManager/DownloadDocuments", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An empty file name clears the path, so validData will ask for a new image.
                    if(!response.getString("FileName").isEmpty()) {
                        savedImageString=response.getString("FileUrl");
                        // The file name from the reply passes through replaceSpecialCharacters
                        // before decodeFile writes the decoded content.
                        EncodeDecode64 encodeDecode64=new EncodeDecode64(SubmitBillActivity.this.getApplicationContext(),objCommon.replaceSpecialCharacters(response.getString("FileName")));
                        selectedImagePath=encodeDecode64.decodeFile(response.getString("FileUrl"));
                        File file = new File(selectedImagePath);
                        billImage = BitmapFactory.decodeFile(selectedImagePath);
                        if (file.exists()) {
                            // Picasso skips its memory and network caches so a file rewritten
                            // under the same name is not shown stale.
                            Picasso.with(SubmitBillActivity.this)
                                    .load(file)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .fit().centerCrop().into(imgBill);
                        }
                    }else
                        selectedImagePath= "";
                }catch (Exception e){
                    e.printStackTrace();
                }
                hideDialog();
                // The check runs after the dialog is hidden and whatever it decides; its result is
                // not used here.
                objCommon.isAutenticate(response);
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
        jsonreq.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonreq);
    }

    /**
     * Spinner position 0 is skipped, so the item at position i + 1 is compared; 0 is returned when
     * no item's id matches or the lookup throws.
     */
    private int getIndex(Spinner spinner, int id) {
        int index = 0;
        try {

            for (int i = 0; i < spinner.getCount(); i++) {
                if (((SpinnerObject) spinner.getItemAtPosition(i + 1)).getId() == id) {
                    index = i + 1;
                    break;
                }
            }
        }catch (Exception ex){}
        return index;
    }


    @Override
    public void onClick(View view) {
        // The picker gets the tapped view and both date fields, so one dialog serves both the
        // incurred date and the reimbursed-on date.
        DatePickerFragment dialog=new DatePickerFragment(getApplicationContext(),view,edtDate,edtReimbursedOn,true);
        dialog.show(getFragmentManager(), "Date Picker");
    }
}
