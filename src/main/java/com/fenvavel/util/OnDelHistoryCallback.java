/*
 * Single-method callback that passes one int position to its implementer.
 */
package com.fenvavel.util;

public interface OnDelHistoryCallback {
    /**
     * 数据回传接口
     */
    void OnDelCallback(int position);
}
