// Stand-in for the Google Mobile Ads consent SDK's ConsentInfoUpdateListener (com.google.android.ads.consent:consent-library).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
