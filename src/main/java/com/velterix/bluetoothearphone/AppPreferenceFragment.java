/*
 * Hosts the app's settings screen. It builds the preference tree from one XML resource, hides
 * entries that do not apply, and attaches change listeners to the service switch and the
 * dark-theme list. Taps are dispatched by preference key to dialogs, intents, billing, email, the
 * image picker and reset. The activity stored in onAttach is used by many of the helpers as their
 * context, and it is cast to MainActivity for billing. A reset rewrites stored settings and the
 * timer table, then empties the screen and calls onCreatePreferences again to rebuild it from the
 * restored defaults.
 */
package com.velterix.bluetoothearphone;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.ads.AdConsentHelper;
import base.common.util.AppInfoUtil;
import base.common.util.MailUtil;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pavelsikun.seekbarpreference.SeekBarPreferenceCompat;
import com.velterix.bluetooth.earphonf.R;

import me.drakeet.support.toast.ToastCompat;

/**
 * Settings screen for app-level preferences. Clicks are routed by preference key in
 * onPreferenceTreeClick(Preference). Only the dialog held in the dialog field is dismissed in
 * onDestroyView.
 */
public class AppPreferenceFragment extends androidx.preference.PreferenceFragmentCompat {
    /**
     * Set in onAttach and used as the context for dialogs, intents and broadcasts. Some paths
     * check it for null before use and others do not.
     */
    private Activity activity;
    /**
     * Holds the most recently created support, consent or info dialog. showSupportDialog dismisses
     * whatever is showing here before replacing it, and onDestroyView dismisses it when the view
     * goes away.
     */
    private AlertDialog dialog;

    /**
     * Reset all settings
     */
    private void resetSettings() {
        // The timer table is recreated before any preference keys are removed, so a reset clears
        // both the stored timers and the settings. Running services reload the emptied timers,
        // and a service that was switched off is switched on again, as the default shows.
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Read before the editor below removes the key. Because a missing key defaults to true,
        // only an explicitly stored false counts as off.
        boolean serviceWasOff = !preferences.getBoolean(DefaultSettings.KEY_PREF_ENABLE_SERVICE, true);

        // Recreate the database table
        TimerDatabase database = new TimerDatabase(activity);
        database.recreateTable();
        // The broadcast goes out after the table is rebuilt, so any receiver that reloads timers
        // sees the new table. setPackage limits delivery to receivers inside this app.
        activity.sendBroadcast(new Intent("notify_timer_setting_changed").setPackage(activity.getPackageName()));

        // Removing each key rather than writing a value lets every reader fall back to its own
        // default. The removals are batched and written by apply() below.
        editor.remove(DefaultSettings.KEY_PREF_ENABLE_NOTIFICATION);
        editor.remove(DefaultSettings.KEY_PREF_ENABLE_AUTO_SHOW_UI);
        editor.remove(DefaultSettings.KEY_PREF_ENABLE_SERVICE);
        editor.remove(DefaultSettings.KEY_PREF_ENABLE_POWER_SAVE);
        editor.remove(DefaultSettings.KEY_PREF_SYSTEM_DARK_THEME);
        editor.remove("key_pref_list_airpods_rssi");
        editor.remove(DefaultSettings.KEY_PREF_WIDGET_ENABLE_BACKGROUND_IMAGE);

        editor.remove(DefaultSettings.KEY_PREF_BLE_DOUBLE_TAP_DETECT_MS);
        editor.remove(DefaultSettings.KEY_PREF_VIBRATE_DOUBLE_PRESS);

        editor.remove(DefaultSettings.KEY_PREF_POWERBEATS_MODEL);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // Code later in this method therefore already sees the keys as removed.
        editor.apply();
        if (serviceWasOff) {
            // Sends the same action the service switch sends when it is turned on. This action is
            // sent without a package restriction.
            activity.sendBroadcast(new Intent(DefaultSettings.BLUETOOTH_EARPHONE_SERVICE_ON));
        }

        // Reset volume key preferences
        VolumeKeyPreferenceFragment.clearVolumeKeySettings(preferences);

        // Reset preference UI
        SeekBarPreferenceCompat bleDoubleTapDetectTime = findPreference(DefaultSettings.KEY_PREF_BLE_DOUBLE_TAP_DETECT_MS);
        // The stored values were already removed, and this moves the visible seek bars to their
        // defaults: 400 for the double-tap window and 0 for vibration.
        bleDoubleTapDetectTime.setCurrentValue(DefaultSettings.DEFAULT_BLE_DOUBLE_TAP_DETECT_MS);

        SeekBarPreferenceCompat vibrateDoublePress = findPreference(DefaultSettings.KEY_PREF_VIBRATE_DOUBLE_PRESS);
        vibrateDoublePress.setCurrentValue(DefaultSettings.DEFAULT_VIBRATE_DOUBLE_PRESS);

        // Reset app preferences UI
        androidx.preference.PreferenceManager.setDefaultValues(getPreferenceManager().getContext(), R.xml.preference_app, true);
    }

