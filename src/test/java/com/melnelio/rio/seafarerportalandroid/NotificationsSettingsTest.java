/*
 * Covers the notifications list (drawer item 0) and the settings page (drawer item 4), whose
 * SettingsAdapter rows set each reminder type's lead days and on/off switch. reminders() replaces
 * the server's Reminders before signIn, with dates given as days from today. setLeadDays types
 * into a row and waits through rescheduled(), which empties the ReminderListHelper cache first and
 * waits for the adapter's fetch to store it again. alarms() maps each scheduled alarm's MSG_TYPE
 * extra to its trigger time. at() builds the matching expected text, so an expected time is the
 * reminder's day offset minus its lead days.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SQLiteHelper.NotificationDbHelper;
import SQLiteHelper.ReminderListHelper;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import helper.AlarmReceiver;
import helper.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The notifications page and the notification settings page. */
public class NotificationsSettingsTest extends AppTestSupport {

    /** Drawer item 0 lists the server's notifications, newest first, unread ones shaded. */
    @Test
    public void notificationsListed() throws Exception {
        HomeActivity home = signIn();
        openPage(home, 0);
        final ListView list = (ListView) home.findViewById(R.id.notificationsListView);
        // The list gets its MyNotificationsAdapter only once loaded, so both the adapter type and
        // the five items are waited for.
        waitUntil("the notifications", () -> list.getAdapter() instanceof MyNotificationsAdapter && list.getCount() == 5);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Training scheduled", text(newest, R.id.txtCaption));
        assertEquals("Advanced Fire Fighting refresher has been planned for you.", text(newest, R.id.txtMsgDesc));
        assertTrue(text(newest, R.id.txtTimeDuration).endsWith("ago"));
        // Unread rows get a background and an elapsed time ending in "ago"; the read row at the
        // end has neither.
        assertTrue(newest.findViewById(R.id.relLayout).getBackground() != null);
        View read = list.getAdapter().getView(4, null, list);
        assertEquals("New download", text(read, R.id.txtCaption));
        assertEquals("", text(read, R.id.txtTimeDuration));
        assertNull(read.findViewById(R.id.relLayout).getBackground());
    }

    /**
     * The types with their lead days and switches; a changed lead day is stored and schedules
     * its reminder; a switched-off type's alarm posts nothing; the calendar switch is stored and asks
     * for the calendar permissions.
     */
    @Test
    public void settingsStoreChoicesAndScheduleAlarms() throws Exception {
        // DOA falls 30 days ahead with 15 lead days; TRNEXP falls 40 days ahead with 60.
        reminders(new String[][]{
                {"DOA", "Date of availability", "30", "Joining", "15"},
                {"TRNEXP", "Training expiry", "40", "Course expires", "60"}});
        HomeActivity home = signIn();
        RecyclerView rows = openSettings(home, 2);
        assertEquals("Date of availability", text(row(rows, 0), R.id.reminderNameTV));
        assertEquals("15", text(row(rows, 0), R.id.dayCountTV));
        assertEquals("Training expiry", text(row(rows, 1), R.id.reminderNameTV));
        assertEquals("60", text(row(rows, 1), R.id.dayCountTV));
        assertTrue(((Switch) row(rows, 1).findViewById(R.id.notifSwitch)).isChecked());
        // Opening the page schedules nothing; alarms appear only after an edit.
        assertTrue(alarms(home).isEmpty());

        // DOA: 30 - 7 = day 23. TRNEXP: 40 - 5 = day 35.
        setLeadDays(rows, 0, "7");
        setLeadDays(rows, 1, "5");
        // The lead days are stored as the typed string in NotificationDbHelper.
        assertEquals("7", new NotificationDbHelper(home).getNotificationList().get(0).getUserDefinedDays());
        assertEquals(at(home, 23), alarms(home).get("DOA"));
        assertEquals(at(home, 35), alarms(home).get("TRNEXP"));

        final View onOff = row(rows, 1).findViewById(R.id.notifSwitch);
        // The switch click triggers the same fetch as an edit, so it goes through rescheduled too.
        rescheduled(home, () -> onOff.performClick());
        assertEquals("N", new NotificationDbHelper(home).getNotificationList().get(1).getIsUserConfigured());
        // Turning TRNEXP off leaves DOA's alarm at day 23.
        assertEquals(at(home, 23), alarms(home).get("DOA"));
        // When the alarms fire, the switched-off type posts nothing.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            new AlarmReceiver().onReceive(home, shadowOf(alarm.operation).getSavedIntent());
        }
        List<Notification> posted = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // One notification, DOA's "Joining"; the switched-off TRNEXP posts nothing.
        assertEquals(1, posted.size());
        assertEquals("Joining", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // The calendar switch is stored; turned on, it asks for both calendar permissions in one
        // request unless they are held.
        Switch calendar = (Switch) home.findViewById(R.id.switchCalendarEvents);
        assertFalse(calendar.isChecked());
        // With both permissions held, switching on stores the choice and requests nothing.
        shadowOf(home).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        calendar.performClick();
        assertTrue(new SessionManager(home).getSaveCalendarEvents());
        assertNull(shadowOf(home).getLastRequestedPermission());
        calendar.performClick();
        assertFalse(new SessionManager(home).getSaveCalendarEvents());
        // With only WRITE_CALENDAR missing, switching on still stores true and asks for both
        // permissions in one request.
        shadowOf(home).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        calendar.performClick();
        assertTrue(new SessionManager(home).getSaveCalendarEvents());
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
    }

