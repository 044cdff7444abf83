/*
 * Adapts a list of currencies to rows showing each code in upper case. setCurrencies replaces the
 * list and redraws.
 */
package com.fenvavel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.fenvavel.R;
import com.fenvavel.api.model.Currency;

import java.util.List;

public class CurrencyListAdapter extends BaseAdapter {

    private static final String TAG = CurrencyListAdapter.class.getSimpleName();
    private Context context;
    private List<Currency> currencies;

    public CurrencyListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Zero rows until setCurrencies has supplied a non-null list.
        return currencies != null ? currencies.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return currencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled view is offered. The single text field is overwritten
            // on each call.
            convertView = View.inflate(context, R.layout.item_currency, null);
        }

        AQuery aq = new AQuery(convertView);
        // code must be non-null, or toUpperCase throws.
        aq.id(R.id.text_currency).text(currencies.get(position).code.toUpperCase());

        return convertView;
    }

    public void setCurrencies(List<Currency> currencies) {
        this.currencies = currencies;
        this.notifyDataSetChanged();
    }
}
