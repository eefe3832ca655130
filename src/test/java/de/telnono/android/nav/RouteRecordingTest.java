/*
 * Records a walk driven from main. The route screen's recording list is opened and its settings
 * changed, and fixes with a heading are fed to main; the heading decides which fixes become
 * points. Points can be added by name with an audio file, pausing stops both counting and
 * recording, and switching off saves a folder under the typed name with route.dat, route.txt and
 * the audio. The statistics list opened from main then shows the counters and resets them.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppRun.fix;
import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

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

/** J14: a walk is recorded from the position fixes, with pauses and added points, saved and counted. */
@RunWith(RobolectricTestRunner.class)
public class RouteRecordingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    /** The recording list: the route menu (OLA Mode 9) of the route screen, row "record" (Mode 15). */
    static OptionsListActivity recording(OpenRouteActivity routes) {
        // Builds the route menu from the intent the route screen started, clicks the record row
        // and runs pending tasks, leaving the recording rows ready to click.
        OptionsListActivity ola = Robolectric.buildActivity(OptionsListActivity.class,
                shadowOf(routes).peekNextStartedActivityForResult().intent).setup().get();
        click(ola, routes.getString(R.string.openroute_record));
        AppRun.idle();
        return ola;
    }

    static void type(OptionsListActivity ola, String text) {
        // Fills in the name screen the list started, confirms it and hands its result back, so the
        // list acts on the typed name.
        NewRouteActivity name = Robolectric.buildActivity(NewRouteActivity.class,
                shadowOf(ola).peekNextStartedActivityForResult().intent).setup().get();
        ((EditText) name.findViewById(11)).setText(text);
        name.findViewById(20).performClick();
        AppRun.returnResult(ola, name);
    }

    @Test
    public void walkIsRecordedPausedGivenPointsAndSavedUnderItsName() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // Starts with recording off and not paused.
        RouteRecord.Enabled = RouteRecord.Paused = false;
        // Gives main a position before recording starts; route.dat shows this spot as the first
        // point.
        fix(main, 49.1950, 16.6000, 0);
        main.findViewById(R.id.main_button_route).performClick();
        OpenRouteActivity routes = Robolectric.buildActivity(OpenRouteActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        OptionsListActivity ola = recording(routes);
        // The angle row shows its current value; choosing 45 sets the heading change a turn must
        // exceed to make a point.
        click(ola, main.getString(R.string.route_rec_angle) + ": " + Settings.RouteRecAngle);
        click(ola, "45");
        assertEquals(45, Settings.RouteRecAngle);
        // The name row shows the current name after a colon, a line break and a space.
        click(ola, main.getString(R.string.newroute_hintname) + ":\n " + RouteRecord.RouteName);
        type(ola, "Evening");
        click(ola, main.getString(R.string.app_set_on));

        fix(main, 49.1960, 16.6000, 0);   // first heading: a point
        fix(main, 49.1970, 16.6000, 0);   // straight on: none
        fix(main, 49.1970, 16.6015, 90);  // a turn past 45 degrees: a point
        click(ola, main.getString(R.string.app_pause));
        fix(main, 49.1980, 16.6015, 0);   // paused: neither counted nor recorded
        click(ola, main.getString(R.string.app_resume));
        // Only the three counted steps add to the length: 0.001 degree of latitude is about 0.1112
        // km, taken twice, and 0.0015 degree of longitude at 49.197 degrees is about 0.1091 km,
        // which sums to 0.3315.
        assertEquals(0.3315, RouteRecord.PathLen_Rec, 0.001);

        click(ola, main.getString(R.string.editpoint_newpoint));
        type(ola, "Bench");
        // Adding with audio starts a recorder for a result; the test creates the file named in its
        // extra and returns that path with the code the list expects.
        click(ola, main.getString(R.string.newpoint_with_audio));
        Intent recorder = shadowOf(ola).getNextStartedActivityForResult().intent;
        File temp = new File(recorder.getStringExtra("name"));
        assertTrue(temp.createNewFile());
        shadowOf(ola).receiveResult(recorder, 152, new Intent().putExtra("name", temp.getPath()));

        // Off saves the recording under its name (OpenRouteActivity, route menu row 6).
        click(ola, main.getString(R.string.app_set_off));
        AppRun.returnResult(routes, ola);
        File dir = new File(tmp.getRoot(), "DotWalker/_route/Evening");
        // The six points are the three recorded fixes, Bench, Point 5, whose later field holds the
        // dotted position that names its .3gp file, and a sixth point at the same spot.
        assertEquals(Arrays.asList("pt;1;49.195;16.6;;;;", "pt;2;49.196;16.6;;;;", "pt;3;49.197;16.6015;;;;",
                "pt;Bench;49.198;16.6015;;;;", "pt;Point 5;49.198;16.6015;;;49.198.16.6015;", "pt;6;49.198;16.6015;;;;"),
                Files.readAllLines(new File(dir, "route.dat").toPath()));
        assertTrue(new File(dir, "49.198.16.6015.3gp").exists());
        String stats = new String(Files.readAllBytes(new File(dir, "route.txt").toPath()));
        assertTrue(stats, stats.contains(main.getString(R.string.main_routelen) + " 0.33"));
        assertTrue(routes.isFinishing());

        // The statistics list shows the counters; reset clears them and main shows it.
        OptionsListActivity counters = openFromMenu(main, 15);
        // The length row is the label, a line break and strPathLength.
        assertTrue(rows(counters).toString(), rows(counters).contains(main.getString(R.string.main_routelen) + "\n" + RouteRecord.strPathLength));
        click(counters, main.getString(R.string.app_resetcounters));
        RoutesTest.yes();
        AppRun.returnResult(main, counters);
        assertEquals(0, RouteRecord.PathLen, 0);
        // After the reset, the length text equals the formatted distance for zero.
        assertEquals(Common.GetDistanceInfo(0, true, false), RouteRecord.strPathLength);
    }

    @Test
    public void liveCountersRunFromTheStart() {
        RouteRecord.StartTime = 0;   // a new process
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        fix(main, 49.1950, 16.6000, 0);
        main.findViewById(R.id.main_button_route).performClick();
        click(recording(Robolectric.buildActivity(OpenRouteActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get()), main.getString(R.string.app_set_on));
        fix(main, 49.1960, 16.6000, 0);
        // strPathTime must read in seconds with no hours, so elapsed time runs from when recording
        // was switched on.
        assertTrue(RouteRecord.strPathTime, RouteRecord.strPathTime.matches(".*seconds?") && !RouteRecord.strPathTime.contains("hour"));
    }

    @Test
    public void pauseNamesTheLastPointByItsAddressAndStatsShowTheRecording() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        RouteRecord.Enabled = RouteRecord.Paused = false;
        AppRun.useStub();
        // Starts with the address option off, so the click below is shown to switch it on.
        Settings.RecordAddAddress = false;
        fix(main, 49.2000, 16.6040, 0);
        main.findViewById(R.id.main_button_route).performClick();
        OptionsListActivity ola = recording(Robolectric.buildActivity(OpenRouteActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get());
        click(ola, main.getString(R.string.route_record_address));
        assertTrue(Settings.RecordAddAddress);
        click(ola, main.getString(R.string.app_set_on));
        fix(main, 49.2003, 16.6035, 0);
        click(ola, main.getString(R.string.app_pause));
        // The point title is filled in later, so the test waits until index 2, the last point
        // before pausing, is non-empty.
        AppRun.waitFor(() -> RouteRecord.Point_Title.get(2).length() > 0);
        assertTrue(RouteRecord.Point_Title.get(2), RouteRecord.Point_Title.get(2).startsWith("Husova 12"));

        OptionsListActivity counters = openFromMenu(main, 15);
        // The first counters row gives the recorded count and, on its next line, the paused state.
        assertEquals(main.getString(R.string.main_recorded) + " 3\n" + main.getString(R.string.app_paused), rows(counters).get(0));
    }
}
