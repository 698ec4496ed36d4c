/*
 * Turns an alarm broadcast into a posted notification. It reads the id, title, type and content
 * extras, and returns early when the saved notification settings switch that type off. Otherwise
 * it makes sure the channel exists, then posts a notification whose tap opens LoginActivity with
 * the type attached. The notification id is also the PendingIntent request code, so each reminder
 * keeps its own tap action.
 */
package helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import SQLiteHelper.NotificationDbHelper;

import com.melnelio.rio.seafarerportalandroid.LoginActivity;
import com.melnelio.rio.seafarerportalandroid.NotificationModel;
import com.melnelio.rio.seafarerportalandroid.R;

/**
 * Fired by the alarms SettingsAdapter schedules: posts the reminder as a notification, unless its
 * type is switched off in the settings. Tapping it
 * opens the app (LoginActivity goes straight on to HomeActivity when signed in).
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id falls back to 0, so alarms sent without one share a single slot and replace
        // each other's notification.
        int notificationId = intent.getIntExtra("notification_id", 0);
        String title = intent.getStringExtra(AppConfig.MSG_TITLE);
        String type = intent.getStringExtra(AppConfig.MSG_TYPE);
        String content = intent.getStringExtra(AppConfig.MSG_CONTENT);
        // A reminder type the user switched off in the settings posts nothing.
        for (NotificationModel setting : new NotificationDbHelper(context).getNotificationList()) {
            // A setting matches when its code equals the type, and only the exact value "N" blocks
            // it. A type with no stored setting is still posted.
            if (setting.getCode().equals(type) && "N".equals(setting.getIsUserConfigured()))
                return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needed from Android O on, where a notification on a channel that does not exist is
            // not shown. Creating an existing channel again leaves it as it is.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent openIntent = new Intent(context, LoginActivity.class);
        openIntent.putExtra(AppConfig.MSG_TYPE, type);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
        // request code, so the tap carries this alarm's type.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, openIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(notificationId, builder.build());
    }
}
