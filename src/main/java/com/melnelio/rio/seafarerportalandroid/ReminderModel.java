/*
 * Plain holder for one reminder. Only date and defaultDays can change after construction.
 */
package com.melnelio.rio.seafarerportalandroid;

/**
 * One reminder of Home/NotificationRemainderList: its type code, title, date (dd-MMM-yyyy), message
 * and lead days.
 */
public class ReminderModel {

    /**
     * defaultDays is kept as text, so a caller that needs a number has to parse it.
     */
    private String code, msgType, date, messageContent, defaultDays;

    public ReminderModel(String code, String msgType, String date, String messageContent, String defaultDays) {
        this.code = code;
        this.msgType = msgType;
        this.date = date;
        this.messageContent = messageContent;
        this.defaultDays = defaultDays;
    }

    public String getCode() {
        return code;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getDate() {
        return date;
    }

    /**
     * Stores the new date text as given, without checking its format.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public String getDefaultDays() {
        return defaultDays;
    }

    public void setDefaultDays(String defaultDays) {
        this.defaultDays = defaultDays;
    }
}
