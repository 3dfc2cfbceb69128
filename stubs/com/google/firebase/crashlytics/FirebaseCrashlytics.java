package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics' FirebaseCrashlytics: nothing is sent anywhere; what it is
 * given is written to the log under the tag "FirebaseCrashlytics".
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "User id " + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "Key " + key + " = " + value);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Recorded exception", throwable);
    }
}
