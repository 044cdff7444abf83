/*
 * Lists saved search queries, each row with its own delete button. A click reports the row
 * position to the OnDelHistoryCallback set through setListener. The adapter removes nothing
 * itself, so the owner must update the list and pass it back through setItems.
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

public class SearchHistoryAdapter extends BaseAdapter {

    private static final String TAG = SearchHistoryAdapter.class.getSimpleName();
    private Context context;
    /**
     * Package-private, so other classes in this package can change it directly without triggering
     * notifyDataSetChanged.
     */
    List<SearchHistory> items;
    private OnDelHistoryCallback listener;

    public SearchHistoryAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnDelHistoryCallback listener) {
        this.listener = listener;
    }

    /**
     * With no listener registered, delete clicks are silently ignored.
     */
    protected void onDeleteClicked(int position) {
        if (listener != null) {
            listener.OnDelCallback(position);
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getHistory(position);
    }

    public SearchHistory getHistory(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_search_history, null);
        }

        AQuery aq = new AQuery(convertView);
        aq.id(R.id.text_currency).text(getHistory(position).query);
        // The click listener is re-attached on every bind, so a recycled row reports its current
        // position rather than the one it was first inflated for.
        aq.id(R.id.btn_del).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteClicked(position);
            }
        });

        return convertView;
    }

    /**
     * Keeps the given list reference and redraws, so changes to that list show after the next
     * notify.
     */
    public void setItems(List<SearchHistory> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }
}
