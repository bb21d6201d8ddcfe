// Stand-in for the Play-services exception "services not available" (shrunk name kept as the app catches it).
package com.google.android.gms.common;

public class c extends Exception {
    public c(String message) {
        super(message);
    }
}
