// Stand-in for the Firebase crash reporter (not served): keeps the logged messages.
package com.google.firebase.crash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseCrash {
    /** Every message logged so far, oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    private FirebaseCrash() {
    }

    public static void log(String message) {
        messages.add(message);
        android.util.Log.i("FirebaseCrash", message);
    }
}
