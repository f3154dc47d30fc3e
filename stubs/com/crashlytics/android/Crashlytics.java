/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit for Fabric). Not the real
 * library: a kit object to pass to Fabric.with(); it reports nothing.
 */
package com.crashlytics.android;

/**
 * An empty kit: the library's static logging calls, such as logException, are absent.
 */
public class Crashlytics {

    public Crashlytics() {
    }
}
