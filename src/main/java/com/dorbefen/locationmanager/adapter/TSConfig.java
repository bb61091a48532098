/*
 * Holds the SDK's settings as one in-memory JSON object mirrored to SharedPreferences. The
 * constructor loads it. Each setter and updateWithJSONObject changes the object and writes it back
 * whole. Getters read it with fixed defaults, so a key never set still yields a value. One
 * instance per application context is shared by the other classes. Building it starts TSLog and
 * applies the log level and history, which are applied again after every bulk update.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration, kept in SharedPreferences as one JSON object.
 */
public class TSConfig {
    /**
     * Values stored under trackingMode; location mode is the default.
     */
    public static final int TRACKING_MODE_GEOFENCES = 0;
    public static final int TRACKING_MODE_LOCATION = 1;

    /**
     * Compared in shouldPersist; any other stored value, including NONE, persists nothing.
     */
    public static final int PERSIST_MODE_ALL = 2;
    public static final int PERSIST_MODE_LOCATION = 1;
    public static final int PERSIST_MODE_NONE = 0;
    public static final int PERSIST_MODE_GEOFENCE = -1;

    private static final String PREFS_NAME = "TSConfig";
    private static final String PREFS_KEY = "config";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * The live config, changed and read under the instance lock; save serialises it whole.
     */
    private final JSONObject data;

    public static synchronized TSConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new TSConfig(appContext);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // A missing entry parses as {}, and a corrupt one becomes an empty object, so every
            // getter falls back to its default instead of failing.
            stored = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
        } catch (JSONException e) {
            stored = new JSONObject();
        }
        data = stored;
        // TSLog is initialised before applyLogSettings configures it.
        TSLog.init(context);
        applyLogSettings();
    }

    /** Stores each key it is given over the current value. */
    public synchronized void updateWithJSONObject(JSONObject config) {
        Iterator<String> keys = config.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are stored as given with no merging, e.g. a new params object replaces
                // the old params entirely.
                data.put(key, config.get(key));
            }
        } catch (JSONException e) {
            // An error stops the loop; keys already copied stay and are saved below.
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        save();
        applyLogSettings();
    }

    private synchronized void set(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        save();
    }

    private void save() {
        // apply writes asynchronously; the in-memory object is already current, so readers in this
        // process see the change at once.
        prefs.edit().putString(PREFS_KEY, data.toString()).apply();
    }

    private void applyLogSettings() {
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxDays());
    }

    public synchronized boolean getEnabled() { return data.optBoolean("enabled", false); }
    public void setEnabled(boolean enabled) { set("enabled", enabled); }

    /**
     * Boxed, but never null, because a default is always supplied.
     */
    public synchronized Integer getTrackingMode() { return data.optInt("trackingMode", TRACKING_MODE_LOCATION); }
    public void setTrackingMode(int trackingMode) { set("trackingMode", trackingMode); }

    public synchronized Boolean getIsMoving() { return data.optBoolean("isMoving", false); }
    public void setIsMoving(boolean isMoving) { set("isMoving", isMoving); }

    /**
     * Kept as a JSON number and narrowed back to float on read.
     */
    public synchronized float getOdometer() { return (float) data.optDouble("odometer", 0); }
    public void setOdometer(float odometer) { set("odometer", odometer); }

    public synchronized float getDistanceFilter() { return (float) data.optDouble("distanceFilter", 10); }
    public synchronized boolean getDebug() { return data.optBoolean("debug", false); }
    public synchronized int getLogLevel() { return data.optInt("logLevel", TSLog.LOG_LEVEL_VERBOSE); }
    public synchronized int getLogMaxDays() { return data.optInt("logMaxDays", 3); }

    /** Records kept at most; -1 = no limit. */
    public synchronized int getMaxRecordsToPersist() { return data.optInt("maxRecordsToPersist", -1); }
    /** Days a record is kept at most; -1 = no limit. */
    public synchronized int getMaxDaysToPersist() { return data.optInt("maxDaysToPersist", 1); }
    public synchronized boolean getPersist() { return data.optBoolean("persist", true); }
    public synchronized int getPersistMode() { return data.optInt("persistMode", PERSIST_MODE_ALL); }

    /**
     * Empty means sync has no target.
     */
    public synchronized String getUrl() { return data.optString("url", ""); }
    public synchronized boolean getAutoSync() { return data.optBoolean("autoSync", true); }

    /**
     * Absent or non-object params give a fresh empty object, so callers can iterate without a null
     * check.
     */
    public synchronized JSONObject getParams() {
        JSONObject params = data.optJSONObject("params");
        return (params == null) ? new JSONObject() : params;
    }

    /** Applies the persist mode: a location that carries a geofence is a geofence record. */
    public boolean shouldPersist(TSLocation location) {
        // E.g. mode 1 stores plain fixes and drops geofence-tagged ones, while mode -1 does the
        // reverse.
        boolean isGeofence = location.getGeofence() != null;
        switch (getPersistMode()) {
            case PERSIST_MODE_ALL: return true;
            case PERSIST_MODE_LOCATION: return !isGeofence;
            case PERSIST_MODE_GEOFENCE: return isGeofence;
            default: return false;
        }
    }
}
