package de.telnono.android.nav;

import static de.telnono.android.nav.AppRun.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J19: the map shows the route's points, the position and the line to the target; taps give addresses, zoom and pan are spoken. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String[] ROUTE = {"pt;Cafe;49.2003;16.6035;;;;", "pt;Bank;49.2004;16.6082;;;;"};

    /** Opens the map from main's menu, as main does. */
    static MapActivity openMap(MainActivity main) {
        shadowOf(main).clickMenuItem(19);
        Intent map = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MapActivity.class.getName())) map = i;
        assertNotNull(map);
        return Robolectric.buildActivity(MapActivity.class, map).setup().get();
    }

    static MapView view(MapActivity map) {
        return map.findViewById(R.id.mapview);
    }

    /** Titles of the items of every itemized overlay on the map, in drawing order. */
    static List<String> items(MapActivity map) {
        List<String> titles = new ArrayList<>();
        for (Overlay o : view(map).getOverlays())
            if (o instanceof ItemizedIconOverlay)
                for (int i = 0; i < ((ItemizedIconOverlay<?>) o).size(); i++) titles.add(((OverlayItem) ((ItemizedIconOverlay<?>) o).getItem(i)).getTitle());
        return titles;
    }

    /** The points of the nth polyline on the map, in drawing order. */
    static List<GeoPoint> line(MapActivity map, int nth) {
        int n = 0;
        for (Overlay o : view(map).getOverlays())
            if (o instanceof Polyline && n++ == nth) return ((Polyline) o).getActualPoints();
        return null;
    }

    /** Where the untitled markers (position, tap) are, to 4 decimals. */
    static List<GeoPoint> untitled(MapActivity map) {
        List<GeoPoint> at = new ArrayList<>();
        for (Overlay o : view(map).getOverlays())
            if (o instanceof ItemizedIconOverlay)
                for (int i = 0; i < ((ItemizedIconOverlay<?>) o).size(); i++) {
                    OverlayItem item = (OverlayItem) ((ItemizedIconOverlay<?>) o).getItem(i);
                    if (item.getTitle().isEmpty()) at.add((GeoPoint) item.getPoint());
                }
        return rounded(at);
    }

    static GeoPoint itemAt(MapActivity map, String title) {
        for (Overlay o : view(map).getOverlays())
            if (o instanceof ItemizedIconOverlay)
                for (int i = 0; i < ((ItemizedIconOverlay<?>) o).size(); i++) {
                    OverlayItem item = (OverlayItem) ((ItemizedIconOverlay<?>) o).getItem(i);
                    if (item.getTitle().equals(title)) return (GeoPoint) item.getPoint();
                }
        return null;
    }

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void pointsPositionAndTargetAreDrawnAndTheCurrentAddressIsShown() throws Exception {
        XmlPullParsing.CurrentTargetIndex = 0;  // the cafe is the target
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        AppRun.useStub();
        fix(main, 49.1960, 16.6040);
        MapActivity map = openMap(main);
        AppRun.waitFor(() -> items(map).contains(""));
        assertEquals(main.getString(R.string.editpoint_menu_map), map.getTitle().toString());
        // The numbered points, the route through them, the position marker (untitled) and the line to the target.
        assertEquals(List.of("1.Cafe", "2.Bank", ""), items(map));
        assertEquals(List.of(new GeoPoint(49.2003, 16.6035), new GeoPoint(49.2004, 16.6082)), rounded(line(map, 1)));
        assertEquals(List.of(new GeoPoint(49.1960, 16.6040), new GeoPoint(49.2003, 16.6035)), rounded(line(map, 0)));
        assertEquals(new GeoPoint(49.1960, 16.6040), itemAt(map, ""));

        shadowOf(map).clickMenuItem(4);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Nadrazni, Stred, Brno, 602 00, Czechia", dialogText());
    }

    static List<GeoPoint> rounded(List<GeoPoint> points) {
        List<GeoPoint> r = new ArrayList<>();
        for (GeoPoint p : points) r.add(new GeoPoint(Math.round(p.getLatitude() * 1e4) / 1e4, Math.round(p.getLongitude() * 1e4) / 1e4));
        return r;
    }

    static void touch(Activity a, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        AppRun.idle();
    }

    @Test
    public void announcedTapGivesTheAddressThereAndZoomAndPanAreSpoken() throws Exception {
        XmlPullParsing.CurrentTargetIndex = 0;  // the cafe is the target
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        AppRun.useStub();
        fix(main, 49.1960, 16.6040);
        Settings.SayOnMapEvent = false;
        MapActivity map = openMap(main);
        shadowOf(map).clickMenuItem(5);
        assertEquals(main.getString(R.string.editpoint_menu_address), map.getTitle().toString());

        // A tap on the bank: its address, and a marker where the tap was. Touches come in window
        // coordinates, the map starts below the action bar.
        int top = map.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        Point bank = view(map).getProjection().toPixels(new GeoPoint(49.2004, 16.6082), null);
        touch(map, MotionEvent.ACTION_DOWN, bank.x, bank.y + top);
        touch(map, MotionEvent.ACTION_UP, bank.x, bank.y + top);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Husova 30, Stred, Brno, 602 00, Czechia", dialogText());
        assertTrue(untitled(map).toString(), untitled(map).contains(new GeoPoint(49.2004, 16.6082)));

        // Zooming in speaks the width and height of the view, panning the distance and direction moved.
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        view(map).getController().setZoom(16.0);
        touch(map, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(AppRun.spoken(), AppRun.spoken().matches("\\d+ m \\d+ m"));
        assertEquals(map.getTitle().toString(), AppRun.spoken().replaceFirst(" m ", " m - "));
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        view(map).getController().setCenter(new GeoPoint(49.1990, 16.6040));
        touch(map, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(AppRun.spoken(), AppRun.spoken().matches("33\\d m " + main.getString(R.string.compass_north)));

        // Announcing off again takes the tap marker away.
        shadowOf(map).clickMenuItem(5);
        assertEquals(main.getString(R.string.editpoint_menu_map), map.getTitle().toString());
        assertTrue(untitled(map).toString(), !untitled(map).contains(new GeoPoint(49.2004, 16.6082)));
    }

    @Test
    public void layersToggleHiddenPointsKeepTheTargetAndNoPositionIsSaid() throws Exception {
        XmlPullParsing.CurrentTargetIndex = 0;  // the cafe is the target
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        fix(main, 49.1960, 16.6040);
        MapActivity map = openMap(main);
        AppRun.waitFor(() -> items(map).contains(""));
        String target = main.getString(R.string.route_Destination);

        // Points off: their markers go, the target still gets its own marker.
        shadowOf(map).clickMenuItem(1);
        assertEquals(List.of(""), items(map));
        AppRun.waitFor(() -> items(map).contains(target));
        Thread.sleep(1100);  // a tick later it is still one marker
        AppRun.idle();
        assertEquals(List.of("", target), items(map));
        assertEquals(new GeoPoint(49.2003, 16.6035), rounded(List.of(itemAt(map, target))).get(0));

        // The route line and the position with its line to the target go and come back.
        shadowOf(map).clickMenuItem(2);
        assertEquals(1, view(map).getOverlays().stream().filter(o -> o instanceof Polyline).count());
        shadowOf(map).clickMenuItem(0);
        AppRun.waitFor(() -> view(map).getOverlays().stream().noneMatch(o -> o instanceof Polyline));
        assertTrue(items(map).toString(), !items(map).contains(""));
        shadowOf(map).clickMenuItem(2);
        shadowOf(map).clickMenuItem(0);
        AppRun.waitFor(() -> items(map).contains("") && view(map).getOverlays().stream().filter(o -> o instanceof Polyline).count() == 2);

        // Without a position the map centres on the first point, and asking for the current address says so.
        Common.Lat = 0;
        Common.Lng = 0;
        MapActivity blind = openMap(main);
        assertEquals(new GeoPoint(49.2003, 16.6035), rounded(List.of((GeoPoint) view(blind).getMapCenter())).get(0));
        shadowOf(blind).clickMenuItem(4);
        AppRun.idle();
        assertEquals(main.getString(R.string.app_no_location), AppRun.spoken());
    }

    @Test
    public void lineToATrackedPointComesBackWithThePosition() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        fix(main, 49.1960, 16.6040);
        XmlPullParsing.TrackedPoint = new XmlPullParsing.PointEntry("Post", "", "", 49.2010f, 16.6050f, 0, 0, "", "", "");
        XmlPullParsing.bTrackedPoint = true;
        MapActivity map = openMap(main);
        AppRun.waitFor(() -> view(map).getOverlays().contains(map.toTarget) && map.toTarget.getActualPoints().size() == 2);
        shadowOf(map).clickMenuItem(0);
        AppRun.waitFor(() -> !view(map).getOverlays().contains(map.toTarget));
        shadowOf(map).clickMenuItem(0);
        AppRun.waitFor(() -> view(map).getOverlays().contains(map.toTarget));
        assertEquals(new GeoPoint(49.2010, 16.6050), rounded(List.of(map.toTarget.getActualPoints().get(1))).get(0));
    }
}
