package com.melnelio.rio.seafarerportalandroid;

/**
 * One chat partner. isFpo "Y" marks an office contact, anything else a user.
 */
public class ChatContactsModel {

    private int id;
    private String name;
    private String jobTitle;
    private String isFpo;

    public ChatContactsModel(int id, String name, String jobTitle, String isFpo) {
        this.id = id;
        this.name = name;
        this.jobTitle = jobTitle;
        this.isFpo = isFpo;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getIsFpo() {
        return isFpo;
    }
}
