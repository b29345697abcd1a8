/*
 * Holds the rate dialog's settings with their defaults: title and neutral and negative buttons on,
 * not cancelable, and the Google Play store. Every text getter returns its String override when
 * one is set; otherwise it resolves the matching RateDialogResIds entry through the given Context.
 * The listener is held through a weak reference, so the config never keeps it alive.
 */
package app.ratedialog;

import android.content.Context;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class RateDialogConfig {

	private boolean neutralEnabled = true;
	private boolean negativeEnabled = true;
	private boolean titleEnabled = true;
	private boolean cancelable = false;

	private StoreType storeType = StoreType.GOOGLEPLAY;

	private int titleResId = RateDialogResIds.rate_dialog_title;
	private int messageResId = RateDialogResIds.rate_dialog_message;
	private int positiveResId = RateDialogResIds.rate_dialog_ok;
	private int neutralResId = RateDialogResIds.rate_dialog_cancel;
	private int negativeResId = RateDialogResIds.rate_dialog_no;

	/**
	 * A null here means the getter falls back to the resource id above.
	 */
	private String title = null;
	private String message = null;
	private String positiveText = null;
	private String neutralText = null;
	private String negativeText = null;

	/**
	 * Because the reference is weak, the caller must keep its own strong reference to the
	 * listener, or it may be collected and receive no callbacks.
	 */
	private Reference<RateDialogListener> listenerRef;

	/**
	 * Stays null unless set, and a null view leaves the dialog without a custom view.
	 */
	private View customView;

	public void setNeutralEnabled(boolean neutralEnabled) {
		this.neutralEnabled = neutralEnabled;
	}

	public void setNegativeEnabled(boolean negativeEnabled) {
		this.negativeEnabled = negativeEnabled;
	}

	/**
	 * Returns null when no listener was set or when it has been collected.
	 */
	public RateDialogListener getListener(){
		if(listenerRef != null){
			return listenerRef.get();
		}
		return null;
	}

	public StoreType getStoreType(){
		return storeType;
	}

	public View getCustomView(){
		return customView;
	}

	public boolean isNegativeEnabled(){
		return negativeEnabled;
	}

	public boolean isNeutralEnabled(){
		return neutralEnabled;
	}

	public boolean isTitleEnabled(){
		return titleEnabled;
	}

	public boolean isCancelable(){
		return cancelable;
	}

	public String getNegativeText(Context context){
		if(negativeText == null){
			// For example, with negativeText null this returns
			// context.getString(RateDialogResIds.rate_dialog_no).
			return context.getString(negativeResId);
		}
		return negativeText;
	}

	public String getNeutralText(Context context){
		if(neutralText == null){
			return context.getString(neutralResId);
		}
		return neutralText;
	}

	public String getPositiveText(Context context){
		if(positiveText == null){
			return context.getString(positiveResId);
		}
		return positiveText;
	}

	public String getTitle(Context context){
		if(title == null){
			return context.getString(titleResId);
		}
		return title;
	}

	public String getMessage(Context context){
		if(message == null){
			return context.getString(messageResId);
		}
		return message;
	}

	public void setListener(RateDialogListener listener){
		// Passing null stores a reference whose get() yields null, which acts the same as having
		// no listener.
		listenerRef = new WeakReference<>(listener);
	}

}
