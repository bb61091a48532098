/*
 * Static log shared by the whole SDK. Each Logger method checks the current level, prints to
 * logcat and, once init has stored a context, inserts a timestamp, level and message row into the
 * log table. prune deletes rows older than maxHistory days; it runs on init and on every
 * setMaxHistory. getLog reads rows back through an SQLQuery, uploadLog posts that text from the
 * SDK thread pool, and destroyLog empties the table. Records logged before init reach logcat only.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.util.Http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: each record goes to logcat and, once the SDK has a context, to the
 * log table that uploadLog and destroyLog work on.
 */
public class TSLog {
    /**
     * Higher numbers are more verbose. A record is kept when its level is at or below logLevel,
     * and OFF (0) drops everything, errors included.
     */
    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    private static final String TAG = "TSLocationManager";
    private static final String LINE = "═══════════════════════════════════════════════";
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static final Logger logger = new Logger();

    /**
     * Starts at VERBOSE, so everything is logged until setLogLevel lowers it. The field is
     * volatile because any thread may log or change the level.
     */
    private static volatile int logLevel = LOG_LEVEL_VERBOSE;
    private static volatile int maxHistory = 3;
    /**
     * Null until init. While it is null, log and prune never touch the database.
     */
    private static volatile Context context;

    public static class Logger {
        public void debug(String message) { log(LOG_LEVEL_DEBUG, Log.DEBUG, "DEBUG", message); }
        public void info(String message) { log(LOG_LEVEL_INFO, Log.INFO, "INFO", message); }
        public void warn(String message) { log(LOG_LEVEL_WARNING, Log.WARN, "WARN", message); }
        public void error(String message) { log(LOG_LEVEL_ERROR, Log.ERROR, "ERROR", message); }
        /**
         * Appends the stack trace on a new line and records the result at ERROR level.
         */
        public void error(String message, Throwable error) {
            error(message + "\n" + Log.getStackTraceString(error));
        }
    }

    /** The context whose database keeps the log. */
    public static void init(Context context) {
        TSLog.context = context.getApplicationContext();
        prune();
    }

    /**
     * These helpers only build text; pass their result to a Logger method to record it. error and
     * warn prefix a marker and two spaces.
     */
    public static String error(String message) { return "‼️  " + message; }
    public static String warn(String message) { return "⚠️  " + message; }
    /**
     * Frames a title between two rules drawn from LINE. boxRow gives matching body lines.
     */
    public static String header(String title) { return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n"; }
    public static String boxRow(String text) { return "║ " + text + "\n"; }

    public static void setLogLevel(int level) { logLevel = level; }

    /** Records older than this many days are dropped. */
    public static void setMaxHistory(int days) {
        // A negative value turns pruning off, and 0 deletes every row older than the current
        // moment.
        maxHistory = days;
        prune();
    }

    private static void log(int level, int priority, String name, String message) {
        // Example: with logLevel INFO (3), debug (4) returns here, while warn (2) goes on to
        // logcat and the table.
        if (level > logLevel) return;
        Log.println(priority, TAG, message);
        Context ctx = context;
        if (ctx == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", name);
            values.put("message", message);
            DatabaseHelper.getInstance(ctx).getWritableDatabase().insert(DatabaseHelper.LOG, null, values);
        } catch (RuntimeException e) {
            Log.e(TAG, "log write failed: " + e);
        }
    }

    private static void prune() {
        Context ctx = context;
        if (ctx == null || maxHistory < 0) return;
        // DAY is a long, so the product is computed in long arithmetic. With maxHistory 3, rows
        // with timestamps more than 259,200,000 ms old are deleted.
        long oldest = System.currentTimeMillis() - maxHistory * DAY;
        DatabaseHelper.getInstance(ctx).getWritableDatabase().delete(DatabaseHelper.LOG, "timestamp < ?", new String[]{String.valueOf(oldest)});
    }

    /** The records the query selects, one a line. */
    public static String getLog(Context context, SQLQuery query) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder sb = new StringBuilder();
        // The cursor is closed by try-with-resources even if a read fails. Timestamps are
        // formatted in the device's default time zone, unlike TSLocation's UTC output.
        try (Cursor cursor = query.run(db, DatabaseHelper.LOG, new String[]{"timestamp", "level", "message"})) {
            while (cursor.moveToNext()) {
                sb.append(format.format(new Date(cursor.getLong(0)))).append(' ')
                        .append(cursor.getString(1)).append(' ')
                        .append(cursor.getString(2)).append('\n');
            }
        }
        return sb.toString();
    }

    /** POSTs the records the query selects to url: success on 2xx, else failure with the reason. */
    public static void uploadLog(final Context context, final String url, final SQLQuery query, final TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override public void run() {
                // Runs on a pool thread, and the callback is invoked on that same thread, not the
                // main thread. The whole selected log is built as one string in memory before it
                // is posted.
                String error = Http.post(url, "text/plain; charset=utf-8", getLog(context, query));
                if (error == null) {
                    callback.onSuccess();
                } else {
                    // The failure is itself logged, so it also becomes a row that a later upload
                    // would include.
                    logger.warn(warn("uploadLog failed: " + error));
                    callback.onFailure(error);
                }
            }
        });
    }

    /** Empties the log. */
    public static boolean destroyLog(Context context) {
        // Always returns true; a database failure throws instead of returning false.
        DatabaseHelper.getInstance(context).getWritableDatabase().delete(DatabaseHelper.LOG, null, null);
        return true;
    }
}
