/*
 * Shows each notification setting as a row with a label, a days-before count and an on/off switch,
 * and turns every edit into stored settings plus rescheduled alarms. A change to the count or the
 * switch is written to NotificationDbHelper; fetchReminderList then reads the stored settings,
 * asks the server for the reminder list, puts the user's day counts in place of each matching
 * reminder's defaultDays, and hands the list to cancelJob and then scheduleExactJob. Those two
 * must run in that order and build the same intent per list index, since cancellation finds alarms
 * by index-based request code and receiver. getDaysBeforeReminder turns a reminder date and lead
 * into a count of days from today.
 */
package com.melnelio.rio.seafarerportalandroid;

import SQLiteHelper.NotificationDbHelper;
import SQLiteHelper.ReminderListHelper;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import helper.AlarmReceiver;
import helper.CommonFunctions;
import helper.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.MyViewHolder> {

    /**
     * Rows in display order; onBindViewHolder reads it by adapter position, and updateData swaps
     * it out.
     */
    private List<NotificationModel> mDataset;
    private Context mContext;
    SessionManager sessionManager;
    CommonFunctions commonFunctions;

    public SettingsAdapter(Context mContext, List<NotificationModel> mDataset) {
        this.mContext = mContext;
        this.mDataset = mDataset;
        notificationDbHelper = new NotificationDbHelper(mContext);
        sessionManager = new SessionManager(mContext);
        commonFunctions = new CommonFunctions(mContext);
    }

    /**
     * Used by every row's listeners to store edits, and read again by fetchReminderList before
     * each request.
     */
    NotificationDbHelper notificationDbHelper;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView reminderNameTV, dayCountTV;
        Switch notifSwitch;
        /**
         * Kept on the holder so the next bind of this recycled view can detach the watcher it
         * added before.
         */
        TextWatcher dayCountWatcher;

        public MyViewHolder(View view) {
            super(view);
            reminderNameTV = view.findViewById(R.id.reminderNameTV);
            dayCountTV = view.findViewById(R.id.dayCountTV);
            notifSwitch = view.findViewById(R.id.notifSwitch);

        }


    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_settings, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Reads the row through holder.getAdapterPosition() rather than the position argument, and the
     * listeners call it again when they fire, so they act on the row the holder shows at that
     * moment.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {


        // Maps the row code to a label. An unrecognised code matches no case, so the label keeps
        // whatever text the view already had.
        String code = mDataset.get(holder.getAdapterPosition()).getCode();
        switch (code) {
            case "DOA":
                holder.reminderNameTV.setText("Date of availability");
                break;
            case "DOB":
                holder.reminderNameTV.setText("Date of birth");
                break;
            case "DOCEXP":
                holder.reminderNameTV.setText("Document expiry");
                break;
            case "TRNEXP":
                holder.reminderNameTV.setText("Training expiry");
                break;
            case "NEWS":
                holder.reminderNameTV.setText("News");
                break;
            case "PLAN":
                holder.reminderNameTV.setText("Plan");
                break;
        }

        // The watcher of this holder's earlier bind is removed, so it neither fires on the text set
        // below nor adds to the one added further down.
        holder.dayCountTV.removeTextChangedListener(holder.dayCountWatcher);

        // A stored user-defined count wins; the default count is shown only when none was set.
        if (mDataset.get(holder.getAdapterPosition()).getUserDefinedDays() != null)
            holder.dayCountTV.setText(mDataset.get(holder.getAdapterPosition()).getUserDefinedDays());
        else
            holder.dayCountTV.setText(mDataset.get(holder.getAdapterPosition()).getDefaultDays());

        // Any value other than "Y" turns the switch off; a null value throws here.
        if (mDataset.get(holder.getAdapterPosition()).getIsUserConfigured().equals("Y")) {
            holder.notifSwitch.setChecked(true);
        } else {
            holder.notifSwitch.setChecked(false);
        }

        holder.dayCountTV.addTextChangedListener(holder.dayCountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }


            @Override
            public void afterTextChanged(Editable editable) {

                // Empty text, as when the field is cleared, stores nothing but still triggers the
                // fetch; text that parseInt rejects, such as a number above Integer.MAX_VALUE,
                // throws here. This runs on every character typed, so each one starts a server
                // request and an alarm reschedule.
                if (!editable.toString().equals(""))
                    notificationDbHelper.setUserDefinedDays(mDataset.get(holder.getAdapterPosition()).getCode(), Integer.parseInt(editable.toString()));
                fetchReminderList();
            }
        });

        // setOnCheckedChangeListener replaces the listener from any earlier bind rather than
        // adding one, so unlike the text watcher it needs no removal.
        holder.notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The checked state is stored as "Y" or "N", the same values the bind reads back
                // to set the switch.
                if (b) {
                    notificationDbHelper.setIsUserConfigured(mDataset.get(holder.getAdapterPosition()).getCode(), "Y");
                } else {
                    notificationDbHelper.setIsUserConfigured(mDataset.get(holder.getAdapterPosition()).getCode(), "N");
                }
                fetchReminderList();
            }
        });


        holder.dayCountTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, after closing the keyboard; returning false
                // for others leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(holder.dayCountTV.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

    }

    @Override
    public int getItemCount() {
        // An empty list gives 0, the same as size() would.
        return mDataset.size() > 0 ? mDataset.size() : 0;

    }

    /**
     * The current list is cleared before it is dropped, so the list object first passed in is
     * emptied too; passing that same object back here would empty the new data.
     */
    public void updateData(List<NotificationModel> viewModels) {
        mDataset.clear();
        mDataset = viewModels;
        notifyDataSetChanged();
    }

    private void fetchReminderList() {
        // Read before the request is sent, so the response is merged with the settings as they
        // stood then, including the edit that triggered this call.
        final List<NotificationModel> notificationModelArrayList = notificationDbHelper.getNotificationList();
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("EmpId", String.valueOf(sessionManager.getEmpID()));
            jObj.put("DeviceId", String.valueOf(sessionManager.getDeviceID()));
            jObj.put("OPR_TYPE", "LIST");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = AppController.getInstance().getRequestQueue();

        // The response is handed to ReminderListHelper.setReminders and the reminders are read
        // back through fetchReminders.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_SERVER + "Home/NotificationRemainderList", jObj, new Response.Listener<JSONObject>() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onResponse(JSONObject response) {
                try {

                    ReminderListHelper reminderListHelper = new ReminderListHelper(mContext);
                    reminderListHelper.setReminders(response);
                    List<ReminderModel> reminderList = reminderListHelper.fetchReminders();
                    for (int i = 0; i < reminderList.size(); i++) {
                        for (int j = 0; j < notificationModelArrayList.size(); j++) {
                            if (reminderList.get(i).getCode().equals(notificationModelArrayList.get(j).getCode())) {
                                // Matched by code. The reminder's defaultDays becomes the
                                // user-defined value, if the user set one.
                                if (notificationModelArrayList.get(j).getUserDefinedDays() != null)
                                    reminderList.get(i).setDefaultDays(notificationModelArrayList.get(j).getUserDefinedDays());
                            }

                            // move the birth date into the current year
                            if (reminderList.get(i).getCode().equals("DOB")) {
                                String compareDate = "";
                                // Needs at least two dash-separated parts, or the catch below
                                // runs; the first two parts are kept, the third becomes the
                                // current year, and the result passes through
                                // commonFunctions.compareDates. The block sits inside the inner
                                // loop, so it runs once per stored setting and not at all when
                                // that list is empty.
                                String[] splitDate = reminderList.get(i).getDate().split("-");
                                compareDate = splitDate[0] + "-" + splitDate[1] + "-" + commonFunctions.getCurrentYear();
                                reminderList.get(i).setDate(commonFunctions.compareDates(compareDate));
                            }
                        }
                    }

                    cancelJob(reminderList);
                    scheduleExactJob(reminderList);

                } catch (Exception ex) {
                    // A failure while processing the response is logged and told as a failed
                    // request is. Alarms that were already cancelled are not rescheduled.
                    Log.d("PANDA", ex.toString());
                    Toast.makeText(mContext, AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("PANDA", "Error: " + error.getMessage());
                Log.d("PANDA", error.toString());
                Toast.makeText(mContext, AppConfig.NO_INTERNET, Toast.LENGTH_LONG).show();
            }
        });

        // Allows 250 000 ms per attempt and one retry, with Volley's default backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                250 * 1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);


    }


    // cancel previous notifications
    private void cancelJob(List<ReminderModel> reminderList) {
        // Skips the same entries scheduleExactJob skips, those without a date or message, so both
        // walk the same indices.
        for (int j = 0; j < reminderList.size(); j++) {

            if (reminderList.get(j).getDate() == null || reminderList.get(j).getDate().equals("") || reminderList.get(j).getMessageContent() == null || reminderList.get(j).getMessageContent().equals(""))
                continue;

            final int NOTIFY_ID = j; // ID of notification
            Intent myIntent = new Intent(mContext, AlarmReceiver.class);
            myIntent.putExtra("notification_id", NOTIFY_ID);
            myIntent.putExtra(helper.AppConfig.MSG_TITLE, reminderList.get(j).getMsgType());
            myIntent.putExtra(helper.AppConfig.MSG_TYPE, reminderList.get(j).getCode());
            myIntent.putExtra(helper.AppConfig.MSG_CONTENT, reminderList.get(j).getMessageContent());
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            // With flags 0, getBroadcast returns the matching PendingIntent or makes one; matching
            // uses the request code and intent target but not extras, so an alarm set earlier
            // under this index for AlarmReceiver is cancelled even if its message differed.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, NOTIFY_ID, myIntent, 0);
            alarmManager.cancel(pendingIntent);
        }
    }

    // schedule the notifications

    @TargetApi(Build.VERSION_CODES.N)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void scheduleExactJob(List<ReminderModel> reminderList) {

        // Expects "HH:mm"; a value without a colon makes the split throw, and that exception
        // reaches the caller's catch after the alarms were already cancelled.
        String time = sessionManager.getLocalNotificationTime();
        String hours = time.split(":")[0];
        String minutes = time.split(":")[1];

        for (int j = 0; j < reminderList.size(); j++) {

            if (reminderList.get(j).getDate() == null || reminderList.get(j).getDate().equals("") || reminderList.get(j).getMessageContent() == null || reminderList.get(j).getMessageContent().equals(""))
                continue;

            final int NOTIFY_ID = j; // ID of notification
            Intent myIntent = new Intent(mContext, AlarmReceiver.class);
            myIntent.putExtra("notification_id", NOTIFY_ID);
            myIntent.putExtra(helper.AppConfig.MSG_TITLE, reminderList.get(j).getMsgType());
            myIntent.putExtra(helper.AppConfig.MSG_TYPE, reminderList.get(j).getCode());
            myIntent.putExtra(helper.AppConfig.MSG_CONTENT, reminderList.get(j).getMessageContent());
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            int no_of_days = getDaysBeforeReminder(reminderList.get(j).getDate(), reminderList.get(j).getDefaultDays()); // calculate no of days before going to fetch date
            // A negative count means the date is past or unparsable, or is nearer than the lead,
            // so no alarm is set.
            if (no_of_days < 0)
                continue;

            // Example: a count of 7 with the local time "09:30" gives 09:30:00 seven days from
            // today.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, no_of_days);
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minutes));
            calendar.set(Calendar.SECOND, 0);

            // When the count is 0 and the set time of day has already passed, the moment lies in
            // the past and the reminder is skipped.
            if (calendar.after(Calendar.getInstance())) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, NOTIFY_ID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Uses plain set below KitKat, where it is already exact, setExact up to before
                // Marshmallow, and setExactAndAllowWhileIdle from Marshmallow on so the alarm also
                // fires while the device is idle.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }

            }

        }

    }

    // calculate no of days to be subtracted in fetch date
    private int getDaysBeforeReminder(String notificationDateString, String days) {
        // Returns the whole days between today and the date, minus the lead. Example: a date 10
        // days ahead with days "3" gives 10 - 3 = 7; a date 2 days ahead with days "5" gives -3.
        // Today gives 0 whatever the lead, a past date gives -1, and a date or lead that fails to
        // parse also gives -1.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        // Today is formatted and parsed again to drop the time of day, so both dates compare as
        // calendar days at midnight, in UTC so that no daylight-saving change shortens a day.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A separate formatter in the device's zone formats today, so it is today's local date
        // that then gets parsed as UTC midnight.
        String currentDateStr = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        try {
            Date notificationDate = dateFormat.parse(notificationDateString);
            Date currentDate = dateFormat.parse(currentDateStr);
            if (notificationDate.after(currentDate)) {
                long diff = ((notificationDate.getTime() - currentDate.getTime()) / (24 * 60 * 60 * 1000) - Long.parseLong(days));
                return diff == 0 ? 0 : (int) diff;
            } else if (notificationDate.equals(currentDate)) {
                return 0;
            } else if (notificationDate.before(currentDate)) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
