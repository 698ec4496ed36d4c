/*
 * Downloads a record's file or files through one Volley POST to FileManager/DownloadDocuments and
 * opens the result on the device. ToFileDownload builds the JSON request from the session and
 * shows a progress dialog. In the reply it either saves every listed file, or saves the single
 * file, marks its row downloaded in the table chosen by the page name, and opens it. The dialog,
 * session and CommonFunctions fields are set by ToFileDownload and read by its callbacks, so
 * showDialog and hideDialog need it to have run first. FileOpen needs only the context.
 */
package helper;

import SQLiteHelper.AttachmentDetailsDBHelper;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melnelio.rio.seafarerportalandroid.AppConfig;
import com.melnelio.rio.seafarerportalandroid.AppController;
import com.melnelio.rio.seafarerportalandroid.EncodeDecode64;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the file(s) of a record from FileManager/DownloadDocuments into the app's folder and
 * opens them; FileOpen opens any local file with the app the device has for its type.
 */
public class FileDownload {

    private Context context;
    /**
     * Only changes the dialog text; null gives the plain "Downloading.." message.
     */
    private String documentName;
    private ProgressDialog pDialog;
    private SessionManager session;
    private CommonFunctions commonFunctions;

    public FileDownload(Context context) {
        this.context = context;
    }

    public FileDownload(Context context, String documentName) {
        this.context = context;
        this.documentName = documentName;
    }

    /**
     * pageName is "DOWNLOADS", "PAYSLIP" or "DOCUMENTS". The reply's first file (FileName, base64
     * FileUrl) is saved, its row marked downloaded and the file opened. Operation "EDIT" on a
     * document not on board (the editor's call) only saves every file of the reply's "Files" for
     * the attachment viewer.
     */
    public void ToFileDownload(final String pageName, String docType, final String id, final String modifiedOn,
                               String isOnBoard, String operation) {
        // equals is called on the literals, so a null operation or isOnBoard is accepted. Any
        // isOnBoard other than "Y", null included, counts as not on board.
        final boolean saveOnly = "EDIT".equals(operation) && !"Y".equals(isOnBoard);
        session = new SessionManager(context);
        commonFunctions = new CommonFunctions(context);
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(documentName == null ? "Downloading.." : "Downloading " + documentName + "..");
        showDialog();
        JSONObject params = new JSONObject();
        try {
            params.put("PageName", pageName);
            params.put("DocumentId", id);
            params.put("Doc_Type", docType);
            params.put("EmpId", String.valueOf(session.getEmpID()));
            params.put("DeviceId", String.valueOf(session.getDeviceID()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("params", params.toString());
        Log.d("url", AppConfig.URL_SERVER + "FileManager/DownloadDocuments");

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        JsonObjectRequest jsonreq = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "FileManager/DownloadDocuments", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // isAutenticate has already shown the server message or sent the user
                            // to the login screen, so a false result needs nothing more here.
                            if (commonFunctions.isAutenticate(response)) {
                                if (saveOnly) {
                                    JSONArray files = response.getJSONArray("Files");
                                    for (int i = 0; i < files.length(); i++) {
                                        saveFile(files.getJSONObject(i).getString("FileName"), files.getJSONObject(i).getString("FileUrl"));
                                    }
                                } else if (!response.getString("FileName").isEmpty()) {
                                    String path = saveFile(response.getString("FileName"), response.getString("FileUrl"));
                                    // Runs only after saveFile returns, so a save that throws
                                    // leaves the row unmarked and the file unopened.
                                    new AttachmentDetailsDBHelper(context).setDownloaded(tableOf(pageName), id, modifiedOn);
                                    FileOpen(path);
                                } else {
                                    Toast.makeText(context, "No file to download", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Placed outside the try so the dialog closes on success, on a refused
                        // reply and after any exception alike.
                        hideDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                hideDialog();
                Toast.makeText(context, AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });
        // 250000 ms, that is 250 s per attempt, far above Volley's default timeout; the retry
        // count and backoff multiplier stay at Volley's defaults.
        jsonreq.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonreq);
    }

    /**
     * Writes the base64 content into the app's folder under the cleaned file name; returns the path.
     */
    private String saveFile(String fileName, String content) {
        // The name is cleaned first, so "My Doc (1).pdf" becomes "My_Doc__1_.pdf". No character
        // other than letters, digits, '.', '-' or '_' reaches the path.
        EncodeDecode64 encodeDecode64 = new EncodeDecode64(context, commonFunctions.replaceSpecialCharacters(fileName));
        return encodeDecode64.decodeFile(content);
    }

    /**
     * Maps the page name to its attachment table. Any name other than PAYSLIP or DOCUMENTS,
     * DOWNLOADS included, gives Downloads.
     */
    private static String tableOf(String pageName) {
        if (pageName.equals("PAYSLIP")) {
            return "PaySlips";
        } else if (pageName.equals("DOCUMENTS")) {
            return "Documents";
        }
        return "Downloads";
    }

    /**
     * Opens the local file with an ACTION_VIEW Intent of the file's MIME type.
     */
    public void FileOpen(String path) {
        File file = new File(path);
        String name = file.getName();
        // The extension is what follows the last dot, lower-cased, so "Report.Final.PDF" gives
        // "pdf". A name without a dot gives an empty extension, leaving the type to the name-based
        // guess below.
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH) : "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        if (type == null) {
            // Last resort, so any app that accepts every type can offer to open the file.
            type = "*/*";
        }
        // The file is handed over as a file:// Uri; the default VM policy lets it leave the app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        // The context need not be an Activity, and starting an activity from a non-Activity
        // context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application found to open this file", Toast.LENGTH_LONG).show();
        }
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
