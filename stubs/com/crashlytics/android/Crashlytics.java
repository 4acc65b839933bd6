// Stand-in for Crashlytics (a crash-reporting service, not served here): reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
