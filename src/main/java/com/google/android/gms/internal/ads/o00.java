/*
 * Supplies the View that k00.b() returns through dv1's get(). get() delegates to the static a, so
 * both paths pass the result to iv1.a with the same message.
 */
package com.google.android.gms.internal.ads;

import android.view.View;

public final class o00 implements dv1 {
  private final k00 a;

  public o00(k00 provider) {
    this.a = provider;
  }

  public static View a(k00 provider) {
    View result = provider.b();
    iv1.a(result, "Cannot return null from a non-@Nullable @Provides method");
    return result;
  }

  @Override
  public final Object get() {
    return a(a);
  }
}
