// Stand-in for a short-named type of the Google Mobile Ads SDK (com.google.android.gms:play-services-ads),
// with only what the first commit's com.google.android.gms.internal.ads files use; no ad service is rebuilt.
package com.google.android.gms.internal.ads;

import android.view.View;

public interface k00 {
    View b();
}
