// Stand-in for a short-named type of the Google Mobile Ads SDK (com.google.android.gms:play-services-ads),
// with only what the first commit's com.google.android.gms.internal.ads files use; no ad service is rebuilt.
package com.google.android.gms.internal.ads;

public final class iv1 {
    private iv1() {
    }

    /** Returns the value, or throws NullPointerException with the message if it is null. */
    public static <T> T a(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
