/*
 * Runs an Android on-screen keyboard as an InputMethodService that is also the listener for its
 * own KeyboardView. onCreateInputView reads saved settings through load, builds the view and shows
 * the starting layout. After that, onKey, the four swipe handlers and onConfigurationChanged all
 * read and rewrite shared state (port, cap, sym, symbolRow, ot, otsym, kao, kaoMode), and each of
 * them picks the next Keyboard layout from XML resources, so the layout on screen depends on the
 * order of earlier presses. Ordinary key codes are committed to the current InputConnection, with
 * one-shot and after-sentence capitalization. Typing "?=" enters a calculator mode in which exp
 * collects the expression, eval computes it by recursive descent, and key 10005 replaces the typed
 * text with the result.
 */
package com.github.galsalio.mathin;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import java.util.Scanner;

public class SimpleIME extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
	
    // theme
    static int color = 0xFF000000;
    static boolean dark = false;

    //keyboards
    private KeyboardView kv;
    private LinearLayout kpv;
    /**
     * Rebuilt from an XML resource on every layout change; kv shows whichever Keyboard was set
     * last.
     */
    private Keyboard keyboard;
    /**
     * In portrait, true selects the full layouts (qwerty, qwerty1 and their sym pages) and false
     * the compact _hid ones; landscape branches set it to false.
     */
    private boolean symbolRow = false;
    private boolean caps = true;
    /**
     * 0 gives lower case, 1 upper case for the next committed character only, and 2 upper-case
     * layouts until 9997 is pressed again. It is static, so its value carries over to a new
     * instance in the same process.
     */
    private static int cap = 0;
    private boolean ot = false;
    private boolean otsym = false;
    /**
     * Page index from 0 to 5; 0 is the plain qwerty or qwerty1 layout, and 1 to 5 are the _sym1 to
     * _sym5 layouts.
     */
    private int sym = 0;
    /**
     * Page index: key 10002 steps it through 0 to 4, and the swipe handlers in kaoMode step it
     * through 0 to 2.
     */
    private int kao = 0;
    private boolean kaoMode = false;
    private boolean calc = false;
    /**
     * Characters of the expression being typed, passed trimmed to eval by key 10005; cleared when
     * calc mode starts and after a successful result.
     */
    private String exp = "";
    // length of the ERROR text left after the cursor by failed evaluations
    private int err = 0;
    /**
     * Result of the last 10005 press; it stays 0 until the first evaluation and is what key 10006
     * inserts.
     */
    private double ans = 0;

    // preferences and orientation state
    private boolean autocap = true;
    /**
     * Set from the current orientation in onCreateInputView and onConfigurationChanged; every
     * layout choice below branches on it.
     */
    private boolean port = true;
    private boolean vibrate = true;
    private boolean sound = false;
    private boolean imageM = false;

    @Override
    public View onCreateInputView(){
        
        // load returns "*11" when the setting cannot be read, and in that case the default in the
        // field is kept. Each setting is read from its file twice, once for the check and once for
        // the value.
        if(!load("color").equals("*11"))
            color = Integer.parseInt(load("color"));
        if(!load("dark").equals("*11"))
            this.dark = load("dark").equals("true");
        if(!load("vib").equals("*11"))
            this.vibrate = load("vib").equals("true");
        
        kpv = (LinearLayout) getLayoutInflater().inflate(R.layout.keyboard_popup_layout, null);
        // The dark flag only chooses which layout resource the KeyboardView is inflated from; the
        // key layouts themselves are the same either way.
        if(dark)
            kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_dark, null);
        else
            kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
		
        // Starts in the base lower-case layout for the orientation the keyboard opens in.
        port = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        keyboard = new Keyboard(this, port ? R.xml.qwerty_hid : R.xml.qwerty_land);
        kv.setKeyboard(keyboard);
        // Routes key presses, text keys and swipes from kv to onKey, onPress, onRelease, onText
        // and the swipe methods of this object.
        kv.setOnKeyboardActionListener(this);
        // The key preview starts off; onPress turns it on only for character keys, and onRelease
        // turns it off again.
        kv.setPreviewEnabled(false);
        kv.setBackgroundColor(color);
        kpv.setBackground(new ColorDrawable(color));
        // vibrate
        
        myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        kv.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                // KeyboardView.closing() dismisses any open popup or preview as a new touch
                // starts.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    kv.closing();
                }
                
                // Returning false leaves the touch unconsumed, so the KeyboardView still runs its
                // own key handling.
                return false;
            } 
        });
        
        return kv;
        
    }

    private Vibrator myVib;
    /**
     * keyCode is not used; each press gives the same 20 ms vibration when vibrate is set.
     */
    private void playClick(int keyCode){
        
        if(this.vibrate)
            myVib.vibrate(20);
    }

    public void playSound(int keyCode){
        
        // Return and done share one effect, delete and space each have their own, and every other
        // code gets the standard click.
        if(sound){
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            
            switch (keyCode) {
                case Keyboard.KEYCODE_DONE:
                case '\n':
                audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN,10);
                break;
                case Keyboard.KEYCODE_DELETE:
                audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE,10);
                break;
                case ' ':
                audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
                break;
                default:
                audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
            }
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes){

        
        // Any exception thrown while handling the key is caught at the end and ignored, so the
        // steps after the failing call are skipped for that press.
        try{
            InputConnection ic = getCurrentInputConnection();
            // Negative codes such as Keyboard.KEYCODE_DELETE become large char values, which match
            // none of the ranges below.
            char code = (char) primaryCode;
            // The range '(' to '/' covers ( ) * + , - . / and is appended with '^' and the letters
            // a and b even outside calc mode; digits only count while calc is set. The key is then
            // also committed by the default branch, so exp follows the field. For example, '1',
            // '+', '2' in calc mode give exp "1+2". Other letters arrive through onText.
            if((calc && (code >= '0' && code <= '9')) || (code >= 'a' && code <= 'b') || (code >= '(' && code <= '/') || code == '^'){
                exp += code;
            }
            switch (primaryCode) {
                // Sends a full down and up pair so the editor deletes one character. The last
                // character of exp is trimmed as well, whether or not calc is set; an empty exp is
                // left as it is.
                case Keyboard.KEYCODE_DELETE:
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                if(exp.length() > 0)
                    exp = exp.substring(0, exp.length()-1);
                break;
                case Keyboard.KEYCODE_DONE:
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                break;
                // Each press moves kao forward by one with wrap-around, for example 4 to 0, which
                // shows e_happy_love. It also sets kaoMode, so later swipes page through the emo
                // layouts.
                case 10002:
                kv.setPreviewEnabled(false); 
                kaoMode = true;
                ot = true;
                kao = (kao+1)%5;
                if(kao == 0){
                    keyboard = new Keyboard(this, R.xml.e_happy_love);
                    kv.setKeyboard(keyboard);
                }
                else if(kao == 1){ 
                    keyboard = new Keyboard(this, R.xml.e_sad_fear);
                    kv.setKeyboard(keyboard);  
                }
                else if(kao == 2){ 
                    keyboard = new Keyboard(this, R.xml.e_angry_diss);
                    kv.setKeyboard(keyboard);  
                }
                else if(kao == 3){ 
                    keyboard = new Keyboard(this, R.xml.e_action);
                    kv.setKeyboard(keyboard);  
                }
                else if(kao == 4){ 
                    keyboard = new Keyboard(this, R.xml.e_meme);
                    kv.setKeyboard(keyboard);  
                }
                break;
                // Switches between the compact and full layouts without touching cap or sym. The
                // full layout shown is always the plain qwerty or qwerty1 one, while sym keeps its
                // value for the next 9996 press or swipe.
                case 10000:
                if(port){
                    // In portrait, symbolRow toggles between the compact "_hid" layout and the full
                    // one. cap picks the upper-case (qwerty1) or lower-case variant.
                    symbolRow = !symbolRow;
                    if(cap > 0 && symbolRow){
                        keyboard = new Keyboard(this, R.xml.qwerty1);
                        kv.setKeyboard(keyboard);  
                    }
                    else if(cap == 0 && symbolRow){
                        keyboard = new Keyboard(this, R.xml.qwerty);
                        kv.setKeyboard(keyboard);  
                    }
                    else if(cap > 0 && !symbolRow){
                        keyboard = new Keyboard(this, R.xml.qwerty1_hid);
                        kv.setKeyboard(keyboard);  
                    }
                    else{
                        keyboard = new Keyboard(this, R.xml.qwerty_hid);
                        kv.setKeyboard(keyboard);  
                    }
                }
                else{
                    // Landscape has no compact layout, so symbolRow is forced off.
                    symbolRow = false;
                    if(cap > 0){
                        keyboard = new Keyboard(this, R.xml.qwerty1_land);
                        kv.setKeyboard(keyboard);
                    }else{
                        keyboard = new Keyboard(this, R.xml.qwerty_land);
                        kv.setKeyboard(keyboard); 
                    }
                }
                break;  
                // Clears every other mode and flips ot: the first press shows the qwerty2 layout
                // for the current orientation, and the next returns to the base lower-case one.
                case 9999:
                kaoMode = false;
                calc = false;
                cap = 0;
                otsym = false;
                symbolRow = false;
                ot = !ot;
                if(port){
                    if(ot){
                        keyboard = new Keyboard(this, R.xml.qwerty2_hid);
                        kv.setKeyboard(keyboard);
                    }
                    else{
                        keyboard = new Keyboard(this, R.xml.qwerty_hid);
                        kv.setKeyboard(keyboard); 
                    }
                }else{
                    symbolRow = false;
                    if(ot){
                        keyboard = new Keyboard(this, R.xml.qwerty2_land);
                        kv.setKeyboard(keyboard);
                    }else{
                        keyboard = new Keyboard(this, R.xml.qwerty_land);
                        kv.setKeyboard(keyboard);
                    }
                }
                break;
                // Computes the result of exp. Success replaces the whole typed calculation with
                // it; failure leaves the text in place.
                case 10005:
                try{
                    ans = eval(exp.trim());
                }catch(RuntimeException e){
                    // A parse error or a malformed number is reported as ERROR too.
                    ans = -92.133112d;
                }
                // eval returns this exact value when it meets a character that cannot start a
                // factor anywhere in exp, including an empty exp. A real result equal to it would
                // also print ERROR. On error, exp and calc mode are kept so the user can keep
                // editing; ERROR is put after the cursor.
                if(ans == -92.133112d){
                    ic.commitText("ERROR", 0);
                    err += "ERROR".length();
                }
                else{
                    // The 2 extra characters removed before the cursor are the "?=" that started
                    // calc mode, which exp does not hold. Changing what enters exp, or how calc
                    // mode is entered, shifts this count. The ERROR texts after it go too.
                    ic.deleteSurroundingText(exp.length()+2, err);
                    err = 0;
                    // String.valueOf of a double always has a decimal part or exponent, so 15 is
                    // committed as "15.0".
                    ic.commitText(String.valueOf(ans), String.valueOf(ans).length());
                    exp = "";
                    calc = false;
                    // Leaves calc mode on the full qwerty layout; cap and sym are not reset.
                    keyboard = new Keyboard(this, R.xml.qwerty);
                    kv.setKeyboard(keyboard);
                }
                break;
                case 10006:
                // Inserts the last result (ans) into both the field and the expression, so it can be
                // used in the next calculation.
                exp += String.valueOf(ans);
                ic.commitText(String.valueOf(ans), String.valueOf(ans).length());
                break;
                // Consumed here so that these codes never reach the default branch, where they
                // would be committed as characters.
                case 10010:
                case 10011:
                break;
                // Sets ot and flips otsym, moving between the qwerty2 and qwerty22 layouts for the
                // current orientation; kaoMode is not cleared here.
                case 9998:
                calc = false;
                cap = 0;
                ot = true;
                symbolRow = false;
                otsym = !otsym;
                if(port){
                    if(otsym){
                        keyboard = new Keyboard(this, R.xml.qwerty22_hid);
                        kv.setKeyboard(keyboard);
                    }
                    else{
                        keyboard = new Keyboard(this, R.xml.qwerty2_hid);
                        kv.setKeyboard(keyboard);
                    }
                }
                else{
                    if(otsym){
                        keyboard = new Keyboard(this, R.xml.qwerty22_land);
                        kv.setKeyboard(keyboard);
                    }else{
                        keyboard = new Keyboard(this, R.xml.qwerty2_land);
                        kv.setKeyboard(keyboard); 
                    }
                }
                break;
                case 9997: 
                // Cycles 0 to 1 to 2 and back to 0. Both 1 and 2 show the upper-case qwerty1
                // layouts, and the default branch treats them differently.
                cap = (cap+1)%3;
                System.out.println(cap);
                calc = false;
                ot = false;
                otsym = false;

                // In portrait the upper-case layout follows symbolRow and the current sym page, so
                // the symbol page stays in place while case changes.
                if(cap == 1 || cap == 2){
                    if(port){
                        if(!symbolRow){
                            keyboard = new Keyboard(this, R.xml.qwerty1_hid);
                            kv.setKeyboard(keyboard);
                        }
                        else{
                            if(sym == 0){
                                keyboard = new Keyboard(this, R.xml.qwerty1);
                                kv.setKeyboard(keyboard);
                            }else if(sym == 1){
                                keyboard = new Keyboard(this, R.xml.qwerty1_sym1);
                                kv.setKeyboard(keyboard);
                            }else if(sym == 2){
                                keyboard = new Keyboard(this, R.xml.qwerty1_sym2);
                                kv.setKeyboard(keyboard);
                            }else if(sym == 3){
                                keyboard = new Keyboard(this, R.xml.qwerty1_sym3);
                                kv.setKeyboard(keyboard);
                            }else if(sym == 4){
                                keyboard = new Keyboard(this, R.xml.qwerty1_sym4);
                                kv.setKeyboard(keyboard);
                            }else if(sym == 5){
                                keyboard = new Keyboard(this, R.xml.qwerty1_sym5);
                                kv.setKeyboard(keyboard);
                            }
                        }
                    }else{
                        symbolRow = false;
                        keyboard = new Keyboard(this, R.xml.qwerty1_land);
                        kv.setKeyboard(keyboard);
                    }
                }
                else{
                    if(port){
                       if(!symbolRow){
                        keyboard = new Keyboard(this, R.xml.qwerty_hid);
                        kv.setKeyboard(keyboard);
                    } 
                    else{
                        if(sym == 0){
                            keyboard = new Keyboard(this, R.xml.qwerty);
                            kv.setKeyboard(keyboard);
                        }else if(sym == 1){
                            keyboard = new Keyboard(this, R.xml.qwerty_sym1);
                            kv.setKeyboard(keyboard);
                        }else if(sym == 2){
                            keyboard = new Keyboard(this, R.xml.qwerty_sym2);
                            kv.setKeyboard(keyboard);
                        }else if(sym == 3){
                            keyboard = new Keyboard(this, R.xml.qwerty_sym3);
                            kv.setKeyboard(keyboard);
                        }else if(sym == 4){
                            keyboard = new Keyboard(this, R.xml.qwerty_sym4);
                            kv.setKeyboard(keyboard);
                        }else if(sym == 5){
                            keyboard = new Keyboard(this, R.xml.qwerty_sym5);
                            kv.setKeyboard(keyboard);
                        }
                    }
                }else{
                    keyboard = new Keyboard(this, R.xml.qwerty_land);
                    kv.setKeyboard(keyboard); 
                }
            }
            break;
            case 9996:
            calc = false;
            ot = false;
            otsym = false;
            symbolRow = true;
            // Steps sym forwards over the six symbol pages, 0 to 5. It also forces symbolRow on,
            // because the symbol pages exist only as full layouts.
            sym = (sym+1)%6;
            // Any cap above 0, 1 or 2, picks the upper-case qwerty1 pages. Unlike the swipe
            // handlers, this key does not check port.
            if(cap == 0){
                if(sym == 0){
                    keyboard = new Keyboard(this, R.xml.qwerty);
                    kv.setKeyboard(keyboard);
                }else if(sym == 1){
                    keyboard = new Keyboard(this, R.xml.qwerty_sym1);
                    kv.setKeyboard(keyboard);
                }else if(sym == 2){
                    keyboard = new Keyboard(this, R.xml.qwerty_sym2);
                    kv.setKeyboard(keyboard);
                }else if(sym == 3){
                    keyboard = new Keyboard(this, R.xml.qwerty_sym3);
                    kv.setKeyboard(keyboard);
                }else if(sym == 4){
                    keyboard = new Keyboard(this, R.xml.qwerty_sym4);
                    kv.setKeyboard(keyboard);
                }else if(sym == 5){
                    keyboard = new Keyboard(this, R.xml.qwerty_sym5);
                    kv.setKeyboard(keyboard);
                }
            }
            else{
                if(sym == 0){
                    keyboard = new Keyboard(this, R.xml.qwerty1);
                    kv.setKeyboard(keyboard);
                }else if(sym == 1){
                    keyboard = new Keyboard(this, R.xml.qwerty1_sym1);
                    kv.setKeyboard(keyboard);
                }else if(sym == 2){
                    keyboard = new Keyboard(this, R.xml.qwerty1_sym2);
                    kv.setKeyboard(keyboard);
                }else if(sym == 3){
                    keyboard = new Keyboard(this, R.xml.qwerty1_sym3);
                    kv.setKeyboard(keyboard);
                }else if(sym == 4){
                    keyboard = new Keyboard(this, R.xml.qwerty1_sym4);
                    kv.setKeyboard(keyboard);
                }else if(sym == 5){
                    keyboard = new Keyboard(this, R.xml.qwerty1_sym5);
                    kv.setKeyboard(keyboard);
                }
            }
            break;
            // Codes 20001 to 20005 jump straight to one layout and leave kao and kaoMode
            // unchanged, unlike key 10002.
            case 20001:
            keyboard = new Keyboard(this, R.xml.e_happy_love);
            kv.setKeyboard(keyboard);
            break;
            case 20002:
            keyboard = new Keyboard(this, R.xml.e_sad_fear);
            kv.setKeyboard(keyboard);
            break;
            case 20003:
            keyboard = new Keyboard(this, R.xml.e_angry_diss);
            kv.setKeyboard(keyboard);
            break;
            case 20004:
            keyboard = new Keyboard(this, R.xml.e_action);
            kv.setKeyboard(keyboard);
            break;
            case 20005:
            keyboard = new Keyboard(this, R.xml.e_meme);
            kv.setKeyboard(keyboard);
            break;
            case 20000:
            Intent intent=new Intent(this,Preferences.class);
            // A service is not an Activity context, so Android requires FLAG_ACTIVITY_NEW_TASK to
            // start an activity from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            break;
            default:
            // Reads 2 characters, for the sentence-end checks below such as ". ".
            String before = ic.getTextBeforeCursor(2, 1).toString();
            // The '=' is still committed below, which gives the "?=" pair that key 10005 later
            // removes together with exp. Anything that went into exp before this point is
            // discarded.
            if(before.endsWith("?") && code == '='){
                keyboard = new Keyboard(this, R.xml.calc_simple);
                kv.setKeyboard(keyboard);
                calc = true;
                exp = "";
                err = 0;
            }
            // Forces a capital after sentence-ending punctuation and one space. For example, with
            // ". " before the cursor, typing 'w' commits "W".
            if(before.equals(". ") || before.equals("? ") || before.equals("! ")){
                cap = 1;
            }
            if(cap == 0)
                ic.commitText(String.valueOf(code),1);
            else if(cap == 1){
                // cap goes back to 0 before the commit, so only this one character is upper-cased.
                cap = 0;
                // Subtracts the ASCII distance of 32 between cases, for example 'h' (104) becomes
                // 'H' (72); characters outside a to z pass through unchanged.
                if(code >= 'a' && code <= 'z')
                    ic.commitText(String.valueOf((char)(code + 'A' - 'a')),1);
                else
                    ic.commitText(String.valueOf(code),1);
                // Returns to the lower-case layout that matches the current orientation, symbolRow
                // and sym page.
                if(port){
                    if(!symbolRow){
                        keyboard = new Keyboard(this, R.xml.qwerty_hid);
                        kv.setKeyboard(keyboard);
                    }
                    else{
                        if(sym == 0){
                            keyboard = new Keyboard(this, R.xml.qwerty);
                            kv.setKeyboard(keyboard);
                        }else if(sym == 1){
                            keyboard = new Keyboard(this, R.xml.qwerty_sym1);
                            kv.setKeyboard(keyboard);
                        }else if(sym == 2){
                            keyboard = new Keyboard(this, R.xml.qwerty_sym2);
                            kv.setKeyboard(keyboard);
                        }else if(sym == 3){
                            keyboard = new Keyboard(this, R.xml.qwerty_sym3);
                            kv.setKeyboard(keyboard);
                        }else if(sym == 4){
                            keyboard = new Keyboard(this, R.xml.qwerty_sym4);
                            kv.setKeyboard(keyboard);
                        }else if(sym == 5){
                            keyboard = new Keyboard(this, R.xml.qwerty_sym5);
                            kv.setKeyboard(keyboard);
                        }
                    }
                }else{
                    keyboard = new Keyboard(this, R.xml.qwerty_land);
                    kv.setKeyboard(keyboard); 
                }  
            }
            else
                ic.commitText(String.valueOf(code),1);
            break;
        }

    }catch(Exception e){
    }
}

