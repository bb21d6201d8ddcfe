// Stand-in for the Firebase app registry (not served): c() is the default app, a() its Context.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Makes the default app; until then c() throws, as on a device where none was set up. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp c() {
        if (defaultApp == null) {
            throw new IllegalStateException("No default FirebaseApp has been initialized");
        }
        return defaultApp;
    }

    public Context a() {
        return context;
    }
}
