/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging).
 * Not the real library: a plain Service with the two hooks; a push is delivered by calling
 * onMessageReceived(new RemoteMessage(data, from)) on the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Neither hook is called by this class, while the library calls both itself.
 */
public class FirebaseMessagingService extends Service {

    /** Called for each data message; the default does nothing. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new token is issued; the default does nothing. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
