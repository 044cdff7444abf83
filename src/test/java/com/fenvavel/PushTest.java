package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fenvavel.activity.LauncherActivity;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.fragment.OrderDetailFragment;
import com.fenvavel.service.CustomFCMMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTest {
    /**
     * Notifications posted by the app under test end up in this manager, so its shadow is where
     * the tests count them.
     */
    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Clearing first makes the wait below react only to the intent this LauncherActivity starts.
     * MainActivity is then built from that forwarded intent, so its extras reach it.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        shadowOf(app()).clearNextStartedActivities();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    private int push(String type, String order) {
        // Clears earlier notifications, so the returned count covers only this one message.
        notifications().cancelAll();
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("body", "Alice: paid");
        data.put("order_token", order);
        Robolectric.setupService(CustomFCMMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(notifications()).size();
    }

    /**
     * Returns -1 when no user has this email, and 0 when the user has no pushy_tokens array yet.
     */
    private int deviceTokens(String email) {
        for (JsonElement user : backend.state().getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("email").getAsString().equals(email)) {
                return u.has("pushy_tokens") ? u.getAsJsonArray("pushy_tokens").size() : 0;
            }
        }
        return -1;
    }

    @Test
    public void notificationOpensItsOrder() throws Exception {
        String order = backend.state().getAsJsonArray("orders").get(0).getAsJsonObject().get("token").getAsString();
        signIn("bob@example.com");
        // Pausing and stopping leaves the app hidden. A push posts a notification only then, as
        // the next test shows.
        launch(new Intent()).pause().stop();
        assertEquals(1, push("Messages::User", order));
        // Clearing here makes the next started activity the one from the notification tap.
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
        Intent tapped = shadowOf(app()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), tapped.getComponent().getClassName());
        MainActivity main = launch(tapped).get();
        waitFor(() -> shown(main) instanceof OrderDetailFragment);
        assertEquals(order, shown(main).getArguments().getString("token"));
    }

    @Test
    public void notificationOnlyWhenAppHiddenAndItsSettingOn() {
        signIn("bob@example.com");
        ActivityController<MainActivity> running = launch(new Intent());
        // While MainActivity is in front, a push posts nothing.
        assertEquals(0, push("Messages::User", "o1"));
        running.pause().stop();
        // commit writes synchronously, so the setting is in place before the next push. Turning
        // messages off must not mute order changes.
        app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("notification_message", false).commit();
        assertEquals(0, push("Messages::User", "o1"));
        assertEquals(1, push("Orders::StateChange", "o1"));
        app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("notification_message", true)
                .putBoolean("notification_order", false).commit();
        assertEquals(0, push("Orders::StateChange", "o1"));
        assertEquals(1, push("Messages::User", "o1"));
    }

    @Test
    public void signInRegistersTheDeviceToken() {
        MainActivity main = launch(new Intent()).get();
        ((AHBottomNavigation) main.findViewById(R.id.navigation)).setCurrentItem(1);
        idle();
        ((EditText) main.findViewById(R.id.edit_email)).setText("alice@example.com");
        ((EditText) main.findViewById(R.id.edit_pwd)).setText("password123");
        main.findViewById(R.id.btn_sign_in).performClick();
        // Registration runs asynchronously, so this polls the backend until it holds exactly one
        // token.
        waitFor(() -> deviceTokens("alice@example.com") == 1);
    }

    @Test
    public void aSessionWithoutDeviceTokenRegistersOne() {
        signIn("carol@example.com");
        launch(new Intent());
        // A plain launch with a session must register a device token on its own, without a new
        // sign-in.
        waitFor(() -> deviceTokens("carol@example.com") == 1);
    }
}
