/*
 * Front object through which the app drives tracking, geofences, the log and upload. stop and
 * changePace write flags to the shared TSConfig and then let TrackingService act on them. The
 * geofence calls keep GeofenceDAO and the GeofencingClient in step. sync uploads LocationDAO's
 * rows on a shared cached thread pool. One instance is kept per application context. Failures from
 * the Play services client are only logged, while database results decide what the callbacks
 * report.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.Http;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: tracking, pace, geofences, the log and sync.
 */
public class BackgroundGeolocation {
    /**
     * Shared pool: sync runs here, and GeofenceBroadcastReceiver hands geofence work to it through
     * getThreadPool; threads are created as needed and reused.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A call with a different application context replaces the instance and drops the old one.
        if (instance == null || instance.context != appContext) {
            instance = new BackgroundGeolocation(appContext);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        // Building the config here also initialises TSLog and its level when the config is new, so
        // logging is ready before the first command.
        TSConfig.getInstance(context);
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    /** Location updates off, geofence monitoring off, enabled false. */
    public void stop(TSCallback callback) {
        // The flag is written before updateLocationUpdates runs, so that call already sees enabled
        // as false.
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.updateLocationUpdates(context);
        // Removing by PendingIntent drops every geofence registered through the receiver, but the
        // rows in GeofenceDAO are kept.
        callGeofencingClient("removeGeofences", client -> client.removeGeofences(GeofenceBroadcastReceiver.getPendingIntent(context)));
        // Success is reported without waiting for the asynchronous removal; a failure there only
        // reaches the log.
        callback.onSuccess();
    }

    /** Moving turns location updates on while tracking (mode 1, enabled); stationary turns them off. */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        TrackingService.updateLocationUpdates(context);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        addGeofences(Collections.singletonList(geofence), null);
    }

    /** Stores the geofences and, while enabled, hands them to Play services. */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // A JSONException stops the loop: geofences before it stay stored, the rest are not
        // stored, and nothing is monitored.
        try {
            for (TSGeofence geofence : geofences) {
                dao.create(geofence);
            }
        } catch (JSONException e) {
            if (callback != null) callback.onFailure(e.getMessage());
            return;
        }
        // While disabled, geofences are only stored and Play services is not told about them.
        if (TSConfig.getInstance(context).getEnabled()) {
            monitorGeofences(geofences);
        }
        if (callback != null) callback.onSuccess();
    }

    /** Hands the geofences to Play services' GeofencingClient; a failure is logged. */
    public void monitorGeofences(List<TSGeofence> geofences) {
        // Nothing to register, so it returns before any request is built.
        if (geofences.isEmpty()) return;
        List<Geofence> list = new ArrayList<>();
        for (TSGeofence geofence : geofences) {
            list.add(geofence.toGeofence());
        }
        // With INITIAL_TRIGGER_ENTER, a device already inside a geofence when it is added gets an
        // ENTER transition at once.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(list)
                .build();
        // The same PendingIntent is used for adding and for removing, so removal by intent covers
        // every geofence added here.
        callGeofencingClient("addGeofences", client -> client.addGeofences(request, GeofenceBroadcastReceiver.getPendingIntent(context)));
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    /** Removes the geofences from the database and from Play services; an empty list removes all. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Starts true so an empty list, which deletes everything, counts as success. With
        // identifiers, any one not found turns it false, but the others are still deleted.
        boolean removed = true;
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        } else {
            for (String identifier : identifiers) {
                // &= evaluates every destroy, so later identifiers are still deleted after a miss.
                removed &= dao.destroy(identifier);
            }
        }
        // Play services is asked to remove regardless of what the database deleted. An empty list
        // removes everything registered through the receiver's PendingIntent.
        callGeofencingClient("removeGeofences", client -> identifiers.isEmpty()
                ? client.removeGeofences(GeofenceBroadcastReceiver.getPendingIntent(context))
                : client.removeGeofences(identifiers));
        if (removed) {
            callback.onSuccess();
        } else {
            // The message lists every requested identifier, not only the missing ones.
            callback.onFailure("geofence not found: " + identifiers);
        }
    }

    /** Calls Play services' GeofencingClient; a failure is logged. */
    private void callGeofencingClient(String what, Function<GeofencingClient, Task<Void>> call) {
        // Failures come two ways: a RuntimeException thrown at once, such as SecurityException
        // without location permission, is caught below; a Task that fails later reaches the
        // listener. Neither reaches the caller.
        try {
            call.apply(LocationServices.getGeofencingClient(context))
                    .addOnFailureListener(e -> TSLog.logger.warn(TSLog.warn(what + ": " + e)));
        } catch (RuntimeException e) {
            TSLog.logger.warn(TSLog.warn(what + ": " + e));
        }
    }

    public void destroyLog(TSCallback callback) {
        if (TSLog.destroyLog(context)) {
            callback.onSuccess();
        } else {
            callback.onFailure("destroyLog failed");
        }
    }

    /**
     * POSTs the stored locations as JSON, with the config's params, to the config's url:
     * on 2xx they are deleted and handed to onSuccess; otherwise onFailure and they stay.
     */
    public void sync(final TSSyncCallback callback) {
        // Runs off the calling thread, so both callbacks are invoked on a pool thread.
        threadPool.execute(() -> {
            // Locking on the class lets one sync run at a time, so two syncs cannot send the same
            // rows twice.
            synchronized (BackgroundGeolocation.class) {
                TSConfig config = TSConfig.getInstance(context);
                String url = config.getUrl();
                // An empty url, which is TSConfig's default, means no upload target.
                if (url.isEmpty()) {
                    callback.onFailure("sync: no url");
                    return;
                }
                LocationDAO dao = getLocationDAO(context);
                List<LocationModel> locations = dao.all();
                // With no rows, it succeeds with the empty list and makes no request.
                if (locations.isEmpty()) {
                    callback.onSuccess(locations);
                    return;
                }
                JSONObject body = new JSONObject();
                JSONArray records = new JSONArray();
                try {
                    JSONObject params = config.getParams();
                    // The config's params become top-level fields of the body, and a param named
                    // location is overwritten below. E.g. params {"user":"a"} and two rows give
                    // {"user":"a","location":[{…},{…}]}.
                    for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        body.put(key, params.get(key));
                    }
                    for (LocationModel location : locations) {
                        records.put(location.getJson());
                    }
                    body.put("location", records);
                } catch (JSONException e) {
                    callback.onFailure(e.getMessage());
                    return;
                }
                String error = Http.post(url, "application/json", body.toString());
                // A null result from Http.post is taken as success.
                if (error == null) {
                    // Deletes by id only the rows that were read and sent, so locations stored
                    // while the request ran stay for the next sync.
                    dao.destroy(locations);
                    TSLog.logger.info("sync: " + locations.size() + " locations sent");
                    callback.onSuccess(locations);
                } else {
                    TSLog.logger.warn(TSLog.warn("sync failed: " + error));
                    callback.onFailure(error);
                }
            }
        });
    }
}
