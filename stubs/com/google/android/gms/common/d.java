// Stand-in for the Play-services exception "services need repair" (shrunk name kept as the app catches it).
package com.google.android.gms.common;

public class d extends Exception {
    public d(String message) {
        super(message);
    }
}
