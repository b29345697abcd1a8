/*
 * Runs a five-slide onboarding flow on AppIntro2: an intro, a hardware check that adds whether
 * AirPods are supported, an overlay-permission slide, a coarse-location slide and a help slide.
 * Each slide is a PermissionSlideFragment built from a layout, a title, a text, an icon, an
 * optional button label and a tag string. When the slide changes, onSlideChanged finds the slide
 * by the icon id in its arguments. On the overlay and location slides it locks forward swiping and
 * the progress button until that permission is held. enableNextPage and unlockNextPage release
 * both locks.
 */
package com.velterix.bluetoothearphone;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.velterix.bluetooth.earphonf.R;

public class AppIntroActivity extends AppIntro2 implements PermissionSlideFragment.SlideCallback {
    /**
     * Below API 23 the overlay grant is treated as given, so the overlay slide never locks there.
     */
    private boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.canDrawOverlays(this);
    }

    /**
     * Releases both the forward-swipe lock and the disabled progress button that onSlideChanged
     * sets on permission slides.
     */
    public void enableNextPage() {
        setNextPageSwipeLock(false);
        setProgressButtonEnabled(true);
    }

    /**
     * Runs the same two steps as enableNextPage, clearing both locks.
     */
    public void unlockNextPage() {
        setNextPageSwipeLock(false);
        setProgressButtonEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(PermissionSlideFragment.newInstance(R.layout.app_intro_slide,
                getString(R.string.app_intro),
                getString(R.string.app_intro_description),
                R.drawable.ic_launcher,
                null,
                null));

        // Support is checked once, while the slides are built, and the result becomes part of the
        // slide text.
        String airPodsSupportText = AirPodsService.isSupported(this) ?
                "\n\n" + getString(R.string.supported_airpods) : "\n\n" + getString(R.string.not_supported_airpods);
        addSlide(PermissionSlideFragment.newInstance(R.layout.app_intro_slide,
                getString(R.string.check_hardware),
                getString(R.string.check_hardware_description) + airPodsSupportText,
                R.drawable.ic_bluetooth_searching_grey_600_48dp,
                null,
                null));

        // The last argument tags the slide's button action: the overlay and help slides pass plain
        // tags, while the location slide passes the permission name itself.
        addSlide(PermissionSlideFragment.newInstance(R.layout.app_intro_slide,
                getString(R.string.widget_permission),
                getString(R.string.widget_permission_description),
                R.drawable.ic_widgets_grey_600_48dp,
                getString(R.string.goto_setting),
                "overlay_app"));
        addSlide(PermissionSlideFragment.newInstance(R.layout.app_intro_slide,
                getString(R.string.location_permission),
                getString(R.string.location_permission_description),
                R.drawable.ic_location_on_grey_600_48dp,
                getString(R.string.goto_setting),
                Manifest.permission.ACCESS_COARSE_LOCATION));
        addSlide(PermissionSlideFragment.newInstance(R.layout.app_intro_slide,
                getString(R.string.app_intro_help),
                getString(R.string.app_intro_help_description),
                R.drawable.ic_help_grey_600_48dp,
                getString(R.string.goto_help),
                "help"));

        setIndicatorColor(getResources().getColor(R.color.textColorSecondary), getResources().getColor(R.color.textColor));
        setBarColor(getResources().getColor(R.color.colorBackgroundBottomAppBar));
        showSkipButton(false);

        // The first slide needs no permission, so the flow starts unlocked and locks come only
        // from later slide changes.
        setProgressButtonEnabled(true);
        setNextPageSwipeLock(false);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Closes the intro once AppIntro2 has handled Done.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onSlideChanged(final Fragment oldFragment, final Fragment newFragment){
        super.onSlideChanged(oldFragment, newFragment);

        // Disable next button if no permission
        if (newFragment instanceof PermissionSlideFragment) {
            final PermissionSlideFragment fragment = (PermissionSlideFragment)newFragment;

            // Slides are told apart by their "imageResId" argument, matched against the icon ids
            // used in onCreate, so each permission slide's icon must stay unique to that slide.
            if (fragment.getArguments() != null && fragment.getArguments().getInt("imageResId") == R.drawable.ic_widgets_grey_600_48dp) {
                // The grant is checked only when the slide is entered; a grant made while the
                // slide stays open is not seen here until the slide changes again.
                if (!hasOverlayPermission()) {
                    // Lock the next button
                    setNextPageSwipeLock(true);
                    setProgressButtonEnabled(false);
                } else {
                    // Unlock the next button
                    setNextPageSwipeLock(false);
                    setProgressButtonEnabled(true);
                }
            } else if (fragment.getArguments() != null && fragment.getArguments().getInt("imageResId") == R.drawable.ic_location_on_grey_600_48dp) {
                // ContextCompat makes this check usable below API 23 as well, where it reports the
                // install-time grant.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Lock the next button
                    setNextPageSwipeLock(true);
                    setProgressButtonEnabled(false);
                } else {
                    // Unlock the next button
                    setNextPageSwipeLock(false);
                    setProgressButtonEnabled(true);
                }
            } else if (fragment.getArguments() != null && fragment.getArguments().getInt("imageResId") == R.drawable.ic_help_grey_600_48dp) {
                // On the help slide only the progress button is disabled; the swipe lock is left
                // as it was.
                setProgressButtonEnabled(false);
            } else {
                // Unlock the next button
                setNextPageSwipeLock(false);
                setProgressButtonEnabled(true);
            }
        }
    }
}
