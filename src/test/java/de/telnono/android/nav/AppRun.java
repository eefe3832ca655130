package de.telnono.android.nav;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media.MediaBrowserServiceCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Starts the app as the launcher does, with its data root in a test folder. */
final class AppRun {
    private AppRun() {}

    static ActivityController<MainActivity> start(File dataRoot) {
        Common.dwDataString = dataRoot.getPath();
        // A new process has no position, no data, no tracked point, no recording and no download yet.
        Common.Lat = Common.Lng = Common.histLat = Common.histLng = XmlPullParsing.currentLat = XmlPullParsing.currentLng = 0;
        NearestList.moveLat = NearestList.moveLng = NearestList.moveLat_prev = NearestList.moveLng_prev = 0;
        XmlPullParsing.bTrackedPoint = false;
        XmlPullParsing.CurrentTargetIndex = 0;
        Common.IsTilesDownload = false;
        XmlPullParsing.CloseRoute();
        XmlPullParsing.POI_Points.clear();
        RouteRecord.Enabled = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        MediaPlaybackService media = Robolectric.setupService(MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                media.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** Starts the app with the route of the given route.dat lines open. */
    static ActivityController<MainActivity> startWithRoute(File dataRoot, String name, String... lines) throws IOException {
        File dir = new File(dataRoot, "DotWalker/_route/" + name);
        assertTrue(dir.mkdirs());
        try (FileWriter w = new FileWriter(new File(dir, "route.dat"))) {
            for (String line : lines) w.write(line + "\n");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("DotWalker", 0).edit()
                .putString("CurrentRoute", name).putBoolean("IsDatabase", false).putBoolean("MapTiles", false).commit();
        ActivityController<MainActivity> main = start(dataRoot);
        // A "view;..." line belongs to the point above it.
        long points = java.util.Arrays.stream(lines).filter(l -> l.startsWith("pt")).count();
        waitFor(() -> XmlPullParsing.GetSize() == points && MainActivity.RouteName.equals(name));
        return main;
    }

    private static stubs.StubServer server;

    /** Points every server address at the local stand-in (stubs/). */
    static void useStub() throws IOException {
        if (server == null) server = stubs.StubServer.start(0);
        String base = "http://127.0.0.1:" + server.port() + "/";
        Settings.ShareURL = base + "share/";
        Settings.WebRoutesURL = base + "routes/";
        Settings.NominatimURL = base + "nominatim/";
        Settings.GoogleMapsURL = base + "gmaps/";
        Settings.GoogleApisURL = base + "gapis/";
        Settings.FoursquareURL = base + "foursquare/";
        Settings.OverpassURL = base + "overpass/";
        Settings.UpdateURL = base + "update";
        Settings.DonateURL = base + "donate/";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work, idling the main looper so its results are delivered. */
    static void waitFor(BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Hands the result that child set back to the activity that started it. */
    static void returnResult(Activity parent, Activity child) {
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The next service started with the given action, skipping the others. */
    static Intent startedService(String action) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (action.equals(i.getAction())) return i;
        return null;
    }

    /** A location fix, two seconds after the last one (main asks for one a second at most). */
    static void fix(Activity main, double lat, double lng) {
        fix(main, lat, lng, Float.NaN);
    }

    static void fix(Activity main, double lat, double lng, float bearing) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        if (!Float.isNaN(bearing)) fix.setBearing(bearing);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }
}
