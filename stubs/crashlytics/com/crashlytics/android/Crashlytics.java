/*
 * Stand-in for the Crashlytics crash-reporting service, which no registry reachable here serves.
 * It keeps the one call the app makes and reports nothing anywhere.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    /**
     * This body is empty and reports nothing, unlike Crashlytics, whose start sets up crash
     * reporting.
     */
    public static void start(Context context) {
    }
}
