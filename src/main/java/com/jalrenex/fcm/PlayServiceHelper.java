/*
 * Produces the device's push token for one callback. The constructor asks for the token at once.
 * If it is missing, a local receiver waits for the broadcast. Both paths end in deliver, which
 * sets a flag, drops the receiver and calls back.
 */
package com.jalrenex.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalrenex.controller.AppController;

/**
 * Fetches the push token and hands it to the callback exactly once, on the main thread, never
 * null. When no token is available yet, it waits for the "REGISTRATION_COMPLETE" broadcast.
 */
public class PlayServiceHelper {

    public interface Callback {
        void response(String token);
    }

    private final Callback callback;
    private BroadcastReceiver receiver;
    private boolean delivered;

    public PlayServiceHelper(Callback cb) {
        this.callback = cb;
        String token = null;
        try {
            // A thrown error is logged and handled like a missing token.
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            Log.e("PlayServiceHelper", e.toString());
        }
        final String found = token;
        // Posting even when the token is ready means the callback never runs inside the
        // constructor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (found != null && !found.isEmpty())
                    deliver(found);
                else
                    waitForToken();
            }
        });
    }

    private void waitForToken() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String token = intent.getStringExtra(MyFirebaseInstanceIDService.PROPERTY_REG_ID);
                // Empty or missing extras are ignored, and the receiver keeps waiting.
                if (token != null && !token.isEmpty())
                    deliver(token);
            }
        };
        LocalBroadcastManager.getInstance(AppController.getInstance().getApplicationContext())
                .registerReceiver(receiver, new IntentFilter("REGISTRATION_COMPLETE"));
    }

    private void deliver(String token) {
        // Both paths may reach here, and the flag keeps any later call out.
        if (delivered)
            return;
        delivered = true;
        // The receiver is null when the token came straight from the constructor, because none was
        // registered.
        if (receiver != null)
            LocalBroadcastManager.getInstance(AppController.getInstance().getApplicationContext())
                    .unregisterReceiver(receiver);
        callback.response(token);
    }
}
