/*
 * Holds three integer ids for the dialog, button-bar and button styles as compile-time constants.
 */
package app.ratedialog;

public final class DialogStyleIds {

	public static final int CustomButtonBarButtonStyle = 2131689681;
	public static final int CustomButtonBarStyle = 2131689682;
	public static final int CustomLollipopDialogStyle = 2131689683;
}