/**
 * Evaluates by recursive descent, in which an expression is terms joined by + and -, a term is
 * factors joined by * and /, and a factor is a signed number, a parenthesized expression, or a
 * function name followed by its argument, each with an optional ^ power. For example, "2+3*4": the
 * term after '+' first reads 3 * 4 = 12, and the expression returns 2 + 12 = 14. Division by zero
 * does not count as an error: 1/0 gives Infinity, which is committed as text.
 */
public static double eval(final String str) {
    return new Object() {
        // pos is the index of the current character and ch its value, or -1 past the end; pos
        // starts at -1 so that the first nextChar reads index 0.
        int pos = -1, ch;
        // set once a factor could not be read, so the marker is returned whatever surrounds it
        boolean bad = false;

        void nextChar() {
            ch = (++pos < str.length()) ? str.charAt(pos) : -1;
        }

        boolean eat(int charToEat) {
            while (ch == ' ') nextChar();
            if (ch == charToEat) {
                nextChar();
                return true;
            }
            return false;
        }

        // nextChar has to run first to load ch, because every parse method reads ch before
        // advancing.
        double parse() {
            nextChar();
            double x = parseExpression();
            // Leftover input after a full expression is an error, for example "2)" stops at ')'.
            // The RuntimeException reaches key 10005, which commits ERROR.
            if (pos < str.length()) throw new RuntimeException("Unexpected: " + (char)ch);
            return bad ? -92.133112 : x;
        }

        double parseExpression() {
            // The loop makes + and - left-associative: "10-4-3" is (10-4)-3 = 3.
            double x = parseTerm();
            for (;;) {
                if      (eat('+')) x += parseTerm();
                else if (eat('-')) x -= parseTerm();
                else return x;
            }
        }

        double parseTerm() {
            // Same loop for * and /: "8/2/2" is (8/2)/2 = 2.
            double x = parseFactor();
            for (;;) {
                if      (eat('*')) x *= parseFactor();
                else if (eat('/')) x /= parseFactor();
                else return x;
            }
        }

        double parseFactor() {
            // Unary signs apply to a whole factor including its power, so "-2^2" is -(2^2) = -4.
            if (eat('+')) return parseFactor();
            if (eat('-')) return -parseFactor();

            double x;
            int startPos = this.pos;
            if (eat('(')) {
                x = parseExpression();
                // The result of eat is ignored, so a missing ')' is accepted: "(2+3" gives 5.
                eat(')');
            } else if ((ch >= '0' && ch <= '9') || ch == '.') {
                while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();
                x = Double.parseDouble(str.substring(startPos, this.pos));
            } else if (ch >= 'a' && ch <= 'z') {
                while (ch >= 'a' && ch <= 'z') nextChar();
                String func = str.substring(startPos, this.pos);
                double num = parseFactor();
                if (func.equals("sqrt")) x = Math.sqrt(num);
                else if (func.equals("sin")) x = Math.sin(Math.toRadians(num));
                else if (func.equals("cos")) x = Math.cos(Math.toRadians(num));
                else if (func.equals("tan")) x = Math.tan(Math.toRadians(num));
                else if (func.equals("asin")) x = Math.toDegrees(Math.asin(num));
                else if (func.equals("acos")) x = Math.toDegrees(Math.acos(num));
                else if (func.equals("atan")) x = Math.toDegrees(Math.atan(num));
                else if (func.equals("sinh")) x = Math.sinh(num);
                else if (func.equals("cosh")) x = Math.cosh(num);
                else if (func.equals("tanh")) x = Math.tanh(num);
                else if (func.equals("cbrt")) x = Math.cbrt(num);
                else if (func.equals("ln")) x = Math.log(num);
                else if (func.equals("log")) x = Math.log10(num);
                else if (func.equals("exp")) x = Math.exp(num);
                else throw new RuntimeException("Unknown function: " + func);
            } else {
                // marker value checked by onKey to report an error
                bad = true;
                return -92.133112;
            }

            // The exponent is parsed as another factor, which makes ^ right-associative: "2^3^2"
            // is 2^9 = 512.
            if (eat('^')) x = Math.pow(x, parseFactor());

            return x;
        }
    }.parse();
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
  super.onConfigurationChanged(newConfig);
  // A rotation resets the view to the base lower-case layout for the new orientation. cap, sym and
  // the other mode flags are left as they were. Before the keyboard is first shown there is no view
  // to reset; onCreateInputView then reads the orientation itself.
  if(kv == null)
    return;
  // Orientations other than landscape and portrait leave both the layout and port unchanged.
  if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
    keyboard = new Keyboard(this, R.xml.qwerty_land);
    kv.setKeyboard(keyboard); 
    port = false;
}
else if(newConfig.orientation ==Configuration.ORIENTATION_PORTRAIT){
    keyboard = new Keyboard(this, R.xml.qwerty_hid);
    kv.setKeyboard(keyboard);
    port = true;
}
}

