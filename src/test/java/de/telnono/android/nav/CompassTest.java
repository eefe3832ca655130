/*
 * Drives CompassActivity and CompassEditActivity with an orientation sensor registered in phone.
 * turnTo sends one azimuth reading and idles the main looper, so any speech for that heading
 * happens before the next reading. The views compass is reached through main's menus: each
 * OptionsListActivity result goes back to main, and the compass is built from the intent main then
 * starts. The latest MediaPlayer is caught by the create listener, and tapPlays registers media
 * info for a file so its player can start. Speech is checked as the part of the spoken list after
 * a count taken before turning.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.widget.EditText;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J21: the compass speaks the heading; a point's views are spoken as the heading reaches them, recorded and played. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Church comes first and has one view, Tower at 90 degrees with record name v_tower. Square
     * has no views.
     */
    private static final String[] ROUTE = {"pt;Church;49.2000;16.6000;Old church;;;", "view;Tower;90;v_tower;", "pt;Square;49.2010;16.6020;;;;"};

    /**
     * turnTo puts the azimuth in values[0] of this sensor's readings and leaves the other two
     * values at zero.
     */
    private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    private ShadowMediaPlayer played;

    /** The phone has an orientation sensor; the last media player made is kept; the target is the first point. */
    @Before
    public void phone() {
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(orientation);
        // Every player created passes its shadow here, so played is always the most recent one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played = shadow);
    }

    private void turnTo(float azimuth) {
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{azimuth, 0, 0}).setTimestamp(1).build());
        AppRun.idle();
    }

    private static List<String> spoken() {
        // The full history, unlike AppRun.spoken, which gives only the last text. Tests take the
        // slice said since a remembered size.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** The views compass of the target, opened from main's point info (OLA 3). */
    private static ActivityController<CompassActivity> viewsOfTheTarget(MainActivity main) {
        OptionsListActivity info = openFromMenu(main, 1);
        click(info, main.getString(R.string.selpoint_views));
        // Returning the menu's result to main is what makes main start the compass.
        // getNextStartedActivity then takes that intent.
        AppRun.returnResult(main, info);
        return Robolectric.buildActivity(CompassActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private void tapPlays(CompassActivity compass, String file) {
        // The shadow player cannot prepare a file without media info. Here 1000 is the duration in
        // milliseconds and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        compass.findViewById(R.id.mycompassview).performClick();
        assertEquals(DataSource.toDataSource(file), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
    }

    @Test
    public void compassSpeaksTheHeadingAndAViewIsSpokenAndItsRecordPlayed() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        OptionsListActivity group = openFromMenu(main, 3);
        click(group, main.getString(R.string.main_menu_compass));
        AppRun.returnResult(main, group);
        ActivityController<CompassActivity> compass = Robolectric.buildActivity(CompassActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        turnTo(90);
        // The spoken word is the direction alone, while the info field adds the degrees.
        assertEquals("east", AppRun.spoken());
        assertEquals("east 90 degrees", ((TextView) compass.get().findViewById(R.id.InfoField)).getText().toString());
        compass.pause().stop().destroy();

        CompassActivity views = viewsOfTheTarget(main).get();
        // 92 is 2 degrees from Tower's 90, close enough to speak the view's name.
        turnTo(92);
        assertEquals("Tower", AppRun.spoken());
        // The recording is looked up as the record name plus .3gp inside the route's folder.
        tapPlays(views, new File(tmp.getRoot(), "DotWalker/_route/Walk/v_tower.3gp").getPath());
    }

    @Test
    public void viewJustEastOfNorthIsSpokenFromJustWestOfItAndASecondTapStopsItsRecord() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", "pt;Church;49.2000;16.6000;;;;", "view;Gate;2;v_gate;").get();
        CompassActivity views = viewsOfTheTarget(main).get();
        int before = spoken().size();
        // 358 lies 4 degrees from the view at 2, so it is said there and held while the heading swings across north.
        for (float heading : new float[]{358, 2, 358, 2}) turnTo(heading);
        assertEquals(Arrays.asList("Gate"), spoken().subList(before, spoken().size()));
        tapPlays(views, new File(tmp.getRoot(), "DotWalker/_route/Walk/v_gate.3gp").getPath());
        ShadowMediaPlayer first = played;
        views.findViewById(R.id.mycompassview).performClick();
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        // The second tap ends the same player and creates no new one, since played still refers to
        // first.
        assertEquals(first, played);
    }

    @Test
    public void newViewIsRecordedSavedAtTheHeadingThenSpokenAndPlayed() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        ActivityController<CompassActivity> run = viewsOfTheTarget(main);
        CompassActivity views = run.get();
        turnTo(180);
        // Menu item 1 opens the editor for a new view at the current heading, 180.
        shadowOf(views).clickMenuItem(1);
        CompassEditActivity editor = Robolectric.buildActivity(CompassEditActivity.class,
                shadowOf(views).peekNextStartedActivityForResult().intent).setup().get();
        EditText name = editor.findViewById(R.id.editText_EditViewName);
        // One view already exists, so the new one is offered the name view 2.
        assertEquals("view 2", name.getText().toString());
        editor.findViewById(R.id.button_EditViewRecord).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(editor, "mRecorder");
        // The output path is read while recording, before the second press stops it.
        String file = shadowOf(recorder).getOutputPath();
        editor.findViewById(R.id.button_EditViewRecord).performClick();
        name.setText("Gate");
        editor.findViewById(R.id.button_EditViewSave).performClick();
        AppRun.returnResult(views, editor);

        assertEquals(Arrays.asList("Tower", "Gate"), XmlPullParsing.arrayOfViewNames.get(0));
        // Tower keeps 90, and the new view takes the heading of 180 the compass had when the
        // editor opened.
        assertEquals(Arrays.asList(90, 180), XmlPullParsing.arrayOfViewValues.get(0));
        // The recording lies in the route's folder under the view's record name.
        assertEquals(new File(XmlPullParsing.GetDataPath(), XmlPullParsing.arrayOfViewRecords.get(0).get(1) + ".3gp").getPath(), file);
        // 178 is 2 degrees from Gate's 180, so the new view is spoken.
        turnTo(178);
        assertEquals("Gate", AppRun.spoken());
        tapPlays(views, file);

        // Back in main, the route is saved with the new view.
        views.finish();
        // Main receives a cancelled result for the compass intent. The route file is written
        // afterwards, so the test polls its text.
        shadowOf(main).receiveResult(run.getIntent(), Activity.RESULT_CANCELED, null);
        File dat = new File(tmp.getRoot(), "DotWalker/_route/Walk/route.dat");
        String line = "view;Gate;180;" + XmlPullParsing.arrayOfViewRecords.get(0).get(1);
        AppRun.waitFor(() -> text(dat).contains(line));
    }

    /**
     * Rereads the whole file on each poll. An I/O error fails the test at once instead of being
     * retried.
     */
    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void wordsAreSpokenOnEnteringTheirWindowAndAViewAgainOnlyAfterTheHeadingLeftIt() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        ActivityController<CompassActivity> compass = Robolectric.buildActivity(CompassActivity.class,
                new Intent(main, CompassActivity.class).putExtra("Point_Index", -1)).setup();
        int before = spoken().size();
        for (float heading : new float[]{358, 3, 44, 60, 47, 200, 270}) turnTo(heading);
        // 3 stays in north's window, 60 and 200 lie between windows; 47 enters north east again.
        assertEquals(Arrays.asList("north", "north east", "north east", "west"), spoken().subList(before, spoken().size()));
        // The visible text ends in degrees.
        assertEquals("west 270 degrees", ((TextView) compass.get().findViewById(R.id.InfoField)).getText().toString());
        turnTo(300);
        // The content description leaves out the word degrees that the visible text shows.
        assertEquals("west 300", compass.get().findViewById(R.id.InfoField).getContentDescription().toString());
        compass.pause().stop().destroy();

        // Reopening the views compass gives a new spoken list, counted from here.
        viewsOfTheTarget(main);
        before = spoken().size();
        // Tower (90) is spoken within 5 degrees, held while within 15, spoken again after 16 or more.
        for (float heading : new float[]{86, 94, 104, 91, 106, 93}) turnTo(heading);
        assertEquals(Arrays.asList("Tower", "Tower"), spoken().subList(before, spoken().size()));
    }
}
