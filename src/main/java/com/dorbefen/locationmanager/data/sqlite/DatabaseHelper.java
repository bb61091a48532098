/*
 * Creates and owns the SQLite file with three tables: locations, with an autoincrement id and
 * insert timestamp; geofences, keyed by identifier; and log rows. One helper per application
 * context is shared by the DAOs. Switching context closes the old helper before opening a new one.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's one SQLite database: stored locations, geofences and the log.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "locationmanager.db";
    private static final int DATABASE_VERSION = 1;

    public static final String LOCATIONS = "locations";
    public static final String GEOFENCES = "geofences";
    public static final String LOG = "log";

    private static DatabaseHelper instance;
    private final Context context;

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            if (instance != null) instance.close();
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reused, which LocationDAO's keep-the-newest-N
        // delete relies on.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, timestamp INTEGER, data TEXT)");
        // Making identifier the primary key lets GeofenceDAO replace a geofence with the same id
        // on insert.
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE " + LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every table, losing stored locations, geofences and log, then
        // recreates them empty.
        db.execSQL("DROP TABLE IF EXISTS " + LOCATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + GEOFENCES);
        db.execSQL("DROP TABLE IF EXISTS " + LOG);
        onCreate(db);
    }
}
