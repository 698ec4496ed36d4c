/*
 * Drives the expense bills page and SubmitBillActivity through Robolectric against the shared
 * server's data, checking both the screens and the stored JSON. A run signs in and opens the bills
 * page with openBills. It then starts SubmitBillActivity from the intent the home screen fired,
 * fills or leaves out fields, and saves through the menu. It checks the list and the records that
 * bill(id) reads from server.data. pickPhoto answers the camera button's chooser with a generated
 * PNG. returnTo plays the home screen's lifecycle back to resumed, and the list is asserted on
 * again after it.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The expense bills page and SubmitBillActivity. */
public class ExpenseTest extends AppTestSupport {

    /** The list, + adds a bill with a photo, tapping an editable bill amends it. */
    @Test
    public void listAddAndAmendBills() throws Exception {
        HomeActivity home = signIn();
        final ListView list = openBills(home);
        // The fixture holds four bills, and row 0 starts as bill 4, which later becomes row 1 once
        // the new bill is listed above it.
        assertEquals(4, list.getCount());
        assertEquals("Hotel night before joining", text(list, 0, R.id.txtDesc));
        // The list shows amounts with two decimals, so the stored 180 reads "180.00" here.
        assertEquals("180.00", text(list, 0, R.id.txtAmount));
        assertEquals("SGD", text(list, 0, R.id.txtCurrency));

        home.findViewById(R.id.btnAddExpense).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SubmitBillActivity.class.getName(), intent.getComponent().getClassName());
        // No EXPENSE_MODEL extra marks a new bill; openRow asserts the opposite for an edit.
        assertFalse(intent.hasExtra("EXPENSE_MODEL"));
        final SubmitBillActivity bill = Robolectric.buildActivity(SubmitBillActivity.class, intent).setup().get();
        assertEquals("", field(bill, R.id.edtAmount).getText().toString());
        // Position 0 is the spinner's unselected state; the validation run shows that saving from
        // it is refused with the expense-type error.
        assertEquals(0, spinner(bill, R.id.spnExpenseType).getSelectedItemPosition());
        spinner(bill, R.id.spnExpenseType).setSelection(1); // Travel
        spinner(bill, R.id.spnVesselList).setSelection(2); // MT Nordic Breeze
        spinner(bill, R.id.spnCurrency).setSelection(2); // EUR
        field(bill, R.id.edtAmount).setText("75.5");
        field(bill, R.id.edtDate).setText("06-May-2025");
        field(bill, R.id.txtDescription).setText("Crew change taxi");
        // A photo is required: without one, save stops on the noImage toast, as the validation run
        // shows.
        pickPhoto(bill);
        shadowOf(bill).clickMenuItem(R.id.action_save);
        // The save posts in the background and the activity finishes only on success, so waiting
        // for isFinishing is the sign that the post landed.
        waitUntil("the new bill saved", bill::isFinishing);

        // The new bill gets id "5", after the four fixture bills.
        JSONObject saved = bill("5");
        assertEquals("75.5", saved.getString("Amount"));
        assertEquals("Crew change taxi", saved.getString("ExpenseDescription"));
        assertEquals("Travel", saved.getString("Category_Name"));
        // Vessel spinner position 2 is stored as VesselId "202", so the id comes from the vessel
        // list and not from the position.
        assertEquals("202", saved.getString("VesselId"));
        assertEquals("EUR", saved.getString("Currency"));
        assertEquals("06-May-2025", saved.getString("InsedentialDate"));
        // The receipt is uploaded separately as a file under type "EXPENSE" and the bill's id; a
        // non-empty Content shows the picked image reached it.
        assertTrue(server.files("EXPENSE", "5").getJSONObject(0).getString("Content").length() > 0);
        // The list is only re-checked after returnTo has taken home back through resume; the count
        // of 5 that follows shows the page reloaded on its way back.
        returnTo(home);
        assertEquals(5, list.getCount());
        assertEquals("Crew change taxi", text(list, 0, R.id.txtDesc));
        // The amount typed as "75.5" is stored as typed but listed padded to "75.50".
        assertEquals("75.50", text(list, 0, R.id.txtAmount));
        assertEquals("EUR", text(list, 0, R.id.txtCurrency));

