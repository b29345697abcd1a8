/*
 * Store kinds. Only Google Play is listed.
 */
package app.ratedialog;

public enum StoreType {
	GOOGLEPLAY
}
