/*
 * Shows one earphone device as a bottom sheet. newInstance stores the device in the arguments
 * under "ITEM", onCreate reads it back, and setupDialog inflates the layout and fills in the name,
 * battery texts and icons. setupDialog also paints an optional saved background image and adds a
 * banner ad. The sheet's callback and the back key both close the sheet by moving it to the hidden
 * state, which dismisses the fragment. The banner from setupAds is paused, resumed and destroyed
 * along with the fragment, and the dismiss listener is notified in both onCancel and onDestroy.
 */
package com.velterix.bluetoothearphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.velterix.bluetooth.earphonf.R;

import java.io.FileInputStream;
import java.io.IOException;

import app.ads.AdConsentHelper;
import app.ads.AdConsentState;
import lib.common.ads.BannerAd;

public class DeviceInfoDialog extends BottomSheetDialogFragment {
    private static final String TAG = DeviceInfoDialog.class.getSimpleName();

    /**
     * Read from the "ITEM" argument in onCreate; setupDialog uses it without a null check, so the
     * dialog has to be built through newInstance or be given that argument.
     */
    private EarphoneDevice device;
    private DismissCallback dismissListener;
    /**
     * Set only when the sheet's parent uses a BottomSheetBehavior; the back-key handler checks it
     * for null before hiding the sheet.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Both dragging the sheet away and the back key end here through STATE_HIDDEN;
     * dismissAllowingStateLoss lets this run even after the instance state has been saved.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
    };
    /**
     * Null until setupAds creates it, which does not happen when consent is NOT_NEED or WARNING or
     * the ad area is missing; each lifecycle call checks it for null first.
     */
    private BannerAd adView;

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is reported here right away; onDestroy notifies the same listener again when
        // the fragment is destroyed.
        if (dismissListener != null) dismissListener.onDismiss();
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            // The key must match the one written by newInstance; when there are no arguments only
            // an error is logged and device stays null.
            device = (EarphoneDevice)arg.getSerializable("ITEM");
        } else {
            Log.e(TAG, "mItem is null!!");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dismissListener != null) dismissListener.onDismiss();

        if (adView != null) adView.destroy();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // Caps the sheet width at 1280 px: a 1440 px wide screen gives 1280, and a 1080 px
            // screen keeps 1080. The height fills the parent.
            int width = outMetrics.widthPixels < 1280 ? outMetrics.widthPixels : 1280;
            // getActivity or getDialog can return null at this point; the catch turns such a
            // failure into a logged stack trace instead of a crash.
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (adView != null) adView.resume();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.dialog_device_info, null);
        dialog.setContentView(contentView);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                // The back key is consumed and turned into hiding the sheet, so closing goes
                // through bottomSheetCallback and dismissAllowingStateLoss.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (null != bottomSheetBehavior) bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    return true;
                }
                return false;
            }
        });

        // Without a context neither the preferences nor the image file can be read, so the rest of
        // the setup is skipped, ads included.
        if (getContext() == null) return;

        // The parent of the inflated view is the sheet container, and its CoordinatorLayout params
        // carry the behavior; this only works after setContentView has attached the view.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            bottomSheetBehavior = (BottomSheetBehavior) behavior;
            bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
            bottomSheetBehavior.setPeekHeight(1024);
        }

        ImageView settings_imageView = contentView.findViewById(R.id.settings);
        settings_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then opens the main screen with whatever context the fragment
                // still returns; startMainActivity does nothing if that context is null.
                dismissAllowingStateLoss();
                startMainActivity(getContext());
            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The background image is applied only when this preference is on and the window exists.
        // If the file cannot be opened, drawable stays null and the default background remains.
        if (sp.getBoolean("key_pref_checkbox_enable_widget_background_image", false)) {
            Window window = dialog.getWindow();
            Drawable drawable = null;
            if (window != null) {
                // Reads from the app's private files directory; try-with-resources closes the
                // stream whether or not decoding succeeds.
                try (FileInputStream inputStream = getContext().openFileInput("widget_background.png")) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    drawable = new BitmapDrawable(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (drawable != null) {
                    // design_bottom_sheet is the Material sheet container inside the dialog
                    // window, so the image covers the whole sheet and not just the inflated
                    // content.
                    View bottomSheet = window.findViewById(R.id.design_bottom_sheet);
                    bottomSheet.setBackground(drawable);
                }
            }
        }

        TextView name_textView = contentView.findViewById(R.id.tv_title);
        name_textView.setText(device.getName());

        // Slots 0, 1 and 2 hold the left, right and case levels, and -1 means no value.
        int[] batteryLevels = device.getBatteryLevels();
        // Matches a connected device that reports only the right slot, for example levels {-1, 80,
        // -1}. In that case 80% is shown for both earbuds and the case row is hidden.
        boolean isBatteryServiceUnsupported = device.isConnected() && (batteryLevels[0] == -1) && (batteryLevels[1] != -1) && (batteryLevels[2] == -1);

        // There are three layouts. A connected device with normal data shows each slot separately
        // and blanks any -1. The right-slot-only case copies slot 1 to both sides. A disconnected
        // device copies slot 0 to both sides and hides the case.
        if (device.isConnected() && !isBatteryServiceUnsupported) {
            TextView tv_left = contentView.findViewById(R.id.tv_battery_level_left);
            tv_left.setText(batteryLevels[0] != -1 ? (batteryLevels[0] + "%") : "");
            TextView tv_right = contentView.findViewById(R.id.tv_battery_level_right);
            tv_right.setText(batteryLevels[1] != -1 ? (batteryLevels[1] + "%") : "");
            TextView tv_case = contentView.findViewById(R.id.tv_battery_level_case);
            tv_case.setText(batteryLevels[2] != -1 ? (batteryLevels[2] + "%") : "");
        } else if (isBatteryServiceUnsupported) {
            TextView tv_left = contentView.findViewById(R.id.tv_battery_level_left);
            String battery_level = batteryLevels[1] != -1 ? (batteryLevels[1] + "%") : "";
            tv_left.setText(battery_level);
            TextView tv_right = contentView.findViewById(R.id.tv_battery_level_right);
            tv_right.setText(battery_level);
            TextView tv_case = contentView.findViewById(R.id.tv_battery_level_case);
            tv_case.setVisibility(View.GONE);
        } else {
            TextView tv_left = contentView.findViewById(R.id.tv_battery_level_left);
            String battery_level = batteryLevels[0] != -1 ? (batteryLevels[0] + "%") : "";
            tv_left.setText(battery_level);
            TextView tv_right = contentView.findViewById(R.id.tv_battery_level_right);
            tv_right.setText(battery_level);
            TextView tv_case = contentView.findViewById(R.id.tv_battery_level_case);
            tv_case.setVisibility(View.GONE);
        }

        // Rows are indexed by level / 10 and columns by charging state (0 not charging, 1
        // charging); neighbouring rows may share the same icon.
        int[][] batteryImage = {
                {R.drawable.ic_battery_20_36dp, R.drawable.ic_battery_charging_20_36dp},
                {R.drawable.ic_battery_30_36dp, R.drawable.ic_battery_charging_30_36dp},
                {R.drawable.ic_battery_30_36dp, R.drawable.ic_battery_charging_30_36dp},
                {R.drawable.ic_battery_50_36dp, R.drawable.ic_battery_charging_50_36dp},
                {R.drawable.ic_battery_50_36dp, R.drawable.ic_battery_charging_50_36dp},
                {R.drawable.ic_battery_60_36dp, R.drawable.ic_battery_charging_60_36dp},
                {R.drawable.ic_battery_60_36dp, R.drawable.ic_battery_charging_60_36dp},
                {R.drawable.ic_battery_80_36dp, R.drawable.ic_battery_charging_80_36dp},
                {R.drawable.ic_battery_90_36dp, R.drawable.ic_battery_charging_90_36dp},
                {R.drawable.ic_battery_full_36dp, R.drawable.ic_battery_charging_full_36dp},
        };

        if (device.isConnected() && !isBatteryServiceUnsupported) {
            int[] imageId = {R.id.iv_battery_level_left, R.id.iv_battery_level_right, R.id.iv_battery_level_case};
            for (int i = 0; i < 3; i++) {
                // A level from 0 to 99 picks row level / 10, and 100 or more is clamped to row 9:
                // 45 gives row 4, 100 gives row 9. A negative level shows the unknown icon. The
                // charging column needs both the device-wide flag and that slot's own flag.
                int drawableId = batteryLevels[i] >= 0 ?
                        batteryImage[
                                ((batteryLevels[i] / 10) >= 10 ? 9 : (batteryLevels[i] / 10))
                        ][
                                (this.device.isCharging() && this.device.getChargingFlags()[i]) ? 1 : 0
                        ] :
                        R.drawable.ic_battery_unknown_36dp;

                ImageView imageView = contentView.findViewById(imageId[i]);
                imageView.setImageResource(drawableId);
            }
        } else if (isBatteryServiceUnsupported) {
            // Same lookup for slot 1 alone. The result is used for both earbud icons, while the
            // case icon and the case picture are hidden.
            int drawableId = batteryLevels[1] >= 0 ?
                    batteryImage[
                            ((batteryLevels[1] / 10) >= 10 ? 9 : (batteryLevels[1] / 10))
                            ][
                            (this.device.isCharging() && this.device.getChargingFlags()[1]) ? 1 : 0
                            ] :
                    R.drawable.ic_battery_unknown_36dp;
            ImageView imageView_left = contentView.findViewById(R.id.iv_battery_level_left);
            imageView_left.setImageResource(drawableId);
            ImageView imageView_right = contentView.findViewById(R.id.iv_battery_level_right);
            imageView_right.setImageResource(drawableId);
            ImageView imageView_case = contentView.findViewById(R.id.iv_battery_level_case);
            imageView_case.setVisibility(View.GONE);
            ImageView caseImageView = contentView.findViewById(R.id.earphone_case);
            caseImageView.setVisibility(View.GONE);
        } else {
            // Same lookup for slot 0, used when the device is not connected.
            int drawableId = batteryLevels[0] >= 0 ?
                    batteryImage[
                            ((batteryLevels[0] / 10) >= 10 ? 9 : (batteryLevels[0] / 10))
                            ][
                            (this.device.isCharging() && this.device.getChargingFlags()[0]) ? 1 : 0
                            ] :
                    R.drawable.ic_battery_unknown_36dp;
            ImageView imageView_left = contentView.findViewById(R.id.iv_battery_level_left);
            imageView_left.setImageResource(drawableId);
            ImageView imageView_right = contentView.findViewById(R.id.iv_battery_level_right);
            imageView_right.setImageResource(drawableId);
            ImageView imageView_case = contentView.findViewById(R.id.iv_battery_level_case);
            imageView_case.setVisibility(View.GONE);
            ImageView caseImageView = contentView.findViewById(R.id.earphone_case);
            caseImageView.setVisibility(View.GONE);
        }

        // Skipped when the earlier context check returned.
        setupAds(contentView);
    }

    /**
     * Puts the device into the arguments under "ITEM"; arguments survive fragment recreation, so
     * onCreate can read the device again after a configuration change.
     */
    public static DeviceInfoDialog newInstance(EarphoneDevice device) {
        DeviceInfoDialog dialog = new DeviceInfoDialog();
        Bundle args = new Bundle();
        args.putSerializable("ITEM", device);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Receives onDismiss from both onCancel and onDestroy; it may be left null.
     */
    public void setDismissListener(DismissCallback listener) {
        this.dismissListener = listener;
    }

    private void startMainActivity(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK allows startActivity to work from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setupAds(View parentView) {
        AdConsentState consentState = new AdConsentHelper(getContext()).getConsentState();
        // NOT_NEED returns before any view lookup, and WARNING returns after it; only the other
        // consent states create and load the banner.
        if (consentState == AdConsentState.NOT_NEED) return;

        LinearLayout layout = parentView.findViewById(R.id.linearLayout_ads_area);
        if (layout == null) return;

        if (consentState == AdConsentState.WARNING) return;

        // Kept in adView so that onPause, onResume and onDestroy can forward to the banner.
        adView = new BannerAd(getContext(), getString(R.string.admob_banner_id), getAdSize());
        layout.addView(adView.getView());
        adView.load();
    }

    /**
     * Converts the screen width from pixels to dp for an anchored adaptive banner: 1080 px at
     * density 2.625 gives 411 dp. Without an activity it falls back to the standard banner size.
     */
    private AdSize getAdSize() {
        Activity activity = getActivity();
        if (activity == null) return AdSize.BANNER;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // The cast truncates, so 411.43 becomes 411.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * ダイアログの表示を終了したいとき
     */
    public interface DismissCallback {
        void onDismiss();
    }
}
