/*
 * Covers main's own behaviour: the folders and settings files made on first start, speaking
 * broadcast messages, turning a location fix into shared state and a spoken target, and commands
 * from keys, voice, media buttons and swipes. It also covers spoken redirections triggered by a
 * change of clock hour or by a timer, and the foreground service with its notification. Most tests
 * open a route named Walk holding Church and Square, so target 0 is Church and target 1 is Square.
 * Fixes go in through AppRun.fix and spoken text is read back with AppRun.spoken, and the tests
 * read and set the static state in Common and Settings directly.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startMakesFoldersAndSetFilesShowsMainScreenAndSpeaksBroadcasts() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        File dw = new File(tmp.getRoot(), "DotWalker");
        // Each path is relative to the DotWalker folder under the temp root.
        for (String f : new String[]{"_route", "_database", "app.set", "_route/data.set", "_database/data.set", "point.set", "_map_tiles/tiles.set"})
            assertTrue(f, new File(dw, f).exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_button_points).getVisibility());
        assertTrue(main.findViewById(R.id.main_button_nearest).isShown());
        assertTrue(main.findViewById(R.id.main_button_route).isShown());

        Intent say = new Intent(Common.NOTIFICATION).setPackage(main.getPackageName());
        // The message text is expected to be spoken exactly as given.
        say.putExtra("message", "hello walker").putExtra("result", 40);
        main.sendBroadcast(say);
        AppRun.idle();
        assertEquals("hello walker", AppRun.spoken());
    }

    private static final String[] ROUTE = {"pt;Church;49.2000;16.6000;Old church;;;", "pt;Square;49.2010;16.6020;;;;"};

    @Test
    public void locationFixFeedsSharedPositionAndSpeaksTheTarget() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        // The last argument is the heading in degrees: 0 faces north. The fix is 0.005 degrees of
        // latitude south of Church, about 556 m, so Church is straight ahead.
        AppRun.fix(main, 49.1950, 16.6000, 0);
        // A single fix updates three separate static copies of the position.
        assertEquals(49.1950, Common.Lat, 1e-9);
        assertEquals(16.6000, NearestList.moveLng, 1e-9);
        assertEquals(49.1950, XmlPullParsing.currentLat, 1e-9);
        // The church lies 556 m straight ahead: at 12 o'clock.
        String said = AppRun.spoken();
        assertTrue(said, said.contains("556") && said.contains("Church") && said.contains("at 12 o'clock"));

        // At 49.19995, Church is about 6 m away: main reads out its title and description and
        // moves the target to 1.
        AppRun.fix(main, 49.19995, 16.6000, 0);
        assertTrue(AppRun.spoken(), AppRun.spoken().startsWith("Church, Old church"));
        assertEquals(1, Common.Target);
    }

    @Test
    public void keysVoiceAndMediaButtonsRunTheirCommands() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        // Key "9" runs INF_ROUTE by default.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        // Route info speaks the route name, then the point count.
        assertTrue(AppRun.spoken(), AppRun.spoken().startsWith("Walk, Points 2"));

        // Key "2" asks for a voice command; "next" is command 2, the next point.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Next")));
        // The recognizer result is delivered as if speech had returned Next.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, said);
        assertEquals(1, Common.Target);
        assertEquals("Square", AppRun.spoken());

        // A media button reaches the commands through MediaControl: PREVIOUS runs INF_UP.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // MediaControl is called directly, with main as the context.
        new MediaControl().onReceive(main, button);
        // Advancing the main looper by a second lets the posted command run before Target is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, Common.Target);

        // A two-finger swipe down runs INF_DOWN; a one-finger swipe runs nothing.
        swipe(main, 1, 400);
        assertEquals(0, Common.Target);
        swipe(main, 2, 400);
        assertEquals(1, Common.Target);
    }

    /**
     * Builds a swipe from raw events: a down for the first pointer, a pointer-down for the last
     * finger when there is more than one, then an up after the first pointer has moved dy pixels.
     * The fingers sit 80 px apart on one row.
     */
    private static void swipe(Activity a, int fingers, float dy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + 80 * i;
            at[i].y = 100;
        }
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        if (fingers > 1)
            a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_POINTER_DOWN | ((fingers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    fingers, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Only the first pointer's y changes before the up event.
        at[0].y += dy;
        // The up event is built with a pointer count of 1, so only the first entry of the arrays
        // is used.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 1, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void targetIsSpokenWhenItsClockHourChangesOrTheTimeToPointIsDue() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        // These settings are changed after start, so they take effect from the next fix on.
        Settings.SayPointRedirAt = 1;
        Settings.SayRedirectEvent = true;
        Settings.TimeToPointIndex = 0;
        AppRun.fix(main, 49.1950, 16.6000, 0);
        assertTrue(AppRun.spoken(), AppRun.spoken().startsWith("556 metres, at 12 o'clock, Church"));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        // Moving about 111 m closer leaves Church at 12 o'clock, so nothing is said.
        AppRun.fix(main, 49.1960, 16.6000, 0);
        assertEquals(null, AppRun.spoken());
        // Heading west, the church lies to the right: 3 o'clock.
        AppRun.fix(main, 49.1970, 16.6000, 270);
        assertTrue(AppRun.spoken(), AppRun.spoken().contains("at 3 o'clock"));

        // Without redirect events only the time to point (10 s) speaks.
        Settings.SayRedirectEvent = false;
        Settings.TimeToPointIndex = 1;
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        // The clock hour has not changed and the 10 s timer has not yet come due, so this fix is
        // silent.
        AppRun.fix(main, 49.1975, 16.6000, 0);
        assertEquals(null, AppRun.spoken());
        // Advancing the looper 10 s lets the time-to-point timer come due, so the next fix speaks.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AppRun.fix(main, 49.1980, 16.6000, 0);
        assertTrue(AppRun.spoken(), AppRun.spoken().contains("at 12 o'clock, Church"));
    }

    @Test
    public void foregroundServiceRunsWithItsNotificationWhileTheAppRuns() {
        ActivityController<MainActivity> run = AppRun.start(tmp.getRoot());
        // startedService returns the intent that main sent with the start action.
        Intent start = AppRun.startedService(MyForeGroundService.ACTION_START_FOREGROUND_SERVICE);
        // The service is built from that intent; startCommand with flags 0 and start id 1 runs its
        // start path.
        MyForeGroundService service = Robolectric.buildService(MyForeGroundService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Its text is main's status line; a tap opens main.
        AppRun.fix(run.get(), 49.1950, 16.6000);
        // The service's notification is read from the notification manager under id 1.
        Notification shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(((TextView) run.get().findViewById(R.id.main_status)).getText().toString(), shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Main is finished and taken through to destroy, after which a service intent with the
        // stop action must have been sent.
        run.get().finish();
        run.pause().stop().destroy();
        assertNotNull(AppRun.startedService(MyForeGroundService.ACTION_STOP_FOREGROUND_SERVICE));
    }
}
