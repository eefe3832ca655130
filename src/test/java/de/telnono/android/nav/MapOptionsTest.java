/*
 * Robolectric tests for two options screens that main opens from its menu: item 11 switches map
 * tiles and searches them, and item 12 picks the point layers. Each test builds its files under
 * the temporary root. It opens a screen with openFromMenu, clicks rows found by their
 * string-resource text, leaves with back, and hands the result to main through
 * AppRun.returnResult. Route loading finishes later, so the tests wait on main's static RouteName
 * and on XmlPullParsing's point count before they check anything. shown() reads the visible titles
 * from that same static point list, so these checks depend on the order of the steps.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static de.telnono.android.nav.OpenStreetDownloadTest.read;
import static de.telnono.android.nav.AppRun.fix;
import static de.telnono.android.nav.PlacesSearchTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J20: the map options (OLA 16) turn tiles on and off and search them; the layers (OLA 19) pick the classes shown. */
@RunWith(RobolectricTestRunner.class)
public class MapOptionsTest {
    /**
     * Each test gets a fresh root, so the tile and database folders written under DotWalker do not
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The tile of 49.20 / 16.60 as a download leaves it. */
    static void tile(File root) throws Exception {
        // The tests wait for RouteName to read "_map_tiles/_4920_1660", so this path, taken
        // relative to DotWalker, has to match that name.
        File dir = new File(root, "DotWalker/_map_tiles/_4920_1660");
        // mkdirs returns false when the folder already exists, so calling tile twice on the same
        // root fails this assertion.
        assertTrue(dir.mkdirs());
        // The first field of each line is the point's class: transport, none, and intersection.
        // That gives each layer test exactly one point to hide and two titles left to compare.
        Files.write(new File(dir, "route.dat").toPath(), List.of("pt.transport;bus stop, Namesti;49.2002;16.6047;;",
                "pt;cafe, Cafe Lipa, Husova 12;49.2003;16.6035;;", "pt.intersection;Husova, Nadrazni;49.2000;16.6050;;"));
    }

    /**
     * Calls onKeyDown directly with only a key-down event; the screen's result code and intent are
     * read after this returns.
     */
    static void back(OptionsListActivity ola) {
        ola.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Titles of the points whose GetEnabled value is above 1, kept in file order. With the tile
     * loaded and transport off, this gives the cafe, then Husova.
     */
    static List<String> shown() {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < XmlPullParsing.GetSize(); i++) if (XmlPullParsing.GetEnabled(i) > 1) t.add(XmlPullParsing.Point_Titles.get(i));
        return t;
    }

