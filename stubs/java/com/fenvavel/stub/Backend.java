// Entry point of the replacements of the exchange's API and Pusher server for tests and the start: runs both on 127.0.0.1 and points the app at them.
package com.fenvavel.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

public class Backend {
    private final PusherServer pusher;
    private final ApiServer api;

    private Backend(int apiPort, int pusherPort) throws IOException {
        pusher = new PusherServer(pusherPort);
        pusher.start();
        pusher.waitForPort();
        api = new ApiServer(apiPort, pusher);
    }

    public static Backend start() {
        try {
            Backend backend = new Backend(0, 0);
            System.setProperty("fenvavel.api.url", backend.baseUrl());
            System.setProperty("fenvavel.pusher.host", "127.0.0.1");
            System.setProperty("fenvavel.pusher.port", String.valueOf(backend.pusherPort()));
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return api.baseUrl();
    }

    public int pusherPort() {
        return pusher.getPort();
    }

    /** Back to the seed: offers, users, balances, seeded orders; no sessions, messages or uploads. */
    public void reset() {
        api.reset();
    }

    /** The live state (seed layout plus orders, messages, sessions); change it between requests to arrange a test. */
    public JsonObject state() {
        return api.state();
    }

    /** Opens a session for a seeded or signed-up user, as a sign in would, and returns its token. */
    public String signIn(String email) {
        return api.signIn(email);
    }

    /** Runs the steps with the API's answers held back (it answers under its own lock), as on a slow network. */
    public void holdAnswers(Runnable steps) {
        synchronized (api) {
            steps.run();
        }
    }

    public boolean isSubscribed(String channel) {
        return pusher.isSubscribed(channel);
    }

    public void trigger(String channel, String event, JsonElement data) {
        pusher.trigger(channel, event, data);
    }
}
