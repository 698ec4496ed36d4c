/*
 * STAND-IN for the company's server (see StubServer): trainings and chat. Records come from
 * stubs/server/data.json under "Trainings", "ChatContacts" and "ChatMessages" (per contact
 * ID, oldest first); messages the app sends are appended there and come back in later fetches.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TrainingChatApi {

    private TrainingChatApi() {
    }

    public static void register(StubServer s) {
        s.route("Plan/FetchTraining", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            return StubServer.ok("").put("TrainingEntity", s.data.getJSONArray("Trainings"));
        });

        // Each contact with UNREAD: its stored messages to the crew member not yet read.
        s.route("Chat/FetchContactList", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            JSONArray contacts = s.data.getJSONArray("ChatContacts");
            JSONArray list = new JSONArray();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = new JSONObject(contacts.getJSONObject(i).toString());
                String id = contact.optString("ID");
                JSONArray chat = s.data.getJSONObject("ChatMessages").optJSONArray(id);
                int unread = 0;
                for (int j = 0; chat != null && j < chat.length(); j++) {
                    JSONObject message = chat.getJSONObject(j);
                    if (message.optString("From_User_Id").equals(id) && message.optString("Is_Read").equals("N")) unread++;
                }
                list.put(contact.put("UNREAD", String.valueOf(unread)));
            }
            return StubServer.ok("").put("ContactList", list);
        });

        // Newest first, paged: Offset 0 is the latest page, higher offsets are older messages.
        s.route("Chat/FetchChatDetails", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            JSONArray newestFirst = newestFirst(messages(s, call.json.optString("Id")));
            return StubServer.ok("").put("chatEntity", StubServer.page(newestFirst, call.json));
        });

        StubServer.Handler insert = call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            String empId = call.json.getString("EmpId");
            String toUserId = call.json.optString("ToUserId");
            String text = call.json.optString("Message");
            if (findContact(s, toUserId) == null) return StubServer.failed("Unknown contact " + toUserId);
            if (text.trim().isEmpty()) return StubServer.failed("The message is empty");

            JSONArray chat = messages(s, toUserId);
            Date now = new Date();
            chat.put(new JSONObject()
                    .put("Chat_Id", String.valueOf(nextChatId(s)))
                    .put("Username", crewName(s, empId))
                    .put("Message", text)
                    .put("Parent_Id", "0")
                    .put("Chat_Created_On", new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH).format(now))
                    .put("Is_Mobile", "Y")
                    .put("Is_Read", "N")
                    .put("Timestamp", String.valueOf(now.getTime()))
                    .put("From_User_Id", empId)
                    .put("To_User_Id", toUserId));
            // The reply carries the chat's latest page, the sent message included.
            JSONObject firstPage = new JSONObject().put("Offset", 0).put("Rows", 20);
            return StubServer.ok("Message sent").put("chatEntity", StubServer.page(newestFirst(chat), firstPage));
        };
        s.route("Chat/InsertChat", insert);
        s.route("Chat/InsertChatNotification", insert);
    }

    /** The stored messages with one contact, oldest first; made empty when there are none. */
    private static JSONArray messages(StubServer s, String contactId) throws JSONException {
        JSONObject all = s.data.optJSONObject("ChatMessages");
        if (all == null) s.data.put("ChatMessages", all = new JSONObject());
        JSONArray chat = all.optJSONArray(contactId);
        if (chat == null) all.put(contactId, chat = new JSONArray());
        return chat;
    }

    private static JSONArray newestFirst(JSONArray chat) {
        JSONArray out = new JSONArray();
        for (int i = chat.length() - 1; i >= 0; i--) out.put(chat.opt(i));
        return out;
    }

    private static JSONObject findContact(StubServer s, String id) {
        JSONArray contacts = s.data.optJSONArray("ChatContacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject c = contacts.optJSONObject(i);
            if (c.optString("ID").equals(id)) return c;
        }
        return null;
    }

    /** One more than the highest Chat_Id stored in any chat. */
    private static long nextChatId(StubServer s) {
        long max = 0;
        JSONObject all = s.data.optJSONObject("ChatMessages");
        for (java.util.Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            JSONArray chat = all.optJSONArray(keys.next());
            for (int i = 0; i < chat.length(); i++)
                max = Math.max(max, Long.parseLong(chat.optJSONObject(i).optString("Chat_Id", "0")));
        }
        return max + 1;
    }

    /** The crew member's name from the login records (data.json "LoginUsers"). */
    private static String crewName(StubServer s, String empId) {
        JSONArray users = s.data.optJSONArray("LoginUsers");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (empId.equals(u.optString("EmpId"))) return u.optString("EmpName");
        }
        return empId;
    }
}
