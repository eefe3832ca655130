/*
 * Runs the search result list, SearchListActivity, from main. Each test fills
 * XmlPullParsing.POI_Points or a map tile file, opens the list, taps a row to get its
 * OptionsListActivity, clicks a command and passes results back with AppRun.returnResult, options
 * to list to main. PickLocationTest helpers find each child activity and read and write files.
 * Checks land on files in the temporary DotWalker tree, XmlPullParsing state, speech and toasts.
 * Steps that load or save in the background are waited for with AppRun.waitFor.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.PickLocationTest.child;
import static de.telnono.android.nav.PickLocationTest.next;
import static de.telnono.android.nav.AppRun.fix;
import static de.telnono.android.nav.PickLocationTest.rows;
import static de.telnono.android.nav.PickLocationTest.tap;
import static de.telnono.android.nav.PickLocationTest.read;
import static de.telnono.android.nav.PickLocationTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cz.telsaza.dotwalker.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J11: the list of search results, with track, copy, add to route, navigate and address. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The result list as main opens it after a search, with two places found. */
    private SearchListActivity results(MainActivity main) {
        // POI_Points is static, so it is cleared to keep earlier tests' entries off the list; the
        // two places lie near the reference point 49.2000, 16.6040.
        XmlPullParsing.POI_Points.clear();
        XmlPullParsing.AddPointEntry("Cafe Lipa", "Husova 12", "", 49.2003f, 16.6035f, 0, 0, "", "", "");
        XmlPullParsing.AddPointEntry("Bar Kotva", "Nadrazni 1", "", 49.1981f, 16.6044f, 0, 0, "", "", "");
        Intent intent = new Intent(main, SearchListActivity.class).putExtra("Title", "Places").putExtra("RefLat", 49.2000)
                .putExtra("RefLng", 16.6040).putExtra("poi", true);
        // Starting the list for a result from main lets child() build it from main's pending
        // start, so its answer can later go back to main.
        main.startActivityForResult(intent, 0);
        return child(main, SearchListActivity.class);
    }

    /**
     * Tapping a result row opens that row's options list.
     */
    private static OptionsListActivity options(SearchListActivity list, String row) {
        tap(list, row);
        return child(list, OptionsListActivity.class);
    }

    @Test
    public void tileSearchHitIsTrackedFromTheMainMenu() throws Exception {
        // Two points are written into a map tile folder; the "cafe" filter later keeps only the
        // first.
        write(new File(tmp.getRoot(), "DotWalker/_map_tiles/_4920_1660/route.dat"), "pt;Cafe Lipa;49.2003;16.6035;Husova 12;;;",
                "pt;Bar Kotva;49.1981;16.6044;Cocktail bar;;;");
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // Settings is static, so map tiles stay on for the rest of this run.
        Settings.MapTiles = true;
        fix(main, 49.2000, 16.6040);
        OptionsListActivity map = openFromMenu(main, 11);
        click(map, main.getString(R.string.maptile_search_point));
        PointFilterActivity filter = child(map, PointFilterActivity.class);
        ((EditText) filter.findViewById(R.id.editText_pointfilter)).setText("cafe");
        filter.findViewById(R.id.button_pointfilter_ok).performClick();
        // The answers go filter to tile menu to main, and main then starts the result list in the
        // background.
        AppRun.returnResult(map, filter);
        AppRun.returnResult(main, map);
        AppRun.waitFor(() -> PickLocationTest.started(main) != null);

        SearchListActivity list = child(main, SearchListActivity.class);
        assertEquals(1, rows(list).size());
        // Tile hits show the title, the description and a trailing ", ", so the full row text is
        // needed to tap the row.
        OptionsListActivity menu = options(list, "Cafe Lipa, Husova 12, ");
        click(menu, main.getString(R.string.track_point));
        AppRun.returnResult(list, menu);
        AppRun.returnResult(main, list);
        assertEquals("Cafe Lipa", XmlPullParsing.TrackedPoint.Title);
        // The speech should name the tracked place.
        assertTrue(AppRun.spoken(), AppRun.spoken().contains("Cafe Lipa"));
    }

    @Test
    public void resultIsCopiedToARouteAndADatabase() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        File trip = new File(tmp.getRoot(), "DotWalker/_route/Trip/route.dat");
        File shops = new File(tmp.getRoot(), "DotWalker/_database/Shops/route.dat");
        // Writing no lines leaves an empty route file, so the Trip folder exists and is offered
        // for the copy.
        write(trip);
        write(shops, "pt;Bakery;49.2022;16.5998;;;;");
        SearchListActivity list = results(main);
        OptionsListActivity menu = options(list, "Cafe Lipa");
        click(menu, main.getString(R.string.pt_copy_route));
        AppRun.returnResult(list, menu);
        DataListActivity routes = child(list, DataListActivity.class);
        tap(routes, "Trip");
        // The toast count is taken before the copy, so the wait can tell when the copy's own toast
        // has appeared.
        int toasts = ShadowToast.shownToastCount();
        AppRun.returnResult(list, routes);
        // The copy's answer clears the selection, so it must arrive before the next row is picked.
        AppRun.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // The route file gets one line with the title, the coordinates and the description of Cafe
        // Lipa.
        assertEquals("pt;Cafe Lipa;49.2003;16.6035;Husova 12;;\n", read(trip));

        click(menu = options(list, "Bar Kotva"), main.getString(R.string.pt_copy_db));
        AppRun.returnResult(list, menu);
        DataListActivity dbs = child(list, DataListActivity.class);
        tap(dbs, "Shops");
        AppRun.returnResult(list, dbs);
        // The database copy is written in the background, so the test polls the file before
        // checking the saved toast.
        AppRun.waitFor(() -> read(shops).contains("Bar Kotva"));
        assertEquals(main.getString(R.string.app_saved), PickLocationTest.toast());
    }

    @Test
    public void selectedResultsAreAddedToTheOpenRoute() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2000;16.6000;Old church;;;").get();
        SearchListActivity list = results(main);
        // After menu item 2, the two row taps are followed by menu item 0, whose options list
        // offers adding to the route.
        shadowOf(list).clickMenuItem(2);
        tap(list, "Cafe Lipa");
        tap(list, "Bar Kotva");
        shadowOf(list).clickMenuItem(0);
        OptionsListActivity menu = child(list, OptionsListActivity.class);
        click(menu, main.getString(R.string.db_menu_add));
        AppRun.returnResult(list, menu);
        // The list finishes with code 70; main then appends both places, which makes 3 points with
        // Church.
        assertEquals(70, shadowOf(list).getResultCode());
        AppRun.returnResult(main, list);
        File walk = new File(tmp.getRoot(), "DotWalker/_route/Walk/route.dat");
        AppRun.waitFor(() -> read(walk).contains("Bar Kotva"));
        assertEquals(3, XmlPullParsing.GetSize());
    }

    @Test
    public void navigateAndAddressOfAResult() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        SearchListActivity list = results(main);
        OptionsListActivity menu = options(list, "Bar Kotva");
        click(menu, main.getString(R.string.router_title));
        AppRun.returnResult(list, menu);
        // This is the next intent the list started.
        Intent router = next(list);
        assertEquals(RouterActivity.class.getName(), router.getComponent().getClassName());
        assertEquals("Bar Kotva", router.getStringExtra("point"));
        // The destination longitude is Bar Kotva's 16.6044, within 1e-4.
        assertEquals(16.6044, router.getDoubleExtra("lng_dest", 0), 1e-4);
        // The router's new route goes up to main, which opens it.
        File route = new File(tmp.getRoot(), "DotWalker/_route/To Bar/route.dat");
        // The router is not run, so the route file it would have made is written in advance.
        write(route, "pt;Bar Kotva;49.1981;16.6044;;;;");
        // The router's answer is faked straight into the list, naming the new route file.
        shadowOf(list).receiveResult(router, 70, new Intent().putExtra("NavigFile", "To Bar").putExtra("route", "yes"));
        AppRun.returnResult(main, list);
        AppRun.waitFor(() -> "To Bar".equals(MainActivity.RouteName));

        // A fresh result list is opened for the address step.
        list = results(main);
        click(menu = options(list, "Cafe Lipa"), main.getString(R.string.menu_current_address));
        AppRun.returnResult(list, menu);
        // The address dialog should contain Husova, the street in Cafe Lipa's description.
        AppRun.waitFor(() -> PickLocationTest.dialogText().contains("Husova"));
    }
}
