/*
 * Tests the point list, the select-target list and the router list opened from main's menu. It
 * also holds two helpers other tests import: child, which builds the activity a parent last
 * started for a result, and startWalk, which starts the app with the three-point ROUTE in a route
 * named Walk. startWalk zeroes Common.Lat and Common.Lng and clears XmlPullParsing.bTrackedPoint
 * after start, so tests begin with no position and no tracked point.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cz.telsaza.dotwalker.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J04: the point lists (OLA 1, 2, 4) and their search pick a point to edit, navigate or route to. */
@RunWith(RobolectricTestRunner.class)
public class PointListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lines give kind, title, latitude, longitude and description, followed by empty fields; other
     * tests rely on these titles, positions and descriptions.
     */
    static final String[] ROUTE = {"pt;Church;49.2000;16.6000;Old church;;;", "pt;Castle;49.1950;16.6080;Spilberk hill;;;",
            "pt;Market;49.1920;16.6090;Cabbage market;;;"};

    /** Builds the screen that parent started last for a result, and checks its class. */
    static <T extends Activity> T child(Activity parent, Class<T> type) {
        // Peeking leaves the intent queued, so a later getNextStartedActivityForResult still
        // returns it; the class check fails at once if a different screen was started.
        Intent started = shadowOf(parent).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static MainActivity startWalk(TemporaryFolder tmp) throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        Common.Lat = Common.Lng = 0;
        XmlPullParsing.bTrackedPoint = false;
        return main;
    }

    @Test
    public void searchInThePointListPicksAPointToEditAndTheSelectListATarget() throws Exception {
        MainActivity main = startWalk(tmp);
        OptionsListActivity list = openFromMenu(main, 0);
        assertEquals(Arrays.asList("Church", "Castle", "Market"), rows(list));

        // Menu search: the description "cabbage" leaves the market; tapping it opens its editor.
        shadowOf(list).clickMenuItem(0);
        // Menu item 0 opens the point filter; "cabbage" matches Market's "Cabbage market"
        // description despite the capital letter.
        PointFilterActivity search = child(list, PointFilterActivity.class);
        ((EditText) search.findViewById(R.id.editText_descriptionfilter)).setText("cabbage");
        search.findViewById(R.id.button_pointfilter_ok).performClick();
        AppRun.returnResult(list, search);
        assertEquals(Arrays.asList("Market"), rows(list));
        click(list, "Market");
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PointEditActivity.class.getName(), edit.getComponent().getClassName());
        // Point_Index 2 is Market's index in the whole route, not its place 0 in the filtered
        // list.
        assertEquals(2, edit.getIntExtra("Point_Index", -1));
        // Takes the point list's entry off main's queue, so the next peek on main reaches the
        // screen started after it.
        shadowOf(main).getNextStartedActivityForResult();

        // Navigate > select point: the tapped point becomes the target and is spoken.
        OptionsListActivity navigate = openFromMenu(main, 2);
        click(navigate, main.getString(R.string.selpoint_selpoint));
        AppRun.returnResult(main, navigate);
        OptionsListActivity select = child(main, OptionsListActivity.class);
        assertEquals(main.getString(R.string.route_SelectTarget), select.getTitle().toString());
        click(select, "Castle");
        AppRun.returnResult(main, select);
        // Common.Target becomes 1, Castle's index in the route.
        assertEquals(1, Common.Target);
        assertEquals("Castle", AppRun.spoken());
    }

    @Test
    public void routerListFromTheMenuOpensTheRouterToTheTappedPoint() throws Exception {
        MainActivity main = startWalk(tmp);
        OptionsListActivity list = openFromMenu(main, 26);
        click(list, "Market");
        Intent router = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(RouterActivity.class.getName(), router.getComponent().getClassName());
        assertEquals("Market", router.getStringExtra("point"));
        // lat_dest is Market's latitude, 49.1920, checked to within 1e-4 degrees.
        assertEquals(49.1920, router.getDoubleExtra("lat_dest", 0), 1e-4);
    }
}
