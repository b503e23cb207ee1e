/*
 * Types into a bound EditText through Host.press and checks the text, then tests SimpleIME.eval
 * directly. The typing tests cover delete and enter, shift for one letter or held, the capital
 * after a sentence ends, and the calculator page. The eval test pins down operator precedence,
 * associativity, angle units and which bad inputs throw.
 */
package com.github.galsalio.mathin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typing into a bound EditText: characters, shift, and the calculator with its eval. */
@RunWith(RobolectricTestRunner.class)
public class TypingTest {

    @Test
    public void typesDeletesAndEnters() {
        Host h = new Host().bind().press("h", "i", "⌫", "o", "⏎");
        assertEquals("ho\n", h.text());
    }

    @Test
    public void shiftOneLetterLockOffAndCapitalAfterSentenceEnd() {
        // One shift shows qwerty1_hid for a single letter, then the keyboard goes back to lower
        // case. Two shifts hold upper case for C and D until a third shift.
        Host h = new Host().bind().press("⇧");
        assertTrue(h.shows(R.xml.qwerty1_hid));
        h.press("A");
        assertTrue(h.shows(R.xml.qwerty_hid));
        h.press("b", "⇧", "⇧", "C", "D", "⇧");
        assertTrue(h.shows(R.xml.qwerty_hid));
        // After ". " the next letter is capitalised without shift, giving F.
        h.press("e", ".", "space", "f");
        assertEquals("AbCDe. F", h.text());
    }

    @Test
    public void swipeUpWithShiftOffKeepsLowerCase() {
        Host h = new Host().bind();
        h.ime.swipeUp();
        assertTrue(h.shows(R.xml.qwerty));
        assertEquals("a", h.press("a").text());
    }

    @Test
    public void calculatorPutsResultInPlaceOfWhatItTook() {
        Host h = new Host().bind().press("?123", "1", "?", "=");
        assertTrue(h.shows(R.xml.calc_simple));
        // "?123", "?" and "=" open calc_simple. After the second "=", the text typed so far has
        // been replaced by the result, leaving only 15.0 in the field.
        h.press("2", "+", "sqrt(", "9", ")", "=");
        assertEquals("15.0", h.text());
        // The second calculation leaves the first result in place and adds its own, 10.0, after
        // it.
        h.press("?123", "?123", "?", "=", "ANS", "*", "2", "=");
        assertEquals("15.010.0", h.text());
    }

    @Test
    public void emptyExpressionCommitsErrorAndStaysInCalculator() {
        // The second "=" evaluates an empty expression, adds ERROR to the field and keeps
        // calc_simple shown.
        Host h = new Host().bind().press("?123", "?", "=", "=");
        assertEquals("?=ERROR", h.text());
        assertTrue(h.shows(R.xml.calc_simple));
    }

    @Test
    public void evalRulesAndErrors() {
        // Multiplication binds before addition: 2+12.
        assertEquals(14, SimpleIME.eval("2+3*4"), 0);
        // ^ groups right: 2^(3^2) = 2^9 = 512.
        assertEquals(512, SimpleIME.eval("2^3^2"), 0);
        // ^ binds tighter than unary minus: -(2^2).
        assertEquals(-4, SimpleIME.eval("-2^2"), 0);
        // sin takes degrees here, while sinh matches Math.sinh of the same number.
        assertEquals(0.5, SimpleIME.eval("sin30"), 1e-12);
        assertEquals(Math.sinh(1), SimpleIME.eval("sinh1"), 1e-12);
        assertEquals(-92.133112, SimpleIME.eval("2+"), 0);
        // An unclosed parenthesis is accepted, while an extra closing one or an unknown function
        // throws.
        assertEquals(5, SimpleIME.eval("(2+3"), 0);
        assertThrows(RuntimeException.class, () -> SimpleIME.eval("2)"));
        assertThrows(RuntimeException.class, () -> SimpleIME.eval("foo(1)"));
    }
}
