/*
 * Holds one Message; toString throws NullPointerException when message is null.
 */
package com.fenvavel.api.model;

public class NewMessage {
    public Message message;

    @Override
    public String toString() {
        return "NewMessage{" +
                "message='" + message.toString() + '}';
    }
}
