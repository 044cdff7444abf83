// Stand-in for pusher-websocket-android's PusherAndroid (com.pusher:pusher-websocket-android): holds the app key.
package com.pusher.android;

public class PusherAndroid {
    private final String appKey;

    public PusherAndroid(String appKey) {
        this.appKey = appKey;
    }
}
