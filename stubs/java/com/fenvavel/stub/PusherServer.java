// Replacement of the Pusher WebSocket server for tests and the start: speaks what pusher-java-client 1.8.2 needs; ApiServer triggers its events.
package com.fenvavel.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class PusherServer extends WebSocketServer {
    private final Map<WebSocket, Set<String>> channels = new ConcurrentHashMap<>();
    private final AtomicInteger sockets = new AtomicInteger(1000);

    PusherServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    int waitForPort() {
        for (int i = 0; i < 500 && getPort() == 0; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return getPort();
    }

    boolean isSubscribed(String channel) {
        for (Set<String> names : channels.values()) {
            if (names.contains(channel)) {
                return true;
            }
        }
        return false;
    }

    void trigger(String channel, String event, JsonElement data) {
        for (Map.Entry<WebSocket, Set<String>> entry : channels.entrySet()) {
            if (entry.getValue().contains(channel)) {
                send(entry.getKey(), event, channel, data.toString());
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        channels.put(conn, ConcurrentHashMap.<String>newKeySet());
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", sockets.incrementAndGet() + "." + conn.getRemoteSocketAddress().getPort());
        data.addProperty("activity_timeout", 120);
        send(conn, "pusher:connection_established", null, data.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        JsonElement data = message.get("data");
        if (data != null && data.isJsonPrimitive()) {
            data = JsonParser.parseString(data.getAsString());
        }
        String channel = data != null && data.isJsonObject() && data.getAsJsonObject().has("channel")
                ? data.getAsJsonObject().get("channel").getAsString() : null;
        Set<String> names = channels.get(conn);
        switch (message.get("event").getAsString()) {
            case "pusher:subscribe":
                names.add(channel);
                send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
                break;
            case "pusher:unsubscribe":
                names.remove(channel);
                break;
            case "pusher:ping":
                send(conn, "pusher:pong", null, "{}");
                break;
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        channels.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) {
            channels.remove(conn);
        }
    }

    private void send(WebSocket conn, String event, String channel, String data) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        if (channel != null) {
            message.addProperty("channel", channel);
        }
        message.addProperty("data", data);
        if (conn.isOpen()) {
            conn.send(message.toString());
        }
    }
}
