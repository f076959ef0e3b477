// Stand-in for Firebase Instance ID (not served here): one random token per install, kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        // Never null here; the real getToken can return null until a token is fetched, and
        // onTokenRefresh is never triggered.
        if (token == null) {
            token = "fiid-" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
