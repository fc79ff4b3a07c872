// STAND-IN for Google Play services base (com.google.android.gms:play-services-base), written from the
// app's calls. Google Play services are not present here, so it answers SERVICE_MISSING unless a
// test's own call (setTestStatus) sets another status.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static volatile int testStatus = ConnectionResult.SERVICE_MISSING;

    GoogleApiAvailability() {}

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    /** Test hook: the status isGooglePlayServicesAvailable reports. */
    public static void setTestStatus(int status) { testStatus = status; }

    public int isGooglePlayServicesAvailable(Context context) { return testStatus; }
}
