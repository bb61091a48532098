/*
 * Pairs a stored location's row id, which sync uses to delete exactly the sent rows, with its
 * parsed JSON.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A stored location: its record id and its JSON.
 */
public class LocationModel {
    private final long id;
    private final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() { return id; }
    public JSONObject getJson() { return json; }
}
