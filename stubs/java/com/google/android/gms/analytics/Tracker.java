// Stand-in for Google Analytics' Tracker (Play services, not served on Maven Central): the app only holds a field of it.
package com.google.android.gms.analytics;

public class Tracker {
}
