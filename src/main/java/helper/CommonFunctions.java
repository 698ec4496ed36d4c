package helper;

import SQLiteHelper.ReminderEventsDbHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.melnelio.rio.seafarerportalandroid.LoginActivity;
import com.melnelio.rio.seafarerportalandroid.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CommonFunctions {

    /**
     * The date format of the screens, of calendar reminders and of notification dates.
     */
    public static final String DATE_FORMAT = "dd-MMM-yyyy";

    private static final String LOG_FILE = "seafarer_portal.log";

    private Context mContext;

    public CommonFunctions(Context context) {
        mContext = context;
    }

    /**
     * Reads the reply's CommonEntity. IsAuthourized "N": the session is dropped and the login
     * screen opens on a cleared task. TransactionStatus other than "Y": its message is shown.
     * Only an authorised, successful reply returns true.
     */
    public boolean isAutenticate(JSONObject response) {
        try {
            JSONObject commonEntity = response.getJSONObject("CommonEntity");
            if (commonEntity.getString("IsAuthourized").equals("N")) {
                new SessionManager(mContext).clearSession();
                Toast.makeText(mContext, R.string.loggedOut, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(intent);
                return false;
            }
            if (!commonEntity.getString("TransactionStatus").equals("Y")) {
                Toast.makeText(mContext, commonEntity.getString("Message"), Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when a full page came back (count a non-zero multiple of 20), so another may follow.
     */
    public static boolean getRemainder(int count) {
        return count != 0 && count % 20 == 0;
    }

    /**
     * The reply's CommonEntity message, or "" when it has none.
     */
    public static String getCommonEntityMessage(JSONObject response) {
        try {
            return response.getJSONObject("CommonEntity").getString("Message");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void showDialog(ProgressDialog progressDialog) {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    public static void hideDialog(ProgressDialog progressDialog, SwipeRefreshLayout swipeContainer) {
        if (swipeContainer != null)
            swipeContainer.setRefreshing(false);
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Asks whether to leave without saving; both buttons go to the listener.
     */
    public static void showConfimationDialog(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setMessage("Your changes are not saved. Do you want to leave?")
                .setPositiveButton(R.string.YES, listener)
                .setNegativeButton(R.string.NO, listener)
                .show();
    }

    /**
     * Reads the date in the given format and writes it as dd-MMM-yyyy.
     */
    public static String convertDateFormat(String date, SimpleDateFormat inputFormat) throws ParseException {
        Date parsed = inputFormat.parse(date);
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(parsed);
    }

    /**
     * True when the permission is held; otherwise it is asked for under requestCode and false is
     * returned.
     */
    public static boolean checkAndRequestPermissions(Activity activity, String permission, int requestCode) {
        return checkAndRequestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * True when every permission is held; otherwise all of them are asked for in one request under
     * requestCode and false is returned.
     */
    public static boolean checkAndRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * True when the file is within the session's attachment limit (MB).
     */
    public static boolean checkFileSize(Context context, File file) {
        long limit = new SessionManager(context).getMaxAttachmentSize() * 1024L * 1024L;
        return file.length() <= limit;
    }

    /**
     * Scales the bitmap so its longer side is at most maxSize, keeping the aspect ratio.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return image;
        }
        float ratio = (float) width / (float) height;
        if (ratio > 1) {
            width = maxSize;
            height = Math.max(1, (int) (width / ratio));
        } else {
            height = maxSize;
            width = Math.max(1, (int) (height * ratio));
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Makes a name usable as a file name: characters other than letters, digits, '.', '-' and
     * '_' become '_'.
     */
    public String replaceSpecialCharacters(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Takes a dd-MMM-yyyy date of this year; a date already past moves to next year.
     */
    public String compareDates(String date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        try {
            Date given = format.parse(date);
            Date today = format.parse(format.format(new Date()));
            if (given.before(today)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(given);
                calendar.add(Calendar.YEAR, 1);
                return format.format(calendar.getTime());
            }
            return format.format(given);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Appends a time-stamped line to the log file in the app's files folder.
     */
    public void appendLog(String text) {
        File logFile = new File(mContext.getFilesDir(), LOG_FILE);
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFile, true);
            writer.append(stamp).append(' ').append(text).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Puts an event on the first calendar of the device for the date (dd-MMM-yyyy, 09:00-10:00)
     * titled name with extra as its description, and records it under page with the key
     * date + name + extra. A key already recorded for the page gets no second event.
     */
    public void addReminder(String page, String date, String name, String extra) throws ParseException {
        String key = date + name + extra;
        ReminderEventsDbHelper reminderEventsDbHelper = new ReminderEventsDbHelper(mContext);
        if (reminderEventsDbHelper.isReminderAdded(page, key)) {
            return;
        }
        ContentResolver contentResolver = mContext.getContentResolver();
        long calendarId = -1;
        Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, CalendarContract.Calendars._ID);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID));
            }
            cursor.close();
        }
        if (calendarId == -1) {
            return;
        }
        Calendar start = Calendar.getInstance();
        start.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(date));
        start.set(Calendar.HOUR_OF_DAY, 9);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, end.getTimeInMillis());
        values.put(CalendarContract.Events.TITLE, name);
        values.put(CalendarContract.Events.DESCRIPTION, extra);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
        if (uri != null) {
            reminderEventsDbHelper.insertReminder(page, key, Long.parseLong(uri.getLastPathSegment()));
        }
    }
}
