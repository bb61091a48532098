/*
 * Gives out increasing task ids, each backed by its own partial wake lock that releases itself
 * after three minutes. stopBackgroundTask releases a lock early and forgets its id. Both methods
 * synchronize on the shared instance, which guards the counter and the map.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Background tasks: each holds the device awake until it is stopped or its time limit passes.
 */
public class BackgroundTaskManager {
    /**
     * 180,000 ms is the longest any single task keeps the CPU awake.
     */
    private static final long TIME_LIMIT = 3 * 60 * 1000;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        // Ids start at 1 and are never reused.
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task" + taskId);
        // The lock is not reference counted, so one release ends the hold no matter how often
        // acquire ran.
        wakeLock.setReferenceCounted(false);
        // When the timeout expires, the lock is released but its map entry stays until stop is
        // called with that id.
        wakeLock.acquire(TIME_LIMIT);
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // An unknown or already stopped id is ignored, and isHeld skips a lock that the timeout
        // already released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
