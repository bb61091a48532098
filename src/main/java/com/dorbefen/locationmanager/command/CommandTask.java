/*
 * Runs commands, each given as a JSON array of an action name and an optional argument, against
 * the background geolocation engine, one after another. enqueue parses either one command or an
 * array of commands into a shared static queue while holding its lock. It then starts a drain only
 * if none is active, which the atomic flag decides. processNext takes the head task and submits it
 * to the engine's thread pool. The task's run picks a handler by action name, and the handler's
 * success or error callback calls processNext again, so the next command starts only after the
 * previous one reports back.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {
    public static final String TAG = Application.xjCb("");
    private static final String NAME = Application.xjCb("");
    /**
     * Pending tasks shared by all callers, always accessed while synchronized on the list itself;
     * tasks are appended at the end and removed from index 0, so they run in arrival order.
     */
    private static final List<CommandTask> queue = new ArrayList<>();
    /**
     * True while a chain of processNext calls is working through the queue; compareAndSet in
     * enqueue keeps a second chain from starting alongside it.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * Held weakly, so the queued command does not keep the context alive; getContext turns a
     * collected context into a CommandException.
     */
    private WeakReference<Context> contextRef;
    private String action;
    /**
     * Stays null when the command array has only one element; handlers check its exact runtime
     * class through requireArgumentType.
     */
    private Object argument = null;
    /**
     * Supplied by processNext through start; every handler must end by calling it, because that
     * call is what moves the queue on.
     */
    private Callback callback;

    /**
     * For ["x", {...}] the action is "x" and the argument is the JSONObject, while for ["x"] the
     * argument stays null; an empty array makes getString(0) throw, and that becomes a
     * CommandException.
     */
    private CommandTask(JSONArray params) throws CommandException {
        try {
            this.action = params.getString(0);
            if (params.length() > 1) {
                this.argument = params.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.xjCb(""));
        }
    }

    /**
     * Builds a geofence from incoming JSON params.
     * @throws JSONException
     */
    private static TSGeofence buildGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        // Every key is optional; keys that are absent leave the builder's own defaults in place,
        // and build may still reject the result with TSGeofence.Exception.
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (params.has(Application.xjCb(""))) builder.setIdentifier(params.getString(Application.xjCb("")));
        if (params.has(Application.xjCb(""))) builder.setLatitude(params.getDouble(Application.xjCb("")));
        if (params.has(Application.xjCb(""))) builder.setLongitude(params.getDouble(Application.xjCb("")));
        if (params.has(Application.xjCb(""))) builder.setRadius((float) params.getDouble(Application.xjCb("")));

        // Unlike the getDouble calls, these casts accept only values already stored as Boolean or
        // Integer, so a loitering delay of 5000.0 fails the cast instead of being converted.
        if (params.has(Application.xjCb(""))) builder.setNotifyOnEntry( (Boolean) params.get(Application.xjCb("")));
        if (params.has(Application.xjCb(""))) builder.setNotifyOnExit( (Boolean) params.get(Application.xjCb("")));
        if (params.has(Application.xjCb(""))) builder.setNotifyOnDwell( (Boolean) params.get(Application.xjCb("")));
        if (params.has(Application.xjCb(""))) builder.setLoiteringDelay( (Integer) params.get(Application.xjCb("")));
        if (params.has(Application.xjCb(""))) builder.setExtras(params.getJSONObject(Application.xjCb("")));

        return builder.build();
    }

    /**
     * Both fields are assigned before the task is submitted, so run on the pool thread sees the
     * context and callback.
     */
    private void start(final Context context, final Callback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;

        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Enqueues one or more commands.
     * @param context context
     * @param params (Array) List of command params
     */
    public static void enqueue(final Context context, JSONArray params) {
        // The lock is held across the whole batch, so processNext never sees only part of a batch.
        synchronized(queue) {
            try {
                // A nested first element marks a batch: [["a"],["b", 1]] queues two tasks, while
                // ["b", 1] queues one. An empty params array throws here and queues nothing. A
                // non-array entry inside a batch stops the loop, but entries before it stay
                // queued.
                if (params.get(0).getClass() == JSONArray.class) {
                    int len = params.length();
                    for (int i=0;i<len;i++) {
                        CommandTask.addToQueue(params.getJSONArray(i));
                    }
                } else {
                    CommandTask.addToQueue(params);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.xjCb("") + e.getMessage()));
            }
        }

        // This runs outside the lock; if a drain is already active, that chain picks up the new
        // tasks, because processNext checks the queue under the same lock.
        if (draining.compareAndSet(false, true)) {
            // Start draining the queue unless it is already being drained.
            processNext(context);
        }
    }

    /**
     * Only called from enqueue with the queue lock held; a command that fails to parse is logged
     * and skipped, and the rest of the batch continues.
     */
    private static void addToQueue(JSONArray params) {
        try {
            CommandTask task = new CommandTask(params);
            CommandTask.queue.add(task);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private static void processNext(final Context context) {
        // The empty check and the flag reset happen under the lock enqueue uses for adding. A task
        // added at the same moment is therefore either found here or sees the flag already false,
        // and its enqueue starts a new chain.
        synchronized(queue) {
            if (queue.isEmpty()) {
                draining.set(false);
                return;
            }

            CommandTask task = queue.remove(0);
            // start only submits to the pool, so the lock is released quickly, and the callbacks
            // below run later on whichever thread the handler completes on.
            task.start(context, new Callback() {
                @Override
                public void onError(CommandException error) {
                    // A failed command is logged and the drain moves on, so one bad command does
                    // not block those queued after it.
                    TSLog.logger.error(TSLog.error(error.toString() + Application.xjCb("")), error);
                    processNext(context);
                }

                @Override
                public void onSuccess() {
                    processNext(context);
                }
            });
        }
    }


    /**
     * Each call to either method triggers one processNext, so a handler should report exactly once
     * per command.
     */
    interface Callback{
        void onSuccess();
        void onError(CommandException error);
    }

    /**
     * Runs on a pool thread. Action names match case-insensitively, an unknown action is reported
     * through onError, and a CommandException from getContext or requireArgumentType is routed to
     * the same callback.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.xjCb("") + action + Application.xjCb("") + argument + Application.xjCb(""));

        try {
            if (action.equalsIgnoreCase(Application.xjCb(""))) {
                stopTracking();
            } else if (action.equalsIgnoreCase(Application.xjCb(""))) {
                setTrackingMode(TSConfig.TRACKING_MODE_LOCATION);
            } else if (action.equalsIgnoreCase(Application.xjCb(""))) {
                setTrackingMode(TSConfig.TRACKING_MODE_GEOFENCES);
            } else if (action.equalsIgnoreCase(Application.xjCb(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.xjCb(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.xjCb(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.xjCb(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.xjCb(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.xjCb(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.xjCb(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.xjCb(""))) {
                destroyLog();
            } else {
                callback.onError(new CommandException(Application.xjCb("") + action));
            }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }

    /**
     * Stop tracking.
     * @throws CommandException
     */
    private void stopTracking() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.stop(new TSCallback() {
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }
    /**
     * Set tracking mode.
     * @throws CommandException
     */
    private void setTrackingMode(final int trackingMode) throws CommandException {
        // The new mode is saved to config before any service call. If the mode is unchanged or
        // tracking is disabled, only one location is requested. Otherwise the service switches
        // modes. For example, enabled tracking in location mode asked for geofences takes the
        // changeTrackingMode path. Either way the command completes on the first location or an
        // error code.
        final Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        // Compared before setTrackingMode on the next line, which would otherwise make the two
        // values always equal.
        boolean willChangeTrackingMode = (config.getTrackingMode().intValue() != trackingMode);
        config.setTrackingMode(trackingMode);

        TSLocationCallback tsLocationCallback = new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) {
                callback.onSuccess();
            }
            @Override public void onError(Integer errorCode) {
                callback.onError(new CommandException(errorCode.toString()));
            }
        };
        if (!willChangeTrackingMode || !enabled) {
            TrackingService.requestLocation(context, tsLocationCallback);
        } else {
            TrackingService.changeTrackingMode(context, trackingMode, tsLocationCallback);
        }
    }
    /**
     * Change pace.
     * @throws CommandException
     */
    private void changePace() throws CommandException {
        // The engine is called only when the requested state differs: if config already says
        // moving and the argument is true, the command succeeds at once.
        requireArgumentType(Boolean.class);
        final Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean) argument;
        boolean willChangePace = (config.getIsMoving().booleanValue() != isMoving);
        if (willChangePace) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onFailure(String error) {
                    callback.onSuccess(); // Failure is not reported as an error.
                }
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Updates the TSConfiguration from JSONObject
     * @throws CommandException
     */
    private void updateConfig() throws CommandException {
        // Completes synchronously; the callback fires right after the config is updated.
        requireArgumentType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(getContext());
        config.updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
    }

    /**
     * Add a single geofence
     * @throws CommandException
     */
    private void addGeofence() throws CommandException {
        // addGeofence is called without a callback, so success is reported immediately after it
        // returns; only parsing and builder errors become onError.
        requireArgumentType(JSONObject.class);
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());

        try {
            TSGeofence geofence = buildGeofence((JSONObject) argument);
            bgGeo.addGeofence(geofence);
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    /**
     * Add multiple-geofences in one call.
     * @throws CommandException
     */
    private void addGeofences() throws CommandException {
        requireArgumentType(JSONArray.class);

        JSONArray jsonArray = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();

        // All geofences are built before anything is sent, so the first bad entry ends the command
        // with an error and none are added; an empty array passes an empty list.
        for (int i=0, len=jsonArray.length();i<len;i++) {
            try {
                geofences.add(buildGeofence(jsonArray.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());

        bgGeo.addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Remove a geofence by identifier.
     * @throws CommandException
     */
    private void removeGeofence() throws CommandException {
        requireArgumentType(String.class);
        Context context = getContext();
        // The argument is already known to be a String, so this just gives it the String type.
        String identifier = String.valueOf(argument);
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess(); // Failure is not reported as an error.
            }
        });
    }

    /**
     * Remove multiple geofences. Executed in single batch.
     *
     * @throws CommandException
     */
    private void removeGeofences() throws CommandException {
        // A missing argument is treated as an empty array, so the command still passes the type
        // check and sends an empty identifier list.
        if (argument == null) { argument = new JSONArray(); }
        requireArgumentType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray array = (JSONArray) argument;
            int count = array.length();
            for (int i=0;i<count;i++) {
                // toString accepts non-string identifiers, so [1, "a"] becomes "1" and "a".
                identifiers.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess(); // Failure is not reported as an error.
            }
        });
    }

    /**
     * Uploads current tracking log
     * @throws CommandException
     */
    private void uploadLog() throws CommandException {
        // The argument is the upload destination; the log is read with the default query from
        // SQLQuery.create.
        requireArgumentType(String.class);
        String destination = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();

        TSLog.uploadLog(getContext(), destination, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Clears the log
     * @throws CommandException
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Retrieve context.  Throws CommandException error if context is null
     * @throws CommandException
     */
    private Context getContext() throws CommandException {
        // contextRef is set in start, so this is only valid once the task has been started.
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.xjCb(""));
        }
        return context;
    }

    /**
     * Helper checks the correct argument type is passed
     * @throws CommandException
     */
    private void requireArgumentType(Class<?> clazz) throws CommandException {
        // The class must match exactly, so an Integer where Boolean is required, or a subclass of
        // the required type, is rejected with an error naming the expected and actual classes.
        if (argument == null) {
            throw new CommandException(action + Application.xjCb("") + clazz + Application.xjCb(""));
        } else if (argument.getClass() != clazz) {
            throw new CommandException(action + Application.xjCb("") + clazz + Application.xjCb("") + argument.getClass().toString());
        }
    }

    @SuppressWarnings("WeakerAccess")
    class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @Override
        public String toString() {
            // The stored message is kept in this class's own field, and this method is where it
            // appears in log lines such as those in processNext and addToQueue.
            return Application.xjCb("") + message;
        }
    }
}
