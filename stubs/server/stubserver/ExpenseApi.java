/*
 * STAND-IN for the company's server (see StubServer): expense bills, notifications, withdrawals
 * and the reminder list. Records come from stubs/server/data.json under "Expenses" (one
 * bill per row, keys as the app's ExpenseEntity columns, with its bill image in
 * Files/EXPENSE/<Expense_Id>), "Notifications", "WithdrawalBalances", "Withdrawals" and
 * "Reminders". Bills posted to Payment/InsertExpense are stored with their image and come back in
 * later fetches and, through s.files("EXPENSE", id), from FileManager/DownloadDocuments.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class ExpenseApi {

    private ExpenseApi() {
    }

    public static void register(StubServer s) {
        // {"EmpId", "DeviceId"} -> ExpenseEntity: the crew member's bills, newest first.
        s.route("Payment/FetchExpense", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            return StubServer.ok("").put("ExpenseEntity", expensesOf(s, call.json.getString("EmpId")));
        });

        // One bill: ExpId ("0" for a new one), OperationType "ADD"/"AMEND", Inc_Date (dd-MMM-yyyy),
        // CostCode (category id), Description, Amount, Curr_Id, VesselId, VesselObjectId, Place and
        // FileUrl (the bill image as base64 PNG). The reply carries the full list, which the app
        // stores in place of its cached one.
        s.route("Payment/InsertExpense", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            return save(s, call.json);
        });

        // {"EmpId", "DeviceId"} -> Notifications: Caption, Message, MsgType, IsRead and Duration
        // (how long ago it was sent), newest first.
        s.route("Home/FetchNotifications", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            String empId = call.json.getString("EmpId");
            JSONArray all = s.data.getJSONArray("Notifications");
            JSONArray mine = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject row = all.getJSONObject(i);
                if (!row.optString("EmpId").equals(empId)) continue;
                mine.put(new JSONObject()
                        .put("Caption", row.optString("Caption"))
                        .put("Message", row.optString("Message"))
                        .put("MsgType", row.optString("MsgType"))
                        .put("IsRead", row.optString("IsRead", "N"))
                        .put("Duration", duration(row.optString("CreatedOn"), now)));
            }
            return StubServer.ok("").put("Notifications", mine);
        });

        // {"EmpId", "DeviceId"} -> CurrentBalance, CurrentBalanceDate, CurrencyCode and
        // Withdrawals (RequestedAmount, RequestedOn, Status, StatusName, RemarkToOffice,
        // OfficeRemarks), newest first.
        s.route("Payment/FetchWithdrawal", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            String empId = call.json.getString("EmpId");
            JSONObject balance = null;
            JSONArray balances = s.data.getJSONArray("WithdrawalBalances");
            for (int i = 0; i < balances.length(); i++) {
                if (balances.getJSONObject(i).optString("EmpId").equals(empId)) balance = balances.getJSONObject(i);
            }
            if (balance == null) return StubServer.failed("No wage account found");
            JSONArray all = s.data.getJSONArray("Withdrawals");
            JSONArray mine = new JSONArray();
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject row = all.getJSONObject(i);
                if (row.optString("EmpId").equals(empId)) mine.put(row);
            }
            return StubServer.ok("")
                    .put("CurrentBalance", balance.getString("CurrentBalance"))
                    .put("CurrentBalanceDate", balance.getString("CurrentBalanceDate"))
                    .put("CurrencyCode", balance.getString("CurrencyCode"))
                    .put("Withdrawals", mine);
        });

        // {"EmpId", "DeviceId", "OPR_TYPE": "LIST"} -> ReminderList: Code, MsgType, Date
        // (dd-MMM-yyyy), MessageContent and DefaultDays (lead days) of each reminder.
        s.route("Home/NotificationRemainderList", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            String operation = call.json.optString("OPR_TYPE");
            if (!operation.equals("LIST")) return StubServer.failed("Unknown operation " + operation);
            String empId = call.json.getString("EmpId");
            JSONArray all = s.data.getJSONArray("Reminders");
            JSONArray mine = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                if (!row.optString("EmpId").equals(empId)) continue;
                mine.put(new JSONObject()
                        .put("Code", row.getString("Code"))
                        .put("MsgType", row.getString("MsgType"))
                        .put("Date", row.getString("Date"))
                        .put("MessageContent", row.getString("MessageContent"))
                        .put("DefaultDays", row.getString("DefaultDays")));
            }
            return StubServer.ok("").put("ReminderList", mine);
        });
    }

    private static JSONObject save(StubServer s, JSONObject posted) throws JSONException {
        String empId = posted.getString("EmpId");
        String operation = posted.optString("OperationType");
        JSONObject category = master(s, "CAT", posted.optString("CostCode"));
        if (category == null) return StubServer.failed("Please select a valid expense type");
        JSONObject currency = master(s, "CUR", posted.optString("Curr_Id"));
        if (currency == null) return StubServer.failed("Please select a valid currency");
        String vesselId = posted.optString("VesselId");
        if (!vesselId.isEmpty() && master(s, "VSL", vesselId) == null)
            return StubServer.failed("Please select a valid vessel");
        String amount = posted.optString("Amount").trim();
        try {
            if (Double.parseDouble(amount) <= 0) return StubServer.failed("Please enter a valid amount");
        } catch (NumberFormatException e) {
            return StubServer.failed("Please enter a valid amount");
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        dayFormat.setLenient(false);
        try {
            dayFormat.parse(posted.optString("Inc_Date"));
        } catch (ParseException e) {
            return StubServer.failed("Please select a valid date");
        }
        String image = posted.optString("FileUrl").replaceAll("\\s", "");

        JSONArray expenses = s.data.getJSONArray("Expenses");
        JSONObject bill;
        if (operation.equals("ADD")) {
            if (image.isEmpty()) return StubServer.failed("Please attach an image of the bill");
            int id = 0;
            for (int i = 0; i < expenses.length(); i++) id = Math.max(id, expenses.getJSONObject(i).optInt("Expense_Id"));
            bill = new JSONObject()
                    .put("Expense_Id", String.valueOf(id + 1))
                    .put("EmpId", empId)
                    .put("Approved", "N")
                    .put("ApprovalRemark", "")
                    .put("ReimbursedOn", "");
            expenses.put(bill);
        } else if (operation.equals("AMEND")) {
            bill = null;
            for (int i = 0; i < expenses.length(); i++) {
                JSONObject row = expenses.getJSONObject(i);
                if (row.optString("Expense_Id").equals(posted.optString("ExpId")) && row.optString("EmpId").equals(empId))
                    bill = row;
            }
            if (bill == null) return StubServer.failed("No such expense bill");
            if (!bill.optString("Approved").equals("N"))
                return StubServer.failed("You cannot update an Approved/Rejected Bill.");
        } else {
            return StubServer.failed("Unknown operation " + operation);
        }

        String id = bill.getString("Expense_Id");
        bill.put("VesselId", vesselId.isEmpty() ? "0" : vesselId)
                .put("VesselObjectId", posted.optString("VesselObjectId"))
                .put("InsedentialDate", posted.optString("Inc_Date"))
                .put("ExpenseDescription", posted.optString("Description"))
                .put("Category_ID", category.getString("Id"))
                .put("Category_Name", category.getString("Name"))
                .put("Category_Code", category.getString("Code"))
                .put("Amount", amount)
                .put("Submitted_Amount", amount)
                .put("Currency_ID", currency.getString("Id"))
                .put("Currency", currency.getString("Code"));
        if (!image.isEmpty()) {
            String fileName = "Bill_" + id + ".png";
            JSONArray files = s.files("EXPENSE", id);
            while (files.length() > 0) files.remove(0);
            files.put(new JSONObject().put("FileName", fileName).put("Content", image));
            bill.put("FileName", fileName);
        }
        return StubServer.ok("Expense bill saved successfully").put("ExpenseEntity", expensesOf(s, empId));
    }

    /** The crew member's bills, highest Expense_Id (newest) first. */
    private static JSONArray expensesOf(StubServer s, String empId) throws JSONException {
        JSONArray all = s.data.getJSONArray("Expenses");
        JSONObject[] rows = new JSONObject[all.length()];
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("EmpId").equals(empId)) rows[n++] = all.getJSONObject(i);
        }
        Arrays.sort(rows, 0, n, (a, b) -> Integer.compare(b.optInt("Expense_Id"), a.optInt("Expense_Id")));
        JSONArray mine = new JSONArray();
        for (int i = 0; i < n; i++) mine.put(rows[i]);
        return mine;
    }

    /** The row of a master list (data.json "Master") with the given Id, or null. */
    private static JSONObject master(StubServer s, String type, String id) throws JSONException {
        JSONArray list = s.data.getJSONObject("Master").getJSONArray(type);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString("Id").equals(id)) return list.getJSONObject(i);
        }
        return null;
    }

    /** How long ago "yyyy-MM-dd HH:mm" was, as "5 minutes ago", "3 hours ago", "2 days ago". */
    private static String duration(String createdOn, long now) {
        Date created;
        try {
            created = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(createdOn);
        } catch (ParseException e) {
            return "";
        }
        long minutes = Math.max(0, (now - created.getTime()) / 60000);
        if (minutes < 1) return "Just now";
        if (minutes < 60) return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        long hours = minutes / 60;
        if (hours < 24) return hours + (hours == 1 ? " hour ago" : " hours ago");
        long days = hours / 24;
        return days + (days == 1 ? " day ago" : " days ago");
    }
}
