// Stand-in for the Geetest captcha SDK's GT3GeetestUtilsBind (com.geetest.sdk, gt3 bind): no dialog, every captcha passes.
package com.geetest.sdk.Bind;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class GT3GeetestUtilsBind {
    private static final String TAG = "GT3GeetestUtilsBind";

    public GT3GeetestUtilsBind(Context context) {
    }

    public void getGeetest(Context context, String captchaUrl, String validateUrl, String params, GT3GeetestBindListener listener) {
        Log.d(TAG, "getGeetest " + captchaUrl);
        listener.gt3DialogReady();
        String challenge = UUID.randomUUID().toString().replace("-", "");
        JSONObject result = new JSONObject();
        try {
            result.put("geetest_challenge", challenge);
            result.put("geetest_validate", challenge.substring(0, 16));
            result.put("geetest_seccode", challenge.substring(0, 16) + "|jordan");
        } catch (JSONException e) {
            listener.gt3DialogOnError(e.toString());
            return;
        }
        listener.gt3GetDialogResult(true, result.toString());
    }

    public void setDialogTouch(boolean touch) {
    }

    public void gt3TestFinish() {
        Log.d(TAG, "gt3TestFinish");
    }

    public void gt3TestClose() {
        Log.d(TAG, "gt3TestClose");
    }
}
