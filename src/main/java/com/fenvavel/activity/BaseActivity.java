/*
 * Sets up the app's screens: on creation each activity lets its window dismiss the keyguard, hides
 * the action bar title and keeps the support fragment manager. Subclasses place fragments in the
 * content container through one helper that reuses tagged fragments, and the action bar's home
 * button acts as back.
 */
package com.fenvavel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.fenvavel.R;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    protected FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void showFragment(Fragment fragment, String tag, boolean useBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (tag != null) {
            // Reuse the fragment already added under this tag
            if(fragmentManager.findFragmentByTag(tag) != null) {
                // Takes an early return: the fragment is only shown, never added to the back
                // stack, and the other fragments stay in place.
                fragmentTransaction.show(fragmentManager.findFragmentByTag(tag));
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                return;
            }
            // Replace removes the fragments in the content container before adding this one.
            fragmentTransaction.replace(R.id.content, fragment, tag);
        } else {
            fragmentTransaction.replace(R.id.content, fragment);
        }

        if (useBackStack) {
            // A null name gives an unnamed entry, so back undoes this replace.
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

     @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This pops the fragment back stack before finishing the activity.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
