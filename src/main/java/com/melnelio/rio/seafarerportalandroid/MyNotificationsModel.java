/*
 * Holds one notification row exactly as NotificationsFragment reads it from the server reply.
 */
package com.melnelio.rio.seafarerportalandroid;

/**
 * One notification of the notifications list.
 */
public class MyNotificationsModel {

    /**
     * All five are Strings. isRead is returned as text rather than a boolean, and duration is
     * empty when the reply has none.
     */
    private String caption, message, msgType, isRead, duration;

    public MyNotificationsModel(String caption, String message, String msgType, String isRead, String duration) {
        this.caption = caption;
        this.message = message;
        this.msgType = msgType;
        this.isRead = isRead;
        this.duration = duration;
    }

    public String getCaption() {
        return caption;
    }

    public String getMessage() {
        return message;
    }

    public String getMsgType() {
        return msgType;
    }

    public String isRead() {
        return isRead;
    }

    public String getDuration() {
        return duration;
    }
}
