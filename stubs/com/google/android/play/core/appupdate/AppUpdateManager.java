// Stand-in for Play Core's in-app update manager (com.google.android.play:core), which no registry
// serves here. No update service is rebuilt: no update is available unless a test's own call
// (makeUpdateAvailableForTest) makes one available and moves its install status
// (setInstallStatusForTest), which reaches the registered listeners on the main looper.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private static final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private static boolean updateAvailable;
    private static int installStatus = InstallStatus.UNKNOWN;
    private static int startedUpdateType = -1;

    AppUpdateManager() {
    }

    /** Test hook: from now on the update info says that an update is available. */
    public static void makeUpdateAvailableForTest() {
        updateAvailable = true;
    }

    /** Test hook: moves the install status and tells the registered listeners. */
    public static void setInstallStatusForTest(int status) {
        moveInstallStatus(status);
    }

    /** Test hook: the update type of the last started update flow, or -1 if none started. */
    public static int getStartedUpdateTypeForTest() {
        return startedUpdateType;
    }

    /** Test hook: no update, no listeners, no flow started. */
    public static void resetForTest() {
        updateAvailable = false;
        installStatus = InstallStatus.UNKNOWN;
        startedUpdateType = -1;
        listeners.clear();
    }

    private static void moveInstallStatus(final int status) {
        installStatus = status;
        final InstallState state = new InstallState() {
            @Override
            public int installStatus() {
                return status;
            }
        };
        for (final InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            post(() -> listener.onStateUpdate(state));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static <T> Task<T> completedTask(final T result) {
        return new Task<T>() {
            @Override
            public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
                post(() -> listener.onSuccess(result));
                return this;
            }
        };
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        int availability = updateAvailable ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
        return completedTask(new AppUpdateInfo(availability, installStatus));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
                                            int requestCode) throws IntentSender.SendIntentException {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        startedUpdateType = appUpdateType;
        return true;
    }

    /** Ends the install: the status moves to INSTALLING, then INSTALLED, and no update is left. */
    public Task<Void> completeUpdate() {
        updateAvailable = false;
        moveInstallStatus(InstallStatus.INSTALLING);
        moveInstallStatus(InstallStatus.INSTALLED);
        return completedTask(null);
    }
}
