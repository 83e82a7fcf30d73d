/*
 * Stand-in for Fabric, the host of the crash-reporting kits, a service that can't be had here.
 * with() keeps the kits it is given and starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private final List<Object> kits;

    private Fabric(List<Object> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric(Arrays.asList(kits));
    }
}
