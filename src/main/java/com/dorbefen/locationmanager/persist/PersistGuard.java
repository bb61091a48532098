/*
 * Single shared gate that reads TSConfig on every call, so a change to persist takes effect at the
 * next check.
 */
package com.dorbefen.locationmanager.persist;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Tells whether a location may be handed to the app's own persistence: only while the
 * config's persist is on.
 */
public class PersistGuard {
    private static final PersistGuard instance = new PersistGuard();

    public static PersistGuard getInstance() {
        return instance;
    }

    public boolean isAllowed(Context context) {
        return TSConfig.getInstance(context).getPersist();
    }
}
