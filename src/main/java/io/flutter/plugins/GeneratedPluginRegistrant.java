/*
 * Adds the location plugin to the given engine's plugin registry. If construction or registration
 * throws, the error goes to logcat and the engine runs on without the plugin.
 */
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's Flutter plugins on an engine (as Flutter's tool would generate it). */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.dorbefen.locationmanager.LocationManagerPlugin());
        } catch (Exception e) {
            // The exception is logged with its stack trace and not rethrown, so a missing plugin
            // shows only in logcat.
            Log.e(TAG, "Error registering plugin com.dorbefen.locationmanager.LocationManagerPlugin", e);
        }
    }
}
