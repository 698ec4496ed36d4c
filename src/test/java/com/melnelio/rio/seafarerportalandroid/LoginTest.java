/*
 * Covers signing in and out, forgot password, and the paths that depend on session state: a reply
 * telling the app it is signed out, and no network. Sign-in goes through AppTestSupport's signIn.
 * session() reads the stored session through a new SessionManager, so checks see what the
 * activities wrote. started() takes the next activity an activity launched, by class name, or null
 * when none was. Fixture changes to server.data are made before the action that would read them.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import helper.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Start, sign in, sign out, forgot password, and the signed-out and offline paths they rest on. */
public class LoginTest extends AppTestSupport {

    private static SessionManager session() {
        // A new SessionManager on the application context reads the stored session each time,
        // rather than holding state of its own.
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    private static String started(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started, so assertNull can show an activity stayed put.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The launcher signs in to Notifications; signed in, it skips itself; Logout signs out. */
    @Test
    public void launcherSignsInAndLogoutSignsOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, and its target must be LoginActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = signIn();
        // Signing in lands on NotificationsFragment, titled with the first drawer item.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NotificationsFragment);
        assertEquals(home.getResources().getStringArray(R.array.nav_drawer_items)[0], home.getTitle().toString());
        assertTrue(session().isLoggedIn());
        assertEquals("1001", session().getEmpID());

        // A second launch while signed in finishes LoginActivity at once and starts HomeActivity
        // instead.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), started(again));

        // Drawer item 8 is the sign-out entry.
        openPage(home, 8);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The flag is tested with a mask, since the intent may carry other flags too.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
        assertFalse(session().isLoggedIn());
        // Signing out clears the device id to "" as well as the signed-in state.
        assertEquals("", session().getDeviceID());
    }

    /** Sign-in refusals: empty fields stop on the screen; a wrong password shows the server's message. */
    @Test
    public void emptyFieldsAndWrongPasswordStayOnLogin() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = (EditText) login.findViewById(R.id.txtUserName);
        EditText password = (EditText) login.findViewById(R.id.txtPassword);

        // Each field is checked in turn: the username first, and only once it is filled is its
        // error cleared and the password's shown.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.login_empty_username), String.valueOf(user.getError()));
        user.setText("jdoe");
        login.findViewById(R.id.btnLogin).performClick();
        assertNull(user.getError());
        assertEquals(login.getString(R.string.login_empty_password), String.valueOf(password.getError()));
        // No dialog means no request went out for the incomplete form.
        assertNull("no request, so no progress dialog", ShadowDialog.getLatestDialog());

        password.setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // After the first toast, one more idle gives any further toast the chance to show; the
        // count of 1 rules out a second one.
        waitUntil("the refusal", () -> ShadowToast.shownToastCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // Nothing was started, so the refusal kept the user on the login screen.
        assertNull(started(login));
        assertFalse(session().isLoggedIn());
    }

    /** Forgot password: the link opens the screen; a known user's request is recorded, answered, and the screen closes. */
    @Test
    public void forgotPasswordFromLoginIsRecorded() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtForgotPassword).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());

        final ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
        ((EditText) forgot.findViewById(R.id.txtemail)).setText("jdoe");
        forgot.findViewById(R.id.btnSend).performClick();
        // The screen closes only after a successful reply, so isFinishing marks that the request
        // was answered.
        waitUntil("the answer", forgot::isFinishing);
        assertEquals("A new password has been sent to john.doe@example.com", ShadowToast.getTextOfLatestToast());
        JSONArray requests = server.data.getJSONArray("ForgotPasswordRequests");
        assertEquals(1, requests.length());
        // The username "jdoe" is recorded as the user's EmpId "1001", not as typed.
        assertEquals("1001", requests.getJSONObject(0).getString("EmpId"));
    }

    /** Forgot password error path: an unknown user gets the server's refusal and nothing is recorded. */
    @Test
    public void forgotPasswordForUnknownUserIsRefused() throws Exception {
        // Started on its own, without the login screen, since only the reply is under test.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) forgot.findViewById(R.id.txtemail)).setText("nobody");
        forgot.findViewById(R.id.btnSend).performClick();
        waitUntil("the refusal", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("No account found for nobody", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the request log empty.
        assertEquals(0, server.data.getJSONArray("ForgotPasswordRequests").length());
    }

    /** A signed-out reply on a real page (Trainings) clears the session and opens LoginActivity. */
    @Test
    public void signedOutReplyOnTrainingsReturnsToLogin() throws Exception {
        final HomeActivity home = signIn();
        // A device id the server never handed out makes its next reply say the session is signed
        // out.
        session().setDeviceID("not-handed-out");
        openPage(home, 2);
        // peek leaves the intent queued so that get can read it afterwards.
        waitUntil("the sign-out", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(session().isLoggedIn());
        // The user is told why with the loggedOut string.
        assertEquals(home.getString(R.string.loggedOut), ShadowToast.getTextOfLatestToast());
    }

    /**
     * No network: AppController refuses the request (adds nothing), so Documents builds its tabs
     * from the types stored at login; the server, which now lists a fifth type, is not asked.
     */
    @Test
    public void documentsOfflineUseTypesStoredAtLogin() throws Exception {
        HomeActivity home = signIn();
        // A fifth document type on the server would add a fifth tab if it were fetched.
        server.data.getJSONObject("Master").getJSONArray("DOC")
                .put(new JSONObject().put("Id", 5).put("Name", "Extra").put("Code", "EXTRA"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as the active but disconnected network.
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(off);

        openPage(home, 9);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.sliding_tabs);
        // About a second of idling at fixed steps, since there is no event to wait for. If a
        // request did reach the server, the tabs would change within this time and the count would
        // show five.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The four document types the fixture stores at sign-in, in the order the tabs show them.
        String[] stored = {"Travel Documents", "Licences", "Medical", "Certificates"};
        assertEquals(stored.length, tabs.getTabCount());
        for (int i = 0; i < stored.length; i++) {
            assertEquals(stored[i], String.valueOf(tabs.getTabAt(i).getText()));
        }
    }
}
