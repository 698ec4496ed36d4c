package com.melnelio.rio.seafarerportalandroid;

/**
 * One reminder type's setting: code, default lead days, the user's lead days (null until set) and
 * the on/off flag "Y"/"N".
 */
public class NotificationModel {

    private String code, defaultDays, userDefinedDays, isUserConfigured;

    public NotificationModel(String code, String defaultDays, String userDefinedDays, String isUserConfigured) {
        this.code = code;
        this.defaultDays = defaultDays;
        this.userDefinedDays = userDefinedDays;
        this.isUserConfigured = isUserConfigured;
    }

    public String getCode() {
        return code;
    }

    public String getDefaultDays() {
        return defaultDays;
    }

    public String getUserDefinedDays() {
        return userDefinedDays;
    }

    public String getIsUserConfigured() {
        return isUserConfigured;
    }
}
