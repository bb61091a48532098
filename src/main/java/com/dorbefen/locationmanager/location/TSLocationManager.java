/*
 * Gives out one shared wrapper around the system LocationManager, bound to the application
 * context, and picks the provider that the tracking and one-shot location code should use.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Wraps Android's LocationManager for the SDK.
 */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;

    public static synchronized TSLocationManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context, such as a fresh Robolectric application in a new test,
        // gets a new wrapper. The same context reuses the existing one.
        if (instance == null || instance.context != appContext) {
            instance = new TSLocationManager(appContext);
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    /** The best enabled provider: GPS, else network; null when neither is on. */
    public String getCurrentLocationProvider() {
        // GPS wins whenever it is enabled, even when network is enabled too. Callers must handle
        // the null result.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
        return null;
    }
}