    /** SettingsAdapter's day arithmetic: only a reminder whose date minus lead days is ahead fires. */
    @Test
    public void onlyFutureRemindersWithDateAndMessageFire() throws Exception {
        // Dates are -3, 10, none, 20 and 12 days from today; only PLAN, 12 - 2 = day 10, is ahead
        // with a date and a message.
        reminders(new String[][]{
                {"DOA", "Date of availability", "-3", "Joining", "1"},
                {"DOCEXP", "Document expiry", "10", "Passport expires", "1"},
                {"TRNEXP", "Training expiry", "", "Course expires", "1"},
                {"NEWS", "News", "20", "", "1"},
                {"PLAN", "Plan", "12", "Plan ahead", "1"}});
        HomeActivity home = signIn();
        RecyclerView rows = openSettings(home, 5);
        setLeadDays(rows, 0, "1"); // date passed
        setLeadDays(rows, 1, "11"); // lead days beyond the gap
        setLeadDays(rows, 2, "1"); // no date
        setLeadDays(rows, 3, "1"); // no message
        setLeadDays(rows, 4, "2");
        Map<String, String> alarms = alarms(home);
        assertEquals(at(home, 10), alarms.get("PLAN"));
        // A single alarm: each other row is skipped for its own reason.
        assertEquals(1, alarms.size());
    }

    /** Editing one type leaves the others, whose lead days were never set, on their default days. */
    @Test
    public void untouchedTypesKeepTheirDefaultDays() throws Exception {
        // TRNEXP's default 10 lead days put its alarm at 40 - 10 = day 30, though only DOA's row
        // was edited, to 30 - 7 = day 23.
        reminders(new String[][]{
                {"DOA", "Date of availability", "30", "Joining", "15"},
                {"TRNEXP", "Training expiry", "40", "Course expires", "10"}});
        HomeActivity home = signIn();
        RecyclerView rows = openSettings(home, 2);
        setLeadDays(rows, 0, "7");
        assertEquals(at(home, 23), alarms(home).get("DOA"));
        assertEquals(at(home, 30), alarms(home).get("TRNEXP"));
    }

