/*
 * Decides when to show a rate-the-app dialog. with creates the shared instance, and its setters
 * tune the thresholds. monitor, called on launch, records the install time once and counts
 * launches through RateHelper. appLaunched then shows the dialog when debug mode is on or every
 * condition holds, so with must run before it.
 */
package app.ratedialog;

import android.app.Activity;
import android.content.Context;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RateDialog {

	private static RateDialog singleton;

	private final Context context;
	private final RateDialogConfig config = new RateDialogConfig();

	private int launchTimes = 10;
	private int installDays = 10;
	private int remindInterval = 1;
	private boolean debugMode = false;

	private RateDialog(Context context) {
		// The application context keeps the static singleton from holding an activity.
		this.context = context.getApplicationContext();
	}

	public static RateDialog with(Context context){
		// Each call replaces the instance, which drops any earlier settings.
		singleton = new RateDialog(context);
		return singleton;
	}

	public static void appLaunched(Activity activity){
		if (singleton.debugMode || singleton.shouldShowDialog()) {
			// A finishing activity gets no dialog.
			if (!activity.isFinishing()) {
				RateDialogBuilder.createDialog(activity, singleton.config).show();
			}
		}
	}

	public void setLaunchTimes(int launchTimes){
		this.launchTimes = launchTimes;
	}

	public void setInstallDays(int installDays){
		this.installDays = installDays;
	}

	public void setRemindInterval(int remindInterval){
		this.remindInterval = remindInterval;
	}

	public void setDebugMode(boolean debugMode){
		this.debugMode = debugMode;
	}

	public void setShowNeverButton(boolean show){
		config.setNegativeEnabled(show);
	}

	public void setListener(RateDialogListener listener){
		config.setListener(listener);
	}

	public void monitor(){
		if (RateHelper.getInstallDate(context) == 0) {
			RateHelper.setInstallDate(context);
		}
		RateHelper.setLaunchTimes(context, RateHelper.getLaunchTimes(context) + 1);
	}

	private boolean shouldShowDialog(){
		// With the defaults, the dialog needs 10 or more launches, 10 days since install and 1 day
		// since the last remind. A remind date of 0, never set, passes at once.
		return RateHelper.isDialogEnabled(context)
				&& RateHelper.getLaunchTimes(context) >= launchTimes
				&& isOverDays(RateHelper.getInstallDate(context), installDays)
				&& isOverDays(RateHelper.getRemindDate(context), remindInterval);
	}

	private static boolean isOverDays(long date, int days){
		// Example: installed 3 days ago with days 10, the gap is about 3 days of milliseconds,
		// below 10, so false.
		return new Date().getTime() - date >= TimeUnit.DAYS.toMillis(days);
	}

}
