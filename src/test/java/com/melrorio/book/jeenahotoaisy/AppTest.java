/*
 * Base class for every Robolectric test here. Before each test it writes three page images, starts
 * BookServer on them, points AppController at it, wipes Paper storage and resets shared static
 * state; after each test it stops the server. The helpers drive the app as a user would: they
 * launch the splash, step the main looper while background threads finish, and open whichever
 * activity the current screen started, so each test follows one real path through the screens.
 */
package com.melrorio.book.jeenahotoaisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.melrorio.book.jeenahotoaisy.Activities.SplashActivity;
import com.melrorio.book.jeenahotoaisy.Controller.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import bookserver.BookServer;
import io.paperdb.Paper;

/**
 * The host for each test: the book server stand-in holding book 14, three pages whose page N is a
 * JPEG N * 10 pixels wide, and a phone that signed the app and has its storage mounted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Sixteen characters make a 16-byte AES key; the server encrypts pages with it, and the splash
     * is expected to store it as "EK".
     */
    static final String KEY = "k3y-0f-b00k-14!!";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    BookServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        File pages = tmp.newFolder("pages");
        // Page N is N * 10 pixels wide and 20 high, so a test can tell which page the reader shows
        // from the bitmap's width alone: page 2 is 20 wide.
        for (int n = 1; n <= 3; n++) {
            try (FileOutputStream os = new FileOutputStream(new File(pages, n + ".jpg"))) {
                Bitmap.createBitmap(n * 10, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
        }
        // Port 0 lets the system pick a free port; address() reports the one chosen.
        server = new BookServer(0, "14", KEY, pages.getPath());
        // These fields are static and survive from one test to the next in the same process, so
        // they are set again here; a test that raises pagesSize to 4 would otherwise leak into the
        // next one.
        AppController.DetailUrl = server.address() + "API/v1/getdetail.php";
        AppController.AppType = "14";
        AppController.pagesSize = 3;
        MainActivity.DownloadComplete = false;
        Paper.init(app);
        // Wiping the store makes each test a first run with no key, counter or settings, unless
        // the test writes them itself.
        Paper.book().destroy();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a1b2c3d")};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with 20 ms sleeps, about ten seconds, before the test fails. Idling
        // first runs the runOnUiThread callbacks that background threads have posted.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void after3s() {
        // Advances the main looper's clock by three seconds, running tasks posted with delays up
        // to then; the splash tests show that home starts only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Launches the app from its launcher and returns the screen that the splash opens. */
    SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    MainActivity home() throws InterruptedException {
        SplashActivity splash = splash();
        // Home opens only once the splash has stored "EK" and three seconds have passed, matching
        // SplashActivityTest.
        waitFor(() -> Paper.book().contains("EK"));
        after3s();
        return (MainActivity) open(splash, MainActivity.class);
    }

    /** Starts the activity that the given one asked for, which must be of the given class. */
    static Activity open(Activity from, Class<? extends Activity> type) {
        // Takes the next started intent off the queue and builds the activity from that same
        // intent, so extras such as "PageNo" reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Grants the storage permission as the user would at the prompt. */
    void grantStorage(MainActivity home) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting in the shadow alone triggers no callback, so the result is delivered by hand
        // with the request code the activity asked with.
        home.onRequestPermissionsResult(MainActivity.PERMISSIONS,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        view.performClick();
    }

    static Dialog dialog() {
        // The most recently shown dialog, so tests read it right after the click that opened it.
        return ShadowDialog.getLatestDialog();
    }
}