@Override
public void onPress(int primaryCode) {
    // The preview is shown only for keys that are not listed here, and onRelease hides it again.
    if(primaryCode != ' ' && primaryCode != 20001 && primaryCode != 20002
      && primaryCode != 20003 && primaryCode != 20004 && primaryCode != 20005
      && primaryCode != 10002 && primaryCode != Keyboard.KEYCODE_DELETE 
      && primaryCode != Keyboard.KEYCODE_DONE && primaryCode != 9999 && primaryCode != 9998
      && primaryCode != 9997 && primaryCode != 9996 && primaryCode != 10000){
        kv.setPreviewEnabled(true);
    
}
// Every press vibrates, whether or not a preview is shown.
playClick(primaryCode);
}

@Override
public void onRelease(int primaryCode) {
    kv.setPreviewEnabled(false);
}

/**
 * Multi-character keys commit their whole text at once. In calc mode the text is added to exp as
 * well, which lets function names such as "sqrt" reach eval.
 */
@Override
public void onText(CharSequence text) {
    String tex = text.toString();
    InputConnection ic = getCurrentInputConnection();
    ic.commitText(tex, tex.length());
    if(calc){
        exp += tex;
    }
}

@Override
public void swipeDown() {
    // Only portrait reacts: the view falls back to the compact _hid layout in the current case,
    // and sym keeps its value. In landscape the swipe does nothing.
    if(port){
        symbolRow = false;
        // symbolRow was just cleared, so only the last two branches can run.
        if(cap > 0 && symbolRow){
            keyboard = new Keyboard(this, R.xml.qwerty1);
            kv.setKeyboard(keyboard);  
        }
        else if(cap == 0 && symbolRow){
            keyboard = new Keyboard(this, R.xml.qwerty);
            kv.setKeyboard(keyboard);  
        }
        else if(cap > 0 && !symbolRow){
            keyboard = new Keyboard(this, R.xml.qwerty1_hid);
            kv.setKeyboard(keyboard);  
        }
        else{
            keyboard = new Keyboard(this, R.xml.qwerty_hid);
            kv.setKeyboard(keyboard);  
        }
    }
}

