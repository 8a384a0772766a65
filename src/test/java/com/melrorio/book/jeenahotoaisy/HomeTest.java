/*
 * Checks the home screen's ads, rating prompt, store links, exit confirmation and update check,
 * each through the activity's own buttons and lifecycle. Store links are read from the intents the
 * activity starts. The rating prompt is read from the latest AlertDialog and from the "Never" flag
 * it writes to Paper.
 */
package com.melrorio.book.jeenahotoaisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import io.paperdb.Paper;

public class HomeTest extends AppTest {
    @Test
    public void holdsTheBannerAndShowsTheInterstitialOnTheFirstResumeOnly() throws Exception {
        // The activity is created and started but not resumed, so the interstitial is still
        // loaded; the test reads it through reflection because the field is private.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity home = controller.get();
        assertTrue(home.findViewById(R.id.adView) instanceof AdView);
        Field interstitial = MainActivity.class.getDeclaredField("mInterstitialAd");
        interstitial.setAccessible(true);
        assertNotNull(interstitial.get(home));
        controller.resume();
        // The first resume clears the field, and a later pause and resume leave it null, so no
        // second interstitial is loaded or shown.
        assertNull(interstitial.get(home));
        controller.pause().resume();
        assertNull(interstitial.get(home));
    }

    @Test
    public void asksForARatingOnEveryFifthLaunchUntilRatedOrNever() throws Exception {
        // With the counter at 4, the first launch shows no prompt and the next one does.
        Paper.book().write("counter", 4);
        home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        home();
        // The negative button dismisses the prompt without writing "Never", so the prompt can come
        // back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(Paper.book().contains("Never"));

        Paper.book().write("counter", 10);
        MainActivity home = home();
        // The positive button writes "Never" and opens the app's store page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Paper.book().read("Never"));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());

        Paper.book().write("Never", false);
        Paper.book().write("counter", 15);
        home();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button also writes "Never", without opening the store.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(Paper.book().read("Never"));
        // Clearing the shadow's record of the latest dialog makes the next null check mean that no
        // prompt appeared at counter 20, since "Never" is now true.
        ShadowAlertDialog.reset();
        Paper.book().write("counter", 20);
        home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateUsAndMoreAppsOpenTheStoreOrItsWebPage() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.rateus_btn).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.moreapps).performClick();
        assertEquals("market://search?q=pub:sample+studio", shadowOf(home).getNextStartedActivity().getDataString());

        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. The browser here takes only https, so the market link fails and the
        // app opens the developer web page instead.
        shadowOf(app).checkActivities(true);
        home.findViewById(R.id.moreapps).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=sample+studio",
                shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAsksBeforeClosingTheApp() throws Exception {
        MainActivity home = home();
        home.onBackPressed();
        Dialog exit = dialog();
        click(exit, R.id.cancel_btn);
        // Cancel closes the dialog and leaves home open; ok finishes it.
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        click(dialog(), R.id.ok_btn);
        assertTrue(home.isFinishing());
    }

    @Test
    public void updateCheckFindsNoPlayStoreAndStartsNoFlow() throws Exception {
        MainActivity home = home();
        // Gives the background update check time to answer before the looper runs. No
        // startIntentSenderForResult request means no update flow was started.
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(home).getLastIntentSenderRequest());
        assertFalse(home.isFinishing());
    }
}
