/*
 * Turns a Play services geofencing event into the SDK's form: the matched geofence, the transition
 * as text, and the location. Constructing it also tags the location with the geofence and action,
 * so TSConfig.shouldPersist treats that location as a geofence record.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * A geofence transition: the geofence, what happened and the location, which carries both.
 */
public class GeofenceEvent {
    private final TSGeofence geofence;
    private final String action;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        // Any transition other than the three known ones becomes UNKNOWN rather than failing.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER: action = "ENTER"; break;
            case Geofence.GEOFENCE_TRANSITION_EXIT: action = "EXIT"; break;
            case Geofence.GEOFENCE_TRANSITION_DWELL: action = "DWELL"; break;
            default: action = "UNKNOWN";
        }
        this.location = location;
        location.setGeofence(geofence, action);
    }

    public TSGeofence getGeofence() { return geofence; }
    public String getAction() { return action; }
    public TSLocation getLocation() { return location; }
}
