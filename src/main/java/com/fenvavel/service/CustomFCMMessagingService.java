/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived stores the
 * application object and passes the message to handleFCM. handleFCM reads the data payload and
 * checks two user preference switches. It calls sendNotification only when
 * Fenvavel.isActivityVisible() returns false. sendNotification puts the whole payload into a
 * launch intent for LauncherActivity and posts a notification whose text is the payload's body
 * field.
 */
package com.fenvavel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.activity.LauncherActivity;

import org.json.JSONObject;

public class CustomFCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = CustomFCMMessagingService.class.getSimpleName();

    private Fenvavel fenvavel;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Message received via custom handler!");

        fenvavel = (Fenvavel) getApplication();

        handleFCM(remoteMessage);
    }

    private void handleFCM(RemoteMessage remoteMessage) {

        // The data map becomes a JSONObject so the same payload can later be serialized whole into
        // the notification intent.
        JSONObject data = new JSONObject(remoteMessage.getData());

        // optString returns an empty string when type is missing, so such messages fall to the
        // order branch below.
        String type = data.optString("type");
        Log.d(TAG, "type:" + type);

        SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);

        boolean showNotificationOrder = preferences.getBoolean("notification_order", true);//默认为开启订单推送
        boolean showNotificationMessage = preferences.getBoolean("notification_message", true);//默认为开启消息推送

        if(!Fenvavel.isActivityVisible()){
            // Any type containing Messages, such as ChatMessages, is gated by the message switch,
            // and every other type by the order switch.
            if(type.contains("Messages")){
                if(showNotificationMessage) sendNotification(data);
            } else {
                if(showNotificationOrder) sendNotification(data);
            }
        }

    }

    private void sendNotification(JSONObject data) {

        String message = data.optString("body");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mIntent = new Intent(this, LauncherActivity.class);
        // The opened activity receives the full payload as a JSON string under the data extra.
        mIntent.putExtra("data", data.toString());
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The request code comes from the current time, so each notification gets its own
        // PendingIntent instead of reusing an earlier one that carries old extras.
        Notification mNotification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_app)
                .setContentTitle(getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(PendingIntent.getActivity(this, (int) System.currentTimeMillis(), mIntent, 0))
                .build();

        // The id is also time based, so each post adds a new notification rather than replacing
        // the previous one.
        mNotificationManager.notify((int) System.currentTimeMillis(), mNotification);
    }

}
