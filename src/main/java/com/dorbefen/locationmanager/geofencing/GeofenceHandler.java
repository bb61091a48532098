/*
 * Turns one Play Services geofencing event into log output, a location broadcast and persisted
 * geofence records, then ends the background task that was opened for it. The constructor runs all
 * the handling at once: it reads the transition type, logs the triggering geofence ids, adds
 * odometer, battery and motion extras to the triggering location, and posts it on the default
 * EventBus. Each triggering geofence with a stored match is then persisted and posted as a
 * GeofenceEvent. Every path ends by scheduling stopTaskDelayed, so the task held under taskId is
 * released about a second later.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.persist.PersistGuard;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceHandler {
    public static String TAG = Application.xjCb("");
    private Context context;
    /**
     * Id of the background task that stopTaskDelayed releases; it is set before handling starts so
     * that every stop path can use it.
     */
    private int taskId;

    /**
     * All the work happens inside the constructor, so creating an instance is enough to process
     * the event.
     */
    public GeofenceHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(event);
    }

    /**
     * Posts the stop to the main looper after the delay rather than stopping at once, which gives
     * posted events and writes that second to finish before the task ends.
     */
    private void stopTaskDelayed(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                TSLog.logger.debug(TAG + Application.xjCb(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Changes the Location in place; handleGeofenceEvent later reads the same Bundle back through
     * getExtras.
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.xjCb(""), Application.xjCb(""));
        // Attach current odometer position.
        float odometer = config.getOdometer();
        extras.putFloat(Application.xjCb(""), odometer);

        // Read the sticky battery broadcast and copy the battery's level and charging state into the extras.
        IntentFilter batteryFilter = new IntentFilter(Application.xjCb(""));
        // With a null receiver, registerReceiver registers nothing and only returns the last
        // sticky broadcast that matches the filter, or null if there is none.
        Intent batteryStatus = context.registerReceiver(null, batteryFilter);
        if (batteryStatus != null) {
            // The ratio of two integer extras, each read with a default of -1; for example 45 over
            // 100 gives 0.45.
            float batteryLevel = batteryStatus.getIntExtra(Application.xjCb(""), -1) / (float) batteryStatus.getIntExtra(Application.xjCb(""), -1);
            extras.putFloat(Application.xjCb(""), batteryLevel);

            int status = batteryStatus.getIntExtra(Application.xjCb(""), -1);
            // Both the charging and the full status count as charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.xjCb(""), isCharging);
        }
        location.setExtras(extras);
    }
    private void handleGeofenceEvent(GeofencingEvent event) {
        int transition = event.getGeofenceTransition();
        String text = "";
        String message = Application.xjCb("");
        // Any other transition leaves text empty and message at its default.
        switch(transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                text = Application.xjCb("");
                message = Application.xjCb("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                text = Application.xjCb("");
                message = Application.xjCb("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                text = Application.xjCb("");
                message = Application.xjCb("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, text);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.xjCb("") + message));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Each triggering geofence's request id becomes one row of the logged box.
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.xjCb(""));
        TSLog.logger.info(sb.toString());
        Location location = event.getTriggeringLocation();
        addLocationExtras(location);

        TSConfig config               = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO      = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Safe to dereference because addLocationExtras always sets a non-null Bundle on this
        // location.
        Bundle extras = location.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.xjCb(""), isMoving);

        float odometer = config.getOdometer();
        extras.putFloat(Application.xjCb(""), odometer);

        // This broadcast also carries the current location provider, unlike the per-geofence
        // TSLocation built below.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        boolean persisting = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Persist the event?
            if (config.getMaxRecordsToPersist() != 0) {

                TSGeofence tsgeo = geofenceDAO.find(geofence.getRequestId());
                // A request id with no stored geofence is logged and skipped, and it does not
                // count toward persisting.
                if (tsgeo == null) {
                    TSLog.logger.error(Application.xjCb("") + geofence.getRequestId());
                    continue;
                }
                TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
                GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeo, tsLocation);

                // Each call schedules its own stop, so two matched geofences lead to two delayed
                // stopBackgroundTask calls for the same taskId.
                persistLocation(geofenceEvent.getLocation());
                EventBus.getDefault().post(geofenceEvent);
                persisting = true;
            }
        }
        // Only reached with persisting false when no geofence was handed to persistLocation;
        // otherwise persistLocation has already scheduled the stop.
        if (!persisting) { stopTaskDelayed(1000); }
    }
    /**
     * Every branch schedules exactly one stop, either directly or from the sync callback, so the
     * task is not left running.
     */
    private void persistLocation(final TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        if (!config.shouldPersist(tsLocation)) {
            stopTaskDelayed(1000);
            return;
        }

        // An existing subscriber takes the place of local storage: the location is posted as a
        // PersistEvent, and the DAO is never called on this path.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PersistGuard.getInstance().isAllowed(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.xjCb("")));
            }
        } else {
            // Local storage is skipped when the day limit is zero or persistence is turned off.
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                stopTaskDelayed(1000);
                return;
            }
            if (BackgroundGeolocation.getLocationDAO(context).persist(tsLocation)) {
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // The stop is deferred into both sync callbacks and the method returns early,
                    // so the task stays alive until the upload finishes.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        public void onSuccess(List<LocationModel> locations) {
                            stopTaskDelayed(1000);
                        }
                        public void onFailure(String error) {
                            stopTaskDelayed(1000);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.xjCb("") + tsLocation));
            }
        }
        stopTaskDelayed(1000);
    }
}
