// Stand-in for AppIntro's AppIntro2 (com.github.paolorotolo:appintro), which no registry serves
// here: a small working replacement on androidx's ViewPager and fragments, its views built in code.
// A bar under the slides holds a skip button, indicator dots and a next / done button. Moving on,
// by button or by swipe, needs the current slide's ISlidePolicy respected; setProgressButtonEnabled
// locks the button and setNextPageSwipeLock the swipe to the next page.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro2 extends AppCompatActivity {
    // A fixed id, so that the slides find their container again when the activity is recreated.
    // It is no resource id, and View.generateViewId, which counts up from 1, stays far below it.
    private static final int PAGER_ID = 0x00ff1701;

    private final List<Fragment> fragments = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private LinearLayout bar;
    private LinearLayout indicator;
    private Button skipButton;
    private Button nextButton;
    private int selectedIndicatorColor = Color.WHITE;
    private int unselectedIndicatorColor = Color.GRAY;
    private boolean progressButtonEnabled = true;
    private boolean nextPageSwipeLock;
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager = new SlidePager(this);
        pager.setId(PAGER_ID);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreation the fragment manager hands back the restored slide: keep that one.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                fragments.set(position, fragment);
                return fragment;
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment oldFragment = fragments.get(currentPosition);
                currentPosition = position;
                updateBar();
                onSlideChanged(oldFragment, fragments.get(position));
            }
        });

        skipButton = new Button(this);
        skipButton.setText("Skip");
        skipButton.setOnClickListener(v -> onSkipPressed(currentFragment()));
        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> next());
        indicator = new LinearLayout(this);
        indicator.setGravity(Gravity.CENTER);

        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(skipButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        updateBar();
    }

    public void addSlide(Fragment fragment) {
        fragments.add(fragment);
        adapter.notifyDataSetChanged();
        updateBar();
    }

    public void setIndicatorColor(int selectedIndicatorColor, int unselectedIndicatorColor) {
        this.selectedIndicatorColor = selectedIndicatorColor;
        this.unselectedIndicatorColor = unselectedIndicatorColor;
        updateBar();
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void showSkipButton(boolean showButton) {
        skipButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }

    public void setProgressButtonEnabled(boolean progressButtonEnabled) {
        this.progressButtonEnabled = progressButtonEnabled;
        nextButton.setEnabled(progressButtonEnabled);
    }

    public void setNextPageSwipeLock(boolean lockEnable) {
        nextPageSwipeLock = lockEnable;
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    private Fragment currentFragment() {
        return fragments.isEmpty() ? null : fragments.get(pager.getCurrentItem());
    }

    /** True when the slide has no policy or respects it; otherwise the slide is told and false comes back. */
    private boolean policyRespected(Fragment fragment) {
        if (fragment instanceof ISlidePolicy && !((ISlidePolicy) fragment).isPolicyRespected()) {
            ((ISlidePolicy) fragment).onUserIllegallyRequestedNextPage();
            return false;
        }
        return true;
    }

    /** The next / done button: done on the last slide, else the next slide. */
    private void next() {
        Fragment fragment = currentFragment();
        if (!progressButtonEnabled || fragment == null || !policyRespected(fragment)) {
            return;
        }
        if (pager.getCurrentItem() == fragments.size() - 1) {
            onDonePressed(fragment);
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    private void updateBar() {
        indicator.removeAllViews();
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < fragments.size(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == pager.getCurrentItem() ? selectedIndicatorColor : unselectedIndicatorColor);
            View view = new View(this);
            view.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            indicator.addView(view, params);
        }
        nextButton.setText(pager.getCurrentItem() == fragments.size() - 1 ? "Done" : "Next");
    }

    /** A pager that refuses a drag towards the next page while the swipe lock holds or the slide's policy is not respected. */
    private class SlidePager extends ViewPager {
        private float downX;
        private boolean told;

        SlidePager(Context context) {
            super(context);
        }

        private boolean refused(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                told = false;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE || event.getX() >= downX) {
                return false;
            }
            if (nextPageSwipeLock) {
                return true;
            }
            Fragment fragment = currentFragment();
            if (fragment instanceof ISlidePolicy && !((ISlidePolicy) fragment).isPolicyRespected()) {
                // The slide is told once per drag.
                if (!told) {
                    told = true;
                    ((ISlidePolicy) fragment).onUserIllegallyRequestedNextPage();
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return !refused(event) && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return !refused(event) && super.onTouchEvent(event);
        }
    }
}
