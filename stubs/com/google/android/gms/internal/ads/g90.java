// Stand-in for a short-named type of the Google Mobile Ads SDK (com.google.android.gms:play-services-ads),
// with only what the first commit's com.google.android.gms.internal.ads files use; no ad service is rebuilt.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

public class g90<T> {
    private final wo0 dispatcher;
    private final Executor executor;

    public g90(wo0 dispatcher, Executor executor) {
        this.dispatcher = dispatcher;
        this.executor = executor;
    }
}
