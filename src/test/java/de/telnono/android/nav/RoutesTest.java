/*
 * Drives the route chooser, OpenRouteActivity, through Robolectric the way a user would. Main's
 * route button starts it, it starts an OptionsListActivity command list, a row is clicked, and
 * each result is passed back up by hand with AppRun.returnResult. Tests build route folders under
 * DotWalker/_route in a temporary root, then check the files on disk, the static state in
 * XmlPullParsing and MainActivity, and the toasts or speech. Starts are only peeked, so they stay
 * queued; a test must drain main's pending start before it presses the route button a second time.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J12: routes and databases are opened, deleted, renamed, closed and saved as the other kind. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Each test gets a fresh root, which is passed to AppRun, so the DotWalker tree never carries
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These two point lines make up the "Walk" route; the second semicolon field is the point
     * title, as the "Hill" check further down shows.
     */
    static final String[] WALK = {"pt;Church;49.2000;16.6000;Old church;;;", "pt;Square;49.2010;16.6020;;;;"};

    /** Builds the OpenRouteActivity main just started, taps a row of its command list and hands the choice back. */
    static OpenRouteActivity command(MainActivity main, String row) {
        // The start is peeked, not taken, so it stays in main's queue; a second call for the same
        // main needs that queue drained first or it rebuilds the old intent.
        OpenRouteActivity routes = Robolectric.buildActivity(OpenRouteActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        // OpenRouteActivity starts its command list during setup, so the list is built from that
        // pending intent.
        OptionsListActivity menu = Robolectric.buildActivity(OptionsListActivity.class,
                shadowOf(routes).peekNextStartedActivityForResult().intent).setup().get();
        click(menu, row);
        // The chooser gets the menu's answer and carries out the chosen command, such as listing
        // routes or asking before a delete.
        AppRun.returnResult(routes, menu);
        return routes;
    }

    /**
     * The adapter is checked before each count, so this returns an empty list while no adapter is
     * set.
     */
    static List<String> listed(OpenRouteActivity routes) {
        ListView list = routes.findViewById(R.id.SelectListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    static void tap(OpenRouteActivity routes, String row) {
        // The assertion message carries the current rows, and it stops the test before a missing
        // row gives indexOf -1.
        assertTrue(row + " in " + listed(routes), listed(routes).contains(row));
        shadowOf((ListView) routes.findViewById(R.id.SelectListView)).performItemClick(listed(routes).indexOf(row));
    }

    static void yes() {
        // This confirms the newest dialog by its Yes button, so it assumes a dialog was shown just
        // before.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialogButtonYes).performClick();
    }

    static String toast() {
        // Only the first child of the toast's view is read, so the view must be a ViewGroup whose
        // first child is a TextView.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    static void write(File file, String... lines) throws IOException {
        // Missing folders such as DotWalker/_route/Hike are created first, or FileWriter would
        // fail; every line gets a newline, and with no lines the file is empty.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            for (String line : lines) w.write(line + "\n");
        }
    }

    @Test
    public void routeTappedInTheOpenListIsLoaded() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", WALK).get();
        write(new File(tmp.getRoot(), "DotWalker/_route/Hike/route.dat"), "pt;Hill;49.2100;16.6100;;;;");
        main.findViewById(R.id.main_button_route).performClick();
        OpenRouteActivity routes = command(main, main.getString(R.string.route_open));
        // Both route folders are listed, Hike before Walk.
        assertEquals(Arrays.asList("Hike", "Walk"), listed(routes));
        tap(routes, "Hike");
        // Main loads the chosen route in the background, so the test polls until both the name and
        // the point count have changed.
        AppRun.returnResult(main, routes);
        AppRun.waitFor(() -> MainActivity.RouteName.equals("Hike") && XmlPullParsing.GetSize() == 1);
        assertEquals("Hill", XmlPullParsing.GetPointTitle(0));
    }

    @Test
    public void renameAndDeleteActOnTheTappedFolderAndSpareOrCloseTheOpenOne() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", WALK).get();
        File dir = new File(tmp.getRoot(), "DotWalker/_route");
        write(new File(dir, "Hike/route.dat"), "pt;Hill;49.2100;16.6100;;;;");

        // The open route cannot be renamed; another one is renamed to the typed name.
        main.findViewById(R.id.main_button_route).performClick();
        OpenRouteActivity routes = command(main, main.getString(R.string.newroute_rename));
        tap(routes, "Walk");
        assertEquals(main.getString(R.string.app_cannotrename), toast());
        // After the refusal, the next pending start is one for OpenRouteActivity, not a rename
        // form.
        assertEquals(OpenRouteActivity.class.getName(), shadowOf(routes).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        tap(routes, "Hike");
        Intent ask = shadowOf(routes).peekNextStartedActivityForResult().intent;
        // The rename form receives the tapped folder's name in the "RouteName" extra.
        assertEquals("Hike", ask.getStringExtra("RouteName"));
        NewRouteActivity name = Robolectric.buildActivity(NewRouteActivity.class, ask).setup().get();
        ((EditText) name.findViewById(11)).setText("Mountain");
        name.findViewById(20).performClick();
        // The form's answer goes to the chooser, which renames the folder on disk and relists.
        AppRun.returnResult(routes, name);
        assertTrue(new File(dir, "Mountain/route.dat").exists());
        assertFalse(new File(dir, "Hike").exists());
        assertEquals(Arrays.asList("Mountain", "Walk"), listed(routes));

        // Delete asks first; deleting the open route also closes it.
        shadowOf(main).getNextStartedActivityForResult();
        main.findViewById(R.id.main_button_route).performClick();
        routes = command(main, main.getString(R.string.route_del));
        tap(routes, "Walk");
        // The delete only happens after the Yes button of the confirmation dialog.
        yes();
        assertFalse(new File(dir, "Walk").exists());
        // Deleting the open route also resets XmlPullParsing's current route and empties its
        // points.
        assertEquals("", XmlPullParsing.CurrentRoute);
        assertEquals(0, XmlPullParsing.GetSize());
        assertEquals(Arrays.asList("Mountain"), listed(routes));
        assertEquals(main.getString(R.string.mess_rt_deleted, "Walk"), toast());
    }

    @Test
    public void mainShowsTheOpenRouteDeletedWhenItComesBack() throws Exception {
        // The controller is kept so main can be paused and resumed after the delete.
        ActivityController<MainActivity> run = AppRun.startWithRoute(tmp.getRoot(), "Walk", WALK);
        MainActivity main = run.get();
        main.findViewById(R.id.main_button_route).performClick();
        tap(command(main, main.getString(R.string.route_del)), "Walk");
        yes();
        // Resuming main makes it show the deletion: the name is cleared and the status reads the
        // no-route text over a point count of 0.
        run.pause().resume();
        assertEquals("", MainActivity.RouteName);
        assertEquals(main.getString(R.string.app_noroute) + "\n" + main.getString(R.string.main_menu_points) + ": 0",
                ((TextView) main.findViewById(R.id.main_status)).getText().toString());
    }

    @Test
    public void openRouteShowsItsStatsIsSavedAsDatabaseAndClosed() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", WALK).get();
        // The stats are stored as route.txt in the route folder; write adds the trailing newline
        // that AboutActivity's "Content" then carries.
        write(new File(tmp.getRoot(), "DotWalker/_route/Walk/route.txt"), "Length 1.2 km");

        // The saved statistics of the open route are shown.
        main.findViewById(R.id.main_button_route).performClick();
        OpenRouteActivity routes = command(main, main.getString(R.string.app_route_saved_stat));
        // The stats command starts AboutActivity as a plain start, not one that waits for a
        // result.
        Intent about = shadowOf(routes).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("Length 1.2 km\n", about.getStringExtra("Content"));

        // Save as database moves the folder and opens it as a database.
        shadowOf(main).getNextStartedActivityForResult();
        main.findViewById(R.id.main_button_route).performClick();
        routes = command(main, main.getString(R.string.saveas_db));
        // Saving as a database asks first and is confirmed here.
        yes();
        AppRun.returnResult(main, routes);
        // Main reopens the moved folder in the background as a database with both points.
        AppRun.waitFor(() -> XmlPullParsing.IsDatabase && XmlPullParsing.GetSize() == 2);
        assertTrue(new File(tmp.getRoot(), "DotWalker/_database/Walk/route.dat").exists());
        assertFalse(new File(tmp.getRoot(), "DotWalker/_route/Walk").exists());

        // The database menu closes the open database, and main says so.
        shadowOf(main).clickMenuItem(5);
        // Main's menu item opens the chooser again through the same peek, this time offering the
        // database close command.
        routes = command(main, main.getString(R.string.db_menu_close));
        AppRun.returnResult(main, routes);
        assertEquals("", MainActivity.RouteName);
        assertEquals(0, XmlPullParsing.GetSize());
        // The closing is announced by speech, not by a toast.
        assertEquals(main.getString(R.string.mess_db_closed, "Walk"), AppRun.spoken());
    }
}
