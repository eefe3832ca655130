/*
 * Exercises PointEditActivity opened from the point list and from the new-point option, against
 * the Walk route that PointListTest.startWalk writes to DotWalker/_route/Walk/route.dat as Church,
 * Castle, Market. Edits are applied through menu items and buttons, the editor is left with back,
 * and AppRun.returnResult hands its result to the opener. The tests then check the shared
 * XmlPullParsing state, the list rows and the route file lines read by PointOptionsTest.lines.
 * File checks poll with AppRun.waitFor, since the tests wait for the file to change rather than
 * reading it once.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static de.telnono.android.nav.PointListTest.child;
import static de.telnono.android.nav.PointOptionsTest.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J07: the point editor creates, edits, moves, deletes points and reverses the route; the route file follows. */
@RunWith(RobolectricTestRunner.class)
public class PointEditTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The route file startWalk creates under the temporary root; each check reads it again.
     */
    private File route() {
        return new File(tmp.getRoot(), "DotWalker/_route/Walk/route.dat");
    }

    private static EditText field(PointEditActivity edit, int id) {
        return edit.findViewById(id);
    }

    /**
     * Sends a back key-down and asserts the editor is finishing, so a back that the screen does
     * not act on fails here rather than at a later result check.
     */
    private static void back(PointEditActivity edit) {
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(edit.isFinishing());
    }

    /**
     * Presses the yes button of the latest dialog; used after the menu items that ask before they
     * act.
     */
    private static void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
    }

    @Test
    public void editedTitleIsSavedToTheRouteFile() throws Exception {
        MainActivity main = PointListTest.startWalk(tmp);
        OptionsListActivity list = openFromMenu(main, 0);
        click(list, "Castle");
        PointEditActivity edit = child(list, PointEditActivity.class);
        // "2 (3)": Castle has index 1, shown counting from one, among three points.
        assertEquals(main.getString(R.string.editpoint_title) + " 2 (3)", edit.getTitle().toString());
        assertEquals("Spilberk hill", field(edit, R.id.editText_PointDes).getText().toString());
        field(edit, R.id.editText_Point).setText("Spilberk Castle");
        // After menu item 2 and back, the typed title is expected in both the list and the route
        // file.
        shadowOf(edit).clickMenuItem(2);
        back(edit);
        AppRun.returnResult(list, edit);
        assertEquals(Arrays.asList("Church", "Spilberk Castle", "Market"), rows(list));
        // The file holds 49.195 and 16.608 although the route was written as 49.1950 and 16.6080,
        // so the check expects the numbers without trailing zeros.
        AppRun.waitFor(() -> lines(route()).get(1).startsWith("pt;Spilberk Castle;49.195;16.608;Spilberk hill;"));
    }

    @Test
    public void newPointIsSavedAtThePositionButRefusedWithoutOneAndItsRecordingDropped() throws Exception {
        // startWalk zeroes Common.Lat and Common.Lng, so the first new point has no position: OK
        // must leave three points and remove the recording file made for it.
        MainActivity main = PointListTest.startWalk(tmp);
        OptionsListActivity options = openFromMenu(main, 6);
        click(options, main.getString(R.string.selpoint_newpoint));
        AppRun.returnResult(main, options);
        PointEditActivity edit = child(main, PointEditActivity.class);
        edit.findViewById(R.id.imageButton_Record).performClick();
        // The recording path comes from the MediaRecordActivity intent; the test creates an empty
        // file there so its removal can be checked.
        File rec = new File(shadowOf(edit).getNextStartedActivityForResult().intent.getStringExtra("name"));
        assertTrue(rec.getPath(), rec.getParentFile().equals(route().getParentFile()) && rec.createNewFile());
        edit.findViewById(R.id.buttonNewPointOK).performClick();
        AppRun.returnResult(main, edit);
        assertEquals(3, XmlPullParsing.GetSize());
        assertFalse(rec.exists());

        // With a fix at 49.1990, 16.6050 the second new point is saved as the fourth line, again
        // without trailing zeros: 49.199;16.605.
        AppRun.fix(main, 49.1990, 16.6050);
        options = openFromMenu(main, 6);
        click(options, main.getString(R.string.selpoint_newpoint));
        AppRun.returnResult(main, options);
        edit = child(main, PointEditActivity.class);
        field(edit, R.id.editText_Point).setText("Bench");
        field(edit, R.id.editText_PointDes).setText("Wooden");
        edit.findViewById(R.id.buttonNewPointOK).performClick();
        AppRun.returnResult(main, edit);
        AppRun.waitFor(() -> lines(route()).size() == 4);
        assertTrue(lines(route()).get(3), lines(route()).get(3).startsWith("pt;Bench;49.199;16.605;Wooden;"));
    }

    @Test
    public void movedReversedAndDeletedPointsAreSavedInTheirNewOrder() throws Exception {
        MainActivity main = PointListTest.startWalk(tmp);
        OptionsListActivity list = openFromMenu(main, 0);
        click(list, "Church");
        PointEditActivity edit = child(list, PointEditActivity.class);
        // Menu item 6 moves Church one place down, giving Castle, Church, Market, while the editor
        // keeps showing Church.
        shadowOf(edit).clickMenuItem(6);
        assertEquals(Arrays.asList("Castle", "Church", "Market"), XmlPullParsing.Point_Titles);
        assertEquals("Church", field(edit, R.id.editText_Point).getText().toString());
        // Menu item 10, confirmed, reverses the route: Castle, Church, Market becomes Market,
        // Church, Castle.
        shadowOf(edit).clickMenuItem(10);
        yes();
        AppRun.returnResult(list, edit);
        assertEquals(Arrays.asList("Market", "Church", "Castle"), rows(list));

        click(list, "Market");
        edit = child(list, PointEditActivity.class);
        // Menu item 0, confirmed, removes the point being edited, Market, leaving two points with
        // Church first in the file.
        shadowOf(edit).clickMenuItem(0);
        yes();
        AppRun.returnResult(list, edit);
        assertEquals(Arrays.asList("Church", "Castle"), rows(list));
        AppRun.waitFor(() -> lines(route()).size() == 2 && lines(route()).get(0).startsWith("pt;Church;"));
    }

    @Test
    public void addressGoesIntoTheDescriptionAndThePositionIsTakenFromTheFix() throws Exception {
        MainActivity main = PointListTest.startWalk(tmp);
        // The address lookup depends on the stub; the fix 49.2003, 16.6035 is the position later
        // taken for the point.
        AppRun.useStub();
        AppRun.fix(main, 49.2003, 16.6035);
        OptionsListActivity list = openFromMenu(main, 0);
        click(list, "Church");
        PointEditActivity edit = child(list, PointEditActivity.class);
        // Menu item 4 adds the address to the description after a space; the wait polls until the
        // text is longer than the original "Old church".
        shadowOf(edit).clickMenuItem(4);
        AppRun.waitFor(() -> field(edit, R.id.editText_PointDes).getText().length() > "Old church".length());
        String desc = field(edit, R.id.editText_PointDes).getText().toString();
        assertTrue(desc, desc.startsWith("Old church ") && desc.contains("Brno"));

        // Menu item 5 opens the location picker; choosing the current-position source sets the
        // point to the fix, so the saved line must hold 49.2003;16.6035 and the extended
        // description.
        shadowOf(edit).clickMenuItem(5);
        PointLocationActivity location = child(edit, PointLocationActivity.class);
        OptionsListActivity source = child(location, OptionsListActivity.class);
        click(source, main.getString(R.string.ptloc_fromPos));
        AppRun.returnResult(location, source);
        AppRun.returnResult(edit, location);
        shadowOf(edit).clickMenuItem(2);
        back(edit);
        AppRun.returnResult(list, edit);
        AppRun.waitFor(() -> lines(route()).get(0).startsWith("pt;Church;49.2003;16.6035;" + desc + ";"));
    }
}
