// Stand-in for the Adjust attribution SDK's entry point (the SDK is not served): keeps the config.
package com.adjust.sdk;

public final class Adjust {
    /** The config given to the last onCreate, or null before it. */
    public static volatile AdjustConfig config;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }
}
