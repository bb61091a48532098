/*
 * Wraps one SQLiteDatabase.query over any table that has timestamp and id columns, bounded by an
 * inclusive time range and an optional row limit.
 */
package com.dorbefen.locationmanager.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Which log records to take: those between start and end (ms since epoch), oldest first,
 * at most limit (-1 = no limit). All records by default.
 */
public class SQLQuery {
    private long start = 0;
    private long end = Long.MAX_VALUE;
    private int limit = -1;

    public static SQLQuery create() {
        return new SQLQuery();
    }

    /**
     * Equal timestamps are ordered by id so the order is stable; a negative limit passes null,
     * which means no LIMIT clause.
     */
    public Cursor run(SQLiteDatabase db, String table, String[] columns) {
        return db.query(table, columns, "timestamp >= ? AND timestamp <= ?",
                new String[]{String.valueOf(start), String.valueOf(end)},
                null, null, "timestamp ASC, id ASC", (limit < 0) ? null : String.valueOf(limit));
    }
}
