/*
 * Runs a media browser service that keeps an active media session so that hardware media buttons,
 * such as a headset's, reach this app. onCreate builds the session, advertises stop, play and
 * play-pause, stores the key code of each released button in Settings.HandsFreeEvent and activates
 * the session. onDestroy releases the session. Browsing offers a single root "dw" and sends null
 * for its children.
 */
package de.telnono.android.nav;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import java.util.List;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    private MediaSessionCompat mediaSession;
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";
    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";

    private PlaybackStateCompat.Builder stateBuilder;


    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, "dw");
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The playback state lists the actions the session answers to; it is set before the
        // session is activated.
        stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_STOP |
                                PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_PLAY_PAUSE);

        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only ACTION_UP stores a code, so one press records one key. Calling super still
                // lets the compat callback map the key to its play or pause callbacks.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Settings.HandsFreeEvent = event.getKeyCode();
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });

        // The session token must be set before browser clients can connect to this service.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setActive(true);
    }

    @Override
    public void onDestroy() {
        mediaSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot( @NonNull String clientPackageName,  int clientUid,
                                  @Nullable  Bundle rootHints) {
        // Every caller gets the same root "dw", whatever its package, uid or hints.
        return new BrowserRoot("dw", null);

    }

    @Override
    public void onLoadChildren( @NonNull final String parentId,
                                @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends null for every parentId instead of a list of items.
        result.sendResult(null);
    }
}
