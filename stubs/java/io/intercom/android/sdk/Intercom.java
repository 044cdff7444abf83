// Stand-in for the Intercom Android SDK (io.intercom.android:intercom-sdk): keeps who is registered, logs the rest.
package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final String TAG = "Intercom";
    private static final Intercom client = new Intercom();

    public enum Visibility { VISIBLE, GONE }

    private Registration registration;
    private UserAttributes userAttributes;

    public static Intercom client() {
        return client;
    }

    public void setLauncherVisibility(Visibility visibility) {
        Log.d(TAG, "setLauncherVisibility " + visibility);
    }

    public void registerUnidentifiedUser() {
        registration = null;
        userAttributes = null;
        Log.d(TAG, "registerUnidentifiedUser");
    }

    public void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
        Log.d(TAG, "registerIdentifiedUser " + registration);
    }

    public void updateUser(UserAttributes userAttributes) {
        this.userAttributes = userAttributes;
        Log.d(TAG, "updateUser " + registration + " " + userAttributes);
    }

    public void displayMessenger() {
        Log.d(TAG, "displayMessenger for " + registration);
    }

    public void logout() {
        Log.d(TAG, "logout " + registration);
        registration = null;
        userAttributes = null;
    }
}
