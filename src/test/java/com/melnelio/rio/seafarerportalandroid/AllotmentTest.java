/*
 * Drives the app under Robolectric against the stub server, as a user would. It signs in, opens
 * drawer item 6, and checks the expandable allotments list: its rows and months, paging on scroll,
 * long-press delete, adding an allotment through AddAllotment, and the amount field's Back
 * handling. The server's data gives a first page of 20 allotments and a second page of 6. Helpers
 * stand in for user actions: they answer the list picker with a result Intent, set a
 * DatePickerDialog, and confirm an AlertDialog. The looper is run with real sleeps in between
 * because Volley replies arrive on its own threads.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Allotments list, paging and delete; adding one; the amount field's Back handler. */
public class AllotmentTest extends AppTestSupport {

    @Test
    public void allotmentsPageListsTheServersAllotmentsWithTheirMonths() throws Exception {
        ExpandableListView list = openAllotments(signIn());
        View first = list.getChildAt(0);
        assertEquals("PETER DOE", text(first, R.id.txtBeneficiaryName));
        assertEquals("USD 750", text(first, R.id.txtAmount));
        assertEquals("Harbour Savings Bank - HSB-77881234", text(first, R.id.txtBankName));

        // Clicking a group row expands it, so list position 1 becomes that allotment's first month
        // row. settle lets the row be laid out before it is read.
        list.performItemClick(first, 0, 0);
        settle();
        assertTrue(list.isGroupExpanded(0));
        assertEquals("March 2027", text(list.getChildAt(1), R.id.txtMonth));
        assertEquals("Pending", text(list.getChildAt(1), R.id.txtStatus));
    }

    @Test
    public void scrollingToTheEndOfAFullPageLoadsTheNextPage() throws Exception {
        HomeActivity home = signIn();
        final ExpandableListView list = openAllotments(home);
        // getCount counts month rows as well as groups, so this is the list's last visible row,
        // not allotment 20.
        list.smoothScrollToPosition(list.getCount() - 1);
        // 20 becomes 26 once the second page's 6 allotments are added after the first page's.
        waitUntil("page 2 (Offset 1)", () -> list.getExpandableListAdapter().getGroupCount() == 26);
        assertEquals(3001, ids(list).get(25).intValue());

        // Back on the page, the first page is reloaded and paging starts over from it, also with
        // an allotment's months open, which are list rows but not allotments.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // Pause then resume makes the page fetch its first page again, which drops the second page
        // and brings the group count back to 20.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitUntil("the first page again", () -> list.getExpandableListAdapter().getGroupCount() == 20);
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        // With group 0 open, the list has more rows than the 20 allotments. Reaching its end must
        // still ask for page 2, so paging has to go by allotments, not rows.
        assertTrue(list.isGroupExpanded(0) && list.getCount() > 20);
        list.smoothScrollToPosition(list.getCount() - 1);
        waitUntil("page 2 again", () -> list.getExpandableListAdapter().getGroupCount() == 26);
    }

