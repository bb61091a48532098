/*
 * Immutable circular geofence with its transitions and extras, built only through Builder, whose
 * build checks the identifier, radius, coordinates and that at least one transition is wanted. It
 * converts three ways: toGeofence for Play services, toJson for the database row, and fromJson
 * back from that row. fromJson goes through the same builder, so stored data is checked again.
 * Errors use the nested Exception, which shadows java.lang.Exception inside this class.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence the SDK monitors.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * Never null, because Builder replaces null extras with an empty object.
     */
    private final JSONObject extras;

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() { return identifier; }
    public JSONObject getExtras() { return extras; }

    /** The geofence as Play services monitors it. */
    public Geofence toGeofence() {
        // The bits are ORed together; e.g. entry plus exit gives 1|2 = 3, and dwell adds 4.
        int transitions = (notifyOnEntry ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                | (notifyOnExit ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                | (notifyOnDwell ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
        // Never expires, so a geofence lasts until it is removed; the loitering delay, in ms,
        // matters only for DWELL.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("identifier", identifier)
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("radius", radius)
                .put("notifyOnEntry", notifyOnEntry)
                .put("notifyOnExit", notifyOnExit)
                .put("notifyOnDwell", notifyOnDwell)
                .put("loiteringDelay", loiteringDelay)
                .put("extras", extras);
    }

    /**
     * Every field but extras is required, and a missing key throws JSONException; Exception here
     * is the nested class.
     */
    public static TSGeofence fromJson(JSONObject json) throws JSONException, Exception {
        return new Builder()
                .setIdentifier(json.getString("identifier"))
                .setLatitude(json.getDouble("latitude"))
                .setLongitude(json.getDouble("longitude"))
                .setRadius((float) json.getDouble("radius"))
                .setNotifyOnEntry(json.getBoolean("notifyOnEntry"))
                .setNotifyOnExit(json.getBoolean("notifyOnExit"))
                .setNotifyOnDwell(json.getBoolean("notifyOnDwell"))
                .setLoiteringDelay(json.getInt("loiteringDelay"))
                .setExtras(json.optJSONObject("extras"))
                .build();
    }

    public static class Builder {
        private String identifier;
        private double latitude;
        private double longitude;
        private float radius;
        /**
         * Defaults notify on entry and exit, with no dwell and no loitering delay. Latitude,
         * longitude and radius default to 0, so a radius must be set to pass build.
         */
        private boolean notifyOnEntry = true;
        private boolean notifyOnExit = true;
        private boolean notifyOnDwell = false;
        private int loiteringDelay = 0;
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean notify) { this.notifyOnEntry = notify; return this; }
        public Builder setNotifyOnExit(boolean notify) { this.notifyOnExit = notify; return this; }
        public Builder setNotifyOnDwell(boolean notify) { this.notifyOnDwell = notify; return this; }
        public Builder setLoiteringDelay(int delay) { this.loiteringDelay = delay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = (extras == null) ? new JSONObject() : extras; return this; }

        /** @throws Exception for a geofence that can't be monitored. */
        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) throw new Exception("geofence has no identifier");
            // A zero or negative radius is rejected, including the default of 0.
            if (radius <= 0) throw new Exception("geofence " + identifier + ": radius must be > 0");
            // The bounds are inclusive, so 90 and -180 pass.
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                throw new Exception("geofence " + identifier + ": invalid latitude/longitude");
            }
            // A geofence with no transition would never fire, so it is refused.
            if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                throw new Exception("geofence " + identifier + ": no transition to notify on");
            }
            return new TSGeofence(this);
        }
    }

    /**
     * Named Exception, so inside this file a bare Exception means this class, not
     * java.lang.Exception.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
