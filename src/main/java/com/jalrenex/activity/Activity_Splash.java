/*
 * Shows the splash layout, then opens Activity_Banner after 1500 ms. The delay is posted in
 * onResume and removed in onPause and onDestroy, so leaving early never launches Banner later.
 */
package com.jalrenex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.jalrenex.R;
import com.jalrenex.helper.ContextWrapper;
import com.jalrenex.helper.Helper;
import com.jalrenex.model.Me;

import java.util.Locale;

public class Activity_Splash extends AppCompatActivity {

    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.hideStatusBar(this);
        setContentView(R.layout.activity_splash);
        setDetails();
    }

    private void setDetails() {
        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // the runnable runs on the UI thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Activity_Splash.this, Activity_Banner.class);
                startActivity(intent);
                // finish() keeps Back from returning to the splash.
                finish();
            }
        };
    }

    private void removeCallback() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null && runnable != null) {
            // Each resume restarts the full 1500 ms wait.
            handler.postDelayed(runnable, 1500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeCallback();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(new Me(newBase).getLanguageCode())));
    }

}
