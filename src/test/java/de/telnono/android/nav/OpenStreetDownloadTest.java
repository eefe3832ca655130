package de.telnono.android.nav;

import static de.telnono.android.nav.AppRun.fix;
import static de.telnono.android.nav.PlacesSearchTest.rows;
import static de.telnono.android.nav.PlacesSearchTest.started;
import static de.telnono.android.nav.PlacesSearchTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J18: an OpenStreetMap area is downloaded into a database or tiles by OpenStreetService, its progress spoken. */
@RunWith(RobolectricTestRunner.class)
public class OpenStreetDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the OpenStreetService that main started, as the system would. */
    static void runService(MainActivity main) {
        Intent service = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(OpenStreetService.class.getName())) service = i;
        assertNotNull(service);
        IntentServiceController<OpenStreetService> run = Robolectric.buildIntentService(OpenStreetService.class, service).create();
        try {
            run.get().onHandleIntent(service);
        } finally {
            run.destroy();
        }
        AppRun.idle();
    }

    /** Opens the download screen from main's menu, as main does (request 9007). */
    static ActivityController<OpenStreetActivity> openDownload(MainActivity main, Intent[] request) {
        shadowOf(main).clickMenuItem(21);
        request[0] = started(main, OpenStreetActivity.class);
        return Robolectric.buildActivity(OpenStreetActivity.class, request[0]).setup();
    }

    /** Taps download; the screen closes and main starts the service with its result, which then runs. */
    static void download(MainActivity main, ActivityController<OpenStreetActivity> osm, Intent request) {
        tap(osm.get(), main.getString(R.string.map_download));
        osm.pause().stop().destroy();
        shadowOf(main).receiveResult(request, shadowOf(osm.get()).getResultCode(), shadowOf(osm.get()).getResultIntent());
        runService(main);
    }

    private static boolean saved(File f) {
        try {
            return read(f).contains(";cafe, Cafe Lipa, Husova 12;");
        } catch (Exception e) {
            return false;
        }
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void areaAroundThePositionIsDownloadedIntoADatabaseAndTheEndSpoken() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2000;16.6000;Old church;;;").get();
        AppRun.useStub();
        fix(main, 49.2000, 16.6040);
        Intent[] request = new Intent[1];
        ActivityController<OpenStreetActivity> osm = openDownload(main, request);
        tap(osm.get(), main.getString(R.string.app_open_street_radius));
        tap(osm.get(), Common.GetDistanceInfo(0.5, true, false));
        download(main, osm, request[0]);

        String db = read(new File(tmp.getRoot(), "DotWalker/_database/OSM map/route.dat"));
        assertTrue(db, db.contains(";cafe, Cafe Lipa, Husova 12;49.2003000;16.6035000;Mo-Su 08:00-20:00, +420 541 210 312, http://cafe-lipa.example;"));
        // Husova and Nadrazni cross at node 1003, which becomes an intersection with a view down each street.
        assertTrue(db, db.contains("pt.intersection;Husova, Nadrazni;49.2000000;16.6050000;;\nview;Husova;270;"));
        assertEquals(main.getString(R.string.app_updated), AppRun.spoken());
        assertEquals("Walk", MainActivity.RouteName);
    }

    @Test
    public void addingToTheOpenRouteAndTilesAroundThePositionThenUpdatingThemAll() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2000;16.6000;Old church;;;").get();
        AppRun.useStub();
        fix(main, 49.2000, 16.6040);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // Added to the open route (no title): the places join it and the route is saved. The
        // progress is spoken, not shown as a dialog each time.
        Intent[] request = new Intent[1];
        ActivityController<OpenStreetActivity> osm = openDownload(main, request);
        tap(osm.get(), main.getString(R.string.compassedit_layout_save));
        tap(osm.get(), main.getString(R.string.db_menu_add));
        tap(osm.get(), main.getString(R.string.app_open_street_radius));
        tap(osm.get(), Common.GetDistanceInfo(0.2, true, false));
        download(main, osm, request[0]);
        // The save clears Dirty before it writes, so the file itself is waited for.
        File walkFile = new File(tmp.getRoot(), "DotWalker/_route/Walk/route.dat");
        AppRun.waitFor(() -> saved(walkFile));
        String walk = read(walkFile);
        assertTrue(walk, walk.startsWith("pt;Church;") && walk.contains(";cafe, Cafe Lipa, Husova 12;"));
        assertTrue(tts.getSpokenTextList().toString(), tts.getSpokenTextList().contains(main.getString(R.string.app_open_street)));
        assertNull(ShadowDialog.getLatestDialog());

        // Tiles of 0.5 km around the position: the grid covers the box, so the position's own
        // tile (49.20, 16.60) and its neighbours are all fetched.
        Settings.MapTiles = true;
        osm = openDownload(main, request);
        assertTrue(rows(osm.get()).stream().noneMatch(r -> r.startsWith(main.getString(R.string.compassedit_layout_save))));
        tap(osm.get(), main.getString(R.string.app_open_street_radius));
        tap(osm.get(), Common.GetDistanceInfo(0.5, true, false));
        download(main, osm, request[0]);
        File tiles = new File(tmp.getRoot(), "DotWalker/_map_tiles");
        File own = new File(tiles, "_4920_1660/route.dat");
        assertTrue(read(own), read(own).contains(";cafe, Cafe Lipa, Husova 12;"));
        assertEquals(6, tiles.list((d, n) -> n.startsWith("_")).length);

        // Update all tiles from the map options: every stored tile is fetched again.
        assertTrue(own.delete());
        OptionsListActivity map = OptionsListActivityTest.openFromMenu(main, 11);
        OptionsListActivityTest.click(map, main.getString(R.string.maptile_updateall));
        AppRun.returnResult(main, map);
        runService(main);
        assertTrue(read(own).contains(";cafe, Cafe Lipa, Husova 12;"));
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        assertEquals(main.getString(R.string.app_updated) + "\n(" + main.getResources().getQuantityString(R.plurals.tiles_count, 6, 6) + ")",
                shown.getText().toString());
    }
}