@Override
public void swipeLeft() {
    // kaoMode is set only by key 10002 and cleared only by 9999, so until then a left swipe pages
    // through the emo layouts instead of the symbol pages.
    if(kaoMode){
        kv.setPreviewEnabled(false); 
        kaoMode = true;
        ot = true;
        // Wraps over three pages, 0 to 2. kao can arrive here as 3 or 4 from key 10002: for
        // example 3 becomes (3+1)%3 = 1, which shows emo1.
        kao = (kao+1)%3;
        if(kao == 0){
            keyboard = new Keyboard(this, R.xml.emo);
            kv.setKeyboard(keyboard);
        }
        else if(kao == 1){ 
            keyboard = new Keyboard(this, R.xml.emo1);
            kv.setKeyboard(keyboard);  
        }
        else if(kao == 2){ 
            keyboard = new Keyboard(this, R.xml.emo2);
            kv.setKeyboard(keyboard);  
        }
    }
    else if(port){
        // Does the same as key 9996 but only in portrait: it moves sym forward, shows the full
        // layout and clears calc, ot and otsym.
        calc = false;
        ot = false;
        otsym = false;
        symbolRow = true;
        sym = (sym+1)%6;
        if(cap == 0){
            if(sym == 0){
                keyboard = new Keyboard(this, R.xml.qwerty);
                kv.setKeyboard(keyboard);
            }else if(sym == 1){
                keyboard = new Keyboard(this, R.xml.qwerty_sym1);
                kv.setKeyboard(keyboard);
            }else if(sym == 2){
                keyboard = new Keyboard(this, R.xml.qwerty_sym2);
                kv.setKeyboard(keyboard);
            }else if(sym == 3){
                keyboard = new Keyboard(this, R.xml.qwerty_sym3);
                kv.setKeyboard(keyboard);
            }else if(sym == 4){
                keyboard = new Keyboard(this, R.xml.qwerty_sym4);
                kv.setKeyboard(keyboard);
            }else if(sym == 5){
                keyboard = new Keyboard(this, R.xml.qwerty_sym5);
                kv.setKeyboard(keyboard);
            }
        }
        else{
            if(sym == 0){
                keyboard = new Keyboard(this, R.xml.qwerty1);
                kv.setKeyboard(keyboard);
            }else if(sym == 1){
                keyboard = new Keyboard(this, R.xml.qwerty1_sym1);
                kv.setKeyboard(keyboard);
            }else if(sym == 2){
                keyboard = new Keyboard(this, R.xml.qwerty1_sym2);
                kv.setKeyboard(keyboard);
            }else if(sym == 3){
                keyboard = new Keyboard(this, R.xml.qwerty1_sym3);
                kv.setKeyboard(keyboard);
            }else if(sym == 4){
                keyboard = new Keyboard(this, R.xml.qwerty1_sym4);
                kv.setKeyboard(keyboard);
            }else if(sym == 5){
                keyboard = new Keyboard(this, R.xml.qwerty1_sym5);
                kv.setKeyboard(keyboard);
            }
        }
    }
}

