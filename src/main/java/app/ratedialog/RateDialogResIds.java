/*
 * Holds integer resource ids for the rate dialog's title, message and three button labels, which
 * RateDialogConfig uses as text defaults.
 */
package app.ratedialog;

public final class RateDialogResIds {

	public static final int rate_dialog_title = 2131624163;
	public static final int rate_dialog_message = 2131624160;
	public static final int rate_dialog_ok = 2131624162;
	public static final int rate_dialog_cancel = 2131624159;
	public static final int rate_dialog_no = 2131624161;

}
