/*
 * Stand-in for Google Play Services' ConnectionResult (the device's Play Services can't be had).
 */
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * Only SUCCESS is defined; the library also has error codes such as SERVICE_MISSING.
     */
    public static final int SUCCESS = 0;
}
