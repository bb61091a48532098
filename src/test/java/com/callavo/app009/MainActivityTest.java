/*
 * Checks that calls on the plugin's method channel reach the SDK. The test enables the config,
 * sends two calls, counts success answers, then idles the main looper until the config reports
 * disabled or five seconds pass.
 */
package com.callavo.app009;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.LocationManagerPlugin;
import com.dorbefen.locationmanager.adapter.TSConfig;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void callOnPluginChannelRunsStopCommand() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        assertTrue(engine.getPlugins().has(LocationManagerPlugin.class));

        Context context = activity.getApplicationContext();
        TSConfig config = TSConfig.getInstance(context);
        // Enabled is set and checked first, so the final assertFalse shows the channel calls
        // changed it.
        config.updateWithJSONObject(new JSONObject().put("enabled", true));
        assertTrue(config.getEnabled());

        // An array lets the anonymous Result increment the count.
        final int[] answers = new int[1];
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override public void success(Object value) { answers[0]++; }
            @Override public void error(String code, String message, Object details) { }
            @Override public void notImplemented() { }
        };
        // An unknown action is logged and the queue goes on to "" (the stop command, with names hidden).
        engine.getDartExecutor().invokeMethod(LocationManagerPlugin.CHANNEL, "unknown", null, result);
        engine.getDartExecutor().invokeMethod(LocationManagerPlugin.CHANNEL, "", null, result);
        // Expects exactly one success per call, the unknown action included. Error and
        // notImplemented answers are not counted, so either would fail here.
        assertTrue(answers[0] == 2);

        long deadline = System.currentTimeMillis() + 5000;
        // The config can change later on the main looper, so the loop idles it every 20 ms for up
        // to 5 s instead of asserting at once.
        while (config.getEnabled() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertFalse(config.getEnabled());
    }
}
