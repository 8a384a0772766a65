/*
 * Covers the splash screen's outcomes. On a first run it fetches the book's key and base path from
 * BookServer, stores them as "EK" and "BP", and opens home after three seconds. With a key already
 * stored, it opens home without asking. On a refusal, a failed request or no network, it stays on
 * the splash with a toast or an "Internet Required" dialog that offers exit or Wi-Fi settings.
 */
package com.melrorio.book.jeenahotoaisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.melrorio.book.jeenahotoaisy.Activities.SplashActivity;
import com.melrorio.book.jeenahotoaisy.Controller.AppController;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

public class SplashActivityTest extends AppTest {
    @Test
    public void firstRunStoresTheServedKeyAndBasePathThenOpensHome() throws Exception {
        SplashActivity splash = splash();
        waitFor(() -> Paper.book().contains("BP"));
        assertEquals(KEY, Paper.book().read("EK"));
        assertEquals(server.address() + "books/14/", Paper.book().read("BP"));
        // The key has arrived, but home still waits for the three-second delay.
        assertNull(shadowOf(splash).getNextStartedActivity());
        after3s();
        open(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchOpensHomeWithoutAsking() throws Exception {
        Paper.book().write("EK", "stored key");
        SplashActivity splash = splash();
        Thread.sleep(500);
        after3s();
        open(splash, MainActivity.class);
        assertEquals("stored key", Paper.book().read("EK"));
        // No "BP" shows that no request was made, since an answer would have written it.
        assertFalse(Paper.book().contains("BP"));
    }

    @Test
    public void staysOnSplashWithAMessageWhenTheServerRefusesOrFails() throws Exception {
        // The server knows no book 99 and answers with status false, so nothing is stored and home
        // never opens.
        AppController.AppType = "99";
        SplashActivity refused = splash();
        Thread.sleep(500);
        after3s();
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(Paper.book().contains("EK") || Paper.book().contains("BP"));
        assertEquals("Book details could not be loaded", ShadowToast.getTextOfLatestToast());

        // A path the server doesn't serve makes the request itself fail, which brings the dialog
        // rather than the toast.
        AppController.DetailUrl = server.address() + "API/v1/missing.php";
        splash();
        waitFor(() -> dialog() != null);
        assertEquals("Internet Required", ((TextView) dialog().findViewById(R.id.dailogtitle)).getText().toString());
    }

    @Test
    public void withNoNetworkExitClosesAndRetryAsksAgainAfterWifiSettings() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the dialog shows at once, without waiting on any thread.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity closing = splash();
        assertEquals("Internet Required", ((TextView) dialog().findViewById(R.id.dailogtitle)).getText().toString());
        click(dialog(), R.id.ok_btn);
        assertTrue(closing.isFinishing());

        SplashActivity offline = splash();
        click(dialog(), R.id.cancel_btn);
        Intent wifi = shadowOf(offline).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Coming back from Wi-Fi settings with RESULT_CANCELED, now with the network restored,
        // makes the splash ask again and store the key.
        shadowOf(offline).receiveResult(wifi, Activity.RESULT_CANCELED, null);
        waitFor(() -> Paper.book().contains("EK"));
    }
}
