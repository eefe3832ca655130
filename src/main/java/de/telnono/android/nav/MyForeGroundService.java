package de.telnono.android.nav;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cz.telsaza.dotwalker.R;

/**
 * A started service driven by the action of each start Intent. The receiver it owns is registered
 * only after a start action.
 */
public class MyForeGroundService extends Service {

    public static final String         ACTION_START_FOREGROUND_SERVICE  = "ACTION_START_FOREGROUND_SERVICE";
    public static final String         ACTION_STOP_FOREGROUND_SERVICE   = "ACTION_STOP_FOREGROUND_SERVICE";
    NotifyServiceReceiver              notifyServiceReceiver;

    private NotificationManager        notificationManager;
    static final String                NOTIFICATION_CHANNEL_ID = "dotwalker.app";
    static final String                ACTION = "NotifyServiceAction";

    private Notification myNotification;
    Context myContext;

    private static final int NOTIF_ID = 1;

    // The text is main's status line (ShowStatus sends it with ACTION).
    private void updateNotification(String text) {
        myNotification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Notification.Builder.recoverBuilder(this, myNotification).setContentText(text).build() : getMyActivityNotification(text);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIF_ID, myNotification);
    }

    //--- Create Notification (BELOW API 26) ---

    private Notification getMyActivityNotification(String text){
        // The PendingIntent to launch our activity if the user selects this notification
        Log.e("DW","NOTIF_ID++++++ old way");

        //--- used strings.xml ---
        String title                = getString(R.string.app_name);

        // This path runs only below API 26, where no channel is needed and flag 0 is accepted.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        return new Notification.Builder(this)
                .setContentTitle(title)                                                              //title for notification
                .setTicker(title)                                                                    //text that appears on status bar
                .setContentText(text)
                .setSmallIcon(R.drawable.marker_finish)                       //icon for notification
                .setWhen(0)
                .setPriority(Notification.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentIntent(contentIntent)                     //pending intent for notification
                .getNotification();
    }

    //--- Create Notification ---
/*
A Notification Channel must be registered with the Notification Manager
before notifications can be posted to the channel.
*/
    private void startForegroundService() {
        String title                = getString(R.string.app_name);

        //--- ONLY API level 26 up ***
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            //--- used strings.xml ---
            final String CHANNEL_ID        = NOTIFICATION_CHANNEL_ID;

            // From API 26, the channel must exist before startForeground posts to it. Creating it
            // again on every start is allowed, but an existing channel keeps its importance.
            NotificationChannel mChannel = new NotificationChannel(
                    // The id of the channel.
                    CHANNEL_ID,
                    // The user-visible name of the channel.
                    "DotWalker Background Service",
                    // The importance of the channel.
                    NotificationManager.IMPORTANCE_HIGH);
            // Set the notification awaits through LED light
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager2
                    = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager2.createNotificationChannel(mChannel);

            PendingIntent pendingIntent
                    = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE );
            // The content text is set by updateNotification.
            NotificationCompat.Builder mBuilder
                    = new NotificationCompat.Builder(this, CHANNEL_ID)
                    // Set the Ongoing flag - indicates the application is running
                    .setOngoing(true)
                    // Set the process icon
                    .setSmallIcon(R.drawable.marker_finish)
                    // Set the Title (title of the notification)
                    .setContentTitle(title)
                    // Set the contents (text of the notification)
                    .setContentText("")
                    // Set the priority (priority setting)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    // Set the taxonomy
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent);

            //--- show neverending notification ---
            startForeground(NOTIF_ID, myNotification = mBuilder.build());


        }else {
            // Both branches post under NOTIF_ID (id 1).
            startForeground(NOTIF_ID, myNotification = getMyActivityNotification(""));
        }//else
    }//startForegroundService

    /**
     * The notification is removed first, then stopSelf ends the service.
     */
    private void stopForegroundService() {

        // Stop foreground service and remove the notification.
        stopForeground(true);
        // Stop the foreground service.
        stopSelf();
    }


    public MyForeGroundService() {
    }

    /**
     * Binding is not supported, so a bindService call reaches this exception.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        // Create the BroadcastReceiver to receive instructions from
        //  our main app.
        notifyServiceReceiver = new MyForeGroundService.NotifyServiceReceiver();

        super.onCreate();
    }

    private static MediaSession s_mediaSession;

    //Act on a call from the app using a BR
    public class NotifyServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RQS defaults to 0, so an Intent without it is handled as an update, and TARGET may
            // be null.
            int type=intent.getIntExtra("RQS", 0);
            if (type==0) updateNotification(intent.getStringExtra("TARGET"));
        }
    }

    @Override
    public void onDestroy() {
        if (s_mediaSession != null) s_mediaSession.release();
        super.onDestroy();
        // If the service ends without ever receiving a start action, the receiver was never
        // registered and unregisterReceiver would throw, hence the empty catch.
        if (notifyServiceReceiver != null) {
            try {
                unregisterReceiver(notifyServiceReceiver);
            } catch (Exception e) {
            }

        }


    }

    private MediaSessionCompat mMediaSessionCompat;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can be handed a null Intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (action == ACTION_START_FOREGROUND_SERVICE) {
                startForegroundService();
                // Create an IntentFilter to set up the notification
                IntentFilter f = new IntentFilter();
                // Add in the action created in the NotificationReceiver constant
                f.addAction(MyForeGroundService.ACTION);
                registerReceiver(notifyServiceReceiver, f);
            }
            if (action == ACTION_STOP_FOREGROUND_SERVICE) {
                stopForegroundService();
            }
        }
        // The default Service implementation returns a sticky start mode, so the system may
        // restart the service with a null Intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
