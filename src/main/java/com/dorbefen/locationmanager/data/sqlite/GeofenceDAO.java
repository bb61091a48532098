/*
 * Reads and writes geofences in the geofences table, one row per identifier holding the geofence's
 * JSON. Writes use TSGeofence.toJson. Reads rebuild each row through TSGeofence.fromJson, which
 * runs the builder's checks again. A row that no longer parses or validates is therefore logged
 * and skipped rather than failing the whole read.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored geofences.
 */
public class GeofenceDAO {
    private final DatabaseHelper db;

    public static GeofenceDAO getInstance(Context context) {
        // A new DAO on each call; all of them share the single DatabaseHelper.
        return new GeofenceDAO(DatabaseHelper.getInstance(context));
    }

    private GeofenceDAO(DatabaseHelper db) {
        this.db = db;
    }

    /** Stores the geofence, replacing one with the same identifier. */
    public void create(TSGeofence geofence) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("data", geofence.toJson().toString());
        // CONFLICT_REPLACE overwrites a geofence with the same identifier, so adding one twice
        // leaves one row.
        db.getWritableDatabase().insertWithOnConflict(DatabaseHelper.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        List<TSGeofence> found = query("identifier = ?", new String[]{identifier});
        // identifier is the primary key, so at most one row matches; returns null when it is
        // absent or unreadable.
        return found.isEmpty() ? null : found.get(0);
    }

    public List<TSGeofence> all() {
        return query(null, null);
    }

    /** @return whether a geofence was removed. */
    public boolean destroy(String identifier) {
        return db.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        db.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, null, null);
    }

    private List<TSGeofence> query(String selection, String[] args) {
        List<TSGeofence> result = new ArrayList<>();
        // try-with-resources closes the cursor once the rows are read.
        try (Cursor cursor = db.getReadableDatabase().query(DatabaseHelper.GEOFENCES, new String[]{"data"}, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    result.add(TSGeofence.fromJson(new JSONObject(cursor.getString(0))));
                } catch (JSONException | TSGeofence.Exception e) {
                    TSLog.logger.error(TSLog.error("unreadable geofence: " + e.getMessage()));
                }
            }
        }
        return result;
    }
}
