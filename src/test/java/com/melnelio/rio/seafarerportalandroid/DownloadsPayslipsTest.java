/*
 * Robolectric tests for the Downloads page (index 3) and the Payslips page (index 5), both fed by
 * the fake server from AppTestSupport. Tapping a row downloads the server's base64 file and starts
 * an ACTION_VIEW for it. The opened helper checks that the saved bytes match the server's. Other
 * tests use the base's holdThenFail and failHeld to let replies fail only after the page was left,
 * and they pass only if nothing breaks. Payslips arrive in pages of 20 grouped by year, and
 * scrolling to the end fetches the next page.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;

/** Downloads and payslips: lists from the server, tap downloads and opens the file. */
public class DownloadsPayslipsTest extends AppTestSupport {

    /** Waits for the ACTION_VIEW the download starts and checks it opens the server's file. */
    private Intent opened(final Activity home, String page, String id) throws Exception {
        final Intent[] view = new Intent[1];
        waitUntil("the file opened", () -> {
            // Other started intents, such as the permission request, are drained and ignored until
            // an ACTION_VIEW appears.
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) view[0] = next;
            return view[0] != null;
        });
        byte[] sent = Base64.getMimeDecoder().decode(server.files(page, id).getJSONObject(0).getString("Content"));
        assertArrayEquals(sent, Files.readAllBytes(new File(view[0].getData().getPath()).toPath()));
        return view[0];
    }

    private static int icon(ListView list, int row, int imageId) {
        // Reports which drawable resource the row's icon background was inflated from, so download
        // state can be read as ashdownload or tick.
        return shadowOf(list.getChildAt(row).findViewById(imageId).getBackground()).getCreatedFromResId();
    }

    @Test
    public void downloadsTapDownloadsOpensAndTicksTheRow() throws Exception {
        HomeActivity home = signIn();
        final ListView list = (ListView) openPage(home, 3).getView().findViewById(R.id.downloadsListView);
        // The adapter and the laid-out children must both reach 5, since rows are clicked through
        // getChildAt.
        waitUntil("the downloads", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5
                && list.getChildCount() == 5);
        assertEquals("Joining Instructions - MV Ocean Star", ((DownloadsModel) list.getAdapter().getItem(0)).getDocumentName());
        assertEquals(R.drawable.ashdownload, icon(list, 0, R.id.imgDownload));

        // Without the storage permission a tap only asks for it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Before the permission is granted, the first tap must only ask for READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(home).getNextStartedActivity(); // the permission request
        shadowOf(home).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = opened(home, "DOWNLOADS", "701");
        assertEquals("application/pdf", view.getType());
        assertEquals("joining_instructions.pdf", view.getData().getLastPathSegment());

        // A row without a file (the notice) downloads nothing.
        list.performItemClick(list.getChildAt(4), 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep between two idles gives any background download time to post back before the
        // test concludes that nothing started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());

        // Back on the page (refetched from the server) the downloaded row shows the tick.
        final ListView again = (ListView) openPage(home, 3).getView().findViewById(R.id.downloadsListView);
        waitUntil("the list again", () -> again.getAdapter() != null && again.getChildCount() == 5);
        // Only the downloaded first row shows the tick, and the next row keeps the download icon.
        assertEquals(R.drawable.tick, icon(again, 0, R.id.imgDownload));
        assertEquals(R.drawable.ashdownload, icon(again, 1, R.id.imgDownload));
    }

    @Test
    public void downloadsStartNoQueueOfTheirOwnAndAFailureAfterLeavingIsDropped() throws Exception {
        // Set before sign-in, so the page's fetches are held rather than answered.
        holdThenFail("FileManager/FetchDownloadsDetails");
        HomeActivity home = signIn();
        long threads = volleyThreads();
        openPage(home, 3);
        assertEquals(threads, volleyThreads());
        openPage(home, 0); // left before the replies
        // The two held replies fail only after the page was left, and the test passes if that
        // raises nothing.
        failHeld(2);
    }

    @Test
    public void payslipsByYearTapDownloadsAndOpens() throws Exception {
        HomeActivity home = signIn();
        shadowOf(home).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final ExpandableListView list = (ExpandableListView) openPage(home, 5).getView().findViewById(R.id.lstPaySlip);
        // More than two children means group headers and payslip rows are laid out.
        waitUntil("the payslips", () -> list.getExpandableListAdapter() != null && list.getChildCount() > 2);
        // The first page: the 20 newest of 26, newest first, one group per year.
        ExpandableListAdapter years = list.getExpandableListAdapter();
        // 2 + 12 + 6 = 20 payslips, one full page.
        assertEquals(3, years.getGroupCount());
        String[] expected = {"2025", "2024", "2023"};
        int[] counts = {2, 12, 6};
        for (int g = 0; g < 3; g++) {
            assertEquals(expected[g], years.getGroup(g));
            assertEquals(counts[g], years.getChildrenCount(g));
            assertTrue(list.isGroupExpanded(g));
        }
        assertEquals("February", ((PayslipModel) years.getChild(0, 0)).getMonth());

        // Flat position 1 is the first payslip of 2025 (February, ID 826).
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent view = opened(home, "PAYSLIP", "826");
        assertEquals("Payslip_Feb_2025.pdf", view.getData().getLastPathSegment());
    }

    @Test
    public void payslipsScrolledToTheEndLoadThePageAfterAFullPage() throws Exception {
        final ExpandableListView list = (ExpandableListView) openPageAfterReplies(signIn(), 5, R.id.lstPaySlip, 2);
        // Before the next page, the oldest year 2023 has 6 payslips.
        assertEquals(6, list.getExpandableListAdapter().getChildrenCount(2));

        // A full page of 20 came back, so reaching the end asks for page 1 (the 6 oldest of 2023).
        list.smoothScrollToPosition(list.getCount() - 1);
        waitUntil("page 1 of the payslips", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ExpandableListAdapter years = list.getExpandableListAdapter();
            return years.getGroupCount() == 3 && years.getChildrenCount(2) == 12;
        });
        // Child 11 is the last of 2023, and January comes last because the order is newest first.
        assertEquals("January", ((PayslipModel) list.getExpandableListAdapter().getChild(2, 11)).getMonth());
    }

    @Test
    public void payslipFetchesUseTheAppsOneRequestQueue() throws Exception {
        HomeActivity home = signIn();
        openPageAfterReplies(home, 5, R.id.lstPaySlip, 2);
        long threads = volleyThreads();
        // Back on the page, the payslips are fetched again.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // The progress dialog closing marks the refetch as answered.
        waitUntil("the payslips again", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(threads, volleyThreads());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = org.robolectric.shadows.ShadowCloseGuard.class)
    public void payslipListLeavesNoCursorOpen() throws Exception {
        openPageAfterReplies(signIn(), 5, R.id.lstPaySlip, 2);
        // ShadowCloseGuard gathers a throwable for each resource left unclosed, and any stack
        // frame in setPayslipData fails the test.
        for (Throwable open : org.robolectric.shadows.ShadowCloseGuard.getErrors()) {
            for (StackTraceElement at : open.getStackTrace()) {
                org.junit.Assert.assertNotEquals("setPayslipData", at.getMethodName());
            }
        }
    }

    @Test
    public void payslipsLeftBeforeTheNextPageFailsStayQuiet() throws Exception {
        HomeActivity home = signIn();
        final ExpandableListView list = (ExpandableListView) openPageAfterReplies(home, 5, R.id.lstPaySlip, 2);
        // The hold is set only after the first page has landed, so only the next-page request is
        // held.
        holdThenFail("FileManager/FetchDownloadsDetails");
        list.smoothScrollToPosition(list.getCount() - 1);
        waitUntil("page 1 asked for", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The list footer marks the next-page request in flight.
            return list.getFooterViewsCount() > 0;
        });
        openPage(home, 2);
        // Leave the page first, then fail the one held reply.
        failHeld(1);
    }
}
