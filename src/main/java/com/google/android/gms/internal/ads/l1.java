/*
 * Declares an IInterface with accessors for a Uri, integer width and height, a double, and an
 * IObjectWrapper.
 */
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IInterface;

public interface l1 extends IInterface {
    Uri f();
    
    int getWidth();
    double M();
    com.google.android.gms.dynamic.IObjectWrapper R0();

    int getHeight();
}
