/*
 * Asks the user to pick English or Arabic, saves the choice through Me, then opens the home screen
 * if a user id is stored, or sign-in if not. The activity finishes right after, so Back does not
 * return to the picker. Its own context is localised from the stored language code like the home
 * screen's.
 */
package com.jalrenex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.jalrenex.R;
import com.jalrenex.helper.ContextWrapper;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Language;
import com.jalrenex.model.Me;

import java.util.Locale;

public class Activity_Language_Selection extends AppCompatActivity implements View.OnClickListener {
    private Button btn_english, btn_arabic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.setTransparentStatusBar(this);
        Helper.setStatusBarColor(this, Color.TRANSPARENT);
        setContentView(R.layout.activity_language);

        idMappings();
        setOnClickListeners();
        setDetails();

    }

    private void idMappings() {
        btn_english = (Button) findViewById(R.id.btn_english);
        btn_arabic = (Button) findViewById(R.id.btn_arabic);
    }


    private void setDetails() {

    }


    private void setOnClickListeners() {
        btn_english.setOnClickListener(this);
        btn_arabic.setOnClickListener(this);

        Helper.ButtonSelector(btn_english);
        Helper.ButtonSelector(btn_arabic);
    }


    @Override
    public void onClick(View view) {
        // The English button maps to 1 and the Arabic button to 2; setLanguage treats any value
        // other than 1 as Arabic.
        switch (view.getId()) {
            case R.id.btn_english:
                setLanguage(1);
                break;
            case R.id.btn_arabic:
                setLanguage(2);
                break;

        }
    }


    private void setLanguage(int languageId) {
        Me me = new Me(Activity_Language_Selection.this);
        if (languageId == 1) {
            me.setLanguage(Language.GET_ENGLISH());
        } else {
            me.setLanguage(Language.GET_ARABIC());
        }

        // A non-zero stored user id counts as signed in, the same rule the home screen uses before
        // opening account screens.
        if (me.getId() != 0){
            startActivity(new Intent(Activity_Language_Selection.this, Activity_Home.class));
        } else {
            startActivity(new Intent(Activity_Language_Selection.this, Activity_Sign_In.class));
        }


        finish();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the stored language code as this activity's locale before its resources load.
        super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(new Me(newBase).getLanguageCode())));
    }
}
