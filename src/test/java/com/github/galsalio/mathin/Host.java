/*
 * Hosts SimpleIME for Robolectric tests, with no real device. The constructor resets SimpleIME's
 * static fields, starts the service and builds its input view. bind then connects a focused
 * EditText, so press can replay key events in the order KeyboardView sends them. text reads what
 * reached the field, and shows compares the keyboard on screen with one built from a layout file.
 * Call bind before press or text whenever the test needs the typed text to land somewhere.
 */
package com.github.galsalio.mathin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Drives SimpleIME as Android does: creates it, builds its view, binds an EditText and presses keys. */
final class Host {
    final SimpleIME ime;
    EditText field;

    Host() {
        // the theme and shift state are static in SimpleIME: start each keyboard from the defaults
        SimpleIME.color = 0xFF000000;
        SimpleIME.dark = false;
        ReflectionHelpers.setStaticField(SimpleIME.class, "cap", 0);
        ime = Robolectric.setupService(SimpleIME.class);
        // Builds the KeyboardView that view() reads from the field kv, so find, press and shows
        // need this first.
        ime.onCreateInputView();
    }

    Host bind() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        field = new EditText(activity.get());
        activity.get().setContentView(field);
        field.requestFocus();
        activity.windowFocusChanged(true);
        // Calls InputMethodService's doStartInput through reflection, handing it the field's own
        // InputConnection, so text the keyboard commits lands in field.
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, field.onCreateInputConnection(new EditorInfo())),
                ClassParameter.from(EditorInfo.class, new EditorInfo()),
                ClassParameter.from(boolean.class, false));
        return this;
    }

    KeyboardView view() {
        return ReflectionHelpers.getField(ime, "kv");
    }

    /** Presses the keys with these labels on the keyboard shown, as KeyboardView reports them. */
    Host press(String... labels) {
        for (String label : labels) {
            Keyboard.Key key = find(label);
            ime.onPress(key.codes[0]);
            // Keys with a text attribute send the whole string through onText and skip onKey, as
            // KeyboardView does.
            if (key.text != null) ime.onText(key.text);
            else ime.onKey(key.codes[0], key.codes);
            ime.onRelease(key.codes[0]);
            // Runs any work posted to the main looper before the next label is looked up on the
            // page then shown.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    Keyboard.Key find(String label) {
        for (Keyboard.Key key : view().getKeyboard().getKeys())
            if (label.equals(String.valueOf(key.label))) return key;
        // The message lists the shown keyboard so a failing test reveals which page was up.
        throw new AssertionError("no key " + label + " on " + shown());
    }

    String text() {
        shadowOf(Looper.getMainLooper()).idle();
        return field.getText().toString();
    }

    /** Whether the keyboard shown is the one made from this keyboard file. */
    boolean shows(int xml) {
        // Both keyboards are reduced to text by describe and compared as strings.
        return shown().equals(describe(new Keyboard(ime, xml)));
    }

    private String shown() {
        return describe(view().getKeyboard());
    }

    private static String describe(Keyboard keyboard) {
        StringBuilder s = new StringBuilder();
        for (Keyboard.Key key : keyboard.getKeys())
            s.append(key.label).append(key.codes[0]).append(' ').append(key.height).append(key.text).append('|');
        return s.toString();
    }
}
