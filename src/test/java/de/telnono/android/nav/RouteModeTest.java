/*
 * Tests the route mode list and the view wedge list, both opened from main over the sample walk of
 * Church and Square. A row clicked in a list takes effect only after the list's result returns to
 * main. Main then starts the next screen: text info, a point picker, the router or a route name
 * screen. Router settings are checked in static fields and in the route's route.set.router file.
 * In that file, as the assertions show, the type comes first and the recalculation switch second.
 * One test feeds position fixes to main so that leaving the route triggers a recalculation.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J16: the route mode list (OLA 12, 35) and the view wedge (OLA 13), acted on by main. */
@RunWith(RobolectricTestRunner.class)
public class RouteModeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void itineraryIsShownAndTheTargetPicked() throws Exception {
        // Clears the shared static position before the route is loaded.
        Common.Lat = Common.Lng = 0;
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", RoutesTest.WALK).get();
        OptionsListActivity mode = openFromMenu(main, 8);
        // Here the list holds exactly these three rows, in this order.
        assertEquals(Arrays.asList(main.getString(R.string.route_itinerary), main.getString(R.string.route_SelectTarget),
                main.getString(R.string.route_reverse)), rows(mode));
        click(mode, main.getString(R.string.route_itinerary));
        AppRun.returnResult(main, mode);
        Intent text = shadowOf(main).getNextStartedActivity();
        assertEquals(TextInfo.class.getName(), text.getComponent().getClassName());
        // Each itinerary line is a title, a period, a space and the description; Square has no
        // description, so its line ends after the space.
        assertEquals("Church. Old church\nSquare. \n", text.getStringExtra("Data"));

        mode = openFromMenu(main, 8);
        click(mode, main.getString(R.string.route_SelectTarget));
        AppRun.returnResult(main, mode);
        // The target picker is another options list that main starts for a result, so it is built
        // from that intent.
        OptionsListActivity points = Robolectric.buildActivity(OptionsListActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        assertEquals(Arrays.asList("Church", "Square"), rows(points));
        // Row 1 is Square, the second point, so the target index becomes 1 and main speaks the
        // title.
        shadowOf((ListView) points.findViewById(R.id.SelectListView)).performItemClick(1);
        AppRun.returnResult(main, points);
        assertEquals(1, Common.Target);
        assertEquals("Square", AppRun.spoken());
    }

