/*
 * Lets the user choose the keyboard colour, dark keys and vibration, storing each as one line of
 * text in its own private app file named color, dark or vib. onCreate fills the form through load,
 * using defaults where a file can't be read. The save button runs save, which checks the colour
 * before anything is written, writes all three through write and closes the screen only if every
 * write succeeded.
 */
package com.github.galsalio.mathin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

/**
 * Settings screen: writes the files color, dark and vib that SimpleIME reads with load(name).
 */
public class Preferences extends Activity {

    private EditText color;
    private CheckBox dark;
    private CheckBox vib;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        color = findViewById(R.id.color);
        dark = findViewById(R.id.dark);
        vib = findViewById(R.id.vib);
        // Where nothing is saved the keyboard's own defaults show: black, light keys, vibration on.
        color.setText(String.format("#%08X", Integer.parseInt(load("color", String.valueOf(0xFF000000)))));
        dark.setChecked(load("dark", "false").equals("true"));
        vib.setChecked(load("vib", "true").equals("true"));
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                save();
            }
        });
    }

    private void save(){
        int c;
        try{
            // parseColor("") throws StringIndexOutOfBoundsException, an unreadable one IllegalArgumentException.
            c = Color.parseColor(color.getText().toString().trim());
        }catch(RuntimeException e){
            color.setError("Use #RRGGBB or #AARRGGBB");
            return;
        }
        try{
            write("color", String.valueOf(c));
            write("dark", String.valueOf(dark.isChecked()));
            write("vib", String.valueOf(vib.isChecked()));
        }catch(IOException e){
            // A failed write leaves the screen open with the message on the colour field.
            color.setError(e.getMessage());
            return;
        }
        finish();
    }

    private String load(String name, String otherwise){
        // Only the first line counts; a missing or empty file, or any other exception, returns
        // otherwise.
        try(Scanner sc = new Scanner(openFileInput(name))){
            return sc.nextLine();
        }catch(Exception e){
            return otherwise;
        }
    }

    private void write(String name, String value) throws IOException{
        // MODE_PRIVATE replaces the file's whole content each time.
        try(FileOutputStream out = openFileOutput(name, MODE_PRIVATE)){
            out.write(value.getBytes());
        }
    }
}
