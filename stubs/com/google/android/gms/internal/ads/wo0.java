// Stand-in for a short-named type of the Google Mobile Ads SDK (com.google.android.gms:play-services-ads),
// with only what the first commit's com.google.android.gms.internal.ads files use; no ad service is rebuilt.
package com.google.android.gms.internal.ads;

public class wo0 {
}
