/*
 * Creates alert dialog builders themed with the rate dialog's style from DialogStyleIds.
 */
package app.ratedialog;

import android.app.AlertDialog;
import android.content.Context;

final class AlertDialogFactory {

	static AlertDialog.Builder createBuilder(Context context){
		return new AlertDialog.Builder(context, DialogStyleIds.CustomLollipopDialogStyle);
	}

}
