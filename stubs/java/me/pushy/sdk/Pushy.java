// Stand-in for the Pushy SDK (me.pushy:sdk): no push service; register hands out one device token per process.
package me.pushy.sdk;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class Pushy {
    private static final String TAG = "Pushy";
    private static String deviceToken;

    public static void listen(Context context) {
        Log.d(TAG, "listen");
    }

    /**
     * Unlike Pushy's, this never throws and makes no network call.
     */
    public static synchronized String register(Context context) {
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString().replace("-", "");
        }
        Log.d(TAG, "register " + deviceToken);
        return deviceToken;
    }

    public static void subscribe(String topic, Context context) {
        Log.d(TAG, "subscribe " + topic);
    }
}
