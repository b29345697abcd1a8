/*
 * Supplies a g90 through dv1's get(), built from the wo0 and Executor that the two lv1 providers
 * yield. Instances come only from the static factory a, because the constructor is private.
 */
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

public final class oo0 implements dv1 {
  private final lv1<wo0> a;
  private final lv1<Executor> b;

  private oo0(lv1<wo0> dispatcherProvider, lv1<Executor> executorProvider) {
    this.a = dispatcherProvider;
    this.b = executorProvider;
  }
  @Override
  public final Object get() {
    // Each get() call builds a new g90 and reads both lv1 providers at that moment, not at
    // construction time.
    g90<?> result = new g90<>(a.get(), b.get());
    iv1.a(result, "Cannot return null from a non-@Nullable @Provides method");
    return result;
  }

  public static oo0 a(
      lv1<wo0> dispatcherProvider, lv1<Executor> executorProvider) {
    return new oo0(dispatcherProvider, executorProvider);
  }
}
