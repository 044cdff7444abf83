/*
 * Base for list adapters that ask for more data. notifyOnGetMore forwards to the registered
 * callback, or does nothing when none is set.
 */
package com.fenvavel.adapter;

import android.widget.BaseAdapter;

import com.fenvavel.util.OnGetMoreCallback;

public abstract class GetMoreAdapter extends BaseAdapter {

    private OnGetMoreCallback onGetMoreCallback;

    public void setOnGetMoreCallback(OnGetMoreCallback onGetMoreCallback) {
        this.onGetMoreCallback = onGetMoreCallback;
    }

    public void notifyOnGetMore() {
        if (onGetMoreCallback != null) {
            onGetMoreCallback.onGetMore();
        }
    }
}
