/*
 * Checks drawer entry 2 against the stub server's trainings: row contents and status icons,
 * calendar events tied to the save-calendar setting, and the Volley threads a refresh uses.
 * Calendar is registered under CalendarContract.AUTHORITY, so the app's queries, inserts and
 * deletes land in it. ReminderEventsDbHelper shows which reminders the app recorded.
 * openTrainings() opens the page and waits for its five rows before any check.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import SQLiteHelper.ReminderEventsDbHelper;
import helper.SessionManager;

/** Drawer item 2 lists the trainings; calendar reminders follow the setting and the server. */
public class TrainingTest extends AppTestSupport {

    /** The device's calendar: one calendar; inserted events get ids 1, 2, ...; deletions noted. */
    public static class Calendar extends ContentProvider {
        final List<String> titles = new ArrayList<>();
        final List<Long> deleted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Every query, whatever its URI or selection, answers one row with _ID 7, so the app finds
         * a single calendar.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor calendars = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            calendars.addRow(new Object[]{7L});
            return calendars;
        }

        /**
         * The returned id is the count after adding, so the first insert yields .../1 and the
         * third .../3.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            titles.add(values.getAsString(CalendarContract.Events.TITLE));
            return ContentUris.withAppendedId(uri, titles.size());
        }

        /**
         * parseId reads the URI's last segment as the deleted event's id.
         */
        @Override public int delete(Uri uri, String s, String[] a) {
            deleted.add(ContentUris.parseId(uri));
            return 1;
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public String getType(Uri uri) { return null; }
    }

    private static ListView list(Fragment page) {
        return (ListView) page.getView().findViewById(R.id.trainingListView);
    }

    private static ListView openTrainings(HomeActivity home) throws Exception {
        final ListView list = list(openPage(home, 2));
        // Five is the row count of the stub data; the wait ends only once the adapter exists and
        // holds exactly that many rows.
        waitUntil("the trainings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        return list;
    }

    @Test
    public void drawerItemTwoListsTheServersTrainings() throws Exception {
        HomeActivity home = signIn();
        ListView list = openTrainings(home);
        assertEquals("Trainings", home.getTitle().toString());

        // A null convertView makes the adapter build a fresh row, independent of which rows the
        // ListView has laid out.
        View bst = list.getAdapter().getView(0, null, list);
        assertEquals("Basic Safety Training (STCW A-VI/1)", text(bst, R.id.txtCourseValue));
        assertEquals("11-Jan-2027 to 15-Jan-2027", text(bst, R.id.txtScheduleValue));
        assertEquals("Manila Maritime Training Centre", text(bst, R.id.txtVenueValue));
        assertEquals(R.drawable.approved, icon(bst));

        View brm = list.getAdapter().getView(3, null, list); // code 10107
        assertEquals("Bridge Resource Management", text(brm, R.id.txtCourseValue));
        assertEquals(R.drawable.pending, icon(brm));
    }

    @Test
    public void calendarRemindersFollowTheSettingAndTheServer() throws Exception {
        // The provider is set up before sign-in so the app's calendar calls reach it from the
        // first page load onwards.
        Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        HomeActivity home = signIn();
        ReminderEventsDbHelper reminders = new ReminderEventsDbHelper(home);
        // Reminder keys join start date, course and venue with no separator, as in "11-Jan-2027"
        // directly followed by the course and then the venue name.
        String bstKey = "11-Jan-2027Basic Safety Training (STCW A-VI/1)Manila Maritime Training Centre";
        String affKey = "08-Feb-2027Advanced Fire FightingSingapore Maritime Academy";

        openTrainings(home); // the setting is off by default
        assertTrue(calendar.titles.isEmpty());
        assertFalse(reminders.isReminderAdded("TRAINING", bstKey));

        new SessionManager(home).setSaveCalendarEvents(true);
        // Inserts follow row order, so Basic Safety Training gets event 1, Advanced Fire Fighting
        // 2 and Bridge Resource Management 3. The deletion check below relies on that 2.
        ListView list = openTrainings(home);
        // Only the three trainings with a FromDate get an event.
        assertEquals("[Basic Safety Training (STCW A-VI/1), Advanced Fire Fighting, Bridge Resource Management]",
                calendar.titles.toString());
        assertTrue(reminders.isReminderAdded("TRAINING", bstKey));
        assertTrue(reminders.isReminderAdded("TRAINING", affKey));

        // The office drops Advanced Fire Fighting (event 2); a pull to refresh removes its reminder.
        JSONArray trainings = server.data.getJSONArray("Trainings");
        trainings.remove(1);
        // The private mListener field of SwipeRefreshLayout is read by reflection and called
        // directly, doing what a pull gesture would without simulating touches; the field name
        // belongs to the support library's internals.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((View) list.getParent());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        final ListView shown = list;
        waitUntil("the refresh", () -> shown.getAdapter().getCount() == 4);
        assertFalse(reminders.isReminderAdded("TRAINING", affKey));
        assertTrue(reminders.isReminderAdded("TRAINING", bstKey));
        // Only event 2, the dropped training, is deleted; the other reminders stay in place.
        assertEquals("[2]", calendar.deleted.toString());
        assertEquals(3, calendar.titles.size()); // no second event for the ones kept
    }

    /** A pull to refresh goes through the application's request queue: no new Volley threads. */
    @Test
    public void refreshStartsNoRequestQueue() throws Exception {
        final ListView list = openTrainings(signIn());
        long threads = volleyThreads();
        // The adapter object is captured so that the wait below ends once the refresh installs a
        // new one.
        final Object shown = list.getAdapter();
        ChatTest.refresh((View) list.getParent());
        waitUntil("the refresh", () -> list.getAdapter() != shown);
        // Equal counts before and after mean the refresh started no further Volley threads, as
        // counted by volleyThreads().
        assertEquals(threads, volleyThreads());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // The shadow reports the resource id the background drawable was created from, so icons
        // are compared by R.drawable id rather than by pixels.
        return shadowOf(row.findViewById(R.id.imgStatus).getBackground()).getCreatedFromResId();
    }
}
