/*
 * Runs the app's main screen: a three-page pager (device list, volume-key preferences, app
 * preferences) kept in step with a bottom navigation bar. Device records live in the devices map,
 * keyed by Bluetooth address. refreshDevices fills the map from DeviceDatabase and the
 * paired-device set, the two in-app broadcast receivers patch it through updateDeviceInfo, and
 * updateDeviceList pushes it to DeviceListFragment, sometimes with ad placeholder rows mixed in.
 * The activity also handles ad consent, a one-time no-ads purchase through the billing library,
 * in-app updates and several startup checks, and most of these run again on every resume. One
 * snackbar field is shared by four notices, so each later check either replaces the notice on
 * screen or gives way to it.
 */
package com.velterix.bluetoothearphone;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ads.AdConsentHelper;
import app.ads.AdConsentState;
import app.ads.InterstitialAdHelper;
import app.bluetooth.BluetoothUtils;
import app.purchase.NoAdsStore;
import app.ratedialog.RateDialog;
import app.ratedialog.RateDialogListener;

import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.velterix.bluetooth.earphonf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives bottom-navigation selections through onNavigationItemSelected. Receives purchase
 * results through onPurchasesUpdated, because setupBilling registers this activity as the billing
 * client's listener.
 */
public class MainActivity extends SystemBaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener,
        AppPreferenceFragment.Marker, DeviceListFragment.Marker, PurchasesUpdatedListener {

    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Persistent store for device records. refreshDevices and onActivityResult write to it.
     * updateDeviceInfo changes only the in-memory map.
     */
    private DeviceDatabase deviceDatabase;
    /**
     * Working set of device records keyed by Bluetooth address. A later put for the same address
     * replaces the earlier record. Only records whose enabled flag is set reach the list.
     */
    private HashMap<String, EarphoneDevice> devices;
    /**
     * Null until the first page change. onPageSelected then uses it to uncheck the previously
     * selected navigation item.
     */
    private MenuItem selectedMenuItem;
    /**
     * The single list fragment shown as page 0. It is set by refreshDevices, so refreshDevices
     * must run before updateDeviceList or the pager asks for page 0.
     */
    private DeviceListFragment deviceListFragment;

    /**
     * Stays null until checkPermissionsAndStart registers it. onDestroy unregisters it only when
     * it is non-null.
     */
    private AirPodsInfoReceiver airPodsReceiver;
    private BluetoothInfoReceiver bluetoothReceiver;

    /**
     * Shared by the battery, update, service-disabled and unsupported-device notices. Whichever
     * check runs last decides which notice stays visible.
     */
    private Snackbar snackbar;
    /**
     * Kept so checkBluetoothEnabled does not open a second dialog, and so onDestroy can dismiss
     * it.
     */
    private AlertDialog bluetoothDialog;
    /**
     * Kept so showConsentDialog and checkBluetoothEnabled can tell whether the consent dialog is
     * already on screen.
     */
    private AlertDialog policyDialog;
    private ViewPager viewPager;

    /**
     * Receives the EEA flag and the personalized-ads choice from the consent callbacks and from
     * the consent dialog.
     */
    private AdConsentHelper adConsentHelper;

    private com.android.billingclient.api.BillingClient billingClient;
    /**
     * Set to true only when billing setup reports response code 0. Cleared again on disconnect.
     * launchBillingFlow does nothing while it is false.
     */
    private boolean billingReady;
    /**
     * Null until the product-details query succeeds. launchBillingFlow indexes into it in the
     * order the query returned.
     */
    private List<SkuDetails> skuDetails;

    /**
     * Stays null when loadInterstitialAd finds the consent state NOT_NEED or WARNING.
     * onActivityResult checks it before showing.
     */
    private InterstitialAdHelper interstitialAd;

    /**
     * Created in setupInAppUpdate during onCreate. Every later use checks it for null.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Only two install states cause action here. DOWNLOADED shows the install prompt, and
     * INSTALLED removes this listener. Every other state is only logged.
     */
    private InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState installState) {
            if (installState.installStatus() == InstallStatus.CANCELED) {
                Log.d(TAG, "onStateUpdate / installStatus = CANCELED");
            } else if (installState.installStatus() == InstallStatus.DOWNLOADING) {
                Log.d(TAG, "onStateUpdate / installStatus = DOWNLOADING");
            } else if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                Log.d(TAG, "onStateUpdate / installStatus = DOWNLOADED");
                // Shows the snackbar whose OK action calls completeUpdate to install the
                // downloaded flexible update.
                onUpdateDownloaded();
            } else if (installState.installStatus() == InstallStatus.FAILED) {
                Log.e(TAG, "onStateUpdate / installStatus = FAILED");
            } else if (installState.installStatus() == InstallStatus.INSTALLING) {
                Log.d(TAG, "onStateUpdate / installStatus = INSTALLING");
            } else if (installState.installStatus() == InstallStatus.INSTALLED) {
                Log.d(TAG, "onStateUpdate / installStatus = INSTALLED");
                if (appUpdateManager != null) {
                    // No further states are expected after installation, so the listener is
                    // removed at once rather than waiting for onDestroy.
                    appUpdateManager.unregisterListener(installStateListener);
                }
            }
        }
    };

    /**
     * Asks the consent SDK for the current status under the publisher ID and records the outcome
     * in adConsentHelper. It runs from both onCreate and onResume, so the callback can fire more
     * than once per session.
     */
    private void requestConsent() {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] pubId = {getString(R.string.admob_pub_id)};
        consentInformation.requestConsentInfoUpdate(pubId, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                boolean inEea = consentInformation.isRequestLocationInEeaOrUnknown();
                // An unknown location counts as inside the EEA, so such users go through the
                // consent branch below.
                adConsentHelper.setLocationInEea(inEea);

                // Outside the EEA, personalized ads are enabled without asking.
                if (!inEea) {
                    adConsentHelper.setPersonalizedAds(true);
                } else {
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        adConsentHelper.setPersonalizedAds(true);
                    } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        adConsentHelper.setPersonalizedAds(false);
                    } else {
                        // Any other status, such as UNKNOWN, opens the consent dialog. Its guard
                        // stops a second copy when a resume asks again.
                        showConsentDialog();
                    }
                }
            }

            // On failure, adConsentHelper keeps whatever it held before.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    /**
     * Runs only after billing setup succeeds. It collects product IDs from NoAdsStore for indexes
     * 0 to getSkuCount() - 1 and asks the billing client for their details.
     */
    private void querySkuDetails() {
        NoAdsStore store = new NoAdsStore(this);
        List<String> skuList = new ArrayList<>();
        for (int i = 0; i < store.getSkuCount(); i++) {
            skuList.add(store.getSku(i));
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        // One-time in-app products. queryPurchaseHistory uses the same type.
        params.setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result, List<SkuDetails> list) {
                // Response code 0 is the billing library's OK. On any other code, or a null list,
                // skuDetails keeps its previous value.
                if (result.getResponseCode() == 0 && list != null) {
                    Log.i(TAG, "onSkuDetailsResponse() response: OK");
                    // Process the result.
                    Log.d(TAG, "onSkuDetailsResponse() = " + list.toString());
                    // The list is kept as returned. launchBillingFlow(index) picks an entry from
                    // it by position.
                    skuDetails = list;

                } else {
                    Log.e(TAG, "onSkuDetailsResponse() error code: " + result.getResponseCode());
                }
            }
        });

        // The history query starts at once and does not wait for the details callback. The two
        // requests complete independently.
        queryPurchaseHistory();
    }

    /**
     * アプリ初回起動時にサービスを起動する。
     */
    private void startServicesOnFirstLaunch() {
        // Keeps the "first launch after install" flag in the default shared preferences. A missing
        // key reads as false.
        SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean("key_pref_first_launch_after_install", false)) {
            // After the first run the flag is true, so this returns before any service is started.
            return;
        }

        // 初回起動フラグ更新
        SharedPreferences.Editor editor = sp.edit();
        // The flag is written before the services start, so a second call in the same session also
        // returns early. apply writes asynchronously.
        editor.putBoolean("key_pref_first_launch_after_install", true);
        editor.apply();

        Log.d(TAG, "First launch app.");
        // Starts the three background services. This method starts them only when the flag was
        // unset, and only once checkPermissionsAndStart has seen both permissions granted.
        startService(new Intent(this, AirPodsService.class));
        startService(new Intent(this, BluetoothService.class));
        startService(new Intent(this, VolumeKeyService.class));
    }

    /**
     * バッテリー最適化の有効/無効をチェックし、警告を表示する。
     * 有効の場合のみ表示する。
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkBatteryOptimization() {
        // @TargetApi only silences lint, so the runtime check is still needed before calling the
        // API 23 PowerManager method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        if (pm == null) {
            return;
        }
        final String packageName = getApplicationContext().getPackageName();
        // When the app is already exempt from battery optimization there is nothing to warn about.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            // Battery optimization disabled.
            return;
        }

        // Gives way to any notice already shown or queued rather than replacing it.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            return; // Do nothing.
        }

        // LENGTH_INDEFINITE keeps the notice up until its action is tapped or another notice
        // replaces it.
        snackbar = Snackbar.make(findViewById(R.id.container),
                getString(R.string.battery_settings_short_message), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // This settings action expects a "package:<name>" URI naming the app to
                    // exempt. A missing settings screen is caught below.
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // Styles the snackbar text. If the view lookup finds nothing, the default look stays.
        TextView text = snackbar.getView()
                .findViewById(R.id.snackbar_text);
        if (text != null) {
            text.setTextColor(Color.WHITE);
            text.setMaxLines(5);
        }
        snackbar.show();
    }

    /**
     * AirPodsのブロードキャストを受信するReceiverを登録する。
     */
    private void registerAirPodsReceiver() {
        // The null check matters because checkPermissionsAndStart runs on every resume. Without it
        // the receiver would be registered again each time.
        if (airPodsReceiver == null) {
            airPodsReceiver = new AirPodsInfoReceiver();
            IntentFilter intentFilter = new IntentFilter();
            // These are the two actions AirPodsInfoReceiver distinguishes. Any action other than
            // the battery one is read as connectivity.
            intentFilter.addAction("AIR_PODS_BATTERY_INFO");
            intentFilter.addAction("AIR_PODS_CONNECTIVITY_INFO");
            registerAppReceiver(airPodsReceiver, intentFilter);
        }
    }

    /**
     * Bluetooth接続のブロードキャストを受信するReceiverを登録する。
     *
     */
    private void registerBluetoothReceiver() {
        // Same once-only guard as registerAirPodsReceiver.
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothInfoReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BLUETOOTH_BATTERY_INFO");
            intentFilter.addAction("BLUETOOTH_CONNECTIVITY_INFO");
            registerAppReceiver(bluetoothReceiver, intentFilter);
        }
    }

    /**
     * アプリ内のブロードキャストのみを受信するReceiverを登録する。
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it. Older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void setupBilling() {
        // Resets both fields, so launchBillingFlow does nothing until a new connection and product
        // query succeed.
        billingReady = false;
        skuDetails = null;

        com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(this);
        // This activity receives purchase updates through its onPurchasesUpdated(BillingResult,
        // List) method.
        builder.setListener(this);
        // The billing library requires this call before build() will create the client.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                // Only a code-0 setup marks billing ready. Only then are product details and
                // purchase history requested.
                if (result.getResponseCode() == 0) {
                    billingReady = true;
                    Log.i(TAG, "onBillingSetupFinished() response: OK");
                    querySkuDetails();

                } else {
                    Log.w(TAG, "onBillingSetupFinished() error code: " + result.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, launchBillingFlow returns early because billingReady is
                // false.
                billingReady = false;
                Log.e(TAG, "onBillingServiceDisconnected()");
            }
        });
    }

    /**
     * Reads the current consent state through a fresh helper. Only states other than NOT_NEED and
     * WARNING get an interstitial helper.
     */
    private void loadInterstitialAd() {
        AdConsentHelper helper = new AdConsentHelper(this);
        AdConsentState consentState = helper.getConsentState();

        if (consentState == AdConsentState.NOT_NEED) {
            return;
        }

        if (consentState == AdConsentState.WARNING) {
            return;
        }

        // The helper is kept in interstitialAd. onActivityResult shows it after a device settings
        // screen returns.
        interstitialAd = new InterstitialAdHelper(this, getString(R.string.admob_interstitial_id), "MainActivity");
    }

    private void setupViewPager() {
        // Wires the pager to MainPagerAdapter and mirrors each page change onto the bottom
        // navigation's checked item.
        viewPager = findViewById(R.id.viewpager);

        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pages 0 to 2 match MainPagerAdapter.getCount() of 3 and the three navigation
                // items.
                if (position < 0 || position > 2) {
                    return;
                }

                BottomNavigationView nv = findViewById(R.id.navigation);
                if (nv == null) {
                    return;
                }

                // On the first page change nothing has been remembered yet, so item 0, the
                // initially checked one, is unchecked instead.
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(false);
                } else {
                    nv.getMenu().getItem(0).setChecked(false);
                }
                nv.getMenu().getItem(position).setChecked(true);
                // Remembered so the next page change can uncheck exactly this item.
                selectedMenuItem = nv.getMenu().getItem(position);

                // Returning to page 0 while the fragment holds no rows, for example after it was
                // recreated, rebuilds the list from the map.
                if (position == 0 && deviceListFragment != null && deviceListFragment.isEmpty()) {
                    updateDeviceList(true, null);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * イントロ画面の起動
     */
    private void openIntro() {
        // Opens the intro screen in a new task. checkPermissionsAndStart uses it whenever a needed
        // permission is missing.
        Intent intent = new Intent(this, AppIntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * consent dialog
     */
    private void showConsentDialog() {
        // A resume asks again, so a dialog that is still open is kept instead of stacking another.
        if (policyDialog != null && policyDialog.isShowing()) {
            return;
        }
        // The dialog cannot be cancelled. OK records PERSONALIZED both in the consent SDK and in
        // adConsentHelper.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.privacy_policy);
        builder.setMessage(R.string.consent_form_message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ConsentInformation.getInstance(MainActivity.this)
                        .setConsentStatus(ConsentStatus.PERSONALIZED);
                adConsentHelper.setPersonalizedAds(true);
            }
        });
        // The builder gets a null listener here. After show(), a view click listener replaces it,
        // so tapping the policy button opens the page without closing the dialog.
        builder.setNegativeButton(R.string.consent_form_check_google_policy, null);

        policyDialog = builder.create();
        // show() runs only while the activity is not finishing. getButton returns the button only
        // after show(), which is why the listener is attached after it.
        if (!MainActivity.this.isFinishing()) {
            try {
                policyDialog.show();
                policyDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the partner-sites policy page in any app that handles the URL. If
                        // none exists, the exception is caught.
                        Uri uri = Uri.parse("https://policies.google.com/technologies/partner-sites");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            MainActivity.this.startActivity(intent);

                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                // Failures while showing the dialog, such as a lost window token, are logged and
                // otherwise ignored.
                e.printStackTrace();
            }
        }
    }

    private void showUpdateSnackbar() {
        // Unlike the battery and unsupported-device notices, the update prompt replaces whatever
        // notice is on screen.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(findViewById(R.id.container),
                getString(R.string.action_new_version_message), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appUpdateManager != null) {
                    // completeUpdate installs the downloaded flexible update, which restarts the
                    // app.
                    appUpdateManager.completeUpdate();
                }
            }
        });
        TextView text = snackbar.getView()
                .findViewById(R.id.snackbar_text);
        if (text != null) {
            text.setTextColor(Color.WHITE);
            text.setMaxLines(5);
        }
        snackbar.show();
    }

    //  ==========================================================================================
    //  MENU
    //  ==========================================================================================

    /**
     * ヘルプ画面
     */
    private void openHelp() {
        // Opens the same intro screen that openIntro uses.
        Intent intent = new Intent(this, AppIntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //  ==========================================================================================
    //  RATE DIALOG
    //  ==========================================================================================

    /**
     * rate dialog
     */
    private void showRateDialog() {
        // Configures the rate dialog and calls monitor and appLaunched. Because onResume calls
        // this method, both run on every resume.
        RateDialog dialog = RateDialog.with(this);
        dialog.setLaunchTimes(2);
        dialog.setInstallDays(50);
        dialog.setRemindInterval(1);
        dialog.setDebugMode(false);
        dialog.setShowNeverButton(false);
        // Button clicks are received but cause no action here.
        dialog.setListener(new RateDialogListener() {
            @Override
            public void onButtonClick(int rateValue) {
            }
        });
        dialog.monitor();
        RateDialog.appLaunched(this);
    }

    //  ==========================================================================================
    //  ACTIVITY METHODS
    //  ==========================================================================================

    private void checkPermissionsAndStart() {
        // Both coarse location and overlay permission must be granted. If either is missing, the
        // intro screen opens and nothing is registered or started.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            openIntro();

        } else if (!hasOverlayPermission()) {
            openIntro();

        } else {
            // Only with both permissions do the in-app receivers start and the first-launch
            // services run.
            registerAirPodsReceiver();
            registerBluetoothReceiver();

            startServicesOnFirstLaunch();
        }
    }

    /**
     * Reached from the install listener and from the onResume check. Without an update manager
     * there is no update to complete.
     */
    private void onUpdateDownloaded() {
        if (appUpdateManager == null) {
            return;
        }

        showUpdateSnackbar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results that carry extras are handled here. Everything else goes to the
        // superclass.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // Request code 4 is the one startUpdateFlow passes for the update flow.
            if (requestCode == 4) {
                super.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 3) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }

                boolean updateItem = (boolean) bundle.get("EXTRA_ITEM_UPDATED");
                EarphoneDevice item = (EarphoneDevice) bundle.get("EXTRA_ITEM");
                if ((item != null) && (updateItem)) {
                    // The returned record replaces the map entry for its address. It is disabled,
                    // its readings and connection state are cleared, and it is saved.
                    devices.remove(item.getAddress());
                    item.setEnabled(false);
                    item.setCharging(false);
                    item.setBatteryLevels(-1, -1, -1);
                    item.setChargingFlags(false, false, false);
                    item.setConnected(false);
                    devices.put(item.getAddress(), item);
                    deviceDatabase.updateDevice(item);
                    // The full rebuild keeps only enabled records, so this device drops out of the
                    // list. refreshDevices(true) turns it back on while it is still paired.
                    updateDeviceList(true, item);
                }

                // An interstitial, when one was prepared, follows every OK return from device
                // settings that carries extras.
                if (interstitialAd != null) {
                    interstitialAd.show();
                }

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps depend on their order. The layout comes first for findViewById, the devices
        // map before refreshDevices fills it, and refreshDevices before updateDeviceList uses the
        // fragment.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Starts crash reporting before the remaining setup.
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

        // Initializes the ads SDK with the app ID before any ad helper is created.
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // Must exist before requestConsent, whose callback writes into it.
        adConsentHelper = new AdConsentHelper(this);
        deviceDatabase = new DeviceDatabase(this);

        // init billing library
        setupBilling();

        // The view pager must be set up before the navigation listener is attached, because
        // onNavigationItemSelected(MenuItem) calls viewPager directly.
        setupViewPager();

        BottomNavigationView nv = findViewById(R.id.navigation);
        nv.setOnNavigationItemSelectedListener(this);

        // refreshDevices writes into this map, so it has to exist first.
        devices = new HashMap<>();
        // False only adds newly paired devices. It does not re-enable or rename existing records,
        // unlike the Refresh menu action.
        refreshDevices(false);
        updateDeviceList(true, null);

        // The service-disabled check at the end of onCreate replaces this notice if the service
        // preference is off.
        checkBatteryOptimization();

        requestConsent(); // get ad consent

        setupInAppUpdate(); // in-app update

        loadInterstitialAd(); // ad interstitial

        checkServiceEnabled();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * アプリ終了（ActivityがFinish状態になった時）
     */
    @Override
    public void onDestroy() {
        // Open windows are dismissed before the activity goes away, so they are not leaked.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }

        if (policyDialog != null && policyDialog.isShowing()) {
            policyDialog.dismiss();
        }

        if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
            bluetoothDialog.dismiss();
        }

        // unregisterReceiver throws for a receiver that was never registered. The null checks skip
        // receivers that checkPermissionsAndStart did not set up.
        if (airPodsReceiver != null) {
            unregisterReceiver(airPodsReceiver);
        }

        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }

        // Removes the install listener in case INSTALLED was never reached.
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bluetooth_settings:
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    // Opens the system Bluetooth settings. A missing screen is caught.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.action_refresh:
                // True re-enables every record that is still paired and syncs its name before the
                // list is rebuilt.
                refreshDevices(true);
                updateDeviceList(true, null);
                return true;
            case R.id.action_help:
                openHelp();
                return true;
            case android.R.id.home:
                // The home/up action closes this activity.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Runs every check again on each return to the screen. Receivers, dialogs and notices are
        // each guarded against duplicates.
        super.onResume();

        checkPermissionsAndStart();
        // Runs before the battery and unsupported-device checks. When the service is off, its
        // notice wins, because those two give way to a shown notice.
        checkServiceEnabled();
        checkBatteryOptimization();

        checkBluetoothEnabled();

        // Asks for consent again on each resume, which is why showConsentDialog checks for an open
        // dialog.
        requestConsent(); // get ad consent

        // Runs the rate dialog logic on every resume.
        showRateDialog();

        checkAirPodsSupport();

        if (appUpdateManager != null) {
            appUpdateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                        @Override
                        public void onSuccess(AppUpdateInfo appUpdateInfo) {
                            // Shows the install prompt again if an update finished downloading
                            // while the screen was away.
                            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                onUpdateDownloaded();
                            }
                        }
                    });
        }
    }

    private void checkBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // A null adapter means the device has no Bluetooth, so there is nothing to check.
        if (adapter == null) {
            return;
        }

        if (!adapter.isEnabled()) { // turn off
            // No second dialog while one is already open.
            if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
                return;
            }

            // Gives way to the consent dialog so two dialogs do not stack.
            if (policyDialog != null && policyDialog.isShowing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setTitle(R.string.bluetooth_setting_error);
            builder.setMessage(R.string.bluetooth_setting_error_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        // The settings screen opens in a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            bluetoothDialog = builder.create();
            if (!MainActivity.this.isFinishing()) {
                // The dialog is shown only while the activity is not finishing.
                bluetoothDialog.show();
            }
        }
    }

    private void queryPurchaseHistory() {
        if (billingClient == null) {
            return;
        }

        final NoAdsStore store = new NoAdsStore(MainActivity.this);
        // The flag is cleared before the query. It ends up true only if the history lists a
        // product NoAdsStore knows, so a failed query leaves it false.
        store.setPurchased(false);
        billingClient.queryPurchaseHistoryAsync("inapp",
                new com.android.billingclient.api.PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(com.android.billingclient.api.BillingResult responseCode, List<com.android.billingclient.api.PurchaseHistoryRecord> purchasesList) {
                        if (responseCode.getResponseCode() == 0 && purchasesList != null) {
                            for (com.android.billingclient.api.PurchaseHistoryRecord purchase : purchasesList) {
                                // The first matching record sets the flag and rebuilds the list.
                                // The loop stops there, so several matches cause only one rebuild.
                                if (store.hasSku(purchase.getSku())) {
                                    Log.d(TAG, "onPurchaseHistoryResponse(): response " + purchase.getSku());
                                    store.setPurchased(true);
                                    updateDeviceList(true, null);
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    private void setupInAppUpdate() {
        // Creates the update manager and registers the install listener. It then asks once whether
        // an update is available.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // The install listener is registered here and removed again once the status reaches
        // INSTALLED, or when the activity is destroyed.
        appUpdateManager.registerListener(installStateListener);

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        if (appUpdateInfo != null &&
                                appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            // A flexible update is preferred. An immediate update is used only
                            // when flexible is not allowed. If neither is allowed, nothing starts.
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                startUpdateFlow(appUpdateInfo, AppUpdateType.FLEXIBLE);

                            } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                startUpdateFlow(appUpdateInfo, AppUpdateType.IMMEDIATE);
                            }
                        }
                    }
                });
    }

    private void checkServiceEnabled() {
        // The service preference defaults to enabled. Only an explicit false shows the notice.
        boolean enabled = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_pref_enable_service", true);
        if (enabled) {
            return;
        }

        // Replaces any notice on screen, so this one takes priority over the battery and
        // unsupported-device notices.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(findViewById(R.id.container),
                getString(R.string.bluetooth_battery_service_is_disabled), Snackbar.LENGTH_INDEFINITE);
        // The action does nothing beyond the dismissal that tapping a snackbar action causes.
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        TextView text = snackbar.getView()
                .findViewById(R.id.snackbar_text);
        if (text != null) {
            text.setTextColor(Color.WHITE);
            text.setMaxLines(5);
        }
        snackbar.show();
    }

    private void checkAirPodsSupport() {
        // Gives way to any notice already shown or queued.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            return;
        }

        // Shows nothing when AirPodsService reports support.
        if (AirPodsService.isSupported(this)) {
            return;
        }

        snackbar = Snackbar.make(findViewById(R.id.container),
                getString(R.string.not_supported_airpods), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        TextView text = snackbar.getView()
                .findViewById(R.id.snackbar_text);
        if (text != null) {
            text.setTextColor(Color.WHITE);
            // This message is allowed up to seven lines, while the other notices allow five.
            text.setMaxLines(7);
        }
        snackbar.show();
    }

    public boolean hasOverlayPermission() {
        // Below API 23 overlay permission is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each navigation item maps to a page. setCurrentItem then triggers onPageSelected, which
        // updates the checked state.
        switch (item.getItemId()) {
            case R.id.navigation_home:
                viewPager.setCurrentItem(0);
                break;
            case R.id.navigation_volume_key:
                viewPager.setCurrentItem(1);
                break;
            case R.id.navigation_advance:
                viewPager.setCurrentItem(2);
                break;
        }
        // Returns true for every item, including unknown IDs, which leave the page unchanged.
        return true;
    }

    public void openDeviceSettings(final EarphoneDevice item) {
        Intent intent = new Intent(MainActivity.this, DeviceSettingsActivity.class);
        intent.putExtra("ITEM", item);
        // Request code 3 routes the result to the device-update branch of onActivityResult.
        startActivityForResult(intent, 3);
    }

    public void launchBillingFlow(int index) {
        // Does nothing until billing is ready and product details have arrived.
        if (!billingReady || skuDetails == null || billingClient == null) {
            return;
        }

        // The index must be inside skuDetails. For example, with 2 entries index 2 fails the check
        // because 2 < 3.
        if (skuDetails.size() < index + 1) {
            return;
        }

        com.android.billingclient.api.BillingFlowParams.Builder builder = com.android.billingclient.api.BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails.get(index));
        com.android.billingclient.api.BillingFlowParams billingFlowParams = builder.build();
        // Only the launch result is logged here. The purchase outcome arrives later through
        // onPurchasesUpdated.
        com.android.billingclient.api.BillingResult responseCode = billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);

        Log.d(TAG, "launchBillingFlow() response code = " + String.valueOf(responseCode.getResponseCode()));
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        NoAdsStore store = new NoAdsStore(this);
        // Code 0 (OK) with a purchase list passes each purchase to handlePurchase.
        if (billingResult.getResponseCode() == 0 &&
                purchases != null) {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

        } else if (billingResult.getResponseCode() == 1) {
            // Code 1 is the library's USER_CANCELED. The no-ads flag is cleared only when a listed
            // purchase belongs to NoAdsStore.
            Log.d(TAG, "onPurchasesUpdated() response = USER_CANCELED");
            if (purchases != null) {
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    if (store.hasSku(purchase.getSku())) {
                        store.setPurchased(false);
                    }
                }
            }

        } else {
            // Any other response code clears the no-ads flag.
            store.setPurchased(false);
            Log.e(TAG, "onPurchasesUpdated() response = " + billingResult.getResponseCode());
        }
    }

    private void handlePurchase(com.android.billingclient.api.Purchase purchase) {
        final NoAdsStore store = new NoAdsStore(MainActivity.this);
        // Purchases of products NoAdsStore does not know are ignored.
        if (!store.hasSku(purchase.getSku())) {
            return;
        }

        // State 1 is the library's PURCHASED value. Any other state, such as pending, is only
        // logged.
        if (purchase.getPurchaseState() == 1) {
            // The billing library refunds purchases that are never acknowledged, so a new purchase
            // is acknowledged before the flag is set.
            if (!purchase.isAcknowledged()) {
                Log.d(TAG, "handlePurchase(): not isAcknowledged");
                com.android.billingclient.api.AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                        com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                com.android.billingclient.api.AcknowledgePurchaseParams params = acknowledgePurchaseParams.build();
                com.android.billingclient.api.AcknowledgePurchaseResponseListener listener = new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
                        // The no-ads flag is set and the list rebuilt only after the acknowledge
                        // call answers.
                        store.setPurchased(true);
                        updateDeviceList(true, null);
                        Log.d(TAG, "onAcknowledgePurchaseResponse(): Purchase acknowledged");
                    }
                };
                billingClient.acknowledgePurchase(params, listener);

            } else {
                // A purchase that is already acknowledged sets the flag at once.
                store.setPurchased(true);
                updateDeviceList(true, null);
                Log.d(TAG, "handlePurchase(): isAcknowledged");
            }
        } else {
            Log.e(TAG, "handlePurchase() status = " + purchase.getPurchaseState());
        }
    }

    private void startUpdateFlow(AppUpdateInfo info, int updateType) {
        if (appUpdateManager == null) {
            return;
        }

        try {
            // Request code 4 makes the flow's result arrive in onActivityResult, which passes it
            // to the superclass.
            appUpdateManager.startUpdateFlowForResult(
                    info,
                    updateType,
                    MainActivity.this, 4);

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * デバイス一覧を最新化する。
     *
     * @param enabledDevice true の場合、登録済みデバイスの名前と有効状態も更新する
     */
    private void refreshDevices(boolean enabledDevice) {
        // The same fragment instance is kept across refreshes, and MainPagerAdapter hands it out
        // as page 0. After a recreation the pager keeps the restored one, so that one is taken.
        if (deviceListFragment == null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof DeviceListFragment) deviceListFragment = (DeviceListFragment) f;
            }
        }
        // When no restored fragment exists, a new instance is created and kept for every later
        // refresh.
        if (deviceListFragment == null) {
            deviceListFragment = DeviceListFragment.newInstance();
        }

        // Database records replace map entries for the same address. This resets readings that
        // receivers stored only in the map.
        List<EarphoneDevice> list = deviceDatabase.loadDevices();
        for (int i = 0; i < list.size(); i++) {
            EarphoneDevice item = list.get(i);
            boolean charging;
            // updateDeviceInfo stores its air argument in the connected flag, so this picks which
            // service to ask. The answer is stored in the charging field.
            if (item.isConnected()) { // Airpodsは「AirPodsService」で確認する。
                charging = AirPodsService.isDeviceConnected(item.getAddress());
            } else {
                charging = BluetoothService.isDeviceConnected(item.getAddress());
            }
            item.setCharging(charging);
            devices.put(item.getAddress(), item);
        }

        Set<BluetoothDevice> deviceList = BluetoothUtils.getPairedDevices(this);
        // If the paired-device set is unavailable, only the database records are loaded.
        if (deviceList == null) {
            return;
        }
        for (BluetoothDevice device : deviceList) {
            // A newly paired address becomes an enabled record with no readings and timestamp -1.
            // It is added to both the map and the database.
            if (!devices.containsKey(device.getAddress())) {
                EarphoneDevice item = new EarphoneDevice(device.getName(), device.getAddress());
                item.setEnabled(true);
                item.setConnected(false);
                item.setCharging(false);
                item.setBatteryLevels(-1, -1, -1);
                item.setChargingFlags(false, false, false);
                item.setTimestamp(-1L);
                devices.put(device.getAddress(), item);
                deviceDatabase.insertDevice(item);

            } else {
                // update except "new" device.
                if (enabledDevice) {
                    if (!devices.containsKey(device.getAddress())) {
                        continue;
                    }
                    EarphoneDevice item = devices.get(device.getAddress());
                    boolean changed = false;
                    if (item == null) {
                        continue;

                    } else {
                        // A disabled record counts as changed, so it is re-enabled below.
                        if (!item.isEnabled()) {
                            changed = true;
                        }
                        try {
                            // A name that differs from the paired device's current name is copied
                            // over.
                            if (!item.getName().equals(device.getName())) {
                                item.setName(device.getName());
                                changed = true;
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            // A null stored name throws here. It is replaced with an empty string
                            // and saved.
                            item.setName("");
                            changed = true;
                        }
                        // Only changed records are written back, which avoids a database update
                        // for every paired device on each refresh.
                        if (changed) {
                            item.setEnabled(true);
                            deviceDatabase.updateDevice(item);
                            devices.put(device.getAddress(), item);
                        }
                    }
                }
            }
        }
    }

    /**
     * RecyclrViewを更新する。
     *
     * @param all true の場合、デバイス全てを更新する。<br>
     *            false の場合、引数の１つのみを更新する。
     * @param item 更新するアイテム
     */
    private void updateDeviceList(boolean all, EarphoneDevice item) {
        if (!all) {
            // The single-record path updates just that row in the fragment.
            deviceListFragment.updateDevice(item, false);
            return;
        }

        ArrayList<EarphoneDevice> list = new ArrayList<>();
        // Only enabled records are listed. HashMap iteration order is unspecified, so rows do not
        // follow pairing or insertion order.
        for (Map.Entry<String, EarphoneDevice> entry : devices.entrySet()) {
            if (entry.getValue().isEnabled()) {
                list.add(entry.getValue());
            }
        }

        AdConsentHelper helper = new AdConsentHelper(MainActivity.this);
        AdConsentState consentState = helper.getConsentState();
        // With consent state NOT_NEED the list holds only devices, with no ad rows.
        if (consentState == AdConsentState.NOT_NEED) {
            deviceListFragment.setDevices(list);

        } else {
            ArrayList<EarphoneDevice> adapterList = new ArrayList<>();
            for (int i = 0, size = list.size(); i < size; i++) {
                // A placeholder goes before positions 1, 17, 33 and so on. For example, three
                // devices d0, d1, d2 become d0, placeholder, d1, d2.
                if (i % 16 == 1) {
                    adapterList.add(new EarphoneDevice("B_DUMMY_FOR_SHOW_ADS", ""));
                }
                adapterList.add(list.get(i));
            }

            // A single device gets a placeholder appended after it. An empty device list stays
            // empty.
            if (adapterList.size() == 1) {
                adapterList.add(new EarphoneDevice("B_DUMMY_FOR_SHOW_ADS", ""));
            }

            deviceListFragment.setDevices(adapterList);
        }
    }

    /**
     * FragmentPagerAdapter asks getItem only when its fragment manager has no fragment for a
     * position. That is why refreshDevices adopts a restored DeviceListFragment.
     */
    private class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public MainPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment item;
            switch (position) {
                case 0:
                    // Returns the shared list fragment, so updateDeviceList reaches the same
                    // instance the pager shows.
                    item = deviceListFragment;
                    break;
                case 1:
                    item = new VolumeKeyPreferenceFragment();
                    break;
                default:
                    item = new AppPreferenceFragment();
                    break;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Three pages, matching the 0 to 2 range checked in onPageSelected.
            return 3;
        }
    }

    /**
     * AirPodsのバッテリー残量のブロードキャストを受信して、内容を
     * リストを更新する。
     */
    protected class AirPodsInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            int left;
            int right;
            int cs;
            boolean cl;
            boolean cr;
            boolean cc;
            boolean connect;
            String name;
            String addr;

            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Only the battery action carries readings. Bundle.getInt returns 0 for a missing key.
            if (action.equals("AIR_PODS_BATTERY_INFO")) {
                connect = bundle.getBoolean("StatusConnect");
                name = bundle.getString("Name");
                addr = bundle.getString("Address");
                left = bundle.getInt("StatusLeftBatteryLevel");
                right = bundle.getInt("StatusRightBatteryLevel");
                cs = bundle.getInt("StatusCaseBatteryLevel");
                cl = bundle.getBoolean("StatusLeftBatteryCharging");
                cr = bundle.getBoolean("StatusRightBatteryCharging");
                cc = bundle.getBoolean("StatusCaseBatteryCharging");

            } else {
                connect = bundle.getBoolean("StatusConnect");
                name = bundle.getString("Name");
                addr = bundle.getString("Address");
                // For connectivity broadcasts, -1 and false mean no reading.
                left = -1;
                right = -1;
                cs = -1;
                cl = false;
                cr = false;
                cc = false;
            }
            Log.v(TAG, "AirPods1/2 Info"
                    + "\nName = " + name
                    + "\naddress = " + addr
                    + "\nconnect = " + connect
                    + "\nleft = " + left
                    + "\nright = " + right
                    + "\ncase = " + cs
                    + "\ncharge left = " + cl
                    + "\ncharge right = " + cr
                    + "\ncharge case = " + cc);
            // Passes air as true, which updateDeviceInfo stores in the connected flag that
            // refreshDevices later relies on.
            updateDeviceInfo(connect, name, addr, true, left, right, cs, cl, cr, cc); // UI 更新
        }
    }

    /**
     * Bluetoothのバッテリー情報Receiver
     */
    protected class BluetoothInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            int level;
            boolean charge;
            boolean connect;
            String name;
            String addr;

            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("BLUETOOTH_BATTERY_INFO")) {
                connect = bundle.getBoolean("StatusConnect");
                name = bundle.getString("Name");
                addr = bundle.getString("Address");
                // A single level is read from the left-battery keys and passed on as the left
                // value.
                level = bundle.getInt("StatusLeftBatteryLevel");
                charge = bundle.getBoolean("StatusLeftBatteryCharging");

            } else {
                connect = bundle.getBoolean("StatusConnect");
                name = bundle.getString("Name");
                addr = bundle.getString("Address");
                level = -1;
                charge = false;
            }
            Log.v(TAG, "Bluetooth Info"
                    + "\nName = " + name
                    + "\naddress = " + addr
                    + "\nconnect = " + connect
                    + "\nlevel = " + level
                    + "\ncharge = " + charge);
            // Right and case levels are -1 and air is false, marking the record as fed by the
            // Bluetooth receiver.
            updateDeviceInfo(connect, name, addr, false, level, -1, -1, charge, false, false); // UI 更新
        }
    }

    /**
     * Bluetooth デバイス情報を更新する。
     *
     * @param connect 接続状態
     * @param name    デバイス名
     * @param addr    Bluetoothアドレス
     * @param air     AirPods 情報かどうか
     * @param left    左側バッテリー残量
     * @param right   右側バッテリー残量
     * @param cs      充電ケースバッテリー残量
     * @param cl      左側充電状態
     * @param cr      右側充電状態
     * @param cc      充電ケース充電状態
     */
    private void updateDeviceInfo(boolean connect, String name, String addr, boolean air,
                                  int left, int right, int cs,
                                  boolean cl, boolean cr, boolean cc) {
        // Broadcasts without an address cannot be matched to a record and are dropped.
        if (addr == null) {
            return;
        }

        EarphoneDevice item;
        if (!devices.containsKey(addr)) {
            // An unknown address creates a record in the map only. It is not written to the
            // database.
            item = new EarphoneDevice(name, addr);

        } else {
            item = devices.get(addr);
        }

        if (item == null) {
            return;
        }

        item.setConnected(air); // AirPods/Bluetooth の情報は　air で区別
        item.setCharging(connect); // charging に接続状態を保存
        item.setBatteryLevels(left, right, cs);
        item.setChargingFlags(cl, cr, cc);
        // Records the time of this update in milliseconds.
        item.setTimestamp(System.currentTimeMillis());
        devices.put(addr, item);

        if (item.isEnabled()) { // Listを更新
            // Disabled records change only in the map. Enabled ones are pushed to the fragment one
            // row at a time.
            updateDeviceList(false, item);
        }
    }
}
