/*
 * Summarises unread chat for one order, as returned by listUnreadMessages: the order token, an
 * unread count, the last Message, and the same sender, order and read fields a Message has. The
 * two setters return this so they chain, e.g. new
 * UnReadMessage().setOrderToken(t).setUnreadCount(3) yields an object with that token and a count
 * of 3.
 */
package com.fenvavel.api.model;

import java.util.Map;

public class  UnReadMessage {
    public String        order_token;
    public int           unread_count;
    public Message       last_message;
    public String        created_at;
    public String        type;
    public boolean       read;
    public String        read_at;
    public String        client_token;
    public Map<String, String>        content;
    public User          user;
    public OrderBrief    order;

    /**
     * Overwrites rather than adds, so passing 0 clears the count.
     */
    public UnReadMessage setUnreadCount(int unreadCount){
        this.unread_count = unreadCount;
        return this;
    }

    @Override
    public String toString() {
        return "Message{" +
                "order_token=" + order_token +
                ", unread_count='" + unread_count + '\'' +
                ", last_message=" + last_message +
                ", created_at='" + created_at + '\'' +
                ", type='" + type + '\'' +
                ", read=" + read +
                ", read_at='" + read_at + '\'' +
                ", client_token='" + client_token + '\'' +
                ", content=" + content +
                ", order_token='" + order_token + '\'' +
                ", user=" + user +
                ", order=" + order +
                '}';
    }

    /**
     * The parameter shadows the field, which is why the assignment needs the explicit this.
     */
    public UnReadMessage setOrderToken(String order_token) {
        this.order_token = order_token;
        return this;
    }
}
