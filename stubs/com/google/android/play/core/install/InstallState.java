// Stand-in for Play Core's InstallState (com.google.android.play:core).
package com.google.android.play.core.install;

public abstract class InstallState {
    public abstract int installStatus();
}
