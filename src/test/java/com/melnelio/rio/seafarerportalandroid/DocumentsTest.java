/*
 * Robolectric tests that drive the Documents page of HomeActivity against the fake server from
 * AppTestSupport. The server's `data` JSON both seeds what the app fetches and records what it
 * posts back. The helpers build on one another: documentsPage opens the page and waits for its
 * pager, tab shows one position and finds that tab's list, and names and row read the list's
 * adapter. edit taps a row and builds the AddDocument activity itself from the intent the tap
 * started. Each test then acts through the real widgets and checks the server JSON, the toast or
 * whether the activity is finishing. The actions covered are long-press delete or archive, add,
 * edit, attachment changes and failing routes.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Documents (tabs, lists, tap, long-press delete) and adding and editing a document. */
public class DocumentsTest extends AppTestSupport {

    /**
     * Returns the live JSONObject, not a copy, so a test can change seed data before signIn or
     * read back what a save left. It returns null once the document is gone from the array, which
     * is how a delete is detected.
     */
    private JSONObject doc(String id) throws Exception {
        JSONArray documents = server.data.getJSONArray("Documents");
        for (int i = 0; i < documents.length(); i++) {
            if (documents.getJSONObject(i).getString("ID").equals(id)) return documents.getJSONObject(i);
        }
        return null;
    }

    /** Opens the Documents page and waits for its tabs. */
    private ViewPager documentsPage(HomeActivity home, final int tabs) throws Exception {
        // Page index 9 is the Documents page in these tests.
        Fragment page = openPage(home, 9);
        final ViewPager pager = (ViewPager) page.getView().findViewById(R.id.viewPager);
        // The count must match, not just exist: the tabs follow the server's Master DOC types, so
        // adding a type raises the count from 4 to 5.
        waitUntil("the tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == tabs);
        return pager;
    }

    /** Shows the tab and returns its laid-out list of documents of the type. */
    private static ListView tab(final HomeActivity home, ViewPager pager, int position, final String type) throws Exception {
        // Passing false switches pages without the smooth scroll, so the new tab's fragment can
        // resume on the next looper turns.
        pager.setCurrentItem(position, false);
        // A one-element array lets the polling lambda hand the list out, since a captured local
        // must be effectively final.
        final ListView[] list = new ListView[1];
        waitUntil(type + " documents", () -> {
            // The pager keeps neighbouring DocumentDetailFragments alive. Only the one that is
            // resumed, attached to a parent and carrying this DOC_TYPE argument belongs to the
            // shown tab.
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof DocumentDetailFragment && f.isResumed() && f.getView().getParent() != null
                        && type.equals(f.getArguments().getString(DocumentDetailFragment.DOC_TYPE))) {
                    list[0] = (ListView) f.getView().findViewById(R.id.lstDocuments);
                }
            }
            // At least one child is required so the rows are laid out, because callers pass
            // getChildAt(i) to the list's click listeners.
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    /**
     * Reads the adapter rather than the child views, so rows scrolled off screen are still
     * counted.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DocumentsModel document = (DocumentsModel) list.getAdapter().getItem(i); // null: no-data header
            if (document != null) names.add(document.getDocumentName());
        }
        return names;
    }

    /**
     * Returns the adapter position of the document with this ID, or -1 if it is absent. Callers
     * reuse that position as a child index, which holds only while the list shows from its first
     * row.
     */
    private static int row(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DocumentsModel document = (DocumentsModel) list.getAdapter().getItem(i);
            if (document != null && document.getId().equals(id)) return i;
        }
        return -1;
    }

    /** Taps the document's row; returns the AddDocument it starts for editing. */
    private static AddDocument edit(HomeActivity home, ListView list, String id) throws Exception {
        int i = row(list, id);
        list.performItemClick(list.getChildAt(i), i, i);
        // The shadow only records the started activity and does not launch it, so the test builds
        // AddDocument below from the same intent.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(AddDocument.class.getName(), intent.getComponent().getClassName());
        // The tapped row travels as a parcelled DocumentsModel whose operation must be "EDIT", not
        // an add.
        final DocumentsModel model = intent.getParcelableExtra("DocumentsModel");
        assertEquals(id, model.getId());
        assertEquals("EDIT", model.getOperation());
        final AddDocument add = Robolectric.buildActivity(AddDocument.class, intent).setup().get();
        // The category, type and document cascade in from the server; the document's selection
        // handler runs last.
        waitUntil("the stored choices", () -> model.getDocID().equals(add.documentId));
        return add;
    }

    /**
     * Submits, then expects the given string resource as the spinner's error and the activity
     * still open, meaning no save was started.
     */
    private static void refused(AddDocument add, MaterialSpinner spinner, int message) {
        add.btnSubmit.performClick();
        assertEquals(add.getString(message), String.valueOf(spinner.getError()));
        assertFalse(add.isFinishing());
    }

    /**
     * Picks a value and waits for the next spinner's choices from the server, then lets any other
     * reply still on its way (a selection can fire its fetch twice) land before the test goes on.
     */
    private static void choose(MaterialSpinner spinner, int position, final MaterialSpinner next) throws Exception {
        // The adapter is kept by identity: a new fetch installs a new adapter object, so `!=`
        // detects it even when the item count is unchanged.
        final Object before = next.getAdapter();
        spinner.setSelection(position);
        waitUntil("the next choices", () -> next.getAdapter() != before);
        // About one second of idling in 100 rounds of 10 ms, so a second reply cannot swap the
        // choices under a later step.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void documentsOneTabPerTypeAndAnOnBoardDocumentDownloads() throws Exception {
        HomeActivity home = signIn();
        ViewPager pager = documentsPage(home, 4);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.sliding_tabs);
        // Each row holds the DOC_TYPE code, the tab title, and then the document names in list
        // order.
        String[][] expected = {
                {"TRAVEL", "Travel Documents", "Indian Passport", "Continuous Discharge Certificate", "Schengen Visa"},
                {"LICENCE", "Licences", "CoC Master Mariner"},
                {"MEDICAL", "Medical", "ENG1 Seafarer Medical"},
                {"CERTIFICATE", "Certificates", "STCW Basic Safety Training"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][1], String.valueOf(tabs.getTabAt(i).getText()));
            List<String> want = new ArrayList<>();
            // Only columns 2 onward are names.
            for (int j = 2; j < expected[i].length; j++) want.add(expected[i][j]);
            assertEquals(want, names(tab(home, pager, i, expected[i][0])));
        }

