package de.telnono.android.nav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Starts the app as the launcher does, with its data root in a test folder. */
final class AppRun {
    private AppRun() {}

    static ActivityController<MainActivity> start(File dataRoot) {
        Common.dwDataString = dataRoot.getPath();
        Application app = RuntimeEnvironment.getApplication();
        MediaPlaybackService media = Robolectric.setupService(MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                media.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }
}
