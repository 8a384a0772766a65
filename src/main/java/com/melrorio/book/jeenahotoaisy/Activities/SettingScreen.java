/*
 * Keeps two reading preferences in Paper: each switch starts from the stored value and writes back
 * on every toggle, and ShowingScreen reads them when it opens or shows a page. Auto-save that was
 * never written reads as on, and inversion is on unless "color" holds exactly "white", so storage
 * with no colour starts inverted.
 */
package com.melrorio.book.jeenahotoaisy.Activities;

import android.os.Bundle;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.melrorio.book.jeenahotoaisy.R;

import io.paperdb.Paper;

/**
 * Reading settings: auto-save of the last page read ("isautosaved") and colour inversion ("color",
 * "white" for plain colours), each written as soon as it is changed.
 */
public class SettingScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Paper.init(SettingScreen.this);
        Switch autosave = findViewById(R.id.autosave_switch);
        Switch invert = findViewById(R.id.invert_switch);
        autosave.setChecked(Paper.book().read("isautosaved", true));
        invert.setChecked(!"white".equals(Paper.book().read("color")));
        autosave.setOnCheckedChangeListener((button, isChecked) -> Paper.book().write("isautosaved", isChecked));
        invert.setOnCheckedChangeListener((button, isChecked) -> Paper.book().write("color", isChecked ? "black" : "white"));
    }
}
