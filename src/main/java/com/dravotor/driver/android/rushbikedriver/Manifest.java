/*
 * Holds the custom C2D_MESSAGE permission name as a constant for code.
 */
package com.dravotor.driver.android.rushbikedriver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dravotor.driver.android.rushbikedriver.permission.C2D_MESSAGE";
    }
}
