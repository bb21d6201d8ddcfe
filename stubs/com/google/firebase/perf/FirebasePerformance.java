// Stand-in for the Firebase performance monitor (not served): the instance, whether collection is enabled, and the manifest flag that deactivates it.
package com.google.firebase.perf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    /** Whether collection is enabled. */
    public volatile boolean performanceCollectionEnabled;

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    /** True when the app's manifest deactivates collection for good. */
    public static boolean isPerformanceCollectionDeactivated(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean("firebase_performance_collection_deactivated", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
