// Stand-in for Fabric (io.fabric.sdk.android): starting a kit only writes to the Android log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Crashlytics crashlytics) {
        Log.d(TAG, "with " + context.getPackageName() + ": Crashlytics");
    }
}
