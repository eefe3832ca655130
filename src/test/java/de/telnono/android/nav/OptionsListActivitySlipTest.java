/*
 * Robolectric tests that drive OptionsListActivity in several modes over an app folder that AppRun
 * starts in a temporary directory. The first test writes a two-point route and loads it through
 * XmlPullParsing. It then hands each screen a child's result, either directly through
 * onActivityResult or through receiveResult on the started intent, and checks Settings,
 * RouteRecord and the files on disk. These statics carry over from step to step, so the order of
 * the steps matters and some flags are put back after use. The second test checks how rows read.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OptionsListActivitySlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Matches the row by its exact text and fails with the full row list when it is absent. The
     * click goes through ListView.performItemClick with a null view.
     */
    private static void click(OptionsListActivity ola, String row) {
        List<String> rows = OptionsListActivityTest.rows(ola);
        ListView list = ola.findViewById(R.id.SelectListView);
        int i = rows.indexOf(row);
        assertTrue(row + " in " + rows, i >= 0);
        list.performItemClick(null, i, 0);
    }

    /**
     * Removes the intent from the shadow's queue, so a second call returns the next started
     * screen.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void resultsRecordingReverseRouteAndTimerBehave() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // Offline, so no request leaves the machine.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File walk = new File(tmp.getRoot(), "DotWalker/_route/Walk");
        walk.mkdirs();
        // The points are written in the order Church, then Square; the reverse-route check below
        // expects that order swapped.
        Files.write(new File(walk, "route.dat").toPath(), Arrays.asList("pt;Church;49.2;16.6;;;;", "pt;Square;49.3;16.7;;;;"), StandardCharsets.UTF_8);
        Settings.MapTiles = false;
        XmlPullParsing.IsDatabase = false;
        XmlPullParsing.CurrentRoute = "Walk";
        // The flags above are set first so that this read takes route Walk from the _route folder;
        // the call must return 0.
        assertEquals(0, XmlPullParsing.ReadData_Async());

        // Result 14 of a cancelled search keeps the point list; that of a registration opens the share options.
        OptionsListActivity points = OptionsListActivityTest.open(main, 1);
        // The rows are kept so they can be compared after the cancelled search's result.
        List<String> before = OptionsListActivityTest.rows(points);
        points.onActivityResult(0, 14, new Intent().putExtra("filter", "").putExtra("filterdesc", ""));
        assertEquals(before, OptionsListActivityTest.rows(points));
        // LoginName is emptied so that the registration result arrives with no account signed in.
        Settings.LoginName = "";
        points.onActivityResult(0, 14, new Intent().putExtra("mail", "a@b.c").putExtra("name", "A").putExtra("password", "p"));
        assertTrue(OptionsListActivityTest.rows(points).contains(main.getString(R.string.login_registration)));

        // Editing a voice command leaves the SMS text alone.
        Settings.SMS = "sms text";
        OptionsListActivity settings = OptionsListActivityTest.open(main, 11);
        click(settings, main.getString(R.string.Command_INF_VOICE_COMMAND));
        ((ListView) settings.findViewById(R.id.SelectListView)).performItemClick(null, 0, 0);
        ((ListView) settings.findViewById(R.id.SelectListView)).performItemClick(null, 0, 0);
        // started takes the intent that child was launched with; code 8 carries the new text in
        // "File".
        shadowOf(settings).receiveResult(started(settings), 8, new Intent().putExtra("File", "go north"));
        assertEquals("go north", Settings.VoiceCommands.get(0).cmd1);
        assertEquals("sms text", Settings.SMS);

        // Backing out of a new point's title while recording leaves recording on.
        RouteRecord.Init();
        RouteRecord.Enabled = true;
        RouteRecord.Paused = false;
        OptionsListActivity record = OptionsListActivityTest.open(main, 9);
        click(record, main.getString(R.string.openroute_record));
        click(record, main.getString(R.string.editpoint_newpoint));
        // A cancel with null data stands for backing out of the title screen.
        shadowOf(record).receiveResult(started(record), Activity.RESULT_CANCELED, null);
        assertTrue(RouteRecord.Enabled);
        // Switched off again so the following steps run with recording off.
        RouteRecord.Enabled = false;

        // The reverse route is copied and saved beside the open route, whether DataPath ends in "/" or not.
        OptionsListActivity reverse = OptionsListActivityTest.open(main, 12);
        // Code 10001 with a Name asks for the reversed copy; the screen answers with result 50.
        reverse.onActivityResult(0, 10001, new Intent().putExtra("Name", "Back"));
        assertEquals(50, shadowOf(reverse).getResultCode());
        assertEquals(Arrays.asList("pt;Square;49.3;16.7;;;;", "pt;Church;49.2;16.6;;;;"),
                Files.readAllLines(new File(tmp.getRoot(), "DotWalker/_route/Back/route.dat").toPath()));
        assertFalse(new File(tmp.getRoot(), "DotWalker/Back").exists());
        // The same save is repeated with a trailing slash on DataPath; Back2 must still land in
        // _route.
        XmlPullParsing.DataPath = walk.getPath() + "/";
        OptionsListActivityTest.open(main, 12).onActivityResult(0, 10001, new Intent().putExtra("Name", "Back2"));
        assertTrue(new File(tmp.getRoot(), "DotWalker/_route/Back2/route.dat").exists());

        // Closing the screen stops its 500 ms timer.
        ActivityController<OptionsListActivity> ola = Robolectric.buildActivity(OptionsListActivity.class,
                new Intent(main, OptionsListActivity.class).putExtra("Mode", 11)).setup();
        // myTimer is private, so it is read through reflection.
        Field field = OptionsListActivity.class.getDeclaredField("myTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(ola.get());
        ola.destroy();
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so this
        // proves that destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 0));
    }

    @Test
    public void rowsShowTheirText() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // A redirect setting of 0 reads as off, not as a copy of the on-site row.
        Settings.SayPointRedirAt = 0;
        OptionsListActivity ola = OptionsListActivityTest.open(main, 11);
        click(ola, main.getString(R.string.menu_announce));
        // Row 2 of the announce submenu is the redirect row.
        assertEquals("Redirect:\nOff", OptionsListActivityTest.rows(ola).get(2));
        Settings.SayPointRedirAt = 1;
        // A style code with no row of its own gives a plain row with its text.
        View row = new ListArrayAdapterOptions(ola, new ArrayList<>(Arrays.asList("Plain")), new ArrayList<>(Arrays.asList(50)))
                .getView(0, null, (ListView) ola.findViewById(R.id.SelectListView));
        assertEquals("Plain", ((TextView) row.findViewById(R.id.rowtext)).getText().toString());
    }
}
