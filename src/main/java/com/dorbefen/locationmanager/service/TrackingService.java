/*
 * Keeps Android location updates in line with TSConfig. updateLocationUpdates turns one shared
 * listener on or off, and each fix that listener receives goes through onLocation, which advances
 * the odometer, posts a TSLocation on EventBus, then persists it and may start a sync.
 * requestLocation works apart from that listener and delivers one fresh fix or an error code.
 * changeTrackingMode chains these: it brings updates in line, re-monitors stored geofences when
 * enabled, then asks for one location. The static trackingListener and lastLocation are the state
 * shared across these calls.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.SettingsStore;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps Android's location updates in line with the config and answers requests for the
 * current location.
 */
public class TrackingService {
    /**
     * Codes passed to TSLocationCallback.onError from requestLocation.
     */
    public static final int LOCATION_ERROR_UNAVAILABLE = 1;
    public static final int LOCATION_ERROR_TIMEOUT = 408;

    /**
     * Milliseconds requestLocation waits for a fix before answering LOCATION_ERROR_TIMEOUT.
     */
    private static final long LOCATION_TIMEOUT = 30000;
    /**
     * Minimum milliseconds between tracked fixes. The config's distance filter also applies.
     */
    private static final long UPDATE_INTERVAL = 1000;

    /**
     * Non-null exactly while tracked updates are registered. It stops a second registration.
     */
    private static LocationListener trackingListener;
    /**
     * The previous tracked fix, which the odometer measures from. It is cleared whenever updates
     * start, so distance covered while updates were off is never added.
     */
    private static Location lastLocation;

    /** Mode 1 follows the device's locations, mode 0 geofences alone; answers with one current location. */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSLog.logger.info("trackingMode: " + trackingMode);
        // The trackingMode argument is only logged. The mode actually applied is the one TSConfig
        // holds, so the config must already carry the new mode before this call.
        updateLocationUpdates(context);
        if (TSConfig.getInstance(context).getEnabled()) {
            // Every stored geofence is handed over again, whichever mode is in effect.
            BackgroundGeolocation.getInstance(context).monitorGeofences(GeofenceDAO.getInstance(context).all());
        }
        // The callback always gets its single answer from requestLocation, even when tracked
        // updates are off.
        requestLocation(context, callback);
    }

    /** Location updates on while enabled, in tracking mode 1 and moving; off otherwise. */
    public static synchronized void updateLocationUpdates(Context context) {
        // The method is synchronized on the class, so two callers cannot both see a null listener
        // and register twice.
        final Context appContext = context.getApplicationContext();
        TSConfig config = TSConfig.getInstance(appContext);
        LocationManager locationManager = TSLocationManager.getInstance(appContext).getLocationManager();
        // Example: enabled and in location mode but not moving gives false, and any running
        // listener is removed.
        boolean track = config.getEnabled() && config.getTrackingMode() == TSConfig.TRACKING_MODE_LOCATION && config.getIsMoving();
        if (!track) {
            if (trackingListener != null) {
                locationManager.removeUpdates(trackingListener);
                trackingListener = null;
                TSLog.logger.info("location updates off");
            }
            return;
        }
        // Already running: the provider and distance filter are not read again, so a change to
        // either only applies after an off and on cycle.
        if (trackingListener != null) return;
        String provider = TSLocationManager.getInstance(appContext).getCurrentLocationProvider();
        if (provider == null) {
            TSLog.logger.warn(TSLog.warn("no location provider enabled"));
            return;
        }
        // The service and activity recognition are started before registration, and they stay
        // started even if the request below throws.
        SettingsStore.startLocationService(appContext);
        ActivityRecognitionService.start(appContext);
        lastLocation = null;
        trackingListener = location -> onLocation(appContext, location);
        try {
            locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, config.getDistanceFilter(), trackingListener, Looper.getMainLooper());
            TSLog.logger.info("location updates on: " + provider);
        } catch (SecurityException e) {
            // Cleared so the next call tries again instead of treating updates as on.
            trackingListener = null;
            TSLog.logger.error(TSLog.error("location updates: " + e.getMessage()));
        }
    }

    /** A tracked location: odometer, EventBus, persist and sync as the config says. */
    private static void onLocation(final Context context, Location location) {
        TSConfig config = TSConfig.getInstance(context);
        if (lastLocation != null) {
            // Adds the metres between consecutive fixes; the first fix after start only seeds
            // lastLocation. For example, two fixes 100 m apart raise the odometer by 100.
            config.setOdometer(config.getOdometer() + lastLocation.distanceTo(location));
        }
        lastLocation = location;
        // The provider is read again here, so it can differ from the one delivering updates, or be
        // null if both providers were turned off.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(),
                TSLocationManager.getInstance(context).getCurrentLocationProvider());
        TSLog.logger.debug("location: " + tsLocation);
        // Posted before any persistence check, so subscribers see every tracked fix.
        EventBus.getDefault().post(tsLocation);

        // Goes on only when shouldPersist, persist and a non-zero maxDaysToPersist all allow it.
        if (!config.shouldPersist(tsLocation) || !config.getPersist() || config.getMaxDaysToPersist() == 0) return;
        // A sync is attempted only after this fix was stored.
        if (!BackgroundGeolocation.getLocationDAO(context).persist(tsLocation)) return;
        if (config.getAutoSync() && !config.getUrl().isEmpty()) {
            // The outcome of this automatic sync is ignored.
            BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                @Override public void onSuccess(List<LocationModel> locations) {}
                @Override public void onFailure(String error) {}
            });
        }
    }

    /** Answers with one fresh location, or onError when none can be had. */
    public static void requestLocation(Context context, final TSLocationCallback callback) {
        final Context appContext = context.getApplicationContext();
        TSLocationManager tsLocationManager = TSLocationManager.getInstance(appContext);
        final LocationManager locationManager = tsLocationManager.getLocationManager();
        final String provider = tsLocationManager.getCurrentLocationProvider();
        if (provider == null) {
            callback.onError(LOCATION_ERROR_UNAVAILABLE);
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the lambda refer to its own listener when it removes it.
        final LocationListener[] listener = new LocationListener[1];
        // Removes the listener before reporting, so a fix arriving later cannot reach the callback
        // after onError.
        final Runnable timeout = () -> {
            locationManager.removeUpdates(listener[0]);
            callback.onError(LOCATION_ERROR_TIMEOUT);
        };
        listener[0] = location -> {
            // Cancels the pending timeout first, so a delivered fix is not followed by a timeout
            // error.
            handler.removeCallbacks(timeout);
            locationManager.removeUpdates(listener[0]);
            callback.onLocation(new TSLocation(appContext, location, ActivityRecognitionService.getLastActivity(), provider));
        };
        try {
            // Zero time and zero distance ask for the first available fix.
            locationManager.requestLocationUpdates(provider, 0, 0, listener[0], Looper.getMainLooper());
            // The timer is posted only after registration succeeded, so a SecurityException leaves
            // no timeout behind.
            handler.postDelayed(timeout, LOCATION_TIMEOUT);
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("requestLocation: " + e.getMessage()));
            callback.onError(LOCATION_ERROR_UNAVAILABLE);
        }
    }
}
