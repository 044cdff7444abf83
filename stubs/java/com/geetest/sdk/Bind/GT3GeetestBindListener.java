// Stand-in for the Geetest captcha SDK's GT3GeetestBindListener (com.geetest.sdk, gt3 bind): the captcha callbacks.
package com.geetest.sdk.Bind;

import org.json.JSONObject;

public interface GT3GeetestBindListener {
    void gt3CloseDialog(int num);

    boolean gt3SetIsCustom();

    void gt3GetDialogResult(boolean status, String result);

    void gt3DialogReady();

    void gt3GeetestStatisticsJson(JSONObject jsonObject);

    void gt3DialogOnError(String error);
}
