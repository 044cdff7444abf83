/*
 * No-argument single-method callback that the caller fires to notify its implementer.
 */
package com.fenvavel.util;

public interface OnGetMoreCallback {
    /**
     * 数据回传接口
     */
    void onGetMore();
}
