/*
 * Shows saved search queries as rows, each with a delete button. A delete click is passed, with
 * the row's position, to the callback registered through setOnDelHistoryCallback. The adapter does
 * not remove the entry itself, so the list changes only when setData is called again.
 */
package com.fenvavel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.fenvavel.R;
import com.fenvavel.api.model.SearchHistory;
import com.fenvavel.util.OnDelHistoryCallback;

import java.util.List;

public class SearchHistoryListAdapter extends BaseAdapter {

    private static final String TAG = SearchHistoryListAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Package-private, unlike the other fields, so classes in the same package can read it
     * directly.
     */
    List<SearchHistory> data;
    private OnDelHistoryCallback callback;

    public SearchHistoryListAdapter(Context c) {
        mContext = c;
    }

    public void setOnDelHistoryCallback(OnDelHistoryCallback cb) {
        callback = cb;
    }

    /**
     * Does nothing if no callback has been registered.
     */
    protected void notifyOnDelCallback(int position) {
        if (callback != null) {
            callback.OnDelCallback(position);
        }
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public SearchHistory getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View v;
        if (view == null) {
            v = View.inflate(mContext, R.layout.item_search_history, null);
        } else {
            v = view;
        }

        AQuery aq = new AQuery(v);

        aq.id(R.id.text_currency).text(getItem(position).query);

        // The listener is set again on every bind, so a recycled row reports its current position
        // rather than the one it was first drawn for.
        aq.id(R.id.btn_del).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyOnDelCallback(position);
            }
        });
        return v;
    }

    /**
     * Replaces the list and redraws; null gives an empty list.
     */
    public void setData(List<SearchHistory> result) {
        data = result;
        notifyDataSetChanged();
    }

}
