/*
 * Exercises the favourites screen opened from main: tracking a favourite, sorting by name and
 * distance, filtering by search, removing a point together with its record file, and the actions
 * in each row's context menu. Most tests write a favourites file with three points under the temp
 * root and open a route named Walk that holds one point. Indexes therefore follow file order:
 * Posta 0, Bar Kotva 1, Cafe Lipa 2. A row's context menu comes from tapping the row, and each
 * choice travels back through AppRun.returnResult one screen at a time, from child to parent.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.PickLocationTest.child;
import static de.telnono.android.nav.PickLocationTest.next;
import static de.telnono.android.nav.PickLocationTest.rows;
import static de.telnono.android.nav.PickLocationTest.tap;
import static de.telnono.android.nav.PickLocationTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J09: the favourites list with its sorting, search and context actions. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity start() throws Exception {
        // The favourites file is written before main starts, so the start loads these three
        // points.
        write(new File(tmp.getRoot(), "DotWalker/_fav/route.dat"), "pt;Posta;49.2037;16.6053;Post office;;;",
                "pt;Bar Kotva;49.1981;16.6044;Cocktail bar, +420 549 881 776;;kotva;", "pt;Cafe Lipa;49.2003;16.6035;Husova 12;;;");
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2000;16.6000;Old church;;;").get();
        // Settings fields are static and outlive a test, so both sort flags are cleared here to
        // keep the rows in file order.
        Settings.fav_bSortAplh = Settings.fav_bSortDist = false;
        return main;
    }

    /** Opens the favourites from the main menu and the context options of a row. */
    private static OptionsListActivity options(FavPointsActivity fav, String row) {
        // Tapping a row opens its context menu as a child OptionsListActivity; the favourites
        // screen must already be open.
        tap(fav, row);
        return child(fav, OptionsListActivity.class);
    }

    @Test
    public void favouriteIsTrackedFromTheMainMenu() throws Exception {
        MainActivity main = start();
        // Menu item 23 opens the favourites screen, whose title carries the point count: 3 here.
        shadowOf(main).clickMenuItem(23);
        FavPointsActivity fav = child(main, FavPointsActivity.class);
        assertEquals(main.getString(R.string.pt_favourites) + " (3)", fav.getTitle().toString());
        OptionsListActivity menu = options(fav, "Cafe Lipa");
        click(menu, main.getString(R.string.track_point));
        // Results go up one screen at a time, in the reverse of the order the screens were opened:
        // menu to favourites, then favourites to main.
        AppRun.returnResult(fav, menu);
        AppRun.returnResult(main, fav);
        assertTrue(XmlPullParsing.bTrackedPoint);
        assertEquals("Cafe Lipa", XmlPullParsing.TrackedPoint.Title);
        assertTrue(AppRun.spoken(), AppRun.spoken().contains("Cafe Lipa"));
    }

    @Test
    public void sortSearchAndRemove() throws Exception {
        MainActivity main = start();
        // This fix is set so that the distance sort below has a known order.
        AppRun.fix(main, 49.2040, 16.6050);
        shadowOf(main).clickMenuItem(23);
        FavPointsActivity fav = child(main, FavPointsActivity.class);
        assertTrue(rows(fav).get(0), rows(fav).get(0).startsWith("Posta,\n"));
        // Menu item 1 gives name order: Bar Kotva, Cafe Lipa, Posta.
        shadowOf(fav).clickMenuItem(1);
        assertTrue(rows(fav).get(0).startsWith("Bar Kotva") && rows(fav).get(2).startsWith("Posta"));
        // From the fix at 49.2040, 16.6050, Posta is about 40 m away, Cafe Lipa about 425 m and
        // Bar Kotva about 660 m, so distance order puts Cafe Lipa second and Bar Kotva third.
        shadowOf(fav).clickMenuItem(2);
        assertTrue(Settings.fav_bSortDist && !Settings.fav_bSortAplh);
        assertTrue(rows(fav).get(1).startsWith("Cafe Lipa") && rows(fav).get(2).startsWith("Bar Kotva"));

        // Menu item 0 starts the search screen. That screen is never run: its result, code 13 with
        // the extras filter and filterdesc, is delivered directly.
        shadowOf(fav).clickMenuItem(0);
        Intent search = next(fav);
        shadowOf(fav).receiveResult(search, 13, new Intent().putExtra("filter", "").putExtra("filterdesc", "HUSOVA"));
        // Only Cafe Lipa's description contains Husova, so the upper-case HUSOVA still matches one
        // row.
        assertEquals(1, rows(fav).size());

        // Remove: the point and its record go after a yes.
        File record = new File(tmp.getRoot(), "DotWalker/_fav/kotva.3gp");
        write(record, "x");
        // The filter kotva with an empty description filter is applied so that Bar Kotva is on the
        // list for the tap below.
        shadowOf(fav).receiveResult(search, 13, new Intent().putExtra("filter", "kotva").putExtra("filterdesc", ""));
        OptionsListActivity menu = options(fav, "Bar Kotva");
        click(menu, main.getString(R.string.rem_favourites));
        AppRun.returnResult(fav, menu);
        // Removal waits for yes in the confirm dialog; the point and its record file are checked
        // only after that click.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        assertFalse(record.exists());
        assertEquals(2, XmlPullParsing.Fav_Points.size());
        // The title count drops from 3 to 2.
        assertEquals(main.getString(R.string.pt_favourites) + " (2)", fav.getTitle().toString());
    }

    @Test
    public void removingTheLastFavouriteLastsPastARestart() throws Exception {
        // With a single favourite, removing it empties the list.
        write(new File(tmp.getRoot(), "DotWalker/_fav/route.dat"), "pt;Posta;49.2037;16.6053;Post office;;;");
        ActivityController<MainActivity> run = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2000;16.6000;Old church;;;");
        MainActivity main = run.get();
        shadowOf(main).clickMenuItem(23);
        FavPointsActivity fav = child(main, FavPointsActivity.class);
        OptionsListActivity menu = options(fav, "Posta");
        click(menu, main.getString(R.string.rem_favourites));
        AppRun.returnResult(fav, menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        assertEquals(0, XmlPullParsing.Fav_Points.size());
        // Main is destroyed and started again over the same root, so the empty count must survive
        // a fresh load of the files and not only the static list.
        run.pause().stop().destroy();
        AppRun.start(tmp.getRoot());
        assertEquals(0, XmlPullParsing.Fav_Points.size());
    }

    @Test
    public void contextActionsReachTheirScreens() throws Exception {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(23);
        FavPointsActivity fav = child(main, FavPointsActivity.class);
        OptionsListActivity menu = options(fav, "Bar Kotva");
        List<String> offered = rows(menu);
        // For Bar Kotva the menu offers the call action but not the web action.
        assertTrue(offered.toString(), offered.contains(main.getString(R.string.pt_makecall)) && !offered.contains(main.getString(R.string.pt_web)));

        // Description, navigate and edit.
        click(menu, main.getString(R.string.editpoint_description));
        AppRun.returnResult(fav, menu);
        // The description action shows the point's description in a dialog, read back through
        // PickLocationTest.dialogText.
        assertEquals("Cocktail bar, +420 549 881 776", PickLocationTest.dialogText());
        // Each action closes the context menu, so the menu is opened again before the next action.
        click(menu = options(fav, "Bar Kotva"), main.getString(R.string.router_title));
        AppRun.returnResult(fav, menu);
        Intent router = next(fav);
        assertEquals(RouterActivity.class.getName(), router.getComponent().getClassName());
        assertEquals("Bar Kotva", router.getStringExtra("point"));
        // The destination latitude matches Bar Kotva's entry in the file, within 1e-4.
        assertEquals(49.1981, router.getDoubleExtra("lat_dest", 0), 1e-4);
        click(menu = options(fav, "Bar Kotva"), main.getString(R.string.editpoint_title));
        AppRun.returnResult(fav, menu);
        Intent edit = next(fav);
        assertTrue(edit.getBooleanExtra("fav", false));
        // Point_Index 1 is Bar Kotva's place in file order, and the fav extra is true.
        assertEquals(1, edit.getIntExtra("Point_Index", -1));

        // Copy to the open route: the copy becomes the target.
        click(menu = options(fav, "Posta"), main.getString(R.string.pt_copy_route));
        AppRun.returnResult(fav, menu);
        DataListActivity routes = child(fav, DataListActivity.class);
        tap(routes, "Walk");
        AppRun.returnResult(fav, routes);
        AppRun.returnResult(main, fav);
        assertEquals("Posta", XmlPullParsing.GetPointTitle(1));
        assertEquals(1, Common.Target);

        // Places near a favourite opened from the point options: the place tracked in the result list reaches main.
        OptionsListActivity points = OptionsListActivityTest.openFromMenu(main, 6);
        click(points, main.getString(R.string.pt_favourites));
        fav = child(points, FavPointsActivity.class);
        click(menu = options(fav, "Bar Kotva"), main.getString(R.string.app_google_places_nearest));
        AppRun.returnResult(fav, menu);
        Intent places = next(fav);
        // Ref_Fav names the favourite by its index: 1 is Bar Kotva.
        assertEquals(1, places.getIntExtra("Ref_Fav", -1));
        // The places screen is not run: the static POI list is filled by hand with one selected
        // place, then result code 9008 is delivered as if that screen had closed.
        XmlPullParsing.POI_Points.clear();
        XmlPullParsing.AddPointEntry("Namesti", "Bus Stop", "", 49.2002f, 16.6047f, 0, 0, "", "", "");
        XmlPullParsing.POI_Points.get(0).SetSelected(true);
        shadowOf(fav).receiveResult(places, 9008, new Intent());
        // The tracked place goes back favourites to point options to main, in that order.
        AppRun.returnResult(points, fav);
        AppRun.returnResult(main, points);
        assertEquals("Namesti", XmlPullParsing.TrackedPoint.Title);
    }
}
