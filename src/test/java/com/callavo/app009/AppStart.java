/*
 * Robolectric smoke test that builds MainActivity through setup and checks that its Flutter engine
 * holds LocationManagerPlugin. It also prints the activity class, package and channel list for a
 * reader to inspect.
 */
package com.callavo.app009;

import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.LocationManagerPlugin;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and prints what started: `mvn test -Dtest=AppStart`. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        // The registry lookup goes by plugin class, so any instance of LocationManagerPlugin
        // counts.
        boolean registered = engine.getPlugins().has(LocationManagerPlugin.class);
        System.out.println("Started " + activity.getClass().getName() + " (package " + activity.getPackageName() + ")");
        System.out.println("Plugin " + LocationManagerPlugin.class.getName() + " on the engine: " + registered);
        System.out.println("Channels with handlers: " + engine.getDartExecutor().getChannels());
        // The only assertion. The printed lines are for information and cannot fail the test.
        assertTrue(registered);
    }
}
