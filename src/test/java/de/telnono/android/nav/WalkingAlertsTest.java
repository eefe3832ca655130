/*
 * Checks how MainActivity reacts to the walking settings, fed with GPS fixes from AppRun, sensor
 * events through the shadow SensorManager, provider switches and main-looper time. Each test
 * starts main on a temporary data root and sets Settings fields directly. It then reads speech
 * from AppRun.spoken or the newest speech shadow, vibration from the Vibrator shadow, and tones
 * from playbacks of R.raw.dir0 in main's soundPool. Sensors go through sensor(), which adds them
 * and cycles main through pause and resume before any event is sent. Distances come from latitude
 * steps along longitude 16.6000 toward Church, where 0.0005 degrees is about 56 m.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import cz.telsaza.dotwalker.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Main acts on the walking settings: approach alerts, tones, GPS state, shake, compass while standing, intersections. */
@RunWith(RobolectricTestRunner.class)
public class WalkingAlertsTest {
    /**
     * A fresh data root per test keeps routes and settings files apart.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Church lies due north of every fix at longitude 16.6000. Square is the second point, chosen
     * later as target with Sel 1.
     */
    private static final String[] ROUTE = {"pt;Church;49.2000;16.6000;Old church;;;", "pt;Square;49.2010;16.6020;;;;"};

    private static void quiet() {
        // Forgets the newest engine's last text, so the next check sees only what is said after
        // this.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
    }

    private static Vibrator vibrator(Context c) {
        return (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static List<ShadowSoundPool.Playback> tones(MainActivity main) {
        // soundPool is private and is read by reflection. Only playbacks of R.raw.dir0 are
        // counted, so the size is the number of direction tones played.
        return shadowOf((SoundPool) ReflectionHelpers.getField(main, "soundPool")).getResourcePlaybacks(R.raw.dir0);
    }

    /** A sensor of the type, known before main's screen comes up (main listens while it is up). */
    private static Sensor sensor(ActivityController<MainActivity> run, int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) run.get().getSystemService(Context.SENSOR_SERVICE)).addSensor(s);
        // Pausing and resuming makes main register again, now with the sensor just added.
        run.pause().resume();
        return s;
    }

