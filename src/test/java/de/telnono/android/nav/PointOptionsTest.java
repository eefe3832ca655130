/*
 * Drives the point options list from main under Robolectric. Each test loads the sample walk in a
 * temporary folder, opens the list and clicks a row. It fills in the child screen, then passes
 * results back up the chain with AppRun.returnResult: child to options, then options to main.
 * Results are checked in what main speaks, in the point list reopened from main, in
 * XmlPullParsing's static lists, in the route file on disk, and in the next intent main starts.
 * Static filters and favourites are cleared first where a test depends on them.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static de.telnono.android.nav.PointListTest.child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J05: the point options (OLA 10): filter, import of points, favourites. */
@RunWith(RobolectricTestRunner.class)
public class PointOptionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filterLeavesTheMatchingPointsAndMainSaysHowMany() throws Exception {
        MainActivity main = PointListTest.startWalk(tmp);
        // Clears both stored filters, so a filter left over from another test cannot narrow the
        // points beyond the title typed below.
        Settings.FilterTitle = Settings.FilterDescription = "";
        OptionsListActivity options = openFromMenu(main, 6);
        // containsAll only requires these seven rows to be present, so other rows may appear too;
        // on failure the message prints the actual rows.
        assertTrue(rows(options).toString(), rows(options).containsAll(Arrays.asList(main.getString(R.string.selpoint_newpoint),
                main.getString(R.string.main_menu_filter), main.getString(R.string.app_places), main.getString(R.string.pt_import_rt),
                main.getString(R.string.pt_import_db), main.getString(R.string.pt_import_tile), main.getString(R.string.pt_favourites))));
        click(options, main.getString(R.string.main_menu_filter));
        // child builds the screen that the options list started, so the filter can be filled in
        // directly.
        PointFilterActivity filter = child(options, PointFilterActivity.class);
        ((EditText) filter.findViewById(R.id.editText_pointfilter)).setText("CAS");
        filter.findViewById(R.id.button_pointfilter_ok).performClick();
        // Results go back in order, filter to options and then options to main; what main speaks
        // is checked only after both hand-overs.
        AppRun.returnResult(options, filter);
        AppRun.returnResult(main, options);
        // Of the walk's points only Castle contains CAS, so main reports one selected point.
        assertEquals(main.getString(R.string.main_selected) + " 1", AppRun.spoken());
        // Reopening the point list from main shows only the matching title.
        assertEquals(Arrays.asList("Castle"), rows(openFromMenu(main, 0)));
    }

    @Test
    public void anEmptyFilterShowsEveryPointAgainAndSaysHowMany() throws Exception {
        MainActivity main = PointListTest.startWalk(tmp);
        // A point added since the route was loaded is counted too.
        XmlPullParsing.AddPoint("Bakery", "", "", 49.2f, 16.6f, "", "");
        // Filters by CAS first and then by an empty title, so the second pass has to undo the
        // first rather than start from a full list.
        for (String title : new String[]{"CAS", ""}) {
            OptionsListActivity options = openFromMenu(main, 6);
            click(options, main.getString(R.string.main_menu_filter));
            PointFilterActivity filter = child(options, PointFilterActivity.class);
            ((EditText) filter.findViewById(R.id.editText_pointfilter)).setText(title);
            ((EditText) filter.findViewById(R.id.editText_descriptionfilter)).setText("");
            filter.findViewById(R.id.button_pointfilter_ok).performClick();
            AppRun.returnResult(options, filter);
            AppRun.returnResult(main, options);
        }
        // The three walk points plus Bakery make four; they are listed in route order with the
        // added point last.
        assertEquals(main.getString(R.string.main_selected) + " 4", AppRun.spoken());
        assertEquals(Arrays.asList("Church", "Castle", "Market", "Bakery"), rows(openFromMenu(main, 0)));
    }

    @Test
    public void importFromADatabaseAddsEverySelectedPointOnceAndSavesTheRoute() throws Exception {
        MainActivity main = PointListTest.startWalk(tmp);
        // Each folder under _database holds a route.dat in the route format: pt, title, latitude,
        // longitude, then empty fields.
        File shops = new File(tmp.getRoot(), "DotWalker/_database/Shops");
        assertTrue(shops.mkdirs());
        Files.write(new File(shops, "route.dat").toPath(), Arrays.asList("pt;Apple;49.1;16.1;;;;", "pt;Bakery;49.2;16.2;;;;"));
        OptionsListActivity options = openFromMenu(main, 6);
        click(options, main.getString(R.string.pt_import_db));
        PointLocationActivity location = child(options, PointLocationActivity.class);
        SelectDataPoint data = child(location, SelectDataPoint.class);
        ListView list = data.findViewById(R.id.SelectListView);
        // Picking the first row opens Shops; the wait holds until its two points are listed and
        // Sel_Points has two entries.
        shadowOf(list).performItemClick(0);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 2 && XmlPullParsing.Sel_Points.size() == 2);
        // These two menu items are clicked in this order, and the screen is then expected to
        // finish.
        shadowOf(data).clickMenuItem(2);
        shadowOf(data).clickMenuItem(3);
        AppRun.waitFor(data::isFinishing);
        AppRun.returnResult(location, data);
        AppRun.returnResult(options, location);
        AppRun.returnResult(main, options);

        // Each imported point appears once, after the route's own three.
        assertEquals(Arrays.asList("Church", "Castle", "Market", "Apple", "Bakery"), XmlPullParsing.Point_Titles);
        File route = new File(tmp.getRoot(), "DotWalker/_route/Walk/route.dat");
        // The route file is polled until it has five lines before its last line is read.
        AppRun.waitFor(() -> lines(route).size() == 5);
        assertTrue(lines(route).get(4), lines(route).get(4).startsWith("pt;Bakery;"));
    }

    /**
     * Reads a file as UTF-8 lines and turns an IOException into an AssertionError, so callers such
     * as the lambda given to waitFor need not handle the checked exception.
     */
    static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void webLinkOfAFavouriteOpenedFromThePointOptionsReachesMain() throws Exception {
        MainActivity main = PointListTest.startWalk(tmp);
        // Empties the favourites so the favourite added below is row 0.
        XmlPullParsing.Fav_Points.clear();
        // The description holds text followed by a web address, and the web row is expected to
        // open just that address.
        XmlPullParsing.FavPoints_Add("Cafe Lipa", "Coffee, http://cafe-lipa.example", "", 49.2003f, 16.6035f, "", "", "");
        OptionsListActivity options = openFromMenu(main, 6);
        click(options, main.getString(R.string.pt_favourites));
        FavPointsActivity favs = child(options, FavPointsActivity.class);
        shadowOf((ListView) favs.findViewById(R.id.SelectListView)).performItemClick(0);
        OptionsListActivity menu = child(favs, OptionsListActivity.class);
        click(menu, main.getString(R.string.pt_web));
        AppRun.returnResult(favs, menu);
        AppRun.returnResult(options, favs);
        AppRun.returnResult(main, options);
        // Main starts the view intent only after the results reach it, and the intent carries the
        // address taken from the description.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://cafe-lipa.example", web.getDataString());
    }
}
