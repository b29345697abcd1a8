/*
 * Exercises MainActivity end to end under Robolectric, checking what a user would see. The checks
 * cover the device list built from stored and paired devices, the intro and service start-up,
 * battery and connectivity broadcasts, the device settings round trip, purchases, ad consent,
 * rating, in-app update, notices, and where ad placeholders go. setUp puts the app in the quiet
 * state, where no intro, notice or consent dialog appears; each test then undoes one part to reach
 * a branch. The helpers lay out the window at a fixed size, flatten view trees into "|"-joined
 * text, and read the list from the device list fragment. The billing and update classes are test
 * versions whose static state is reset before each test.
 */
package com.velterix.bluetoothearphone;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ads.AdConsentHelper;
import app.ads.AdConsentState;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.velterix.bluetooth.earphonf.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A and B are the two paired addresses. PAID is the preference key that records the ad removal
     * purchase.
     */
    private static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02", PAID = "PURCHASED_ITEM_NO_ADS";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final SharedPreferences consent = app.getSharedPreferences("com.google.ads.consent", 0);
    private final DeviceDatabase db = new DeviceDatabase(app);

    @Before
    public void setUp() {
        // Purchases and update state live in static test state, so they are reset to keep one test
        // from leaking into the next.
        BillingClient.clearPurchasesForTest();
        AppUpdateManager.resetForTest();
        // Permissions granted, overlays allowed, battery optimisation ignored and Bluetooth on:
        // with all four set, launch shows neither the intro nor a notice.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        battery(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Consent answered outside the EEA: personalised ads, no consent dialog.
        consent.edit().putBoolean("request_location_in_eea_or_unknown", false).commit();
        sp.edit().putBoolean("AD_CONSENT_LOCATION_IN_EEA", false).commit();
    }

    @Test
    public void mainScreenListsStoredAndPairedDevicesNavigatesAndMenu() {
        db.insertDevice(new EarphoneDevice("Stored Buds", "00:00:00:00:00:01"));
        EarphoneDevice off = new EarphoneDevice("Old Name", A);
        off.setEnabled(false);
        // A is stored but disabled under an old name. Although it is paired, it stays out of the
        // list until a refresh.
        db.insertDevice(off);
        pair(A, "Paired Pods", B, "New Phones");
        MainActivity a = launch().get();
        String rows = rows(a);
        // The list opens with the ad placeholder row. The newly paired B is stored and shown as
        // Disconnected, and the disabled A is absent.
        assertTrue(rows, rows.startsWith("Ad|\nNew Phones|" + B + "|Disconnected|\nStored Buds|") && !rows.contains("Pods"));
        assertTrue(db.isDeviceSaved(B));
        shadowOf(a).clickMenuItem(R.id.action_refresh); // re-enables paired devices under their names
        assertTrue(rows(a).contains("Paired Pods|"));
        assertTrue(db.loadDevices().stream().anyMatch(d -> d.getAddress().equals(A) && d.isEnabled()));

        BottomNavigationView nv = a.findViewById(R.id.navigation);
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Each bottom navigation item selects its pager page: advance is page 2, volume key page
        // 1, home page 0.
        nv.setSelectedItemId(R.id.navigation_advance);
        assertEquals(2, pager.getCurrentItem());
        nv.setSelectedItemId(R.id.navigation_volume_key);
        assertEquals(1, pager.getCurrentItem());
        nv.setSelectedItemId(R.id.navigation_home);
        assertEquals(0, pager.getCurrentItem());
        shadowOf(a).clickMenuItem(R.id.action_bluetooth_settings);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next());
        shadowOf(a).clickMenuItem(R.id.action_help);
        assertEquals(AppIntroActivity.class.getName(), next());
    }

    @Test
    public void firstLaunchOpensIntroUntilBothGrantsThenStartsServicesOnce() {
        // Without coarse location, launch opens the intro.
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> c = launch();
        assertEquals(AppIntroActivity.class.getName(), next());
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // Location is now granted but overlays are not. The intro opens again, no service starts
        // and no battery receiver is registered.
        ShadowSettings.setCanDrawOverlays(false);
        c.pause().resume();
        assertEquals(AppIntroActivity.class.getName(), next());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, receivers("AIR_PODS_BATTERY_INFO") + receivers("BLUETOOTH_BATTERY_INFO"));

        ShadowSettings.setCanDrawOverlays(true);
        // Two resume cycles with both grants start the three services once, in this order, and
        // leave exactly two battery receivers.
        c.pause().resume();
        c.pause().resume();
        for (Class<?> s : new Class<?>[] {AirPodsService.class, BluetoothService.class, VolumeKeyService.class}) {
            assertEquals(s.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        assertEquals(2, receivers("AIR_PODS_BATTERY_INFO") + receivers("BLUETOOTH_BATTERY_INFO"));
        assertTrue(sp.getBoolean("key_pref_first_launch_after_install", false));
        // With the first-launch flag stored, a fresh MainActivity starts no further service.
        launch();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void batteryAndConnectivityBroadcastsUpdateRows() {
        pair(A, "Pods", B, "Phones");
        MainActivity a = launch().get();
        // An AirPods info broadcast carries left, right and case levels. A plain one carries only
        // the left level, shown as a single value.
        app.sendBroadcast(new Intent("AIR_PODS_BATTERY_INFO").putExtra("Address", A).putExtra("StatusConnect", true)
                .putExtra("StatusLeftBatteryLevel", 80).putExtra("StatusRightBatteryLevel", 70)
                .putExtra("StatusCaseBatteryLevel", 50));
        app.sendBroadcast(new Intent("BLUETOOTH_BATTERY_INFO").putExtra("Address", B).putExtra("StatusConnect", true)
                .putExtra("StatusLeftBatteryLevel", 40));
        assertEquals("Ad|\nPhones|" + B + "|40%|Connected|\nPods|" + A
                + "|80%|Left(Connected)|70%|Right(Connected)|50%|Case(Connected)|\n", rows(a));
        // Connectivity broadcasts change only the status text. The last levels stay in the rows.
        app.sendBroadcast(new Intent("AIR_PODS_CONNECTIVITY_INFO").putExtra("Address", A).putExtra("StatusConnect", false));
        app.sendBroadcast(new Intent("BLUETOOTH_CONNECTIVITY_INFO").putExtra("Address", B).putExtra("StatusConnect", false));
        String rows = rows(a);
        assertTrue(rows, rows.contains(B + "|40%|Disconnected|\n"));
        assertTrue(rows, rows.contains(A + "|80%|Left(Disconnected)|70%|Right(Disconnected)|50%|Case(Disconnected)|"));

        // The activity is built and then recreated. The list restored afterwards still picks up
        // broadcasts.
        ActivityController<MainActivity> c = launch().recreate(); // rotated: the restored list still follows
        app.sendBroadcast(new Intent("BLUETOOTH_BATTERY_INFO").putExtra("Address", B).putExtra("StatusConnect", true)
                .putExtra("StatusLeftBatteryLevel", 30));
        assertTrue(rows(c.get()).contains(B + "|30%|Connected|\n"));
    }

    @Test
    public void removingInDeviceSettingsDisablesSavesRedrawsThenShowsInterstitial() {
        pair(A, "Pods");
        MainActivity a = launch().get();
        // Tapping the row starts DeviceSettingsActivity for result with request code 3.
        ShadowActivity.IntentForResult r = openDeviceSettings(a, "Pods");
        assertEquals(3, r.requestCode);
        Activity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, r.intent).setup().get();
        settings.findViewById(R.id.button_remove_device).performClick();
        // The remove button's result is fed back. The row leaves the list, and the database keeps
        // the device marked disabled.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals("", rows(a));
        assertFalse(db.loadDevices().get(0).isEnabled());
        // The dialog shown afterwards is the interstitial, whose only text is "Ad".
        assertEquals("Ad|", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void timerSetInDeviceSettingsIsSavedReloadedByTheServiceFiresAndShowsAgain() {
        pair(B, "Phones");
        // The service is created and told B is connected before the timer is saved, so it can pick
        // up the new record.
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class).create();
        BluetoothServiceTest.send(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothServiceTest.device(B, "Phones", false));
        MainActivity a = launch().get();
        ShadowActivity.IntentForResult r = openDeviceSettings(a, "Phones");
        Activity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, r.intent).setup().get();
        View slot = settings.findViewById(R.id.timer_slot_1);
        ((CheckBox) slot.findViewById(R.id.checkbox_timer_enable)).setChecked(true);
        ((Spinner) slot.findViewById(R.id.spinner_timer_target)).setSelection(1); // left
        ((Spinner) slot.findViewById(R.id.spinner_timer_type)).setSelection(1); // falls to
        ((Spinner) slot.findViewById(R.id.spinner_timer_level)).setSelection(1); // 20%
        settings.findViewById(R.id.button_save_timers).performClick();
        // Idling lets the save finish and the settings screen close.
        idle();
        assertTrue(settings.isFinishing());
        TimerRecord saved = new TimerDatabase(app).loadAll().get(0);
        // The UI's slot 1 is stored at index 0: enabled, target L, type Down, threshold 20. The
        // second slot is left disabled.
        assertEquals(B + " [true, false] L Down 20", saved.mac + " " + Arrays.toString(saved.timerEnabled) + " "
                + saved.timerTarget[0] + " " + saved.timerType[0] + " " + saved.batteryLevels[0][0]);

        // A level of 20 reaches the saved threshold, so the reloaded record fires the alert.
        BluetoothServiceTest.level(B, "Phones", 20);
        assertEquals("Battery: 20%", BluetoothServiceTest.takeTimer());
        service.destroy();

        // A fresh settings screen from the same intent reads back the saved slot. The slot's title
        // is stripped before comparing its texts.
        View again = Robolectric.buildActivity(DeviceSettingsActivity.class, r.intent).setup().get().findViewById(R.id.timer_slot_1);
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_timer_enable)).isChecked());
        assertEquals("Left|Falls to|20%|", texts(again).replace("Battery timer 1|", ""));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertTrue(rows(a).contains("Phones|" + B));
    }

    @Test
    public void purchaseFlowAcknowledgesAndThenNoAdsShow() {
        pair(A, "Pods");
        MainActivity a = launch().get();
        // With a default of true, a false result means the app stored false after checking an
        // empty purchase history.
        assertFalse(sp.getBoolean(PAID, true)); // empty history: unpaid
        assertEquals("Ad|\nPods|" + A + "|Disconnected|\n", rows(a));
        a.launchBillingFlow(0);
        idle();
        assertFalse(sp.getBoolean(PAID, true)); // flow ended without a purchase
        // Once a purchase exists, the next flow acknowledges it, stores PAID and removes the ad
        // row.
        BillingClient.recordPurchaseForTest("app_item_no_ads");
        a.launchBillingFlow(0);
        idle();
        assertTrue(sp.getBoolean(PAID, false));
        assertEquals("Pods|" + A + "|Disconnected|\n", rows(a)); // acknowledged: the ad row goes

        // PAID is reset by hand. A new launch finds the purchase in the history and stores true
        // again.
        sp.edit().putBoolean(PAID, false).commit();
        MainActivity c = launch().get(); // history finds the purchase
        assertTrue(sp.getBoolean(PAID, false));
        assertEquals("Pods|" + A + "|Disconnected|\n", rows(c));
        assertFalse(interstitialAfterSettings(launch().get())); // paid when the next one starts
    }

    @Test
    public void consentDialogInEeaRecordsAnswerAndAdsFollowConsentState() {
        // Clearing both preference files leaves the EEA location unknown, so the consent dialog
        // appears.
        consent.edit().clear().commit();
        sp.edit().clear().commit();
        pair(A, "Pods");
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.pause().resume().get(); // each resume asks again, one dialog stays
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        // While consent is unanswered, the first row is empty where "Ad|" would be, and no
        // interstitial appears.
        assertEquals("\nPods|" + A + "|Disconnected|\n", rows(a)); // ad row left empty while unanswered
        assertFalse(interstitialAfterSettings(a));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains(app.getString(R.string.consent_form_message)));
        // The positive button records PERSONALIZED in the consent file.
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("PERSONALIZED", consent.getString("consent_status", null));
        assertEquals(AdConsentState.PERSONALIZED, new AdConsentHelper(app).getConsentState());

        // Setting NON_PERSONALIZED directly still brings back both the ad row and the
        // interstitial.
        consent.edit().putString("consent_status", "NON_PERSONALIZED").commit();
        MainActivity b = launch().get();
        assertEquals(AdConsentState.NON_PERSONALIZED, new AdConsentHelper(app).getConsentState());
        assertEquals("Ad|\nPods|" + A + "|Disconnected|\n", rows(b));
        assertTrue(interstitialAfterSettings(b));
    }

    @Test
    public void rateDialogShowsWhenDueAndRatingOpensStoreAndStopsIt() {
        // An install date 60 days back and one recorded launch make the rate dialog due on this
        // launch.
        sp.edit().putLong("RATE_DIALOG_INSTALL_DATE", System.currentTimeMillis() - 60 * 86_400_000L)
                .putInt("RATE_DIALOG_LAUNCH_TIMES", 1).commit();
        ActivityController<MainActivity> c = launch();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_dialog_message), shadowOf(d).getMessage().toString());
        TypedValue background = new TypedValue();
        d.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertNotEquals(background.data, d.getButton(BUTTON_POSITIVE).getCurrentTextColor()); // readable
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        // Rating opens the app's Play Store page through a market URI, sent to the store package.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        c.pause().resume();
        // After rating, a resume shows no new rate dialog: the latest one is still the same
        // instance.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void availableUpdateStartsFlowAndDownloadedOneCompletesOnOk() {
        // With an update available, launch starts a FLEXIBLE update flow.
        AppUpdateManager.makeUpdateAvailableForTest();
        ActivityController<MainActivity> c = launch();
        assertEquals(AppUpdateType.FLEXIBLE, AppUpdateManager.getStartedUpdateTypeForTest());
        // A DOWNLOADED status shows the new-version snackbar. Its action, then a resume, replaces
        // that message.
        AppUpdateManager.setInstallStatusForTest(InstallStatus.DOWNLOADED);
        assertEquals(app.getString(R.string.action_new_version_message), snack(c.get()));
        c.get().findViewById(R.id.snackbar_action).performClick();
        c.pause().resume();
        assertFalse(snack(c.get()).equals(app.getString(R.string.action_new_version_message)));
    }

    @Test
    public void noticesByPriorityAndBluetoothOffDialog() {
        // Three problems are set at once: the service is disabled, battery optimisation is not
        // ignored, and Bluetooth is off. The disabled-service notice shows first, and a dialog
        // reports Bluetooth off.
        sp.edit().putBoolean("key_pref_enable_service", false).commit();
        battery(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        assertEquals(app.getString(R.string.bluetooth_battery_service_is_disabled), snack(a));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).startsWith(app.getString(R.string.bluetooth_setting_error)));
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next());

        // Once the service is enabled and the action tapped, the next resume moves on to the
        // battery optimisation notice.
        sp.edit().putBoolean("key_pref_enable_service", true).commit();
        a.findViewById(R.id.snackbar_action).performClick();
        idle();
        c.pause().resume();
        assertEquals(app.getString(R.string.battery_settings_short_message), snack(a));
        a.findViewById(R.id.snackbar_action).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        // The action requests an exemption from battery optimisation for this app's package.
        assertEquals("package:" + app.getPackageName(), i.getDataString());
        idle();
        // With optimisation ignored, the last notice left is the one about AirPods support.
        battery(true);
        c.pause().resume();
        assertEquals(app.getString(R.string.not_supported_airpods), snack(a));
    }

    @Test
    public void adPlaceholdersGoBeforeIndices1And17OneAfterASingleDeviceNoneWhenEmptyOrPaid() {
        MainActivity a = launch().get();
        // With no devices the list holds no items, not even an ad placeholder.
        assertEquals("", items(a));
        for (int i = 0; i < 18; i++) {
            db.insertDevice(new EarphoneDevice("D" + i, String.format("00:00:00:00:00:%02d", i)));
            if (i == 0) assertEquals("DA", items(a));
            if (i == 2) assertEquals("DADD", items(a));
        }
        // With 18 devices the list reads D A, then 16 D, then A D: one placeholder before device 1
        // and one before device 17. One device gives "DA"; three give "DADD".
        assertEquals("DA" + "D".repeat(16) + "AD", items(a));
        sp.edit().putBoolean(PAID, true).commit();
        // A stored PAID removes every placeholder on the next refresh.
        assertEquals("D".repeat(18), items(a));
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling after setup runs work the activity posted, including delayed work due within a
        // second.
        idle();
        return c;
    }

    /** The next started activity's class, or its action when it names none. */
    private String next() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    private static void idle() {
        // idleFor moves the looper clock forward one second, so delayed tasks due by then also
        // run, not only those ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void battery(boolean ignoringOptimizations) {
        // Sets whether the shadow PowerManager reports this app's package as ignoring battery
        // optimisations.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), ignoringOptimizations);
    }

    private void pair(String... addressesAndNames) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        // The arguments alternate address and name. The whole bonded set is replaced with these
        // devices.
        for (int i = 0; i < addressesAndNames.length; i += 2) {
            BluetoothDevice d = adapter.getRemoteDevice(addressesAndNames[i]);
            shadowOf(d).setName(addressesAndNames[i + 1]);
            bonded.add(d);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Taps the device's row; the device settings screen that it starts for result. */
    private static ShadowActivity.IntentForResult openDeviceSettings(MainActivity a, String name) {
        RecyclerView rv = list(a);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Matches on the start of the row's joined text, which begins with the device name.
            if (texts(rv.getChildAt(i)).startsWith(name)) rv.getChildAt(i).performClick();
        }
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private long receivers(String action) {
        // Counts registered receivers whose intent filter includes the action.
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction(action)).count();
    }

    private boolean interstitialAfterSettings(MainActivity a) {
        int shown = ShadowDialog.getShownDialogs().size();
        // Feeds back the result DeviceSettingsActivity would return, with request code 3 and the
        // item not updated. Any dialog shown after that counts as an interstitial.
        a.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ITEM_UPDATED", false));
        idle();
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    private static String texts(View v) {
        // Invisible views add nothing, and neither do their children. Each non-empty TextView adds
        // its text plus "|", in tree order.
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView && ((TextView) v).length() > 0 ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private static void layout(Activity a) {
        idle();
        View root = a.getWindow().getDecorView();
        // RecyclerView binds children only during layout, so the window is measured and laid out
        // at 720×1280 first. Only rows that fit that height are present.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    private static DeviceListFragment fragment(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DeviceListFragment) return (DeviceListFragment) f;
        }
        // Throwing AssertionError makes a missing device list fail the test directly.
        throw new AssertionError("no device list");
    }

    private static RecyclerView list(MainActivity a) {
        layout(a);
        return fragment(a).getView().findViewById(R.id.recycler_view);
    }

    /** The device list's rows as the user sees them, one line of texts each. */
    static String rows(MainActivity a) {
        RecyclerView rv = list(a);
        String s = "";
        // Each laid-out child adds one line of its texts.
        for (int i = 0; i < rv.getChildCount(); i++) s += texts(rv.getChildAt(i)) + "\n";
        return s;
    }

    /** After a refresh, the list MainActivity hands to the device list: D device, A ad placeholder. */
    @SuppressWarnings("unchecked")
    private static String items(MainActivity a) {
        // A refresh rebuilds the list. The fragment's saved state then exposes it under "ITEMS",
        // including rows beyond the visible height.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        Bundle b = new Bundle();
        fragment(a).onSaveInstanceState(b);
        String s = "";
        for (EarphoneDevice d : (List<EarphoneDevice>) b.getSerializable("ITEMS")) {
            // Placeholders are the items named B_DUMMY_FOR_SHOW_ADS.
            s += "B_DUMMY_FOR_SHOW_ADS".equals(d.getName()) ? "A" : "D";
        }
        return s;
    }

    private static String snack(Activity a) {
        layout(a);
        TextView t = a.findViewById(R.id.snackbar_text);
        // Returns an empty string when no snackbar is showing.
        return t == null ? "" : t.getText().toString();
    }
}
