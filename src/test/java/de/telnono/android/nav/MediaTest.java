/*
 * Robolectric tests for recording, playback and media buttons, run against Android shadows.
 * ShadowMediaPlayer is given the lengths of the files to be opened and captures the player the
 * screen creates. The SoundPool, MediaRecorder and media session are read out of private fields by
 * reflection, so their field names are part of what the tests rely on. Main starts first in every
 * test, and file paths resolve under the temporary root. Playback state, recorder state, result
 * codes and the static Common.Target are the values checked.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Intent;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J23: MediaRecordActivity records, MediaPlayerActivity plays, MediaPlaybackService's session hands media buttons to the commands. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Root for the DotWalker tree, so the record and route files resolve inside a per-test folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Church line carries "rec1", which the player test expects to open as
     * _route/Walk/rec1.3gp.
     */
    private static final String[] ROUTE = {"pt;Church;49.2000;16.6000;Old church;;rec1;", "pt;Square;49.2010;16.6020;;;;"};

    @Test
    public void playerFromTheMenuPlaysTheTargetsRecordPausesAndStops() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        String file = new File(tmp.getRoot(), "DotWalker/_route/Walk/rec1.3gp").getPath();
        // Registers a 4000 ms length for the record, so the shadow player can open that file when
        // the screen asks for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The listener hands over the shadow of each player that is created, and the array lets
        // the lambda keep it.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        shadowOf(main).clickMenuItem(22);
        // Started entries without a component are skipped until the player screen's explicit
        // intent turns up.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        while (started.intent.getComponent() == null) started = shadowOf(main).getNextStartedActivityForResult();
        // Started without asking a result: its result 10 must not reach main's "save as" handling.
        assertEquals(-1, started.requestCode);
        MediaPlayerActivity play = Robolectric.buildActivity(MediaPlayerActivity.class, started.intent).setup().get();
        assertEquals(DataSource.toDataSource(file), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // The Pause button toggles: the first click pauses and the second starts playback again.
        play.findViewById(R.id.button_dw_Pause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        play.findViewById(R.id.button_dw_Pause).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // Cancel ends the player and finishes the screen with result 10.
        play.findViewById(R.id.button_dw_Cancel).performClick();
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
        assertTrue(play.isFinishing());
        assertEquals(10, shadowOf(play).getResultCode());
    }

    @Test
    public void recordingStartsAfterItsCueAndATouchStopsItAndHandsTheFileBack() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // The cues' lengths are read through MediaPlayer, as the phone reports them.
        for (int cue : new int[]{R.raw.recstart, R.raw.recend})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + main.getPackageName() + "/" + cue), new ShadowMediaPlayer.MediaInfo(20, 0));
        // The name goes in as the "name" extra and has to come back unchanged in the result.
        String name = RouteRecord.GetMediaTempName();
        MediaRecordActivity rec = Robolectric.buildActivity(MediaRecordActivity.class,
                new Intent(main, MediaRecordActivity.class).putExtra("name", name)).setup().get();
        // The fields are fetched by name, so renaming soundPool or mRecorder in the activity
        // breaks this test.
        SoundPool sounds = ReflectionHelpers.getField(rec, "soundPool");
        MediaRecorder recorder = ReflectionHelpers.getField(rec, "mRecorder");
        // Recording waits for the start cue to load; until this notification, the recorder is
        // never seen recording.
        shadowOf(sounds).notifyResourceLoaded(R.raw.recstart, true);
        AppRun.waitFor(() -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.recstart));
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(recorder).getOutputFormat());
        // The recorder writes to temp.3gp under _audiorecord, whatever name was passed in.
        assertEquals(new File(tmp.getRoot(), "DotWalker/_audiorecord/temp.3gp").getPath(), shadowOf(recorder).getOutputPath());

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP anywhere on the screen plays the end cue, releases the recorder, and
        // finishes the screen.
        rec.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.recend));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(rec.isFinishing());
        // The result code is 152, and the given name comes back in the result intent.
        assertEquals(152, shadowOf(rec).getResultCode());
        assertEquals(name, shadowOf(rec).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void mediaButtonGivenToTheSessionRunsItsCommand() throws Exception {
        AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        // setupService creates the service, which sets up the media session read below.
        MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);
        // The system hands a button to the session's callback stub, as it does on a phone.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // The framework session's internal callback stub receives buttons from the system; calling
        // its onMediaButton directly takes the same path a phone would.
        Object stub = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        ReflectionHelpers.callInstanceMethod(stub, "onMediaButton", from(String.class, "android"), from(int.class, 0),
                from(int.class, 1000), from(Intent.class, button), from(int.class, 0), from(ResultReceiver.class, null));
        // Advances the main looper by one second, so the callback posted for the button runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // NEXT runs "next point" by default.
        assertEquals(1, Common.Target);
        assertTrue(AppRun.spoken(), AppRun.spoken().contains("Square"));

        // Once the service is destroyed, its session takes no more buttons.
        service.onDestroy();
        // HandsFreeEvent is cleared, so if the session still handled the press, this value would
        // differ from 0 at the end.
        Settings.HandsFreeEvent = 0;
        ReflectionHelpers.callInstanceMethod(stub, "onMediaButton", from(String.class, "android"), from(int.class, 0),
                from(int.class, 1000), from(Intent.class, button), from(int.class, 0), from(ResultReceiver.class, null));
        AppRun.idle();
        assertEquals(0, Settings.HandsFreeEvent);
    }

    @Test
    public void recorderOpenedWithoutAFileNameCanBeLeft() throws Exception {
        AppRun.start(tmp.getRoot());
        // There is no "name" extra; the test passes only if setup and the full teardown complete
        // without throwing.
        Robolectric.buildActivity(MediaRecordActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void mediaControlRunsTheCommandOnRelease() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        // NEXT runs "next point" by default: the press stores nothing, the release runs it once.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // A new receiver instance handles each event, first the press and then the release.
            new MediaControl().onReceive(main, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Target must still be 0 after the press and reach 1, the Square, only after the
            // release.
            assertEquals(action == KeyEvent.ACTION_UP ? 1 : 0, Common.Target);
        }
    }
}
