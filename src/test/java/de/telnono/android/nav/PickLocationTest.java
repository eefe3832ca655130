/*
 * Robolectric tests for picking a location through PointLocationActivity. That screen starts an
 * OptionsListActivity listing sources; the chosen source starts a further screen, and
 * AppRun.returnResult passes each child's result back to its parent. Helpers skip queued requests
 * with no component, build child screens from the intents their parents started, read and tap
 * rows, read toast and dialog text, and write files under the temp folder. assertPicked checks
 * that the screen finished with result code 9 and the picked title and coordinates. Each test
 * walks one chain of screens from the first pick to the final result.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J08: a location is picked from one of the sources that PointLocationActivity offers. */
@RunWith(RobolectricTestRunner.class)
public class PickLocationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The next screen started for a result, past the permission requests; null while there is none. */
    static Intent started(Activity parent) {
        ShadowActivity shadow = shadowOf(parent);
        // Queued intents without a component are dropped from the queue; the first one that has a
        // component stays queued.
        while (shadow.peekNextStartedActivityForResult() != null && shadow.peekNextStartedActivityForResult().intent.getComponent() == null)
            shadow.getNextStartedActivityForResult();
        // Peek, not get, so a later child() or next() still sees the same intent.
        return shadow.peekNextStartedActivityForResult() == null ? null : shadow.peekNextStartedActivityForResult().intent;
    }

    /** The next screen started for a result, taken from the queue. */
    static Intent next(Activity parent) {
        Intent started = started(parent);
        // The intent returned by started is still at the head of the queue, so this removes
        // exactly that one.
        shadowOf(parent).getNextStartedActivityForResult();
        return started;
    }

    /** Creates the screen that parent started last, with the intent it was started with. */
    static <T extends Activity> T child(Activity parent, Class<T> type) {
        Intent started = started(parent);
        // Fails at once if the parent started a different screen than the test expects.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.SelectListView);
        List<String> rows = new ArrayList<>();
        // String.valueOf accepts items of any type, and turns a null item into "null".
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    /** Taps the first row that starts with the given text. */
    static void tap(Activity a, String start) {
        // Idling first lets pending work fill the adapter; the idle after the click runs what the
        // tap set off.
        AppRun.idle();
        List<String> rows = rows(a);
        int i = 0;
        while (i < rows.size() && !rows.get(i).startsWith(start)) i++;
        assertTrue(start + " in " + rows, i < rows.size());
        ListView list = a.findViewById(R.id.SelectListView);
        // The child index is taken relative to the first visible row; if row i is not laid out,
        // getChildAt gives null and the click carries no view.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
        AppRun.idle();
    }


    static String toast() {
        // Reads the first child of the latest toast's view, which must be a TextView.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, or no text view in it, the result is "", which keeps assertions on
        // endsWith from throwing.
        TextView text = dialog == null ? null : dialog.findViewById(R.id.text);
        return text == null ? "" : text.getText().toString();
    }

    /** The file's text, "" while it cannot be read. */
    static String read(File file) {
        try {
            // The bytes are decoded with the platform default charset.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    static void write(File file, String... lines) throws IOException {
        // Parent folders are created first; mkdirs' return value is ignored.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            // Every line, the last one too, ends in a newline.
            for (String line : lines) w.write(line + "\n");
        }
    }

    /** Opens the location screen as the router does and picks the source row. */
    private static PointLocationActivity pick(MainActivity main, int source) {
        // Lat and Lng are passed as strings, and clientid is "router", as the router sends them.
        Intent intent = new Intent(main, PointLocationActivity.class).putExtra("Mode", 1).putExtra("Lat", "49.2")
                .putExtra("Lng", "16.6").putExtra("title", "To").putExtra("clientid", "router");
        PointLocationActivity loc = Robolectric.buildActivity(PointLocationActivity.class, intent).setup().get();
        OptionsListActivity sources = child(loc, OptionsListActivity.class);
        click(sources, main.getString(source));
        // This hands the source list's result to loc, which then starts the screen for that
        // source.
        AppRun.returnResult(loc, sources);
        return loc;
    }

    /** Checks that the screen closed with the location and returns the picked longitude. */
    private static double assertPicked(PointLocationActivity loc, String source, double lat, double lng) {
        // The default tolerance of 1e-4 is about 11 m in latitude.
        return assertPicked(loc, source, lat, lng, 1e-4);
    }

    private static double assertPicked(PointLocationActivity loc, String source, double lat, double lng, double within) {
        assertTrue(loc.isFinishing());
        assertEquals(9, shadowOf(loc).getResultCode());
        Intent picked = shadowOf(loc).getResultIntent();
        assertEquals(source, picked.getStringExtra("SourceDescription"));
        // The result carries Lat and Lng as strings, so they are parsed before comparing.
        assertEquals(lat, Double.parseDouble(picked.getStringExtra("Lat")), within);
        assertEquals(lng, Double.parseDouble(picked.getStringExtra("Lng")), within);
        return Double.parseDouble(picked.getStringExtra("Lng"));
    }

    /** A route point: Tower of the route Trip (the routes live in _route) is picked. */
    private void pickTower(MainActivity main) throws IOException {
        // The route file sits in DotWalker/_route/Trip; the second field, Tower, is the name the
        // rows show.
        write(new File(tmp.getRoot(), "DotWalker/_route/Trip/route.dat"), "pt.path;Tower;49.21;16.61;High tower;;;");
        PointLocationActivity loc = pick(main, R.string.ptloc_fromRoute);
        SelectDataPoint routes = child(loc, SelectDataPoint.class);
        tap(routes, "Trip");
        // The route's points load asynchronously, so the test waits until the first row becomes
        // Tower.
        AppRun.waitFor(() -> rows(routes).get(0).startsWith("Tower"));
        tap(routes, "Tower");
        AppRun.returnResult(loc, routes);
        assertPicked(loc, "Tower", 49.21, 16.61);
    }

    @Test
    public void simulatedPositionComesFromAFavourite() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2000;16.6000;Old church;;;").get();
        XmlPullParsing.Fav_Points.clear();
        // The coordinates are floats, which explains the 1e-4 tolerance in the checks below.
        XmlPullParsing.FavPoints_Add("Cafe Lipa", "Husova 12", "", 49.2003f, 16.6035f, "", "", "");
        OptionsListActivity info = openFromMenu(main, 1);
        click(info, main.getString(R.string.app_simulation));
        PointLocationActivity loc = child(info, PointLocationActivity.class);
        OptionsListActivity source = child(loc, OptionsListActivity.class);
        click(source, main.getString(R.string.ptloc_fromFavs));
        AppRun.returnResult(loc, source);
        FavPointsActivity fav = child(loc, FavPointsActivity.class);
        tap(fav, "Cafe Lipa");
        AppRun.returnResult(loc, fav);
        // Results climb the chain from the innermost screen outward: loc to info, then info to
        // main.
        AppRun.returnResult(info, loc);
        AppRun.returnResult(main, info);

        assertEquals(49.2003, Common.Lat, 1e-4);
        assertEquals(16.6035, Common.Lng, 1e-4);
        assertEquals(main.getString(R.string.app_simulation) + ", Cafe Lipa", AppRun.spoken());
    }

    @Test
    public void mapTapAndPositionWithoutAFix() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        // Map: it opens on the given location; the tapped point is saved from the menu.
        PointLocationActivity loc = pick(main, R.string.ptloc_fromMap);
        MapActivity map = child(loc, MapActivity.class);
        // The map gets the latitude as an int in millionths of a degree: 49.2 × 1,000,000 =
        // 49,200,000.
        assertEquals(49200000, started(loc).getIntExtra("GpX", 0));
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point (40, 60), 50 ms apart, form a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 60, 0));
        // Menu item 0 saves the tapped point and closes the map.
        shadowOf(map).clickMenuItem(0);
        AppRun.returnResult(loc, map);
        // The tapped point lies left of the map's centre.
        assertTrue(assertPicked(loc, main.getString(R.string.ptloc_fromMap), 49.2, 16.6, 1e-2) < 16.599);

        // Position: refused without a fix; nothing is returned.
        Common.Lat = Common.Lng = 0;
        // The position source is chosen after Common.Lat and Common.Lng were set to 0.
        loc = pick(main, R.string.ptloc_fromPos);
        assertTrue(loc.isFinishing());
        // No result intent was set, even though the screen is finishing.
        assertNull(shadowOf(loc).getResultIntent());
        assertEquals(main.getString(R.string.app_no_location), toast());

        // Map without a given location: it opens all the same.
        loc = Robolectric.buildActivity(PointLocationActivity.class, new Intent(main, PointLocationActivity.class)).setup().get();
        // The intent has no extras, so neither Lat nor Lng is given.
        OptionsListActivity sources = child(loc, OptionsListActivity.class);
        click(sources, main.getString(R.string.ptloc_fromMap));
        AppRun.returnResult(loc, sources);
        assertEquals(MapActivity.class.getName(), started(loc).getComponent().getClassName());
    }

    @Test
    public void aPointOfAnotherRouteLeavesTheOpenRouteAsItIs() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2000;16.6000;Old church;;rec1;").get();
        String path = XmlPullParsing.GetDataPath();
        XmlPullParsing.Dirty = true;  // an edit not saved yet
        pickTower(main);
        // The picked point came from Trip, yet the open route's data path stays the same.
        assertEquals(path, XmlPullParsing.GetDataPath());
        assertTrue(XmlPullParsing.Dirty);
        assertFalse(XmlPullParsing.ContainsClass);
        // Dirty is reset so no unsaved edit stays marked after this test.
        XmlPullParsing.Dirty = false;
    }

    @Test
    public void routeTileAndPlacePointsAreOffered() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // pickTower writes Trip under _route and picks Tower from it.
        pickTower(main);

        // A point found in the map tiles, tracked in the result list.
        write(new File(tmp.getRoot(), "DotWalker/_map_tiles/_4920_1660/route.dat"), "pt;Pekarna Klas;49.2022;16.5998;Bakery;;;");
        PointLocationActivity loc = pick(main, R.string.ptloc_fromTiles);
        // next removes the search screen's intent from the queue, so the wait below looks only for
        // the result list.
        Intent search = next(loc);
        // Code 13 carries the search text "klas"; with "filterdesc" empty, the match comes from
        // the name Pekarna Klas.
        shadowOf(loc).receiveResult(search, 13, new Intent().putExtra("filter", "klas").putExtra("filterdesc", ""));
        // loc is assigned again further down, so the lambda needs this separate, never-reassigned
        // variable.
        PointLocationActivity tiles = loc;
        // The result list opens asynchronously after the search result arrives.
        AppRun.waitFor(() -> started(tiles) != null);
        SearchListActivity found = child(loc, SearchListActivity.class);
        tap(found, "Pekarna Klas");
        OptionsListActivity menu = child(found, OptionsListActivity.class);
        // The track_point row of the point's menu picks this point as the location.
        click(menu, main.getString(R.string.track_point));
        AppRun.returnResult(found, menu);
        AppRun.returnResult(loc, found);
        assertPicked(loc, "Pekarna Klas", 49.2022, 16.5998);

        // Places: the place picked in the places search.
        loc = pick(main, R.string.ptloc_fromPOI);
        Intent places = next(loc);
        // "ReturnLoc" makes the places search send a location back.
        assertTrue(places.hasExtra("ReturnLoc"));
        // Code 70 carries Lat and Lng as doubles, while the picked result carries them as strings.
        shadowOf(loc).receiveResult(places, 70, new Intent().putExtra("Title", "Bar Kotva").putExtra("Lat", 49.1981).putExtra("Lng", 16.6044));
        assertPicked(loc, "Bar Kotva", 49.1981, 16.6044);
    }
}