    @Test
    public void tilesOnLayersAndSearchInTilesThenTilesOff() throws Exception {
        // The route has a single point, so the return to it at the end shows up as "Walk" with
        // GetSize() equal to 1.
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2000;16.6000;Old church;;;").get();
        // The fix at 49.2000 / 16.6040 falls inside the tile that tile() writes, so that tile is
        // the one opened once tiles go on.
        fix(main, 49.2000, 16.6040);
        tile(tmp.getRoot());

        // Tiles on: the tile under the position is opened in place of the route.
        OptionsListActivity map = openFromMenu(main, 11);
        // The search row appears only while tiles are on; the checks before and after the click
        // show it being added.
        assertTrue(rows(map).toString(), !rows(map).contains(main.getString(R.string.maptile_search_point)));
        click(map, main.getString(R.string.map_tiles));
        assertTrue(Settings.MapTiles);
        assertTrue(rows(map).toString(), rows(map).contains(main.getString(R.string.maptile_search_point)));
        back(map);
        AppRun.returnResult(main, map);
        // Loading the tile is asynchronous, so the test polls until both the name and its three
        // points are in place.
        AppRun.waitFor(() -> MainActivity.RouteName.equals("_map_tiles/_4920_1660") && XmlPullParsing.GetSize() == 3);

        // Layers: transport off hides the bus stop, and it is said.
        OptionsListActivity layers = openFromMenu(main, 12);
        click(layers, main.getString(R.string.map_layer_transport));
        AppRun.idle();
        // The spoken text is the layer label, ": ", and the "no" string.
        assertEquals(main.getString(R.string.map_layer_transport) + ": " + main.getString(R.string.app_no), AppRun.spoken());
        back(layers);
        AppRun.returnResult(main, layers);
        assertEquals(List.of("cafe, Cafe Lipa, Husova 12", "Husova, Nadrazni"), shown());

        // Search in tiles: the word is looked for in every tile and the hits listed.
        File south = new File(tmp.getRoot(), "DotWalker/_map_tiles/_4919_1660");
        // A second tile to the south shows that the search covers every tile on disk, not only the
        // one currently open.
        assertTrue(south.mkdirs());
        Files.write(new File(south, "route.dat").toPath(), List.of("pt;Old lipa alley;49.1990;16.6050;;", "pt;Oak;49.1991;16.6051;;"));
        map = openFromMenu(main, 11);
        // Keeps main's request for the options screen so that its result can be fed back by hand
        // at the second hop below.
        Intent options = shadowOf(main).getNextStartedActivityForResult().intent;
        click(map, main.getString(R.string.maptile_search_point));
        Intent ask = started(map, PointFilterActivity.class);
        PointFilterActivity filter = Robolectric.buildActivity(PointFilterActivity.class, ask).setup().get();
        ((EditText) filter.findViewById(R.id.editText_pointfilter)).setText("lipa");
        filter.findViewById(R.id.button_pointfilter_ok).performClick();
        // Results go back by hand in two hops: the filter's result to the options screen, then the
        // options screen's result to main.
        shadowOf(map).receiveResult(ask, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        shadowOf(main).receiveResult(options, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        Intent[] list = new Intent[1];
        // The one-element array lets the lambda store the SearchListActivity intent it finds.
        AppRun.waitFor(() -> (list[0] = started(main, SearchListActivity.class)) != null);
        List<String> found = new ArrayList<>();
        for (XmlPullParsing.PointEntry p : XmlPullParsing.POI_Points) found.add(p.Title);
        // Sorting removes any dependence on the order the tiles are searched in. Natural String
        // order puts "Old…" before "cafe…" because capitals sort first.
        found.sort(null);
        // "lipa" matches the lowercase alley and the cafe's "Lipa", but neither Oak nor the bus
        // stop.
        assertEquals(List.of("Old lipa alley", "cafe, Cafe Lipa, Husova 12"), found);
        assertTrue(list[0].getBooleanExtra("poi", false));

        // Tiles off: the route open before comes back.
        map = openFromMenu(main, 11);
        click(map, main.getString(R.string.map_tiles));
        back(map);
        AppRun.returnResult(main, map);
        // Turning tiles off reopens Walk with its one point, and only then is MapTiles checked.
        AppRun.waitFor(() -> MainActivity.RouteName.equals("Walk") && XmlPullParsing.GetSize() == 1);
        assertTrue(!Settings.MapTiles);
    }

    @Test
    public void layersPickedInADatabaseHideItsPointsAndAreKept() throws Exception {
        File db = new File(tmp.getRoot(), "DotWalker/_database/Stops");
        assertTrue(db.mkdirs());
        Files.write(new File(db, "route.dat").toPath(), List.of("pt.transport;bus stop, Namesti;49.2002;16.6047;;",
                "pt;cafe, Cafe Lipa, Husova 12;49.2003;16.6035;;", "pt.intersection;Husova, Nadrazni;49.2000;16.6050;;"));
        // Preferences named "DotWalker" select the Stops database before main starts; commit
        // writes them synchronously, so the start reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("DotWalker", 0).edit()
                .putString("CurrentRoute", "Stops").putBoolean("IsDatabase", true).putBoolean("MapTiles", false).commit();
        ActivityController<MainActivity> run = AppRun.start(tmp.getRoot());
        MainActivity main = run.get();
        AppRun.waitFor(() -> MainActivity.RouteName.equals("Stops") && XmlPullParsing.GetSize() == 3);
        assertEquals(3, shown().size());

        OptionsListActivity layers = openFromMenu(main, 12);
        click(layers, main.getString(R.string.map_layer_transport));
        back(layers);
        AppRun.returnResult(main, layers);
        assertEquals(List.of("cafe, Cafe Lipa, Husova 12", "Husova, Nadrazni"), shown());

        // The next start opens the database with the same layers.
        run.pause().stop().destroy();
        MainActivity.RouteName = "";
        AppRun.start(tmp.getRoot());
        AppRun.waitFor(() -> MainActivity.RouteName.equals("Stops") && XmlPullParsing.GetSize() == 3);
        assertEquals(List.of("cafe, Cafe Lipa, Husova 12", "Husova, Nadrazni"), shown());
    }

    @Test
    public void layersOutliveTilesOffAndOnAndTileRemovalAndBusyDownload() throws Exception {
        ActivityController<MainActivity> run = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2000;16.6000;Old church;;;");
        MainActivity main = run.get();
        fix(main, 49.2000, 16.6040);
        tile(tmp.getRoot());
        OptionsListActivity map = openFromMenu(main, 11);
        click(map, main.getString(R.string.map_tiles));
        back(map);
        AppRun.returnResult(main, map);
        AppRun.waitFor(() -> MainActivity.RouteName.equals("_map_tiles/_4920_1660") && XmlPullParsing.GetSize() == 3);

        // The other layer (points without a class) off hides the cafe, also after tiles off and on
        // again; main pauses whenever a screen opens over it.
        run.pause();
        OptionsListActivity layers = openFromMenu(main, 12);
        // The "else" layer hides the cafe, which is the only line with plain "pt" and no class.
        click(layers, main.getString(R.string.map_layer_else));
        back(layers);
        // Main is resumed before it is handed the layers result, as in the loop below.
        run.resume();
        AppRun.returnResult(main, layers);
        assertEquals(List.of("bus stop, Namesti", "Husova, Nadrazni"), shown());
        // Two toggles, off and then on, end with tiles on, so the tile is reloaded and the layers
        // are checked after that reload.
        for (int i = 0; i < 2; i++) {
            run.pause();
            map = openFromMenu(main, 11);
            click(map, main.getString(R.string.map_tiles));
            back(map);
            run.resume();
            AppRun.returnResult(main, map);
        }
        AppRun.waitFor(() -> MainActivity.RouteName.equals("_map_tiles/_4920_1660") && XmlPullParsing.GetSize() == 3);
        assertEquals(List.of("bus stop, Namesti", "Husova, Nadrazni"), shown());

        // Leaving the options unchanged returns nothing; removing the current tile leaves it empty.
        map = openFromMenu(main, 11);
        back(map);
        // Leaving without a change gives result code 0.
        assertEquals(0, shadowOf(map).getResultCode());
        map = openFromMenu(main, 11);
        click(map, main.getString(R.string.maptile_removecurrent));
        AppRun.returnResult(main, map);
        File removed = new File(tmp.getRoot(), "DotWalker/_map_tiles/_4920_1660/route.dat");
        // The current tile's route.dat is emptied rather than deleted: main ends with zero points
        // and the file still exists.
        AppRun.waitFor(() -> XmlPullParsing.GetSize() == 0 && removed.exists());
        assertEquals("", read(removed));

        // While tiles download the options do not open; main says it is loading.
        Common.IsTilesDownload = true;
        try {
            map = openFromMenu(main, 11);
            // While IsTilesDownload is set, the options screen finishes as soon as it opens.
            assertTrue(map.isFinishing());
            AppRun.returnResult(main, map);
        } finally {
            // The flag is static, so it is reset even if an assertion fails, and later tests do
            // not inherit it.
            Common.IsTilesDownload = false;
        }
        assertEquals(main.getString(R.string.app_loading), AppRun.spoken());
    }
}
