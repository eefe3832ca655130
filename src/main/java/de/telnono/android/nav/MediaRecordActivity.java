/*
 * Records microphone audio into the file path given as the "name" extra, with short cue sounds
 * marking the start and the end. onCreate sets up a MediaRecorder, loads the two cues into a
 * SoundPool and starts a 200 ms timer. The first tick after a sample has loaded cancels the timer,
 * plays the start cue, waits for its length, then prepares and starts recording. Lifting a finger
 * anywhere or tapping the button calls stopRecording, which plays the end cue, stops the recorder
 * and finishes with result code 152 and the file name. onPause tears down the recorder, the sound
 * pool and the timer.
 */
package de.telnono.android.nav;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.util.Timer;
import java.util.TimerTask;

public class MediaRecordActivity extends AppCompatActivity {
    private MediaRecorder mRecorder = null;
    private String mFileName = "";
    /**
     * Guards stopRecording so that the stop steps run once and touches before recording starts do
     * nothing.
     */
    private Boolean bRecording = false;

    private Timer myTimer;
    private ImageButton ImageRec;

    private SoundPool soundPool;
    private int soundID_rec_start;
    private int soundID_rec_stop;
    /**
     * Set when any sample in the pool finishes loading; both PlaySound and the start tick wait for
     * it.
     */
    boolean loaded = false;
    private int SndStartDuration = 0;
    private int SndStopDuration = 0;


    private void PlaySound(int sound) {
        // The setting is scaled by 0.1, so a SoundVol of 7 plays at 0.7 on both channels;
        // SoundPool volumes range from 0.0 to 1.0.
        float volume = (float) (Settings.SoundVol * 0.1);
        if (loaded) {
            soundPool.play(sound, volume, volume, 1, 0, 1f);
        }
    }

    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            // Ticks that return early leave the timer running; the first tick that passes this
            // check cancels it, so recording is set up from a single tick.
            if (!loaded || mFileName.length() <= 0) return;
            myTimer.cancel();
            PlaySound(soundID_rec_start);
            try {
                // Sleeping for the cue's length on the UI thread means recording starts only after
                // the start cue has finished playing.
                Thread.sleep(SndStartDuration);
            } catch (InterruptedException e) {
            }
            try {
                // If prepare fails, the error is shown as a toast and the activity closes without
                // setting a result.
                mRecorder.prepare();
            } catch (Exception e) {
                Common.toastMessage(e.getLocalizedMessage());
                finish();
                return;
            }
            mRecorder.start();
            bRecording = true;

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

    // ----------------------- record

    private void stopRecording() {
        if (!bRecording) {
            return;
        }
        bRecording = false;
        PlaySound(soundID_rec_stop);
        try {
            // The end cue plays out before stop is called, so it comes before the recording is cut
            // off.
            Thread.sleep(SndStopDuration);
        } catch (InterruptedException e) {
        }
        try {
            mRecorder.stop();
            mRecorder.release();
        } catch (RuntimeException e) {
            Log.e("Rec", e.getMessage());
            Common.toastMessage(e.getLocalizedMessage());
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("name", mFileName);
        setResult(152, returnIntent);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // stop recording when the touch is released
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            stopRecording();
        }
        // The event is still dispatched so that the record button's click handling works as well.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle bundle = getIntent().getExtras();
        // Without extras, no layout, recorder or timer is created; the null checks in onPause
        // cover this.
        if (bundle == null) return;
        mFileName = bundle.getString("name");
        setContentView(R.layout.activity_media_record);
        this.ImageRec = findViewById(R.id.imageButtonRec);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // AudioManager.STREAM_MUSIC as stream type
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });
        // the sound
        soundID_rec_start = soundPool.load(this, R.raw.recstart, 1);
        soundID_rec_stop = soundPool.load(this, R.raw.recend, 1);
        // These players are only used to read each cue's length in milliseconds, which is the time
        // the start and stop steps sleep.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.recend);
        SndStopDuration = mp.getDuration();
        MediaPlayer mp2 = MediaPlayer.create(this, R.raw.recstart);
        SndStartDuration = mp2.getDuration();

        // Timer
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }
        }, 0, 200);

        this.ImageRec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopRecording();
            }
        });
        ImageRec.setContentDescription("stop");

        // The recorder is configured in the order MediaRecorder needs: source, then format and
        // file, then encoder and its rates. prepare is left to the first timer tick.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setAudioEncodingBitRate(128000);
        mRecorder.setAudioSamplingRate(44100);
        Log.e("DW", "recording");
    }

    @Override
    public void onPause() {
        // Leaving the screen in the middle of a recording ends it the normal way, returning result
        // 152 with the file name.
        if (bRecording) stopRecording();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (soundPool != null) soundPool.release();

        if (myTimer != null) {
            myTimer.purge();
            myTimer.cancel();
            myTimer = null;
        }
        super.onPause();
    }
}
