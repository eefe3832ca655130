/*
 * Walks the settings option lists, opened from main's menu item 7, by row text through steps(). It
 * then checks that the choices land in the semicolon-separated set files under DotWalker and in
 * the static Settings fields, both at once and after a fresh start. With a route open, the routes'
 * shared set _route/data.set is edited unless the route's own set is chosen; with no data open,
 * the edited set takes effect at once. Rows are only tapped after the main looper has run, and a
 * text form opened by a row must be filled by type() before the next step.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J25: settings changed in OLA 11 and its sub-lists are saved to the scope's set file and read back; scopes are switched and deleted. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String[] ROUTE = {"pt;Church;49.2000;16.6000;Old church;;;", "pt;Square;49.2010;16.6020;;;;"};

    /**
     * A full key press, down then up, is sent as the back key would deliver it.
     */
    private static void back(OptionsListActivity ola) {
        ola.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ola.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the row that starts with the given text, once the list is laid out. */
    private static void tap(OptionsListActivity ola, String start) {
        // The main looper runs 50 ms first, so rows shown after the last click are in place.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // When no row starts with the text, the text itself is passed to click.
        click(ola, rows(ola).stream().filter(r -> r.startsWith(start)).findFirst().orElse(start));
    }

    /**
     * This marker is never a row text; steps() turns it into a back press.
     */
    static final String BACK = "<back>";

    /** Taps the rows that start with the given texts in turn; "#n" taps row n, BACK presses back. */
    static void steps(OptionsListActivity ola, String... rows) {
        for (String row : rows) {
            // A "#n" entry taps whatever row n reads at that moment; for example, "#1" taps the
            // second row.
            if (row.equals(BACK)) back(ola);
            else if (row.startsWith("#")) tap(ola, rows(ola).get(Integer.parseInt(row.substring(1))));
            else tap(ola, row);
        }
    }

    /** Types into the text form that ola opened and hands its result back. */
    private static void type(OptionsListActivity ola, String text) {
        // The form is built from the intent the list started, then filled, confirmed and answered
        // back to that list.
        NewRouteActivity form = Robolectric.buildActivity(NewRouteActivity.class, shadowOf(ola).peekNextStartedActivityForResult().intent).setup().get();
        ((EditText) form.findViewById(11)).setText(text);
        form.findViewById(20).performClick();
        AppRun.returnResult(ola, form);
    }

    private String[] fields(String set) throws Exception {
        // The file is split on ';' with limit -1, so trailing empty fields are kept and field
        // indexes stay fixed.
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "DotWalker/" + set).toPath())).split(";", -1);
    }

    @Test
    public void changesInTheSubListsAreSavedAndReadBackAtTheNextStart() throws Exception {
        ActivityController<MainActivity> run = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE);
        MainActivity main = run.get();
        OptionsListActivity set = openFromMenu(main, 7);
        // An open route uses the routes' shared set (scope 1).
        assertEquals(main.getString(R.string.setting_data_rt_all), rows(set).get(0));
        // A phone with one speech engine besides the system's.
        Settings.AddEngine("Clear voice", "com.example.tts");
        // Each BACK returns to the parent list, so the next name is looked up there.
        steps(set, "Announce", "Address", "Redirect", "Distance", "Onsiteinfo", "Onsite desc", BACK, "Approachalert", "Approach bytime",
                "#0", "Approach timetotarget", "#1", BACK,
                "Atpoint", "20 metres",
                "Gestures", "2 fingers up", "Command myposition", BACK,
                "Media title", "Media next", "Current point", BACK,
                "Keyboard", "1:", "Stats", BACK,
                "Lettersize", "3",
                "Shakeoff", "Shakeinfo", "Layout sensitivity", "8",
                "Sounds", "Volume", "4", BACK,
                "Vibrations", "Redirection", BACK,
                "Voicename", "#0", "Clear voice", "Voice rate", "Voice rate faster", BACK, BACK);
        tap(set, "Layout SMS");
        type(set, "Pick me up");
        steps(set, "Voice command", "My position", "position");
        type(set, "locate me");
        steps(set, BACK, BACK);
        // After two back presses the top settings list is showing again.
        assertEquals(main.getString(R.string.main_menu_settings), set.getTitle().toString());
        back(set);
        assertTrue(set.isFinishing());
        // Backing out of the top list finishes it with result code 20.
        assertEquals(20, shadowOf(set).getResultCode());
        AppRun.returnResult(main, set);

        String[] saved = fields("_route/data.set");
        // These are pairs of field index and expected text; for example, "20 metres" stores "20"
        // in field 26, and sensitivity row "8" stores "80" in field 60.
        String[][] expected = {{"1", "-11"}, {"4", "1"}, {"6", "0"}, {"10", "1"}, {"24", "1"}, {"26", "20"}, {"27", "16"}, {"45", "3"}, {"48", "12"}, {"59", "3"}, {"60", "80"},
                {"61", "Pick me up"}, {"62", "3"}, {"63", "1"}, {"67", "4"}};
        for (String[] e : expected) assertEquals("field " + e[0], e[1], saved[Integer.parseInt(e[0])]);

        // The next start reads them back and acts on them.
        run.pause().stop().destroy();
        MainActivity.RouteName = "";
        main = AppRun.start(tmp.getRoot()).get();
        AppRun.waitFor(() -> MainActivity.RouteName.equals("Walk"));
        assertTrue(Settings.SayAddress && Settings.VibRedirect);
        assertEquals(20, Settings.AtPoint);
        assertEquals(16, (int) Settings.GestureCommand.get(0));
        assertEquals(3, (int) Settings.MEDIACommand.get(6));
        assertEquals(3, Settings.TextSizeIndex);
        assertEquals(3, Settings.ShakeMode);
        assertEquals(80, Settings.ShakeForce);
        assertEquals("Pick me up", Settings.SMS);
        assertEquals(4, Settings.SoundVol);
        // The typed phrase maps to command "16", the same value stored for the gesture.
        assertEquals("16", Settings.GetVoiceCommand("locate me"));
        assertEquals("com.example.tts", Settings.EngineName);
        // "Voice rate faster" gives a speech rate of 1.1.
        assertEquals(1.1f, Settings.SpeechRate, 1e-6);
        // Key "1" now tells the route.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        // Key 1 now speaks the route name and its point count.
        assertTrue(AppRun.spoken(), AppRun.spoken().startsWith("Walk, Points 2"));
    }

    @Test
    public void withNoDataOpenTheEditedSetIsTheOneInForce() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        OptionsListActivity set = openFromMenu(main, 7);
        steps(set, "Atpoint", "25 metres", BACK);
        AppRun.returnResult(main, set);
        // With no data open, the edited set is in force as soon as main gets the result.
        assertEquals(25, Settings.AtPoint);
    }

    @Test
    public void letterSizeIsShownFromTheStart() {
        ActivityController<MainActivity> run = AppRun.start(tmp.getRoot());
        OptionsListActivity set = openFromMenu(run.get(), 7);
        steps(set, "Lettersize", "4", BACK);
        run.pause().stop().destroy();
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // Letter size row "4" gives the status text a size of 35 as soon as main starts, before
        // any settings list is opened.
        assertEquals(35, ((TextView) main.findViewById(R.id.main_status)).getTextSize(), 0);
    }

    @Test
    public void theSmallestAndLargestLetterSizesOfferedAreApplied() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        OptionsListActivity set = openFromMenu(main, 7);
        // The first size row gives 15.
        steps(set, "Lettersize", "#0");
        assertEquals(15, Settings.TextSize);
        // Choosing a size returns to the parent list, so Lettersize is tapped again; its last row
        // index comes from the row count.
        steps(set, "Lettersize");
        steps(set, "#" + (rows(set).size() - 1));
        assertEquals(40, Settings.TextSize);
    }

    @Test
    public void routesOwnScopeIsChosenUsedAndDeleted() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        OptionsListActivity set = openFromMenu(main, 7);
        // After menu item 2, row 0 names the route's own set.
        shadowOf(set).clickMenuItem(2);
        assertEquals(main.getString(R.string.setting_data_rt), rows(set).get(0));
        tap(set, "Atpoint");
        tap(set, "25 metres");
        back(set);
        AppRun.returnResult(main, set);
        File own = new File(tmp.getRoot(), "DotWalker/_route/Walk/route.set");
        // Only the route's own file gets 25; the shared file keeps 15 in field 26.
        assertEquals("25", fields("_route/Walk/route.set")[26]);
        assertEquals("15", fields("_route/data.set")[26]);
        // Back in main the route's own set is the one in force.
        assertEquals(2, Settings.CurrentScope);
        assertEquals(25, Settings.AtPoint);

        set = openFromMenu(main, 7);
        assertEquals(main.getString(R.string.setting_data_rt), rows(set).get(0));
        // Menu item 52, once confirmed, deletes the route's own set file, and the shared set with
        // its 15 metres takes over again.
        shadowOf(set).clickMenuItem(52);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        assertFalse(own.exists());
        assertEquals(main.getString(R.string.setting_data_rt_all), rows(set).get(0));
        assertEquals(15, Settings.AtPoint);
    }
}
