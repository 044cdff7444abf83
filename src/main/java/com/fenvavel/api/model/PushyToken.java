/*
 * A push-device token and whether it is active, as posted by registerPushyToken and listed by
 * listPushyTokens.
 */
package com.fenvavel.api.model;

public class PushyToken {
    public String  token;
    public boolean is_active;

    @Override
    public String toString() {
        return "PushyToken{" +
                "token='" + token + '\'' +
                ", is_active=" + is_active +
                '}';
    }
}
