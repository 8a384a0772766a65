/*
 * Checks that toggles in SettingScreen take effect in readers opened afterwards. After a first
 * online read, the inversion switch starts unchecked and the auto-save switch checked. Turning
 * inversion on adds the colour filter to a new reader. Turning auto-save off makes the end button
 * warn and stops page moves from overwriting "lastPageNo".
 */
package com.melrorio.book.jeenahotoaisy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.Switch;

import com.melrorio.book.jeenahotoaisy.Activities.SettingScreen;
import com.melrorio.book.jeenahotoaisy.Activities.ShowingScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

public class SettingScreenTest extends AppTest {
    @Test
    public void turningInversionOnAndAutoSaveOffChangesTheReader() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.readonline).performClick();
        open(home, ShowingScreen.class);

        home.findViewById(R.id.color_invert).performClick();
        SettingScreen settings = (SettingScreen) open(home, SettingScreen.class);
        Switch invert = settings.findViewById(R.id.invert_switch);
        Switch autosave = settings.findViewById(R.id.autosave_switch);
        assertFalse(invert.isChecked());
        assertTrue(autosave.isChecked());
        invert.performClick();
        home.findViewById(R.id.end_btn).performClick();
        ShowingScreen reader = (ShowingScreen) open(home, ShowingScreen.class);
        assertNotNull(((ImageView) reader.findViewById(R.id.page_image)).getColorFilter());

        // The first reader saved index 0, and with auto-save off the move to the next page leaves
        // that value.
        autosave.performClick();
        home.findViewById(R.id.end_btn).performClick();
        assertEquals("make sure autosaved option is enabled in setting", ShadowToast.getTextOfLatestToast());
        reader.findViewById(R.id.next_btn).performClick();
        assertEquals(0, (int) Paper.book().read("lastPageNo"));
    }
}
