/*
 * Base for list screens whose layout holds a PullToRefreshListView with id
 * pull_to_refresh_listView. It routes item clicks to the overridable onListItemClick, passing the
 * inner ListView.
 */
package com.fenvavel.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvavel.R;

public class BaseListFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view must contain this id. Otherwise the result is null and the next call throws
        // NullPointerException.
        final PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick(listView.getRefreshableView(), v, position, id);
            }
        });
    }

    // position counts the pull-to-refresh header as row 0
    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
