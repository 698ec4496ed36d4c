/*
 * Covers CommonFunctions.isAutenticate on three replies built by reply() (accepted, refused and
 * unauthorised), and the paging rule of getRemainder.
 */
package helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melnelio.rio.seafarerportalandroid.AppTestSupport;
import com.melnelio.rio.seafarerportalandroid.LoginActivity;
import com.melnelio.rio.seafarerportalandroid.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The reply check every screen calls, and the paging rule. */
public class CommonFunctionsTest extends AppTestSupport {

    /**
     * Builds the CommonEntity object the check reads; the key spelling IsAuthourized is kept
     * exactly as written.
     */
    private static JSONObject reply(String authorised, String status, String message) throws Exception {
        return new JSONObject().put("CommonEntity", new JSONObject()
                .put("IsAuthourized", authorised).put("TransactionStatus", status).put("Message", message));
    }

    @Test
    public void isAutenticateAcceptsRefusesOrSignsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = new SessionManager(app);
        // The session is seeded with an employee id and a login, so the sign-out branch has
        // something to clear.
        session.setEmpID("1001");
        session.setLogin(true);
        CommonFunctions common = new CommonFunctions(app);

        assertTrue(common.isAutenticate(reply("Y", "Y", "done")));
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Authorised with TransactionStatus N: false is returned and the server's message is
        // toasted, but the session stays and no screen opens.
        assertFalse(common.isAutenticate(reply("Y", "N", "Month already processed")));
        assertEquals("Month already processed", ShadowToast.getTextOfLatestToast());
        assertTrue(session.isLoggedIn());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Not authorised: the check toasts loggedOut, clears the login, sets the employee id to
        // empty and starts LoginActivity.
        assertFalse(common.isAutenticate(reply("N", "N", "expired")));
        assertEquals(app.getString(R.string.loggedOut), ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getEmpID());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that NEW_TASK and CLEAR_TASK are both set, whatever other
        // flags the intent carries.
        assertEquals(clearTask, next.getFlags() & clearTask);
    }

    @Test
    public void getRemainderOnlyForFullPages() {
        // Only nonzero multiples of 20 count as full pages: 20 and 40 give true, while 0, 19 and
        // 21 give false.
        assertFalse(CommonFunctions.getRemainder(0));
        assertFalse(CommonFunctions.getRemainder(19));
        assertTrue(CommonFunctions.getRemainder(20));
        assertFalse(CommonFunctions.getRemainder(21));
        assertTrue(CommonFunctions.getRemainder(40));
    }
}
