/*
 * Drives the places search screen through Robolectric the way a user reaches it. Main's options
 * menu opens a list whose Places row starts GooglePOIActivity, and the tests then tap that
 * screen's rows to choose a source, radius, category, keyword or reference point before searching.
 * The helpers read SelectListView rows as strings, tap a row by text prefix, take the next
 * started-for-result intent of a wanted class, and hand a finished child's result back to its
 * parent. Each search is awaited until a SearchListActivity is started, and its results are
 * checked through the shared XmlPullParsing.POI_Points list. Searches run after AppRun.useStub(),
 * and Settings.OverpassURL is changed and then restored to check how failures are reported.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppRun.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17: places around a reference point from Google Places, Foursquare, OpenStreetMap or local databases. */
@RunWith(RobolectricTestRunner.class)
public class PlacesSearchTest {
    /**
     * Each test gets a fresh root that AppRun.start uses as app storage, so files the app writes,
     * such as DotWalker/osm.xml, are found there and are deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Casts every adapter item of the SelectListView to String, in display order; a list whose
     * adapter holds other objects would fail here with ClassCastException.
     */
    static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.SelectListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    /** Taps the first row that starts with the given text. */
    static void tap(Activity a, String start) {
        // Scans for the first row starting with start; with no match, i ends equal to rows.size()
        // and the assertion fails, printing the wanted text and all rows.
        List<String> rows = rows(a);
        int i = 0;
        while (i < rows.size() && !rows.get(i).startsWith(start)) i++;
        assertTrue(start + " in " + rows, i < rows.size());
        // The click goes through the ListView shadow, so the activity's item-click handler runs as
        // it would for a real tap.
        shadowOf((ListView) a.findViewById(R.id.SelectListView)).performItemClick(i);
    }