    @Test
    public void routerTypeAndAutoRecalcAreKeptAndRecalculationOpensTheRouterByTheType() throws Exception {
        // Resets the target so the recalculation below goes to the first point, Church.
        XmlPullParsing.CurrentTargetIndex = 0;
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", RoutesTest.WALK).get();
        Settings.RouteTypeSet(0);   // as a router route has it (see RouterTest)
        File router = new File(tmp.getRoot(), "DotWalker/_route/Walk/route.set.router");
        OptionsListActivity mode = openFromMenu(main, 8);
        // Runs pending tasks before the rows are read.
        AppRun.idle();
        // The type row is the label, a line break, a space and the type name.
        String walking = main.getString(R.string.navigroute_type) + "\n " + main.getString(R.string.router_walking);
        assertTrue(rows(mode).toString(), rows(mode).contains(walking));
        click(mode, main.getString(R.string.route_autorecalc));
        // Turning auto recalculation on writes 0;1, which is walking type 0 followed by the
        // switch.
        assertEquals(Arrays.asList("0;1"), Files.readAllLines(router.toPath()));

        // A new type is stored and main recalculates: the router opens to the target by that type.
        click(mode, walking);
        // The type row opens the list of types; picking driving stores type 1 and leaves the
        // switch on.
        click(mode, main.getString(R.string.router_driving));
        assertEquals(Arrays.asList("1;1"), Files.readAllLines(router.toPath()));
        // Once main gets the changed type, it starts the router to its current target.
        AppRun.returnResult(main, mode);
        Intent start = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(RouterActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("Church", start.getStringExtra("point"));
        RouterActivity screen = Robolectric.buildActivity(RouterActivity.class, start).setup().get();
        // Row 1 of the router list is the type row, and it must end with the type that was sent.
        String typeRow = (String) ((ListView) screen.findViewById(R.id.SelectListView)).getAdapter().getItem(1);
        assertTrue(typeRow, typeRow.endsWith(main.getString(R.string.router_driving)));

        // The recalculation row does the same.
        shadowOf(main).getNextStartedActivityForResult();
        mode = openFromMenu(main, 8);
        click(mode, main.getString(R.string.menu_route_recalc));
        AppRun.returnResult(main, mode);
        assertEquals(RouterActivity.class.getName(), shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void walkingOffARouterRouteRecalculatesOnceToItsDestination() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", RoutesTest.WALK).get();
        AppRun.useStub();
        // Recalculation on, as the route mode keeps it (a router route's .router file).
        Files.write(new File(tmp.getRoot(), "DotWalker/_route/Walk/route.set.router").toPath(), Arrays.asList("0;1"));
        // Reads the settings back so the file just written takes effect.
        Settings.RouteTypeGet();
        // Discards activities started during loading, so only those caused by the fixes below are
        // seen.
        shadowOf(main).clearNextStartedActivities();
        // At the church (the target moves on to the square), on the leg to the square, then 60 m east of it.
        AppRun.fix(main, 49.2000, 16.6000);
        AppRun.fix(main, 49.2005, 16.6010);
        // While still on the leg, nothing is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // This fix lies off the route, so main starts the router to the current target Square,
        // with autorun set.
        AppRun.fix(main, 49.2003, 16.6018);
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("Square", start.getStringExtra("point"));
        assertTrue(start.getBooleanExtra("autorun", false));
        // A second off-route fix starts nothing more, so the recalculation happens once.
        AppRun.fix(main, 49.2002, 16.6019);
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

        // The router started with autorun finishes by itself; its result goes to main, which loads
        // the new route named after the destination.
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class, start).setup().get();
        AppRun.waitFor(router::isFinishing);
        shadowOf(main).receiveResult(start, shadowOf(router).getResultCode(), shadowOf(router).getResultIntent());
        AppRun.waitFor(() -> MainActivity.RouteName.equals("Square"));
        // The new route goes on recalculating.
        assertEquals(Arrays.asList("0;1"), Files.readAllLines(new File(tmp.getRoot(), "DotWalker/_route/Square/route.set.router").toPath()));
    }

    @Test
    public void reversedRouteIsSavedUnderItsNameAndOpenedAndTheViewWedgeIsSet() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", RoutesTest.WALK).get();
        OptionsListActivity mode = openFromMenu(main, 8);
        click(mode, main.getString(R.string.route_reverse));
        // The name screen is offered Church as its RouteName.
        Intent ask = shadowOf(mode).peekNextStartedActivityForResult().intent;
        assertEquals("Church", ask.getStringExtra("RouteName"));
        NewRouteActivity name = Robolectric.buildActivity(NewRouteActivity.class, ask).setup().get();
        ((EditText) name.findViewById(11)).setText("Back walk");
        name.findViewById(20).performClick();
        AppRun.returnResult(mode, name);
        AppRun.returnResult(main, mode);
        // Main loads the reversed copy, so Square now comes first, while the Walk file keeps
        // Church first.
        AppRun.waitFor(() -> MainActivity.RouteName.equals("Back walk") && XmlPullParsing.GetSize() == 2);
        assertEquals("Square", XmlPullParsing.GetPointTitle(0));
        assertTrue(Files.readAllLines(new File(tmp.getRoot(), "DotWalker/_route/Back walk/route.dat").toPath()).get(0).startsWith("pt;Square;"));
        assertTrue(Files.readAllLines(new File(tmp.getRoot(), "DotWalker/_route/Walk/route.dat").toPath()).get(0).startsWith("pt;Church;"));

        OptionsListActivity wedge = openFromMenu(main, 9);
        // The third wedge row is labelled with the third NearView entry, and choosing it stores
        // the matching NearViewVal entry.
        click(wedge, main.getString(R.string.compassedit_view) + " " + Common.NearView[2]);
        AppRun.returnResult(main, wedge);
        assertEquals(Common.NearViewVal[2], Settings.LookWedge);
    }
}
