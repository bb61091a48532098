/*
 * Stores location JSON in the locations table and applies retention on every insert. After a row
 * is written, rows older than maxDaysToPersist days are deleted, then every row but the newest
 * maxRecordsToPersist. all and destroy serve sync, which reads every row oldest first and later
 * deletes exactly those ids.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored locations, kept within the config's maxRecordsToPersist and maxDaysToPersist.
 */
public class LocationDAO {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context;
    private final DatabaseHelper db;

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(context.getApplicationContext());
    }

    private LocationDAO(Context context) {
        this.context = context;
        db = DatabaseHelper.getInstance(context);
    }

    /** @return whether the location was stored. */
    public boolean persist(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        int maxRecords = config.getMaxRecordsToPersist();
        // A limit of zero stores nothing; -1 means no count limit.
        if (maxRecords == 0) return false;
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uuid", location.getUUID());
        // The insert time, not the fix's own time, drives the day limit.
        values.put("timestamp", System.currentTimeMillis());
        values.put("data", location.toJson().toString());
        // insert returns -1 on failure, and retention is then not applied.
        if (database.insert(DatabaseHelper.LOCATIONS, null, values) == -1) return false;

        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // E.g. maxDays 1 deletes rows inserted more than 86,400,000 ms ago; the int is
            // multiplied by a long, so there is no int overflow.
            long oldest = System.currentTimeMillis() - maxDays * DAY;
            database.delete(DatabaseHelper.LOCATIONS, "timestamp < ?", new String[]{String.valueOf(oldest)});
        }
        if (maxRecords > 0) {
            // Keeps the maxRecords highest ids, which are the newest because ids only grow; e.g.
            // maxRecords 3 with ids 1–5 deletes ids 1 and 2.
            database.delete(DatabaseHelper.LOCATIONS,
                    "id NOT IN (SELECT id FROM " + DatabaseHelper.LOCATIONS + " ORDER BY id DESC LIMIT ?)",
                    new String[]{String.valueOf(maxRecords)});
        }
        return true;
    }

    /** The stored locations, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        try (Cursor cursor = db.getReadableDatabase().query(DatabaseHelper.LOCATIONS, new String[]{"id", "data"}, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                try {
                    result.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    // An unparseable row is skipped but stays in the table; sync deletes only the
                    // ids it was given, so that row is neither sent nor removed there.
                    TSLog.logger.error(TSLog.error("unreadable location: " + e.getMessage()));
                }
            }
        }
        return result;
    }

    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase database = db.getWritableDatabase();
        for (LocationModel location : locations) {
            // One delete statement per id.
            database.delete(DatabaseHelper.LOCATIONS, "id = ?", new String[]{String.valueOf(location.getId())});
        }
    }
}
