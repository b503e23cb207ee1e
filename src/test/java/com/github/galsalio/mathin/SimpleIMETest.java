/*
 * Checks which layout file SimpleIME shows after each key code, swipe or rotation, by comparing
 * the shown keyboard with one built from that file. Each test starts from a new Host, whose
 * constructor resets the static shift and theme state, so pages don't carry over between tests.
 * Only the emoticon test binds a field, since it checks committed text.
 */
package com.github.galsalio.mathin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The keyboard pages that SimpleIME shows as its keys and swipes are used. */
@RunWith(RobolectricTestRunner.class)
public class SimpleIMETest {

    @Test
    public void startsOnCompactLowerCaseLetters() {
        assertTrue(new Host().shows(R.xml.qwerty_hid));
    }

    @Test
    public void symbolRowShowsAndHides() {
        Host h = new Host();
        // Key 10000 toggles between qwerty_hid and qwerty.
        h.ime.onKey(10000, null);
        assertTrue(h.shows(R.xml.qwerty));
        h.ime.onKey(10000, null);
        assertTrue(h.shows(R.xml.qwerty_hid));
        h.ime.onKey(10000, null);
        // After 10000 has shown qwerty again, a swipe down returns to qwerty_hid.
        h.ime.swipeDown();
        assertTrue(h.shows(R.xml.qwerty_hid));
    }

    @Test
    public void symbolRowsStepInBothCases() {
        Host h = new Host();
        // Swiping right steps back through the symbol rows, so from qwerty it reaches qwerty_sym5,
        // and swiping left steps forward.
        h.ime.swipeRight();
        assertTrue(h.shows(R.xml.qwerty_sym5));
        h.ime.swipeLeft();
        assertTrue(h.shows(R.xml.qwerty));
        h.ime.onKey(9996, null);
        assertTrue(h.shows(R.xml.qwerty_sym1));
        // Key 9997 keeps the symbol row and moves it to the other case: qwerty_sym1 becomes
        // qwerty1_sym1.
        h.ime.onKey(9997, null);
        assertTrue(h.shows(R.xml.qwerty1_sym1));
        h.ime.onKey(9996, null);
        assertTrue(h.shows(R.xml.qwerty1_sym2));
        h.ime.swipeLeft();
        assertTrue(h.shows(R.xml.qwerty1_sym3));
        h.ime.swipeRight();
        assertTrue(h.shows(R.xml.qwerty1_sym2));
    }

    @Test
    public void alternatePagesFlipAndReturnToLetters() {
        Host h = new Host();
        // Key 9999 switches between qwerty_hid and qwerty2_hid, while 9998 flips between
        // qwerty2_hid and qwerty22_hid.
        h.ime.onKey(9999, null);
        assertTrue(h.shows(R.xml.qwerty2_hid));
        h.ime.onKey(9998, null);
        assertTrue(h.shows(R.xml.qwerty22_hid));
        h.ime.onKey(9998, null);
        assertTrue(h.shows(R.xml.qwerty2_hid));
        h.ime.onKey(9999, null);
        assertTrue(h.shows(R.xml.qwerty_hid));
    }

    @Test
    public void emoticonPagesAndKaomoji() {
        Host h = new Host().bind();
        h.press("☺");
        assertTrue(h.shows(R.xml.e_sad_fear));
        // Codes 20001 to 20005 each choose one emoticon page, paired by index with pages.
        int[] codes = {20001, 20002, 20003, 20004, 20005};
        int[] pages = {R.xml.e_happy_love, R.xml.e_sad_fear, R.xml.e_angry_diss, R.xml.e_action, R.xml.e_meme};
        for (int i = 0; i < codes.length; i++) {
            h.ime.onKey(codes[i], null);
            assertTrue(h.shows(pages[i]));
        }
        // From e_meme the next key leads to e_angry_diss, whose "(>_<)" key commits its text
        // through onText.
        h.press("next");
        assertTrue(h.shows(R.xml.e_angry_diss));
        h.press("(>_<)");
        assertEquals("(>_<)", h.text());
        // Two left swipes go from the emoticon page to emo and then emo1; swiping right goes back
        // to emo.
        h.ime.swipeLeft();
        assertTrue(h.shows(R.xml.emo));
        h.ime.swipeLeft();
        assertTrue(h.shows(R.xml.emo1));
        h.ime.swipeRight();
        assertTrue(h.shows(R.xml.emo));
        h.press("abc");
        assertTrue(h.shows(R.xml.qwerty_hid));
    }

    @Test
    public void rotationToLandscapeAndBack() {
        Host h = new Host();
        // The current configuration is copied so that only the orientation changes.
        Configuration config = new Configuration(h.ime.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // a rotation before the keyboard is first shown
        Robolectric.setupService(SimpleIME.class).onConfigurationChanged(config);
        h.ime.onConfigurationChanged(config);
        assertTrue(h.shows(R.xml.qwerty_land));
        h.ime.onKey(9999, null);
        assertTrue(h.shows(R.xml.qwerty2_land));
        h.ime.onKey(9998, null);
        assertTrue(h.shows(R.xml.qwerty22_land));
        h.ime.onKey(9999, null);
        // 9999 first returns to qwerty_land, then 9997 moves to qwerty1_land.
        h.ime.onKey(9997, null);
        assertTrue(h.shows(R.xml.qwerty1_land));
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Back in portrait the keyboard is qwerty_hid again, even though it was on qwerty1_land.
        h.ime.onConfigurationChanged(config);
        assertTrue(h.shows(R.xml.qwerty_hid));
    }
}
