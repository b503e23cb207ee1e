/*
 * Tests the settings screen against the keyboard. open runs the full activity setup, so onCreate
 * loads the saved files. save fills the form and clicks the button, and shown reads the form back
 * as one string. A fresh Host then shows whether SimpleIME picked up the stored colour, dark flag
 * and vibration setting. Robolectric gives each test its own app files, so every test starts from
 * the defaults.
 */
package com.github.galsalio.mathin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen: opened by key 20000, and what it saves is what the next keyboard shows. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private Preferences open() {
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    private Preferences save(String color, boolean dark, boolean vib) {
        Preferences screen = open();
        ((EditText) screen.findViewById(R.id.color)).setText(color);
        ((CheckBox) screen.findViewById(R.id.dark)).setChecked(dark);
        ((CheckBox) screen.findViewById(R.id.vib)).setChecked(vib);
        // The click runs Preferences.save, which finishes the activity only after a valid colour
        // has been written.
        screen.findViewById(R.id.save).performClick();
        return screen;
    }

    private String shown(Preferences screen) {
        return ((EditText) screen.findViewById(R.id.color)).getText() + " "
                + ((CheckBox) screen.findViewById(R.id.dark)).isChecked() + " "
                + ((CheckBox) screen.findViewById(R.id.vib)).isChecked();
    }

    private long vibrationOnKeyPress() {
        Host h = new Host();
        h.ime.onPress('a');
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator reports the duration of the last vibration, 0 if none was requested.
        return shadowOf(vibrator).getMilliseconds();
    }

    @Test
    public void settingsKeyOpensPreferences() {
        // Key code 20000 is expected to start the Preferences activity.
        new Host().ime.onKey(20000, null);
        assertEquals(Preferences.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedSettingsReachTheNextKeyboard() {
        // Nothing saved yet, so the form shows the defaults.
        assertEquals("#FF000000 false true", shown(open()));
        assertTrue(save("#336699", true, false).isFinishing());
        // #336699 comes back as #FF336699 because the alpha byte was added when it was parsed and
        // saved.
        assertEquals("#FF336699 true false", shown(open()));
        Host h = new Host();
        assertEquals(0xFF336699, ((ColorDrawable) h.view().getBackground()).getColor());
        // With dark checked, the new keyboard draws its key labels in white on the saved
        // background.
        assertEquals(0xFFFFFFFF, (int) ReflectionHelpers.getField(h.view(), "mKeyTextColor"));
        assertEquals(0, vibrationOnKeyPress());
        save("#80FF0000", false, true);
        // Saving vibration on makes a key press vibrate for 20 ms.
        assertEquals(20, vibrationOnKeyPress());
    }

    @Test
    public void emptyOrUnreadableColourShowsErrorAndKeepsWhatWasSaved() {
        save("#336699", true, true);
        // "" and the five-digit "#12345" both fail parseColor, so the screen stays open with the
        // error and the files keep #336699, true, true.
        for (String color : new String[] {"", "#12345"}) {
            Preferences screen = save(color, false, false);
            assertFalse(screen.isFinishing());
            assertEquals("Use #RRGGBB or #AARRGGBB", ((EditText) screen.findViewById(R.id.color)).getError().toString());
        }
        assertEquals("#FF336699 true true", shown(open()));
    }
}