    /**
     * The tall screen keeps at least rows 0 to 4 laid out, which getChildAt needs, since it only
     * returns views that exist.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void longPressDeletesOnlyAnAllotmentWithNoProcessedMonth() throws Exception {
        final ExpandableListView list = openAllotments(signIn());
        assertEquals(3022, ids(list).get(4).intValue());
        // On the server 3022 is made all pending, so only the app's own rule can keep it.
        JSONArray months = server.data.getJSONArray("AllotmentDetails");
        // Only the server's copy changes. The months the app fetched on opening the page still
        // show 3022 as processed.
        for (int i = 0; i < months.length(); i++) {
            if (months.getJSONObject(i).getString("ALLOTMENT_ID").equals("3022")) months.getJSONObject(i).put("STATUS", "PEN");
        }
        longPressAndConfirm(list, 4);
        assertEquals("Allotment cannot be deleted, since it has been already processed.", ShadowToast.getTextOfLatestToast());

        // Row 0 is 3026, and it has no processed month, so the delete goes through.
        longPressAndConfirm(list, 0);
        waitUntil("3026 gone from the list", () -> !ids(list).contains(3026) && ids(list).size() == 20);
        assertFalse(onServer("3026"));
        assertTrue(onServer("3022"));
        // Removing row 0 moves each later allotment up by one, so 3022 goes from index 4 to 3. The
        // reload refills the first page to 20 from the 25 left on the server.
        assertEquals(3022, ids(list).get(3).intValue());
    }

    @Test
    public void afterADeletePagingStartsOverFromTheFirstPage() throws Exception {
        final ExpandableListView list = openAllotments(signIn());
        list.smoothScrollToPosition(list.getCount() - 1);
        // 26 groups means page 2 has been loaded before the delete.
        waitUntil("page 2 (Offset 1)", () -> list.getExpandableListAdapter().getGroupCount() == 26);
        // Brings row 0 back into view so getChildAt(0) is 3026 again.
        list.setSelection(0);
        settle();
        longPressAndConfirm(list, 0);
        waitUntil("3026 gone from the list", () -> !ids(list).contains(3026) && ids(list).size() == 20);
        list.smoothScrollToPosition(list.getCount() - 1);
        // After the delete, the list holds only the first 20. The next page now has 5, since 26
        // minus 1 leaves 25 in all.
        waitUntil("the 5 after the first page", () -> list.getExpandableListAdapter().getGroupCount() == 25);
    }

    @Test
    public void allotmentsLeftBeforeTheNextPageFailsStayQuiet() throws Exception {
        HomeActivity home = signIn();
        final ExpandableListView list = openAllotments(home);
        // The next Allotment/AllotmentFetchMobile call, the page 2 fetch, is held until failHeld
        // releases it with an error.
        holdThenFail("Allotment/AllotmentFetchMobile");
        list.smoothScrollToPosition(list.getCount() - 1);
        // A footer on the list is taken here as the sign that the next-page fetch has been sent.
        waitUntil("page 2 asked for", () -> list.getFooterViewsCount() > 0);
        openPage(home, 2);
        // The failure arrives after drawer item 2 has replaced the allotments page. The test
        // passes if handling it does not crash.
        failHeld(1);
    }

    @Test
    public void addAllotmentSavesItAndTheListShowsIt() throws Exception {
        HomeActivity home = signIn();
        final ExpandableListView list = openAllotments(home);
        AddAllotment form = openAddAllotment(home);
        // Home is paused, as it would be behind the form, so that its resume below refetches the
        // first page.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // The picker's id, 502, is what the server receives as BANK_ACCOUNT_ID.
        pick(form, R.id.edtBeneficiary, 4002, "502", "DOE,PETER,JAMES");
        pick(form, R.id.edtCurrency, 4003, "2", "EUR");
        ((EditText) form.findViewById(R.id.edtAmount)).setText("640");
        // DatePickerDialog months start at 0, so 0 is January and 2 is March. The saved period
        // runs from the first day of the from-month to the last day of the to-month: 2030-01-01 to
        // 2030-03-31.
        month(form, R.id.edtFromMonth, 2030, 0);
        month(form, R.id.edtToMonth, 2030, 2);
        form.findViewById(R.id.btnSave).performClick();
        // The form finishing is the sign that the save reply has been handled.
        waitUntil("the save", form::isFinishing);

        JSONArray all = server.data.getJSONArray("Allotments");
        // The stub server appends the saved allotment, so the last entry is the new one.
        JSONObject saved = all.getJSONObject(all.length() - 1);
        assertEquals("502", saved.getString("BANK_ACCOUNT_ID"));
        assertEquals("EUR", saved.getString("CODE"));
        assertEquals("640", saved.getString("AMOUNT"));
        assertEquals("2030-01-01", saved.getString("FROM_PERIOD"));
        assertEquals("2030-03-31", saved.getString("TO_PERIOD"));

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // The resume refetch puts the new allotment first; waitUntil retries until that reply is
        // shown.
        waitUntil("the new allotment on top", () -> text(list.getChildAt(0), R.id.txtAmount).equals("EUR 640"));
        assertEquals("PETER DOE", text(list.getChildAt(0), R.id.txtBeneficiaryName));
    }

    @Test
    public void backReleasedOnTheAmountFieldClearsItsFocus() throws Exception {
        HomeActivity home = signIn();
        openAllotments(home);
        CustomEditText amount = (CustomEditText) openAddAllotment(home).findViewById(R.id.edtAmount);
        assertTrue(amount.requestFocus());
        // A Back press on its own leaves focus where it is; only its release clears it.
        amount.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(amount.hasFocus());
        // The release is consumed, so the return value is true as well as focus being dropped.
        assertTrue(amount.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(amount.hasFocus());
    }

    /** Drawer item 6, once the first page of 20 is listed and the page's two first fetches are in. */
    private static ExpandableListView openAllotments(HomeActivity home) throws Exception {
        // Waiting for both replies keeps a late second reply from swapping the list's adapter in
        // the middle of a test.
        ExpandableListView list = (ExpandableListView) openPageAfterReplies(home, 6, R.id.lstAllotment, 2);
        assertEquals(20, list.getExpandableListAdapter().getGroupCount());
        return list;
    }

    private static AddAllotment openAddAllotment(HomeActivity home) {
        home.findViewById(R.id.btnAddAllotment).performClick();
        // Robolectric records the started Intent instead of launching it, so the test builds the
        // activity from that Intent itself.
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(AddAllotment.class.getName(), add.getComponent().getClassName());
        return Robolectric.buildActivity(AddAllotment.class, add).setup().get();
    }

    /** Opens the picker from the field and hands back its answer as MyAdapter does. */
    private static void pick(AddAllotment form, int field, int code, String id, String value) {
        form.findViewById(field).performClick();
        Intent picker = shadowOf(form).getNextStartedActivity();
        assertEquals(ListManagingActivity.class.getName(), picker.getComponent().getClassName());
        // The picker carries its request code as an extra, and the reply must come back under the
        // same code to reach the right field.
        assertEquals(code, picker.getIntExtra("REQUEST_CODE", 0));
        shadowOf(form).receiveResult(picker, code, new Intent().putExtra("id", id).putExtra("value", value));
    }

    private static void month(AddAllotment form, int field, int year, int month) {
        form.findViewById(field).performClick();
        // The field's click shows a date dialog; the latest dialog is that one.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the field holds the date before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPressAndConfirm(ExpandableListView list, int position) {
        // getChildAt counts from the first visible row, so position is on screen, not in the list.
        list.getChildAt(position).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Integer> ids(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<Integer> ids = new ArrayList<>();
        // Only groups are read, so open month rows never appear among the ids.
        for (int i = 0; i < adapter.getGroupCount(); i++) ids.add(((RemittancesModel) adapter.getGroup(i)).getId());
        return ids;
    }

    private boolean onServer(String id) throws Exception {
        JSONArray all = server.data.getJSONArray("Allotments");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("ID").equals(id)) return true;
        return false;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lets late answers arrive and the views lay out. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of 10 ms, about 300 ms. Each round advances the looper clock and also
        // sleeps for real, so replies from Volley's own threads can arrive.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
