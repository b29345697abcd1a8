// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry serves
// here. No crash-reporting service is rebuilt: it is only a kit handed to Fabric.with.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
