package helper;

/**
 * Extra keys of the reminder notifications scheduled by SettingsAdapter and posted by
 * AlarmReceiver.
 */
public class AppConfig {
    public static final String MSG_TITLE = "MSG_TITLE";
    public static final String MSG_TYPE = "MSG_TYPE";
    public static final String MSG_CONTENT = "MSG_CONTENT";
}
