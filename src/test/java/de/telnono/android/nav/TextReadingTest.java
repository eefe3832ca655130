/*
 * Drives TextInfo under Robolectric through three entry paths (the route-text menu item, the
 * itinerary started from the route mode, and a point's recording) and checks what the speech
 * engine or media player receives. Each test starts MainActivity with a four-point route in a
 * temporary folder through AppRun, then builds a TextInfo from the intent that main started.
 * engineReady must be called before anything is spoken. speakingText then steps the main looper so
 * that a button tap lands at a chosen moment in the reading. Assertions compare the whole list of
 * spoken texts, so both the order and the grouping of texts are checked.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** J22: TextInfo reads the route's text aloud, moves by line, and plays a point's recording (Type 12). */
@RunWith(RobolectricTestRunner.class)
public class TextReadingTest {
    /**
     * Each test gets its own data root, which is handed to AppRun, so route files never carry over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fields are separated by semicolons. Only Church has a description ("Old church") and a
     * recording name ("rec1"), which the recording test expects as rec1.3gp in the route folder.
     * The other points leave those fields empty, which is why their spoken texts end in ". ".
     */
    private static final String[] ROUTE = {"pt;Church;49.2000;16.6000;Old church;;rec1;", "pt;Square;49.2010;16.6020;;;;",
            "pt;Tower;49.2020;16.6040;;;;", "pt;Gate;49.2030;16.6060;;;;"};

    private static TextInfo reader(Intent intent) {
        // setup() runs create, start and resume, so the returned reader is on screen and has
        // already made its speech engine.
        return Robolectric.buildActivity(TextInfo.class, intent).setup().get();
    }

    /** The reader's speech engine reports that it is ready, as a real engine does after its start. */
    private static ShadowTextToSpeech engineReady() {
        // Takes the newest TextToSpeech as the reader's, so this must run right after the reader
        // is built, before anything else creates an engine.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** Runs main-thread tasks one by one until n texts were spoken; the last is still being spoken. */
    private static void speakingText(ShadowTextToSpeech tts, int n) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The limit is 20 seconds of wall-clock time in nanoseconds. A reader that never reaches n
        // texts therefore fails with "timed out" instead of hanging the run.
        long end = System.nanoTime() + 20_000_000_000L;
        while (tts.getSpokenTextList().size() < n) {
            assertTrue("timed out", System.nanoTime() < end);
            // An idle looper means the next text may come from work that is not posted yet, so the
            // loop sleeps 10 ms. Otherwise it runs exactly one task, which stops the loop as soon
            // as the count reaches n.
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
        }
    }

