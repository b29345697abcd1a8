package com.velterix.bluetoothearphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlidePolicy;
import com.velterix.bluetooth.earphonf.R;

/**
 * One intro slide built from newInstance arguments. The permission argument picks its rule:
 * "overlay_app" needs draw-over-apps, ACCESS_COARSE_LOCATION needs that grant, and "help" needs
 * HelpActivity opened. Null or any other value never blocks the next slide.
 */
public class PermissionSlideFragment extends Fragment implements ISlidePolicy {
    public interface SlideCallback {
    }

    private Context context;
    private Activity activity;
    private int layoutResId;
    private String title;
    private String description;
    private int imageResId;
    private String buttonText;
    private String permission;
    private boolean helpShown;

    private View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Below API 23 the button does nothing, matching isOverlayGranted, which treats the
            // overlay as granted there.
            if (permission != null && permission.equals("overlay_app") &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getApplicationContext().getPackageName()));
                // Request code 2 is matched in onActivityResult. The settings screen returns no
                // useful result, so the grant is checked again there.
                startActivityForResult(intent, 2);
            }
        }
    };

    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (permission != null &&
                    permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    !isLocationGranted()) {
                // Request code 1 is matched in onRequestPermissionsResult.
                requestPermissions(new String[]{permission}, 1);
            }
        }
    };

    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (permission != null && permission.equals("help")) {
                Intent intent = new Intent(getContext(), HelpActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Counts as done as soon as HelpActivity is started, not when the user comes back.
                helpShown = true;
                // The step is done, so the Done button that onSlideChanged disabled works again.
                if (activity != null) {
                    ((AppIntroActivity) activity).unlockNextPage();
                }
            }
        }
    };

    /**
     * Values travel in the argument bundle so they survive fragment recreation. The keys must
     * match those read in onCreate.
     */
    public static PermissionSlideFragment newInstance(int layoutResId,
                                                      String title,
                                                      String description,
                                                      int imageResId,
                                                      String buttonText,
                                                      String permission) {
        PermissionSlideFragment slide = new PermissionSlideFragment();

        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("imageResId", imageResId);
        args.putString("buttonText", buttonText);
        args.putString("permission", permission);
        slide.setArguments(args);

        return slide;
    }

    @Override
    public boolean isPolicyRespected() {
        // Only allows the user to go to the next slide once this slide's requirement is met
        if (permission == null) {
            return true;
        }
        // Unknown permission strings fall through to the default and never block.
        switch (permission) {
            case "overlay_app":
                return isOverlayGranted();
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return isLocationGranted();
            case "help":
                return helpShown;
            default:
                return true;
        }
    }

    /**
     * Called when user illegally requests the next slide.
     */
    @Override
    public void onUserIllegallyRequestedNextPage() {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (isOverlayGranted()) {
                // The view may already be gone when the result arrives.
                if (getView() != null) {
                    Button button = getView().findViewById(R.id.button);
                    button.setEnabled(false);
                    button.setText(R.string.done_setting);
                }
                // The host must be AppIntroActivity, or this cast throws.
                if (activity != null) {
                    ((AppIntroActivity) activity).unlockNextPage();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = getActivity();
        // Reset on every onCreate, so after recreation the help screen must be opened again.
        helpShown = false;

        // An absent key leaves its field at the default: 0 for resource ids, null for strings.
        if (getArguments() != null) {
            if (getArguments().containsKey("layoutResId")) {
                layoutResId = getArguments().getInt("layoutResId");
            }
            if (getArguments().containsKey("title")) {
                title = getArguments().getString("title");
            }
            if (getArguments().containsKey("description")) {
                description = getArguments().getString("description");
            }
            if (getArguments().containsKey("imageResId")) {
                imageResId = getArguments().getInt("imageResId");
            }
            if (getArguments().containsKey("buttonText")) {
                buttonText = getArguments().getString("buttonText");
            }
            if (getArguments().containsKey("permission")) {
                permission = getArguments().getString("permission");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain title, description, image and button views, or the lookups below
        // fail.
        View view = inflater.inflate(layoutResId, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.description)).setText(description);
        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(imageResId);
        Button button = view.findViewById(R.id.button);
        // With no button text the button is hidden and no listener is attached.
        if (buttonText != null) {
            button.setText(buttonText);
            if (permission != null && permission.equals("overlay_app")) {
                // Already granted: the button shows as done and disabled instead of acting.
                if (isOverlayGranted()) {
                    button.setEnabled(false);
                    button.setText(R.string.done_setting);
                } else {
                    button.setOnClickListener(overlayClickListener);
                }
            } else if (permission != null && permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (isLocationGranted()) {
                    button.setEnabled(false);
                    button.setText(R.string.done_setting);
                } else {
                    button.setOnClickListener(locationClickListener);
                }
            } else if (permission != null && permission.equals("help")) {
                button.setOnClickListener(helpClickListener);
            }
        } else {
            button.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        if (requestCode == 1) {
            // Only a single granted result counts. An empty array, as when the request is
            // interrupted, is treated as not granted.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                markPermissionGranted();
            } else if (!shouldShowRequestPermissionRationale(permission)) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks on every resume, so a grant made in the settings screen unlocks the slide when
        // the user returns.
        if (permission != null && permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            markPermissionGranted();
        }
    }

    private boolean isLocationGranted() {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void markPermissionGranted() {
        // Does nothing unless location is granted, so it can be called on every resume.
        if (isLocationGranted()) {
            if (getView() != null) {
                Button button = getView().findViewById(R.id.button);
                button.setEnabled(false);
                button.setText(R.string.done_setting);
            }
            if (activity != null) {
                ((AppIntroActivity) activity).enableNextPage();
            }
        }
    }

    private boolean isOverlayGranted() {
        // Below API 23 the overlay requirement always counts as met.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(getContext());
    }
}
