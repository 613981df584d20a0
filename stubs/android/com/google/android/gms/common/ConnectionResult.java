// Stand-in for Google Play services' ConnectionResult (not served for these calls): only what the app uses.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
