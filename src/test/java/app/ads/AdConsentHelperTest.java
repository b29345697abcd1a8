/*
 * Walks one AdConsentHelper through its consent states. An unanswered user gets WARNING, and an
 * answer gives NON_PERSONALIZED or PERSONALIZED. A location outside the EEA gives PERSONALIZED
 * whatever the answer. A recorded no-ads purchase gives NOT_NEED with ads disabled.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import app.purchase.NoAdsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdConsentHelperTest {
    @Test
    public void warningInEeaUntilAnsweredPersonalizedOutsideNotNeedWhenPaid() {
        Context context = RuntimeEnvironment.getApplication();
        AdConsentHelper helper = new AdConsentHelper(context);
        assertEquals(AdConsentState.WARNING, helper.getConsentState()); // location unknown counts as EEA
        helper.setPersonalizedAds(false);
        assertEquals(AdConsentState.NON_PERSONALIZED, helper.getConsentState());
        helper.setPersonalizedAds(true);
        assertEquals(AdConsentState.PERSONALIZED, helper.getConsentState());
        helper.setPersonalizedAds(false);
        helper.setLocationInEea(false);
        assertEquals(AdConsentState.PERSONALIZED, helper.getConsentState());
        // A separate NoAdsStore on the same context; the helper picks up the purchase on its next
        // read.
        new NoAdsStore(context).setPurchased(true);
        assertEquals(AdConsentState.NOT_NEED, helper.getConsentState());
        assertFalse(helper.isAdsEnabled());
    }
}
