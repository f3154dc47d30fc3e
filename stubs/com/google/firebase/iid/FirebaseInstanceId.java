/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID). Not the real
 * library: the token is a random id made once per install and kept in the app's
 * SharedPreferences, so getToken() never returns null.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        // Each call builds a new object, unlike the library's single instance per app; the token
        // is kept in SharedPreferences, so all copies return the same value.
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = sp.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
