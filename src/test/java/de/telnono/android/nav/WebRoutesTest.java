/*
 * Exercises OpenRouteActivity's web commands against the stub server set by AppRun.useStub. A
 * listing is fetched, a tapped entry is downloaded and unzipped into DotWalker/_route or
 * DotWalker/_database, and a second tap on a route opens it in main. The RoutesTest helpers run a
 * menu command, read the listed rows and tap one. AppRun.waitFor polls because listing and
 * download finish on their own time. Settings.WebRoutesURL is changed directly to point at a
 * listing that does not exist.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.RoutesTest.command;
import static de.telnono.android.nav.RoutesTest.listed;
import static de.telnono.android.nav.RoutesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J13: the web list of routes and databases, downloaded and unzipped into _route / _database. */
@RunWith(RobolectricTestRunner.class)
public class WebRoutesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void webRouteIsDownloadedUnzippedAndOpened() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        main.findViewById(R.id.main_button_route).performClick();
        OpenRouteActivity routes = command(main, main.getString(R.string.openroute_menu_web));
        AppRun.waitFor(() -> listed(routes).contains("Park Loop"));
        // The folder row comes first with its label, then the routes by name.
        assertEquals(Arrays.asList("[Hills] " + main.getString(R.string.dir_folder), "Old Town Walk", "Park Loop"), listed(routes));

        tap(routes, "Park Loop");
        // Once the download is done, the list shrinks to the route alone, which shows it is now
        // stored locally.
        AppRun.waitFor(() -> listed(routes).equals(Arrays.asList("Park Loop")));
        File dat = new File(tmp.getRoot(), "DotWalker/_route/Park Loop/route.dat");
        // The stored route.dat must match the stub's source file line for line.
        assertEquals(Files.readAllLines(new File("stubs/data/routes/rt/Park Loop/route.dat").toPath()), Files.readAllLines(dat.toPath()));

        tap(routes, "Park Loop");
        // Tapping the downloaded route again and returning the result makes main open it. The wait
        // below checks its name and its 4 parsed points.
        AppRun.returnResult(main, routes);
        AppRun.waitFor(() -> MainActivity.RouteName.equals("Park Loop") && XmlPullParsing.GetSize() == 4);
    }

    @Test
    public void foldersAreListedDownloadsMarkedDatabasesGoToTheirFolderAndFailuresShown() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();

        // A folder entry lists its content, with a row to go up.
        main.findViewById(R.id.main_button_route).performClick();
        OpenRouteActivity routes = command(main, main.getString(R.string.openroute_menu_web));
        AppRun.waitFor(() -> listed(routes).size() == 3);
        tap(routes, "[Hills] " + main.getString(R.string.dir_folder));
        AppRun.waitFor(() -> listed(routes).contains("Castle Hill"));
        assertEquals("[..] " + main.getString(R.string.dir_up), listed(routes).get(0));
        tap(routes, "Castle Hill");
        AppRun.waitFor(() -> new File(tmp.getRoot(), "DotWalker/_route/Castle Hill/route.dat").exists());

        // Databases go to _database; one already there is marked and replaced after a yes.
        shadowOf(main).getNextStartedActivityForResult();
        // Menu item 5 leads to the databases, whose web command lists database entries.
        shadowOf(main).clickMenuItem(5);
        OpenRouteActivity dbs = command(main, main.getString(R.string.db_menu_web));
        AppRun.waitFor(() -> listed(dbs).contains("Bus Stops"));
        tap(dbs, "Bus Stops");
        File stops = new File(tmp.getRoot(), "DotWalker/_database/Bus Stops/route.dat");
        AppRun.waitFor(() -> listed(dbs).equals(Arrays.asList("Bus Stops")));
        // Only route.dat is removed. The folder is left, so the entry is still shown as
        // downloaded.
        assertTrue(stops.delete());
        shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).clickMenuItem(5);
        OpenRouteActivity again = command(main, main.getString(R.string.db_menu_web));
        String marked = "Bus Stops\n" + main.getString(R.string.dir_downloaded);
        AppRun.waitFor(() -> listed(again).contains(marked));
        tap(again, marked);
        // Confirms the replace. The file then comes back, which the wait checks.
        RoutesTest.yes();
        AppRun.waitFor(stops::exists);

        // A listing the server cannot give is reported, and the screen stays.
        Settings.WebRoutesURL += "missing/";
        shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).clickMenuItem(5);
        OpenRouteActivity failed = command(main, main.getString(R.string.db_menu_web));
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failure. Message: 400", shadowOf(alert).getMessage().toString());
        assertTrue(!failed.isFinishing());
    }
}
