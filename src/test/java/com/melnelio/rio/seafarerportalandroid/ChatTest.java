/*
 * Robolectric tests of drawer item 10's contacts page and the MyChatActivity screen it opens, run
 * against the stub server. They check the two contact lists, paging of messages (the latest 20,
 * then 20 older ones when scrolled to the top), and sending through InsertChatNotification or
 * InsertChat depending on a login feature flag. They also check cursor closing, reuse of the
 * application's single Volley queue, and that fetches which fail after their page is left do not
 * crash. Rows are read by asking the adapter for a fresh view, so rows off screen can be checked
 * too.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Chat contacts (drawer item 10) and a chat: read, send, load older. */
public class ChatTest extends AppTestSupport {

    private static ListView list(View page, int id) {
        return (ListView) page.findViewById(id);
    }

    /** Opens the chat page and waits for both lists. */
    private static View openContacts(HomeActivity home) throws Exception {
        final View page = openPage(home, 10).getView();
        // Three office contacts and two users come from the data file. Both counts must hold,
        // since the two lists fill from separate replies.
        waitUntil("the contacts", () -> list(page, R.id.lstContacts).getAdapter().getCount() == 3
                && list(page, R.id.lstUsers).getAdapter().getCount() == 2);
        return page;
    }

    private static String row(ListView list, int position, int id) {
        // Passing null as the reused view builds a new row, so any position can be read. A hidden
        // text reads as "(hidden)", so a test can assert on visibility.
        TextView text = (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "(hidden)";
    }

    @Test
    public void drawerItemTenListsContactsAndUsersWithInitials() throws Exception {
        // Changed before sign-in, so the page's first fetch already sees a one-word name. That
        // gives the single initial "A", where "Maria Santos" gives "MS".
        server.data.getJSONArray("ChatContacts").getJSONObject(2).put("NAME", "Accounts");
        HomeActivity home = signIn();
        View page = openContacts(home);
        assertEquals("Chat", home.getTitle().toString());

        ListView contacts = list(page, R.id.lstContacts); // IS_FPO "Y": office contacts
        assertEquals("MS Maria Santos Crewing Officer", row(contacts, 0, R.id.txtInitials) + " "
                + row(contacts, 0, R.id.txtContactName) + " " + row(contacts, 0, R.id.txtJobTitle));
        assertEquals("A", row(contacts, 2, R.id.txtInitials)); // a one-word name
        ListView users = list(page, R.id.lstUsers);
        assertEquals("TH Tom Hughes (hidden)", row(users, 1, R.id.txtInitials) + " "
                + row(users, 1, R.id.txtContactName) + " " + row(users, 1, R.id.txtJobTitle));
    }

    /** Signs in, taps Maria Santos on the chat page and starts the screen the tap asks for. */
    private MyChatActivity openMariasChat() throws Exception {
        HomeActivity home = signIn();
        ListView contacts = list(openContacts(home), R.id.lstContacts);
        // Row 0 is Maria Santos. The click starts MyChatActivity, and its Role extra carries her
        // initials.
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MyChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("MS", open.getStringExtra("Role"));
        return Robolectric.buildActivity(MyChatActivity.class, open).setup().get();
    }

    private static void send(MyChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.txtMessage)).setText(text);
        chat.findViewById(R.id.txtSend).performClick();
    }

    @Test
    public void tappingAContactOpensItsChatToReadSendAndLoadOlder() throws Exception {
        // With SF_CHAT_NOTFY_ENABLE on (data file), the old endpoint must not be used.
        server.route("Chat/InsertChat", call -> StubServer.failed("old endpoint"));
        final MyChatActivity chat = openMariasChat();
        final ListView messages = (ListView) chat.findViewById(R.id.list_view_messages);
        final JSONArray stored = server.data.getJSONObject("ChatMessages").getJSONArray("501");

        // The latest 20 of 45, oldest at the top, the newest at the bottom.
        waitUntil("the latest messages", () -> messages.getAdapter().getCount() == 20);
        assertEquals("Maria Santos", chat.getTitle().toString());
        // Worked case: 45 messages at indexes 0 to 44. The latest 20 are 25 to 44, so row 0 shows
        // 25 and row 19 shows 44.
        assertEquals(line(stored, 25), shown(messages, 0));
        assertEquals(line(stored, 44), shown(messages, 19));

        send(chat, "   "); // blank: not sent, the text stays
        assertEquals("   ", ((EditText) chat.findViewById(R.id.txtMessage)).getText().toString());
        send(chat, "Signed, thank you!");
        assertEquals("", ((EditText) chat.findViewById(R.id.txtMessage)).getText().toString());
        // The list still shows 20 rows with message 45 in row 19. So after a send it shows the
        // latest 20 again, 26 to 45, not 21 rows.
        waitUntil("the sent message", () -> stored.length() == 46 && line(stored, 45).equals(shown(messages, 19)));
        assertEquals("Signed, thank you!", stored.getJSONObject(45).getString("Message"));
        assertEquals("1001", stored.getJSONObject(45).getString("From_User_Id"));

        // Scrolled to the top: page 1 brings the 20 before them.
        messages.setSelection(0);
        waitUntil("the top", () -> messages.getFirstVisiblePosition() == 0);
        // The list's private scroll listener is fetched by reflection and told the scroll came to
        // rest at the top, which asks for the older page.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(messages, "mOnScrollListener");
        scroll.onScrollStateChanged(messages, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil("the older messages", () -> messages.getAdapter().getCount() == 40);
        // With 46 stored, the older page is 6 to 25 and the shown page is 26 to 45. That makes 40
        // rows, with 6 at the top and 26 at row 20.
        assertEquals(line(stored, 6), shown(messages, 0));
        assertEquals(line(stored, 26), shown(messages, 20));
        assertEquals(line(stored, 45), shown(messages, 39));

        // Sent after loading older: below the rest, not among the older ones at the top.
        send(chat, "One more question");
        // The new message, index 46, is added as row 40. Row 0 stays 6, so the older messages are
        // kept.
        waitUntil("the second message", () -> messages.getAdapter().getCount() == 41);
        assertEquals(line(stored, 46), shown(messages, 40));
        assertEquals(line(stored, 6), shown(messages, 0));
    }

    @Test
    public void withChatNotificationsOffAMessageGoesToInsertChat() throws Exception {
        // Turning the first login feature off sends chat through InsertChat. The new endpoint
        // fails, so only InsertChat can store the message.
        server.data.getJSONArray("LoginFeatures").getJSONObject(0).put("IsEnabled", "N");
        server.route("Chat/InsertChatNotification", call -> StubServer.failed("new endpoint"));
        final MyChatActivity chat = openMariasChat();
        final ListView messages = (ListView) chat.findViewById(R.id.list_view_messages);
        final JSONArray stored = server.data.getJSONObject("ChatMessages").getJSONArray("501");
        waitUntil("the latest messages", () -> messages.getAdapter().getCount() == 20);
        send(chat, "Sent the old way");
        waitUntil("the sent message", () -> stored.length() == 46 && line(stored, 45).equals(shown(messages, 19)));
    }

    /** Reloading the chat from SQLite closes the cursor it reads. */
    @Test
    public void chatReloadClosesItsCursor() throws Exception {
        final ListView messages = (ListView) openMariasChat().findViewById(R.id.list_view_messages);
        waitUntil("the latest messages", () -> messages.getAdapter().getCount() == 20);
        StringWriter open = new StringWriter();
        // ShadowCloseGuard records resources that were never closed. Only the stack traces of
        // cursor errors are kept, to check that none was opened in MyChatActivity.getSQLite.
        for (Throwable t : ShadowCloseGuard.getErrors())
            if (t.getMessage().contains("Cursor")) t.printStackTrace(new PrintWriter(open));
        assertFalse(open.toString().contains("MyChatActivity.getSQLite"));
    }

    /** Contacts and chat fetch, refresh and send through the application's queue: no new Volley threads. */
    @Test
    public void contactsAndChatStartNoRequestQueues() throws Exception {
        HomeActivity home = signIn();
        View page = openContacts(home);
        // Counted once the contacts are in. Refreshing, opening the chat and sending must leave
        // the count the same.
        long threads = volleyThreads();
        final ListView contacts = list(page, R.id.lstContacts);
        final Object shown = contacts.getAdapter();
        refresh(page.findViewById(R.id.swipeContainer));
        // The refresh reply installs a new adapter object; the new object shows the refresh was
        // handled.
        waitUntil("the refresh", () -> contacts.getAdapter() != shown);
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        MyChatActivity chat = Robolectric.buildActivity(MyChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final ListView messages = (ListView) chat.findViewById(R.id.list_view_messages);
        waitUntil("the latest messages", () -> messages.getAdapter().getCount() == 20);
        send(chat, "Hello");
        waitUntil("the sent message", () -> "Hello".equals(((TextView) messages.getAdapter().getView(19, null, messages).findViewById(R.id.txtMsg)).getText().toString()));
        assertEquals(threads, volleyThreads());
    }

    /** Pages left while their fetches are slow: the failures that follow do not crash the app. */
    @Test
    public void pagesLeftBeforeTheirFetchFailsDoNotCrash() throws Exception {
        // Held from before sign-in, so the home page's calls to these paths are held as well.
        holdThenFail("Chat/FetchContactList", "Plan/FetchTraining", "Payment/FetchExpense", "Payment/FetchWithdrawal",
                "Home/NotificationRemainderList", "Master/FetchMaster", "Home/FetchNotifications");
        HomeActivity home = signIn();
        // Each page is left for the next before its fetch fails.
        for (int page : new int[]{10, 2, 1, 7, 4, 9, 3}) openPage(home, page);
        // Eight held requests in all across sign-in and these visits. With seven paths, at least
        // one was asked twice.
        failHeld(8);
    }

    static void refresh(View swipe) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /** Wraps the stub server's handler of path, counting its calls. */
    static AtomicInteger counted(StubServer server, String path) {
        final AtomicInteger calls = new AtomicInteger();
        // Takes the handler already routed for path from the server's private map. The wrapper
        // counts each call and then hands it to that handler, so replies are unchanged.
        final StubServer.Handler handler = ReflectionHelpers.<Map<String, StubServer.Handler>>getField(server, "routes").get(path);
        server.route(path, call -> {
            calls.incrementAndGet();
            return handler.handle(call);
        });
        return calls;
    }

    /** A stored message as a row shows it. */
    private static String line(JSONArray stored, int index) throws Exception {
        // Joined the same way shown joins a row's message and date text, so the two can be
        // compared as strings.
        return stored.getJSONObject(index).getString("Message") + " | " + stored.getJSONObject(index).getString("Chat_Created_On");
    }

    private static String shown(ListView list, int position) {
        // A new row view for position, read for its message and date text.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txtMsg)).getText() + " | " + ((TextView) row.findViewById(R.id.lblMsgDateTime)).getText();
    }
}
