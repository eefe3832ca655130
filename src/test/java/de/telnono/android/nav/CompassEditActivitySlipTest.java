/*
 * Checks that CompassEditActivity keeps the per-point list XmlPullParsing.arrayOfViewRecords in
 * step with its views when recordings are deleted or new views are saved. It also checks that a
 * recording cut short by a pause can start again. Each editor is built from an intent with
 * PointIndex and ViewIndex, and ViewIndex 999 is used for a view not yet saved. The first test
 * loads the route by setting XmlPullParsing fields and calling ReadData_Async itself, so the data
 * is in place before any editor opens.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.widget.Button;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompassEditActivitySlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new editor for point 0 on each call. The view index picks an existing view or, with 999, a
     * new one.
     */
    private CompassEditActivity edit(MainActivity main, int view) {
        Intent intent = new Intent(main, CompassEditActivity.class).putExtra("PointIndex", 0).putExtra("ViewIndex", view);
        return Robolectric.buildActivity(CompassEditActivity.class, intent).setup().get();
    }

    /**
     * The first press starts recording and the second stops it, so a recording file exists before
     * delete or save is pressed.
     */
    private static void record(CompassEditActivity edit) {
        edit.findViewById(R.id.button_EditViewRecord).performClick();
        edit.findViewById(R.id.button_EditViewRecord).performClick();
    }

    @Test
    public void deletingARecordingBlanksOnlyItsViewAndNewViewsGetTheirOwnNames() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        File walk = new File(tmp.getRoot(), "DotWalker/_route/Walk");
        walk.mkdirs();
        Files.write(new File(walk, "route.dat").toPath(),
                Arrays.asList("pt;Church;49.2;16.6;;;;", "view;North;0;vn;", "view;East;90;ve;"), StandardCharsets.UTF_8);
        // With map tiles and the database off and the current route set to Walk, ReadData_Async
        // reads the route.dat just written; the assertion expects 0 from it.
        Settings.MapTiles = false;
        XmlPullParsing.IsDatabase = false;
        XmlPullParsing.CurrentRoute = "Walk";
        assertEquals(0, XmlPullParsing.ReadData_Async());

        // Deleting North's recording leaves East's recording with East.
        CompassEditActivity north = edit(main, 0);
        north.findViewById(R.id.button_EditViewRecordDelete).performClick();
        assertTrue(north.isFinishing());
        // Only North's record name is blanked. East keeps ve at index 1, so each record name still
        // lines up with its view.
        assertEquals(Arrays.asList("", "ve"), XmlPullParsing.arrayOfViewRecords.get(0));

        // On a new view, deleting its fresh recording closes the screen and changes no saved view.
        CompassEditActivity fresh = edit(main, 999);
        record(fresh);
        fresh.findViewById(R.id.button_EditViewRecordDelete).performClick();
        assertTrue(fresh.isFinishing());
        // Deleting on an unsaved view drops only the fresh recording. The saved list is exactly as
        // before.
        assertEquals(Arrays.asList("", "ve"), XmlPullParsing.arrayOfViewRecords.get(0));

        // Two new views recorded on the same point get two recording names.
        for (int i = 0; i < 2; i++) {
            CompassEditActivity added = edit(main, 999);
            record(added);
            added.findViewById(R.id.button_EditViewSave).performClick();
        }
        // New names are v., then the point's latitude and longitude joined by an underscore, then
        // a suffix. For 49.2 and 16.6 the first save gets suffix 0 and the second suffix 1, so the
        // two recordings get separate files.
        assertEquals(Arrays.asList("", "ve", "v.49.2_16.6_0", "v.49.2_16.6_1"), XmlPullParsing.arrayOfViewRecords.get(0));
    }

    @Test
    public void recordingCutShortByAPauseStartsAgainOnTheNextPress() throws Exception {
        // startWithRoute returns only after the point is loaded and the route name set, so the
        // editor finds point 0 and view 0.
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2;16.6;;;;", "view;North;0;;").get();
        ActivityController<CompassEditActivity> run = Robolectric.buildActivity(CompassEditActivity.class,
                new Intent(main, CompassEditActivity.class).putExtra("PointIndex", 0).putExtra("ViewIndex", 0)).setup();
        Button record = run.get().findViewById(R.id.button_EditViewRecord);
        record.performClick();
        // Pausing the screen while recording ends the recording, so after resume the button shows
        // its start label again.
        run.pause().resume();
        assertEquals("Start recording", record.getText().toString());
        record.performClick();
        // mRecorder is a private field, so it is read by reflection to confirm that the second
        // press really started a new recording.
        MediaRecorder recorder = ReflectionHelpers.getField(run.get(), "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    }
}
