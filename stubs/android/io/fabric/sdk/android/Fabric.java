/*
 * Stand-in for Fabric, the host of the crash-reporting kits, a service that can't be had here.
 * with() starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        // Each call gives a new instance; the library keeps one.
        return new Fabric();
    }
}
