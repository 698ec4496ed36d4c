package com.melnelio.rio.seafarerportalandroid;

/**
 * One chat message. isSelf is the stored Is_Mobile flag: "Y" for a message the crew member sent
 * from the app.
 */
public class MyChatsModel {

    private String message;
    private String sendOn;
    private String isSelf;

    public MyChatsModel(String chatId, String userName, String message, String sendOn, String isSelf) {
        this.message = message;
        this.sendOn = sendOn;
        this.isSelf = isSelf;
    }

    public String getMessage() {
        return message;
    }

    public String getSendOn() {
        return sendOn;
    }

    public String isSelf() {
        return isSelf;
    }
}
