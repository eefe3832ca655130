/*
 * Ties speech, GPS fixes, sensors and user input to shared static state held in Common, Settings,
 * XmlPullParsing and NearestList. onCreate prepares that state, restores the open data's name from
 * preferences and loads it through DataService, whose reply reaches OnDataLoaded and sets the mode
 * and target. Each fix in onLocationChanged publishes the position to those classes, feeds route
 * recording, and then lets Navigate decide whether to speak. Keys, swipes, polled media buttons,
 * shakes and voice all end in RunCommand. Sub-screens answer through onActivityResult, where
 * mostly the result code picks the action, and services answer through the broadcast receiver.
 */
package de.telnono.android.nav;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.telsaza.dotwalker.BuildConfig;
import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Start screen: runs the start order, speaks the app's broadcasts, follows the position and the
 * target, runs commands 1-20 from keys, gestures, media buttons and voice, and handles the results
 * that the other screens send up.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, LocationListener {

    /**
     * Name of the open data: the route or database folder, or "_map_tiles/<tile>" for tiles.
     */
    public static String RouteName = "";

    /**
     * Request code of the speech recogniser; onActivityResult checks request codes before it
     * switches on the result code.
     */
    private static final int VOICE_REQUEST = 1010;
    /** The views compass: its editor changes the route's views, which are saved on return. */
    private static final int VIEWS_REQUEST = 1080;
    /**
     * The order matters: the key at index i runs Settings.MEDIACommand.get(i). For example, the
     * headset hook at index 0 runs the first configured media command.
     */
    private static final int[] MediaKeys = {Settings.KEYCODE_HEADSETHOOK, Settings.KEYCODE_MEDIA_PLAY,
            Settings.KEYCODE_MEDIA_PLAY_PAUSE, Settings.KEYCODE_MEDIA_PAUSE, Settings.KEYCODE_MEDIA_STOP,
            Settings.KEYCODE_MEDIA_PREVIOUS, Settings.KEYCODE_MEDIA_NEXT, Settings.KEYCODE_MEDIA_REWIND,
            Settings.KEYCODE_MEDIA_FAST_FORWARD};

    /**
     * The private "DotWalker" preferences. They hold CurrentRoute and IsDatabase, written in
     * onPause and read back in onCreate, as well as whatever Settings.Save stores.
     */
    private SharedPreferences prefs;
    /**
     * Replaced by InitSpeech whenever the engine changes. It is created in onCreate before any
     * Speak call, and onInit arrives later on its own.
     */
    private TextToSpeech tts;
    private TextView Status;
    private MediaBrowserCompat mediaBrowser;
    /**
     * Runs on the main looper, so MediaPoll and SharePoll touch views and state on the UI thread.
     * Both are removed again in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A simulated position is set: fixes are ignored until it is stopped. */
    private boolean GPSBlock = false;
    /**
     * The clock direction last announced. It is reset to 0 on a target change, so any nonzero
     * heading on the next fix counts as a redirect.
     */
    private int LastHour = 0;
    /**
     * elapsedRealtime of the last announcement from Navigate. Timed alerts are measured from it,
     * so an approach or redirect announcement also restarts the timed interval.
     */
    private long LastTimeToPoint = 0;
    /**
     * The target whose arrival was already announced: a point index, -2 for a tracked point, or -1
     * for none. It keeps Arrive from running again on every fix while the walker stays within
     * AtPoint.
     */
    private int ArrivedAt = -1;
    /** The data being loaded is a route the router just made (result 70 / 17 with "route" "yes"). */
    private boolean RouterRoute = false;
    /**
     * Bearing at the last recorded route point. The value -1 makes the first fix while recording
     * add a point, whatever the turn.
     */
    private double RecBearing = -1;
    /**
     * Most pointers seen since ACTION_DOWN. It is set to 0 once a swipe has run its command.
     */
    private int GestureFingers = 0;
    private float GestureX, GestureY;
    /** Approach alerts: the last distance level passed (-1: count again from the next fix) and the last timed alert. */
    private int ApproachMark = -1;
    /**
     * elapsedRealtime of the last timed approach alert, used only in the time modes (-11..-19).
     */
    private long ApproachTime = 0;
    /**
     * Distance levels in metres for ApproachSteps -1 and -2. Approach counts how many of them lie
     * below the distance. For example, 150 m while walking is above 100, 50, 20 and 10, which
     * gives level 4.
     */
    private static final int[] WalkSteps = {200, 100, 50, 20, 10}, TransportSteps = {10000, 5000, 1000, 500, 250};
    private SoundPool soundPool;
    /**
     * Sound id of the direction tone, loaded in onCreate and played by Tone.
     */
    private int Dir0;
    /**
     * Time and axis sum of the last accelerometer sample that Shake accepted. ShakeTime 0 means no
     * baseline yet.
     */
    private long ShakeTime = 0;
    private float ShakeSum = 0;
    /** The last fix hardly moved: the compass may stand in for the walking bearing. */
    private boolean Standing = false, CompassAhead = false;
    /** The router runs from here to the destination; it may run again once the new route is open. */
    private boolean Recalculating = false;
    /** Intersections within AtPoint, each said once as the walker comes within reach. */
    private final HashSet<Integer> IntersectionsInReach = new HashSet<>();

    /**
     * Handles broadcasts on Common.NOTIFICATION. Results 40 and 41 carry text to speak (41 also
     * vibrates), a "load" message reports the end of a data load, -1 reports that the map service
     * has finished, and 30 carries progress text.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(Common.RESULT_MESSAGE);
            int result = intent.getIntExtra(Common.RESULT, 0);
            String dialog = intent.getStringExtra(Common.RESULT_DIALOG_MESSAGE);
            // A null message becomes an empty string so the equals checks below cannot fail.
            if (message == null) message = "";
            if (result == 40 || result == 41) {
                // "dummy" carries no text: it only asks for speech settings to be applied. A new
                // engine name needs a full restart of the engine, while rate or pitch changes
                // alone are applied to the running one.
                if (message.equals("dummy")) {
                    if (Settings.EngineNameChanged) InitSpeech();
                    else if (Settings.EngineParChanged) ApplySpeechPar();
                    return;
                }
                if (result == 41) Common.VibrateContext();
                Speak(message);
            } else if (message.equals("load")) {
                // Any nonzero result with "load" is reported as a connection error that includes
                // the code.
                if (result == 0) OnDataLoaded();
                else Common.toastMessage(getString(R.string.app_connectionerr) + " " + result);
            } else if (result == -1) {
                // OpenStreetService is done: the tile or the merged route is reloaded.
                Common.IsTilesDownload = false;
                // Unsaved changes are saved first, and that reply refreshes the status. Otherwise
                // the open route is reloaded by DataIntentService so the new data shows.
                if (XmlPullParsing.Dirty) new DataService("save", onResponseListener).execute();
                else if (XmlPullParsing.CurrentRoute.length() > 0) startService(new Intent(MainActivity.this, DataIntentService.class));
                Speak(getString(R.string.app_updated));
            } else if (result == 30) {
                // OpenStreetService progress: its text comes in dialogmessage.
                Speak(dialog);
                // The progress text has already been spoken, so the dialog check at the end is
                // skipped.
                return;
            }
            // For the other results, any dialog text is also shown in an OK dialog after the
            // speech.
            if (dialog != null && dialog.length() > 0) Common.ShowDialogOK(dialog, getString(R.string.app_ok), MainActivity.this);
        }
    };

    /**
     * Receives the DataService and MapService replies. "load" finishes opening data, any reply
     * containing "seek" opens the places list, and any other reply refreshes the status.
     */
    private final MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
        @Override
        public void onSuccess(String response) {
            if (response.equals("load")) OnDataLoaded();
            else if (response.contains("seek")) ShowPoiList("poi");
            else ShowStatus();
        }

        @Override
        public void onFailure(String error) {
            Common.toastMessage(getString(R.string.app_connectionerr) + " " + error);
        }
    };

    private final Runnable MediaPoll = new Runnable() {
        @Override
        public void run() {
            // Settings.HandsFreeEvent is written elsewhere and read here every 300 ms. It is
            // cleared before the command runs, so each press runs once.
            if (Settings.HandsFreeEvent != 0) {
                int key = (int) Settings.HandsFreeEvent;
                Settings.HandsFreeEvent = 0;
                // A key not found in MediaKeys, or found at an index beyond the configured
                // commands, runs nothing.
                for (int i = 0; i < MediaKeys.length; i++)
                    if (MediaKeys[i] == key && i < Settings.MEDIACommand.size()) RunCommand(Settings.MEDIACommand.get(i));
            }
            // Reposting at the end keeps the poll running until onDestroy removes it.
            handler.postDelayed(this, 300);
        }
    };

    /** Once a minute while signed in: the watched peer's position, and this phone's position when shared. */
    private final Runnable SharePoll = new Runnable() {
        @Override
        public void run() {
            // It is reposted first, so the early return when nobody is logged in still keeps the
            // minute-by-minute poll alive.
            handler.postDelayed(this, 60000);
            if (Settings.LoginName.length() == 0) return;
            // Name and password are encoded with Common.GetEncoded before they go into the query
            // string shared by both requests.
            String user = "?u=" + Common.GetEncoded(Settings.LoginName) + "&p=" + Common.GetEncoded(Settings.LoginPassword);
            if (Settings.WatchPeer && Settings.WatchPeerName.length() > 0)
                new CloudService(MainActivity.this, "peer_loc", "", onShareListener).execute(Settings.ShareURL + "requestloc.php" + user + "&lang=" + getString(R.string.app_lang), "200");
            // Here a latitude of 0 stands for no fix yet, so no position is sent before the first
            // fix.
            if (Settings.ShareLocation && Common.Lat != 0)
                new CloudService(MainActivity.this, "sendloc", "", onShareListener).execute(Settings.ShareURL + "sendloc.php" + user + "&lat=" + Common.Lat + "&lng=" + Common.Lng, "200");
        }
    };

    private final CloudService.OnCloudResponseListener onShareListener = new CloudService.OnCloudResponseListener() {
        @Override
        public void onSuccess(String TaskCode, String response) {
            // Only peer location replies are used. The reply to sending this phone's own location
            // is ignored.
            if (!TaskCode.equals("peer_loc")) return;
            // The inbox size is taken before parsing, so any growth means new messages arrived and
            // may trigger a vibration.
            int messages = XmlPullParsing.Inbox.size();
            XmlPullParsing.ParsePeers(response);
            if (XmlPullParsing.Inbox.size() > messages && Settings.VibMessage) Common.VibrateNewMessage();
            // As the share screen: a peer at 0,0 has no position; one with a position is where the router goes.
            int p = XmlPullParsing.Peer_Name.indexOf(Settings.WatchPeerName);
            if (p > -1) {
                // A zero in either coordinate ends here without speaking, keeping the last known
                // position of the peer.
                if (XmlPullParsing.Peer_Lat.get(p) == 0 || XmlPullParsing.Peer_Lng.get(p) == 0) return;
                Settings.PeerLat = XmlPullParsing.Peer_Lat.get(p);
                Settings.PeerLng = XmlPullParsing.Peer_Lng.get(p);
            }
            String s = Common.ShowPeerLocation("");
            if (s.length() > 0) Speak(s);
        }

        @Override
        public void onFailure(String error) {}
    };

    private final SensorEventListener sensors = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the accelerometer and orientation sensors are registered, so anything else is
            // the orientation sensor.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) Shake(event.values);
            else Compass(event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A folder already set is kept across activity restarts, because the field is static.
        // Otherwise the app's internal files folder is used.
        if (Common.dwDataString == null || Common.dwDataString.length() == 0)
            Common.dwDataString = getFilesDir().getAbsolutePath();
        Common.SetContext(this);
        Common.AppVer = BuildConfig.VERSION_NAME;
        Common.InitLocHist();
        Common.CheckDataFolder();
        try {
            // A failure while fixing the routes path is ignored, so start-up goes on to the folder
            // checks.
            XmlPullParsing.fix_routes_path(Common.getDwData() + "/DotWalker");
        } catch (Exception ignored) {}
        XmlPullParsing.CheckDataFolders();

        // Settings needs the preferences before Init reads its values.
        prefs = getSharedPreferences("DotWalker", MODE_PRIVATE);
        Settings.SetContext(this, prefs);
        Settings.Init();
        // The route recorder's labels come from resources before ResetCounters fills its texts.
        RouteRecord.labelStartTime = getString(R.string.routerecord_started);
        RouteRecord.labelEndTime = getString(R.string.routerecord_stopped);
        RouteRecord.labelPathLen = getString(R.string.main_routelen);
        RouteRecord.labelPathTime = getString(R.string.main_time);
        RouteRecord.labelPathSpeed = getString(R.string.main_avspeed);
        RouteRecord.ResetCounters();

        setContentView(R.layout.activity_main);
        // Status must be found before InitSpeech and LoadRoute, since Speak and ShowStatus write
        // to it.
        Status = findViewById(R.id.main_status);
        InitSpeech();
        // The receiver is registered before the route load and the services start, so their
        // broadcasts can be caught from then on.
        registerReceiver(receiver, new IntentFilter(Common.NOTIFICATION));
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        Dir0 = soundPool.load(this, R.raw.dir0, 1);

        // These keys are written in onPause. An empty route makes LoadRoute choose the
        // point-selection mode.
        XmlPullParsing.CurrentRoute = prefs.getString("CurrentRoute", "");
        XmlPullParsing.IsDatabase = prefs.getBoolean("IsDatabase", false);
        LoadRoute();

        // Only permissions not yet granted are asked for, all in one request.
        ArrayList<String> ask = new ArrayList<>();
        for (String p : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                "android.permission.POST_NOTIFICATIONS"})
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) ask.add(p);
        if (ask.size() > 0) ActivityCompat.requestPermissions(this, ask.toArray(new String[0]), 1);
        // Called now and again from onRequestPermissionsResult. Without the location permission it
        // does nothing, because the SecurityException is caught.
        StartLocation();

        Intent service = new Intent(this, MyForeGroundService.class);
        service.setAction(MyForeGroundService.ACTION_START_FOREGROUND_SERVICE);
        // From API 26, a service that must run in the foreground has to be started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(service);
        else startService(service);
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MediaPlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        mediaBrowser.connect();
        // Media buttons are polled at once, while the first sharing poll waits a minute.
        handler.post(MediaPoll);
        handler.postDelayed(SharePoll, 60000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on flag follows the setting each time the screen comes back, so a
        // changed setting takes effect on return.
        if (Settings.ScreenActiveLock) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Sensors are registered only when a feature needs them, and onPause unregisters both.
        if (Settings.ShakeMode > 0) sm.registerListener(sensors, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        // The orientation sensor gives the azimuth, pitch and roll in degrees, which Compass
        // reads.
        if (Settings.CompassWhilePaused) sm.registerListener(sensors, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        // A screen may close the open data without a result (OpenRouteActivity deleting it). Open
        // data may still be loading on its own thread: its status comes when it is loaded.
        if (XmlPullParsing.CurrentRoute.length() == 0) {
            RouteName = "";
            ShowStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(sensors);
        // The name and type of the open data are saved so that onCreate can reopen the same data
        // next time.
        prefs.edit().putString("CurrentRoute", XmlPullParsing.CurrentRoute)
                .putBoolean("IsDatabase", XmlPullParsing.IsDatabase).apply();
        Settings.Save(prefs);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(MediaPoll);
        handler.removeCallbacks(SharePoll);
        soundPool.release();
        unregisterReceiver(receiver);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        mediaBrowser.disconnect();
        // The foreground service is stopped only when the screen really finishes, not when it is
        // only recreated.
        if (isFinishing()) {
            Intent service = new Intent(this, MyForeGroundService.class);
            service.setAction(MyForeGroundService.ACTION_STOP_FOREGROUND_SERVICE);
            startService(service);
        }
        // The speech engine is shut down last, after the receiver and polls that call Speak are
        // gone.
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location is requested again whatever was granted. If the permission is still missing,
        // StartLocation swallows the exception.
        StartLocation();
    }

    private void StartLocation() {
        try {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException ignored) {}
    }

    // *************************************** SPEECH ****************************************

    private void InitSpeech() {
        // The old engine is released before a new one is made. The flag is cleared so the receiver
        // and the settings result do not restart it again.
        if (tts != null) tts.shutdown();
        Settings.EngineNameChanged = false;
        // An empty EngineName uses the system's default engine.
        tts = Settings.EngineName.length() > 0 ? new TextToSpeech(this, this, Settings.EngineName) : new TextToSpeech(this, this);
    }

    @Override
    public void onInit(int status) {
        // If the engine fails to start, no rate or pitch is applied and the engine list stays as
        // it was.
        if (status != TextToSpeech.SUCCESS) return;
        // Engines are listed only once, while Settings has none, so restarting the engine does not
        // add duplicates.
        if (Settings.EngineList.size() == 0)
            for (TextToSpeech.EngineInfo e : tts.getEngines()) Settings.AddEngine(e.label, e.name);
        ApplySpeechPar();
    }

    private void ApplySpeechPar() {
        Settings.EngineParChanged = false;
        // A value of 0 or below falls back to 1.0, the engine's normal rate and pitch.
        tts.setSpeechRate(Settings.SpeechRate > 0 ? Settings.SpeechRate : 1.0f);
        tts.setPitch(Settings.SpeechPitch > 0 ? Settings.SpeechPitch : 1.0f);
    }

    private void Speak(String text) {
        // The screen shows the spoken text until the next ShowStatus replaces it.
        Status.setText(text);
        // QUEUE_FLUSH cuts off anything still being said, so only the newest announcement is
        // heard.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "dw");
    }

    /** The short tone before an announcement; with Sound3d its pitch tells the target's direction. */
    private void Tone(boolean on) {
        // Callers pass the sound setting for the event, so false keeps the tone silent.
        if (!on) return;
        // SoundVol is scaled by 0.1, so a setting of 7 plays at volume 0.7.
        float volume = (float) (Settings.SoundVol * 0.1), rate = 1f;
        // The pitch is set from the target's bearing relative to the heading; the compass heading
        // is used while standing. Adding 720 before % 360 keeps the angle between 0 and 359. For
        // example, a target at 30 with a heading of 350 gives (30 - 350 + 720) % 360 = 40.
        if (Settings.Sound3d && HasTarget() && Common.Lat != 0)
            rate = Common.Get3dsPitch((Common.bearing(Common.Lat, Common.Lng, TargetLat(), TargetLng())
                    - (Common.staticBearing > 0 ? Common.staticBearing : Common.Bearing) + 720) % 360);
        soundPool.play(Dir0, volume, volume, 1, 0, rate);
    }

    // *************************************** DATA ******************************************

    private void LoadRoute() {
        // With no data open, nothing is loaded: the mode becomes point selection and the status is
        // shown at once.
        if (XmlPullParsing.CurrentRoute.length() == 0) {
            RouteName = "";
            Settings.OpMode = Settings.MODE_SELPOINT;
            Settings.OnSettingsDone(-1, GPSBlock);
            ShowStatus();
            return;
        }
        // The load runs in DataService, and its "load" reply calls OnDataLoaded.
        new DataService("load", onResponseListener).execute();
    }

    private void OpenData(String name, boolean database) {
        // Tile mode follows the "_map_tiles/" name prefix, which OpenTile adds.
        Settings.MapTiles = name.startsWith("_map_tiles/");
        XmlPullParsing.CurrentRoute = name;
        XmlPullParsing.IsDatabase = database;
        // A newly opened data set starts at its first point with no arrival or approach level left
        // over from the data before it.
        XmlPullParsing.CurrentTargetIndex = 0;
        Common.Target = 0;
        ArrivedAt = -1;
        ApproachMark = -1;
        LoadRoute();
    }

    private void OnDataLoaded() {
        XmlPullParsing.UpdateLayers();
        RouteName = XmlPullParsing.CurrentRoute;
        // Tiles take precedence over the database flag, and otherwise the data is a plain route.
        Settings.OpMode = Settings.MapTiles ? Settings.MODE_MAPTILE
                : XmlPullParsing.IsDatabase ? Settings.MODE_DATABASE : Settings.MODE_ROUTE;
        Settings.OnSettingsDone(-1, GPSBlock);
        // A router route keeps the type it was made with (its .router file), for the route mode.
        if (RouterRoute) Settings.RouteTypeSet(Common.RouteType_Saved);
        // A recalculated route goes on recalculating (a new .router file starts with it off).
        if (RouterRoute && Recalculating) {
            Settings.RouteRecalc = true;
            // Recalculation is switched back on after loading a recalculated route, because a new
            // router file starts with it off.
            Settings.RouteTypeSet(Common.RouteType_Saved);
        }
        // Both flags are cleared so the next data load is treated as an ordinary one.
        RouterRoute = Recalculating = false;
        // A saved target index beyond the end falls back to the first point. Empty data gives
        // Target -1, meaning no target.
        if (XmlPullParsing.CurrentTargetIndex >= XmlPullParsing.GetSize()) XmlPullParsing.CurrentTargetIndex = 0;
        Common.Target = XmlPullParsing.GetSize() > 0 ? XmlPullParsing.CurrentTargetIndex : -1;
        ShowStatus();
    }

    private void ShowStatus() {
        String s = RouteName.length() > 0 ? RouteName : getString(R.string.app_noroute);
        s += "\n" + getString(R.string.main_menu_points) + ": " + XmlPullParsing.GetSize();
        if (HasTarget()) s += "\n" + TargetInfo();
        if (RouteRecord.Enabled) s += "\n" + getString(R.string.main_routelen) + ": " + RouteRecord.strPathLength;
        Status.setText(s);
        Status.setTextSize(Settings.TextSize);
        // The same text goes to MyForeGroundService. setPackage keeps the broadcast inside this
        // app.
        sendBroadcast(new Intent(MyForeGroundService.ACTION).putExtra("TARGET", s).setPackage(getPackageName()));
    }

    // ************************************** POSITION ***************************************

    private boolean HasTarget() {
        // A tracked point takes precedence over the route target. Otherwise Target must be a valid
        // index into the open data.
        return XmlPullParsing.bTrackedPoint || (Common.Target > -1 && Common.Target < XmlPullParsing.GetSize());
    }

    private double TargetLat() {
        return XmlPullParsing.bTrackedPoint ? XmlPullParsing.TrackedPoint.Lat : XmlPullParsing.GetLat(Common.Target);
    }

    private double TargetLng() {
        return XmlPullParsing.bTrackedPoint ? XmlPullParsing.TrackedPoint.Lng : XmlPullParsing.GetLng(Common.Target);
    }

    private String TargetTitle() {
        return XmlPullParsing.bTrackedPoint ? XmlPullParsing.TrackedPoint.Title : XmlPullParsing.GetPointTitle(Common.Target);
    }

    /** Title, distance and clock direction of a point, in the order SayPointRedirAt gives. */
    private String PointInfo(String title, double lat, double lng) {
        // Without a fix, only the title is given.
        if (Common.Lat == 0 && Common.Lng == 0) return title;
        // Common.Distance gives kilometres, as the * 1000 elsewhere in this class shows.
        String dist = Common.GetDistanceInfo(Common.Distance(Common.Lat, Common.Lng, lat, lng), true, false);
        int hour = Common.GetHeading(lat, lng);
        // The clock direction is added only when GetHeading gives a positive hour.
        if (hour > 0) dist += ", " + Common.GetHeadingString(hour);
        // SayPointRedirAt 2 puts the title first; every other value puts distance and direction
        // first.
        return Settings.SayPointRedirAt == 2 ? title + ", " + dist : dist + ", " + title;
    }

    private String TargetInfo() {
        return PointInfo(TargetTitle(), TargetLat(), TargetLng());
    }

    @Override
    public void onLocationChanged(Location loc) {
        // While a simulated position is set, real fixes change nothing.
        if (GPSBlock) return;
        // The previous move position is kept for NearestList before it is overwritten below.
        NearestList.moveLat_prev = NearestList.moveLat;
        NearestList.moveLng_prev = NearestList.moveLng;
        double prevLat = Common.Lat, prevLng = Common.Lng;
        // Standing means the fix moved less than 2 m since the last one. The first fix never
        // counts as standing. Moving clears staticBearing, so the compass stops standing in for
        // the walking bearing.
        Standing = prevLat != 0 && Common.Distance(prevLat, prevLng, loc.getLatitude(), loc.getLongitude()) * 1000 < 2;
        if (!Standing) Common.staticBearing = 0;
        // A fix without its own bearing uses the bearing from the previous fix. On the very first
        // fix the old bearing is kept.
        if (loc.hasBearing()) Common.Bearing = loc.getBearing();
        else if (prevLat != 0) Common.Bearing = (float) Common.bearing(prevLat, prevLng, loc.getLatitude(), loc.getLongitude());
        // On the first fix, the history point is the fix itself.
        Common.histLat = prevLat != 0 ? prevLat : loc.getLatitude();
        Common.histLng = prevLng != 0 ? prevLng : loc.getLongitude();
        Common.Lat = loc.getLatitude();
        Common.Lng = loc.getLongitude();
        // From here on, the position is published to the shared fields that the other screens and
        // lists read.
        Common.AddLoc(Common.Lat, Common.Lng);
        NearestList.moveLat = Common.Lat;
        NearestList.moveLng = Common.Lng;
        NearestList.CurrentBearing = Common.Bearing;
        XmlPullParsing.currentLat = Common.Lat;
        XmlPullParsing.currentLng = Common.Lng;

        // Recording adds each step to both length counters. A new route point is recorded only on
        // the first fix or after a turn larger than RouteRecAngle.
        if (RouteRecord.Enabled && !RouteRecord.Paused && prevLat != 0) {
            double d = Common.Distance(prevLat, prevLng, Common.Lat, Common.Lng);
            RouteRecord.PathLen += d;
            RouteRecord.PathLen_Rec += d;
            // The turn is folded into 0..180 degrees. For example, bearing 350 against RecBearing
            // 10 gives 340, which becomes 360 - 340 = 20.
            double turn = Math.abs(Common.Bearing - RecBearing) % 360;
            if (turn > 180) turn = 360 - turn;
            if (RecBearing < 0 || turn > Settings.RouteRecAngle) {
                RouteRecord.AddLoc(Common.Lat, Common.Lng, "", "", "");
                RecBearing = Common.Bearing;
            }
            RouteRecord.UpdateValues();
        }
        // Navigate runs before intersections and status, so the target announcement is queued
        // first.
        Navigate();
        // Each point classed "intersection" within AtPoint metres enters the set. add returns
        // false if it is already there, so each one is spoken once. Leaving reach removes it, so
        // the next approach speaks it again. QUEUE_ADD keeps the target announcement from being
        // cut off.
        if (Settings.SayIntersection)
            for (int i = 0; i < XmlPullParsing.GetSize(); i++)
                if (!XmlPullParsing.GetPointClass(i).equals("intersection")
                        || Common.Distance(Common.Lat, Common.Lng, XmlPullParsing.GetLat(i), XmlPullParsing.GetLng(i)) * 1000 > Settings.AtPoint)
                    IntersectionsInReach.remove(i);
                else if (IntersectionsInReach.add(i))
                    tts.speak(XmlPullParsing.GetPointTitle(i), TextToSpeech.QUEUE_ADD, null, "dw");
        ShowStatus();
    }

    /** Speaks the target's distance and direction as the settings say, and the point on arrival. */
    private void Navigate() {
        // With no target, or with a paused tracked point, nothing is announced.
        if (!HasTarget() || (XmlPullParsing.bTrackedPoint && XmlPullParsing.bTrackedPointPaused)) return;
        // -2 marks the tracked point, so ArrivedAt never confuses it with a route index.
        int target = XmlPullParsing.bTrackedPoint ? -2 : Common.Target;
        double metres = Common.Distance(Common.Lat, Common.Lng, TargetLat(), TargetLng()) * 1000;
        // Inside AtPoint metres, arrival is announced once per target, and no direction speech
        // follows while the walker stays there.
        if (metres <= Settings.AtPoint) {
            if (ArrivedAt != target) {
                ArrivedAt = target;
                Arrive();
            }
            return;
        }
        // For a route, the walker's distance from the leg between the previous point (or point 0
        // when the target is the first) and the target is checked. More than 50 m off starts the
        // router to the route's end. Recalculating stays true until OnDataLoaded clears it, so the
        // router is not started again on every fix.
        if (Settings.RouteRecalc && !Recalculating && !XmlPullParsing.bTrackedPoint) {
            int from = Math.max(Common.Target - 1, 0);
            if (LegDistance(XmlPullParsing.GetLat(from), XmlPullParsing.GetLng(from), TargetLat(), TargetLng()) > 50) {
                Recalculating = true;
                ShowRouter(true);
            }
        }
        int hour = Common.GetHeading(TargetLat(), TargetLng());
        long now = SystemClock.elapsedRealtime();
        // TimeToPointIndex 0 turns timed alerts off. Otherwise an alert is due once the interval
        // from Settings.TimeToTarget has passed.
        boolean timed = Settings.TimeToPointIndex > 0 && now - LastTimeToPoint >= Settings.TimeToTarget(Settings.TimeToPointIndex);
        // Approach is called on every fix, so its level keeps up even when nothing is spoken.
        boolean redirect = hour != LastHour, approach = Approach(metres, now);
        // Redirects are spoken only with SayRedirectEvent, while timed and approach alerts are
        // spoken whatever that setting is.
        if ((Settings.SayRedirectEvent && redirect) || timed || approach) {
            if (redirect && Settings.VibRedirect) Common.VibrateRedirect();
            if ((approach && Settings.VibApproach) || (timed && Settings.VibTimeToPoint)) Common.VibrateApproach();
            // One tone is played if the sound setting of any reason that fired is on.
            Tone((redirect && Settings.SndRedirect) || (approach && Settings.SndApproach) || (timed && Settings.SndTimeToPoint));
            // LastHour changes only when something is spoken. With SayRedirectEvent off, a changed
            // direction stays pending and is announced, with its redirect vibration, at the next
            // timed or approach alert.
            LastHour = hour;
            LastTimeToPoint = now;
            Speak(TargetInfo());
        }
    }

    /** Approach alerts by ApproachSteps: every ApproachSteps metres, by time (-11..-19), walking (-1) or transport (-2) distances. */
    private boolean Approach(double metres, long now) {
        // level is the approach level of this fix; lower means closer.
        int steps = Settings.ApproachSteps, level = 0;
        // Time modes: the first call only starts the clock and returns false. After that, an alert
        // is due every ApproachTimeInterval(steps).
        if (steps < -10 && steps > -20) {
            if (ApproachMark < 0) {
                ApproachMark = 0;
                ApproachTime = now;
            }
            if (now - ApproachTime < Settings.ApproachTimeInterval(steps)) return false;
            ApproachTime = now;
            return true;
        }
        // For a fixed step, the level is the number of whole steps away. For example, with steps
        // 100, 350 m gives level 3, and crossing below 300 m drops it to 2, which alerts.
        if (steps > 0) level = (int) (metres / steps);
        else if (steps == -1 || steps == -2) {
            // For example, 3000 m in transport mode lies above 1000, 500 and 250, giving level 3.
            // Going below 1000 m gives level 2 and an alert.
            for (int d : steps == -1 ? WalkSteps : TransportSteps) if (d < metres) level++;
        } else return false;
        // With ApproachMark -1, the first fix only sets the baseline. Moving away raises the level
        // without an alert.
        boolean passed = ApproachMark >= 0 && level < ApproachMark;
        ApproachMark = level;
        return passed;
    }

    /** Metres from the position to the leg from a to b (b alone when a is b). */
    private double LegDistance(double aLat, double aLng, double bLat, double bLng) {
        // Latitude and longitude differences are treated as flat coordinates. Longitudes are
        // scaled by the cosine of the current latitude, so a degree east counts as far as a degree
        // north there.
        double k = Math.cos(Math.toRadians(Common.Lat)), px = (Common.Lng - aLng) * k, py = Common.Lat - aLat, dx = (bLng - aLng) * k, dy = bLat - aLat;
        // t is the walker's projection onto the leg, clamped to 0..1, so points beyond either end
        // measure to that end. A leg of zero length measures to a.
        double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / (dx * dx + dy * dy)));
        // 111195 is metres per degree on a sphere of 6371 km radius. For example, 0.0005 degrees
        // off a leg gives about 55.6 m, which is over the 50 m recalculation limit.
        return Math.hypot(px - t * dx, py - t * dy) * 111195;
    }

    private void Arrive() {
        if (Settings.VibOnSite) Common.VibrateOnSite();
        Tone(Settings.SndOnSite);
        String s = "";
        int i = Common.Target;
        // Descriptions, turns and the next point come from the open data only when the target is a
        // route point, not a tracked point.
        boolean route = !XmlPullParsing.bTrackedPoint;
        if (Settings.OnSiteName) s = TargetTitle();
        if (Settings.OnSiteDesc) s = Common.AppendStringComma(s, route ? XmlPullParsing.Point_Desc.get(i) : XmlPullParsing.TrackedPoint.Description);
        boolean next = route && i + 1 < XmlPullParsing.GetSize();
        // The turn is taken from the current walking bearing to the bearing towards the next
        // point.
        if (next && Settings.OnSiteTurn)
            s = Common.AppendStringComma(s, Common.GetTurnToFromBearing(Common.Bearing,
                    (float) Common.bearing(Common.Lat, Common.Lng, XmlPullParsing.GetLat(i + 1), XmlPullParsing.GetLng(i + 1))));
        if (next && Settings.OnSiteNextPoint)
            s = Common.AppendStringComma(s, getString(R.string.main_layout_nextpoint) + " " + PointInfo(XmlPullParsing.GetPointTitle(i + 1), XmlPullParsing.GetLat(i + 1), XmlPullParsing.GetLng(i + 1)));
        Speak(s);
        String rec = route ? XmlPullParsing.GetRecord(i) : XmlPullParsing.TrackedPoint.Record;
        // A recording is played only when OnSiteRec is set and the point has a record name.
        if (Settings.OnSiteRec && rec.length() > 0) PlayRecord(rec);
        // Only a plain route moves on, silently, to the next point. ArrivedAt still holds the old
        // index, so arrival at the new target will be announced.
        if (next && !XmlPullParsing.IsDatabase && !Settings.MapTiles) SetTarget(i + 1, false);
    }

    private void PlayRecord(String rec) {
        // Records are .3gp files named after the point's record in the data folder. A missing file
        // plays nothing.
        File f = new File(XmlPullParsing.GetDataPath() + "/" + rec + ".3gp");
        if (!f.exists()) return;
        MediaPlayer mp = MediaPlayer.create(this, Uri.fromFile(f));
        // MediaPlayer.create returns null when the file cannot be prepared, and then nothing
        // plays.
        if (mp != null) mp.start();
    }

    private void SetTarget(int index, boolean say) {
        // An index outside the data is ignored. For example, command 1 at the first point does
        // nothing.
        if (index < 0 || index >= XmlPullParsing.GetSize()) return;
        XmlPullParsing.bTrackedPoint = false;
        XmlPullParsing.CurrentTargetIndex = index;
        Common.Target = index;
        // Resetting the direction and approach level makes the next fix announce the new target
        // fresh.
        LastHour = 0;
        ApproachMark = -1;
        if (say) Speak(TargetInfo());
    }

    private void TrackPoint(XmlPullParsing.PointEntry p) {
        XmlPullParsing.TrackedPoint = p;
        XmlPullParsing.bTrackedPoint = true;
        XmlPullParsing.bTrackedPointPaused = false;
        // FillTrackedPointArrays is called after the point is set, so it sees the new tracked
        // point.
        XmlPullParsing.FillTrackedPointArrays();
        ArrivedAt = -1;
        LastHour = 0;
        ApproachMark = -1;
        Speak(TargetInfo());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {
        GpsState(true);
    }

    @Override
    public void onProviderDisabled(String provider) {
        GpsState(false);
    }

    private void GpsState(boolean on) {
        if (Settings.VibGPS) {
            if (on) Common.VibrateGpsOn();
            else Common.VibrateGpsOff();
        }
        Tone(Settings.SndGps);
        // Speech is given only when GpsInfo is 1; vibration and tone follow their own settings.
        if (Settings.GpsInfo == 1) Speak(getString(R.string.GPS) + " " + getString(on ? R.string.app_set_on : R.string.app_set_off));
    }

    /** A shake: the sum of the axes changes faster than ShakeForceReal allows (sampled at most every 100 ms). */
    private void Shake(float[] v) {
        long now = SystemClock.elapsedRealtime();
        // Samples less than 100 ms after the last accepted one are dropped.
        if (now - ShakeTime < 100) return;
        float sum = v[0] + v[1] + v[2];
        // The change in the axis sum per millisecond is scaled by 10000 and compared with
        // ShakeForceReal. For example, a change of 5 over 100 ms gives 500. The first sample only
        // sets the baseline.
        boolean shake = ShakeTime > 0 && Math.abs(sum - ShakeSum) / (now - ShakeTime) * 10000 > Settings.ShakeForceReal;
        ShakeTime = now;
        ShakeSum = sum;
        if (!shake) return;
        // ShakeMode 1 adds a new point and 2 adds one with a recording; 3 runs command 3 and 4
        // runs command 9.
        if (Settings.ShakeMode == 1 || Settings.ShakeMode == 2) NewPoint(Settings.ShakeMode == 2);
        else if (Settings.ShakeMode == 3) RunCommand(3);
        else if (Settings.ShakeMode == 4) RunCommand(9);
    }

    /** While standing, the compass heading (only lying flat with CompassOnFlat) stands in for the walking bearing. */
    private void Compass(float[] v) {
        // The phone counts as flat when pitch and roll are both within 30 degrees.
        boolean flat = Math.abs(v[1]) < 30 && Math.abs(v[2]) < 30;
        // The azimuth replaces the walking bearing only while standing with CompassWhilePaused on,
        // and only lying flat when CompassOnFlat is set. Otherwise it is 0.
        Common.staticBearing = Standing && Settings.CompassWhilePaused && (flat || !Settings.CompassOnFlat) ? v[0] : 0;
        boolean ahead = Common.staticBearing > 0 && HasTarget() && Common.GetHeading(TargetLat(), TargetLng()) == 12;
        // The vibration comes only when the target turns to 12 o'clock, not on every reading while
        // it stays there.
        if (ahead && !CompassAhead && Settings.VibCompass) Common.VibrateCompassAhead();
        CompassAhead = ahead;
    }

    // ************************************** COMMANDS ***************************************

    /** Nearest shown point whose clock direction, turned by shift hours, lies in the wedge. */
    private void SayNearest(int shift) {
        // A wedge chosen by the user takes precedence over the default NearViewVal[2].
        int wedge = Settings.LookWedge > 0 ? Settings.LookWedge : Common.NearViewVal[2];
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < XmlPullParsing.GetSize(); i++) {
            // Only points whose enabled value is 2 or more take part.
            if (XmlPullParsing.GetEnabled(i) < 2) continue;
            // The shift rotates the clock so the wanted side becomes 12 while staying in 1..12.
            // For example, a point at 9 o'clock with shift 3 gives (9 + 3 + 11) % 12 + 1 = 12, so
            // command 6 finds points to the left.
            int hour = (Common.GetHeading(XmlPullParsing.GetLat(i), XmlPullParsing.GetLng(i)) + shift + 11) % 12 + 1;
            double d = Common.Distance(Common.Lat, Common.Lng, XmlPullParsing.GetLat(i), XmlPullParsing.GetLng(i));
            if (Common.IsInWedge(hour, wedge) && d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        Speak(best < 0 ? getString(R.string.main_nopoints)
                : PointInfo(XmlPullParsing.GetPointTitle(best), XmlPullParsing.GetLat(best), XmlPullParsing.GetLng(best)));
    }

    /**
     * Commands 1 to 20 come from keys, gestures, media buttons, shakes and voice. Any other number
     * does nothing.
     */
    private void RunCommand(int cmd) {
        switch (cmd) {
            case 1: SetTarget(Common.Target - 1, true); break;
            case 2: SetTarget(Common.Target + 1, true); break;
            case 3: Speak(HasTarget() ? TargetInfo() : getString(R.string.main_nopoints)); break;
            case 4: SayNearest(0); break;
            case 5: SayNearest(6); break;
            case 6: SayNearest(3); break;
            case 7: SayNearest(-3); break;
            case 8: ShowNearest(); break;
            case 9:
                if (Common.Lat == 0) Speak(getString(R.string.app_no_location));
                else Common.GetAddress(Common.Lat, Common.Lng, this);
                break;
            case 10:
                Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                if (Settings.VibVoiceCom) Common.VibrateVoiceCom();
                try {
                    // The call is wrapped because the phone may have no activity for speech
                    // recognition.
                    startActivityForResult(voice, VOICE_REQUEST);
                } catch (Exception e) {
                    Common.toastMessage(getString(R.string.unavailable));
                }
                break;
            case 11: ShowOptions(3); break;
            case 12:
                Speak((RouteName.length() > 0 ? RouteName : getString(R.string.app_noroute)) + ", "
                        + getString(R.string.main_menu_points) + " " + XmlPullParsing.GetSize()
                        + (HasTarget() ? ", " + getString(R.string.main_point) + " " + (Common.Target + 1) : ""));
                break;
            case 13:
                Speak(Common.Lat == 0 ? getString(R.string.app_no_location) : getString(R.string.GPS) + " " + getString(R.string.app_set_on)
                        + (GPSBlock ? ", " + getString(R.string.app_simulation) : ""));
                break;
            case 14:
                String[] dirs = {getString(R.string.compass_north), getString(R.string.compass_northeast), getString(R.string.compass_east),
                        getString(R.string.compass_southeast), getString(R.string.compass_south), getString(R.string.compass_southwest),
                        getString(R.string.compass_west), getString(R.string.compass_northwest)};
                // % 8 keeps the result of HeadingTo8dir within the eight names.
                Speak(dirs[Common.HeadingTo8dir(Common.Bearing, false) % 8] + ", " + (int) Common.Bearing + " " + getString(R.string.compass_degrees));
                break;
            case 15: Speak(HasTarget() ? TargetInfo() : getString(R.string.main_nopoints)); break;
            case 16:
                Speak(Common.Lat == 0 ? getString(R.string.app_no_location)
                        : String.format(Locale.ENGLISH, "%.5f, %.5f", Common.Lat, Common.Lng));
                break;
            case 17: openOptionsMenu(); break;
            case 18: ShowOptions(11); break;
            case 19: ShowRouter(false); break;
            case 20: NewPoint(false); break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // KeyCode and KeyCommand are parallel lists, and the first match wins. A mapped key is
        // consumed; any other key goes on as usual.
        int i = Settings.KeyCode.indexOf(keyCode);
        if (i > -1) {
            RunCommand(Settings.KeyCommand.get(i));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Swipes with 2, 3 or 4 fingers run GestureCommand: (fingers-2)*4 + up, down, left, right. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The swipe is measured from where the first finger went down to where the last
                // finger lifts.
                GestureFingers = 1;
                GestureX = ev.getX();
                GestureY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                GestureFingers = Math.max(GestureFingers, ev.getPointerCount());
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - GestureX, dy = ev.getY() - GestureY;
                // Only swipes with 2 to 4 fingers that move more than 50 pixels on the longer axis
                // run a command. A one-finger touch passes through to the views.
                if (GestureFingers >= 2 && GestureFingers <= 4 && Math.max(Math.abs(dx), Math.abs(dy)) > 50) {
                    // 0 is up, 1 down, 2 left and 3 right. For example, three fingers swiping left
                    // run GestureCommand entry (3 - 2) * 4 + 2 = 6.
                    int dir = Math.abs(dy) > Math.abs(dx) ? (dy < 0 ? 0 : 1) : (dx < 0 ? 2 : 3);
                    RunCommand(Settings.GestureCommand.get((GestureFingers - 2) * 4 + dir));
                    GestureFingers = 0;
                    // The handled lift is not passed on, so the views below do not also take it as
                    // a tap.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // *************************************** SCREENS ***************************************

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_button_points) ShowOptions(1);
        else if (id == R.id.main_button_nearest) ShowNearest();
        else if (id == R.id.main_button_route) ShowOpenRoute(2);
    }

    private void ShowOptions(int mode) {
        Intent intent = new Intent(this, OptionsListActivity.class);
        intent.putExtra("Mode", mode);
        // -1 marks a tracked point as the target rather than a route index.
        intent.putExtra("Sel", XmlPullParsing.bTrackedPoint ? -1 : Common.Target);
        if (mode == 2) intent.putExtra("Title", getString(R.string.route_SelectTarget));
        if (mode == 31) intent.putExtra("Title", TargetTitle());
        if (mode == 3) intent.putExtra("GPSBlock", GPSBlock);
        // Request code 0 leaves the answer to the result-code switch in onActivityResult.
        startActivityForResult(intent, 0);
    }

    private void ShowNearest() {
        ShowNearest(false);
    }

    /** The nearest list; with the wedge option it is the look-around list. */
    private void ShowNearest(boolean wedge) {
        Intent intent = new Intent(this, NearestListActivity.class);
        intent.putExtra("Sel", Common.Target);
        intent.putExtra("Context", true);
        intent.putExtra("ShowWedgeOption", wedge);
        startActivityForResult(intent, 0);
    }

    private void ShowOpenRoute(int mode) {
        Intent intent = new Intent(this, OpenRouteActivity.class);
        intent.putExtra("Mode", mode);
        intent.putExtra("lat", Common.Lat);
        intent.putExtra("lng", Common.Lng);
        startActivityForResult(intent, 0);
    }

    /** The router to the target; recalculating, it runs at once to the route's last point. */
    private void ShowRouter(boolean recalc) {
        // When recalculating, the destination is the route's last point. Otherwise it is the
        // target, or 0,0 with no title when there is none.
        int last = XmlPullParsing.GetSize() - 1;
        Intent intent = new Intent(this, RouterActivity.class);
        intent.putExtra("lat", Common.Lat);
        intent.putExtra("lng", Common.Lng);
        intent.putExtra("lat_dest", recalc ? XmlPullParsing.GetLat(last) : HasTarget() ? TargetLat() : 0d);
        intent.putExtra("lng_dest", recalc ? XmlPullParsing.GetLng(last) : HasTarget() ? TargetLng() : 0d);
        intent.putExtra("point", recalc ? XmlPullParsing.GetPointTitle(last) : HasTarget() ? TargetTitle() : "");
        intent.putExtra("address", "");
        // autorun makes the router start at once without waiting for the user.
        intent.putExtra("autorun", recalc);
        startActivityForResult(intent, 0);
    }

    private void NewPoint(boolean record) {
        if (Settings.VibNewPoint) Common.VibrateNewPoint();
        // The size as index places the new point after the last one.
        ShowPointEdit(XmlPullParsing.GetSize(), record);
    }

    private void ShowPointEdit(int index, boolean record) {
        Intent intent = new Intent(this, PointEditActivity.class);
        intent.putExtra("Point_Lat", Common.Lat);
        intent.putExtra("Point_Lng", Common.Lng);
        intent.putExtra("Point_Index", index);
        intent.putExtra("Record", record);
        startActivityForResult(intent, 0);
    }

    private void ShowFavourites() {
        Intent fav = new Intent(this, FavPointsActivity.class);
        fav.putExtra("ShowContext", true);
        startActivityForResult(fav, 0);
    }

    private void ShowCompass() {
        Intent compass = new Intent(this, CompassActivity.class);
        compass.putExtra("Point_Index", -1);
        startActivity(compass);
    }

    private void ShowMap() {
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("Mode", 1);
        // Coordinates go as whole millionths of a degree. For example, 50.087451 becomes 50087451.
        intent.putExtra("GpX", HasTarget() ? (int) (TargetLat() * 1e6) : 0);
        intent.putExtra("GpY", HasTarget() ? (int) (TargetLng() * 1e6) : 0);
        intent.putExtra("GpX0", (int) (Common.Lat * 1e6));
        intent.putExtra("GpY0", (int) (Common.Lng * 1e6));
        startActivity(intent);
    }

    private void ShowPoiList(String mode) {
        Intent intent = new Intent(this, SearchListActivity.class);
        intent.putExtra("Title", getString(R.string.app_places));
        intent.putExtra("RefLat", Common.Lat);
        intent.putExtra("RefLng", Common.Lng);
        intent.putExtra(mode, true);
        startActivityForResult(intent, 0);
    }

    private void StartOsmService(Intent extras) {
        Intent service = new Intent(this, OpenStreetService.class);
        service.putExtras(extras);
        // The flag stays set until the receiver gets the service's -1 broadcast.
        Common.IsTilesDownload = true;
        startService(service);
    }

    /** The open route's points read by TextInfo: Type 1 shown, Type 11 read line by line. */
    private void ShowRouteText(int type, String title) {
        StringBuilder sb = new StringBuilder();
        // Each point becomes one line, "title. description".
        for (int i = 0; i < XmlPullParsing.GetSize(); i++)
            sb.append(XmlPullParsing.GetPointTitle(i)).append(". ").append(XmlPullParsing.Point_Desc.get(i)).append("\n");
        Intent text = new Intent(this, TextInfo.class);
        text.putExtra("Data", sb.toString());
        text.putExtra("Type", type);
        text.putExtra("Title", title);
        startActivity(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int[] titles = {R.string.main_menu_points, R.string.selpoint_aboutpoint, R.string.selpoint_navigate,
                R.string.main_menu_compass, R.string.main_menu_route, R.string.main_menu_database, R.string.main_menu_filter,
                R.string.main_menu_settings, R.string.app_mode_route, R.string.main_lookaround, R.string.main_menu_help,
                R.string.map_tiles, R.string.map_layer, R.string.tracking, R.string.pointlist_sort, R.string.selpoint_stats,
                R.string.mode_point_watch, R.string.donate, R.string.compass_compass, R.string.editpoint_menu_map,
                R.string.textinfo_title, R.string.app_open_street, R.string.media_title, R.string.pt_favourites,
                R.string.main_button_nearest, R.string.main_menu_address, R.string.router_title, R.string.main_point};
        // Each item's id and order are its index in titles, and onOptionsItemSelected depends on
        // that order.
        for (int i = 0; i < titles.length; i++) menu.add(0, i, i, getString(titles[i]));
        Settings.PrepareMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 0 to 17 open OptionsListActivity in the mode at their index, except 4 and 5, which
        // open the route list. Ids 18 to 27 are handled in the switch.
        int[] modes = {1, 3, 5, 8, 9, 29, 10, 11, 12, 13, 14, 16, 19, 22, 27, 33, 43, 132};
        int id = item.getItemId();
        // Id 4 opens the route list in mode 2 and id 5 (database) in mode 1.
        if (id == 4 || id == 5) ShowOpenRoute(id == 4 ? 2 : 1);
        else if (id < modes.length) ShowOptions(modes[id]);
        else switch (id) {
            case 18: ShowCompass(); break;
            case 19: ShowMap(); break;
            case 20: ShowRouteText(1, RouteName); break;
            case 21: startActivityForResult(new Intent(this, OpenStreetActivity.class), Common.OSM_REQUEST); break;
            case 22:
                String rec = HasTarget() && !XmlPullParsing.bTrackedPoint ? XmlPullParsing.GetRecord(Common.Target) : "";
                if (rec.length() == 0) {
                    Speak(getString(R.string.editpoint_norec));
                    break;
                }
                Intent player = new Intent(this, MediaPlayerActivity.class);
                player.putExtra("MediaFile", XmlPullParsing.GetDataPath() + "/" + rec + ".3gp");
                // Not for a result: the player's 10 would be taken for the route list's "save as".
                startActivity(player);
                break;
            case 23: ShowFavourites(); break;
            case 24: ShowNearest(); break;
            case 25: RunCommand(9); break;
            case 26: ShowOptions(4); break;
            case 27:
                // The route point context acts on the target, a point of the open data.
                if (HasTarget() && !XmlPullParsing.bTrackedPoint) ShowOptions(31);
                else Speak(getString(R.string.main_nopoints));
                break;
        }
        return true;
    }

    // *************************************** RESULTS ***************************************

    private String Desc(Bundle b) {
        // With "fav" set, Sel indexes the favourites. A negative Sel means the current target, or
        // the tracked point; any other value is a point of the open data.
        int sel = b.getInt("Sel", -1);
        if (b.getBoolean("fav")) return XmlPullParsing.Fav_Points.get(sel).Description;
        if (sel < 0) return XmlPullParsing.bTrackedPoint ? XmlPullParsing.TrackedPoint.Description : XmlPullParsing.Point_Desc.get(Common.Target);
        return XmlPullParsing.Point_Desc.get(sel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing result gives an empty bundle, so the lookups below fall back to defaults and
        // sel to -1.
        Bundle b = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        int sel = b.getInt("Sel", -1);
        if (requestCode == VOICE_REQUEST) {
            ArrayList<String> said = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (said == null || said.size() == 0) return;
            // Only the best match is used, in lower case. GetVoiceCommand gives the command number
            // as text, or an empty string when no command matches.
            String key = Settings.GetVoiceCommand(said.get(0).toLowerCase(Locale.ROOT));
            if (key.length() == 0) Speak(getString(R.string.unavailable) + ": " + said.get(0));
            else RunCommand(Integer.parseInt(key));
            return;
        }
        if (requestCode == VIEWS_REQUEST) {
            if (XmlPullParsing.Dirty) new DataService("save", onResponseListener).execute();
            return;
        }
        // Both codes must be OSM_REQUEST. Other results from that screen fall through to the
        // result-code switch.
        if (requestCode == Common.OSM_REQUEST && resultCode == Common.OSM_REQUEST) {
            StartOsmService(data);
            return;
        }
        // Every other answer is chosen by result code alone, whatever request code opened the
        // screen.
        switch (resultCode) {
            case 5:
                ShowPointEdit(XmlPullParsing.GetSize(), false);
                break;
            case 6:
                // An invalid Sel selects nothing, but unsaved changes are still saved.
                if (sel > -1) SetTarget(sel, true);
                if (XmlPullParsing.Dirty) new DataService("save", onResponseListener).execute();
                break;
            case 7:
                switch (sel) {
                    // An empty bundle gives Sel -1, so Desc returns the current target's
                    // description.
                    case 2: Common.ShowDialogOK(TargetTitle() + "\n" + Desc(new Bundle()), getString(R.string.app_ok), this); break;
                    case 3:
                        Intent play = new Intent(this, TextInfo.class);
                        String rec = XmlPullParsing.bTrackedPoint ? XmlPullParsing.TrackedPoint.Record : XmlPullParsing.GetRecord(Common.Target);
                        play.putExtra("Data", XmlPullParsing.GetDataPath() + "/" + rec + ".3gp");
                        play.putExtra("Type", 12);
                        startActivity(play);
                        break;
                    case 4: ShowMap(); break;
                    case 5: RunCommand(12); break;
                    case 6:
                        // Opens the target's media file with whatever app the user picks in the
                        // chooser.
                        Intent media = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(XmlPullParsing.GetDataPath() + "/" + XmlPullParsing.Point_Media.get(Common.Target))));
                        startActivity(Intent.createChooser(media, TargetTitle()));
                        break;
                    case 8:
                        Intent views = new Intent(this, CompassActivity.class);
                        views.putExtra("Point_Index", Common.Target);
                        views.putExtra("DataFile", "");
                        // VIEWS_REQUEST makes the return save any changed views.
                        startActivityForResult(views, VIEWS_REQUEST);
                        break;
                    case 9: RunCommand(13); break;
                    case 10:
                        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                        sms.putExtra("sms_body", Settings.SMS + " " + String.format(Locale.ENGLISH, "%.5f, %.5f", Common.Lat, Common.Lng));
                        startActivity(Intent.createChooser(sms, getString(R.string.main_menu_sms)));
                        break;
                    case 11: Speak(Common.ShowPeerLocation("")); break;
                    // On success the details are read from Common.MapServiceString, not from the
                    // reply text.
                    case 9010: new MapService(this, "FqPOIDetail", new MapService.OnResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            Intent about = new Intent(MainActivity.this, AboutActivity.class);
                            about.putExtra("Title", getString(R.string.foursquare));
                            about.putExtra("Content", Common.MapServiceString);
                            startActivity(about);
                        }

                        @Override
                        public void onFailure(String error) {
                            Common.toastMessage(getString(R.string.app_connectionerr));
                        }
                    }).execute(Common.CreateFqDetailQuery(Common.ClientRequestMessage), "200");
                        break;
                }
                break;
            case 181:
                // Route point context (Mode 31) of the target; its rows 10, 11, 12 are point-info rows 3, 8, 6.
                if (sel == 1) Common.GetAddress(TargetLat(), TargetLng(), this);
                else if (sel == 4) SetTarget(Common.Target, true);
                else if (sel == 13) Common.ShowDialogOK(TargetTitle() + "\n" + Desc(new Bundle()), getString(R.string.app_ok), this);
                else if (sel >= 10 && sel <= 12) onActivityResult(requestCode, 7, new Intent().putExtra("Sel", new int[]{3, 8, 6}[sel - 10]));
                break;
            case 11:
                if (sel == 1) ShowNearest();
                else if (sel == 2) ShowOptions(2);
                else if (sel == 3) {
                    // The nearest list is rebuilt from every point of the open data, sorted by
                    // distance, before mode 20 shows it.
                    NearestList.Clear();
                    for (int i = 0; i < XmlPullParsing.GetSize(); i++)
                        NearestList.AddPoint(XmlPullParsing.GetPointTitle(i), i, Common.Distance(Common.Lat, Common.Lng, XmlPullParsing.GetLat(i), XmlPullParsing.GetLng(i)));
                    NearestList.SortDistance();
                    Intent near = new Intent(this, OptionsListActivity.class);
                    near.putExtra("Mode", 20);
                    near.putExtra("Title", getString(R.string.selpoint_pointonroute));
                    startActivityForResult(near, 0);
                }
                break;
            case 12: ShowOpenRoute(2); break;
            case 13:
                // "importsel": the picked points are already in the data (SelectDataPoint, search list).
                if ("importsel".equals(b.getString("SourceDescription"))) new DataService("save", onResponseListener).execute();
                else {
                    if (XmlPullParsing.Dirty) new DataService("save", onResponseListener).execute();
                    if (b.containsKey("Sel")) Speak(getString(R.string.main_selected) + " " + sel);
                }
                break;
            case 16: XmlPullParsing.UpdateLayers(); ShowStatus(); break;
            case 3:
                String file = b.getString("SelFile", "");
                // "&newdb" makes a new database and any other "&new" name a new route. OpenData
                // then loads whatever NewRoute set as the current route. An empty SelFile opens
                // nothing.
                if (file.startsWith("&new")) {
                    XmlPullParsing.NewRoute("", "", false, getString(file.equals("&newdb") ? R.string.db_menu_new : R.string.selpoint_route), file.equals("&newdb") ? 1 : 0);
                    OpenData(XmlPullParsing.CurrentRoute, XmlPullParsing.IsDatabase);
                } else if (file.length() > 0) OpenData(file, b.getInt("AsDb") == 1);
                break;
            case 4:
                // The data is closed before the status, so ShowStatus shows no route.
                XmlPullParsing.CloseRoute();
                RouteName = "";
                Speak(b.getString("message", ""));
                ShowStatus();
                break;
            case 10:
                String name = b.getString("SelFile", "");
                // The saved copy is opened only when SaveAs succeeds; AsDb 1 marks a database.
                if (XmlPullParsing.SaveAs(name, b.getInt("AsDb"))) OpenData(name, b.getInt("AsDb") == 1);
                break;
            case 17:
            case 70:
                String navig = b.getString("NavigFile", "");
                // "update" means the current data changed in place, so it is saved rather than
                // reopened. Any other name is opened as a route, flagged if the router made it.
                if (navig.equals("update")) {
                    if (XmlPullParsing.Dirty) new DataService("save", onResponseListener).execute();
                    ShowStatus();
                } else if (navig.length() > 0) {
                    RouterRoute = "yes".equals(b.getString("route"));
                    OpenData(navig, false);
                }
                break;
            case 66: Speak(getString(R.string.app_searchend)); break;
            case 20:
                // The approach level restarts because ApproachSteps may have changed.
                ApproachMark = -1;
                Settings.OnSettingsDone(-1, GPSBlock);
                if (Settings.EngineNameChanged) InitSpeech();
                else if (Settings.EngineParChanged) ApplySpeechPar();
                Status.setTextSize(Settings.TextSize);
                break;
            case 21: RouteRecord.UpdateValues(); ShowStatus(); break;
            case 22:
                if (sel == 5) ShowRouteText(11, getString(R.string.route_itinerary));
                else if (sel == 4) ShowOptions(2);
                else if (sel == 6) ShowRouter(false);
                break;
            case 23:
                // An index outside NearViewVal leaves the wedge as it was.
                if (sel > -1 && sel < Common.NearViewVal.length) Settings.LookWedge = Common.NearViewVal[sel];
                break;
            case 27:
                String help = Settings.ShareURL + getString(R.string.app_lang) + "/help/";
                // Row 0 opens the help index, 2 the privacy page, 1 the web help screen and 3 the
                // about screen.
                if (sel == 0 || sel == 2) {
                    Intent web = new Intent(this, HelpActivity.class);
                    web.putExtra("url", help + (sel == 0 ? "index.html" : "privacy.html") + Common.getHelpParams());
                    startActivity(web);
                } else if (sel == 1) startActivity(new Intent(this, WebHelpActivity.class));
                else if (sel == 3) {
                    Intent about = new Intent(this, AboutActivity.class);
                    about.putExtra("Title", getString(R.string.main_menu_about));
                    about.putExtra("Content", getString(R.string.app_name) + " " + Common.AppVer);
                    startActivity(about);
                }
                break;
            case 28: MapResult(sel); break;
            case 43:
                // Row 2 pauses the tracked point and row 0 stops tracking it. Any other row
                // resumes it.
                XmlPullParsing.bTrackedPointPaused = sel == 2;
                if (sel == 0) XmlPullParsing.bTrackedPoint = false;
                break;
            case 50:
                // A reverse route is reloaded from disk. Otherwise unsaved changes are saved, or
                // else the status is only refreshed.
                if (b.containsKey("MakeReverseRoute")) LoadRoute();
                else if (XmlPullParsing.Dirty) new DataService("save", onResponseListener).execute();
                else ShowStatus();
                break;
            case 71:
                // An OSM file opens as a database. Otherwise PtIndex picks a favourite point to
                // track.
                if (b.containsKey("OSMFile")) OpenData(b.getString("OSMFile"), true);
                else if (b.containsKey("PtIndex")) TrackPoint(XmlPullParsing.Fav_Points.get(b.getInt("PtIndex")));
                break;
            case 80:
                if (sel == 1) ShowCompass();
                else if (sel == 2) RunCommand(15);
                else if (sel == 3) ShowNearest(true);
                break;
            case 90: ShowOpenRoute(2); break;
            case 132:
                // Rows 1-5 are 10-50 EUR, row 6 any amount; the caption row (1000) opens nothing.
                if (sel < 1 || sel > 6) break;
                // The amount is ten times the row. For example, row 3 opens the page with
                // amount=30; row 6 sends no amount.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.DonateURL + "?currency_code=EUR" + (sel < 6 ? "&amount=" + sel * 10 : ""))));
                Speak(getString(R.string.donate));
                break;
            case 1027:
            case 1029:
                // An index outside the places list is ignored.
                if (sel > -1 && sel < XmlPullParsing.POI_Points.size()) TrackPoint(XmlPullParsing.POI_Points.get(sel));
                break;
            // The "seek" reply opens the places list through onResponseListener.
            case 1028: new DataService("seek", onResponseListener).execute(); break;
            case 9001:
                // A Lat extra starts a simulation and its absence stops it. The simulated position
                // is written directly to the shared fields, and GPSBlock makes onLocationChanged
                // ignore real fixes meanwhile.
                GPSBlock = b.containsKey("Lat");
                if (GPSBlock) {
                    Common.Lat = Double.parseDouble(b.getString("Lat"));
                    Common.Lng = Double.parseDouble(b.getString("Lng"));
                    XmlPullParsing.currentLat = NearestList.moveLat = Common.Lat;
                    XmlPullParsing.currentLng = NearestList.moveLng = Common.Lng;
                    Speak(getString(R.string.app_simulation) + ", " + b.getString("SourceDescription", ""));
                } else Speak(getString(R.string.app_simulation_stop));
                break;
            case 9002:
                String phone = Common.GetPhoneNumberFromDescription(Desc(b));
                // Spaces are removed from the number before it goes into the tel: link.
                if (phone.length() > 0) startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone.replace(" ", ""))));
                break;
            case 9003:
                String url = Common.GetWebFromDescription(Desc(b));
                if (url.length() > 0) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
            case 9004: ShowFavourites(); break;
            case 9006:
                Intent poi = new Intent(this, GooglePOIActivity.class);
                poi.putExtra("Category", "");
                // The reference extras are passed on only when the result carries them.
                if (b.containsKey("Ref")) poi.putExtra("Ref", b.getInt("Ref"));
                if (b.containsKey("Ref_Poi")) poi.putExtra("Ref_Poi", b.getInt("Ref_Poi"));
                startActivityForResult(poi, 0);
                break;
            case 9007: StartOsmService(data); break;
            case 9008:
                for (XmlPullParsing.PointEntry p : XmlPullParsing.POI_Points)
                    if (p.GetSelected()) {
                        TrackPoint(p);
                        break;
                    }
                break;
        }
    }

    /** Map results of OptionsListActivity Mode 16. */
    private void MapResult(int sel) {
        // The tile name is taken for the current position, so tile actions act on the area the
        // walker is in.
        String tiles = Common.getDwData() + "/DotWalker/_map_tiles";
        String tile = Common.MapFileName(Common.Lat, Common.Lng);
        switch (sel) {
            case 3: startActivityForResult(new Intent(this, OpenStreetActivity.class), Common.OSM_REQUEST); break;
            case 4: ShowOptions(19); break;
            case 7:
            case 8:
                // Row 7 deletes this tile and row 8 the whole tile folder. The folder is made
                // again either way, and an open tile is reloaded.
                XmlPullParsing.DeleteRoute(sel == 7 ? tiles + "/" + tile : tiles);
                new File(tiles).mkdirs();
                if (Settings.MapTiles) OpenTile();
                break;
            case 9:
            case 10:
                Intent update = new Intent();
                update.putExtra("lat", Common.Lat);
                update.putExtra("lng", Common.Lng);
                update.putExtra("rad", 0.0);
                update.putExtra("tile", true);
                update.putExtra("title", tile);
                // Rows 9 and 10 update this tile or all tiles; radius 0 is sent in both cases.
                update.putExtra(sel == 9 ? "updatesingle" : "updateall", true);
                StartOsmService(update);
                break;
            case 11: Speak(getString(R.string.app_loading)); break;
            case 100:
                // The data open before the tile is remembered so that row 101 can return to it.
                Settings.RouteBeforeTile = XmlPullParsing.CurrentRoute;
                Settings.IsDatabaseBeforeTile = XmlPullParsing.IsDatabase ? 1 : 0;
                OpenTile();
                break;
            case 101: OpenData(Settings.RouteBeforeTile, Settings.IsDatabaseBeforeTile == 1); break;
        }
    }

    private void OpenTile() {
        OpenData("_map_tiles/" + Common.MapFileName(Common.Lat, Common.Lng), false);
    }
}
