/*
 * Reads the app's version name from the package manager, and returns an empty string if the
 * package is not found.
 */
package base.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfoUtil {

	public static String getVersion(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

}