    /**
     * Open Help activity
     */
    private void openHelp() {
        // FLAG_ACTIVITY_NEW_TASK lets the help screen start in its own task rather than on top of
        // this one.
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Start the purchase flow
     */
    private void openPurchase() {
        // Index 0 is the same index the first row of the support dialog passes to
        // launchBillingFlow.
        if(activity != null) {
            ((MainActivity)activity).launchBillingFlow(0);
        }
    }

    private void showSupportDialog() {
        // Dismisses any dialog still on screen first, because the dialog field is about to be
        // overwritten and would otherwise lose track of it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // A row's position in this array is passed unchanged as the billing index. Reordering the
        // array therefore changes which index each label launches.
        String[] items = {
                getString(R.string.app_purchase_item_0),
                getString(R.string.app_purchase_item_1),
                getString(R.string.app_purchase_item_2),
                getString(R.string.app_purchase_item_3),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.app_support);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // which is the tapped row, 0 to 3 for these four items. The range check keeps any
                // other value away from launchBillingFlow.
                if (which >= 0 && which <= 3) {
                    if(activity != null) {
                        ((MainActivity)activity).launchBillingFlow(which);
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        dialog = builder.create();
        // When the activity is finishing, the dialog is created and stored but never shown.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Pick an image file to create a custom widget
     */
    private void pickImage() {
        String[] mimeTypes = {"image/*"};

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        try {
            // The chosen image comes back through onActivityResult under this request code.
            startActivityForResult(intent, DefaultSettings.REQUEST_CODE_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open sharing menu
     */
    private void shareApp() {
        String lineSeparator = System.getProperty("line.separator");
        // For example, the text is the app name, a line break, then the store link built from the
        // app_package string.
        String shareText = getString(R.string.app_name)
                + lineSeparator
                + "https://play.google.com/store/apps/details?id=" + getString(R.string.app_package);

        Intent shareIntent;
        try {
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // The intent is started directly, so the system resolves it without a chooser wrapper.
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open privacy policy site
     */
    private void openPrivacyPolicy() {
        try {
            Uri webUri = Uri.parse("https://developer.example/wiki/Privacy-policy");
            // Opens in whatever app handles web links. If none exists, the error is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, webUri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is not cancelable, so the user must choose OK (personalized) or No
     * (non-personalized). Both update the SDK-wide ConsentInformation and the app's own
     * AdConsentHelper flag together.
     */
    private void showConsentDialog() {
        final AdConsentHelper consent = new AdConsentHelper(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.privacy_policy);
        builder.setMessage(R.string.privacy_policy_message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
                consent.setPersonalizedAds(true);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                consent.setPersonalizedAds(false);
            }
        });
        // The listener is left null here and attached to the button after show(). A builder
        // listener always dismisses the dialog, while a listener set on the button itself keeps
        // the dialog open, so the user still has to choose OK or No.
        builder.setNeutralButton(R.string.consent_form_check_google_policy, null);

        dialog = builder.create();
        if (!activity.isFinishing()) {
            dialog.show();

            // getButton only returns the button once the dialog has been shown. That is why this
            // runs after show(), and why it is skipped when the activity is finishing.
            Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    Uri data = Uri.parse("https://policies.google.com/technologies/partner-sites");
                    Intent intent = new Intent(Intent.ACTION_VIEW, data);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored. A result with no Intent or no URI
        // returns early.
        if (requestCode == DefaultSettings.REQUEST_CODE_PICK_IMAGE
                && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }
            if (uri == null) return;

            Intent intent = new Intent(activity, CreateCustomWidgetActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The picked content URI is passed as an extra under INTENT_KEY_IMAGE_URI.
            intent.putExtra(DefaultSettings.INTENT_KEY_IMAGE_URI, uri);
            startActivity(intent);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for later helpers and listeners. Nothing here ever sets it back to null.
        this.activity = activity;
    }

    @Override
    public void onDestroyView() {
        // Dismissed before super.onDestroyView so the tracked dialog does not stay on screen after
        // the preference views are torn down.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroyView();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load preference XMLs
        addPreferencesFromResource(R.xml.preference_app);

        // The ads privacy policy only applies when ads are enabled
        AdConsentHelper consent = new AdConsentHelper(activity);
        if (!consent.isAdsEnabled()) {
            Preference preference = findPreference(DefaultSettings.KEY_PREF_APP_PRIVACY_POLICY_FOR_ADS);
            // findPreference returns null when the key is absent from the XML. This line relies on
            // the item existing.
            preference.setVisible(false);
        }

        // Battery optimization settings require Android M
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Preference preference = findPreference(DefaultSettings.KEY_PREF_APP_BATTERY_SETTINGS);
            // The battery click branch also checks for M, so below M this item is both hidden and
            // inert.
            preference.setVisible(false);
        }

        // Show app version
        Preference preference = findPreference(DefaultSettings.KEY_PREF_APP_VERSION);
        // The summary shows the version text from AppInfoUtil for the attached activity.
        preference.setSummary(AppInfoUtil.getVersion(activity));

        // Settings result -> Service On-Off event
        SwitchPreference servicePreference = findPreference(DefaultSettings.KEY_PREF_ENABLE_SERVICE);
        // The listener is attached only if the item exists in the XML.
        if (servicePreference != null) {
            servicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A SwitchPreference delivers its new state as a Boolean, so this cast matches
                    // the switch.
                    boolean enabled = (Boolean) newValue;

                    Intent intent = new Intent();
                    if (enabled) {
                        intent.setAction(DefaultSettings.BLUETOOTH_EARPHONE_SERVICE_ON);
                    } else {
                        intent.setAction(DefaultSettings.BLUETOOTH_EARPHONE_SERVICE_OFF);
                    }
                    // The broadcast is sent before the new value is saved, because saving only
                    // happens once this listener returns true.
                    activity.sendBroadcast(intent);

                    // Show toast to user
                    String status = getString(R.string.app_name) + " ";
                    if (enabled) {
                        status += getString(R.string.bluetooth_battery_service_on);
                    } else {
                        status += getString(R.string.bluetooth_battery_service_off);
                    }
                    ToastCompat.makeText(activity, status, Toast.LENGTH_SHORT).show();
                    // Returning true accepts the change, so the switch saves the new state.
                    return true;
                }
            });
        }

        ListPreference darkThemePreference = findPreference(DefaultSettings.KEY_PREF_SYSTEM_DARK_THEME);
        if (darkThemePreference != null) {
            // The new theme value is always accepted, because the listener returns true. The
            // dialog only informs the user, and its OK button does nothing.
            darkThemePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Show the preference change dialog
                    if(activity != null && !activity.isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                        builder.setTitle(R.string.change_preference);
                        builder.setMessage(R.string.change_preference_message);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        // builder.show() creates and shows the dialog without storing it in the
                        // dialog field, so onDestroyView does not track it.
                        builder.show();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Preferences without a key return null, which is why every branch below checks for null
        // first.
        String key = preference.getKey();
        // The reset branches use getActivity(), which is null once the fragment is detached. Most
        // other branches use the stored activity field.
        Activity parentActivity = getActivity();
        Context context = getContext();
        // Both reset keys return true directly. Every other branch falls through to
        // super.onPreferenceTreeClick(preference), whose result is returned.
        if (key != null && key.equals(DefaultSettings.KEY_PREFERENCE_APP_RESET)) {

            if(parentActivity != null && !parentActivity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
                builder.setTitle(R.string.preference_app_reset);
                builder.setMessage(R.string.app_all_reset_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // resetSettings runs first so the rebuilt screen reads the already
                        // restored values.
                        resetSettings();

                        // Reload the preference screen
                        getPreferenceScreen().removeAll();
                        // removeAll empties the screen first so addPreferencesFromResource does
                        // not add a second copy of every item. Visibility rules and listeners are
                        // then applied again to the new items.
                        onCreatePreferences(null, null);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
            return true;
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_BATTERY_SETTINGS)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Returning true when the context or PowerManager is missing stops the tap from
                // reaching super.
                if (context == null) return true;
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm == null) return true;

                String packageName = context.getApplicationContext().getPackageName();
                // When the app is not yet exempt, the system's per-package exemption prompt opens.
                // When it is already exempt, the general battery optimization list opens instead.
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_PLAY_STORE_APP)) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The market: scheme needs a store app to be installed. If starting it throws
                // ActivityNotFoundException, the same page opens as an https link.
                intent.setData(Uri.parse("market://details?id=" + getString(R.string.app_package)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // Open web play store if not exist play store client
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.app_package)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_INFO)) {
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                builder.setTitle(R.string.information);
                builder.setMessage(R.string.information_message);
                builder.setPositiveButton(android.R.string.ok, null);

                // Stored in the dialog field so onDestroyView can dismiss it.
                dialog = builder.create();
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_PLAY_STORE_OTHER_APPS)) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://developer?id=Example+Developer"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // Open web play store if not exist play store client
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_ADVANCE_RESET)) {

            // Follows the same confirm-then-reset flow as the app reset branch, with different
            // text. Both call resetSettings and rebuild the screen.
            if(parentActivity != null && !parentActivity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.MyAlertDialogStyle);
                builder.setTitle(R.string.preference_advance_reset);
                builder.setMessage(R.string.preference_advance_reset_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetSettings();

                        // Reload the preference screen
                        getPreferenceScreen().removeAll();
                        onCreatePreferences(null, null);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
            return true;
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_PRIVACY_POLICY_FOR_ADS)) {
            // This item is hidden in onCreatePreferences when ads are disabled, so this branch is
            // only reached while ads are enabled.
            showConsentDialog();
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_EMAIL)) {
            // parentActivity comes from getActivity(), not from the activity field, and is passed
            // as the mail context.
            sendFeedbackEmail(parentActivity);
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_SHARE)) {
            shareApp();
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_PRIVACY_POLICY)) {
            openPrivacyPolicy();
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_PURCHASE)) {
            openPurchase();
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_SUPPORT)) {
            showSupportDialog();
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_HELP)) {
            openHelp();
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_WIDGET_SELECT_IMAGE)) {
            pickImage();
        } else if (key != null && key.equals(DefaultSettings.KEY_PREF_APP_INTRO)) {
            Intent intent = new Intent(activity, AppIntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Send feedback email from device
     *
     * @param context Context
     */
    private void sendFeedbackEmail(Context context) {
        String[] emails = {DefaultSettings.DEVELOPER_EMAIL};
        String subject = "[" + getString(R.string.inquiry) + "] " + getString(R.string.app_name);
        String newLine = System.getProperty("line.separator");
        // Four blank lines come first so the user's message can be typed above the device report.
        String body = newLine + newLine + newLine + newLine;
        body += "------------------------" + newLine;
        body += "App Version: " + AppInfoUtil.getVersion(context) + newLine;
        body += "Brand: " + android.os.Build.BRAND + newLine;
        body += "Device: " + android.os.Build.DEVICE + newLine;
        body += "Model: " + android.os.Build.MODEL + newLine;
        body += "Product: " + android.os.Build.PRODUCT + newLine;
        // This is the API level number, for example 33, not the release name.
        body += "Android OS: " + android.os.Build.VERSION.SDK_INT + newLine;
        // Locale.toString() gives a form such as en_US.
        body += "Locale: " + java.util.Locale.getDefault() + newLine;

        // BLE capability flags are reported as "-" when no BluetoothManager or adapter is available.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Guarded because getSystemService can return null, for example on a device without
        // Bluetooth.
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter != null) {
            body += "BLE isMultipleAdvertisementSupported: " + adapter.isMultipleAdvertisementSupported() + newLine;
            body += "BLE isOffloadedFilteringSupported: " + adapter.isOffloadedFilteringSupported() + newLine;
            body += "BLE isOffloadedScanBatchingSupported: " + adapter.isOffloadedScanBatchingSupported() + newLine;
        } else {
            body += "BLE isMultipleAdvertisementSupported: -" + newLine;
            body += "BLE isOffloadedFilteringSupported: -" + newLine;
            body += "BLE isOffloadedScanBatchingSupported: -" + newLine;
        }

        // The email goes to a single recipient, the DEVELOPER_EMAIL constant.
        MailUtil.sendMail(context, emails, subject, body);
    }

    /**
     * Settings class
     */
    static class DefaultSettings {
        // Developer info
        private static final String DEVELOPER_EMAIL = "developer@mail.example";

        // Service intent actions
        private static final String BLUETOOTH_EARPHONE_SERVICE_ON = "SummyApplications.BluetoothEarphone.Service.On";
        private static final String BLUETOOTH_EARPHONE_SERVICE_OFF = "SummyApplications.BluetoothEarphone.Service.Off";

        // Image pick value
        private static final int REQUEST_CODE_PICK_IMAGE = 321;
        /**
         * The Intent extra key under which onActivityResult passes the picked image URI.
         */
        private static final String INTENT_KEY_IMAGE_URI = "IMAGE_URI";

        // Model type
        private static final String KEY_PREF_POWERBEATS_MODEL = "key_pref_list_model_type";

        // Double press
        private static final String KEY_PREF_BLE_DOUBLE_TAP_DETECT_MS = "key_pref_double_tap_detect_time_ms";
        /**
         * The double-tap detection window in milliseconds. resetSettings pushes this value into
         * the seek bar.
         */
        private static final int DEFAULT_BLE_DOUBLE_TAP_DETECT_MS = 400;
        private static final String KEY_PREF_VIBRATE_DOUBLE_PRESS = "key_pref_vibrate_double_press";
        /**
         * The vibration value that resetSettings pushes into its seek bar.
         */
        private static final int DEFAULT_VIBRATE_DOUBLE_PRESS = 0;

        // Show UI on service
        static final String KEY_PREF_ENABLE_AUTO_SHOW_UI = "key_pref_enable_auto_show_ui";

        // Service and widget
        private static final String KEY_PREF_ENABLE_SERVICE = "key_pref_enable_service";
        private static final String KEY_PREF_WIDGET_ENABLE_BACKGROUND_IMAGE = "key_pref_checkbox_enable_widget_background_image";

        // Notifications
        private static final String KEY_PREF_ENABLE_NOTIFICATION = "key_pref_enable_notification";

        // Dark theme
        static final String KEY_PREF_SYSTEM_DARK_THEME = "key_pref_list_system_dark_theme";

        // Preference(Reset)
        private static final String KEY_PREFERENCE_APP_RESET = "key_preference_app_reset";
        private static final String KEY_PREF_ENABLE_POWER_SAVE = "key_pref_enable_power_save";

        // App preference keys
        static final String KEY_PREF_APP_VERSION = "key_app_version";
        private static final String KEY_PREF_APP_BATTERY_SETTINGS = "key_app_battery_settings";
        private static final String KEY_PREF_APP_PLAY_STORE_APP = "key_play_store";
        private static final String KEY_PREF_APP_EMAIL = "key_email";
        private static final String KEY_PREF_APP_INFO = "key_app_info";
        private static final String KEY_PREF_APP_PLAY_STORE_OTHER_APPS = "key_play_store_others";
        /**
         * onPreferenceTreeClick handles this key the same way as KEY_PREFERENCE_APP_RESET, only
         * with different dialog text.
         */
        private static final String KEY_PREF_ADVANCE_RESET = "key_pref_reset_all";
        private static final String KEY_PREF_APP_PRIVACY_POLICY = "key_privacy_policy";
        private static final String KEY_PREF_APP_PRIVACY_POLICY_FOR_ADS = "key_app_privacy_policy_for_ads";
        private static final String KEY_PREF_APP_PURCHASE = "key_app_purchase";
        private static final String KEY_PREF_APP_SUPPORT = "key_app_support";
        private static final String KEY_PREF_APP_SHARE = "key_preference_app_share";
        private static final String KEY_PREF_APP_HELP = "key_app_help";
        private static final String KEY_PREF_WIDGET_SELECT_IMAGE = "key_pref_select_widget_background_image";
        private static final String KEY_PREF_APP_INTRO = "key_app_intro";
    }

    public interface Marker {}
}
