/*
 * Keeps the signed-in crew member's session as key-value pairs in the private SharedPreferences
 * file SeafarerPortalSession, read and written through typed accessors. Every setter commits at
 * once, so a written value is on disk before the call returns. Getters return a fixed default when
 * a key is absent, such as an empty string, false or 0. clearSession wipes the whole file, the
 * login flag included.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in crew member's session, kept in SharedPreferences. The login reply fills it.
 */
public class SessionManager {

    private static final String PREF_NAME = "SeafarerPortalSession";

    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_EMP_ID = "EmpId";
    private static final String KEY_DEVICE_ID = "DeviceId";
    private static final String KEY_PROFILE_STATUS = "ProfileStatus";
    private static final String KEY_IS_ON_BOARD = "IsOnBoard";
    private static final String KEY_EXPENSE_TAG = "ExpenseTag";
    private static final String KEY_MAX_ATTACHMENT_SIZE = "MaxAttachmentSize";
    private static final String KEY_DEF_CURRENCY = "DefCurrency";
    private static final String KEY_SAVE_CALENDAR_EVENTS = "SaveCalendarEvents";
    private static final String KEY_LOCAL_NOTIFICATION_TIME = "LocalNotificationTime";
    private static final String KEY_EMP_PROFILE_IMG_PATH = "EmpProfileImgPath";

    private SharedPreferences pref;
    /**
     * One editor is made in the constructor and reused by every setter; each commit writes what
     * has been put since the previous one.
     */
    private SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void setLogin(boolean isLoggedIn) {
        editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
        // commit writes synchronously, so a later read through any SessionManager instance sees
        // the value.
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Drops every session value (the sign-out).
     */
    public void clearSession() {
        editor.clear();
        // After this every getter returns its default, such as false from isLoggedIn and "" from
        // getEmpID, so any new SessionManager reads a signed-out state.
        editor.commit();
    }

    public void setEmpID(String empId) {
        editor.putString(KEY_EMP_ID, empId);
        editor.commit();
    }

    public String getEmpID() {
        // An empty string, not null, when no one has signed in.
        return pref.getString(KEY_EMP_ID, "");
    }

    public void setDeviceID(String deviceId) {
        editor.putString(KEY_DEVICE_ID, deviceId);
        editor.commit();
    }

    public String getDeviceID() {
        return pref.getString(KEY_DEVICE_ID, "");
    }

    public void setProfileStatus(String profileStatus) {
        editor.putString(KEY_PROFILE_STATUS, profileStatus);
        editor.commit();
    }

    public String getProfileStatus() {
        return pref.getString(KEY_PROFILE_STATUS, "");
    }

    public void setIsOnBoard(boolean isOnBoard) {
        editor.putBoolean(KEY_IS_ON_BOARD, isOnBoard);
        editor.commit();
    }

    public boolean getIsOnBoard() {
        return pref.getBoolean(KEY_IS_ON_BOARD, false);
    }

    public void setExpenseTag(String expenseTag) {
        editor.putString(KEY_EXPENSE_TAG, expenseTag);
        editor.commit();
    }

    public String getExpenseTag() {
        return pref.getString(KEY_EXPENSE_TAG, "");
    }

    /**
     * The largest attachment the server takes, in MB.
     */
    public void setMaxAttachmentSize(int maxAttachmentSize) {
        editor.putInt(KEY_MAX_ATTACHMENT_SIZE, maxAttachmentSize);
        editor.commit();
    }

    /**
     * 0 when never set. CommonFunctions.checkFileSize multiplies this by 1024 * 1024, so a 5 MB
     * limit allows 5242880 bytes, and an unset value allows only empty files.
     */
    public Integer getMaxAttachmentSize() {
        return pref.getInt(KEY_MAX_ATTACHMENT_SIZE, 0);
    }

    public void setDefCurrency(String defCurrency) {
        editor.putString(KEY_DEF_CURRENCY, defCurrency);
        editor.commit();
    }

    public String getDefCurrency() {
        return pref.getString(KEY_DEF_CURRENCY, "");
    }

    public void setSaveCalendarEvents(boolean saveCalendarEvents) {
        editor.putBoolean(KEY_SAVE_CALENDAR_EVENTS, saveCalendarEvents);
        editor.commit();
    }

    public boolean getSaveCalendarEvents() {
        return pref.getBoolean(KEY_SAVE_CALENDAR_EVENTS, false);
    }

    /**
     * The time of day reminder notifications fire, as "HH:mm".
     */
    public String getLocalNotificationTime() {
        // Falls back to "09:00" when no time has been stored.
        return pref.getString(KEY_LOCAL_NOTIFICATION_TIME, "09:00");
    }

    public void setEmpProfileImgPath(String path) {
        editor.putString(KEY_EMP_PROFILE_IMG_PATH, path);
        editor.commit();
    }
}
