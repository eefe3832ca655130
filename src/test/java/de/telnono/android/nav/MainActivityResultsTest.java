/*
 * Checks that choices made in menus opened from main come back to main and start what they name:
 * the help page, a new route, a single map tile update, and the point editor. Each test picks a
 * row in a child OptionsListActivity, passes the result up with AppRun.returnResult, and then
 * looks at what main started. Where a choice crosses two screens, the result travels from child to
 * parent in turn.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cz.telsaza.dotwalker.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A choice made in a child screen comes back to main, which starts what the choice names. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityResultsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpRowOpensTheHelpPage() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        OptionsListActivity help = openFromMenu(main, 10);
        click(help, main.getString(R.string.main_menu_help));
        AppRun.returnResult(main, help);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), page.getComponent().getClassName());
        // The URL starts with the share server's English help index and is followed by query
        // parameters.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith(Settings.ShareURL + "en/help/index.html?"));
    }

    @Test
    public void newRouteFromTheRouteMenuIsCreatedAndOpened() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        main.findViewById(R.id.main_button_route).performClick();
        // The route button starts the route list for a result. peek reads that intent without
        // removing it from the queue.
        OpenRouteActivity routes = Robolectric.buildActivity(OpenRouteActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        OptionsListActivity menu = Robolectric.buildActivity(OptionsListActivity.class,
                shadowOf(routes).peekNextStartedActivityForResult().intent).setup().get();
        click(menu, main.getString(R.string.newroute_newroute));
        // The menu result goes to the route list first, then the route list's result goes to main.
        AppRun.returnResult(routes, menu);
        AppRun.returnResult(main, routes);
        // The route may be created later, so this waits until main's static RouteName changes; the
        // new folder must then hold route.dat.
        AppRun.waitFor(() -> MainActivity.RouteName.equals("Route 1"));
        assertTrue(new File(tmp.getRoot(), "DotWalker/_route/Route 1/route.dat").exists());
    }

    @Test
    public void updateCurrentTileStartsTheDownloadService() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // Map tiles are switched on in Settings before the map menu is opened.
        Settings.MapTiles = true;
        OptionsListActivity map = openFromMenu(main, 11);
        click(map, main.getString(R.string.maptile_updatecurrent));
        AppRun.returnResult(main, map);
        Intent service = shadowOf(main).getNextStartedService();
        // Other services main started are skipped until the tile service appears. If it never
        // appears, the loop ends on null and the assert below fails.
        while (service != null && !service.getComponent().getClassName().equals(OpenStreetService.class.getName()))
            service = shadowOf(main).getNextStartedService();
        assertNotNull(service);
        assertTrue(service.getBooleanExtra("tile", false));
        // Only the presence of the updatesingle extra is checked, not its value.
        assertTrue(service.hasExtra("updatesingle"));
    }

    @Test
    public void newPointRowOpensThePointEditor() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        OptionsListActivity points = openFromMenu(main, 6);
        click(points, main.getString(R.string.selpoint_newpoint));
        AppRun.returnResult(main, points);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PointEditActivity.class.getName(), edit.getComponent().getClassName());
        // Point_Index is the current route size, one past the index of the last point.
        assertEquals(XmlPullParsing.GetSize(), edit.getIntExtra("Point_Index", -1));
    }
}
