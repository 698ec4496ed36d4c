package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Starts the stub server for each test and points the app at it; signs in and opens drawer pages
 * the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected StubServer server;
    private final CountDownLatch held = new CountDownLatch(1);
    private final Set<String> heldPaths = new HashSet<>();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        AppConfig.URL_SERVER = server.url();
        AppConfig.URL_FORGOT_PASSWORD = AppConfig.URL_SERVER + AppConfig.FORGOT_PASSWORD_PATH;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From now on the server holds each call to paths until failHeld, then answers it with an error (HTTP 500). */
    protected void holdThenFail(String... paths) {
        for (String path : paths) {
            heldPaths.add(AppConfig.URL_SERVER + path);
            server.route(path, call -> {
                held.await(20, TimeUnit.SECONDS);
                throw new IllegalStateException("server down");
            });
        }
    }

    /** Lets the held calls fail and runs the main looper until the app has handled count of them. */
    protected void failHeld(int count) throws Exception {
        final AtomicInteger handled = new AtomicInteger();
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (heldPaths.contains(request.getUrl())) handled.incrementAndGet();
        });
        held.countDown();
        waitUntil("the failed replies", () -> handled.get() == count);
    }

    /** Runs the main looper, where Volley answers, until the condition holds; at most 20 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean done;
            try {
                done = condition.call();
            } catch (RuntimeException e) {
                done = false;
            }
            if (Boolean.TRUE.equals(done)) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Signs in through LoginActivity as the data file's crew member; returns the HomeActivity it starts. */
    public static HomeActivity signIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUserName)).setText("jdoe");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("Passw0rd!");
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil("the login", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** Picks drawer item position, as a user does, and returns the page it shows. */
    public static Fragment openPage(HomeActivity home, int position) {
        pick(home, position);
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Picks drawer item position and runs the main looper one task at a time until the page's list
     * listId has been handed a new adapter replies times, once for each first-page fetch the page
     * starts on opening (its view and its resume each start one); at most 20 s.
     */
    public static AbsListView openPageAfterReplies(HomeActivity home, int position, int listId, int replies) throws Exception {
        pick(home, position);
        AbsListView list = (AbsListView) home.findViewById(listId);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Object adapter = list.getAdapter();
        long end = System.currentTimeMillis() + 20000;
        while (replies > 0) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the page's replies");
            if (main.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            main.runOneTask();
            if (list.getAdapter() != adapter) {
                adapter = list.getAdapter();
                replies--;
            }
        }
        main.idle();
        return list;
    }

    /** Live Volley network threads: every request queue started adds its own. */
    public static long volleyThreads() {
        long n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof NetworkDispatcher) n++;
        return n;
    }

    private static void pick(HomeActivity home, int position) {
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        home.getSupportFragmentManager().executePendingTransactions();
    }
}