    /** The next activity of the given class started for a result (by any activity); the others are skipped. */
    static Intent started(Activity any, Class<?> cls) {
        // Pops started-for-result intents of any until one names cls; every other entry, and any
        // entry without a component, is dropped, so a later lookup no longer sees it. An empty
        // queue gives null, which searchAndWait's polling reads as "not started yet".
        for (ShadowActivity.IntentForResult r; (r = shadowOf(any).getNextStartedActivityForResult()) != null; )
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(cls.getName())) return r.intent;
        return null;
    }


    /**
     * Copies each entry's Title in list order, so a test can compare the whole result set with one
     * List.of, order included.
     */
    private static List<String> titles() {
        List<String> t = new ArrayList<>();
        for (XmlPullParsing.PointEntry p : XmlPullParsing.POI_Points) t.add(p.Title);
        return t;
    }

    /** Main's menu, points (OLA 10), Places: as the app reaches the search. */
    private static GooglePOIActivity openPlaces(MainActivity main) {
        // Menu entry 6 of main opens the points list, and the Places row makes main, not the list,
        // start GooglePOIActivity, so the intent is looked up on main.
        OptionsListActivity points = OptionsListActivityTest.openFromMenu(main, 6);
        OptionsListActivityTest.click(points, main.getString(R.string.app_places));
        // If no GooglePOIActivity was started, started returns null and building the activity
        // fails here.
        return Robolectric.buildActivity(GooglePOIActivity.class, started(main, GooglePOIActivity.class)).setup().get();
    }

    /** Hands a finished child's result to the parent that started it with the given intent. */
    private static void back(Activity parent, Intent request, Activity child) {
        // Reads the child's result code and result intent from its shadow, delivers them to parent
        // for that request, then lets AppRun.idle run the work the result triggers so the parent's
        // rows are current.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppRun.idle();
    }

    /**
     * Taps the keyword row, which starts a NewRouteActivity as a text prompt; the EditText with
     * view id 11 is filled, the view with id 20 is clicked, and the prompt's result then goes back
     * to poi.
     */
    private static void keyword(GooglePOIActivity poi, String key) {
        tap(poi, poi.getString(R.string.poi_keyword));
        Intent ask = started(poi, NewRouteActivity.class);
        NewRouteActivity dialog = Robolectric.buildActivity(NewRouteActivity.class, ask).setup().get();
        ((EditText) dialog.findViewById(11)).setText(key);
        dialog.findViewById(20).performClick();
        back(poi, ask, dialog);
    }

    /** Searches and waits for the result list to open. */
    private static Intent searchAndWait(GooglePOIActivity poi) {
        // Taps the search row and polls until a SearchListActivity is started; the one-element
        // array carries the found intent out of the lambda, whose captured locals must be
        // effectively final.
        tap(poi, poi.getString(R.string.openroute_menu_search));
        Intent[] list = new Intent[1];
        // Polling goes through started, so any other child started while waiting is dropped from
        // the queue.
        AppRun.waitFor(() -> (list[0] = started(poi, SearchListActivity.class)) != null);
        return list[0];
    }

    /**
     * Searches around the fix 49.2000, 16.6040 with a 0.5 km radius and the cafe category: one
     * titled result, a DotWalker/osm.xml under the root, and a result list showing that title
     * first.
     */
    @Test
    public void cafesFromOpenStreetMapAroundThePositionAreListed() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        fix(main, 49.2000, 16.6040);
        GooglePOIActivity poi = openPlaces(main);
        // Tapping the first row lets the next tap pick the source by the start of its label.
        tap(poi, rows(poi).get(0));
        tap(poi, "OpenStreet");
        tap(poi, main.getString(R.string.app_open_street_radius));
        // Radius rows are labelled by Common.GetDistanceInfo, so the test builds the label for 0.5
        // with the same flags rather than typing it.
        tap(poi, Common.GetDistanceInfo(0.5, true, false));
        tap(poi, main.getString(R.string.poi_category));
        tap(poi, main.getString(R.string.osm_amenity_cafe));
        Intent list = searchAndWait(poi);
        // The result list is started with the "poi" extra set to true.
        assertTrue(list.getBooleanExtra("poi", false));
        assertEquals(List.of("cafe, Cafe Lipa, Husova 12"), titles());
        assertTrue(new File(tmp.getRoot(), "DotWalker/osm.xml").exists());
        SearchListActivity shown = Robolectric.buildActivity(SearchListActivity.class, list).setup().get();
        assertTrue(rows(shown).toString(), rows(shown).get(0).startsWith("cafe, Cafe Lipa, Husova 12"));
    }

    @Test
    public void googleFoursquareAndDatabaseSourcesEachSearchTheirWay() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        fix(main, 49.2000, 16.6040);
        // With Common.PoiDatabases empty, the database search below has no database chosen, which
        // is why it opens the database list before any results.
        Common.PoiDatabases.clear();

        // Google Places: the restaurant category asks for restaurants and bars, nearest first.
        GooglePOIActivity poi = openPlaces(main);
        tap(poi, rows(poi).get(0));
        tap(poi, "Google");
        tap(poi, main.getString(R.string.poi_category));
        tap(poi, main.getString(R.string.osm_amenity_restaurant));
        searchAndWait(poi);
        // The expected titles are compared as an ordered list, so the order of the results is
        // checked too.
        assertEquals(List.of("Bar Kotva", "Restaurace U Mlyna"), titles());

        // Foursquare has no category row; the keyword picks the venue, whose id is kept for the details.
        poi = openPlaces(main);
        tap(poi, rows(poi).get(0));
        tap(poi, "Foursquare");
        // Every row is checked, so a category row anywhere in the Foursquare setup fails the test.
        assertTrue(rows(poi).stream().noneMatch(r -> r.startsWith(main.getString(R.string.poi_category))));
        keyword(poi, "Lipa");
        searchAndWait(poi);
        assertEquals(List.of("Cafe Lipa"), titles());
        // The first point's Data field keeps the venue path from the result.
        assertEquals("venues/5e1d0b0c0a00000000000001", XmlPullParsing.POI_Points.get(0).Data);

        // Local databases: with none chosen the search opens the database list first; then the
        // chosen database's points within the radius that hold the keyword are found.
        File shops = new File(tmp.getRoot(), "DotWalker/_database/Shops");
        // Three database points in the semicolon route format: two near the fix and one at
        // 49.2300. With a 0.5 km radius the far one, about 3.3 km north (0.03 degrees of
        // latitude), is out; of the two near ones only the first holds "bread", in its
        // description. So one point is expected.
        assertTrue(shops.mkdirs());
        Files.write(new File(shops, "route.dat").toPath(), List.of("pt;Bakery Near;49.2005;16.6040;fresh bread;;;",
                "pt;Kiosk Near;49.1995;16.6042;newspapers;;;", "pt;Bread Far;49.2300;16.6040;;;;"));
        poi = openPlaces(main);
        tap(poi, rows(poi).get(0));
        tap(poi, main.getString(R.string.main_menu_database));
        tap(poi, main.getString(R.string.app_open_street_radius));
        tap(poi, Common.GetDistanceInfo(0.5, true, false));
        keyword(poi, "bread");
        // Here the search tap starts OpenRouteActivity with "data_list" set instead of the result
        // list, since no database is chosen yet.
        tap(poi, main.getString(R.string.openroute_menu_search));
        Intent pick = started(poi, OpenRouteActivity.class);
        assertTrue(pick.getBooleanExtra("data_list", false));
        OpenRouteActivity databases = Robolectric.buildActivity(OpenRouteActivity.class, pick).setup().get();
        // Chooses the first database, then leaves with the back key so the activity sets its
        // result before back hands it to poi.
        shadowOf((ListView) databases.findViewById(R.id.SelectListView)).performItemClick(0);
        databases.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back(poi, pick, databases);
        // The screen then shows the selected label with the count of chosen databases, 1.
        assertTrue(rows(poi).toString(), rows(poi).contains(main.getString(R.string.main_selected) + " (1)"));
        searchAndWait(poi);
        assertEquals(List.of("Bakery Near"), titles());
    }

    @Test
    public void openStreetMapSearchesAroundTheChosenPointByCategoryKeywordAndReportsFailure() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        fix(main, 49.2000, 16.6040);
        GooglePOIActivity poi = openPlaces(main);
        tap(poi, rows(poi).get(0));
        tap(poi, "OpenStreet");

        // The reference point is typed as coordinates in the location picker: the Mlynska stop.
        tap(poi, main.getString(R.string.selpoint_navigate_origin));
        // The reference-point row starts PointLocationActivity, which at once starts an
        // OptionsListActivity to ask how the point is given; the from-coordinates choice is
        // returned to it before its Lat and Lng fields are filled.
        Intent where = started(poi, PointLocationActivity.class);
        PointLocationActivity pick = Robolectric.buildActivity(PointLocationActivity.class, where).setup().get();
        Intent how = started(pick, OptionsListActivity.class);
        OptionsListActivity menu = Robolectric.buildActivity(OptionsListActivity.class, how).setup().get();
        OptionsListActivityTest.click(menu, main.getString(R.string.ptloc_fromLatLng));
        back(pick, how, menu);
        ((EditText) pick.findViewById(R.id.edit_Lat)).setText("49.2043");
        ((EditText) pick.findViewById(R.id.edit_Lng)).setText("16.6108");
        // Finishing the picker with the fields filled produces its result; poi's origin row then
        // reads the origin label, a line break and the chosen method.
        pick.finish();
        back(poi, where, pick);
        assertTrue(rows(poi).toString(), rows(poi).contains(main.getString(R.string.selpoint_navigate_origin) + ": \n"
                + main.getString(R.string.ptloc_fromLatLng)));

        // Bus stops within 200 m of it: only that stop, not Namesti 480 m away.
        tap(poi, main.getString(R.string.app_open_street_radius));
        // A 0.2 km radius keeps the stop near 49.2043, 16.6108 and leaves out the one 480 m away,
        // as the test's own comment gives.
        tap(poi, Common.GetDistanceInfo(0.2, true, false));
        tap(poi, main.getString(R.string.poi_category));
        tap(poi, main.getString(R.string.osm_bus_stop));
        Intent list = searchAndWait(poi);
        assertEquals(List.of("bus stop, Mlynska"), titles());
        // A cancelled result for the list intent takes poi back from the result list before the
        // next search.
        shadowOf(poi).receiveResult(list, Activity.RESULT_CANCELED, null);  // Back from the list

        // Hospitals take the clinic building, a way, at the mean of its outline's five nodes.
        tap(poi, main.getString(R.string.app_points_clear));
        // The clear row is tapped before each further search, and the asserted titles hold only
        // the new search's results.
        tap(poi, main.getString(R.string.app_open_street_radius));
        tap(poi, Common.GetDistanceInfo(2.0, true, false));
        tap(poi, main.getString(R.string.poi_category));
        tap(poi, main.getString(R.string.osm_amenity_hospital));
        list = searchAndWait(poi);
        assertEquals(1, XmlPullParsing.POI_Points.size());
        XmlPullParsing.PointEntry clinic = XmlPullParsing.POI_Points.get(0);
        assertTrue(clinic.Title, clinic.Title.contains("Poliklinika Stred"));
        // The expected position is the mean of the outline nodes; the 1e-5 degree tolerance is
        // about 1.1 m of latitude.
        assertEquals(49.19832, clinic.Lat, 1e-5);
        assertEquals(16.6094, clinic.Lng, 1e-5);
        shadowOf(poi).receiveResult(list, Activity.RESULT_CANCELED, null);

        // Any category with a keyword keeps only the titles holding it.
        tap(poi, main.getString(R.string.app_points_clear));
        tap(poi, main.getString(R.string.poi_category));
        tap(poi, main.getString(R.string.osm_amenity_all));
        keyword(poi, "Banka");
        searchAndWait(poi);
        assertEquals(List.of("bank, Banka Morava, Husova 30"), titles());

        // A server that does not answer 200 is reported with its status.
        String overpass = Settings.OverpassURL;
        // OverpassURL is a static setting, so the finally block restores it even when waiting
        // fails; otherwise the changed URL would reach later searches and tests.
        Settings.OverpassURL = overpass + "missing/";
        try {
            tap(poi, main.getString(R.string.openroute_menu_search));
            // Waits until the latest alert is no longer a ProgressDialog, that is, until the
            // search's progress dialog has been followed by its outcome alert.
            AppRun.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        } finally {
            Settings.OverpassURL = overpass;
        }
        // The failure text carries the HTTP status the server gave.
        assertEquals("Failure. Message: 404", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A server that cannot be reached is a failure too, not an empty success.
        Settings.OverpassURL = "http://127.0.0.1:1/";
        try {
            tap(poi, main.getString(R.string.openroute_menu_search));
            AppRun.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        } finally {
            Settings.OverpassURL = overpass;
        }
        // With no connection there is no HTTP status, and the message shows 0.
        assertEquals("Failure. Message: 0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
