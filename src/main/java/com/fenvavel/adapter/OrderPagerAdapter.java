/*
 * Supplies three OrderListFragment pages to a view pager. Each page gets the role from the
 * constructor bundle plus the order states it should list: open orders on page 0, done on page 1
 * and cancelled on page 2. setPrimaryItem records the fragment on screen so getCurrentFragment can
 * return it to the host.
 */
package com.fenvavel.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.fenvavel.fragment.OrderListFragment;

public class OrderPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = OrderPagerAdapter.class.getSimpleName();
    private Bundle args;
    private OrderListFragment currentFragment;

    public OrderPagerAdapter(FragmentManager fm, Bundle args) {
        super(fm);
        this.args = args;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new Bundle for each page and copies only the role into it, leaving the shared
        // constructor bundle unchanged.
        Bundle args = new Bundle();
        args.putString("role", this.args.getString("role"));

        String role = this.args.getString("role");
        // Page 0's states depend on the role: "payee" gets notify_paid, "payer" gets order_placed,
        // and any other role gets both. A null role makes equals throw.
        if (position == 0) {
            if (role.equals("payee")) {
                args.putStringArray("states", new String[]{"notify_paid"});
            } else if (role.equals("payer")) {
                args.putStringArray("states", new String[]{"order_placed"});
            } else {
                args.putStringArray("states", new String[]{"order_placed", "notify_paid"});
            }
        } else if (position == 1) {
            args.putStringArray("states", new String[]{"done"});
        } else if (position == 2) {
            args.putStringArray("states", new String[]{"cancelled"});
        }

        Log.d(TAG, "position:" + position + " role:" + role + " states:" + args.getStringArray("states")[0]);
        return OrderListFragment.newInstance(args);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // remember the fragment handed in by the pager
        if (currentFragment != object) {
            // The cast holds because getItem only ever builds OrderListFragment instances.
            currentFragment = (OrderListFragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Returns null until the pager has set a primary item.
     */
    public OrderListFragment getCurrentFragment() {
        return currentFragment;
    }
}
