/*
 * Stand-in for the host app's local-notification plug-in (Manager), written for this library's
 * callers only. The host app ships the real plug-in.
 */
package de.appplant.cordova.plugin.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads back the notifications that Notification.schedule() keeps in the app's SharedPreferences.
 */
public class Manager {

    static final String PREF_KEY = "NOTIFICATION_ID";

    private final Context context;

    private Manager(Context context) {
        this.context = context;
    }

    public static Manager getInstance(Context context) {
        return new Manager(context);
    }

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The notifications scheduled and not cancelled.
     */
    public List<Notification> getAll() {
        List<Notification> notifications = new ArrayList<>();
        for (Object stored : getPrefs(context).getAll().values()) {
            try {
                Options options = new Options(context).parse(new JSONObject((String) stored));
                notifications.add(new Notification(context, options, null, null));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return notifications;
    }
}