        // The on-board CDC (502) is not edited but downloaded and opened.
        ListView travel = tab(home, pager, 0, "TRAVEL");
        // Row 1 is the CDC, which is second in the TRAVEL names checked above.
        travel.performItemClick(travel.getChildAt(1), 1, 1);
        final Intent[] view = new Intent[1];
        // The assignment inside the lambda both polls and keeps the started intent.
        waitUntil("the file opened", () -> (view[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // The MIME decoder accepts the line-wrapped base64 the server holds. The bytes are
        // compared with the file the viewer intent points at, so the download must write the
        // content unchanged.
        byte[] sent = Base64.getMimeDecoder().decode(server.files("DOCUMENTS", "502").getJSONObject(0).getString("Content"));
        assertArrayEquals(sent, Files.readAllBytes(new File(view[0].getData().getPath()).toPath()));
    }

    @Test
    public void longPressConfirmedArchivesOrDeletesByDocumentType() throws Exception {
        // A Courses tab holding the passport, so that every branch of the type has a document.
        server.data.getJSONObject("Master").getJSONArray("DOC")
                .put(new JSONObject().put("Id", 5).put("Name", "Courses").put("Code", "COURSE"));
        // Moving the passport out of TRAVEL leaves that tab with two documents, which the NO check
        // below counts.
        doc("501").put("Doctype", "COURSE");
        HomeActivity home = signIn();
        ViewPager pager = documentsPage(home, 5);

        // NO keeps the document.
        ListView travel = tab(home, pager, 0, "TRAVEL");
        // Calls the long-click listener directly with row 1's view, position and id, as a real
        // long press would.
        travel.getOnItemLongClickListener().onItemLongClick(travel, travel.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets any work posted by the NO button run before the list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, travel.getAdapter().getCount());

        // TRAVEL (Archive), LICENCE (option ARC), COURSE (ARC) and MEDICAL (Archive) archive the
        // document; any other type sends a plain UPD, which deletes it.
        String[][] cases = {{"0", "TRAVEL", "503"}, {"1", "LICENCE", "504"}, {"4", "COURSE", "501"},
                {"2", "MEDICAL", "505"}, {"3", "CERTIFICATE", "506"}};
        for (final String[] c : cases) {
            final ListView list = tab(home, pager, Integer.parseInt(c[0]), c[1]);
            int i = row(list, c[2]);
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each archive or delete must also remove the row from the shown list, not only change
            // the server.
            waitUntil(c[1] + " document gone from the list", () -> row(list, c[2]) < 0);
            // Only the CERTIFICATE case expects the document gone from the server JSON. Every
            // other case expects Active set to "N".
            if (c[1].equals("CERTIFICATE")) {
                assertNull(c[1], doc(c[2]));
                assertEquals("Document deleted successfully", ShadowToast.getTextOfLatestToast());
            } else {
                assertNotNull(c[1] + " archived, not deleted", doc(c[2]));
                assertEquals(c[1], "N", doc(c[2]).getString("Active"));
                assertEquals("Document archived successfully", ShadowToast.getTextOfLatestToast());
            }
        }
        // Document 502 was never confirmed, so it must still be active: each action touched only
        // its own row.
        assertEquals("Y", doc("502").getString("Active"));
    }

    @Test
    public void addDocumentRefusesEmptyChoicesThenSavesWithAnAttachment() throws Exception {
        HomeActivity home = signIn();
        ViewPager pager = documentsPage(home, 4);
// The page opens on tab 0, so Add must pass that tab's title as DocumentCategory.
home.findViewById(R.id.btnAddDocument).performClick();
        IntentForResult toAdd = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("Travel Documents", String.valueOf(toAdd.intent.getExtras().get("DocumentCategory")));
        final AddDocument add = Robolectric.buildActivity(AddDocument.class, toAdd.intent).setup().get();
        waitUntil("the travel types", () -> add.spnDocumentType.getAdapter().getCount() == 4);
        // The count lets the test prove the refusals posted nothing and find the new document at
        // this index afterwards.
        int documents = server.data.getJSONArray("Documents").length();

        // Each missing choice is refused in turn with its message.
        add.spnDocumentCategory.setSelection(0);
        refused(add, add.spnDocumentCategory, R.string.validate_doc_category);
        choose(add.spnDocumentCategory, 1, add.spnDocumentType);
        refused(add, add.spnDocumentType, R.string.validate_doc_type);
        choose(add.spnDocumentType, 3, add.spnDocument); // Visa
        refused(add, add.spnDocument, R.string.validate_doc);
        add.spnDocument.setSelection(1); // US C1/D Visa
        // Only the main looper is idled here, because no next spinner is waited on.
        shadowOf(Looper.getMainLooper()).idle();
        refused(add, add.spnIssuingCountry, R.string.validate_country);
        // None of the four refusals may have reached the server.
        assertEquals(documents, server.data.getJSONArray("Documents").length());

        add.spnIssuingCountry.setSelection(6); // United States
        add.edtDocumentNo.setText("C1D-7781");
        add.edtIssueDate.setText("01-Jan-2025");
        add.edtExpiryDate.setText("31-Dec-2029");
        add.edtPlaceOfIssue.setText("Chennai");

        // An attachment picked in the viewer.
        add.btnAddAttachments.performClick();
        // The click starts MultipleDocumentViewer for result, and the test builds it from that
        // intent.
        IntentForResult toViewer = shadowOf(add).getNextStartedActivityForResult();
        MultipleDocumentViewer viewer = Robolectric.buildActivity(MultipleDocumentViewer.class, toViewer.intent).setup().get();
        File picked = new File(viewer.getCacheDir(), "visa_scan.png");
        byte[] content = "a scanned visa".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(content);
        }
        viewer.findViewById(R.id.btnAddAttachment).performClick();
        IntentForResult chooser = shadowOf(viewer).getNextStartedActivityForResult();
        // Returning a file URI to the chooser request stands for the user's pick from storage.
        shadowOf(viewer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(1, ((ListView) viewer.findViewById(R.id.lstAttachments)).getAdapter().getCount());
        viewer.findViewById(R.id.btnDone).performClick();
        // The result goes back under the original request intent so its request code matches what
        // AddDocument expects.
        shadowOf(add).receiveResult(toViewer.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());

        add.btnSubmit.performClick();
        // Finishing is the sign that the save succeeded, since refusals and failures keep the
        // screen open.
        waitUntil("the save", add::isFinishing);
        // The new document is appended, so it sits at the old count.
        JSONObject saved = server.data.getJSONArray("Documents").getJSONObject(documents);
        assertEquals("1301", saved.getString("DocId"));
        assertEquals("C1D-7781", saved.getString("DocumentNo"));
        // Country position 6 must come back as CountryId "6".
        assertEquals("6", saved.getString("CountryId"));
        assertEquals("visa_scan.png", saved.getJSONArray("Attachments").getJSONObject(0).getString("FileName"));
        // The plain decoder rejects line breaks, so this also checks that the uploaded content is
        // unwrapped base64.
        assertArrayEquals(content, Base64.getDecoder().decode(
                server.files("DOCUMENTS", saved.getString("ID")).getJSONObject(0).getString("Content")));

        // Back on the page the list is fetched again and shows the new document.
        shadowOf(home).receiveResult(toAdd.intent, Activity.RESULT_OK, null);
        // tab is called inside the wait so each poll finds the currently resumed fragment after
        // the refetch.
        waitUntil("the new document listed", () -> names(tab(home, pager, 0, "TRAVEL")).contains("US C1/D Visa"));
    }

    @Test
    public void editShowsStoredAttachmentsOpensAnImageAndSavesTheRemoval() throws Exception {
        HomeActivity home = signIn();
        ViewPager pager = documentsPage(home, 4);
        AddDocument add = edit(home, tab(home, pager, 0, "TRAVEL"), "501");

        add.btnAddAttachments.performClick();
        IntentForResult toViewer = shadowOf(add).getNextStartedActivityForResult();
        final MultipleDocumentViewer viewer = Robolectric.buildActivity(MultipleDocumentViewer.class, toViewer.intent).setup().get();
        final ListView rows = (ListView) viewer.findViewById(R.id.lstAttachments);
        // The passport has two stored attachments. The wait needs both rows laid out, since their
        // child views are clicked below.
        waitUntil("the attachment rows", () -> rows.getChildCount() == 2);
        assertEquals("passport_front.png", ((ExpenseAttachmentModel) rows.getAdapter().getItem(0)).getFileName());
        assertEquals("passport_back.png", ((ExpenseAttachmentModel) rows.getAdapter().getItem(1)).getFileName());

        // Tapping the stored image opens it (the file FileDownload saved) full size.
        rows.getChildAt(0).findViewById(R.id.imgView).performClick();
        Intent image = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        String url = image.getStringExtra("IMAGE_URL");
        // The file FileDownload saved is named by attachment ID, an underscore, and the file name,
        // and it must exist on disk.
        assertTrue(url, url.endsWith("9001_passport_front.png") && new File(url).exists());
        final ImageViewActivity shown = Robolectric.buildActivity(ImageViewActivity.class, image).setup().get();
        waitUntil("the image drawn", () -> {
            // Advancing the looper clock by 50 ms each poll lets delayed image-loading work reach
            // the ImageView.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return ((ImageView) shown.findViewById(R.id.imgView)).getDrawable() != null;
        });

        // Removing the back page and Done hand the three lists back.
        rows.getChildAt(1).findViewById(R.id.imgDelete).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        viewer.findViewById(R.id.btnDone).performClick();
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // SELECTED_FILES holds only newly picked files, and none were picked. The stored ones are
        // split into kept (ATTACHMENTS) and removed (DELETED_FILES).
        assertEquals(0, ((List<?>) result.getSerializableExtra("SELECTED_FILES")).size());
        List<AttachmentDetailsModel> kept = (List<AttachmentDetailsModel>) result.getSerializableExtra("ATTACHMENTS");
        List<AttachmentDetailsModel> deleted = result.getParcelableArrayListExtra("DELETED_FILES");
        assertEquals(1, kept.size());
        assertEquals("9001", kept.get(0).getAttachmentId());
        assertEquals(1, deleted.size());
        assertEquals("9002", deleted.get(0).getAttachmentId());

        // Saved as an update (sub-operation "Normal"): the document stays, without the back page.
        shadowOf(add).receiveResult(toViewer.intent, Activity.RESULT_OK, result);
        add.btnSubmit.performClick();
        waitUntil("the save", add::isFinishing);
        assertNotNull("updated, not deleted", doc("501"));
        JSONArray attachments = doc("501").getJSONArray("Attachments");
        assertEquals(1, attachments.length());
        // Only attachment 9001 survives on the server, and the document stays active.
        assertEquals("9001", attachments.getJSONObject(0).getString("ATTACHMENT_ID"));
        assertEquals("Y", doc("501").getString("Active"));
    }

    @Test
    public void licenceEditUpdatesOnlyWhenSomethingChanged() throws Exception {
        HomeActivity home = signIn();
        ViewPager pager = documentsPage(home, 4);

        // Nothing changed: Submit just closes, nothing is posted (a save would mark it unverified).
        AddDocument add = edit(home, tab(home, pager, 1, "LICENCE"), "504");
        add.btnSubmit.performClick();
        assertTrue(add.isFinishing());
        // Idling lets any posted request run, so an unchanged IsDirect proves nothing was saved.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Y", doc("504").getString("IsDirect"));

        // A changed number is saved as an update (option "UPD"), not a delete.
        add = edit(home, tab(home, pager, 1, "LICENCE"), "504");
        add.edtDocumentNo.setText("COC-IN-50000");
        add.btnSubmit.performClick();
        waitUntil("the save", add::isFinishing);
        assertNotNull("updated, not deleted", doc("504"));
        assertEquals("COC-IN-50000", doc("504").getString("DocumentNo"));
        // A real save flips IsDirect to "N", as the comment above the first submit warns.
        assertEquals("N", doc("504").getString("IsDirect"));

        // A new file beside the one stored attachment is a change too, and is uploaded.
        add = edit(home, tab(home, pager, 1, "LICENCE"), "504");
        add.btnAddAttachments.performClick();
        IntentForResult toViewer = shadowOf(add).getNextStartedActivityForResult();
        MultipleDocumentViewer viewer = Robolectric.buildActivity(MultipleDocumentViewer.class, toViewer.intent).setup().get();
        File picked = new File(viewer.getCacheDir(), "coc_renewal.png");
        Files.write(picked.toPath(), "a renewal".getBytes("UTF-8"));
        viewer.findViewById(R.id.btnAddAttachment).performClick();
        IntentForResult chooser = shadowOf(viewer).getNextStartedActivityForResult();
        shadowOf(viewer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        viewer.findViewById(R.id.btnDone).performClick();
        shadowOf(add).receiveResult(toViewer.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        add.btnSubmit.performClick();
        waitUntil("the save", add::isFinishing);
        // The stored attachment plus the newly uploaded file make two.
        assertEquals(2, doc("504").getJSONArray("Attachments").length());
    }

    @Test
    public void anErrorStatusToADeleteOrASaveKeepsTheDocumentAndTheScreen() throws Exception {
        // A throwing route makes the fake server answer every save or delete with an error status.
        server.route("FileManager/SaveDocumentDetails", call -> {
            throw new IllegalStateException("down");
        });
        HomeActivity home = signIn();
        ListView licences = tab(home, documentsPage(home, 4), 1, "LICENCE");
        int i = row(licences, "504");
        licences.getOnItemLongClickListener().onItemLongClick(licences, licences.getChildAt(i), i, i);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closing marks the answer, because the row stays put and the wait cannot watch
        // for it to go.
        waitUntil("the delete answered", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Same position: the failed delete left the document in the list.
        assertEquals(i, row(licences, "504"));

        final AddDocument add = edit(home, licences, "504");
        add.edtDocumentNo.setText("COC-IN-50000");
        add.btnSubmit.performClick();
        // Submit is hidden while the save runs, and its return to VISIBLE marks the failure being
        // handled.
        waitUntil("Submit back", () -> add.btnSubmit.getVisibility() == View.VISIBLE);
        assertFalse(add.isFinishing());
    }

    @Test
    public void addAfterAFailedLoadOpensWithNoCategory() throws Exception {
        server.route("FileManager/FetchMyDocumentsByTypePortal", call -> {
            throw new IllegalStateException("down");
        });
        HomeActivity home = signIn();
        Fragment page = openPage(home, 9);
        // The failed list fetch shows the app's NO_INTERNET toast, and no tabs load.
        waitUntil("the failure", () -> AppConfig.NO_INTERNET.equals(ShadowToast.getTextOfLatestToast()));
        page.getView().findViewById(R.id.btnAddDocument).performClick();
        // With no tab to name, Add passes an empty DocumentCategory rather than none at all.
        assertEquals("", shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("DocumentCategory"));
    }

    @Test
    public void theDocumentsPageStartsNoRequestQueueOfItsOwn() throws Exception {
        HomeActivity home = signIn();
        // Thread counts from volleyThreads before and after: equal counts mean opening the page
        // started no extra request queue.
        long threads = volleyThreads();
        documentsPage(home, 4);
        assertEquals(threads, volleyThreads());
    }
}
