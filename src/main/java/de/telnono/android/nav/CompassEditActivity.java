/*
 * Edits one view of a point directly in XmlPullParsing's per-point lists of names, values and
 * records. Saving renames an entry or appends a new one, deleting removes it from all three lists,
 * and the record buttons capture a 3GP voice note named after the point and the view's degrees.
 * The extras PointIndex and ViewIndex select the view, and 999 means a new one. finish reports
 * what happened through the result code: 3 for a new view saved, -1 for a change, 2 for a delete
 * and 0 for nothing. Each change sets XmlPullParsing.Dirty.
 */
package de.telnono.android.nav;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CompassEditActivity extends AppCompatActivity {

	private String ViewName = "";
	private int ViewValue = 0;
	private boolean bNewView = false;
	private EditText EditViewName;
	private Button Button_DeleteView;
	private Button Button_SaveView;
	private Button Button_Play;
	private Button Button_Record;
	private Button Button_RecordDelete;
	/**
	 * Stays 0 unless a button changes it; CompassActivity ignores 0.
	 */
	private int RetVal = 0;
	private SoundPool soundPool;
	private String NewSoundFileName = "";
	private int soundID_dir0;
	private String mFileName = "";
	private boolean mStartRecording = true;
	private boolean mStartPlaying = true;
	/**
	 * File name of the view's recording, without path or extension; empty when the view has none.
	 */
	private String PointRecord = "";
	private MediaRecorder mRecorder = null;
	private MediaPlayer   mPlayer = null;
	private int PointIndex = 0;
	private int ViewIndex = 0;
	/**
	 * Up to four decimals, e.g. 14.42134 gives "14.4213" and 90 gives "90".
	 */
	private static final NumberFormat nf = new DecimalFormat("##.####");
	/**
	 * Set once the sound pool finishes loading; PlaySound is silent before then.
	 */
	boolean loaded = false;

	private void PlaySound(int SoundID) {

		AudioManager mgr = (AudioManager)getSystemService(AUDIO_SERVICE);
		// The volume is the music stream's share of its maximum, e.g. 5 of 15 gives about 0.33 for
		// both channels.
		float volume = (float)mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (loaded)	{
			soundPool.play(SoundID, volume, volume, 1, 0, 1.0f);
		}
	}

	private void onPlay(boolean start) {
		if (start) {
			startPlaying();
		} else {
			stopPlaying();
		}
	}

	private void onRecord(boolean start) {
		if (start) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	private void startPlaying() {
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
		}
	}
	/**
	 * Source and format must be set before the encoder, and all before prepare. If prepare fails,
	 * a toast is shown and recording never starts, but mRecorder stays set.
	 */
	private void startRecording() {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Common.toastMessage(e.getLocalizedMessage());
			return;
		}

		mRecorder.start();
	}

	private void stopPlaying() {
		mPlayer.release();
		mPlayer = null;
	}

	private void stopRecording() {
		try {
			// stop throws when nothing valid was recorded; catching it lets the recorder still be
			// released.
			mRecorder.stop();
		} catch (RuntimeException e) {
			Common.toastMessage(e.getLocalizedMessage());
		}
        mRecorder.release();
        mRecorder = null;

		// A record name now exists, so play and delete become available.
		Button_Play.setEnabled(true);
		Button_RecordDelete.setEnabled(true);
	}

	/**
	 * Every exit path, back included, goes through here, so the result is always set. An abandoned
	 * new view has its recording deleted; save clears bNewView, so a saved new view keeps its
	 * file.
	 */
	@Override
    public void finish() {

		if ((bNewView) && (PointRecord.length() > 0)) {
			mFileName = XmlPullParsing.GetDataPath() + "/" + PointRecord + ".3gp";
			File file = new File(mFileName);
			if (file.exists()) file.delete();
		}

		Intent intent = new Intent ();
		intent.putExtra("View_Name", ((EditText)findViewById(R.id.editText_EditViewName)).getText().toString());
		intent.putExtra("View_Value", ViewValue);
		intent.putExtra("View_Record", PointRecord);

		this.setResult(RetVal, intent);
		super.finish();
	}


    public void onClick(View view) {

		switch (view.getId()) {

			case R.id.button_EditViewSave:

				 // A new view gets its name and record appended but no value; the caller appends
				 // the heading on result 3.
				 if (bNewView) {
					 RetVal = 3;
					 XmlPullParsing.arrayOfViewNames.get(PointIndex).add(((EditText)findViewById(R.id.editText_EditViewName)).getText().toString());
					 XmlPullParsing.arrayOfViewRecords.get(PointIndex).add(PointRecord);
					 bNewView = false;
				 } else {
					 RetVal = -1;
					 XmlPullParsing.arrayOfViewNames.get(PointIndex).set(ViewIndex,((EditText)findViewById(R.id.editText_EditViewName)).getText().toString());
					 XmlPullParsing.arrayOfViewRecords.get(PointIndex).set(ViewIndex, PointRecord);
				 }

				XmlPullParsing.Dirty = true;

  				 finish();

				break;

			case R.id.button_EditViewPlay:

				// Playback is handed to TextInfo with type 12 instead of a local player.
				if (PointRecord.length() > 0) {

					mFileName = XmlPullParsing.GetDataPath() + "/" + PointRecord + ".3gp";

					Intent intent = new Intent(CompassEditActivity.this, TextInfo.class);
					intent.putExtra("Data", mFileName);
					intent.putExtra("Type", 12);
					intent.putExtra("Title", getString(R.string.openroute_record) );
					startActivity(intent);
				}

				break;


			case R.id.button_EditViewRecord:

				XmlPullParsing.Dirty = true;

				PlaySound(soundID_dir0);

				// The name is built from the point's coordinates and the view's degrees, e.g.
				// "v.50.0877_14.4213_90". A new view has degrees 0 here, so it takes the first
				// number from 0 up that no saved view of the point uses.
				NewSoundFileName = "v." + nf.format(XmlPullParsing.Point_Lat.get(PointIndex)) + "_" + nf.format(XmlPullParsing.Point_Lng.get(PointIndex));
				// An existing view reuses its own degrees without checking, so recording again
				// replaces its file under the same name.
				int n = ViewValue;
				if (bNewView) while (XmlPullParsing.arrayOfViewRecords.get(PointIndex).contains(NewSoundFileName + "_" + nf.format(n))) n++;
				NewSoundFileName = NewSoundFileName + "_" + nf.format(n);
				mFileName = XmlPullParsing.GetDataPath() + "/" + NewSoundFileName + ".3gp";

				PointRecord = NewSoundFileName;

				onRecord(mStartRecording);
				// The button text shows the next action, and then the toggle flips.
				if (mStartRecording) Button_Record.setText("Stop recording");
				else Button_Record.setText("Start recording");
				mStartRecording = !mStartRecording;

				break;

			case R.id.button_EditViewRecordDelete:
				XmlPullParsing.Dirty = true;

				// Result -1 makes the caller rebuild. For a new view PointRecord is now empty, so
				// finish deletes nothing.
				XmlPullParsing.DeleteRecord(PointRecord);
				PointRecord = "";
				if (!bNewView) XmlPullParsing.arrayOfViewRecords.get(PointIndex).set(ViewIndex, "");
				RetVal = -1;
				finish();
				break;

			case R.id.button_EditViewDelete:

					// A new view is not in the lists yet, so there is nothing to remove
					if (!bNewView) {

						RetVal = 2;
						XmlPullParsing.arrayOfViewNames.get(PointIndex).remove(ViewIndex);
						XmlPullParsing.arrayOfViewValues.get(PointIndex).remove(ViewIndex);

						// The record name is read at ViewIndex before that entry is removed from
						// the records list.
						XmlPullParsing.DeleteRecord(XmlPullParsing.arrayOfViewRecords.get(PointIndex).get(ViewIndex));
						XmlPullParsing.arrayOfViewRecords.get(PointIndex).remove(ViewIndex);

					}

					XmlPullParsing.Dirty = true;
					finish();

				break;

		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass_edit);
        this.setTitle(getString(R.string.compassedit_viewedit));

		Button_DeleteView = (Button)CompassEditActivity.this.findViewById(R.id.button_EditViewDelete);
		Button_SaveView= (Button)CompassEditActivity.this.findViewById(R.id.button_EditViewSave);
        Button_Play = (Button)CompassEditActivity.this.findViewById(R.id.button_EditViewPlay);
        Button_Record = (Button)CompassEditActivity.this.findViewById(R.id.button_EditViewRecord);
        Button_RecordDelete = (Button)CompassEditActivity.this.findViewById(R.id.button_EditViewRecordDelete);

        EditViewName = (EditText)findViewById(R.id.editText_EditViewName);
        EditViewName.setTextSize(Settings.TextSize);

		Bundle parameters = getIntent().getExtras();
		if ( parameters == null){  return;  }

		PointIndex = parameters.getInt("PointIndex");
		ViewIndex = parameters.getInt("ViewIndex");

		if (ViewIndex == 999) {
			bNewView = true;
			// A new view's default name counts the existing views, e.g. three views gives the
			// number 4.
			ViewName = CompassEditActivity.this.getString(R.string.compassedit_view) + " " + Integer.toString(XmlPullParsing.arrayOfViewNames.get(PointIndex).size()+1);
		} else {
			bNewView = false;
			ViewName = XmlPullParsing.arrayOfViewNames.get(PointIndex).get(ViewIndex).toString();
			ViewValue = XmlPullParsing.arrayOfViewValues.get(PointIndex).get(ViewIndex);
			PointRecord = XmlPullParsing.arrayOfViewRecords.get(PointIndex).get(ViewIndex).toString();
		}

		((EditText)findViewById(R.id.editText_EditViewName)).setText(ViewName);
		// Play and record-delete are only enabled when a recording exists.
		Button_Play.setEnabled(PointRecord.length() > 0);
		Button_RecordDelete.setEnabled(PointRecord.length() > 0);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Allows up to 10 streams; loading is asynchronous, hence the listener.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
									   int status) {
				loaded = true;
			}
		});
		soundID_dir0 = soundPool.load(this, R.raw.dir0, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_compass_edit, menu);
        return true;
    }


	@Override
	public void onPause() {
		super.onPause();
		// Releases the recorder without stopping it and resets the toggle, so the next tap starts
		// a new recording.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
			mStartRecording = true;
			Button_Record.setText("Start recording");
		}

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

}
