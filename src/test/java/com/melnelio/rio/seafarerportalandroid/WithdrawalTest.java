/*
 * Checks drawer entry 7 against the stub server's withdrawals, and the read-only request screen.
 * open() clicks a row, takes the intent the home activity started and builds
 * PendingWithdrawalActivity from it, so the intent's extras reach the new screen. assertColours()
 * checks the status label's text colour and its GradientDrawable fill. text() reads a TextView by
 * id.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The withdrawals page and one request read only in PendingWithdrawalActivity. */
public class WithdrawalTest extends AppTestSupport {

    /**
     * Drawer item 7 shows the balance and the requests; a tap opens the request read only
     * with the four extras, in the pending colours for "PND" and the review colours for others.
     */
    @Test
    public void requestsListedAndOpenedReadOnly() throws Exception {
        HomeActivity home = signIn();
        openPage(home, 7);
        final ListView list = (ListView) home.findViewById(R.id.withdrawalListView);
        // The stub data holds three requests; the wait ends when the list shows exactly three.
        waitUntil("the requests", () -> list.getCount() == 3);
        assertEquals("2450.75", text(home, R.id.txtCurrentBalance));
        assertEquals("30-Apr-2025", text(home, R.id.txtDate));
        assertEquals("USD", text(home, R.id.txtCurrencyCode));
        TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtStatus);
        assertEquals("Pending", first.getText().toString());

        // Shown in turn so that each screen changes the status colours (the drawable state is shared).
        assertColours(open(home, list, 2), "Approved", R.color.review_text, R.color.on_review_bg);
        PendingWithdrawalActivity pending = open(home, list, 0);
        assertEquals("2450.75", text(pending, R.id.txtCurrentBalance));
        assertEquals("30-Apr-2025", text(pending, R.id.txtDate));
        assertEquals("USD", text(pending, R.id.txtCurrencyCode));
        assertEquals("250.00", text(pending, R.id.txtRequestedAmount));
        assertEquals("05-May-2025", text(pending, R.id.txtRequestedOn));
        assertEquals("Medical bills at home", text(pending, R.id.edtRemarksToOffice));
        // Both remark fields must be disabled, which is what keeps the opened request read only.
        assertFalse(pending.findViewById(R.id.edtRemarksToOffice).isEnabled());
        assertFalse(pending.findViewById(R.id.edtOfficeRemarks).isEnabled());
        assertColours(pending, "Pending", R.color.pending_text, R.color.pending_bg);

        PendingWithdrawalActivity review = open(home, list, 1);
        assertEquals("Checking the balance with the vessel", text(review, R.id.edtOfficeRemarks));
        assertColours(review, "On review", R.color.review_text, R.color.on_review_bg);
    }

    private static PendingWithdrawalActivity open(HomeActivity home, ListView list, int position) {
        // A null view is passed, and the position also serves as the row id.
        list.performItemClick(null, position, position);
        // getNextStartedActivity removes the intent it returns, so each open() sees only the
        // activity its own click started.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PendingWithdrawalActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PendingWithdrawalActivity.class, intent).setup().get();
    }

    private static void assertColours(PendingWithdrawalActivity activity, String status, int text, int background) {
        TextView view = (TextView) activity.findViewById(R.id.txtStatus);
        assertEquals(status, view.getText().toString());
        assertEquals(activity.getResources().getColor(text), view.getCurrentTextColor());
        // getColor() on the GradientDrawable gives its fill as a ColorStateList; the default
        // colour of that list is compared with the resource colour.
        assertEquals(activity.getResources().getColor(background),
                ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
