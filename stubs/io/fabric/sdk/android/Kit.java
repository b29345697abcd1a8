// Stand-in for Fabric's Kit (io.fabric.sdk.android:fabric); no crash-reporting service is rebuilt.
package io.fabric.sdk.android;

public abstract class Kit {
}
