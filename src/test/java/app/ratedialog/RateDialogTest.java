/*
 * Drives RateDialog through simulated app launches with two launches, fifty install days and a
 * one-day remind interval. The install and remind dates are written straight into default
 * preferences. A launch counts as showing the dialog only if Robolectric's latest alert dialog
 * changed. The sequence checks the launch count, the install age, the Later button's wait and the
 * Never button's permanent stop.
 */
package app.ratedialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    /**
     * 24 * 60 * 60 * 1000 milliseconds.
     */
    private static final long DAY = 86_400_000L;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

    @Test
    public void showsOnlyAfterLaunchesAndInstallDaysOutsideRemindIntervalUntilNever() {
        installedDaysAgo(50);
        assertNull(launch()); // first launch
        installedDaysAgo(49);
        assertNull(launch()); // second launch, too recent an install
        installedDaysAgo(50);
        // Third launch with a 50-day-old install: both conditions now hold.
        click(launch(), DialogInterface.BUTTON_NEUTRAL); // later
        assertNull(launch());
        // Moves the remind date a full day back so the one-day interval has passed.
        sp.edit().putLong("RATE_DIALOG_REMIND_DATE", System.currentTimeMillis() - DAY).commit();
        click(launch(), DialogInterface.BUTTON_NEGATIVE); // never
        assertNull(launch());
    }

    private void installedDaysAgo(int days) {
        // days * DAY is computed as a long, so large day counts do not overflow int.
        sp.edit().putLong("RATE_DIALOG_INSTALL_DATE", System.currentTimeMillis() - days * DAY).commit();
    }

    /** One app launch with MainActivity's settings; the rate dialog it showed, or null. */
    private AlertDialog launch() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        RateDialog dialog = RateDialog.with(activity);
        dialog.setLaunchTimes(2);
        dialog.setInstallDays(50);
        dialog.setRemindInterval(1);
        dialog.monitor();
        RateDialog.appLaunched(activity);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return after == before ? null : after;
    }

    private static void click(AlertDialog dialog, int button) {
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        // Runs the work the button click posted to the main looper before the next launch.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
