/*
 * Builds a plain-text share from the title, message and image link extras, opens the system
 * chooser and finishes at once.
 */
package com.jalrenex.helper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalrenex.R;

/**
 * Shares an offer as text with its image link through the system chooser, where the Facebook app
 * appears when installed (extra type "fb"), then closes. It shows no screen of its own.
 */
public class ShareWith extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent extras = getIntent();
        String title = extras.getStringExtra("title");
        StringBuilder text = new StringBuilder();
        // Null or empty parts are skipped and the rest joined by newlines: title "A", no message
        // and link "L" give "A\nL".
        for (String part : new String[]{title, extras.getStringExtra("message"), extras.getStringExtra("image_url")}) {
            if (part != null && !part.isEmpty())
                text.append(text.length() > 0 ? "\n" : "").append(part);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
        // Finishes right after the chooser is launched; the chooser runs as a separate activity
        // and stays open.
        finish();
    }
}
