/*
 * Builds an AlertDialog from a RateDialogConfig with its message, optional title, cancelability
 * and optional custom view. It adds a positive button and, if enabled, neutral and negative
 * buttons. Positive opens a store page and turns the dialog off through RateHelper, neutral asks
 * RateHelper to remind later, and negative turns it off. Each click then passes the button code to
 * the listener.
 */
package app.ratedialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

final class RateDialogBuilder {

	static Dialog createDialog(final Context context, final RateDialogConfig config){
		AlertDialog.Builder builder = AlertDialogFactory.createBuilder(context);
		builder.setMessage(config.getMessage(context));
		if(config.isTitleEnabled()){
			builder.setTitle(config.getTitle(context));
		}
		builder.setCancelable(config.isCancelable());
		final View customView = config.getCustomView();
		if(customView != null){
			builder.setView(customView);
		}
		// The listener is read from the weak reference once, at build time. If it is already gone,
		// no clicks are reported.
		final RateDialogListener listener = config.getListener();
		builder.setPositiveButton(config.getPositiveText(context), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = null;
				// Any store type other than GOOGLEPLAY falls through to the generic store intent.
				if(config.getStoreType() == StoreType.GOOGLEPLAY){
					intent = IntentFactory.createGooglePlayIntent(context);
				}else{
					intent = IntentFactory.createStoreIntent(context);
				}
				// If startActivity throws, RateHelper.setDialogEnabled below is not reached.
				context.startActivity(intent);
				RateHelper.setDialogEnabled(context, false);
				if(listener != null){
					// i is the DialogInterface button constant, such as BUTTON_POSITIVE, so one
					// listener can tell the three buttons apart.
					listener.onButtonClick(i);
				}
			}
		});
		if(config.isNeutralEnabled()){
			builder.setNeutralButton(config.getNeutralText(context), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					RateHelper.remindLater(context);
					if(listener != null){
						listener.onButtonClick(i);
					}
				}
			});
		}
		if(config.isNegativeEnabled()){
			builder.setNegativeButton(config.getNegativeText(context), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					RateHelper.setDialogEnabled(context, false);
					if(listener != null){
						listener.onButtonClick(i);
					}
				}
			});
		}
		return builder.create();
	}

}
