// Stand-in for the Firebase app-start trace (not served): records when the launcher activity was created, started and resumed.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

public final class AppStartTrace {
    /** Name of the launcher activity last recorded. */
    public static volatile String activityName;
    /** SystemClock.elapsedRealtime() of the last call of each setter, 0 before it. */
    public static volatile long onCreateTime;
    public static volatile long onStartTime;
    public static volatile long onResumeTime;

    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String name) {
        activityName = name;
        onCreateTime = SystemClock.elapsedRealtime();
    }

    public static void setLauncherActivityOnStartTime(String name) {
        activityName = name;
        onStartTime = SystemClock.elapsedRealtime();
    }

    public static void setLauncherActivityOnResumeTime(String name) {
        activityName = name;
        onResumeTime = SystemClock.elapsedRealtime();
    }
}
