/*
 * Models one chat message on an order, as listed, sent or marked read through PrivateApiService.
 * Besides text it can carry an attachment with a full URL and small and medium variants, a
 * free-form string map of content, the sending User and a brief copy of the order. toString prints
 * every field, with nested objects through their own toString.
 */
package com.fenvavel.api.model;

import java.util.Map;

public class Message {
    /**
     * Primitive long, so a message without an id reads 0.
     */
    public long          id;
    public String        context;
    public Attachment    attachment;
    public String        created_at;
    public String        type;
    public boolean       read;
    public String        read_at;
    public String        client_token;
    /**
     * Untyped string-to-string map; its keys are whatever the JSON holds, and it is null when the
     * key is absent.
     */
    public Map<String, String> content;
    public String        order_token;
    public User          user;
    public OrderBrief    order;

    /**
     * Non-static inner classes, so each instance is tied to an enclosing Message.
     */
    public class AttachmentItem {
        public String url;

        @Override
        public String toString() {
            return "AttachmentItem{" +
                    "url='" + url + '\'' +
                    '}';
        }
    }

    public class Attachment {
        public String        url;
        public AttachmentItem small;
        public AttachmentItem medium;

        @Override
        public String toString() {
            return "Attachment{" +
                    "url='" + url + '\'' +
                    ", small=" + small +
                    ", medium=" + medium +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", context='" + context + '\'' +
                ", attachment=" + attachment +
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
}
