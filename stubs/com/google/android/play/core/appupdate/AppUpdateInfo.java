// Stand-in for Play Core's AppUpdateInfo (com.google.android.play:core).
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
    private final int updateAvailability;
    private final int installStatus;

    AppUpdateInfo(int updateAvailability, int installStatus) {
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /**
     * Ignores the update type, unlike Play Core, which allows each type separately.
     */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
