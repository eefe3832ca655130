/*
 * Shows a compass driven by the orientation sensor and announces headings by broadcasting text to
 * be spoken. With a point index of -1 it runs as a plain compass and names the eight main
 * directions when the heading enters their narrow windows. Otherwise it loads named view
 * directions for that point, either from XmlPullParsing's per-point lists or from a favourite
 * point's text, and vibrates and announces a view when the heading comes within 5 degrees of it.
 * CompassEditActivity changes the shared lists, and onActivityResult then rebuilds the local
 * copies and compass markers from them.
 */
package de.telnono.android.nav;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CompassActivity extends AppCompatActivity {

	/**
	 * Directions in whole degrees, kept parallel by index to arrayOfViewNames and
	 * arrayOfViewRecords. Outside favourites these are the same list objects XmlPullParsing holds,
	 * so edits made there are seen here.
	 */
	private ArrayList<Integer> arrayOfViewValues;
	private ArrayList<String> arrayOfViewNames;
	private ArrayList<String> arrayOfViewRecords;
	private boolean sensorRunning;
	private int PointIndex = 0;
	private TextView MyView;
	private MyCompassView myCompassView;
	private ArrayAdapter<String> listAdapter;
	private ListView mainListView;
	List<String> View_Desc = new ArrayList<String>();
	List<Float> View_Direction = new ArrayList<Float>();
	private ViewSwitcher switcher;
	/**
	 * Latest heading in views mode; result code 3 stores it, truncated to int, as the new view's
	 * direction.
	 */
	private double CurrentDirection = 0; ;
	private ArrayList<String> ViewList = new ArrayList<String>();
	/**
	 * Index of the view last announced, or -1 while none is. It stops a view being announced again
	 * until the heading moves more than 15 degrees away from it.
	 */
	private int LastViewIndex = -1;
	private int EditViewIndex = 0;
	private boolean mStartPlaying = true;
	int REQUEST_CODE = 1;
	private MediaPlayer   mPlayer = null;
	private String mFileName = "";
	/**
	 * Set while the edit list or an edit activity is showing; views-mode sensor updates are
	 * ignored meanwhile.
	 */
	private boolean bEdit = false;
	private boolean ViewsMode = true;
	private static SensorManager mySensorManager;
	private Sensor sensor;
	/**
	 * Direction code from the previous update (12 north, 2 northeast … 10 northwest, 0 outside
	 * every window), so each direction is spoken once on entry.
	 */
	private int MyWayStep_Ref = 0;
	private String strCurrentDir="";
	private String SoundFileName = "";
	private boolean FavViews = false;
	private static SensorManager sensorService;

	private SensorEventListener mySensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		@Override
		public void onSensorChanged(SensorEvent event) {
			String strDirection = "";
			String strInfo = "";
			int CurrentDir = 0;

			// event.values[0] is the azimuth in degrees from the orientation sensor.
			if (ViewsMode) {

				if (!bEdit) {

					int X = (int) event.values[0];
					CurrentDirection = event.values[0];

					for (int i=0;i<View_Direction.size();i++) {
						if (LastViewIndex == -1) {

							strInfo = Integer.toString(X) + " " + getString(R.string.compass_degrees);
							// Gives the smallest angular distance, 0 to 180. Example: view 350,
							// heading 352: (350-352+540)%360 = 178, 178-180 = -2, so 2 and a
							// match. Heading 3: 887%360 = 167, giving 13, so no match.
							if ((int) Math.abs((View_Direction.get(i) - CurrentDirection + 540) % 360 - 180) < 5) {
								VibrateBorder();
								say(View_Desc.get(i));
								// Favourites have no record list, so no sound is picked. Any
								// exception from the lookup is swallowed and leaves the previous
								// SoundFileName.
								try {
									if (!FavViews)
										SoundFileName = arrayOfViewRecords.get(i);
								} catch (Exception e) {

								}

								LastViewIndex = i;
								strInfo = View_Desc.get(i) + " " + strInfo;
							}

							// Runs with or without a match, so the degree readout keeps updating
							// while no view is latched.
							MyView.setText(strInfo);
						} else {
						   // Releasing at 15 degrees against the 5-degree catch keeps a heading
						   // that jitters at the edge from announcing the same view repeatedly.
						   if ((int) Math.abs((View_Direction.get(LastViewIndex) - CurrentDirection + 540) % 360 - 180) > 15) {
							   LastViewIndex = -1;
						   }
						}
					}

					myCompassView.updateDirection(event.values[0]);
				}
			} else {

				myCompassView.updateDirection(event.values[0]);

				int X = (int) event.values[0];
				// North is the only window that wraps, covering 0–4 and 356–359. Each other window
				// is the whole degrees strictly between its bounds, e.g. east is 86 to 94. Outside
				// every window CurrentDir stays 0 and strDirection stays empty.
				if ((X < 5) || (X > 355)) {strDirection = CompassActivity.this.getString(R.string.compass_north); CurrentDir = 12;}
				else {
					strDirection = "";
					// NE
					if ((X > 40) && (X < 50))  {strDirection = CompassActivity.this.getString(R.string.compass_northeast); CurrentDir = 2; }
					// E
					if ((X > 85) && (X < 95))  {strDirection = CompassActivity.this.getString(R.string.compass_east); CurrentDir = 3;}
					// SE
					if ((X > 130) && (X < 140))  {strDirection = CompassActivity.this.getString(R.string.compass_southeast); CurrentDir = 4;}
					// S
					if ((X > 175) && (X < 185))  {strDirection = CompassActivity.this.getString(R.string.compass_south); CurrentDir = 6;}
					// SW
					if ((X > 220) && (X < 230))  {strDirection = CompassActivity.this.getString(R.string.compass_southwest); CurrentDir = 7;}
					// W
					if ((X > 265) && (X < 275))  {strDirection = CompassActivity.this.getString(R.string.compass_west); CurrentDir = 9;}
					// NW
					if ((X > 310) && (X < 320))  {strDirection = CompassActivity.this.getString(R.string.compass_northwest); CurrentDir = 10;}
				}

				// Speaks only on the update where the code changes into a named window. Leaving to
				// 0 says nothing, and strCurrentDir keeps the last name for the readout.
				if (MyWayStep_Ref != CurrentDir) {

					if (strDirection.length() > 0) {
						say(strDirection);
						strCurrentDir = strDirection;
					}

				}
				MyView.setText(strCurrentDir + " " + Integer.toString(X)+ " " + getString(R.string.compass_degrees));
				MyView.setContentDescription(strCurrentDir + " " + Integer.toString(X));

				MyWayStep_Ref = CurrentDir;
			}
		} // onSensorChanged
	};

	/**
	 * Rebuilds the edit list from arrayOfViewNames with a fresh adapter each time. A null name
	 * list gives an empty list, because the exception from the size lookup is ignored.
	 */
	private void FillList()
	{
		int i;
		int Max = 0;

		ViewList.clear();

		try {
			Max = arrayOfViewNames.size();
		} catch (Exception ignored) {

		}
		for (i=0;i<Max;i++) {
			ViewList.add(arrayOfViewNames.get(i));
		}

		listAdapter = new ArrayAdapter<String>(CompassActivity.this, R.layout.simplerow, ViewList);

		mainListView.setAdapter( listAdapter );

	}

    /**
     * Opens the editor for the tapped view. A position past the known directions is sent as
     * ViewIndex 999, which the editor treats as a new view. Nothing opens for a tracked point.
     */
    private void StartViewEditActivity(int View_Index)
	{
		Intent intentAction;

		if (!XmlPullParsing.bTrackedPoint) {

			intentAction = new Intent(CompassActivity.this, CompassEditActivity.class);

			if (View_Index < View_Direction.size()) {
				EditViewIndex = View_Index;
				intentAction.putExtra("PointIndex", PointIndex);
				intentAction.putExtra("ViewIndex", View_Index);
				startActivityForResult(intentAction, REQUEST_CODE);
			} else {
				intentAction.putExtra("PointIndex", PointIndex);
				intentAction.putExtra("ViewIndex", 999); // New View
				startActivityForResult(intentAction, REQUEST_CODE);
			}
		}
	}

	/**
	 * Copies names and directions again from the shared lists after an edit and redraws the
	 * markers. LastViewIndex is reset so an index from before a deletion is never used against
	 * shorter lists.
	 */
	private void UpdateCompassData()
	{
		int i;

		LastViewIndex = -1;

		int Max = arrayOfViewNames.size();

		View_Desc.clear();
		View_Direction.clear();

		for (i=0;i<arrayOfViewNames.size();i++) {
			View_Desc.add(arrayOfViewNames.get(i));
			View_Direction.add(arrayOfViewValues.get(i).floatValue());
		}

		myCompassView.ClearViewPoint();
		for (i=0;i<View_Direction.size();i++) {
			myCompassView.AddViewPoint(View_Direction.get(i));
		}
	}

	/**
	 * Result codes come from CompassEditActivity: -1 after a save or record delete, 2 after a view
	 * delete, 3 after a new view was saved. Any other code, such as 0 when nothing changed, only
	 * ends editing.
	 */
	@Override
	protected void
	onActivityResult(    int requestCode,

						 int resultCode,

						 Intent data
	)
	{
		// Cleared for every result, so the sensor drives announcements again.
		bEdit = false;

		if (resultCode == -1 && requestCode == REQUEST_CODE) {
			UpdateCompassData();
		}

		if (resultCode == 2 && requestCode == REQUEST_CODE) {
			UpdateCompassData();
		}

		if (resultCode == 3 && requestCode == REQUEST_CODE) {
			// The editor appends only the name and record; adding the heading here keeps the three
			// lists the same length.
			arrayOfViewValues.add(((int)CurrentDirection));
			UpdateCompassData();
		}
	}

    /**
     * A tap on the compass plays or stops the sound of the last latched view, taken from the data
     * path with a .3gp extension.
     */
    public void onClick(View view)
	{
		switch (view.getId()) {

			case R.id.mycompassview:

				if (SoundFileName.length() > 0) {
					mFileName = XmlPullParsing.GetDataPath() + "/" + SoundFileName + ".3gp";
					onPlay(mStartPlaying);
					mStartPlaying = !mStartPlaying;
				}

				break;
		}
	}

	private void onPlay(boolean start) {
		if (start) {
			startPlaying();
		} else {
			stopPlaying();
		}
	}

	private void VibrateBorder()
	{
		Vibrator myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Vibrates for 100 milliseconds.
		myVib.vibrate(100);
	}

	  // Broadcast message to be spoken
	private void say(String Text)
	{
		// The intent carries the text, a result value of 40 and an empty dialog message.
		Intent intent = new Intent(DataIntentService.NOTIFICATION);

		intent.putExtra(DataIntentService.RESULT_MESSAGE, Text);
		intent.putExtra(DataIntentService.RESULT, 40);
		intent.putExtra("dialogmessage", "");
		sendBroadcast(intent);
	}

	/**
	 * An IOException is ignored and leaves the player unstarted; the next tap's stopPlaying still
	 * releases it.
	 */
	private void startPlaying() {
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
		}
	}

	private void stopPlaying() {
		mPlayer.release();
		mPlayer = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compass);

		MyView = (TextView) findViewById(R.id.InfoField);
		myCompassView = (MyCompassView) findViewById(R.id.mycompassview);

		switcher = (ViewSwitcher)CompassActivity.this.findViewById(R.id.profileSwitcher_Compass);

		Bundle parameters = getIntent().getExtras();
		// Without extras, the activity returns before any sensor is registered.
		if ( parameters == null){  return;  }

		PointIndex = parameters.getInt("Point_Index");
		if (PointIndex == -1 ) {
			ViewsMode = false;
		} else {
			ViewsMode = true;
		}

		if (parameters.containsKey("DataFile")) {
			String Filename = parameters.getString("DataFile","");
			// A data file name containing "fav" switches to favourite points, whose views come
			// from text and cannot be edited from the menu.
			if (Filename.contains("fav")) {
				FavViews = true;
			}
		}


		if (ViewsMode)  {
			this.setTitle(getString(R.string.compass_views));

			MyView.setText("");
			MyView.setTextSize(30);
			myCompassView.SetShowValue(false);

			if (!FavViews) {
				if	(XmlPullParsing.bTrackedPoint)  {

					arrayOfViewNames = XmlPullParsing.arrayOfViewNamesTrackedPoint;
					arrayOfViewValues = XmlPullParsing.arrayOfViewValuesTrackedPoint;
					arrayOfViewRecords = XmlPullParsing.arrayOfViewRecordsTrackedPoint;

				} else {

					arrayOfViewNames = XmlPullParsing.arrayOfViewNames.get(PointIndex);
					arrayOfViewValues = XmlPullParsing.arrayOfViewValues.get(PointIndex);
					arrayOfViewRecords = XmlPullParsing.arrayOfViewRecords.get(PointIndex);

				}

				int Max = 0;
				try {
					Max = arrayOfViewNames.size();
				} catch (Exception ignored) {

				}

				for (int i=0;i<Max;i++) {
				   View_Desc.add(arrayOfViewNames.get(i));
				   View_Direction.add(arrayOfViewValues.get(i).floatValue());
			  }
			} else {
				// The favourite's Views text holds one view per line, with fields split by ";".
				// Example: "a;Hill;90;" splits into four fields, so the loop sees indexes 0 to 2
				// and takes the name Hill and the value 90. Empty lines are skipped.
				String[] strDirList = XmlPullParsing.Fav_Points.get(PointIndex).Views.split("\n", -1);

				for (String Dir_Line: strDirList) {

					if (Dir_Line.length() > 0) {

						String[] strDirParms;

						String strName = "";
						int Value = 0;

						// Field 1 - view name; field 2 - direction in degrees
						strDirParms = Dir_Line.split(";", -1);
						for (int i = 0; i < strDirParms.length - 1; i++) {
							switch (i) {
								case 1:
									strName = strDirParms[i];
									break;
								case 2:
									Value = Integer.parseInt(strDirParms[i]);
									break;
							}
						}

						View_Desc.add(strName);
						View_Direction.add((float)Value);
					}
				}
			}

			mainListView = (ListView) findViewById( R.id.mainListView );

			mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view,
										int position, long id) {

					// Returns from the list to the compass before the editor opens; bEdit stays
					// set until onActivityResult.
					switcher.showPrevious();

					StartViewEditActivity(position);
				}
			});

			for (float fView_Direction:View_Direction) {myCompassView.AddViewPoint(fView_Direction);}

		} else {
			this.setTitle(getString(R.string.compass_compass));

			MyView.setText("");
			MyView.setTextSize(30);
			myCompassView.SetShowValue(false);
		}

		// Get a reference to a SensorManager
		sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);

		// Get a sensor from the sensor manager to detect the orientation in 3D space
		sensor = sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		// Make sure we have a ORIENTATION sensor on this device
		if (sensor != null) {
			// Registering is what starts onSensorChanged; without the sensor the activity closes.
			sensorService.registerListener(mySensorEventListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
			sensorRunning = true;

		}
		else {
			Toast.makeText(this, "ORIENTATION Sensor not found",
					Toast.LENGTH_LONG).show();
			sensorRunning = false;
			finish();
		}
		// Used by onDestroy to unregister the listener; it is the same system service as
		// sensorService.
		mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (ViewsMode) {
			if (!FavViews) {
				// Edit (id 0) appears only when there are views, and New (id 1) comes with it.
				// Favourites and the plain compass get no items.
				if (View_Direction.size() > 0) menu.add(0, 0, 0, getString(R.string.view_menu_edit));
				menu.add(0, 1, 0, getString(R.string.compass_new));
			}
		}
		return true;
	}

	protected void onDestroy() {
		super.onDestroy();

		// Unregisters only when registration happened.
		if( sensorRunning )
			mySensorManager.unregisterListener(mySensorEventListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intentAction;

		switch (item.getItemId()) {

			case 0:
				// Set before the list is shown, so sensor updates cannot announce views while the
				// user picks one.
				bEdit = true;

				FillList();
				switcher.showNext();

				break;
			case 1:
				// Same as opening a new view through StartViewEditActivity: ViewIndex 999, and
				// nothing for a tracked point.
				if (!XmlPullParsing.bTrackedPoint) {
					intentAction = new Intent(CompassActivity.this, CompassEditActivity.class);
					intentAction.putExtra("PointIndex", PointIndex);
					intentAction.putExtra("ViewIndex", 999);
					startActivityForResult(intentAction, REQUEST_CODE);
				}

				break;

		}
		return false;

	}
}
