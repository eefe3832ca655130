package de.telnono.android.nav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Media-button receiver that stores the pressed key code in Settings.HandsFreeEvent and stops the
 * broadcast from going further.
 */
public class MediaControl extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        Log.e("DW", "MediaControl INTENT ");
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction))
            return;

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        int action = event.getAction();
        // Only releases are recorded, so one press stores one code.
        if (action == KeyEvent.ACTION_UP) {
            Settings.HandsFreeEvent = event.getKeyCode();
        }

        // This stops other apps from receiving that button clicked event.
        abortBroadcast();
    }
}
