// Stand-in for the sign-in SDK's initialiser: records that it ran.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** The application context given to the last sdkInitialize(Context), or null before it ran. */
    public static volatile Context context;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }
}
