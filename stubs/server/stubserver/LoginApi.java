/*
 * STAND-IN for the company's server (see StubServer): sign-in, forgot password and the master
 * lists. Records come from stubs/server/data.json: "LoginUsers" (crew members with their
 * password and session values), "LoginFeatures" ({Code, IsEnabled}), "Master" (lists by type:
 * "DOC" document categories, one list of document types per category code, "RTL", "ACC_TYP",
 * "CUR", "CAT", "VSL", "Country") and "ForgotPasswordRequests", where requests are recorded.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LoginApi {

    private LoginApi() {
    }

    public static void register(StubServer s) {
        // {"Username", "Password"} -> EmployeeEntity (with a new DeviceId), FeatureList,
        // MasterData [{"Type", "MasterList"}], CurrencyList, CategoryList, VesselList, CountryList.
        s.route("Home/Login", call -> {
            String userName = call.json.optString("Username").trim();
            String password = call.json.optString("Password");
            JSONObject user = findUser(s, userName);
            if (user == null || !user.getString("UserName").equalsIgnoreCase(userName)
                    || !user.getString("Password").equals(password)) {
                return StubServer.failed("Invalid user name or password");
            }
            String empId = user.getString("EmpId");
            JSONObject master = s.data.getJSONObject("Master");
            JSONObject employee = new JSONObject()
                    .put("EmpId", empId)
                    .put("DeviceId", s.signIn(empId))
                    .put("ProfileStatus", user.getString("ProfileStatus"))
                    .put("IsOnBoard", user.getString("IsOnBoard"))
                    .put("ExpenseTag", user.getString("ExpenseTag"))
                    .put("MaxAttachmentSize", user.getInt("MaxAttachmentSize"))
                    .put("DefaultCurrency", user.getString("DefaultCurrency"));
            JSONArray masterData = new JSONArray()
                    .put(new JSONObject().put("Type", "DOC").put("MasterList", master.getJSONArray("DOC")))
                    .put(new JSONObject().put("Type", "RTL").put("MasterList", master.getJSONArray("RTL")));
            return StubServer.ok("Login successful")
                    .put("EmployeeEntity", employee)
                    .put("FeatureList", s.data.getJSONArray("LoginFeatures"))
                    .put("MasterData", masterData)
                    .put("CurrencyList", master.getJSONArray("CUR"))
                    .put("CategoryList", master.getJSONArray("CAT"))
                    .put("VesselList", master.getJSONArray("VSL"))
                    .put("CountryList", master.getJSONArray("Country"));
        });

        // {"Username": user name or e-mail}: a known user's request is recorded and answered.
        s.route("Home/ForgotPassword", call -> {
            String name = call.json.optString("Username").trim();
            JSONObject user = findUser(s, name);
            if (user == null) {
                return StubServer.failed("No account found for " + name);
            }
            s.data.getJSONArray("ForgotPasswordRequests").put(new JSONObject()
                    .put("EmpId", user.getString("EmpId"))
                    .put("Username", name)
                    .put("RequestedOn", new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date())));
            return StubServer.ok("A new password has been sent to " + user.getString("Email"));
        });

        // {"OPR_TYPE"}: "TYP" the document categories ("DOC"), "ACC_TYP" the account types (as
        // AccountTypeList), any other master type or document category code its list as
        // MasterList. The app asks for these lists without EmpId/DeviceId (reference data); when
        // a body does carry an EmpId, the pair is checked.
        s.route("Master/FetchMaster", call -> {
            if (call.json.has("EmpId") && !s.authorised(call.json)) return StubServer.signedOut();
            String type = call.json.optString("OPR_TYPE");
            JSONObject master = s.data.getJSONObject("Master");
            if (type.equals("TYP")) {
                return StubServer.ok("").put("MasterList", master.getJSONArray("DOC"));
            }
            if (type.equals("ACC_TYP")) {
                return StubServer.ok("").put("AccountTypeList", master.getJSONArray("ACC_TYP"));
            }
            JSONArray list = master.optJSONArray(type);
            if (list == null) {
                return StubServer.failed("Unknown master list " + type);
            }
            return StubServer.ok("").put("MasterList", list);
        });
    }

    /** The crew member whose user name or e-mail is name (case does not matter), or null. */
    private static JSONObject findUser(StubServer s, String name) throws JSONException {
        JSONArray users = s.data.getJSONArray("LoginUsers");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("UserName").equalsIgnoreCase(name) || user.getString("Email").equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }
}
