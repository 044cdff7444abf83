/*
 * Builds one OfferListFragment page per currency. Each page receives a copy of the shared
 * arguments plus that page's currency code.
 */
package com.fenvavel.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fenvavel.api.model.Currency;
import com.fenvavel.fragment.OfferListFragment;

import java.util.List;

public class CurrencyPagerAdapter extends FragmentStatePagerAdapter {

    private Bundle args;
    private List<Currency> currencies;

    public CurrencyPagerAdapter(FragmentManager fm, Bundle args, List<Currency> currencies) {
        super(fm);
        this.args = args;
        this.currencies = currencies;
    }

    @Override
    public Fragment getItem(int position) {
        // Copying the bundle stops one page's "currency" entry from overwriting the shared args,
        // so each of two pages keeps its own code.
        Bundle pageArgs = new Bundle(args);
        pageArgs.putString("currency", currencies.get(position).code);
        return OfferListFragment.newInstance(pageArgs);
    }

    @Override
    public int getCount() {
        return currencies != null ? currencies.size() : 0;
    }
}
