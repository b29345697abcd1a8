// Stand-in for the Google Mobile Ads consent SDK (com.google.android.ads.consent:consent-library),
// which no registry serves here. No consent service is rebuilt: the status set by setConsentStatus
// is kept on the device (SharedPreferences "com.google.ads.consent", key "consent_status") and
// requestConsentInfoUpdate answers with it (UNKNOWN at first). The location is unknown here, so
// isRequestLocationInEeaOrUnknown reads the boolean "request_location_in_eea_or_unknown" in the
// same file, true by default.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFS_NAME = "com.google.ads.consent";
    private static final String KEY_CONSENT_STATUS = "consent_status";
    private static final String KEY_IN_EEA_OR_UNKNOWN = "request_location_in_eea_or_unknown";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = ConsentStatus.valueOf(prefs.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(status));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString(KEY_CONSENT_STATUS, consentStatus.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return prefs.getBoolean(KEY_IN_EEA_OR_UNKNOWN, true);
    }
}
