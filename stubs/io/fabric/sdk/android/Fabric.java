// Stand-in for Fabric (io.fabric.sdk.android:fabric), which no registry serves here. No
// crash-reporting service is rebuilt: with() takes the kits and the app goes on.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }
}
