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
        getSupportActionBar().g(false);
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void showFragment(Fragment fragment, String tag, boolean useBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.a();

        if (tag != null) {
            // Reuse the fragment already added under this tag
            if(fragmentManager.a(tag) != null) {
                fragmentTransaction.b(fragmentManager.a(tag));
                fragmentTransaction.a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.d();
                return;
            }
            fragmentTransaction.b(R.id.content, fragment, tag);
        } else {
            fragmentTransaction.b(R.id.content, fragment);
        }

        if (useBackStack) {
            fragmentTransaction.a((String) null);
        }

        fragmentTransaction.a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.d();
    }

     @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