    @Test
    public void routeTextFromTheMenuIsReadAloud() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        // Menu item 20 opens the route text. Only the started intent is captured, and reader()
        // then builds the activity from it.
        shadowOf(main).clickMenuItem(20);
        TextInfo text = reader(shadowOf(main).getNextStartedActivity());
        assertEquals("Walk", text.getTitle().toString());
        // Each point becomes "Title. Description" on its own line. With an empty description, the
        // line ends in ". " before the newline.
        assertEquals("Church. Old church\nSquare. \nTower. \nGate. \n", ((TextView) text.findViewById(R.id.Message)).getText().toString());
        ShadowTextToSpeech tts = engineReady();
        text.findViewById(R.id.imageButton_Read).performClick();
        // Waits for more than one text, so both groups have reached the engine before the list is
        // compared.
        AppRun.waitFor(() -> tts.getSpokenTextList().size() > 1);
        // Sentences are read in groups of up to three while the group is under 100 characters.
        assertEquals(Arrays.asList("Church. Old church\nSquare. Tower.", "Gate. "), tts.getSpokenTextList());
    }

    @Test
    public void itineraryIsReadLineByLineAndNextOrPreviousMovesByALine() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        Intent itinerary = itinerary(main);
        // Type 11 marks the itinerary. Unlike the route text, it starts reading without a Read tap
        // once the engine is ready.
        assertEquals(11, itinerary.getIntExtra("Type", 0));

        // Next twice while the first line is spoken: the second line is skipped.
        TextInfo text = reader(itinerary);
        ShadowTextToSpeech tts = engineReady();
        // Waiting for one text puts both Next taps inside the first line. The first tap moves to
        // Square and the second to Tower, so Square is never spoken.
        speakingText(tts, 1);
        text.findViewById(R.id.imageButton_Next).performClick();
        text.findViewById(R.id.imageButton_Next).performClick();
        // The reader finishes itself after its last line, which is the signal that the list is
        // complete.
        AppRun.waitFor(text::isFinishing);
        assertEquals(Arrays.asList("Church. Old church", "Tower. ", "Gate. "), tts.getSpokenTextList());

        // Previous while the third line is spoken goes back to the second, and reading goes on from there.
        text = reader(itinerary);
        ShadowTextToSpeech again = engineReady();
        // Three texts put the tap during Tower. Previous restarts from Square, so Square and Tower
        // each appear twice before Gate.
        speakingText(again, 3);
        text.findViewById(R.id.imageButton_Prev).performClick();
        AppRun.waitFor(text::isFinishing);
        assertEquals(Arrays.asList("Church. Old church", "Square. ", "Tower. ", "Square. ", "Tower. ", "Gate. "), again.getSpokenTextList());
    }

    /** The open route's itinerary, started as the route mode starts it. */
    private static Intent itinerary(MainActivity main) {
        // Menu item 8 opens the route mode list. Choosing route_itinerary and returning the result
        // makes main start the TextInfo intent.
        OptionsListActivity mode = openFromMenu(main, 8);
        click(mode, main.getString(R.string.route_itinerary));
        // Main starts the itinerary only once it gets the list's result, so getNextStartedActivity
        // must come after this.
        AppRun.returnResult(main, mode);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void stopWhileTheFirstWordsAreReadThenReadAgainStartsOver() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        shadowOf(main).clickMenuItem(20);
        // The controller is kept, not just the activity, so the test can destroy the reader at its
        // end.
        ActivityController<TextInfo> reading = Robolectric.buildActivity(TextInfo.class, shadowOf(main).getNextStartedActivity()).setup();
        TextInfo text = reading.get();
        ShadowTextToSpeech tts = engineReady();
        text.findViewById(R.id.imageButton_Read).performClick();
        // The first Read starts the first group. The next Read, while that group is spoken, stops
        // it, and the third starts again from the top, so the first group appears twice before
        // "Gate. ".
        speakingText(tts, 1);
        text.findViewById(R.id.imageButton_Read).performClick();
        text.findViewById(R.id.imageButton_Read).performClick();
        speakingText(tts, 3);
        String first = "Church. Old church\nSquare. Tower.";
        assertEquals(Arrays.asList(first, first, "Gate. "), tts.getSpokenTextList());
        reading.pause().stop().destroy();  // its reading timer stops with it
    }

    @Test
    public void previousWhileTheSecondLineIsReadReadsTheFirstAndGoesOn() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        TextInfo text = reader(itinerary(main));
        ShadowTextToSpeech tts = engineReady();
        // Two texts put the tap during Square. Previous goes back to Church, so Church and Square
        // are each spoken twice before Tower and Gate.
        speakingText(tts, 2);
        text.findViewById(R.id.imageButton_Prev).performClick();
        AppRun.waitFor(text::isFinishing);
        assertEquals(Arrays.asList("Church. Old church", "Square. ", "Church. Old church", "Square. ", "Tower. ", "Gate. "), tts.getSpokenTextList());
    }

    @Test
    public void nextInThePauseBetweenTwoLinesGoesOnReading() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        TextInfo text = reader(itinerary(main));
        ShadowTextToSpeech tts = engineReady();
        speakingText(tts, 1);
        // The engine starts and ends the first line; the timer has not prepared the next one yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The tap falls where no line is being spoken, so nothing is skipped and the sequence goes
        // on exactly as without it.
        text.findViewById(R.id.imageButton_Next).performClick();
        AppRun.waitFor(text::isFinishing);
        assertEquals(Arrays.asList("Church. Old church", "Square. ", "Tower. ", "Gate. "), tts.getSpokenTextList());
    }

    @Test
    public void readTappedOrScreenClosedBetweenTwoLinesEndsTheReading() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        Intent itinerary = itinerary(main);
        // The same gap is tested twice from one intent: first with a Read tap (close false), then
        // with the reader destroyed (close true), each on a new reader.
        for (boolean close : new boolean[]{false, true}) {
            ActivityController<TextInfo> reading = Robolectric.buildActivity(TextInfo.class, itinerary).setup();
            ShadowTextToSpeech tts = engineReady();
            speakingText(tts, 1);
            // The engine starts and ends the first line; the timer has not prepared the next one yet.
            shadowOf(Looper.getMainLooper()).runOneTask();
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (close) reading.pause().stop().destroy();
            else reading.get().findViewById(R.id.imageButton_Read).performClick();
            // Gives the reading timer real time before the main looper is drained. If reading had
            // gone on, a second text would be in the list.
            Thread.sleep(1200);
            AppRun.idle();
            assertEquals(Arrays.asList("Church. Old church"), tts.getSpokenTextList());
            // The shown message must also still hold only the first line, so ending the reading
            // leaves the display as it was.
            assertEquals("Church. Old church", ((TextView) reading.get().findViewById(R.id.Message)).getText().toString());
        }
    }

    @Test
    public void pointRecordPlaysPausesRewindsAndCloses() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        String file = new File(tmp.getRoot(), "DotWalker/_route/Walk/rec1.3gp").getPath();
        // Gives the shadow player a 65000 ms duration for the exact path the reader is expected to
        // open. 65000 ms is 1 min 5 s, which the message must show as "1:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(65000, 0));
        // One-element arrays let the create listener hand out the player, because locals captured
        // by a lambda must be effectively final.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        MediaPlayer[] made = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> {
            made[0] = p;
            player[0] = shadow;
        });
        // Menu item 1 opens the point options. selpoint_record then makes main start a TextInfo
        // for the selected point's recording.
        OptionsListActivity info = openFromMenu(main, 1);
        click(info, main.getString(R.string.selpoint_record));
        AppRun.returnResult(main, info);
        ActivityController<TextInfo> reading = Robolectric.buildActivity(TextInfo.class, shadowOf(main).getNextStartedActivity()).setup();
        TextInfo text = reading.get();
        // Playback must already be running after setup, without any tap.
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        String shown = ((TextView) text.findViewById(R.id.Message)).getText().toString();
        assertTrue(shown, shown.contains("1:05") && shown.endsWith("\n" + file));

        // Read toggles the player, first to PAUSED and then back to STARTED.
        text.findViewById(R.id.imageButton_Read).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        text.findViewById(R.id.imageButton_Read).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // The position is moved to 30000 ms, so reading 0 after Previous shows it seeks back to
        // the very start.
        player[0].setCurrentPosition(30000);
        text.findViewById(R.id.imageButton_Prev).performClick();
        AppRun.idle();
        assertEquals(0, made[0].getCurrentPosition());
        text.findViewById(R.id.imageButton_Next).performClick();
        assertTrue(text.isFinishing());
        // Destroyed as the system does after finish: the player is released and the 200 ms
        // monitor stops posting.
        reading.pause().stop().destroy();
        // The sleeps on each side of idle give a pending 200 ms monitor post time to be queued and
        // drained. After that, no message 0 may be waiting.
        Thread.sleep(300);
        AppRun.idle();
        Thread.sleep(500);
        assertTrue(!text.monitorHandler.hasMessages(0));
    }
}
