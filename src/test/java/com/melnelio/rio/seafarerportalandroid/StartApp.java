/*
 * Drives the app once under Robolectric on a 360x640dp xhdpi screen, backed by a stub server that
 * lives for the run. start() points AppConfig at that server, records the launcher screen, signs
 * in and walks the drawer entries. Between pages, settle() lets replies arrive. show() then prints
 * the title and every visible text that collectTexts() gathers depth first, and draws the decor
 * view into a PNG. The server is stopped in finally, so a failing page still releases it.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command (README): the host's part. Starts the stub server, launches the app's launcher
 * activity, signs in as the data file's crew member and opens every drawer page in turn, printing
 * each screen's title and texts and writing a screenshot of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        AppConfig.URL_SERVER = server.url();
        // The forgot-password URL is built from URL_SERVER, so it has to be rebuilt after the
        // server URL changes or it would still point at the old address.
        AppConfig.URL_FORGOT_PASSWORD = AppConfig.URL_SERVER + AppConfig.FORGOT_PASSWORD_PATH;
        try {
            // The launcher is looked up from the package's manifest, so the run starts at
            // whichever activity is declared as launcher rather than at a hard-coded class.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            show("launcher", Robolectric.buildActivity(launcher, launch).setup().get());

            HomeActivity home = AppTestSupport.signIn();
            String[] pages = home.getResources().getStringArray(R.array.nav_drawer_items);
            for (int i = 0; i < pages.length; i++) {
                // Every drawer index except 8, the one noted as Logout, is opened.
                if (i == 8) continue; // Logout
                AppTestSupport.openPage(home, i);
                settle();
                show(i + "-" + pages[i], home);
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the server's answers arrive on the main looper. */
    private static void settle() throws InterruptedException {
        // Each of 150 rounds advances the main looper's clock by 10 ms and also waits 10 ms of
        // real time, about 1.5 s each way. Both timed posts and replies produced on other threads
        // therefore get run.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println(texts);
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Spaces become underscores, so a page titled "My Page" at index 3 is saved as
        // 3-My_Page.png; PNG is lossless and ignores the quality value of 100.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name.replace(' ', '_') + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown() is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