@Override
public void swipeRight() {
    if(kaoMode){
        // Steps kao backwards, with 0 wrapping to 2.
        if(kao == 0){kao = 2;}
        else{ kao-=1; }
        kaoMode = true;
        ot = true;
        if(kao == 0){
            keyboard = new Keyboard(this, R.xml.emo);
            kv.setKeyboard(keyboard);
        }
        else if(kao == 1){ 
            keyboard = new Keyboard(this, R.xml.emo1);
            kv.setKeyboard(keyboard);  
        }
        else if(kao == 2){ 
            keyboard = new Keyboard(this, R.xml.emo2);
            kv.setKeyboard(keyboard);  
        }
    }
    else if(port){
        // Steps sym backwards, with 0 wrapping to 5 (qwerty_sym5 or qwerty1_sym5), the reverse of
        // swipeLeft.
        if(sym == 0){sym = 5;}
        else{ sym-=1; }
        calc = false;
        ot = false;
        otsym = false;
        symbolRow = true;
        if(cap == 0){
            if(sym == 0){
                keyboard = new Keyboard(this, R.xml.qwerty);
                kv.setKeyboard(keyboard);
            }else if(sym == 1){
                keyboard = new Keyboard(this, R.xml.qwerty_sym1);
                kv.setKeyboard(keyboard);
            }else if(sym == 2){
                keyboard = new Keyboard(this, R.xml.qwerty_sym2);
                kv.setKeyboard(keyboard);
            }else if(sym == 3){
                keyboard = new Keyboard(this, R.xml.qwerty_sym3);
                kv.setKeyboard(keyboard);
            }else if(sym == 4){
                keyboard = new Keyboard(this, R.xml.qwerty_sym4);
                kv.setKeyboard(keyboard);
            }else if(sym == 5){
                keyboard = new Keyboard(this, R.xml.qwerty_sym5);
                kv.setKeyboard(keyboard);
            }
        }
        else{
            if(sym == 0){
                keyboard = new Keyboard(this, R.xml.qwerty1);
                kv.setKeyboard(keyboard);
            }else if(sym == 1){
                keyboard = new Keyboard(this, R.xml.qwerty1_sym1);
                kv.setKeyboard(keyboard);
            }else if(sym == 2){
                keyboard = new Keyboard(this, R.xml.qwerty1_sym2);
                kv.setKeyboard(keyboard);
            }else if(sym == 3){
                keyboard = new Keyboard(this, R.xml.qwerty1_sym3);
                kv.setKeyboard(keyboard);
            }else if(sym == 4){
                keyboard = new Keyboard(this, R.xml.qwerty1_sym4);
                kv.setKeyboard(keyboard);
            }else if(sym == 5){
                keyboard = new Keyboard(this, R.xml.qwerty1_sym5);
                kv.setKeyboard(keyboard);
            }
        }
    }
}

