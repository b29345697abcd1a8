/*
 * Called on a rate dialog button press, with which identifying the button.
 */
package app.ratedialog;

public interface RateDialogListener {

	void onButtonClick(int which);

}