    private static void event(MainActivity main, Sensor s, float... values) {
        // Delivers one event with the given values to every listener the sensor manager holds.
        shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).build());
    }

    @Test
    public void approachAlertsSpeakVibrateAndSoundByDistanceStepsAndByTime() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        Settings.SayRedirectEvent = false;
        Settings.TimeToPointIndex = 0;
        // 100-metre steps: a message is due each time the distance crosses a multiple of 100 m.
        Settings.ApproachSteps = 100;
        Settings.VibApproach = Settings.SndApproach = Settings.Sound3d = true;
        Settings.SoundVol = 10;
        // 49.1950 is 0.0050 degrees south of Church, about 556 m. This first fix sets the starting
        // distance, and quiet() then drops whatever it caused.
        AppRun.fix(main, 49.1950, 16.6000, 0);
        quiet();
        // 556 m, then 500 m: still above 500, nothing; 445 m passes 500.
        AppRun.fix(main, 49.1955, 16.6000, 0);
        assertNull(AppRun.spoken());
        AppRun.fix(main, 49.1960, 16.6000, 0);
        assertTrue(AppRun.spoken(), AppRun.spoken().contains("Church"));
        // An approach alert vibrates for 200 ms.
        assertEquals(200, shadowOf(vibrator(main)).getMilliseconds());
        // The church is straight ahead (0 degrees), so the tone plays at the 3D pitch of the front.
        ShadowSoundPool.Playback tone = tones(main).get(0);
        assertEquals(Common.Get3dsPitch(0), tone.rate, 1e-3);
        // With SoundVol 10 and the target dead ahead, the left channel plays at full volume 1.
        assertEquals(1f, tone.leftVolume, 1e-6);

        // A new target starts the count again; every 10 s (-11) the target is said.
        Settings.ApproachSteps = -11;
        // Clears earlier starts so the next started-for-result intent is the points list opened by
        // the button below.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.main_button_points).performClick();
        // Result code 6 with Sel 1 makes Square, the second point, the new target.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 6, new Intent().putExtra("Sel", 1));
        AppRun.fix(main, 49.1960, 16.6000, 0);
        quiet();
        // A move of about 11 m soon after the target change says nothing, because the time period
        // has not run out yet.
        AppRun.fix(main, 49.1961, 16.6000, 0);
        assertNull(AppRun.spoken());
        // Moves main-looper time on by 8 seconds before the next fix, which then says Square.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        AppRun.fix(main, 49.1962, 16.6000, 0);
        assertTrue(AppRun.spoken(), AppRun.spoken().contains("Square"));
        // Two tones: one from the first approach alert and one from the timed message.
        assertEquals(2, tones(main).size());
    }

    @Test
    public void gpsTurnedOffAndOnIsSpokenVibratedAndSounded() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        Settings.GpsInfo = 1;
        Settings.VibGPS = Settings.SndGps = true;
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Switching the provider off and then idling lets main notice the change and announce it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppRun.idle();
        assertEquals(main.getString(R.string.GPS) + " " + main.getString(R.string.app_set_off), AppRun.spoken());
        // Turning GPS off gives one 400 ms pulse after no delay.
        assertArrayEquals(new long[]{0, 400}, shadowOf(vibrator(main)).getPattern());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppRun.idle();
        assertEquals(main.getString(R.string.GPS) + " " + main.getString(R.string.app_set_on), AppRun.spoken());
        // Turning GPS on gives two 200 ms pulses with a 200 ms gap, so the two states feel
        // different.
        assertArrayEquals(new long[]{0, 200, 200, 200}, shadowOf(vibrator(main)).getPattern());
        // One tone for each switch, off and on.
        assertEquals(2, tones(main).size());
    }

    @Test
    public void aShakeAboveTheThresholdStartsANewPointWithItsRecording() throws Exception {
        ActivityController<MainActivity> run = AppRun.start(tmp.getRoot());
        MainActivity main = run.get();
        Settings.ShakeMode = 2;
        // The shake force must go above 600 to count.
        Settings.ShakeForceReal = 600;
        Settings.VibNewPoint = true;
        Sensor acc = sensor(run, Sensor.TYPE_ACCELEROMETER);
        shadowOf(main).clearNextStartedActivities();
        // Gives main a position before the shake, so a new point has a place.
        AppRun.fix(main, 49.1950, 16.6000);
        event(main, acc, 0, 0, 9.8f);
        // A slow change (1 in 200 ms gives 50) is no shake.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        event(main, acc, 0, 1, 9.8f);
        assertNull(shadowOf(main).getNextStartedActivity());
        // 14 in 100 ms gives 1400.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // From (0,1) to (8,7) the change is 8+6 = 14 within 100 ms, which gives 1400. That is
        // above 600, so main opens a new point.
        event(main, acc, 8, 7, 9.8f);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PointEditActivity.class.getName(), edit.getComponent().getClassName());
        // A new point vibrates 50 ms, pauses 200 ms, then vibrates 50 ms again.
        assertArrayEquals(new long[]{0, 50, 200, 50}, shadowOf(vibrator(main)).getPattern());
        PointEditActivity point = Robolectric.buildActivity(PointEditActivity.class, edit).setup().get();
        // The point editor itself starts the recorder right away, so the shake leads straight to
        // recording.
        assertEquals(MediaRecordActivity.class.getName(),
                shadowOf(point).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void standingStillTheCompassTurnedToTheTargetVibratesOnceAndGivesTheDirection() throws Exception {
        ActivityController<MainActivity> run = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE);
        MainActivity main = run.get();
        Settings.CompassWhilePaused = Settings.VibCompass = true;
        Settings.CompassOnFlat = true;
        Sensor compass = sensor(run, Sensor.TYPE_ORIENTATION);
        // Walking east: the church (north) is at 9 o'clock; then standing.
        AppRun.fix(main, 49.1950, 16.5990, 90);
        AppRun.fix(main, 49.1950, 16.6000, 90);
        AppRun.fix(main, 49.1950, 16.6000, 90);
        // Held upright, the compass does not count while CompassOnFlat asks for a flat phone.
        event(main, compass, 5, 60, 0);
        assertEquals(0, shadowOf(vibrator(main)).getMilliseconds());
        // At pitch 0 the phone is flat and azimuth 5 points near Church, so main vibrates once for
        // 50 ms.
        event(main, compass, 5, 0, 0);
        assertEquals(50, shadowOf(vibrator(main)).getMilliseconds());
        // The compass heading stands in for the walking bearing: the church is now ahead.
        AppRun.fix(main, 49.1950, 16.6000, 90);
        // With the compass heading near north, Church is reported straight ahead, not at 9
        // o'clock.
        assertTrue(AppRun.spoken(), AppRun.spoken().contains("at 12 o'clock"));
    }

    @Test
    public void stepsChangedInTheSettingsCountAgainFromTheNextFix() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        Settings.SayRedirectEvent = false;
        Settings.TimeToPointIndex = 0;
        Settings.ApproachSteps = 50;
        // 0.0033 degrees south of Church is about 367 m. This fix sets the count with 50 m steps
        // before the settings change.
        AppRun.fix(main, 49.1967, 16.6000, 0);
        // 367 m with 50 m steps; then 100 m steps, and the settings are left with Back (Sel 1).
        OptionsListActivity set = openFromMenu(main, 7);
        // The path goes through the settings menus to the approach distance, picks 100 metres,
        // then leaves both levels with Back.
        SettingsTest.steps(set, "Announce", "Approachalert", "Approach bydistance", "100 metres", SettingsTest.BACK, SettingsTest.BACK);
        AppRun.returnResult(main, set);
        quiet();
        // 356 m passes no 100 m mark; 289 m passes 300.
        AppRun.fix(main, 49.1968, 16.6000, 0);
        assertNull(AppRun.spoken());
        AppRun.fix(main, 49.1974, 16.6000, 0);
        // 49.1974 is about 289 m away, which crosses 300 m under the new 100 m steps.
        assertTrue(AppRun.spoken(), AppRun.spoken().contains("Church"));
    }

    private static MainActivity walkWithIntersections(TemporaryFolder tmp, String... intersections) throws Exception {
        String[] route = new String[intersections.length + 1];
        route[0] = "pt;Church;49.2000;16.6000;;;;";
        // Each intersection line is "pt.intersection;" followed by the caller's name;lat;lon and
        // four empty fields.
        for (int i = 0; i < intersections.length; i++) route[i + 1] = "pt.intersection;" + intersections[i] + ";;;;";
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", route).get();
        Settings.TimeToPointIndex = 0;
        Settings.ApproachSteps = 0;
        Settings.SayIntersection = true;
        return main;
    }

    @Test
    public void eachIntersectionInReachIsSaidOnce() throws Exception {
        // Each intersection lies 0.00005 degrees, about 5.6 m, on either side of the fix at
        // 49.1960.
        MainActivity main = walkWithIntersections(tmp, "Well Court;49.19595;16.6000", "Tanner Yard;49.19605;16.6000");
        Settings.SayRedirectEvent = false;
        // About 50 m from the nearest intersection, nothing is said.
        AppRun.fix(main, 49.1950, 16.6000, 0);
        assertNull(AppRun.spoken());
        // Three fixes at the same spot: each intersection must still be said only once.
        for (int i = 0; i < 3; i++) AppRun.fix(main, 49.1960, 16.6000, 0);
        String intersection = main.getString(R.string.map_layer_intersection) + ", ";
        // Only texts with the intersection prefix are kept, so the other announcements do not
        // affect the list.
        assertEquals(Arrays.asList(intersection + "Well Court", intersection + "Tanner Yard"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                .getSpokenTextList().stream().filter(t -> t.startsWith(intersection)).collect(Collectors.toList()));
    }

    @Test
    public void anIntersectionIsQueuedAfterTheFixOwnAnnouncement() throws Exception {
        MainActivity main = walkWithIntersections(tmp, "Well Court;49.1960;16.6000");
        Settings.SayRedirectEvent = true;
        // Walking east, the turn at Well Court puts the church at 9 o'clock.
        AppRun.fix(main, 49.1960, 16.6000, 90);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        List<String> said = tts.getSpokenTextList();
        // The fix's own turn message comes second to last, and the intersection comes last.
        assertTrue(said.toString(), said.get(said.size() - 2).contains("at 9 o'clock"));
        assertEquals(main.getString(R.string.map_layer_intersection) + ", Well Court", said.get(said.size() - 1));
        // QUEUE_ADD makes the intersection wait behind the fix's message instead of cutting it
        // off.
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
    }
}
