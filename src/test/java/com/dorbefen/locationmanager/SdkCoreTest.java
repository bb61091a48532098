/*
 * Robolectric tests of the location SDK: pace changes driving recording, the odometer and EventBus
 * posts; tracking-mode answers and the unavailable error; config keys and persist modes; log
 * upload to a local HTTP server; log destruction; and the command queue. All tests share the
 * application, its TSConfig and the shadowed LocationManager held in fields. Fixes are fed in with
 * simulateLocation, and the main looper is drained so posted work runs before assertions. Results
 * that come back later are polled with await, which keeps draining the looper while it waits.
 */
package com.dorbefen.locationmanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.google.android.gms.location.DetectedActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Binds the SDK (config, log, database) to this test's application.
    private final TSConfig config = TSConfig.getInstance(app);
    /**
     * Shadow of the system LocationManager; simulateLocation hands a fix to whatever listeners the
     * SDK has registered.
     */
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
    /**
     * Filled by onLocation only while this instance is registered on the default EventBus, which
     * only the pace test does.
     */
    private final List<TSLocation> posted = new ArrayList<>();

    /** Records a TSCallback's answer: "ok" or the failure's reason. */
    static class Answer implements TSCallback {
        /**
         * Volatile so that an answer written on another thread is seen by await's polling loop.
         */
        volatile String value;
        @Override public void onSuccess() { value = "ok"; }
        @Override public void onFailure(String error) { value = error; }
    }

    @Subscribe
    public void onLocation(TSLocation location) { posted.add(location); }

    /**
     * Builds a GPS fix at a fixed longitude of 13.4 with 5 m accuracy; elapsed realtime is the
     * millisecond time in nanoseconds, e.g. 3000 ms gives 3,000,000,000 ns.
     */
    private static Location at(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    /**
     * Polls for up to 5 s, draining the main looper and sleeping 20 ms each turn; the final assert
     * tests once more, so a result landing at the deadline still passes and a timeout fails the
     * test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void changePaceTurnsTrackingOnAndOff() throws Exception {
        config.updateWithJSONObject(new JSONObject().put("enabled", true).put("trackingMode", 1));
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(app);
        EventBus.getDefault().register(this);
        try {
            // Pace set to moving, so the two fixes that follow are posted, stored and counted by
            // the odometer.
            bg.changePace(true, new Answer());
            locations.simulateLocation(at(52.5200, 1000));
            locations.simulateLocation(at(52.5209, 3000)); // ~100 m north
            ShadowLooper.idleMainLooper();
            // 0.0009° of latitude at about 111 km per degree is roughly 100 m, allowed within 2 m.
            assertEquals(100, config.getOdometer(), 2);
            assertEquals(2, posted.size());
            assertEquals(2, BackgroundGeolocation.getLocationDAO(app).all().size());

            // After the pace returns to stationary, the third fix is neither posted nor stored, so
            // both counts stay at 2.
            bg.changePace(false, new Answer());
            locations.simulateLocation(at(52.5218, 5000));
            ShadowLooper.idleMainLooper();
            assertEquals(2, posted.size());
            assertEquals(2, BackgroundGeolocation.getLocationDAO(app).all().size());
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving this instance
            // subscribed for later tests.
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void trackingModeAnswersWithCurrentLocationOrError() {
        // One-element arrays serve as holders that the anonymous callback can write into.
        final TSLocation[] answer = new TSLocation[1];
        final Integer[] error = new Integer[1];
        TSLocationCallback callback = new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) { answer[0] = location; }
            @Override public void onError(Integer code) { error[0] = code; }
        };
        config.setTrackingMode(TSConfig.TRACKING_MODE_GEOFENCES);
        TrackingService.changeTrackingMode(app, TSConfig.TRACKING_MODE_GEOFENCES, callback);
        locations.simulateLocation(at(48.137, 1000));
        ShadowLooper.idleMainLooper();
        assertEquals(48.137, answer[0].getLocation().getLatitude(), 1e-9);

        // With both providers off, requestLocation must answer through onError with the
        // unavailable code rather than with a location.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TrackingService.requestLocation(app, callback);
        ShadowLooper.idleMainLooper();
        assertEquals(TrackingService.LOCATION_ERROR_UNAVAILABLE, (int) error[0]);
    }

    @Test
    public void configStoresKeysAndAppliesPersistMode() throws Exception {
        config.updateWithJSONObject(new JSONObject().put("enabled", true).put("trackingMode", 0)
                .put("url", "http://sync.test").put("params", new JSONObject().put("user", 7)));
        assertTrue(config.getEnabled());
        assertEquals(0, (int) config.getTrackingMode());
        assertEquals("http://sync.test", config.getUrl());
        assertEquals(7, config.getParams().getInt("user"));

        // Two identical fixes, except that fence also carries a geofence ENTER event, so
        // shouldPersist can be compared between them.
        TSLocation plain = new TSLocation(app, at(1, 1), new DetectedActivity(DetectedActivity.STILL, 100));
        TSLocation fence = new TSLocation(app, at(1, 1), new DetectedActivity(DetectedActivity.STILL, 100));
        fence.setGeofence(new TSGeofence.Builder().setIdentifier("home").setRadius(100).build(), "ENTER");
        int[] modes = {TSConfig.PERSIST_MODE_ALL, TSConfig.PERSIST_MODE_LOCATION, TSConfig.PERSIST_MODE_GEOFENCE, TSConfig.PERSIST_MODE_NONE};
        // One pair per mode in array order, plain fix first and fence fix second: ALL gives TT,
        // LOCATION TF, GEOFENCE FT, NONE FF.
        String expected = "TT TF FT FF ";
        StringBuilder actual = new StringBuilder();
        for (int mode : modes) {
            config.updateWithJSONObject(new JSONObject().put("persistMode", mode));
            actual.append(config.shouldPersist(plain) ? 'T' : 'F').append(config.shouldPersist(fence) ? 'T' : 'F').append(' ');
        }
        assertEquals(expected, actual.toString());
    }

    @Test
    public void uploadLogPostsRecordsAndReportsFailure() throws Exception {
        final String[] body = new String[1];
        final int[] status = {200};
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the posted body and replies with status[0] and no body (length -1), so the test
        // can switch the reply to 500 later.
        server.createContext("/", exchange -> {
            body[0] = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
            TSLog.logger.info("upload me");
            Answer ok = new Answer();
            TSLog.uploadLog(app, url, SQLQuery.create(), ok);
            // uploadLog answers asynchronously, so the test waits until the callback has been
            // called.
            await(() -> ok.value != null);
            assertEquals("ok", ok.value);
            assertTrue(body[0], body[0].contains("INFO upload me"));

            // The same server now answers 500, and the failure reason must mention that status.
            status[0] = 500;
            Answer failed = new Answer();
            TSLog.uploadLog(app, url, SQLQuery.create(), failed);
            await(() -> failed.value != null);
            assertTrue(failed.value, failed.value.contains("500"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void destroyLogEmptiesTheLog() {
        TSLog.logger.info("short-lived record");
        assertTrue(TSLog.getLog(app, SQLQuery.create()).contains("short-lived record"));
        Answer answer = new Answer();
        BackgroundGeolocation.getInstance(app).destroyLog(answer);
        // destroyLog is checked straight after the call with no wait, so it must answer before it
        // returns.
        assertEquals("ok", answer.value);
        assertFalse(TSLog.getLog(app, SQLQuery.create()).contains("short-lived record"));
    }

    @Test
    public void commandQueueRunsBatchInOrderPastBadCommands() throws Exception {
        config.setEnabled(true);
        // An empty batch goes first; the queue must go on to the next batch.
        CommandTask.enqueue(app, new JSONArray()); // malformed: logged, the queue goes on
        CommandTask.enqueue(app, new JSONArray("[[\"a\"], [], [\"b\"], [\"\"]]"));
        // The final "" command ends with tracking disabled, which is what the test waits for.
        await(() -> !config.getEnabled());
        String log = TSLog.getLog(app, SQLQuery.create());
        int a = log.indexOf("ERROR ‼️  a\n"), b = log.indexOf("ERROR ‼️  b\n");
        // Requires a's ERROR line before b's, and an "INFO null" line after b's, which shows the
        // batch ran in order past the empty command.
        assertTrue(log, a >= 0 && b > a && log.indexOf("INFO null\n", b) > b); // then "" (stop)
    }
}
