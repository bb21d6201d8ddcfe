// Stand-in for the Firebase app registry (not served): getInstance() is the default app, getApplicationContext() its Context.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    /** None is set up here, as on a device without Firebase configured. */
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("No default FirebaseApp has been initialized");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
