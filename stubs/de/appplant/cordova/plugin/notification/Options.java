/*
 * Stand-in for the host app's local-notification plug-in (Options), written for this library's
 * callers only. The host app ships the real plug-in.
 */
package de.appplant.cordova.plugin.notification;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options of one notification, kept as a JSON dictionary: id, at (seconds since the epoch),
 * text, ongoing, and data (the extra, as a JSON string).
 */
public class Options {

    private JSONObject dict = new JSONObject();

    /**
     * The context is ignored in this stub, unlike the plug-in's real Options, which keeps it for
     * later resource and asset lookups.
     */
    public Options(Context context) {
    }

    /**
     * Takes a copy of the given dictionary, so that changes here leave the original alone.
     */
    public Options parse(JSONObject options) {
        try {
            dict = new JSONObject(options.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObject getDict() {
        return dict;
    }

    int getId() {
        return dict.optInt("id", 0);
    }

    public boolean isOngoing() {
        return dict.optBoolean("ongoing", false);
    }

    public void setAt(long at) {
        put("at", at);
    }

    public void setText(String text) {
        put("text", text);
    }

    public void setExtra(JSONObject extra) {
        put("data", extra.toString());
    }

    private void put(String key, Object value) {
        try {
            dict.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
