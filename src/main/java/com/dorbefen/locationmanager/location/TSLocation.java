/*
 * Captures one fix together with the activity, provider, odometer and moving flag in effect when
 * it was built, and turns it into the JSON record that the tests read back from storage and from
 * sync bodies. The odometer and moving flag are read from TSConfig once, in the constructor, so
 * later config changes never alter an existing object. Only the geofence can change afterwards,
 * and it must be set before toJson is called to appear in the output. toString and every caller
 * that logs an object go through toJson.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the SDK records it: the fix, the device's activity, the provider, the
 * odometer and motion state when it was taken and, for a geofence event, the geofence.
 */
public class TSLocation {
    /**
     * Indexed by DetectedActivity.getType(). For example, type 3 gives "still". Index 6 and any
     * type outside 0..8 both come out as "unknown" in toJson.
     */
    private static final String[] ACTIVITY_NAMES = {"in_vehicle", "on_bicycle", "on_foot", "still", "unknown", "tilting", "unknown", "walking", "running"};

    private final Location location;
    private final DetectedActivity activity;
    private final String provider;
    /**
     * Drawn once per object at construction. The tests use it to match a stored or sent record
     * back to the object that produced it.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final float odometer;
    private final boolean isMoving;
    private JSONObject geofence;

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        this.activity = activity;
        this.provider = provider;
        // Snapshot taken here: a record shows the odometer as it was when the object was built,
        // not when it is serialized.
        this.odometer = config.getOdometer();
        this.isMoving = config.getIsMoving();
    }

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // The provider comes from the Location itself, so a null location fails here with a
        // NullPointerException.
        this(context, location, activity, location.getProvider());
    }

    public Location getLocation() { return location; }
    public String getUUID() { return uuid; }
    public JSONObject getGeofence() { return geofence; }

    /** Marks this location as the one where the geofence's transition (action) happened. */
    public void setGeofence(TSGeofence tsGeofence, String action) {
        try {
            // Replaces any earlier geofence. If a put throws, the assignment never happens and the
            // previous value, possibly null, stays.
            geofence = new JSONObject()
                    .put("identifier", tsGeofence.getIdentifier())
                    .put("action", action)
                    .put("extras", tsGeofence.getExtras());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    /**
     * Builds a new object on every call. A JSONException, for example from a NaN speed, is logged,
     * and the partly filled object is still returned, so callers can get JSON without the keys
     * that would have followed.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A new formatter per call keeps this method free of shared mutable formatter state.
            // UTC with a literal Z turns time 0 into 1970-01-01T00:00:00.000Z.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("uuid", uuid);
            json.put("timestamp", format.format(new Date(location.getTime())));
            json.put("is_moving", isMoving);
            json.put("odometer", odometer);
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("heading", location.getBearing())
                    .put("altitude", location.getAltitude()));
            int type = activity.getType();
            json.put("activity", new JSONObject()
                    .put("type", (type >= 0 && type < ACTIVITY_NAMES.length) ? ACTIVITY_NAMES[type] : "unknown")
                    .put("confidence", activity.getConfidence()));
            json.put("provider", provider);
            JSONObject extras = new JSONObject();
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // wrap turns bundle values into JSON-compatible forms. A value it cannot wrap
                    // becomes null, and put with null drops that key, so such extras silently
                    // vanish.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            json.put("extras", extras);
            // When no geofence was set, the key is absent rather than null.
            if (geofence != null) json.put("geofence", geofence);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }

    @Override
    public String toString() {
        // Every call serializes anew, so logging an object costs a full toJson.
        return toJson().toString();
    }
}
