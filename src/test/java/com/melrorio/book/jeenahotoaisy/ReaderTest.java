/*
 * Drives ShowingScreen from the home screen's buttons. The tests cover reading online from the
 * server, reading downloaded pages with the server stopped, moving with prev and next, reopening
 * the last saved page, and showing a message for a page that can't be had. Each test waits on the
 * background load and identifies the shown page by its width.
 */
package com.melrorio.book.jeenahotoaisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrorio.book.jeenahotoaisy.Activities.ShowingScreen;
import com.melrorio.book.jeenahotoaisy.Controller.AppController;

import org.junit.Test;

import io.paperdb.Paper;

public class ReaderTest extends AppTest {
    /** The width of the page shown, which is 10 times its number; 0 while none is shown. */
    static int shownWidth(ShowingScreen reader) {
        BitmapDrawable page = (BitmapDrawable) ((ImageView) reader.findViewById(R.id.page_image)).getDrawable();
        // Page N shows at width N * 10, so 20 means page 2.
        return page == null || page.getBitmap() == null ? 0 : page.getBitmap().getWidth();
    }

    static ShowingScreen goTo(MainActivity home, String number) {
        // The home screen's go button opens a dialog for the number; the dialog's own go button
        // starts the reader.
        home.findViewById(R.id.go_btn).performClick();
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(number);
        click(dialog, R.id.go_btn);
        return (ShowingScreen) open(home, ShowingScreen.class);
    }

    @Test
    public void readOnlineShowsPageOneFromTheServer() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.readonline).performClick();
        ShowingScreen reader = (ShowingScreen) open(home, ShowingScreen.class);
        waitFor(() -> shownWidth(reader) == 10);
        assertNull(((ImageView) reader.findViewById(R.id.page_image)).getColorFilter());
        // Page 1 is index 0, which is what auto-save stored.
        assertEquals(0, (int) Paper.book().read("lastPageNo"));
    }

    @Test
    public void readsDownloadedPagesMovesWithinTheBookAndReopensTheLastOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = home();
        home.findViewById(R.id.start_btn).performClick();
        click(dialog(), R.id.ok_btn);
        waitFor(home::isFinishing);
        home = (MainActivity) open(home, MainActivity.class);
        // Stopping the server makes every later page come from the downloaded files.
        server.stop();

        ShowingScreen reader = goTo(home, "3");
        waitFor(() -> shownWidth(reader) == 30);
        assertNotNull(((ImageView) reader.findViewById(R.id.page_image)).getColorFilter());
        // Next on the last page, index 2, is refused by onClick's bound, so "lastPageNo" stays 2.
        reader.findViewById(R.id.next_btn).performClick();
        assertEquals(2, (int) Paper.book().read("lastPageNo"));
        reader.findViewById(R.id.prev_btn).performClick();
        waitFor(() -> shownWidth(reader) == 20);
        assertEquals(1, (int) Paper.book().read("lastPageNo"));

        // The end button reopens the reader at the saved index 1, which is page 2 at width 20.
        home.findViewById(R.id.end_btn).performClick();
        ShowingScreen last = (ShowingScreen) open(home, ShowingScreen.class);
        waitFor(() -> shownWidth(last) == 20);
    }

    @Test
    public void aPageThatCannotBeHadShowsAMessageAndAutoSaveOffSavesNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Paper.book().write("isautosaved", false);
        // Raising pagesSize to 4 allows a page 4 that the three-page book lacks, so its load fails
        // while prev still reaches page 3.
        AppController.pagesSize = 4;
        ShowingScreen reader = goTo(home(), "4");
        TextView message = reader.findViewById(R.id.page_text);
        waitFor(() -> message.getText().toString().equals("Page 4 could not be loaded"));
        reader.findViewById(R.id.prev_btn).performClick();
        waitFor(() -> shownWidth(reader) == 30);
        // With auto-save off, neither page shown wrote "lastPageNo".
        assertFalse(Paper.book().contains("lastPageNo"));
    }
}
