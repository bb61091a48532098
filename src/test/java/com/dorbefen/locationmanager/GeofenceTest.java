/*
 * Robolectric tests for geofences, stored locations and sync through BackgroundGeolocation.
 * Geofences are added and removed through the SDK and checked in GeofenceDAO. ENTER transitions
 * are simulated as broadcasts to GeofenceBroadcastReceiver, and the results are read back through
 * EventBus subscribers, the LocationDAO and a local HTTP server. Asynchronous work is awaited by
 * idling the main looper in polling loops. All tests share the application's singletons, and
 * tearDown only unregisters the subscriber.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbefen.locationmanager.adapter.*;
import com.dorbefen.locationmanager.adapter.callback.*;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.*;
import com.dorbefen.locationmanager.event.*;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.*;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * These fields are built per test instance from the Robolectric application.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final BackgroundGeolocation bg = BackgroundGeolocation.getInstance(ctx);
    private final LocationDAO locations = BackgroundGeolocation.getLocationDAO(ctx);
    private Sub sub;

    /**
     * Collects GeofenceEvents. A copy-on-write list lets events be added from another thread while
     * the test thread reads it.
     */
    public static class Sub {
        final List<Object> got = new CopyOnWriteArrayList<>();
        @Subscribe public void on(GeofenceEvent e) { got.add(e); }
    }

    /**
     * Also collects PersistEvents, so both kinds of event land in one ordered list.
     */
    public static class PersistSub extends Sub {
        @Subscribe public void on(PersistEvent e) { got.add(e); }
    }

    /**
     * One object serves both callback interfaces. The fields are volatile because callbacks may
     * run on another thread while the test thread polls them.
     */
    static class Cb implements TSCallback, TSSyncCallback {
        volatile boolean ok;
        volatile String failure;
        volatile List<LocationModel> synced;
        public void onSuccess() { ok = true; }
        public void onSuccess(List<LocationModel> l) { synced = l; }
        public void onFailure(String e) { failure = e; }
    }

    @After
    public void tearDown() {
        // Without this, a subscriber from one test would keep receiving events in the next.
        if (sub != null) EventBus.getDefault().unregister(sub);
    }

    private static TSGeofence fence(String id, float radius) throws Exception {
        // Every fence from this helper is centred at 45.5, -73.6. The triggering location sent by
        // enter is at 45.51 with the same longitude, about 1.1 km north.
        return new TSGeofence.Builder().setIdentifier(id).setLatitude(45.5).setLongitude(-73.6).setRadius(radius).build();
    }

    private void config(String json) throws Exception {
        TSConfig.getInstance(ctx).updateWithJSONObject(new JSONObject(json));
    }

    private TSLocation location(double lat) {
        // Only the latitude varies. The provider is "gps" and the activity is STILL with
        // confidence 100.
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(-73.6);
        return new TSLocation(ctx, l, new DetectedActivity(DetectedActivity.STILL, 100));
    }

    /** An ENTER transition at latitude 45.51, as Play services sends it. */
    private void enter(TSGeofence... fences) {
        // Each geofence is marshalled to bytes through its Parcelable form and carried in the list
        // extra of the broadcast.
        ArrayList<byte[]> list = new ArrayList<>();
        for (TSGeofence f : fences) {
            Parcel p = Parcel.obtain();
            ((Parcelable) f.toGeofence()).writeToParcel(p, 0);
            list.add(p.marshall());
            p.recycle();
        }
        String x = "com.google.android.location.intent.extra.";
        // The intent is addressed explicitly to the receiver class, with the transition,
        // triggering location and fence list as extras.
        ctx.sendBroadcast(new Intent(ctx, GeofenceBroadcastReceiver.class)
                .putExtra(x + "transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(x + "triggering_location", location(45.51).getLocation())
                .putExtra(x + "geofence_list", list));
    }

    /**
     * Idles the main looper every 20 ms until the condition holds or 5 s pass. It then returns the
     * condition's final value so the caller can assert it.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    public void addsAndRemovesGeofences() throws Exception {
        config("{\"enabled\":true}");
        TSGeofence work = new TSGeofence.Builder().setIdentifier("work").setLatitude(1).setLongitude(2)
                .setRadius(50).setNotifyOnDwell(true).setLoiteringDelay(30000).build();
        // One fence goes in through addGeofence and two through addGeofences with a null callback;
        // all three must reach the DAO.
        bg.addGeofence(fence("home", 100));
        bg.addGeofences(Arrays.asList(work, fence("gym", 80)), null);
        GeofenceDAO dao = GeofenceDAO.getInstance(ctx);
        assertEquals(3, dao.all().size());
        // Comparing the JSON text checks that the dwell flag and loitering delay survive storage.
        assertEquals(work.toJson().toString(), dao.find("work").toJson().toString());

        Cb one = new Cb();
        bg.removeGeofence("home", one);
        assertTrue(one.ok);
        assertNull(dao.find("home"));
        assertNotNull(dao.find("gym"));

        Cb all = new Cb();
        // An empty list removes every geofence, not none.
        bg.removeGeofences(Collections.emptyList(), all);
        assertTrue(all.ok);
        assertTrue(dao.all().isEmpty());
    }

    @Test
    public void builderRefusesUnmonitorableGeofence() {
        // A null identifier and a zero radius both make build throw TSGeofence.Exception.
        assertThrows(TSGeofence.Exception.class, () -> fence(null, 100));
        assertThrows(TSGeofence.Exception.class, () -> fence("home", 0));
    }

    @Test
    public void transitionPersistsLocationForStoredGeofenceOnly() throws Exception {
        TSGeofence home = new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5).setLongitude(-73.6)
                .setRadius(100).setExtras(new JSONObject("{\"floor\":3}")).build();
        bg.addGeofence(home);
        EventBus.getDefault().register(sub = new Sub());
        // The "unknown" fence was never stored, so only home's transition should produce a record
        // and an event.
        enter(fence("unknown", 100), home);

        // The record is checked right after the first event, so this relies on the location being
        // stored by the time that event is seen.
        assertTrue(await(() -> !sub.got.isEmpty()));
        List<LocationModel> stored = locations.all();
        assertEquals(1, stored.size());
        assertEquals(1, sub.got.size());
        JSONObject json = stored.get(0).getJson();
        // The stored coords come from the triggering location at 45.51, not from the fence centre
        // at 45.5.
        assertEquals(45.51, json.getJSONObject("coords").getDouble("latitude"), 1e-9);
        JSONObject geofence = json.getJSONObject("geofence");
        assertEquals("home", geofence.getString("identifier"));
        assertEquals("ENTER", geofence.getString("action"));
        // The extras come from the stored home fence, where floor is 3, and not from the
        // broadcast.
        assertEquals(3, geofence.getJSONObject("extras").getInt("floor"));
        assertEquals("home", ((GeofenceEvent) sub.got.get(0)).getGeofence().getIdentifier());
    }

    /** Lets the main looper's clock run until the last transition's background task is stopped. */
    private static boolean released() throws InterruptedException {
        // Up to 50 rounds, each advancing the looper clock one second and then sleeping 100 ms, so
        // it gives up after about 50 simulated seconds.
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Checks the most recently created wake lock, which is taken to be the last
            // transition's.
            if (!ShadowPowerManager.getLatestWakeLock().isHeld()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void transitionStopsItsBackgroundTask() throws Exception {
        TSGeofence home = fence("home", 100);
        bg.addGeofence(home);
        // With autoSync off, the first transition is expected to store one record and release its
        // task.
        config("{\"autoSync\":false}");
        enter(home);
        assertTrue(released());
        assertEquals(1, locations.all().size());

        // Second pass: with maxRecordsToPersist 0, the transition must still release its
        // background task.
        config("{\"maxRecordsToPersist\":0}");
        enter(home);
        assertTrue(released());
    }

    @Test
    public void persistSubscriberTakesTheLocationInsteadOfTheDatabase() throws Exception {
        TSGeofence home = fence("home", 100);
        bg.addGeofence(home);
        EventBus.getDefault().register(sub = new PersistSub());
        enter(home);

        // Two entries are expected. Index 0 is read as the PersistEvent, so it must arrive before
        // the GeofenceEvent.
        assertTrue(await(() -> sub.got.size() == 2));
        PersistEvent event = (PersistEvent) sub.got.get(0);
        assertEquals("home", event.getLocation().getGeofence().getString("identifier"));
        // With a PersistEvent subscriber registered, nothing should reach the LocationDAO.
        assertTrue(locations.all().isEmpty());
    }

    @Test
    public void syncPostsLocationsWithParamsAndDeletesThemOn2xx() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // An array lets the server handler read the status that the test changes between syncs. It
        // starts at 500.
        int[] status = {500};
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            bodies.add(new String(x.getRequestBody().readAllBytes()));
            // A length of -1 sends the status with no response body.
            x.sendResponseHeaders(status[0], -1);
            x.close();
        });
        server.start();
        try {
            // The params object is expected to be merged into the top level of each posted body,
            // which is checked below as "user".
            config("{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/sync\",\"params\":{\"user\":\"u7\"}}");
            TSLocation a = location(10);
            // Two records are stored in order: latitude 10, kept as a for its uuid, then latitude
            // 20.
            locations.persist(a);
            locations.persist(location(20));

            Cb failed = new Cb();
            bg.sync(failed);
            assertTrue(await(() -> failed.failure != null));
            assertTrue(failed.failure, failed.failure.contains("500"));
            // A failed sync must leave both records in place.
            assertEquals(2, locations.all().size());

            status[0] = 200;
            Cb synced = new Cb();
            bg.sync(synced);
            assertTrue(await(() -> synced.synced != null));
            // bodies.get(1) is the second request, the successful one. The first was the 500
            // attempt.
            JSONObject body = new JSONObject(bodies.get(1));
            assertEquals("u7", body.getString("user"));
            // Locations are sent under "location" in the order they were stored.
            JSONArray sent = body.getJSONArray("location");
            assertEquals(2, sent.length());
            assertEquals(a.getUUID(), sent.getJSONObject(0).getString("uuid"));
            assertEquals(20, sent.getJSONObject(1).getJSONObject("coords").getDouble("latitude"), 0);
            assertEquals(2, synced.synced.size());
            // A successful sync deletes the records it sent.
            assertTrue(locations.all().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void locationDaoKeepsNewestMaxRecords() throws Exception {
        // With a limit of 2, the third persist must push out the oldest record.
        config("{\"maxRecordsToPersist\":2}");
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            TSLocation l = location(i);
            // persist still reports true when it evicts an older record.
            assertTrue(locations.persist(l));
            uuids.add(l.getUUID());
        }
        List<LocationModel> kept = locations.all();
        assertEquals(2, kept.size());
        // The survivors are the second and third records, oldest first.
        assertEquals(uuids.get(1), kept.get(0).getJson().getString("uuid"));
        assertEquals(uuids.get(2), kept.get(1).getJson().getString("uuid"));
    }
}
