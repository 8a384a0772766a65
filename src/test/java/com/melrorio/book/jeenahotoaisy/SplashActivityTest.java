package com.melrorio.book.jeenahotoaisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.melrorio.book.jeenahotoaisy.Activities.SplashActivity;
import com.melrorio.book.jeenahotoaisy.Controller.AppController;

import org.junit.Test;

import io.paperdb.Paper;

public class SplashActivityTest extends AppTest {
    @Test
    public void firstRunStoresTheServedKeyAndBasePathThenOpensHome() throws Exception {
        SplashActivity splash = splash();
        waitFor(() -> Paper.book().contains("BP"));
        assertEquals(KEY, Paper.book().read("EK"));
        assertEquals(server.address() + "books/14/", Paper.book().read("BP"));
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
        assertFalse(Paper.book().contains("BP"));
    }

    @Test
    public void staysOnSplashWhenTheServerLacksTheBookOrThereIsNoNetwork() throws Exception {
        AppController.AppType = "99";
        SplashActivity refused = splash();
        Thread.sleep(500);
        after3s();
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(Paper.book().contains("EK") || Paper.book().contains("BP"));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity offline = splash();
        Dialog dialog = dialog();
        assertEquals("Internet Required", ((TextView) dialog.findViewById(R.id.dailogtitle)).getText().toString());
        click(dialog, R.id.cancel_btn);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(offline).getNextStartedActivity().getAction());
        click(dialog, R.id.ok_btn);
        assertTrue(offline.isFinishing());
    }
}
