/*
 * Lets the user view, create and edit one route point or one favorite, taking the point index, the
 * device position and a favorites flag from the launching intent. The data lives in the shared
 * lists and favorites held by XmlPullParsing; the name and description boxes are compared with the
 * loaded PointName and PointDesc to decide whether there are unsaved changes. Saving, deleting,
 * recording audio, moving the point, reversing the route and fetching an address each go through a
 * menu item, a button or a confirmation dialog. Horizontal swipes step through existing route
 * points. Closing always goes through finish(), which sets the result for the caller.
 */
package de.telnono.android.nav;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PointEditActivity extends AppCompatActivity  {

	private	Button					ButtonOK;
	private ImageButton				Button_Play;
	private ImageButton				Button_Record;
	private ImageButton				Button_Views;
	private EditText				textline;
	private EditText				textline_desc;
	/**
	 * Formats coordinates for recording file names with at most four decimals, so 50.123456
	 * becomes "50.1235" and 14.4 stays "14.4".
	 */
	private static final NumberFormat nf = new DecimalFormat("##.####");
	private Menu 			menu;

	SharedPreferences 		preferences;

	/**
	 * Holds a value for the result code, but finish() always overwrites it with 50 before
	 * setResult, so earlier values never reach the caller.
	 */
	private int				RetVal			= 0;
	/**
	 * Stored position of the point being edited; for a new point onCreate copies the device
	 * position into it.
	 */
	private double			PointLat		= 0.0;
	private double			PointLng		= 0.0;
	/**
	 * Device position passed in by the caller; a new point is saved at this position, and the
	 * location picker can replace it.
	 */
	private double			PointLatCurrent	= 0.0;
	private double			PointLngCurrent	= 0.0;
	/**
	 * Base name of the recording file, without folder or the .3gp extension; an empty string means
	 * the point has no recording.
	 */
	private String			PointRecord		= "";
	private String			NewSoundFileName = "";
	private String			PointName		= "";
	private String			PointDesc		= "";
	private String			PointMedia		= "";
	private String			mFileName 		= "";
	/**
	 * True while the point exists only in this screen; SavePoint clears it once the point has been
	 * added to the list.
	 */
	private boolean			bNewPoint		= false;
	/**
	 * Index into Point_Titles, or into Fav_Points when Favs is set; an index at or past the end of
	 * Point_Titles marks a new point.
	 */
	private int				PointIndex		= -1;
	int 					REQUEST_CODE 	= 1;
	boolean 				loaded 			= false;
	private String			PtAddress		= "";
	/**
	 * Set when name, description, position, address or recording differ from what was loaded, so
	 * leaving the screen or moving to another point asks whether to save first.
	 */
	private boolean			bChange			= false;
	/**
	 * Set by the back key so that a save or a discard in CheckChange also closes the screen.
	 */
	private boolean			bFinishOnSave 	= false;
	/**
	 * Position where a new point is inserted; -1 means the point is appended at the end.
	 */
	private int				InsIndex		= -1;

	private int				maxPointercount		= 0;
	private int				previousPointercount   	= 0;
	/**
	 * Collects gesture tokens such as "ad.1", "pu.2" and "au.1" between a first touch and the
	 * final lift, so dispatchTouchEvent can tell a one-finger gesture from a multi-finger one.
	 */
	private String			sMultiTouch   	= "";
	private float 			eventX1 	  	= 0;
	private float 			eventY1       	= 0;
	/**
	 * Makes finish() add the SaveData extra after a new point has been added to the list.
	 */
	private boolean			bDataSave 		= false;
	private boolean			Favs 			= false;
	/**
	 * Folder for recordings, chosen by Common.GetAudioPath for either favorites or route points.
	 */
	private	String			RecordFolder 	= "";
	/**
	 * Full path of a recording made in this session; the file is deleted if the user declines to
	 * save changes.
	 */
	private	String			NewRecordFile 	= "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.e("DW", "PointEditActivity.onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_message);

		setTitle( getString(R.string.editpoint_title) );

		Button_Play = (ImageButton)findViewById(R.id.imageButton_Play);
		Button_Views = (ImageButton)findViewById(R.id.imageButton_View);
		Button_Record = (ImageButton)findViewById(R.id.imageButton_Record);
		Button_Record.setContentDescription(this.getString(R.string.compassedit_layout_record) + " " + this.getString(R.string.newpoint_with_audiostop));
		textline = (EditText) findViewById(R.id.editText_Point);

		textline_desc = (EditText) findViewById(R.id.editText_PointDes);
		textline.setHint(getString(R.string.editpoint_name));
		textline_desc.setHint( getString(R.string.editpoint_description) );

		textline.setTextSize(Settings.TextSize);
		textline_desc.setTextSize(Settings.TextSize);
		final TextView txtDisplayID = (TextView) findViewById(R.id.txtDisplayID);
		final TextView txtDisplayDesc = (TextView) findViewById(R.id.txtDisplayDesc);
		txtDisplayID.setTextSize(Settings.TextSize);
		txtDisplayDesc.setTextSize(Settings.TextSize);

		ButtonOK = (Button) findViewById(R.id.buttonNewPointOK);
		ButtonOK.setTextSize(Settings.TextSize);

		Bundle extras = getIntent().getExtras();
		// Without extras the screen stays on its defaults: PointIndex -1, not a favorite and not a
		// new point.
		if(extras == null) return;

		Favs			= extras.containsKey("fav");
		PointLatCurrent	= extras.getDouble("Point_Lat");
		PointLngCurrent	= extras.getDouble("Point_Lng");
		PointIndex		= extras.getInt("Point_Index");
		RecordFolder    = Common.GetAudioPath(Favs);

		if (Favs==true){                                                  //   Favorite
			UpdateFieldsFav();
		} else {                                                                    //  Normal Point (not Favorites)
			// With 5 points, any index of 5 or more opens a new point, named with the next number,
			// here 6.
			if (PointIndex >= XmlPullParsing.Point_Titles.size()) {                   //  New Point
				setTitle(this.getString(R.string.editpoint_newpoint));
				bNewPoint = true;
				PointName = this.getString(R.string.editpoint_newpoint) + " " + String.valueOf(XmlPullParsing.Point_Titles.size() + 1);
				PointRecord = "";
				PointLat = PointLatCurrent;
				PointLng = PointLngCurrent;
				// The caller may pass an insertion position; without it the new point is appended.
				if (extras.containsKey("InsIndex")) {
					InsIndex = extras.getInt("InsIndex");
				}
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			} else {
				//   Update Fields
				UpdateFields();                                                       //   Editace Bodu
			}
		}
		textline.setText(PointName);
		textline_desc.setText(PointDesc);

		UpdateStatus();

		// Play and Views stay hidden for a new point because there is no stored point to play or
		// view yet.
		if (bNewPoint) {
			setTitle(this.getString(R.string.editpoint_newpoint));
			bChange = true;
			textline.selectAll();
			Button_Play.setVisibility(View.INVISIBLE);
			Button_Views.setVisibility(View.INVISIBLE);
			// A shake may ask for the new point with its recording started.
			if (extras.getBoolean("Record")) MakeRecord();
		} else {
			// Existing points are saved through the menu or the change prompt, so the OK button is
			// only shown for new points.
			ButtonOK.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu Menu) {

		super.onCreateOptionsMenu(Menu);
		this.menu		= Menu;
		// The item ids added here are the case labels handled in onOptionsItemSelected.
		if (Favs==false) {
			if (!bNewPoint) {
				menu.add(0, 2, 0, this.getString(R.string.editpoint_menu_savepoint));
				menu.add(0, 0, 0, this.getString(R.string.editpoint_menu_delpoint));
				menu.add(0, 1, 0, this.getString(R.string.editpoint_menu_delrec));
				menu.add(0, 4, 0, this.getString(R.string.editpoint_menu_address));
				menu.add(0, 5, 0, this.getString(R.string.editpoint_location));
				menu.add(0, 8, 0, this.getString(R.string.editpoint_menu_file));
				// Reordering and route reversal are offered only when the route comes neither from
				// a database nor from map tiles.
				if (!XmlPullParsing.IsDatabase  &&  !Settings.MapTiles) {
					menu.add(0, 6, 0, this.getString(R.string.editpoint_menu_movedown));
					menu.add(0, 7, 0, this.getString(R.string.editpoint_menu_moveup));
					menu.add(0, 10, 0, this.getString(R.string.route_reverse));
				}
			} else {
				menu.add(0, 4, 0, this.getString(R.string.editpoint_menu_address));
				menu.add(0, 5, 0, this.getString(R.string.editpoint_location));
			}
		} else {
			menu.add(0, 5, 0, this.getString(R.string.editpoint_location));
		}
		Settings.PrepareMenu(Menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Asks for confirmation first; on Yes the point is removed from the shared list and the
		// screen closes.
		case 0:		//	DeletePoint
			{
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_yes_no);
				TextView TV = (TextView) dialog.findViewById(R.id.text);
				TV.setTextSize(Settings.TextSize);
				TV.setText(this.getString(R.string.editpoint_delpointquery).replace("%1", XmlPullParsing.Point_Titles.get(PointIndex)));

				Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonYes);
				dialogButtonOK.setTextSize(Settings.TextSize);
				dialogButtonOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!bNewPoint) {
							RetVal = 0;
						}
						XmlPullParsing.DeletePoint(PointIndex); 
						PointEditActivity.this.finish();
					}
				});
				Button dialogButtonNo = (Button) dialog.findViewById(R.id.dialogButtonNo);
				dialogButtonNo.setTextSize(Settings.TextSize);
				dialogButtonNo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			break;

		case 1:		//	Delete audio record
			// Offers removal only when the point has a recording; Yes clears the stored record
			// name and closes the screen.
			if (PointRecord.length() > 0) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_yes_no);
			TextView TV = (TextView) dialog.findViewById(R.id.text);
			TV.setTextSize(Settings.TextSize);
			TV.setText(this.getString(R.string.editpoint_delrecquery) + "\n" + XmlPullParsing.Point_Titles.get(PointIndex));

			Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonYes);
			dialogButtonOK.setTextSize(Settings.TextSize);
			dialogButtonOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					XmlPullParsing.SetRecord(PointIndex, ""); 
					RetVal		= -1;
					PointEditActivity.this.finish();
				}
			});
			Button dialogButtonNo = (Button) dialog.findViewById(R.id.dialogButtonNo);
			dialogButtonNo.setTextSize(Settings.TextSize);
			dialogButtonNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			} else {
				Common.toastMessage(PointEditActivity.this.getString(R.string.editpoint_norec));	
				}
				break;

		case 2:			//	Save point
			SavePoint();
			break;

		case 4:			//	Get address for current location
			GetAddress_Async();
			break;

		// Opens the location picker with the device position for a new point or the stored
		// position otherwise; onActivityResult reads the chosen position under result code 9.
		case 5:			//	Position
			{
				Intent intent = new Intent(this, PointLocationActivity.class);
				intent.putExtra("Mode", 1);
				if (bNewPoint) {
					intent.putExtra("Lat", Double.toString(PointLatCurrent));
					intent.putExtra("Lng", Double.toString(PointLngCurrent));
				} else {
					intent.putExtra("Lat", Double.toString(PointLat));
					intent.putExtra("Lng", Double.toString(PointLng));
				}
				startActivityForResult(intent, 1);					//   wait for return.... to check for GPS pos.
				break;
			}

		case 6:			//	Move down
			{
				// Move returns the point's new index, which is then used to reload name,
				// description and the other fields from the shared lists.
				int TargetIndex = PointIndex + 1;
				PointIndex = XmlPullParsing.Move(PointIndex, TargetIndex);
				PointName = XmlPullParsing.Point_Titles.get(PointIndex);
				PointDesc = XmlPullParsing.Point_Desc.get(PointIndex);
				UpdateFields();
				textline.setText(PointName); 
				textline_desc.setText(PointDesc);
			}
			break;

		case 7:			//	Move up
			{
				int TargetIndex = PointIndex - 1;
				PointIndex = XmlPullParsing.Move(PointIndex, TargetIndex);
				PointName = XmlPullParsing.Point_Titles.get(PointIndex);
				PointDesc = XmlPullParsing.Point_Desc.get(PointIndex);
				UpdateFields();
				textline.setText(PointName); 
				textline_desc.setText(PointDesc);
			}
			break;

		case 8:			//	Edit media file
			{
				// Edits the point's media file in NewRouteActivity; onActivityResult takes the new
				// file name from result code 8.
				Intent intent = new Intent(this, NewRouteActivity.class);
				intent.putExtra("Mode", 3);
				intent.putExtra("File", PointMedia);         
				startActivityForResult(intent, 1);					//   wait for return.... to check for media
				break;
			}

		case 10:			//	Reverse route
			{
				// Pending changes must be answered through the save prompt before the route can be
				// reversed; reversing then closes the screen.
				CheckFields();			//   check for changes in a point name
				if (bChange) {
					CheckChange();
				} else {
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_yes_no);
					TextView TV = (TextView) dialog.findViewById(R.id.text);
					TV.setTextSize(Settings.TextSize);
					TV.setText(this.getString(R.string.route_reverse) + "?");

					Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonYes);
					dialogButtonOK.setTextSize(Settings.TextSize);
					dialogButtonOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							XmlPullParsing.ReverseRoute();
							PointEditActivity.this.finish();
						}
					});
					Button dialogButtonNo = (Button) dialog.findViewById(R.id.dialogButtonNo);
					dialogButtonNo.setTextSize(Settings.TextSize);
					dialogButtonNo.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
			break;
		}
		// Returns false for every item, including the handled ones.
		return false;
	}

	 @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
		// Position 2 depends on the order in which onCreateOptionsMenu adds items: the third item
		// added for an existing point is delete-record, which is shown only when the point has a
		// recording.
		if (!Favs) {
			if (!bNewPoint) {
				menu.getItem(2).setVisible(PointRecord.length()>0);
			}
		}
        return true;
     }

	@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			float X = ev.getX();
			float Y = ev.getY();
			// Swipe handling applies only to existing route points, not to new points or
			// favorites.
			if (!bNewPoint  &&  !Favs){          // existing point
				final int pointerCount = ev.getPointerCount();
				String compare1, compare2;
				int action = ev.getAction();
				int actionCode = action & MotionEvent.ACTION_MASK;
				if(maxPointercount < previousPointercount) {
					maxPointercount = pointerCount;
				}
				previousPointercount = pointerCount;
				if(actionCode == MotionEvent.ACTION_POINTER_UP) {                    //              detect lifting of second+ finger and its count
					sMultiTouch = sMultiTouch + "pu." + Integer.toString(pointerCount);
				}
				if(actionCode == MotionEvent.ACTION_DOWN) {                          //              detect single touch on screen
					sMultiTouch = sMultiTouch + "ad." + Integer.toString(pointerCount);
					eventX1 = X;
					eventY1 = Y;
				}
				if(actionCode == MotionEvent.ACTION_UP) {                    //              detect lifting of single touch on screen
					sMultiTouch = sMultiTouch + "au." + Integer.toString(pointerCount);
					float deltaX = Math.abs(X - eventX1);
					float deltaY = Math.abs(Y - eventY1);
					//  Control heigth
					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					int bottom = size.y - Button_Play.getHeight();
					// Touches that end on the bottom strip, one Play button height tall, are
					// ignored so that button presses do not count as swipes.
					boolean btn_area = Y < bottom;
					compare1 = "ad."+Integer.toString(1);
					compare2 = "au."+Integer.toString(1);
					// A plain one-finger gesture gives "ad.1au.1"; two fingers give something like
					// "ad.1pu.2au.1", which does not match, so no point change happens.
					if (btn_area && sMultiTouch.contains(compare1+compare2)) {			//  single touch above the buttons
						maxPointercount = 0;
						// Horizontal swipe detected - change of point
						if (deltaX > deltaY && deltaX > 30) {
							if (X > eventX1) {
								GotoNextPoint(-1);
							}
							else { GotoNextPoint(1); }
						}
					}
					// The tokens are cleared on every final lift, so each gesture is judged on its
					// own.
					maxPointercount = 0;
					previousPointercount = 0;
					sMultiTouch = "";
				}
			}
			return super.dispatchTouchEvent(ev);
		}
	
	 @Override
	 public void finish() {
		 // A new point that is still unsaved loses its recording file here; after SavePoint,
		 // bNewPoint is false and the file is kept.
		 if (bNewPoint) if (PointRecord.length()>0){
			 mFileName = XmlPullParsing.GetDataPath() + "/" + PointRecord + ".3gp";
			 File recfile = new File(mFileName);
			 if (recfile.exists()) {
				 recfile.delete();
			 }                                                                          // remove unnecessary record
		 }
	     Intent returnIntent	= new Intent();
	     RetVal = 50;
		 if (bDataSave) {
		 	returnIntent.putExtra("SaveData", true);
		 }
		 // Sets the shared refresh flag so that route lists are rebuilt after any edit.
		 XmlPullParsing.RefreshRoutes = true;
	     setResult(RetVal, returnIntent);     
	     super.finish();
	 }

	 @Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent)
		{
			Log.e("PtEdit", "----- ret -----" + Integer.toString(resultCode));
			super.onActivityResult(requestCode, resultCode, intent);
			// The branch is picked by the result code the child activity returns, not by the
			// request code, because every child is started with request code 1.
			switch (resultCode) {
		case 8:			//	OK from editFile
			if(intent.hasExtra("File")) {
				PointMedia = intent.getExtras().getString("File");     //   get file from NewRouteActivity
			}
			break;

		case 9:			//	OK from Location
			if(intent.hasExtra("Lat")) {
				double NewPointLat = Double.parseDouble(intent.getExtras().getString("Lat"));
				double NewPointLng	= Double.parseDouble(intent.getExtras().getString("Lng"));	
				// A new point's chosen position replaces the device position, because SavePoint
				// stores PointLatCurrent and PointLngCurrent for new points.
				if (bNewPoint) { //   new Point
					if (NewPointLat != PointLatCurrent  ||  NewPointLng != PointLngCurrent) {
						PointLatCurrent	= NewPointLat;
						PointLngCurrent	= NewPointLng;
						bChange = true;
					}
				} else		//   edit point
					if (NewPointLat != PointLat  ||  NewPointLng != PointLng) { 
						PointLat	= NewPointLat;
						PointLng	= NewPointLng;
						bChange = true;
				}
			}
			break;
			
		// Result code 6 closes this screen when the child activity sent a Sel extra; the selected
		// value itself is not used.
		case 6:				//  goto next Point
			if(intent.hasExtra("Sel")) {                             
			 	Bundle ms = intent.getExtras();
				ms.getInt("Sel");
				finish();
			} 
			break;
			}		
		// Refreshes the title and buttons after any result, for example to show Play once a
		// recording exists.
		UpdateStatus();
		}

	@Override 
		public void onPause() 
		{
			super.onPause();
		}

	public void onClick(View v) {     
		switch (v.getId()) {
		// If SavePoint refuses a new point without a position, finish still runs, and because
		// bNewPoint is still true it deletes any recording.
		case R.id.buttonNewPointOK:
			SavePoint();
			finish();
			break;

		case R.id.imageButton_Play:		//   Play record
			if (PointRecord.length() > 0) {
				// Plays through TextInfo with type 12, using the recording folder chosen for this
				// point type.
				mFileName = RecordFolder + "/" + PointRecord + ".3gp";
				if (mFileName.length()>0) {
					Intent intent = new Intent(this, TextInfo.class);
					intent.putExtra("Data", mFileName);
					intent.putExtra("Type", 12);
					intent.putExtra("Title", "");
					startActivity(intent);
				}
			}
			break;

		case R.id.imageButton_Record:
			DoAudioRecord();
			break;
		
		case R.id.imageButton_View:
			StartCompassActivity(PointIndex);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			bFinishOnSave = true;
			// The else belongs to the inner if: a new point without a recording from this session
			// closes through the default back handling, and any other case goes through the save
			// prompt.
			if (bNewPoint) if (NewRecordFile.length()==0) {
				return super.onKeyDown(keyCode, event);      
			} else {
				CheckChange();
				return true;
			}
			CheckChange();
			return true; 
		}
		
		else
		{
			return super.onKeyDown(keyCode, event);      
		}
		
	}

	//   Check for changes in name and description
	private void CheckFields()
	{
			// Compares the edit boxes with the values last loaded; it only ever sets bChange and
			// never clears it.
			if (PointName.contentEquals(textline.getText().toString()) == false) {
				bChange = true;
			}
			if (PointDesc.contentEquals(textline_desc.getText().toString()) == false) {
				bChange = true;
			}
	}

	//   Ask whether to save changes in name and description
	private void CheckChange()
	{
		CheckFields();
		// Yes saves through SavePoint, which closes the screen when bFinishOnSave is set. No drops
		// the changes, deletes this session's recording, closes if the back key asked for it, and
		// otherwise puts back the loaded name and description.
		if (bChange) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_yes_no);
			TextView TV = (TextView) dialog.findViewById(R.id.text);
			TV.setTextSize(Settings.TextSize);
			TV.setText(this.getString(R.string.editpoint_savequery));

			Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonYes);
			dialogButtonOK.setTextSize(Settings.TextSize);
			dialogButtonOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					SavePoint();
				}
			});
			Button dialogButtonNo = (Button) dialog.findViewById(R.id.dialogButtonNo);
			dialogButtonNo.setTextSize(Settings.TextSize);
			dialogButtonNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					bChange = false;
					if (NewRecordFile.length()>0) {
						File recfile = new File(NewRecordFile);
						if (recfile.exists()) {
							try {
								recfile.delete();
							} catch (Exception e) {
							}
						}
					}
					if (bFinishOnSave) {
						finish();
					}
					//   Restore fields
					textline.setText(PointName);
					textline_desc.setText(PointDesc);
				}
			});
			dialog.show();
			return;
		}
		// With no changes, a back press closes at once, and any other caller just returns.
		if (bFinishOnSave) {
			finish();
		}
	}

	private void DoAudioRecord() {
		// An existing recording is replaced only after confirmation; a point without a recording
		// starts recording straight away.
		if (PointRecord.length() > 0) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_yes_no);
			TextView TV = (TextView) dialog.findViewById(R.id.text);
			TV.setTextSize(Settings.TextSize);
			if (!bNewPoint) {
				TV.setText(this.getString(R.string.editpoint_changerecquery) + "\n" + (Favs ? PointName : XmlPullParsing.Point_Titles.get(PointIndex)) );
			} else {
				TV.setText(this.getString(R.string.editpoint_changerecquery) );
			}
			Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonYes);
			dialogButtonOK.setTextSize(Settings.TextSize);
			dialogButtonOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					MakeRecord();
				}
			});
			Button dialogButtonNo = (Button) dialog.findViewById(R.id.dialogButtonNo);
			dialogButtonNo.setTextSize(Settings.TextSize);
			dialogButtonNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			MakeRecord();
		}
		// bChange is set as soon as recording is offered, even if the user declines to replace the
		// recording.
		bChange = true;
	}

	private void MakeRecord(){
		// The file name comes from the coordinates, so lat 50.123456 and lng 14.4 give
		// "50.1235.14.4.3gp" in the audio folder; points whose coordinates round to the same four
		// decimals share a file name.
		if (bNewPoint) {
			NewSoundFileName = nf.format(PointLat) + "." + nf.format(PointLng);
		}
		else
		{
			String lat = nf.format(Favs ? PointLat : XmlPullParsing.Point_Lat.get(PointIndex));
			String lng = nf.format(Favs ? PointLng : XmlPullParsing.Point_Lng.get(PointIndex));
			NewSoundFileName = lat + "." + lng;
		}
		NewRecordFile = mFileName = Common.GetAudioPath(Favs) + "/" + NewSoundFileName + ".3gp";
		// Record name and path are set before recording starts, so a later save stores this name
		// and a discard can delete NewRecordFile.
		PointRecord = NewSoundFileName;
		Intent intent = new Intent(this, MediaRecordActivity.class);
		intent.putExtra("name", mFileName);
		startActivityForResult(intent, 1);
	}

	private void UpdateFields()
	{
		PointName = XmlPullParsing.Point_Titles.get(PointIndex);
		PointDesc = XmlPullParsing.Point_Desc.get(PointIndex);
		PointMedia = XmlPullParsing.Point_Media.get(PointIndex);
		PointRecord = XmlPullParsing.Point_Record.get(PointIndex);
		// Coordinates pass through float, so the stored position keeps only float precision.
		PointLat = XmlPullParsing.Point_Lat.get(PointIndex).floatValue();
		PointLng = XmlPullParsing.Point_Lng.get(PointIndex).floatValue();
	}

	private void UpdateFieldsFav()
	{
		// Favorites keep no media field, so PointMedia keeps whatever value it already had.
		PointName = XmlPullParsing.Fav_Points.get(PointIndex).Title;
		PointDesc = XmlPullParsing.Fav_Points.get(PointIndex).Description;
		PointRecord = XmlPullParsing.Fav_Points.get(PointIndex).Record;
		PointLat = XmlPullParsing.Fav_Points.get(PointIndex).Lat;
		PointLng = XmlPullParsing.Fav_Points.get(PointIndex).Lng;
	}

	private void SavePoint()
	{
		RetVal = 0;
		// Favorites are changed in place in the shared list, and the screen closes right away,
		// whether or not the back key was pressed.
		if (Favs == true) {                                                  //   Favorite
			XmlPullParsing.Fav_Points.get(PointIndex).Title = textline.getText().toString();
			XmlPullParsing.Fav_Points.get(PointIndex).Description = textline_desc.getText().toString();
			XmlPullParsing.Fav_Points.get(PointIndex).Lat = (float) PointLat;
			XmlPullParsing.Fav_Points.get(PointIndex).Lng = (float) PointLng;
			XmlPullParsing.Fav_Points.get(PointIndex).Record = PointRecord;
			finish();
		} else {                                                                    //  Normal Point (not Favorites)
			if (bNewPoint) { //   new Point
				// A new point needs a position other than 0,0; otherwise a toast is shown and
				// nothing is saved or cleared.
				if (PointLatCurrent != 0.0 || PointLngCurrent != 0.0) {
					if (InsIndex > -1) {                                   // insert point
						XmlPullParsing.InsertPoint(InsIndex, textline.getText().toString(), textline_desc.getText().toString(), (float) PointLatCurrent, (float) PointLngCurrent, PointRecord, PointMedia);
					} else {
						String PointClass = "";
						// Points added to a route whose name contains "_map_tiles" get the class
						// "user".
						if (MainActivity.RouteName.contains("_map_tiles"))
						{
							PointClass = "user";
						}
						XmlPullParsing.AddPoint(textline.getText().toString(), textline_desc.getText().toString(), PointClass, (float) PointLatCurrent, (float) PointLngCurrent, PointRecord, PointMedia);
					}
					bNewPoint = false;
					// After a save, PointIndex points at the last entry of the list.
					PointIndex = XmlPullParsing.GetSize() - 1;
					bDataSave = true;
				} else {                                                          //   position not available
					Common.toastMessage(this.getString(R.string.app_no_location));
					return;
				}
			} else {
				XmlPullParsing.SavePoint(PointIndex, textline.getText().toString(), textline_desc.getText().toString(), (float) PointLat, (float) PointLng, PointRecord, PointMedia);
			}
			Common.toastMessage(this.getString(R.string.editpoint_saved));
			bChange = false;
			// Closes after a save requested by the back key; otherwise reloads the fields so later
			// changes are compared with the saved values.
			if (bFinishOnSave) {
				finish();
			} else {
				UpdateFields();
			}
		}
	}

	private void UpdateStatus()
	{
		if (Favs == true) {  // Favorites
			setTitle(this.getString(R.string.editpoint_title));
			Button_Play.setVisibility(View.INVISIBLE);
			int views_len = 0;
			try    {
				// A favorite without a Views value throws here, which leaves views_len at 0 and
				// shows the empty-views icon.
				views_len = XmlPullParsing.Fav_Points.get(PointIndex).Views.length();
			} catch (Exception ee) {};
			Button_Views.setImageResource(views_len > 0 ? R.drawable.gps4 : R.drawable.gps3);
			Button_Play.setVisibility(PointRecord.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		} else {  //   Normal points
			if (XmlPullParsing.Point_Titles.size() > 0  &&  PointIndex < XmlPullParsing.Point_Titles.size()) {
				// For PointIndex 2 out of 10 points the title reads "<title> 3 (10)".
				setTitle(this.getString(R.string.editpoint_title) + " " + Integer.toString(PointIndex + 1) + " (" + Integer.toString(XmlPullParsing.Point_Titles.size()) + ")");
				int views_len = 0;
				try {
					views_len = XmlPullParsing.arrayOfViewNames.get(PointIndex).size();
				} catch (Exception ee) {} ;
				Button_Views.setImageResource(views_len > 0 ? R.drawable.gps4 : R.drawable.gps3);
				Button_Views.setContentDescription(this.getString(R.string.editpoint_views) + " " + Integer.toString(views_len));
				Button_Play.setVisibility(PointRecord.length() > 0 ? View.VISIBLE : View.INVISIBLE);
			} else {                            //   New point
				if (bNewPoint) {
					Button_Play.setVisibility(PointRecord.length() > 0 ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Steps by p and keeps the index inside the list: from index 0 with p = -1 it stays at 0 and
	 * reloads the same point. Pending changes open the save prompt instead of moving.
	 */
	private void GotoNextPoint(int p) 			// -1   up (left to right)
	{                                                                   //   p is +1 or -1
		CheckFields();
		if (bChange) {
			CheckChange();
			return;
		}
		int pocetBodu = 0;
		try {
			pocetBodu = XmlPullParsing.Point_Titles.size();
		} catch (Exception ee) {}
		if (pocetBodu > 0) {
			PointIndex += p;
			if (PointIndex < 0) { PointIndex = 0; }
			if (PointIndex >= pocetBodu) { PointIndex = pocetBodu - 1; }
			textline.setText(XmlPullParsing.Point_Titles.get(PointIndex));
			textline_desc.setText(XmlPullParsing.Point_Desc.get(PointIndex));
			UpdateFields();
			UpdateStatus();
			// Reads the new point's name out through the app's broadcast receiver.
			say(textline.getText().toString());
		}
	}

	private void GetAddress_Async() {
		// Needs both coordinates to be non-zero and a network connection; the reply comes back
		// through onCloudResponseListener.
		if (PointLat != 0.0 && PointLng !=0.0) {
			if (Common.isNetworkAvailable()) {
				Common.AppAsyncTask = Common.APP_ASYNC_TASK_ADDRESS;
				CloudService myTask = new CloudService(this, "loc_to_address", "", onCloudResponseListener);
				String url = Common.CreateGetAddressURL(PointLat, PointLng);
				myTask.execute(url, "200");
			} else {
				this.say(this.getString(R.string.app_connectionerr));
			}
		} else {
			this.say(this.getString(R.string.app_no_location));
		}
	}
	
	protected CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener() {


		@Override
		public void onSuccess(String method, String response) {

			// The method tag is the one given to the CloudService in GetAddress_Async, and replies
			// with any other tag are ignored.
			if (method.contentEquals("loc_to_address"))
			{
				String address = Common.ParseGeocoderAddress(response);
				if (address.length()==0) {
					Common.toastMessage(PointEditActivity.this.getString(R.string.main_addressunavailable));
					return;
				}
				// The address fills an empty description or is added after the existing one with a
				// space; the point is then marked changed but not saved.
				if (textline_desc.getText().length()==0)   {
					textline_desc.setText(address);		//Edit desc field
				}
				else {
					textline_desc.setText(textline_desc.getText() + " " + address);
				}
				Common.toastMessage(PointEditActivity.this.getString(R.string.editpoint_addaddressquery));
				bChange = true;                                       //   mark point as changed
			}
		}


		@Override
		public void onFailure(String result) {
			Common.toastMessage(PointEditActivity.this.getString(R.string.app_connectionerr));
		}
	};

	private void say(String myString){
		// Sends the text as a broadcast with action de.telnono.android.nav.receiver for another
		// part of the app to speak or show.
		Intent myintent = new Intent("de.telnono.android.nav.receiver");	
		myintent.putExtra("message", myString);
		myintent.putExtra("result", 40);
		myintent.putExtra("dialogmessage", ""); 
		sendBroadcast(myintent);
		}

	private void StartCompassActivity( int selected_point )
    {
        Intent intent = new Intent(this, CompassActivity.class);
        // Checks the index against the favorites list or the route list; a point that is not yet
        // in the list gets the save-point message instead.
        if (selected_point < (Favs ? XmlPullParsing.Fav_Points.size() : XmlPullParsing.Point_Titles.size())) {
            intent.putExtra("Point_Name", Favs ? PointName : XmlPullParsing.Point_Titles.get(selected_point));
            intent.putExtra("DataFile", Favs ? "favs" : "");
            intent.putExtra("Point_Index", selected_point);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            Common.toastMessage(this.getString(R.string.editpoint_menu_savepoint));
        }
    }

}