@Override
public void swipeUp() {
    // In landscape an upward swipe leaves the layout and symbolRow untouched.
    if(port){
        symbolRow = true;
        // symbolRow was just set, so only the first two branches can run. cap picks the upper-case
        // (qwerty1) or lower-case variant, as in swipeDown.
        if(cap > 0 && symbolRow){
            keyboard = new Keyboard(this, R.xml.qwerty1);
            kv.setKeyboard(keyboard);  
        }
        else if(cap == 0 && symbolRow){
            keyboard = new Keyboard(this, R.xml.qwerty);
            kv.setKeyboard(keyboard);  
        }
        else if(cap > 0 && !symbolRow){
            keyboard = new Keyboard(this, R.xml.qwerty1_hid);
            kv.setKeyboard(keyboard);  
        }
        else{
            keyboard = new Keyboard(this, R.xml.qwerty_hid);
            kv.setKeyboard(keyboard);  
        }
    }
}

/**
 * Reads one setting from an app-private file opened with openFileInput and named after the
 * setting; onCreateInputView is the caller.
 */
public String load(String name){
    String line = "*11"; // if nothing found
    // Reads only the first line of the private app file named after the setting.
    try(Scanner sc = new Scanner(openFileInput(name))){
        // A file that is missing, unreadable or empty makes openFileInput or nextLine throw; the
        // exception is swallowed and the default is returned.
        line = sc.nextLine();
    }catch(Exception e){};
    return line;
}

}
