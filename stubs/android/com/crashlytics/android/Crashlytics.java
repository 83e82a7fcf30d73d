/*
 * Stand-in for the Crashlytics crash-reporting kit, a service that can't be had here. It reports
 * nothing; Fabric.with takes it as a kit.
 */
package com.crashlytics.android;

/**
 * Has no members; the library's class also has static logging calls such as logException.
 */
public class Crashlytics {
}
