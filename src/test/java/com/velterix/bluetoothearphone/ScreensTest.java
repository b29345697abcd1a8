/*
 * Robolectric tests of the app's screens: the intro slides and their permission gates, the help
 * screen's Bluetooth adapter flags, the battery pop-up dialog, a picked image that becomes the
 * pop-up background, and the dark-theme preference. Shadows stand in for the overlay setting,
 * permissions and the Bluetooth adapter, and the main looper is idled by hand so posted work runs
 * before each assertion. The helpers at the end pull text, icon ids, the dialog and the current
 * slide's button out of the activities.
 */
package com.velterix.bluetoothearphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.velterix.bluetooth.earphonf.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void introLocksGatedSlidesUntilDoneThenCloses() {
        // Overlay permission starts denied so the overlay slide can block the pager.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<AppIntroActivity> c = Robolectric.buildActivity(AppIntroActivity.class).setup();
        AppIntroActivity a = c.get();
        // Views are found by position: child 0 of the layout root is the pager and child 1 the
        // button bar, whose third child is the next button; a layout change breaks these casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewPager pager = (ViewPager) root.getChildAt(0);
        Button next = (Button) ((ViewGroup) root.getChildAt(1)).getChildAt(2);
        assertEquals(5, pager.getAdapter().getCount());
        // Three clicks from index 0 would reach 3, but the pager is expected to stop at 2 because
        // the overlay slide is gated.
        for (int i = 0; i < 3; i++) next.performClick();
        idle();
        assertEquals(2, pager.getCurrentItem()); // overlay slide holds
        assertFalse(next.isEnabled());

        slideButton(a).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is RESULT_CANCELED, yet the slide is expected to unlock because
        // ShadowSettings now reports the permission as granted.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The first click reaches index 3; the second is held there by the location slide while
        // ACCESS_COARSE_LOCATION is not granted.
        next.performClick();
        next.performClick();
        idle();
        assertEquals(3, pager.getCurrentItem()); // location slide holds
        assertFalse(next.isEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        c.pause().resume(); // back from the settings screen
        next.performClick();
        idle();
        assertEquals(4, pager.getCurrentItem());
        // On the last slide, next is expected to close the intro only after the help screen has
        // been opened from the slide's own button.
        next.performClick();
        assertFalse(a.isFinishing()); // help not opened yet

        slideButton(a).performClick();
        assertEquals(HelpActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        next.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void helpShowsAdapterFlagsAfterLabels() {
        // Only multiple advertisement is set to true; the other two flags are expected to read
        // false.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setIsMultipleAdvertisementSupported(true);
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("Multiple advertisement supported: true", text(h, R.id.tv_isMultipleAdvertisementSupported));
        assertEquals("Offloaded filtering supported: false", text(h, R.id.tv_isOffloadedFilteringSupported));
        assertEquals("Offloaded scan batching supported: false", text(h, R.id.tv_isOffloadedScanBatchingSupported));
        // With Bluetooth reported as unsupported, the same flag is expected to read '- (false)'
        // instead of 'false'.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("Offloaded filtering supported: - (false)", text(h, R.id.tv_isOffloadedFilteringSupported));
    }

    @Test
    public void popUpShowsLevelsIconsBannerClosesAndOpensMain() {
        // Stored before the pop-up opens; with it, the ads area is expected to hold exactly one
        // child view.
        prefs().putBoolean("AD_CONSENT_LOCATION_IN_EEA", false).commit();
        EarphoneDevice d = new EarphoneDevice("Buds", "00:11:22:33:44:55");
        d.setConnected(true);
        d.setCharging(true);
        d.setChargingFlags(true, false, false);
        // A level of -1 is expected to give empty text and the unknown icon; with only the first
        // charging flag set, 80 on the left maps to a charging icon and 45 on the right to a plain
        // 50 icon.
        d.setBatteryLevels(80, 45, -1);
        DeviceInfoActivity a = popUp(d);
        Dialog dlg = dialog(a);
        assertEquals("Buds", text(dlg, R.id.tv_title));
        assertEquals("80%", text(dlg, R.id.tv_battery_level_left));
        assertEquals("45%", text(dlg, R.id.tv_battery_level_right));
        assertEquals("", text(dlg, R.id.tv_battery_level_case));
        assertEquals(R.drawable.ic_battery_charging_90_36dp, icon(dlg, R.id.iv_battery_level_left));
        assertEquals(R.drawable.ic_battery_50_36dp, icon(dlg, R.id.iv_battery_level_right));
        assertEquals(R.drawable.ic_battery_unknown_36dp, icon(dlg, R.id.iv_battery_level_case));
        assertEquals(1, ((ViewGroup) dlg.findViewById(R.id.linearLayout_ads_area)).getChildCount());

        // The close broadcast is limited to the app's package; idling lets the receiver run before
        // finishing is checked.
        app.sendBroadcast(new Intent("CLOSE_BATTERY_WIDGET").setPackage(app.getPackageName()));
        idle();
        assertTrue(a.isFinishing());
        // The started activity is read from the application shadow, not from the activity shadow.
        dlg.findViewById(R.id.settings).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedImageBecomesPopUpBackground() throws Exception {
        File picked = new File(app.getCacheDir(), "picked.png");
        // A 7 by 5 PNG is written with javax.imageio; its width of 7 is the mark checked on the
        // pop-up background later.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", picked);
        Intent pick = new Intent(app, CreateCustomWidgetActivity.class).putExtra("IMAGE_URI", Uri.fromFile(picked));
        // The create-widget activity is expected to finish during setup and leave
        // widget_background.png among the app's files.
        assertTrue(Robolectric.buildActivity(CreateCustomWidgetActivity.class, pick).setup().get().isFinishing());
        assertTrue(app.getFileStreamPath("widget_background.png").exists());

        // With this checkbox on, the pop-up is expected to use the saved file as its bottom-sheet
        // background.
        prefs().putBoolean("key_pref_checkbox_enable_widget_background_image", true).commit();
        Dialog dlg = dialog(popUp(new EarphoneDevice("Buds", "00:11:22:33:44:55")));
        BitmapDrawable bg = (BitmapDrawable) dlg.findViewById(R.id.design_bottom_sheet).getBackground();
        assertEquals(7, bg.getBitmap().getWidth());
    }

    @Test
    public void darkThemePreferenceSetsNightMode() {
        // The default night mode is static, process-wide state, so it is restored in finally to
        // keep later tests from inheriting it.
        int before = AppCompatDelegate.getDefaultNightMode();
        try {
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, nightModeWith("ALWAYS_ON"));
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, nightModeWith("ALWAYS_OFF"));
            assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, nightModeWith("SYSTEM"));
        } finally {
            AppCompatDelegate.setDefaultNightMode(before);
        }
    }

    /**
     * Stores the theme choice and only creates HelpActivity; creating it is expected to apply the
     * choice to the static default night mode, which is then read back.
     */
    private int nightModeWith(String value) {
        prefs().putString("key_pref_list_system_dark_theme", value).commit();
        Robolectric.buildActivity(HelpActivity.class).create();
        return AppCompatDelegate.getDefaultNightMode();
    }

    private android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * Runs the tasks queued on the main looper so that posted work and broadcasts are handled
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the first resumed fragment as the slide on screen and returns its R.id.button; if no
     * fragment is resumed, the test fails.
     */
    private static Button slideButton(AppIntroActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) return f.requireView().findViewById(R.id.button);
        }
        throw new AssertionError("no current slide");
    }

    /**
     * Passes the device in the ITEM extra and idles so the pop-up dialog is shown before the
     * caller inspects it.
     */
    private static DeviceInfoActivity popUp(EarphoneDevice d) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceInfoActivity.class).putExtra("ITEM", d);
        DeviceInfoActivity a = Robolectric.buildActivity(DeviceInfoActivity.class, i).setup().get();
        idle();
        return a;
    }

    /**
     * Takes the first fragment in the activity's manager as the pop-up; requireDialog throws if
     * that fragment has no dialog.
     */
    static Dialog dialog(DeviceInfoActivity a) {
        return ((DialogFragment) a.getSupportFragmentManager().getFragments().get(0)).requireDialog();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Uses Robolectric's drawable shadow to get the resource id the drawable came from, so icons
     * compare as R.drawable ids.
     */
    private static int icon(Dialog d, int id) {
        return shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
