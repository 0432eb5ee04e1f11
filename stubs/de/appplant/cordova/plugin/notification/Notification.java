/*
 * Stand-in for the host app's local-notification plug-in (Notification), written for this
 * library's callers only. The host app ships the real plug-in.
 */
package de.appplant.cordova.plugin.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * One local notification. schedule() keeps its options, replacing any with the same id, and hands
 * it to the AlarmManager for its time, or to the NotificationManager when that time has passed.
 * cancel() forgets it and cancels it in both.
 */
public class Notification {

    static final String ACTION_TRIGGER = "de.appplant.cordova.plugin.notification.TRIGGER";

    private final Context context;
    private final Options options;
    private final Class<?> receiver;

    public final android.app.Notification.Builder builder;

    public Notification(Context context, Options options, android.app.Notification.Builder builder, Class<?> receiver) {
        this.context = context;
        this.options = options;
        this.builder = builder != null ? builder : new android.app.Notification.Builder(context);
        this.receiver = receiver;
    }

    public int getId() {
        return options.getId();
    }

    public Options getOptions() {
        return options;
    }

    public void schedule() {
        Manager.getPrefs(context).edit().putString(String.valueOf(getId()), options.getDict().toString()).apply();
        long triggerAt = options.getDict().optLong("at", 0) * 1000;
        if (triggerAt > System.currentTimeMillis()) {
            getAlarmManager().set(AlarmManager.RTC_WAKEUP, triggerAt, getTrigger());
        } else {
            android.app.Notification shown = builder
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentText(options.getDict().optString("text"))
                    .setOngoing(options.isOngoing())
                    .build();
            getNotificationManager().notify(getId(), shown);
        }
    }

    public void cancel() {
        Manager.getPrefs(context).edit().remove(String.valueOf(getId())).apply();
        getAlarmManager().cancel(getTrigger());
        getNotificationManager().cancel(getId());
    }

    private PendingIntent getTrigger() {
        Intent intent = receiver != null ? new Intent(context, receiver) : new Intent(ACTION_TRIGGER).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
