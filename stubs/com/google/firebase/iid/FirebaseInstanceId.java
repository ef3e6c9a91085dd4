// Stand-in for Firebase's FirebaseInstanceId (outside SDK, not available here): a random instance id and push token, made once and kept in the app's SharedPreferences across restarts.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(ActivityThread.currentApplication());
        }
        return instance;
    }

    public synchronized String getId() {
        return stored("id", 8);
    }

    /**
     * Always returns a token at once, made from the id, whereas Firebase's getToken can return
     * null while a token is still being fetched.
     */
    public synchronized String getToken() {
        return getId() + ":" + stored("token", 32);
    }

    private String stored(String key, int bytes) {
        String value = prefs.getString(key, null);
        if (value == null) {
            byte[] random = new byte[bytes];
            new SecureRandom().nextBytes(random);
            value = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
