/*
 * Feeds a list view with account rows showing the upper-cased currency code and the balance and
 * locked amounts formatted by UnitUtil. setData swaps the list and redraws. Until it is called,
 * the list is empty.
 */
package com.fenvavel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.fenvavel.R;
import com.fenvavel.api.model.Account;
import com.fenvavel.util.UnitUtil;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {

    private static final String TAG = AccountListAdapter.class.getSimpleName();
    private Context mContext;
    private List<Account> data;

    public AccountListAdapter(Context c) {
        mContext = c;
    }

    @Override
    public int getCount() {
        // Reports zero rows while data is null, so getView is never reached before setData.
        return data != null ? data.size() : 0;
    }

    @Override
    public Account getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A recycled view is reused as it is. Every field is rewritten below, so no stale text
            // remains.
            view = View.inflate(mContext, R.layout.item_account, null);
        }

        Account account = getItem(position);
        AQuery aq = new AQuery(view);
        aq.id(R.id.text_currency).text(account.currency.toUpperCase());
        // balance and locked arrive as strings. parseDouble throws on null or non-numeric text.
        aq.id(R.id.text_balance).text(UnitUtil.doubleCurrencyDecimalToString(Double.parseDouble(account.balance)));
        aq.id(R.id.text_locked).text(R.string.account_locked,
                UnitUtil.doubleCurrencyDecimalToString(Double.parseDouble(account.locked)));

        return view;
    }

    public void setData(List<Account> result) {
        data = result;
        notifyDataSetChanged();
    }
}
