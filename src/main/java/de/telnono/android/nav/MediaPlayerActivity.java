/*
 * Plays the audio file whose path arrives as the "MediaFile" extra and shows its progress.
 * onCreate prepares a MediaPlayer synchronously, then starts a 200 ms Timer whose ticks are posted
 * to the UI thread to refresh the seek bar and the second counters, and then starts playback. The
 * pause button toggles playback. The cancel button releases the player and finishes with result
 * code 10. The player is released both in onPause and in finish, while the timer stops only in
 * onDestroy, so mediaPlayerMonitor must handle a null player.
 */
package de.telnono.android.nav;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerActivity extends AppCompatActivity {
    private String MediaFile = "";
    private TextView ViewState;

    // ----- Timer
    private Timer myTimer;
    private MediaPlayer mPlayer;
    private static HashSet<MediaPlayer> mpSet = new HashSet<>();

    private SeekBar timeLine;
    private TextView timePos;
    private TextView timeDur;

    enum MP_State {
        Idle, Initialized, Prepared, Started, Paused, Stopped,
        PlaybackCompleted, End, Error, Preparing
    }

    /**
     * Posted through runOnUiThread because views may only be changed on the UI thread, not on the
     * Timer's thread.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            //This method runs in the same thread as the UI.
            mediaPlayerMonitor();
        }
    };

    // need handler for callbacks to the UI thread
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mediaPlayerMonitor();
        }
    };

    // ----------------------   Timer
    private void TimerMethod() {
        //This method is called directly by the timer
        //and runs in the same thread as the timer.

        //We call the method that will work with the UI
        //through the runOnUiThread method.
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Hides the seek bar when there is no player or it is not playing; otherwise it shows the bar
     * and writes position and duration in seconds. For example, a position of 1500 ms and a
     * duration of 62000 ms give "1.5s" and "62.0s".
     */
    private void mediaPlayerMonitor() {
        if (mPlayer == null)
            timeLine.setVisibility(View.INVISIBLE);
        else {
            if (mPlayer.isPlaying()) {
                timeLine.setVisibility(View.INVISIBLE);
                timeLine.setVisibility(View.VISIBLE);
                int tmax = mPlayer.getDuration();
                int tpos = mPlayer.getCurrentPosition();
                timeLine.setMax(tmax);
                timeLine.setProgress(tpos);
                float fdp = (float) tpos / 1000;
                timePos.setText(String.valueOf(fdp) + "s");
                fdp = (float) tmax / 1000;
                timeDur.setText(String.valueOf(fdp) + "s");
            } else timeLine.setVisibility(View.INVISIBLE);
        }
    }

    // ------------------- playing
    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * Any exception from start, for example after a failed prepare, is printed and playback simply
     * does not begin.
     */
    private void startPlaying() {
        try {
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopPlaying() {
        if (mPlayer == null) return;
        mPlayer.release();
        mPlayer = null;
    }

    @Override
    public void finish() {
        // Releasing here covers the back key as well as the cancel button; the caller then
        // receives result code 10 with an empty intent.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        Intent returnIntent = new Intent();
        setResult(10, returnIntent);
        super.finish();
    }

    /**
     * Both values are cut to whole seconds before dividing, so 1999 ms of 10000 gives 1/10, which
     * is 10. A total under 1000 ms divides by zero as a double: NaN (from 0/0) turns into 0, and
     * Infinity turns into Integer.MAX_VALUE.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage;

        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     *
     * @param milliseconds duration in milliseconds
     */
    public String milliSecondsToTimer(long milliseconds) {
        // Minutes are not zero-padded, while seconds are. For example, 3723000 ms gives hours 1,
        // minutes 2 and seconds 3, which makes "1:2:03", and 65000 ms gives "1:05".
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there

        finalTimerString = finalTimerString + minutes + ":";

        if (hours > 0) {
            finalTimerString = hours + ":" + finalTimerString;
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + secondsString;

        // return timer string
        return finalTimerString;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_dw_Cancel:
                // stopPlaying releases the player first, so finish then finds it null and only
                // sets the result.
                stopPlaying();
                finish();
                break;

            case R.id.button_dw_Pause:
                if (mPlayer == null) break;
                // Toggles between pause and resume; it does nothing once the player has been
                // released.
                if (mPlayer.isPlaying()) mPlayer.pause();
                else mPlayer.start();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        ViewState = findViewById(R.id.textView_dw_State);
        timeLine = findViewById(R.id.seekBar1);
        timePos = findViewById(R.id.timePos);
        timeDur = findViewById(R.id.timeDur);
        Bundle bundle = getIntent().getExtras();
        // Without extras, the screen stays up with no player and no timer; the null checks in
        // onDestroy and mediaPlayerMonitor cover this.
        if (bundle == null) return;
        MediaFile = bundle.getString("MediaFile");
        timePos.setText("0s");
        timeDur.setText("0s");

        ViewState.setText(MediaFile);
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(MediaFile);
            // prepare blocks the UI thread until the file is ready. A failure is only logged, and
            // the later start call is caught in startPlaying.
            mPlayer.prepare();
        } catch (Exception e) {
            Log.e("Player Error", MediaFile);
        }

        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }
        }, 0, 200);
        onPlay(true);
    }

    @Override
    public void onDestroy() {
        if (myTimer != null) {
            // Cancelling stops future ticks, but a tick already posted to the UI thread can still
            // run, so the monitor must cope with a null player.
            myTimer.purge();
            myTimer.cancel();
            myTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // After a pause the player is gone, so returning to the screen does not resume playback
        // and the monitor keeps the seek bar hidden.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
