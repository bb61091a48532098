/*
 * Registers a broadcast PendingIntent aimed at this receiver for activity updates. As results
 * arrive, it replaces a static last activity that TrackingService reads whenever it builds a
 * TSLocation. Before the first result, readers get UNKNOWN with confidence 0.
 */
package com.dorbefen.locationmanager.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives Play services' activity-recognition results (registered in the manifest)
 * and keeps the latest detected activity.
 */
public class ActivityRecognitionService extends BroadcastReceiver {
    /**
     * Milliseconds between the activity updates requested from Play services.
     */
    private static final long INTERVAL = 10000;
    /**
     * Volatile because onReceive writes it on the main thread and any thread that builds a
     * location reads it.
     */
    private static volatile DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 0);

    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }

    /** Asks Play services for activity results; a failure is logged. */
    public static void start(Context context) {
        // A failure can come synchronously as a SecurityException or later through the task's
        // failure listener. Either way it is only logged, and lastActivity keeps its old value.
        try {
            ActivityRecognition.getClient(context).requestActivityUpdates(INTERVAL, getPendingIntent(context))
                    .addOnFailureListener(e -> TSLog.logger.warn(TSLog.warn("activity recognition: " + e)));
        } catch (SecurityException e) {
            TSLog.logger.warn(TSLog.warn("activity recognition: " + e.getMessage()));
        }
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        // Request code 0 and the same explicit intent give an equal PendingIntent on every start
        // call, and FLAG_UPDATE_CURRENT reuses it. FLAG_MUTABLE leaves room for the sender to add
        // the result extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without a result leaves the previous activity in place.
        if (!ActivityRecognitionResult.hasResult(intent)) return;
        lastActivity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        TSLog.logger.debug("activity: " + lastActivity);
    }
}
