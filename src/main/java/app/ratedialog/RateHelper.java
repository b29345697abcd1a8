/*
 * Keeps the rate dialog's state in default shared preferences: the enabled flag, install time,
 * launch count and last remind time. The times are epoch milliseconds from Date, and every write
 * uses apply.
 */
package app.ratedialog;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Date;

final class RateHelper {

	private static final String KEY_INSTALL_DATE = "RATE_DIALOG_INSTALL_DATE";
	private static final String KEY_LAUNCH_TIMES = "RATE_DIALOG_LAUNCH_TIMES";
	private static final String KEY_DIALOG_ENABLED = "RATE_DIALOG_ENABLED";
	private static final String KEY_REMIND_DATE = "RATE_DIALOG_REMIND_DATE";

	private static SharedPreferences getPreferences(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	static void setDialogEnabled(Context context, boolean enabled){
		getPreferences(context).edit().putBoolean(KEY_DIALOG_ENABLED, enabled).apply();
	}

	static boolean isDialogEnabled(Context context){
		// The default true keeps the dialog enabled until it is set false.
		return getPreferences(context).getBoolean(KEY_DIALOG_ENABLED, true);
	}

	static void remindLater(Context context){
		getPreferences(context).edit().putLong(KEY_REMIND_DATE, new Date().getTime()).apply();
	}

	static long getRemindDate(Context context){
		// 0 means no remind yet.
		return getPreferences(context).getLong(KEY_REMIND_DATE, 0);
	}

	static long getInstallDate(Context context){
		// 0 means no install date stored, which RateDialog.monitor checks so that it records the
		// date only once.
		return getPreferences(context).getLong(KEY_INSTALL_DATE, 0);
	}

	static void setInstallDate(Context context){
		getPreferences(context).edit().putLong(KEY_INSTALL_DATE, new Date().getTime()).apply();
	}

	static int getLaunchTimes(Context context){
		return getPreferences(context).getInt(KEY_LAUNCH_TIMES, 0);
	}

	static void setLaunchTimes(Context context, int launchTimes){
		getPreferences(context).edit().putInt(KEY_LAUNCH_TIMES, launchTimes).apply();
	}

}
