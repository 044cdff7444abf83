/*
 * Order screen with three tabs and a role filter that picks "payer", "payee" or "all". The tab bar
 * and the ViewPager are linked in both directions. Changing the role builds a new pager adapter
 * with that role in its arguments and keeps the current tab, so the pages are created afresh for
 * the role. refresh forwards to the adapter's current page.
 */
package com.fenvavel.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.androidquery.AQuery;
import com.fenvavel.R;
import com.fenvavel.adapter.OrderPagerAdapter;

public class OrderPagerFragment extends BaseFragment {
    public static final String TAG = OrderPagerFragment.class.getSimpleName();
    private OrderPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AQuery query;
    /**
     * Only "payer", "payee" and "all" are ever stored.
     */
    private String role;

    public static OrderPagerFragment newInstance() {
        OrderPagerFragment fragment = new OrderPagerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeAsUp(false);
        setTitle(getString(R.string.title_order));
        // Set in onCreate, so a recreated fragment starts again at "all".
        role = "all";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_pager, container, false);
        query = new AQuery(v);
        RadioGroup roleGroup = (RadioGroup) query.id(R.id.group_role).getView();
        // Checked before the listener is attached, so this first selection does not call showRole
        // and rebuild the pager a second time.
        roleGroup.check(role.equals("payer") ? R.id.rbtn_payer : role.equals("payee") ? R.id.rbtn_payee : R.id.rbtn_all);
        roleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbtn_payer) {
                    showRole("payer");
                } else if (checkedId == R.id.rbtn_payee) {
                    showRole("payee");
                } else {
                    showRole("all");
                }
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // query was built in onCreateView, which runs before onViewCreated, so these lookups
        // search the inflated layout.
        tabLayout = (TabLayout) query.id(R.id.tabs).getView();
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.text_black),
                ContextCompat.getColor(getActivity(), R.color.green));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.order_in_progress));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.state_done));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.state_cancelled));

        viewPager = (ViewPager) query.id(R.id.pager).getView();
        // Swiping selects the matching tab, and selecting a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        initPager();
    }

    private void initPager() {
        // Reads the page before replacing the adapter so a role change keeps the same tab. For
        // example, switching to payer while on position 1 reopens at position 1 without animation.
        int position = viewPager.getCurrentItem();
        Bundle pagerArgs = new Bundle();
        pagerArgs.putString("role", role);
        // The child fragment manager ties the page fragments to this fragment.
        pagerAdapter = new OrderPagerAdapter(getChildFragmentManager(), pagerArgs);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position, false);
        Log.d(TAG, "role:" + role + " pager:" + viewPager.getCurrentItem());
    }

    public void showRole(String role) {
        this.role = role;
        initPager();
    }

    public void refresh() {
        Log.d(TAG, "refresh");
        // isVisible is false before the view exists, and the check is evaluated first, so a
        // pagerAdapter that is still null is never touched.
        if (isVisible() && pagerAdapter.getCurrentFragment() != null) {
            pagerAdapter.getCurrentFragment().refresh();
        }
    }
}
