/*
 * Exercises the nearest-points list over a three-point route named Walk. It drives the list
 * through menu items, taps on rows and returned activity results, then asserts on row order,
 * titles and the static state in Common, Settings and XmlPullParsing. Positions are fed in through
 * fix, and waitFor polls until a refresh or a file write has landed. The tests cover choosing a
 * target, automatic refresh while moving, the view wedge, actions on several selected points,
 * context actions on one point, and how a search filter works with ticks and refresh.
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
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J10: the nearest points of the open data, with sorting, refresh, view wedge, selection and context actions. */
@RunWith(RobolectricTestRunner.class)
public class NearestPointsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each line gives a title, a latitude and a longitude; Church and Bakery also carry a
     * description, which the context test reads back.
     */
    private static final String[] ROUTE = {"pt;Church;49.2000;16.6000;Old church;;;", "pt;Station;49.1962;16.6052;;;;",
            "pt;Bakery;49.2022;16.5998;Fresh bread;;;"};

    /**
     * Settings fields are static, so each test starts with list refresh off and a wedge of 0 until
     * the test itself changes them.
     */
    private MainActivity start() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        Settings.DistanceUpdatePointList = false;
        Settings.LookWedge = 0;
        return main;
    }

    private static NearestListActivity nearest(MainActivity main) {
        main.findViewById(R.id.main_button_nearest).performClick();
        return child(main, NearestListActivity.class);
    }

    @Test
    public void nearestPointBecomesTheTarget() throws Exception {
        MainActivity main = start();
        // This position is about 13 m from Bakery, 233 m from Church and some 760 m from Station.
        fix(main, 49.2021, 16.5999);
        NearestListActivity near = nearest(main);
        // The list opens with Church on top, which is also the first line of ROUTE.
        assertTrue(rows(near).get(0), rows(near).get(0).startsWith("Church,\n"));
        shadowOf(near).clickMenuItem(2);
        List<String> rows = rows(near);
        // After menu item 2 the rows follow the distances above: Bakery, Church, Station.
        assertTrue(rows.toString(), rows.get(0).startsWith("Bakery,\n") && rows.get(2).startsWith("Station,\n"));
        assertEquals(main.getString(R.string.selpoint_points) + " 3", near.getTitle().toString());

        tap(near, "Bakery");
        OptionsListActivity menu = child(near, OptionsListActivity.class);
        click(menu, main.getString(R.string.track_point));
        AppRun.returnResult(near, menu);
        AppRun.returnResult(main, near);
        // Bakery is the third route line, so its target index is 2.
        assertEquals(2, Common.Target);
        assertTrue(AppRun.spoken(), AppRun.spoken().contains("Bakery"));
    }

    @Test
    public void autoRefreshFollowsThePositionAndSpeaksTheNewNearest() throws Exception {
        MainActivity main = start();
        fix(main, 49.2021, 16.5999);
        NearestListActivity near = nearest(main);
        shadowOf(near).clickMenuItem(2);
        shadowOf(near).clickMenuItem(4);
        assertTrue(Settings.DistanceUpdatePointList);
        // The new position is about 18 m from Station, so with refresh on Station must reach the
        // top without another menu action.
        fix(main, 49.1963, 16.6050);
        AppRun.waitFor(() -> rows(near).get(0).startsWith("Station,\n"));
        AppRun.waitFor(() -> AppRun.spoken().startsWith("Station,\n"));
        shadowOf(near).clickMenuItem(4);
        near.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The getIntExtra default of 0 makes a missing Sel extra fail this check.
        assertEquals(6, shadowOf(near).getResultCode());
        assertEquals(-1, shadowOf(near).getResultIntent().getIntExtra("Sel", 0));
    }

    @Test
    public void lookAroundShowsOnlyThePointsInTheViewWedge() throws Exception {
        MainActivity main = start();
        // The second position lies 0.0005 degrees, about 56 m, due north of the first, and Church
        // lies the same distance further north again.
        fix(main, 49.1990, 16.6000);
        fix(main, 49.1995, 16.6000);
        OptionsListActivity wedge = openFromMenu(main, 9);
        click(wedge, main.getString(R.string.compassedit_view) + " " + Common.NearView[3]);
        AppRun.returnResult(main, wedge);
        assertEquals(30, Settings.LookWedge);
        OptionsListActivity compass = openFromMenu(main, 3);
        click(compass, main.getString(R.string.main_lookaround));
        AppRun.returnResult(main, compass);

        NearestListActivity near = child(main, NearestListActivity.class);
        // After the northward move Church and Bakery lie ahead while Station lies behind to the
        // south-east, so only the two ahead are listed.
        assertEquals(2, rows(near).size());
        assertTrue(near.getTitle().toString(), near.getTitle().toString().endsWith(main.getString(R.string.compassedit_view) + " 11-1"));
        shadowOf(near).clickMenuItem(5);
        assertEquals(3, rows(near).size());
    }

    @Test
    public void selectedPointsAreCopiedDeletedAndAddedToFavourites() throws Exception {
        MainActivity main = start();
        // A second route, Other, gives the copy a target; the route list below must offer only it,
        // not the open Walk.
        File other = new File(tmp.getRoot(), "DotWalker/_route/Other/route.dat");
        write(other);
        NearestListActivity near = nearest(main);
        shadowOf(near).clickMenuItem(6);
        tap(near, "Church");
        tap(near, "Bakery");
        assertTrue(near.getTitle().toString().endsWith(main.getString(R.string.app_selection) + " 2"));
        shadowOf(near).clickMenuItem(9);
        DataListActivity routes = child(near, DataListActivity.class);
        assertEquals(List.of("Other"), rows(routes));
        tap(routes, "Other");
        AppRun.returnResult(near, routes);
        AppRun.waitFor(() -> read(other).contains("Bakery"));
        // Church's coordinates come back as 49.2 and 16.6 rather than as written in ROUTE, so the
        // check matches that form.
        assertTrue(read(other).startsWith("pt;Church;49.2;16.6;Old church;"));

        shadowOf(near).clickMenuItem(6);
        tap(near, "Station");
        shadowOf(near).clickMenuItem(8);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        // Station goes only after the dialog's Yes; waiting for size 2 lets the deletion land
        // after the click returns.
        AppRun.waitFor(() -> XmlPullParsing.GetSize() == 2);
        near.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.returnResult(main, near);
        File walk = new File(tmp.getRoot(), "DotWalker/_route/Walk/route.dat");
        AppRun.waitFor(() -> read(walk).contains("Bakery") && !read(walk).contains("Station"));

        // Fav_Points is static, so it is emptied to make the size and order checks count only this
        // selection.
        XmlPullParsing.Fav_Points.clear();
        near = nearest(main);
        shadowOf(near).clickMenuItem(6);
        tap(near, "Church");
        tap(near, "Bakery");
        shadowOf(near).clickMenuItem(11);
        assertTrue(near.isFinishing());
        assertEquals("Church", XmlPullParsing.Fav_Points.get(0).Title);
        assertEquals(2, XmlPullParsing.Fav_Points.size());
    }

    @Test
    public void contextActionsOnOnePoint() throws Exception {
        MainActivity main = start();
        NearestListActivity near = nearest(main);
        tap(near, "Church");
        OptionsListActivity menu = child(near, OptionsListActivity.class);
        click(menu, main.getString(R.string.editpoint_description));
        AppRun.returnResult(near, menu);
        assertEquals("Old church", PickLocationTest.dialogText());

        tap(near, "Station");
        click(menu = child(near, OptionsListActivity.class), main.getString(R.string.editpoint_menu_delpoint));
        AppRun.returnResult(near, menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        assertEquals(2, rows(near).size());
        // With Station gone the indices shift: Church 0, Station 1, Bakery 2 becomes Church 0,
        // Bakery 1.
        assertEquals("Bakery", XmlPullParsing.GetPointTitle(1));

        // A search without hits says so and asks again.
        shadowOf(near).clickMenuItem(1);
        Intent search = next(near);
        // The filter screen's answer is fed in by hand; "zzz" matches no point.
        shadowOf(near).receiveResult(search, 13, new Intent().putExtra("filter", "zzz").putExtra("filterdesc", ""));
        assertEquals(main.getString(R.string.app_searchend), PickLocationTest.toast());
        // With no hits the filter screen is started again.
        assertEquals(PointFilterActivity.class.getName(), next(near).getComponent().getClassName());
        shadowOf(near).receiveResult(search, 13, new Intent().putExtra("filter", "").putExtra("filterdesc", ""));
        assertEquals(2, rows(near).size());
    }

    @Test
    public void aTickedPointStaysTickedThroughASearch() throws Exception {
        MainActivity main = start();
        NearestListActivity near = nearest(main);
        shadowOf(near).clickMenuItem(6);
        tap(near, "Station");
        shadowOf(near).clickMenuItem(1);
        // The lowercase filter must still find Station, and the tick set before the search must
        // survive the rebuilt rows.
        shadowOf(near).receiveResult(next(near), 13, new Intent().putExtra("filter", "station").putExtra("filterdesc", ""));
        ListView list = near.findViewById(R.id.SelectListView);
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.CheckBox01)).isChecked());
    }

    @Test
    public void refreshGoesOnWhileASearchHidesEveryRow() throws Exception {
        MainActivity main = start();
        Settings.SayRedirectEvent = true;
        fix(main, 49.2021, 16.5999);
        NearestListActivity near = nearest(main);
        shadowOf(near).clickMenuItem(2);
        shadowOf(near).clickMenuItem(4);
        shadowOf(near).clickMenuItem(1);
        Intent search = next(near);
        shadowOf(near).receiveResult(search, 13, new Intent().putExtra("filter", "zzz").putExtra("filterdesc", ""));
        fix(main, 49.1963, 16.6050);
        // ListLat reaching NearestList.moveLat shows the list took the new position even though
        // every row was hidden.
        AppRun.waitFor(() -> near.ListLat == NearestList.moveLat);
        shadowOf(near).receiveResult(search, 13, new Intent().putExtra("filter", "").putExtra("filterdesc", ""));
        // Clearing the filter then shows rows already sorted for the new position, Station first.
        assertTrue(rows(near).get(0).startsWith("Station,\n"));
        shadowOf(near).clickMenuItem(4);
    }

    @Test
    public void refreshEndsWithTheList() throws Exception {
        MainActivity main = start();
        fix(main, 49.2021, 16.5999);
        main.findViewById(R.id.main_button_nearest).performClick();
        // Built through its own controller so the test can pause, stop and destroy the list
        // itself.
        ActivityController<NearestListActivity> list = Robolectric.buildActivity(NearestListActivity.class, next(main)).setup();
        NearestListActivity near = list.get();
        shadowOf(near).clickMenuItem(2);
        shadowOf(near).clickMenuItem(4);
        list.pause().stop().destroy();
        fix(main, 49.1963, 16.6050);
        // Three seconds give any refresh still running time to act; the rows must keep the old
        // order, Bakery first.
        long until = System.currentTimeMillis() + 3000;
        AppRun.waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(rows(near).get(0), rows(near).get(0).startsWith("Bakery,\n"));
    }
}
