/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID). Not the
 * real library: a plain Service whose onTokenRefresh() hook subclasses override.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing here calls onTokenRefresh(), while the library calls it itself.
 */
public class FirebaseInstanceIdService extends Service {

    /** Called when the token changes; the default does nothing. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
