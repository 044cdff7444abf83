/*
 * Holds app-wide state. It keeps the logged-in session (token, user id, email and the user as Gson
 * JSON) in one private preferences file, and a per-order list of unread message counts in memory.
 * A static flag tracks whether an activity is in the foreground, and one shared Pusher connection
 * is created on first use. Other classes reach it by casting the application context. clearSession
 * removes all four stored keys and empties the unread list together.
 */
package com.fenvavel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenvavel.api.model.Auth;
import com.fenvavel.api.model.UnReadMessage;
import com.fenvavel.api.model.User;
import com.google.gson.Gson;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;

import java.util.ArrayList;
import java.util.List;

public class Fenvavel extends Application {
    public static final String TAG = Fenvavel.class.getSimpleName();

    private static final String PREFS_USER = "user";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USER = "user";

    /**
     * Holds whichever of activityResumed or activityPaused ran last.
     */
    private static boolean activityVisible;

    private final Gson gson = new Gson();
    /**
     * Every method that touches this list locks on the list itself, so the list object must never
     * be replaced.
     */
    private final List<UnReadMessage> unreadMessages = new ArrayList<>();
    private Pusher pusher;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * The framework hands back the same instance for a given name, so fetching it on every call
     * costs little.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk later, so getToken sees the
     * new token straight after.
     */
    public void saveAuth(Auth auth) {
        preferences().edit()
                .putString(KEY_TOKEN, auth.token)
                .putLong(KEY_USER_ID, auth.user_id)
                .apply();
    }

    public void saveEmail(String email) {
        preferences().edit().putString(KEY_EMAIL, email).apply();
    }

    public String getEmail() {
        return preferences().getString(KEY_EMAIL, "");
    }

    public long getCurrentUserId() {
        return preferences().getLong(KEY_USER_ID, 0);
    }

    public String getToken() {
        return preferences().getString(KEY_TOKEN, null);
    }

    /**
     * Returns null when no token is stored. Otherwise the stored token is paired with the stored
     * user id, which falls back to 0.
     */
    public Auth getSession() {
        String token = getToken();
        if (token == null) {
            return null;
        }
        Auth auth = new Auth();
        auth.token = token;
        auth.user_id = getCurrentUserId();
        return auth;
    }

    /**
     * Never returns null. With nothing stored it returns a new User whose strings are null and
     * whose flags are false.
     */
    public User getCurrentUser() {
        String json = preferences().getString(KEY_USER, null);
        if (json == null) {
            return new User();
        }
        return gson.fromJson(json, User.class);
    }

    public void setUser(User user) {
        preferences().edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    /**
     * Emptying the unread list here stops the previous account's counts from showing after logout.
     */
    public void clearSession() {
        preferences().edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_EMAIL)
                .remove(KEY_USER)
                .apply();
        synchronized (unreadMessages) {
            unreadMessages.clear();
        }
    }

    /**
     * Swaps the contents rather than the reference, so the lock object stays the same. messages
     * must be non-null.
     */
    public void setUnreadMessages(List<UnReadMessage> messages) {
        synchronized (unreadMessages) {
            unreadMessages.clear();
            unreadMessages.addAll(messages);
        }
    }

    /**
     * Increments the first entry whose token matches, or else appends a new entry with count 1.
     * For example, two calls with "a" on an empty list leave one entry with count 2. orderToken
     * must be non-null.
     */
    public void addUnreadOrder(String orderToken) {
        synchronized (unreadMessages) {
            for (UnReadMessage message : unreadMessages) {
                if (orderToken.equals(message.order_token)) {
                    message.setUnreadCount(message.unread_count + 1);
                    return;
                }
            }
            unreadMessages.add(new UnReadMessage().setOrderToken(orderToken).setUnreadCount(1));
        }
    }

    /**
     * Returns 0 both for an unknown token and for an empty list.
     */
    public int getUnreadCount(String orderToken) {
        synchronized (unreadMessages) {
            for (UnReadMessage message : unreadMessages) {
                if (orderToken.equals(message.order_token)) {
                    return message.unread_count;
                }
            }
        }
        return 0;
    }

    /**
     * Synchronized so that every caller shares one client, which is created and connected only on
     * the first call. If the host property is set, the port property must hold an integer, or
     * parseInt throws. That host is then used over an unencrypted websocket.
     */
    public synchronized Pusher getPusher() {
        if (pusher == null) {
            PusherOptions options = new PusherOptions();
            String host = System.getProperty("fenvavel.pusher.host");
            if (host != null) {
                int port = Integer.parseInt(System.getProperty("fenvavel.pusher.port"));
                options.setHost(host).setWsPort(port).setEncrypted(false);
                Log.d(TAG, "pusher host:" + host + ":" + port);
            }
            pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
            pusher.connect();
        }
        return pusher;
    }
}