    /** Rescheduled after the office changed a reminder's text, the alarm carries the new text. */
    @Test
    public void rescheduledAlarmCarriesTheNewText() throws Exception {
        reminders(new String[][]{{"DOA", "Date of availability", "30", "Joining", "15"}});
        HomeActivity home = signIn();
        RecyclerView rows = openSettings(home, 1);
        setLeadDays(rows, 0, "7");
        // The text changes on the server between the two edits, so the second fetch brings the new
        // text.
        server.data.getJSONArray("Reminders").getJSONObject(0).put("MessageContent", "Joining on the 5th");
        setLeadDays(rows, 0, "8");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm's MSG_CONTENT extra carries the message that the notification shows.
        assertEquals("Joining on the 5th", shadowOf(alarm.operation).getSavedIntent().getStringExtra(helper.AppConfig.MSG_CONTENT));
    }

    /** A reply that cannot be processed (a birthday with no date) is reported; the profile image path stays. */
    @Test
    public void unprocessableReplyIsReportedAndKeepsTheProfileImage() throws Exception {
        // A birthday reminder with no date is the reply the adapter cannot process.
        reminders(new String[][]{{"DOB", "Date of birth", "", "Happy birthday", "1"}});
        HomeActivity home = signIn();
        new SessionManager(home).setEmpProfileImgPath("/data/me.jpg");
        setLeadDays(openSettings(home, 1), 0, "2");
        // Read straight from the SeafarerPortalSession preferences, so a cleared path would show
        // as null.
        assertEquals("/data/me.jpg", home.getSharedPreferences("SeafarerPortalSession", 0).getString("EmpProfileImgPath", null));
        // The failure is reported with the NO_INTERNET text.
        assertEquals(AppConfig.NO_INTERNET, ShadowToast.getTextOfLatestToast());
    }

    /** Rows bound again still make one fetch per edit, none on binding. */
    @Test
    public void reboundRowFetchesOncePerEdit() throws Exception {
        reminders(new String[][]{{"DOA", "Date of availability", "30", "Joining", "15"}});
        RecyclerView rows = openSettings(signIn(), 1);
        // Rebinding twice before the edit must not add to fetches; only the edit may.
        AtomicInteger fetches = ChatTest.counted(server, "Home/NotificationRemainderList");
        for (int i = 0; i < 2; i++) {
            // notifyDataSetChanged followed by row's re-layout binds the row again each time.
            rows.getAdapter().notifyDataSetChanged();
            row(rows, 0);
        }
        setLeadDays(rows, 0, "7");
        // About half a second of extra idling, so any second fetch the edit set off would be
        // counted.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, fetches.get());
    }

    /** On a device in another language the server's English dates still schedule the reminders. */
    @Test
    public void remindersScheduleOnADeviceInAnotherLanguage() throws Exception {
        reminders(new String[][]{{"DOA", "Date of availability", "30", "Joining", "15"}});
        HomeActivity home = signIn();
        RecyclerView rows = openSettings(home, 1);
        Locale device = Locale.getDefault();
        // Russian month names differ from the server's English ones. The default locale is
        // restored in finally so later runs keep the device's own.
        Locale.setDefault(new Locale("ru"));
        try {
            setLeadDays(rows, 0, "7");
        } finally {
            Locale.setDefault(device);
        }
        assertEquals(at(home, 23), alarms(home).get("DOA"));
    }

    /** Settings and Notifications fetch, and every edit, through the application's queue: no new Volley threads. */
    @Test
    public void pagesAndEditsStartNoRequestQueues() throws Exception {
        reminders(new String[][]{{"DOA", "Date of availability", "30", "Joining", "15"}});
        HomeActivity home = signIn();
        RecyclerView rows = openSettings(home, 1);
        // Threads counted after the first page load; the edit and the page reloads must leave the
        // count unchanged.
        long threads = volleyThreads();
        setLeadDays(rows, 0, "7");
        openSettings(home, 1);
        openPage(home, 0);
        final ListView list = (ListView) home.findViewById(R.id.notificationsListView);
        waitUntil("the notifications", () -> list.getAdapter() instanceof MyNotificationsAdapter);
        assertEquals(threads, volleyThreads());
    }

