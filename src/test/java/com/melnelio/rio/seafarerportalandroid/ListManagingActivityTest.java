/*
 * Drives ListManagingActivity, the searchable pick list, for each kind of list it serves, selected
 * by the REQUEST_CODE extra. The codes are 4001 countries, 4002 account holders, 4003 currencies
 * and 4004 account types. Each pick finishes the activity with a result code equal to the request
 * code and id and value extras. Account holders also carry relation and relationId. type sets the
 * search text, and rows then advances the main looper and reads the titles of the rows laid out in
 * the RecyclerView. tap clicks one of those rows and hands back the finished activity's shadow for
 * its result.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The searchable pick list for account holders, countries, currencies and account types. */
@Config(qualifiers = "h1000dp")
public class ListManagingActivityTest extends AppTestSupport {

    /**
     * The account-holder list opened from AddAllotment's beneficiary field, filtered, picked, and
     * the pick passed back into the form.
     */
    @Test
    public void accountHolderPickFromAddAllotmentFiltersAndReturnsTheShownRow() throws Exception {
        HomeActivity home = signIn();
        openPage(home, 6);
        home.findViewById(R.id.btnAddAllotment).performClick();
        AddAllotment form = Robolectric.buildActivity(AddAllotment.class, shadowOf(home).getNextStartedActivity()).setup().get();
        form.findViewById(R.id.edtBeneficiary).performClick();
        Intent request = shadowOf(form).getNextStartedActivity();
        final ListManagingActivity picker = Robolectric.buildActivity(ListManagingActivity.class, request).setup().get();

        // The holders arrive from the server, so the rows are polled until all four are bound.
        waitUntil("the account holders", () -> rows(picker).size() == 4);
        // join drops an empty or null middle name and keeps all three parts otherwise
        assertEquals(Arrays.asList("DOE,JANE", "DOE,PETER,JAMES", "DOE,MARY", "DOE,EMILY,ROSE"), rows(picker));
        // Typing "Pet" leaves only the holder whose name contains it.
        type(picker, "Pet");
        assertEquals(Arrays.asList("DOE,PETER,JAMES"), rows(picker));

        // Row 0 of the filtered list is the one shown, not row 0 of the full list.
        ShadowActivity answer = tap(picker, 0);
        assertEquals(4002, answer.getResultCode());
        Intent result = answer.getResultIntent();
        assertEquals("502", result.getStringExtra("id"));
        assertEquals("DOE,PETER,JAMES", result.getStringExtra("value"));
        // Relation extras come only with holders; a country pick has no relationId.
        assertEquals("Son", result.getStringExtra("relation"));
        assertEquals("2", result.getStringExtra("relationId"));

        // Feeds the pick back as the form's activity result, which puts the value into
        // edtBeneficiary.
        shadowOf(form).receiveResult(request, answer.getResultCode(), result);
        assertEquals("DOE,PETER,JAMES", ((EditText) form.findViewById(R.id.edtBeneficiary)).getText().toString());
    }

    @Test
    public void countryCurrencyAndAccountTypeListsShowFilterAndReturnThePick() throws Exception {
        signIn();
        ListManagingActivity countries = picker(4001);
        List<String> all = Arrays.asList("India", "Norway", "Philippines", "Singapore", "United Kingdom", "United States");
        assertEquals(all, rows(countries));
        // Filtering ignores case: "uNITED" matches both United rows.
        type(countries, "uNITED");
        assertEquals(Arrays.asList("United Kingdom", "United States"), rows(countries));
        // Clearing the search text restores the full list.
        type(countries, "");
        assertEquals(all, rows(countries));
        // Row 5 of the unfiltered list is United States, whose id is "6".
        ShadowActivity answer = tap(countries, 5);
        assertEquals(4001, answer.getResultCode());
        assertEquals("United States", answer.getResultIntent().getStringExtra("value"));
        assertEquals("6", answer.getResultIntent().getStringExtra("id"));
        assertFalse(answer.getResultIntent().hasExtra("relationId"));

        ListManagingActivity currencies = picker(4003);
        // Currencies keep their stored order, with USD first, not alphabetical.
        assertEquals(Arrays.asList("USD", "EUR", "GBP", "INR", "PHP", "SGD"), rows(currencies));
        answer = tap(currencies, 1);
        assertEquals(4003, answer.getResultCode());
        assertEquals("2", answer.getResultIntent().getStringExtra("id"));

        final ListManagingActivity types = picker(4004);
        // Account types, unlike the countries and currencies read at once above, are polled until
        // all four appear.
        waitUntil("the account types", () -> rows(types).size() == 4);
        assertEquals(Arrays.asList("Savings", "Current", "NRE", "NRO"), rows(types));
        answer = tap(types, 2);
        assertEquals(4004, answer.getResultCode());
        assertEquals("NRE", answer.getResultIntent().getStringExtra("value"));
        assertEquals("3", answer.getResultIntent().getStringExtra("id"));
    }

    private static ListManagingActivity picker(int requestCode) {
        // Starts the picker directly with only REQUEST_CODE; the result is read from its shadow,
        // so no caller activity is needed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListManagingActivity.class).putExtra("REQUEST_CODE", requestCode);
        return Robolectric.buildActivity(ListManagingActivity.class, intent).setup().get();
    }

    private static void type(ListManagingActivity picker, String text) {
        ((EditText) picker.findViewById(R.id.editText)).setText(text);
    }

    /** The titles of the rows on screen, once the list has laid out. */
    private static List<String> rows(ListManagingActivity picker) {
        // idleFor advances the main looper's clock by 50 ms, so work posted with a short delay
        // also runs before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.recycleView);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so a row scrolled off screen would be missing; the
        // class's 1000dp-high qualifier leaves room for the six-row lists.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.view)).getText().toString());
        }
        return titles;
    }

    private static ShadowActivity tap(ListManagingActivity picker, int row) {
        ((RecyclerView) picker.findViewById(R.id.recycleView)).getChildAt(row).performClick();
        // A tap must close the picker; the shadow then holds its result code and intent.
        assertTrue(picker.isFinishing());
        return shadowOf(picker);
    }
}
