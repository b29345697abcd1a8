/*
 * Consent outcomes: ads off after purchase, a choice still needed, or personalized or not.
 */
package app.ads;

public enum AdConsentState {
	NOT_NEED,
	WARNING,
	PERSONALIZED,
	NON_PERSONALIZED
}
