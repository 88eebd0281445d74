/* Stand-in for Google Play services availability (not served): the stand-in map needs no Play services. See README. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
