/*
 * Receives refreshed Firebase instance ID tokens and republishes each one inside the app as a
 * local "REGISTRATION_COMPLETE" broadcast, with the token under the registration_id extra.
 * onTokenRefresh reads the current token and hands it to sendRegistrationToServer, which logs it
 * and sends the broadcast through LocalBroadcastManager.
 */
package com.jalrenex.fcm;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    static final String PROPERTY_REG_ID = "registration_id";


    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }


    private void sendRegistrationToServer(String token) {
        Intent intent = new Intent("REGISTRATION_COMPLETE");
        if (token == null) {
            Log.e("Log", "Null Token");
        } else {
            Log.e("Log", token);
        }
        // A null token is still put into the extra and broadcast, so receivers must handle a
        // missing id.
        intent.putExtra(PROPERTY_REG_ID, token);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }
}
