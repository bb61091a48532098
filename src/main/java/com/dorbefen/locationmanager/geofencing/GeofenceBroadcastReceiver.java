/*
 * Gives Play services one PendingIntent to this receiver for all geofences. For each delivered
 * event, it starts a background task and runs a GeofenceHandler on the shared pool, so the work
 * continues after onReceive returns.
 */
package com.dorbefen.locationmanager.geofencing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives Play services' geofence transitions (registered in the manifest) and hands
 * each to a GeofenceHandler inside a background task.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Request code 0 and no extras yield the same PendingIntent on every call, so removal by
        // intent covers all geofences. FLAG_MUTABLE lets Play services fill in the event extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            // A missing or failed event is only logged, and no task is started.
            TSLog.logger.error(TSLog.error("geofence event error: " + ((event == null) ? "none" : event.getErrorCode())));
            return;
        }
        final Context appContext = context.getApplicationContext();
        // The task is started before the hand-off so its id can be passed to the handler.
        final int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(appContext);
        BackgroundGeolocation.getThreadPool().execute(() -> new GeofenceHandler(appContext, event, taskId));
    }
}