    /** Replaces the crew member's reminders: code, title, days from today ("" for none), message, lead days. */
    private void reminders(String[][] rows) throws Exception {
        // Each row becomes a reminder for EmpId 1001, with its Date "" when blank or else the
        // offset day in English dd-MMM-yyyy. The whole Reminders array is replaced.
        JSONArray list = new JSONArray();
        for (String[] r : rows) {
            list.put(new JSONObject().put("EmpId", "1001").put("Code", r[0]).put("MsgType", r[1])
                    .put("Date", r[2].isEmpty() ? "" : day(Integer.parseInt(r[2]), "dd-MMM-yyyy"))
                    .put("MessageContent", r[3]).put("DefaultDays", r[4]));
        }
        server.data.put("Reminders", list);
    }

    private static RecyclerView openSettings(HomeActivity home, final int count) throws Exception {
        // Drawer item 4 is the settings page; it is ready once a SettingsAdapter holds count rows.
        openPage(home, 4);
        final RecyclerView rows = (RecyclerView) home.findViewById(R.id.settingsRecyclerView);
        waitUntil("the settings", () -> rows.getAdapter() instanceof SettingsAdapter && rows.getAdapter().getItemCount() == count);
        return rows;
    }

    private static View row(RecyclerView rows, int position) {
        // Measures and lays out at 1080 by 4000 pixels on each call, so the row has a view holder;
        // findViewHolderForAdapterPosition returns null for a row not laid out.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types the lead days and waits until the adapter has fetched the reminders and rescheduled. */
    private static void setLeadDays(RecyclerView rows, int position, String days) throws Exception {
        TextView field = (TextView) row(rows, position).findViewById(R.id.dayCountTV);
        // The adapter reacts to the text change, so the wait covers its fetch and rescheduling.
        rescheduled(rows.getContext(), () -> field.setText(days));
    }

    /** Runs the action, then waits until the reminder list it fetches is stored again. */
    private static void rescheduled(Context context, Runnable action) throws Exception {
        final ReminderListHelper cache = new ReminderListHelper(context);
        // Emptying the cache first means a non-empty list can only come from the fetch that the
        // action starts; otherwise the earlier list would end the wait at once.
        cache.setReminders(new JSONObject().put("ReminderList", new JSONArray()));
        action.run();
        waitUntil("the rescheduling", () -> !cache.fetchReminders().isEmpty());
    }

    /** The scheduled alarms: reminder code -> trigger time. */
    private static Map<String, String> alarms(Context context) {
        // Keyed by reminder code, so two alarms with the same code would keep only the last.
        Map<String, String> alarms = new HashMap<String, String>();
        ShadowAlarmManager shadow = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
            String code = shadowOf(alarm.operation).getSavedIntent().getStringExtra(helper.AppConfig.MSG_TYPE);
            // Formatted in the default time zone and in English, the same way at() builds its
            // text.
            alarms.put(code, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(alarm.getTriggerAtMs()));
        }
        return alarms;
    }

    /** The given day from today at the session's notification time. */
    private static String at(Context context, int days) {
        // at(home, 23) is today plus 23 days as "yyyy-MM-dd ", then the session's notification
        // time and ":00". That matches the alarm format only when the time is given as hours and
        // minutes.
        return day(days, "yyyy-MM-dd ") + new SessionManager(context).getLocalNotificationTime() + ":00";
    }

    private static String day(int days, String format) {
        // Calendar.add rolls the month and year over, so offsets past a month end still give the
        // right day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        // The English locale keeps "MMM" as English month names whatever the default locale is.
        return new SimpleDateFormat(format, Locale.ENGLISH).format(calendar.getTime());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
