/*
 * Exercises MainActivity's offline download chain against BookServer. The tests cover asking for
 * storage, downloading missing pages into the cache folder, skipping pages already there, stopping
 * on cancel or on a lost connection, updating a single page, and refusing to keep a page whose
 * transfer was cut. Each test drives the home screen through its buttons and dialogs, then checks
 * the files left on disk, the dialogs shown and whether home finished.
 */
package com.melrorio.book.jeenahotoaisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melrorio.book.jeenahotoaisy.Activities.ShowingScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class DownloadTest extends AppTest {
    /**
     * The tests expect downloaded pages here as N.jpg, where N is the page number.
     */
    File folder() {
        return new File(app.getCacheDir(), "jeena");
    }

    @Test
    public void readOfflineAsksForStorageThenDownloadsEveryPageThenReads() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.start_btn).performClick();
        // Without the permission, the start button only asks for it; the download dialog comes
        // after the grant.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage(home);
        click(dialog(), R.id.ok_btn);
        // Confirming swaps the dialog for a progress dialog while the chain runs; home finishes
        // when the chain ends.
        assertTrue(dialog() instanceof ProgressDialog);
        waitFor(home::isFinishing);
        for (int n = 1; n <= 3; n++) {
            assertTrue(new File(folder(), n + ".jpg").length() > 0);
        }
        // With all three pages on disk, start now goes straight to the reader.
        MainActivity again = (MainActivity) open(home, MainActivity.class);
        again.findViewById(R.id.start_btn).performClick();
        open(again, ShowingScreen.class);
    }

    @Test
    public void withSomePagesOnDiskOffersTheRestOrReading() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder().mkdirs();
        // Sixteen zero bytes stand for page 2 on disk, so one of the three pages is counted as
        // downloaded.
        Files.write(new File(folder(), "2.jpg").toPath(), new byte[16]);
        MainActivity home = home();
        home.findViewById(R.id.start_btn).performClick();
        Dialog offer = dialog();
        assertTrue(((TextView) offer.findViewById(R.id.textView)).getText().toString()
                .startsWith("1 pages are already downloaded out of 3 pages"));
        // Cancel in the offer reads what is already on disk instead of downloading.
        click(offer, R.id.cancel_btn);
        open(home, ShowingScreen.class);

        home.findViewById(R.id.start_btn).performClick();
        click(dialog(), R.id.ok_btn);
        waitFor(home::isFinishing);
        assertTrue(new File(folder(), "1.jpg").length() > 0 && new File(folder(), "3.jpg").length() > 0);
        // Page 2 keeps its 16 bytes: a page already on disk is skipped, not fetched again.
        assertEquals(16, new File(folder(), "2.jpg").length());
    }

    @Test
    public void cancelOrALostConnectionStopsTheChainAndRestarts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = home();
        home.findViewById(R.id.start_btn).performClick();
        click(dialog(), R.id.ok_btn);
        ((ProgressDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The progress dialog's cancel button stops the chain and finishes home once the looper
        // runs.
        idle();
        assertTrue(home.isFinishing());

        // Connecting, not connected: the dialog lets the download start, the chain finds no connection.
        MainActivity again = (MainActivity) open(home, MainActivity.class);
        // isConnected is false for a CONNECTING network, so InternetConnection.isOnline reports
        // false, though the network exists.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        again.findViewById(R.id.start_btn).performClick();
        click(dialog(), R.id.ok_btn);
        // The chain ends by swapping the progress dialog for an ordinary one, whose ok button
        // finishes home.
        waitFor(() -> !(dialog() instanceof ProgressDialog));
        click(dialog(), R.id.ok_btn);
        assertTrue(again.isFinishing());
    }

    @Test
    public void updatePageDownloadsOnePageAgainOrTellsWhyNot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder().mkdirs();
        File page = new File(folder(), "2.jpg");
        // Page 2 starts at one byte, so a successful update shows up as a longer file.
        Files.write(page.toPath(), new byte[1]);
        MainActivity home = home();
        home.findViewById(R.id.update).performClick();
        Dialog update = dialog();
        ((EditText) update.findViewById(R.id.edit_text)).setText("2");
        click(update, R.id.go_btn);
        waitFor(() -> "Successfully Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page.length() > 1);

        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network the update is refused at once, before any transfer, and the old
        // file stays in place.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.findViewById(R.id.update).performClick();
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("2");
        click(dialog(), R.id.go_btn);
        assertEquals("Please Check your Internet", ShadowToast.getTextOfLatestToast());
        assertTrue(page.exists());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        // The network is back but the server is gone, so the failure arrives later from the
        // download thread; hence the waitFor.
        server.stop();
        home.findViewById(R.id.update).performClick();
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("2");
        click(dialog(), R.id.go_btn);
        waitFor(() -> "Page 2 could not be updated".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPageCutOffMidTransferIsNotKept() throws Exception {
        MainActivity home = home();
        folder().mkdirs();
        File page = new File(folder(), "2.jpg");
        // A raw loopback socket plays a server that breaks off: it reads the request once,
        // promises a chunk of 0x400 (1024) bytes, sends 4, and closes when the try block ends.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n0123".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            // Called directly on the test thread, so the method has returned before the file is
            // checked.
            home.getBitmapUpdate("http://" + cut.getInetAddress().getHostAddress() + ":" + cut.getLocalPort() + "/Encrypted/2.jpg", page.getPath());
        }
        // The 4 bytes received are not kept as page 2.
        assertFalse(page.exists());
    }

    @Test
    public void updatePageRefusesAMissingNumberOrPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = home();
        home.findViewById(R.id.update).performClick();
        Dialog update = dialog();
        EditText number = update.findViewById(R.id.edit_text);
        // An empty field is refused before any number is read.
        click(update, R.id.go_btn);
        assertEquals("Give the page number", ShadowToast.getTextOfLatestToast());
        number.setText("0");
        click(update, R.id.go_btn);
        assertEquals("Page 0 not Exist", ShadowToast.getTextOfLatestToast());
        // No page file exists in this test, and page 3 is refused though it lies within pagesSize
        // 3.
        number.setText("3");
        click(update, R.id.go_btn);
        assertEquals("Page 3 not Exist", ShadowToast.getTextOfLatestToast());
    }
}
