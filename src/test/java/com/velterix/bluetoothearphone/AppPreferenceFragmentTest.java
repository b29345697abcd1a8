/*
 * Robolectric tests for the settings page that MainActivity shows on its third bottom-navigation
 * tab. One test clicks each preference in turn and checks the intent started, the dialog shown,
 * the preferences written, and the broadcast and toast of the service switch. It also checks that
 * a reset restores defaults, rebuilds the page and turns the service back on without its timers.
 * The other checks that the ads privacy item is hidden once a no-ads purchase is on record.
 */
package com.velterix.bluetoothearphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.android.billingclient.api.BillingClient;
import com.velterix.bluetooth.earphonf.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppPreferenceFragmentTest {
    private static final String ADS_PRIVACY = "key_app_privacy_policy_for_ads";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void clearPurchases() {
        // Recorded purchases are held outside any one test, so they are cleared to keep one test's
        // purchase from hiding ads in the next.
        BillingClient.clearPurchasesForTest();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 100 ms, including short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** MainActivity switched to its third page by the bottom navigation. */
    private AppPreferenceFragment page3() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_advance).performClick();
        idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof AppPreferenceFragment) return (AppPreferenceFragment) f;
        throw new AssertionError("no settings page");
    }

    private Intent click(AppPreferenceFragment page, String key) {
        page.findPreference(key).performClick();
        idle();
        // null when the click starts no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void itemsDoTheirActions() {
        // A timer for this device that would fire at 80, so the later check at 70 shows whether
        // the reset removed it.
        BluetoothServiceTest.timers("'00:11:22:33:44:55',0,1,0,1,80"); // falls to 80, until the reset
        // Creates the service so the switch and reset below act on a running instance.
        Robolectric.buildService(BluetoothService.class).create();
        AppPreferenceFragment page = page3();
        click(page, "key_pref_enable_service");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("SummyApplications.BluetoothEarphone.Service.Off", sent.get(sent.size() - 1).getAction());
        assertEquals("Bluetooth Earphone Battery is off", ShadowToast.getTextOfLatestToast());

        ListPreference theme = page.findPreference("key_pref_list_system_dark_theme");
        theme.performClick();
        idle();
        // Picks the second entry of the theme list, stored as ALWAYS_ON, which brings up the
        // change preference message dialog.
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("ALWAYS_ON", prefs.getString("key_pref_list_system_dark_theme", null));
        assertEquals(app.getString(R.string.change_preference_message), message());

        Intent battery = click(page, "key_app_battery_settings");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        assertEquals("market://details?id=com.velterix.bluetooth.earphonf", click(page, "key_play_store").getDataString());
        assertEquals("market://developer?id=Example+Developer", click(page, "key_play_store_others").getDataString());
        assertEquals("https://developer.example/wiki/Privacy-policy", click(page, "key_privacy_policy").getDataString());
        Intent mail = click(page, "key_email");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"developer@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent share = click(page, "key_preference_app_share");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.velterix.bluetooth.earphonf"));
        assertEquals(HelpActivity.class.getName(), click(page, "key_app_help").getComponent().getClassName());
        assertEquals(AppIntroActivity.class.getName(), click(page, "key_app_intro").getComponent().getClassName());

        Intent pick = click(page, "key_pref_select_widget_background_image");
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.parse("content://images/1");
        // Returns a picked image to the page as the chooser's result; the page then opens
        // CreateCustomWidgetActivity with that image under IMAGE_URI.
        shadowOf(page.getActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateCustomWidgetActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(image, create.getParcelableExtra("IMAGE_URI"));

        click(page, "key_app_info");
        assertEquals(app.getString(R.string.information_message), message());
        click(page, ADS_PRIVACY);
        // Accepting the ads privacy dialog stores personalized consent both in the app's
        // preferences and in the com.google.ads.consent preference file.
        ok();
        assertTrue(prefs.getBoolean("AD_CONSENT_PERSONALIZED_ADS", false));
        assertEquals("PERSONALIZED", app.getSharedPreferences("com.google.ads.consent", 0).getString("consent_status", null));

        // With the second no-ads product on record, picking the support list's second item sets
        // the no-ads flag.
        BillingClient.recordPurchaseForTest("app_item_no_ads_2");
        click(page, "key_app_support");
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertTrue(prefs.getBoolean("PURCHASED_ITEM_NO_ADS", false));
        // The flag is cleared so the purchase item below has to set it again on its own.
        prefs.edit().putBoolean("PURCHASED_ITEM_NO_ADS", false).commit();
        BillingClient.recordPurchaseForTest("app_item_no_ads");
        click(page, "key_app_purchase");
        assertTrue(prefs.getBoolean("PURCHASED_ITEM_NO_ADS", false));

        prefs.edit().putBoolean("key_enable_customize_volume_up", true).commit();
        click(page, "key_preference_app_reset");
        ok();
        assertTrue(((SwitchPreference) page.findPreference("key_pref_enable_service")).isChecked());
        assertEquals("SYSTEM", prefs.getString("key_pref_list_system_dark_theme", null));
        assertFalse(prefs.contains("key_enable_customize_volume_up"));
        assertEquals("1.0", page.findPreference("key_app_version").getSummary()); // rebuilt whole
        // The service, off before the reset, is on again and its timers are gone.
        BluetoothServiceTest.send(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothServiceTest.device("00:11:22:33:44:55", "Buds", false));
        // 70 is below the 80 of the timer set at the start, so an alert would be queued here if
        // the reset had kept it.
        BluetoothServiceTest.level("00:11:22:33:44:55", "Buds", 70);
        assertEquals("L/R: 70%", BluetoothServiceTest.notice(0, Notification.EXTRA_TEXT));
        assertNull(BluetoothServiceTest.takeTimer());
        // Toast and broadcast records are cleared so get(0) and the latest toast come from the
        // next click alone.
        ShadowToast.reset();
        shadowOf(app).clearBroadcastIntents();
        click(page, "key_pref_enable_service");
        assertEquals("SummyApplications.BluetoothEarphone.Service.Off", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Bluetooth Earphone Battery is off", ShadowToast.getTextOfLatestToast());
        // A second click turns the service back on, sending Service.On.
        click(page, "key_pref_enable_service");
        assertNotNull(BluetoothServiceTest.lastBroadcast("SummyApplications.BluetoothEarphone.Service.On"));
    }

    @Test
    public void adsPrivacyItemOnlyWhileAdsAreOn() {
        // Each call builds a new MainActivity, so the second page is laid out after the purchase
        // is on record.
        assertTrue(page3().findPreference(ADS_PRIVACY).isVisible());
        BillingClient.recordPurchaseForTest("app_item_no_ads"); // restored from the purchase history
        assertFalse(page3().findPreference(ADS_PRIVACY).isVisible());
    }
}
