/*
 * Runs the router from start to finish with AppRun.useStub in force: a destination is chosen from
 * an address, the type is set, the search runs and main opens the saved route. The screens are
 * built one at a time from the intents each started for a result, filled in, and their results
 * handed back in reverse order. The second test covers refusal without a destination, naming the
 * route, and a failed request.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.RoutesTest.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J15: the router asks the directions server for a route by type, saves it and main opens it. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clicks the row at the given position in a screen's SelectListView; RouterActivitySlipTest
     * uses it too.
     */
    static void row(Activity screen, int position) {
        shadowOf((ListView) screen.findViewById(R.id.SelectListView)).performItemClick(position);
    }

    @Test
    public void routeToAnAddressByCarIsSavedAndOpened() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        AppRun.fix(main, 49.1950, 16.6000, 0);
        main.findViewById(R.id.main_button_route).performClick();
        OpenRouteActivity routes = command(main, main.getString(R.string.router_title));
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class,
                shadowOf(routes).peekNextStartedActivityForResult().intent).setup().get();

        // To: an address, geocoded by the server (PointLocationActivity, OLA Mode 32, NewRouteActivity Mode 5).
        row(router, 1);
        // Row 1 starts the location picker, which starts a source list; its address row leads to a
        // name screen that takes the address text.
        PointLocationActivity to = Robolectric.buildActivity(PointLocationActivity.class,
                shadowOf(router).peekNextStartedActivityForResult().intent).setup().get();
        OptionsListActivity source = Robolectric.buildActivity(OptionsListActivity.class,
                shadowOf(to).peekNextStartedActivityForResult().intent).setup().get();
        click(source, main.getString(R.string.ptloc_fromAddress));
        AppRun.returnResult(to, source);
        NewRouteActivity address = Robolectric.buildActivity(NewRouteActivity.class,
                shadowOf(to).peekNextStartedActivityForResult().intent).setup().get();
        ((EditText) address.findViewById(11)).setText("Cafe Lipa");
        address.findViewById(20).performClick();
        AppRun.returnResult(to, address);
        // The picker finishes by itself once the address is handled, so the test waits for that
        // before returning its result to the router.
        AppRun.waitFor(to::isFinishing);
        AppRun.returnResult(router, to);

        // Type: driving.
        row(router, 2);
        // The second item is driving, which the stored type 1 confirms below.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.OptionsListView)).performItemClick(1);
        // Row 4 runs the search, and the router finishes once the route is saved.
        row(router, 4);
        AppRun.waitFor(router::isFinishing);
        AppRun.returnResult(routes, router);
        AppRun.returnResult(main, routes);

        // With no name given, the route takes the destination's address, here the full address
        // returned for Cafe Lipa.
        String name = "Husova 12, 602 00 Brno, Czechia";
        AppRun.waitFor(() -> MainActivity.RouteName.equals(name) && XmlPullParsing.GetSize() > 0);
        List<String> saved = Files.readAllLines(new File(tmp.getRoot(), "DotWalker/_route/" + name + "/route.dat").toPath());
        // The first saved point is the first instruction at the start latitude, and it includes
        // its duration text.
        assertTrue(saved.toString(), saved.get(0).startsWith("pt;Head northeast toward Cafe Lipa;49.195") && saved.get(0).contains("1 min"));
        // The last point is the destination, titled by its address, with coordinates written to
        // seven decimals.
        assertTrue(saved.get(saved.size() - 1), saved.get(saved.size() - 1).startsWith("pt;" + name + ";49.2003000;16.6035000;"));
        // Main loads every saved point.
        assertEquals(saved.size(), XmlPullParsing.GetSize());
        // The route keeps its type, which the route mode shows and changes.
        assertEquals(1, Settings.RouteType);
        // The route's router file stores type 1 with recalculation off.
        assertEquals(Arrays.asList("1;0"), Files.readAllLines(new File(tmp.getRoot(), "DotWalker/_route/" + name + "/route.set.router").toPath()));
    }

    @Test
    public void searchNeedsADestinationAndTheServerAndTheNameRowNamesTheRoute() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        AppRun.fix(main, 49.1950, 16.6000, 0);
        // The fix above set Common.Lat and Common.Lng, which serve as the start; a zero
        // destination counts as none.
        Intent start = new Intent(main, RouterActivity.class).putExtra("lat", Common.Lat).putExtra("lng", Common.Lng)
                .putExtra("lat_dest", 0d).putExtra("lng_dest", 0d).putExtra("point", "").putExtra("address", "");

        // No destination: refused before any request.
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class, start).setup().get();
        row(router, 4);
        // The router refuses with a toast and stays open.
        assertEquals(main.getString(R.string.router_selectloc), RoutesTest.toast());
        assertFalse(router.isFinishing());

        // A named destination (as main sends its target); the name row names the route.
        start.putExtra("lat_dest", 49.2003).putExtra("lng_dest", 16.6035).putExtra("point", "Cafe Lipa");
        // With a destination given, row 2 opens the name screen here rather than the type dialog
        // it opened in the address test.
        RouterActivity named = Robolectric.buildActivity(RouterActivity.class, start).setup().get();
        row(named, 2);
        NewRouteActivity name = Robolectric.buildActivity(NewRouteActivity.class,
                shadowOf(named).peekNextStartedActivityForResult().intent).setup().get();
        ((EditText) name.findViewById(11)).setText("Coffee");
        name.findViewById(20).performClick();
        AppRun.returnResult(named, name);

        // A failed request is reported and the router stays.
        String apis = Settings.GoogleApisURL;
        // A wrong path under the base URL makes the request fail with 400, which an alert reports.
        Settings.GoogleApisURL = apis + "missing/";
        row(named, 3);
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failure. Message: 400", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(named.isFinishing());

        // Restoring the URL lets the same router retry and succeed.
        Settings.GoogleApisURL = apis;
        row(named, 3);
        AppRun.waitFor(named::isFinishing);
        assertEquals(70, shadowOf(named).getResultCode());
        // The result carries the typed name in NavigFile.
        assertEquals("Coffee", shadowOf(named).getResultIntent().getStringExtra("NavigFile"));
        List<String> saved = Files.readAllLines(new File(tmp.getRoot(), "DotWalker/_route/Coffee/route.dat").toPath());
        // The last point takes the route name, Coffee, instead of an address.
        assertTrue(saved.get(saved.size() - 1), saved.get(saved.size() - 1).startsWith("pt;Coffee;49.2003"));
    }
}