        // Bill 4 (pending) is now the second row.
        final SubmitBillActivity edit = openRow(home, list, 1);
        // An editable bill downloads its stored image into the app's files directory as
        // Bill_<id>.png. The fields are read only once that file has content and no progress
        // dialog is showing.
        final File image = new File(edit.getFilesDir(), "SeafarerPortalNauticFleet/Bill_4.png");
        waitUntil("the bill's image", () -> image.length() > 0 && !dialogShowing());
        assertEquals("180.00", field(edit, R.id.edtAmount).getText().toString());
        // Concatenating with "" turns the selected item into its string form, and a null selection
        // into "null".
        assertEquals("Accommodation", "" + spinner(edit, R.id.spnExpenseType).getSelectedItem());
        field(edit, R.id.edtAmount).setText("210");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitUntil("the amendment saved", edit::isFinishing);
        // The amendment rewrites bill 4 in place rather than adding a record, which is why the
        // list still counts 5.
        assertEquals("210", bill("4").getString("Amount"));
        returnTo(home);
        assertEquals(5, list.getCount());
        assertEquals("Hotel night before joining", text(list, 1, R.id.txtDesc));
        assertEquals("210.00", text(list, 1, R.id.txtAmount));
    }

    /** SubmitBillActivity's checks in order; nothing is posted until all pass. */
    @Test
    public void missingFieldsAreRefusedInOrder() throws Exception {
        // Every check below fires on a separate save, one field at a time, in this order: type,
        // vessel, currency, amount, date, description, image.
        HomeActivity home = signIn();
        openBills(home);
        home.findViewById(R.id.btnAddExpense).performClick();
        SubmitBillActivity bill = Robolectric.buildActivity(SubmitBillActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // A new bill starts on the session's default currency (USD).
        assertEquals(1, spinner(bill, R.id.spnCurrency).getSelectedItemPosition());
        // Clearing the default currency lets the currency check fail in its turn.
        spinner(bill, R.id.spnCurrency).setSelection(0);

        save(bill);
        assertEquals(bill.getString(R.string.expense_type_validation), "" + spinner(bill, R.id.spnExpenseType).getError());
        // Any real type (position 3 here) gets past the first check; the next save then stops on
        // the vessel.
        spinner(bill, R.id.spnExpenseType).setSelection(3);
        save(bill);
        assertEquals(bill.getString(R.string.vessel_validation), "" + spinner(bill, R.id.spnVesselList).getError());
        spinner(bill, R.id.spnVesselList).setSelection(1);
        save(bill);
        assertEquals(bill.getString(R.string.currency_validation), "" + spinner(bill, R.id.spnCurrency).getError());
        spinner(bill, R.id.spnCurrency).setSelection(1);
        save(bill);
        assertEquals(bill.getString(R.string.noAmount), error(bill, R.id.input_Amount));
        field(bill, R.id.edtAmount).setText("12");
        save(bill);
        assertEquals(bill.getString(R.string.date_validation), error(bill, R.id.input_Date));
        field(bill, R.id.edtDate).setText("01-May-2025");
        save(bill);
        assertEquals(bill.getString(R.string.noDesc), error(bill, R.id.input_Desc));
        field(bill, R.id.txtDescription).setText("Medicines");
        // A photo over the session's 5 MB limit is refused and counts as none.
        pickPhoto(bill, 6 << 20);
        assertEquals("Uploading file should not exceed 5MB", ShadowToast.getTextOfLatestToast());
        save(bill);
        // The refused photo leaves the bill without an image, so the last check still fails.
        assertEquals(bill.getString(R.string.noImage), ShadowToast.getTextOfLatestToast());
        assertFalse(bill.isFinishing());
        // Still the four fixture bills: no save in the run reached the server.
        assertEquals(4, server.data.getJSONArray("Expenses").length());
    }

    /** With the SF_VSL_SEL feature on, the vessel is hidden and not asked for. */
    @Test
    public void vesselNotAskedWhenFeatureOn() throws Exception {
        // The flag is switched on in the server's login data before signIn, so the session picks
        // it up at sign-in.
        JSONArray features = server.data.getJSONArray("LoginFeatures");
        for (int i = 0; i < features.length(); i++) {
            if (features.getJSONObject(i).getString("Code").equals("SF_VSL_SEL"))
                features.getJSONObject(i).put("IsEnabled", "Y");
        }
        HomeActivity home = signIn();
        openBills(home);
        home.findViewById(R.id.btnAddExpense).performClick();
        SubmitBillActivity bill = Robolectric.buildActivity(SubmitBillActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, bill.findViewById(R.id.spnVesselList).getVisibility());
        spinner(bill, R.id.spnExpenseType).setSelection(1);
        // With the vessel hidden, save skips the vessel check: no error is set on it, and the
        // first failure is the empty amount.
        save(bill);
        assertNull(spinner(bill, R.id.spnVesselList).getError());
        assertEquals(bill.getString(R.string.noAmount), error(bill, R.id.input_Amount));
    }

    /** An approved bill is locked and its save refused, with nothing posted. */
    @Test
    public void approvedBillIsLockedAndPostsNothing() throws Exception {
        HomeActivity home = signIn();
        ListView list = openBills(home);
        // A string snapshot of every bill, compared after the refused save to show nothing
        // changed.
        String before = server.data.getJSONArray("Expenses").toString();

        // Row 3, the oldest, is bill 1, which the fixture has approved.
        SubmitBillActivity approved = openRow(home, list, 3); // bill 1, approved
        // The edit screen fetches the bill's image behind a dialog; waiting for it to close keeps
        // the following checks from racing that load.
        waitUntil("the image", () -> !dialogShowing());
        assertFalse(field(approved, R.id.edtAmount).isEnabled());
        assertFalse(approved.findViewById(R.id.btnCamera).isEnabled());
        save(approved);
        assertEquals("You cannot update an Approved/Rejected Bill.", ShadowToast.getTextOfLatestToast());
        assertFalse(approved.isFinishing());
        // The whole expenses array is unchanged, so the lock is enforced before any post.
        assertEquals(before, server.data.getJSONArray("Expenses").toString());
    }

    /**
     * Opens drawer page 1 and waits until all four fixture bills are bound, with item 0 non-null.
     * It therefore has to be called before any bill is added.
     */
    private ListView openBills(HomeActivity home) throws Exception {
        openPage(home, 1);
        final ListView list = (ListView) home.findViewById(R.id.expenseListView);
        waitUntil("the bills", () -> list.getCount() == 4 && list.getAdapter().getItem(0) != null);
        return list;
    }

    private SubmitBillActivity openRow(HomeActivity home, ListView list, int position) {
        // No row view is passed; position doubles as the row id.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertTrue(intent.hasExtra("EXPENSE_MODEL"));
        return Robolectric.buildActivity(SubmitBillActivity.class, intent).setup().get();
    }

    /** Answers EasyImage's chooser with a small PNG written to the app's cache. */
    private static void pickPhoto(SubmitBillActivity bill) throws Exception {
        // A length of 0 never exceeds the written file's size, so no padding happens.
        pickPhoto(bill, 0);
    }

    /** The same, with the file padded to length bytes when length is larger. */
    private static void pickPhoto(SubmitBillActivity bill, long length) throws Exception {
        File png = new File(bill.getCacheDir(), "receipt.png");
        // A 40x30 RGB image, written fresh on each call so every pick starts from the same small
        // file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        if (length > png.length()) {
            // setLength extends the file with zero bytes up to length, enough to trip the
            // activity's size limit.
            try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(png, "rw")) {
                file.setLength(length);
            }
        }
        // The camera button starts a chooser for a result. That intent is answered with RESULT_OK
        // and the file's Uri, as a user picking the file would.
        bill.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(bill).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(bill).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Runs the posted work that handles the result, such as the size check and its toast,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user comes back to the home screen from SubmitBillActivity. */
    private static void returnTo(Activity home) {
        // Walks the home activity through pause, stop, restart, start and resume, as when
        // SubmitBillActivity closes. The final idle runs what its resume posts.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        instrumentation.callActivityOnResume(home);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject bill(String id) throws Exception {
        JSONArray bills = server.data.getJSONArray("Expenses");
        for (int i = 0; i < bills.length(); i++) {
            // Ids are compared as strings; the first match is returned.
            if (bills.getJSONObject(i).getString("Expense_Id").equals(id)) return bills.getJSONObject(i);
        }
        // An absent id fails the run with the id in the message instead of returning null.
        throw new AssertionError("no bill " + id);
    }

    private static void save(Activity bill) {
        // Idling after the click runs the validation and any toast at once. Unlike a successful
        // save, a refused one has nothing to wait for.
        shadowOf(bill).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean dialogShowing() {
        // Robolectric's latest dialog; false when no dialog was ever created or it has been
        // dismissed.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row from the adapter, with no view to reuse, so the text is what the
        // adapter binds, whether or not the row is laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static MaterialSpinner spinner(Activity activity, int id) {
        return (MaterialSpinner) activity.findViewById(id);
    }

    private static String error(Activity activity, int id) {
        // Prefixing "" gives "null" when no error is set, so a missing error fails the equality
        // check and does not throw.
        return "" + ((TextInputLayout) activity.findViewById(id)).getError();
    }
}
