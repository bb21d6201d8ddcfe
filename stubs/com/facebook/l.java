// Stand-in for the sign-in SDK's initialiser (shrunk name kept as the app calls it): records that it ran.
package com.facebook;

import android.content.Context;

public final class l {
    /** The application context given to the last a(Context), or null before it ran. */
    public static volatile Context context;

    private l() {
    }

    public static void a(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }
}
