/*
 * Drives the host activity's support action bar and bottom navigation from per-fragment settings,
 * and turns off fragment transition animations. Subclasses set the title, bar visibility,
 * home-as-up and navigation flags, and onStart applies them through applyTitle and
 * MainActivity.setNavigationVisible. onStop shows the bar again if this fragment hid it, and shows
 * the navigation. The host activity must cast to both MainActivity and AppCompatActivity.
 */
package com.fenvavel.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;

import com.fenvavel.R;
import com.fenvavel.activity.MainActivity;

public class BaseFragment extends Fragment {

    public ProgressDialog pd;
    private boolean showActionBar;
    private String title;
    private boolean showBottomNavigation;
    private boolean homeAsUp = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These defaults overwrite earlier setter calls, so a subclass must call
        // setShowActionBar(false) or setShowBottomNavigation(false) after super.onCreate.
        setShowActionBar(true);
        // Public so subclasses can show and dismiss one shared dialog.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.processing));
        showBottomNavigation = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        applyTitle();
        ((MainActivity) getActivity()).setNavigationVisible(showBottomNavigation);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Only a bar hidden by this fragment is shown again, with no animation, so the next screen
        // starts with it visible.
        if (actionBar != null && !showActionBar) {
            actionBar.setShowHideAnimationEnabled(false);
            actionBar.show();
        }
        ((MainActivity) getActivity()).setNavigationVisible(true);
    }

    public void applyTitle() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // A null title hides the title text instead of showing an empty one.
            if (title != null) {
                actionBar.setTitle(title);
                actionBar.setDisplayShowTitleEnabled(true);
            } else {
                actionBar.setDisplayShowTitleEnabled(false);
            }
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
            actionBar.setShowHideAnimationEnabled(false);
            if (showActionBar) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;

    }

    public void setShowActionBar(boolean showActionBar) {
        this.showActionBar = showActionBar;
    }

    public void setHomeAsUp(boolean homeAsUp) {
        this.homeAsUp = homeAsUp;
    }

    //is the tab bar on the bottom visible
    public void setShowBottomNavigation(boolean showBottomNavigation) {
        this.showBottomNavigation = showBottomNavigation;
    }

    // zero-duration animation, so fragment transitions are not animated
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation = new Animation() {
        };
        animation.setDuration(0);

        return animation;
    }

}
