/*
 * Declares a generic interface whose one method a() returns ze1<S>, with S bounded by h11<?>.
 */
package com.google.android.gms.internal.ads;

public interface l11<S extends h11<?>> {
  ze1<S> a();
}
