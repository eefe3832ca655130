/*
 * Lists the loaded points as rows, with distance and heading when a position is known, and lets
 * the user search, sort, filter by a view wedge, and act on one point or on a multi-selection.
 * BuildNearestList fills NearestList from XmlPullParsing; FillList then turns that into three
 * parallel lists (row text, point index, checked state) that back the ListView, and
 * UpdatePointList clears and refills them. A Timer posts Timer_Tick to the UI thread to rebuild
 * the list when the shared position in NearestList moves. Point actions are chosen in other
 * activities and come back through onActivityResult, keyed on the result code, since every request
 * is started with request code 0.
 */
package de.telnono.android.nav;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NearestListActivity extends AppCompatActivity {

	/**
	 * Its adapter is replaced on every refill, plain or with check boxes depending on
	 * SelectionMode.
	 */
	private ListView  SelectListView;
	private Menu menu;

	/**
	 * Non-null only while auto refresh is on; SetRefresh, the back key and onDestroy cancel it.
	 */
	private Timer myTimer;

	private SoundPool soundPool;
	/**
	 * Sound id from SoundPool.load; it can only be played once the load listener has set loaded.
	 */
	private int soundID_Off;

	/**
	 * Row texts, one per visible row; ItemIndex and ItemSelected hold the same row's point index
	 * and checked state at the same position, so all three are cleared and filled together.
	 */
	private ArrayList<String> PointList = new ArrayList<>();
	private ArrayList<Integer> ItemIndex = new ArrayList<>();
	private ArrayList<Boolean> ItemSelected = new ArrayList<>();

	/**
	 * One flag per loaded point, sized to XmlPullParsing.GetSize() in onCreate and indexed by
	 * point index, not row; it keeps the selection across refills that hide or reorder rows.
	 */
	private ArrayList<Boolean> PointSelected = new ArrayList<>();

	/**
	 * Position the current rows were built for; Timer_Tick rebuilds only when NearestList's
	 * position differs from it, so starting at 0 makes the first tick with a known position
	 * rebuild.
	 */
	double ListLng = 0, ListLat = 0;
	boolean loaded = false;
	boolean LocationOK = true, HeadingOK = true, WedgeFilter = false;
	private String SearchTitle = "", SearchDesc = "";
	/**
	 * Point index the context options act on; ShowContextOptions sets it to -1 while a
	 * multi-selection is active.
	 */
	private int SavedPointRef = 0;
	/**
	 * bUpdateDataStatus goes back to the caller as "Update" once points were deleted.
	 */
	private boolean bUpdateDataStatus = false, bShowContext = true, bSortAplh = false, bShowWedgeOption = false, bRouteDest = false;
	
	private boolean SelectionMode = false;
	private int SelCount = 0;
	private boolean bSaveSettings = false;

	/**
	 * Item ids 0 to 11 are later read back with getItem(position), so they rely on being added in
	 * this order.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menu = menu;
	  
		menu.add(0, 0, 0, getString(R.string.menu_multiple_selection_options));
		menu.add(0, 1, 0, getString(R.string.openroute_menu_search));
		menu.add(0, 2, 0, getString(R.string.pointlist_sort));
		menu.getItem(2).setCheckable(true);
		menu.add(0, 3, 0, getString(R.string.pointlist_sort_alph));
		menu.getItem(3).setCheckable(true);
		menu.add(0, 4, 0, getString(R.string.pointlist_update));
		menu.getItem(4).setCheckable(true);
		// Label begins with the current wedge setting as given by Common.NearViewLabel.
		menu.add(0, 5, 0, Common.NearViewLabel(Settings.LookWedge) + " " + getString(R.string.compassedit_view));
		menu.getItem(5).setCheckable(true);
	  
		menu.add(0, 6, 0, getString(R.string.app_selection));
		menu.getItem(6).setCheckable(true);
		menu.getItem(6).setChecked(SelectionMode);

		 menu.add(0, 7, 0, getString(R.string.app_selectall));
		 menu.add(0, 8, 0, getString(R.string.selpoint_del));

 
		 menu.add(0, 9, 0, getString(R.string.pt_copy_route));
		 menu.add(0, 10, 0, getString(R.string.pt_copy_db));
		 menu.add(0, 11, 0, getString(R.string.add_favourites));

		Settings.PrepareMenu(menu);
	  
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The open-options entry stays hidden; options are opened by tapping or long-pressing a
		// row.
		menu.getItem(0).setVisible(false);

		//---Selection items only with an active selection
		boolean bSelActive = (SelectionMode && SelCount > 0);
		// Delete, copy to route, copy to database and add to favourites show only with at least
		// one point selected.
		menu.getItem(8).setVisible(bSelActive);
		menu.getItem(9).setVisible(bSelActive);
		menu.getItem(10).setVisible(bSelActive);
		menu.getItem(11).setVisible(bSelActive);
		// Select all is offered while fewer points are selected than NearestList holds.
		menu.getItem(7).setVisible(SelCount < NearestList.GetSize());
		if (bSelActive) menu.getItem(6).setChecked(true);

		// Distance sort, auto refresh and wedge entries make no sense without a position, so they
		// are hidden.
		if (!LocationOK) {
			menu.getItem(2).setVisible(false);
			menu.getItem(4).setVisible(false);
			menu.getItem(5).setVisible(false);
		} else {
			menu.getItem(4).setChecked(Settings.DistanceUpdatePointList);
			if (Settings.DistanceSortPointList) {
				menu.getItem(2).setChecked(true);
				bSortAplh = false;
			} else menu.getItem(2).setChecked(false);

			if (!bShowWedgeOption) menu.getItem(5).setVisible(false);
			else if (WedgeFilter) menu.getItem(5).setChecked(true);
		}

		menu.getItem(3).setChecked(bSortAplh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case 0:
			ShowContextOptions(-1);
			break;
			
		case 1:
			ShowPointSearchDialog();
			break;
			
		case 2:
			// Distance sort and alphabetical sort exclude each other; bSaveSettings makes onPause
			// persist the change.
			Settings.DistanceSortPointList = !Settings.DistanceSortPointList;
			bSaveSettings = true;
			bSortAplh = false;
			UpdatePointList(-1);
			break;
			
		case 3:
			bSortAplh = !bSortAplh;
			if (bSortAplh) Settings.DistanceSortPointList = false;
			UpdatePointList(-1);
			break;
			
		case 4:
			ToggleRefresh();
			break;

		case 5:
			WedgeFilter = !WedgeFilter;
			item.setChecked(WedgeFilter);
			UpdatePointList(-1);
			break;
			
		case 6: //Selection Mode
			
			SelectionMode = !SelectionMode;
			menu.getItem(0).setVisible(!SelectionMode);
			item.setChecked(SelectionMode);

			// The first visible row is passed on to the refill as CurPos.
			int curPos = SelectListView.getFirstVisiblePosition();
			
			// Leaving selection mode clears every flag; entering it stops auto refresh so rows
			// stay put while ticking boxes.
			if (!SelectionMode) ClearSelection(curPos);
			else {
				if (Settings.DistanceUpdatePointList) ToggleRefresh();
				UpdatePointList(curPos);
			}
			
			break;
			
		case 7:

			if (Settings.DistanceUpdatePointList) ToggleRefresh();
			if (!SelectionMode) {
				SelectionMode = true;
				menu.getItem(6).setChecked(SelectionMode);
				menu.getItem(0).setVisible(!SelectionMode);
			}
			// Marks the point behind each currently listed row, so points hidden by search or
			// wedge stay unselected.
			for(int i = 0; i < PointList.size(); ++i) {
				NearestList.GetIndex(i);
				PointSelected.set(ItemIndex.get(i), true);
			}
			UpdatePointList(-1);
			break;

		case 8://Delete sel points

			deleteSelPoints();
			break;

		case 9: //Copy sel points -> route

			copySelPointsToRoute();
			break;

		case 10://Copy sel points -> database

			copySelPointsToDb();
			break;

		case 11:
			AddToFavs();

		}
		
		// Returning false leaves the item to any other handlers as well.
		return false;
	}
	
	/**
	 * CurPos is passed to FillList, which uses it to scroll to the matching row.
	 */
	private void ClearSelection(int CurPos) {
		
		for(int i = 0; i < PointSelected.size(); ++i) PointSelected.set(i, false);
		UpdatePointList(CurPos);
		
	}
	
	/**
	 * Asks before deleting. With a selection, the flags are copied into
	 * XmlPullParsing.Point_Selected and removal runs in a DataService task whose "delsel" success
	 * resets selection; otherwise the single point SavedPointRef is deleted at once and the list
	 * rebuilt.
	 */
	private void deleteSelPoints() {
		
		final Dialog dialog = new Dialog(this);
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	      dialog.setContentView(R.layout.dialog_yes_no);

	      TextView text = (TextView) dialog.findViewById(R.id.text);
	      text.setTextSize(Settings.TextSize);
	      if (SelectionMode && SelCount > 0) text.setText(getString(R.string.selpoint_del) + " " + getString(R.string.app_selection) + " " + Integer.toString(SelCount) + "?");
	      else text.setText(getString(R.string.editpoint_delpointquery).replace("%1", XmlPullParsing.Point_Titles.get(SavedPointRef)));
	      
	      Button btYes = (Button) dialog.findViewById(R.id.dialogButtonYes);
	      btYes.setTextSize(Settings.TextSize);
	      btYes.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	dialog.dismiss();

				if (SelectionMode && SelCount > 0) {

								XmlPullParsing.Point_Selected.clear();
								// Point_Selected is rebuilt to one false per point so it lines up
								// with point indices before the listed selected ones are set.
								for (int i=0; i< XmlPullParsing.GetSize(); ++i) XmlPullParsing.Point_Selected.add(false);

								for(int i = 0; i < NearestList.GetSize(); ++i) {
							 		int id = NearestList.GetIndex(i);
									if (PointSelected.get(id)) XmlPullParsing.Point_Selected.set(id, true);
						}

								new DataService("delsel", onResponseListener).execute();

				} else {
					XmlPullParsing.DeletePoint(SavedPointRef);
					bUpdateDataStatus = true;
					UpdatePointList(-1);
				}
	        		        	
	        }
	      });

	      Button btNo = (Button) dialog.findViewById(R.id.dialogButtonNo);
	      btNo.setTextSize(Settings.TextSize);
	      btNo.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	      	  dialog.dismiss();
	        }
	      });

	      dialog.show();
		
	}

	/**
	 * Ticks the box of an on-screen row directly; getChildAt counts only visible children, so the
	 * list position is shifted by the first visible one, e.g. position 12 with first visible 9 is
	 * child 3.
	 */
	private void CheckItem(int position, boolean bChecked) {
		
		int curPos = SelectListView.getFirstVisiblePosition();
		int pos = position - curPos;
		View itemView = SelectListView.getChildAt(pos);
		CheckBox chk = (CheckBox)itemView.findViewById(R.id.CheckBox01);
		chk.setChecked(bChecked);		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearest_list);
		
		SelectListView = (ListView) findViewById(R.id.SelectListView);
		
		Bundle extras = getIntent().getExtras();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Up to three streams at once on the music stream, so the volume keys adjust the same
		// stream.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);		
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool s, int i, int a) {
				loaded = true;
			}
		});
		soundID_Off = soundPool.load(this, R.raw.menuoff, 1);

		SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {

				if (!SelectionMode) ShowContextOptions(position);
				else {
					// Toggles the flag for the row's point, updates its box without a refill, then
					// recounts.
					boolean bSel = PointSelected.get(ItemIndex.get(position));
					PointSelected.set(ItemIndex.get(position), !bSel);
					
					CheckItem(position, !bSel);
					
					// Counts over all points, so a selected point currently filtered out still
					// adds to SelCount.
					SelCount = 0; for(Boolean iSel : PointSelected) if (iSel) ++SelCount;
					UpdateTitle();
				}
			}
		});
		
		
		//---Show context menu
		if (extras.containsKey("Context")) {
			// Reads the extras without a null check, so callers must always pass a Bundle.
			bShowContext = extras.getBoolean("Context");
		}
		
		if (extras.containsKey("ShowWedgeOption")) {
			bShowWedgeOption = extras.getBoolean("ShowWedgeOption");
		}

		if (extras.containsKey("RouteDest")) {
			bRouteDest = true;
		}

	    if (bShowContext) {
	      SelectListView.setLongClickable(true);
	      SelectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    	    @Override
	    	    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	    	    	Common.VibrateContext();
	                ShowContextOptions(position);
	                	
	    	        return true;
	    	    }
	    	});
	    }

		// Distance sort is forced on for a database, map tiles, or when the caller passes
		// "DistanceSort", and forced off otherwise.
		boolean bDistanceSortPterEdit =  extras.containsKey("DistanceSort");
	    if (!XmlPullParsing.IsDatabase && !Settings.MapTiles && !bDistanceSortPterEdit) Settings.DistanceSortPointList = false;
		else {
			Settings.DistanceSortPointList = true;
			bSortAplh = false;
		}
	    	
	    // Both coordinates being 0 is taken as no position yet; Timer_Tick turns these flags on
	    // once nonzero values arrive.
	    if (NearestList.moveLat == 0 && NearestList.moveLng == 0) LocationOK = false;
	    if (NearestList.moveLat_prev == 0 && NearestList.moveLng_prev == 0) HeadingOK = false;
		// The wedge filter starts on only when the caller allows it and a heading is known.
		if (bShowWedgeOption && HeadingOK) WedgeFilter = true;

		for(int i = 0; i < XmlPullParsing.GetSize(); ++i) PointSelected.add(false);

		// "Sel" is a point index; FillList scrolls to its row.
		FillList(extras.getInt("Sel"));
		SetRefresh();

	}
	
	//---Save settings
	@Override
	public void onPause() {
		super.onPause();
		
		// Only written when refresh or sort was toggled, storing the refresh flag as 1 or 0.
		if (bSaveSettings) {
			int iRefresh = (Settings.DistanceUpdatePointList) ? 1 : 0;
		    Settings.SaveDataSetValue(69, iRefresh);
		}
	     
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The refresh timer ends with the screen, however it is closed.
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}
	}

	/**
	 * Runs on the UI thread via TimerMethod, every two seconds while auto refresh is on.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run(){
			
			if (!LocationOK && NearestList.moveLat != 0 && NearestList.moveLng != 0) LocationOK = true;
			if (!HeadingOK && NearestList.moveLat_prev != 0 && NearestList.moveLng_prev != 0) HeadingOK = true;
			
			if (ListLat != NearestList.moveLat || ListLng != NearestList.moveLng) {
			
				//---Sound---
				int PrevIndex = -1;
				// Remembers the point in the first row before the rebuild to detect a change of
				// nearest point.
				if (ItemIndex.size() > 0) PrevIndex = ItemIndex.get(0);

				ListLat = NearestList.moveLat;  ListLng = NearestList.moveLng;
				UpdatePointList(-1);
				
				//---Sound---
				int NewIndex = -1;
				if (ItemIndex.size() > 0) NewIndex = ItemIndex.get(0);
				// Speaks only when the point of the first row changes. An empty list gives -1, which
				// speaks an empty message and plays the off sound.
				if (NewIndex != PrevIndex) {
					if (Settings.SayRedirectEvent) {
						if (NewIndex > -1) say(PointList.get(0));
						else {
							say("");
							PlaySound(soundID_Off);
						}
					}
				}
				
			}
			
		}
	};
	
    /**
     * Copies one point, with its view entries serialized as "view;name;value;" lines, into
     * favourites and returns FavPoints_Add's code, which AddToFavs reads as 0 for added and 1 for
     * already present. The point's audio recording, if any, is copied between the two audio
     * folders and a failed copy is ignored.
     */
    private int copyPointToFavs(int id) {
 	   
  	  String audio_record_name = XmlPullParsing.GetRecord(id), SaveView = "";
  	  for(int i = 0; i < XmlPullParsing.arrayOfViewNames.get(id).size(); i++) {
  		  SaveView += "view;"; 
  		  SaveView += XmlPullParsing.arrayOfViewNames.get(id).get(i) + ";"; 
  		  SaveView += Integer.toString(XmlPullParsing.arrayOfViewValues.get(id).get(i)) + ";\n";  		 
  	  }
  	  
  	  int iErr = XmlPullParsing.FavPoints_Add(XmlPullParsing.GetPointTitleOnly(id), XmlPullParsing.GetPointDesc(id), XmlPullParsing.GetPointClass(id), XmlPullParsing.GetLat(id), XmlPullParsing.GetLng(id), SaveView, audio_record_name, XmlPullParsing.GetPointData(id));
  	   
  	  if (audio_record_name.length() > 0) {
      	
  		String filename_in = Common.GetAudioPath(false) + "/" + audio_record_name + ".3gp";
  		String filename_out = Common.GetAudioPath(true) + "/" + audio_record_name + ".3gp";

      	try {
      		Common.copyFile(filename_in, filename_out);
      	} catch (Exception e) {
      		//File copy failed
      	}
  		
  	  }     	  
  	   
      return iErr;
		
	}
	
	/**
	 * Lets the user pick a route folder; the choice returns through onActivityResult with result
	 * code 3 and "SelData".
	 */
	private void copySelPointsToRoute() {
		
		//Show dialog with list of data paths
		  Intent intent = new Intent(this, DataListActivity.class);
		  intent.putExtra("path", "/_route");
		  intent.putExtra("title", getString(R.string.main_menu_route));
		  startActivityForResult(intent, 0);
		
	}

	private void copySelPointsToDb() {

		Log.e("DW", "copySelPointsToDb...");

		Intent intent = new Intent(this, DataListActivity.class);
		intent.putExtra("path", "/_database");
		intent.putExtra("title", getString(R.string.main_menu_database));
		startActivityForResult(intent, 0);

	}

	/**
	 * All requests use request code 0, so only resultCode tells the callers apart.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	     super.onActivityResult(requestCode, resultCode, data);
	     Log.e("DW","---Nearest----- onActivityResult: "  + Integer.toString(resultCode));
	     
	       //---Pointpick---
	       if (resultCode==13) {
	    	   if (data.hasExtra("filter")) {
	    		   // Search terms are stored in lower case so IsInSearch can compare against
	    		   // lower-cased titles and descriptions.
	    		   SearchTitle = data.getExtras().getString("filter").toLowerCase();
	    		   SearchDesc = data.getExtras().getString("filterdesc").toLowerCase();

	    		   PointList.clear(); ItemIndex.clear(); ItemSelected.clear();

					// Lists were cleared just above because FillList only appends.
					FillList(-1);
	    		   
	    		   if (PointList.size() == 0) {
	    			   Common.toastMessage(getString(R.string.app_searchend));
	    			   ShowPointSearchDialog();
	    		   }
	    		    	   
	    	   }
	       }
		
	       if (resultCode==181) {
	    	   if (data.hasExtra("Sel")) {
	    		   
	    		   // Option code picked in the options list for SavedPointRef or the selection;
	    		   // any code not handled below closes this screen.
	    		   int iSel = data.getExtras().getInt("Sel");
					Log.e("DW", "??? " + Integer.toString(iSel));
	    		       		   
				   if (iSel == 1) {
		   		   		//---Show Address
	   		   		       
					   Common.GetAddress(XmlPullParsing.Point_Lat.get(SavedPointRef), XmlPullParsing.Point_Lng.get(SavedPointRef), this);
							    	   	          	  
				   } else if (iSel == 9010) {//FQ
					    if (Common.isNetworkAvailable()) {
					    	String query = Common.CreateFqDetailQuery(XmlPullParsing.Point_Media.get(SavedPointRef));
				    		new MapService(this, "FqPOIDetail", onResponseListener).execute(query, "200");				    	
					    } else {
					    	Common.toastMessage(getString(R.string.app_connectionerr));
					    }
				    	
				   } else if (iSel == 4) {
					   UpdatePointList(-1);
					   
				   } else if (iSel == 5) {
					   deleteSelPoints();
						    	   	 
				   } else if (iSel == 6) {
				        // Opens a web map search for the point's coordinates in whatever app
				        // handles the URL.
				        String uri = "http://maps.google.com/maps?q=" + Float.toString(XmlPullParsing.Point_Lat.get(SavedPointRef)) + "," + Float.toString(XmlPullParsing.Point_Lng.get(SavedPointRef));
				        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				        intent.setData(Uri.parse(uri));
				        startActivity(intent);
					    	
					} else if (iSel == 9002) {
						// Codes 9002, 9001 and 9003 hand the point back to the caller and close;
						// 9001 sends coordinates and title instead of the index.
						data.putExtra("Sel", SavedPointRef);
						setResult(9002, data);
						finish();
					    	   
					} else if (iSel == 9001) {
						data.putExtra("Lat", Float.toString(XmlPullParsing.Point_Lat.get(SavedPointRef)));
						data.putExtra("Lng", Float.toString(XmlPullParsing.Point_Lng.get(SavedPointRef)));
						data.putExtra("SourceDescription", XmlPullParsing.Point_Titles.get(SavedPointRef));
						
						setResult(9001, data);
						finish();
						
					} else if (iSel == 9003) {
						data.putExtra("Sel", SavedPointRef);
						setResult(9003, data);
						finish();
						
					} else if (iSel == 16) {
						SelectPointAndExit(SavedPointRef);
						
					} else if (iSel == 14) {
						copySelPointsToRoute();
						    	   	        
					} else if (iSel == 15) {//Copy sel points -> database
						copySelPointsToDb();
						
				   } else if (iSel == 10) {
					   	        
						// Looks for the recording in the data folder first, then in the shared
						// audio record folder, and opens it only if one exists.
						String sPath = XmlPullParsing.DataPath + "/" + XmlPullParsing.Point_Record.get(SavedPointRef) + ".3gp";
						if (!new File(sPath).exists()) {
							sPath = Common.getDwData() + "/DotWalker/_audiorecord/" + XmlPullParsing.Point_Record.get(SavedPointRef) + ".3gp";
						}
						
						if (new File(sPath).exists()) {
							Intent myIntent = new Intent(NearestListActivity.this, TextInfo.class);
							myIntent.putExtra("Data", sPath);
							myIntent.putExtra("Type", 12);
							myIntent.putExtra("Title", "");
							startActivity(myIntent);
						}
							     
					} else if (iSel == 11) {
						Intent myIntent = new Intent(NearestListActivity.this, CompassActivity.class);
						myIntent.putExtra("Point_Name", XmlPullParsing.Point_Titles.get(SavedPointRef));
						myIntent.putExtra("DataFile", "");
						myIntent.putExtra("Point_Index", SavedPointRef);
						startActivity(myIntent);
							     
					} else if (iSel == 17) { //Add to favourites
						AddToFavs();
					    	  
					} else if (iSel == 12) { //---Media preview      	  
				    	  
					    String spath = XmlPullParsing.DataPath + "/" + XmlPullParsing.Point_Media.get(SavedPointRef).toString();
					    OpenMedia(spath);
					    	   
				   } else if (iSel == 13) {
					   Common.ShowDialogOK(XmlPullParsing.Point_Desc.get(SavedPointRef), getString(R.string.app_ok), this);
				    	            	   
				   } else {
					   finish();
				   }
	    	   
	    	   }
	    	   
	       }
		
	       if (resultCode==17) {
	    	   if (data.hasExtra("NavigFile")) {
	    		   data.putExtra("NavigFile", data.getExtras().getString("NavigFile"));
	    		   setResult(17, data);
	              	finish();		    		    	   
	    	   }
	       }
		
		// Copy into the chosen route or database folder. An empty route.dat is created if missing;
		// failing that, the copy stops with a toast.
		if (resultCode==3) {   //.....PredefPathLoad (NearestList Copy route and database)
			
			if (data.hasExtra("SelData")) {
				
				String SelData = data.getExtras().getString("SelData");
				
					//Check if route.dat file exists
					File oFile = new File(Common.getDwData() + SelData + "/route.dat");
					if (!oFile.exists()) {
						try {
							oFile.createNewFile();
						} catch (IOException e) {
							Common.toastMessage("Cannot create: " + SelData);
							return;
						}
					}
					
					if (!oFile.exists()) {
						Common.toastMessage("Cannot find: " + SelData);
						return;
					}
					
					//Destination path is correct
				
				XmlPullParsing.CopyToDest = SelData;
				
				// Without a selection the single point SavedPointRef is made a one-point selection
				// so the loop below handles both cases.
				if (!SelectionMode) {
					SelCount = 1;
					SelectionMode = true;
					PointSelected.set(SavedPointRef, true);
					Log.e("DW", "SingleSelCopy");
				}
				
				if (SelectionMode && SelCount > 0) {
					// POI_Points is rebuilt to hold only the listed selected points, each marked
					// selected for the "copysel" DataService task.
					XmlPullParsing.POI_Points.clear();
					
					for(int i = 0; i < NearestList.GetSize(); ++i) {
						int id = NearestList.GetIndex(i);
							
						if (PointSelected.get(id)) {
							
							String ArrayViewData = "";

							for(int j = 0; j < XmlPullParsing.arrayOfViewNames.get(id).size(); j++) {
								ArrayViewData += "view;"; 
								ArrayViewData += XmlPullParsing.arrayOfViewNames.get(id).get(j) + ";"; 
								ArrayViewData += Integer.toString(XmlPullParsing.arrayOfViewValues.get(id).get(j)) + ";\n";  		 
							}
									
						    XmlPullParsing.PointEntry newPoiPoint = new XmlPullParsing.PointEntry(XmlPullParsing.Point_Titles.get(id), XmlPullParsing.Point_Desc.get(id), XmlPullParsing.Point_Class.get(id), XmlPullParsing.Point_Lat.get(id), XmlPullParsing.Point_Lng.get(id), 0, 0, "", ArrayViewData, "");
						    XmlPullParsing.POI_Points.add(newPoiPoint);  //---Save point
						
							Log.e("DW", "AddCopy " + XmlPullParsing.Point_Titles.get(id));
						}
					}
					
					//Toggle selected (only those ones which are not selected are not saved)
					for(int k = 0; k < XmlPullParsing.POI_Points.size(); ++k) {
						XmlPullParsing.POI_Points.get(k).SetSelected(true);
						Log.e("DW", "POI_Points.AddCopy " + XmlPullParsing.POI_Points.get(k).Title);
					}
					
					
					new DataService("copysel", onResponseListener).execute();
					Log.e("DW", "GroupSelCopy");

					
					// Selection is dropped right after the task is started; ClearSelection also
					// refills the list.
					SelectionMode = false;
					menu.findItem(6).setChecked(SelectionMode);
					
					ClearSelection(-1);		
				}
				

		       }

	       }
	       
	       // These codes come from further screens and are passed through to this screen's caller
	       // unchanged.
	       if (resultCode == 9001 || resultCode == 9004 || resultCode == 9006) {
				setResult(resultCode, data);
				finish();
	       }		
		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the refresh and returns result 6 with "Sel" -1, meaning no point chosen, plus
		// the update flag.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (myTimer != null) {
				myTimer.purge();
				myTimer.cancel();
				myTimer = null;  
			}
			
			Intent mIntent = new Intent();
			mIntent.putExtra("Sel", -1);
			mIntent.putExtra("Update", bUpdateDataStatus); 
			setResult(6, mIntent);
		}
		return super.onKeyDown(keyCode, event);
	}
		
	//-----SUBS----

	private void AddToFavs() {
		

		if (SelectionMode && SelCount > 0) {
			
		int pointsadded = 0;
			
		for(int i = 0; i < NearestList.GetSize(); ++i) {
				int id = NearestList.GetIndex(i);
					
				if (PointSelected.get(id)) {
					int iPt = copyPointToFavs(id);
					// Only a 0 code counts; e.g. three selected with one already stored reports 2.
					if (iPt == 0) ++pointsadded;
				}
			}
			
			Common.toastMessage(getString(R.string.app_pointsadded).replace("%1", Integer.toString(pointsadded)));
			
		} else {
			
				int iFav = copyPointToFavs(SavedPointRef);
				if (iFav == 0){
					Common.toastMessage(getString(R.string.add_favourites_added).replace("%1", XmlPullParsing.GetPointTitle(SavedPointRef)));
				}
				if (iFav == 1) {
					Common.toastMessage(getString(R.string.pt_already_exists).replace("%1", XmlPullParsing.GetPointTitle(SavedPointRef)));
				}
		}
		
		finish();
	}
	
	/**
	 * Title is "<points label> N" or the route target label, then ", <search>(title, desc)" for
	 * active terms, the wedge label if filtering, and the selection count when above 0.
	 */
	private void UpdateTitle() {
		
		String Title;
		
		if (bRouteDest) Title = getString(R.string.route_SelectTarget);
		else {
			Title = getString(R.string.selpoint_points) + " " + Integer.toString(PointList.size());
		}
		
		if (SearchTitle.length() > 0 || SearchDesc.length() > 0) {
			
			Title += ", " + getString(R.string.openroute_menu_search) + "(";
			if (SearchTitle.length() > 0) Title += SearchTitle;
			if (SearchDesc.length() > 0) {
				if (SearchTitle.length() > 0) Title += ", ";
				Title += SearchDesc;
			}
			
			Title += ")";

		}
		
	if (WedgeFilter && Settings.LookWedge > 0) Title += ", " +  getString(R.string.compassedit_view) + " " + Common.NearViewLabel(Settings.LookWedge);	
		
		if (SelCount > 0) Title += ", " + getString(R.string.app_selection) + " " + Integer.toString(SelCount);
		
		setTitle(Title);
	}
	
	  /**
	   * Shared by DataService and MapService tasks; onSuccess tells them apart by the returned
	   * message.
	   */
	  protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {

		@Override
		public void onFailure(String message) {
			Common.toastMessage("Save data Error");
			
		}

		@Override
		public void onSuccess(String message) {

			if (message.contains("delsel")) {
				bUpdateDataStatus = true;
				SelectionMode = false;
				menu.findItem(6).setChecked(SelectionMode);
				ClearSelection(-1);

			} else if (message.contentEquals("FQ")) {
				  ShowTextView(Common.MapServiceString, getString(R.string.foursquare));

			}

		}
	  }; 		
	  
	  
	/**
	 * Result 6 with the chosen point index, whether data changed, and whether a route target was
	 * asked for.
	 */
	private void SelectPointAndExit(int iSel) {
		

		  Intent mIntent = new Intent();
		  mIntent.putExtra("Sel", iSel);
		  mIntent.putExtra("Update", bUpdateDataStatus);
		  mIntent.putExtra("RouteDest", bRouteDest);
		  setResult(6, mIntent);
		  finish();
		  
		
	}
	
	/**
	 * Speech goes out as a broadcast limited to this app's own package, so only its receiver gets
	 * it.
	 */
	private void say(String text){
    	Intent intent = new Intent("de.telnono.android.nav.receiver");
    	intent.putExtra("message", text);
    	intent.putExtra("result", 40);
    	intent.putExtra("dialogmessage", "");
    	intent.setPackage(Common.AppContext.getPackageName());
    	sendBroadcast(intent);
	}	
	
	private void ToggleRefresh() {
		
		Settings.DistanceUpdatePointList = !Settings.DistanceUpdatePointList;
		bSaveSettings = true;
		SetRefresh();
				
	}
	
	private void PlaySound(int sID) {

		    // Getting the user sound settings
		    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		    float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		    // Plays at the user's music volume, e.g. 5 of 15 gives 0.33 for both channels.
		    float volume = actualVolume / maxVolume;
		    if (loaded)
		    	soundPool.play(sID, volume, volume, 1, 0, 1f);
	}
	
    /**
     * With a selection the options act on all selected points and SavedPointRef is -1; otherwise
     * iPos must be a valid row and the row's point becomes SavedPointRef.
     */
    private void ShowContextOptions(int iPos) {
	      Intent myIntent = new Intent(NearestListActivity.this, OptionsListActivity.class);
	      myIntent.putExtra("Mode", 18);
	      
		  String Title;
		    
		  if (SelectionMode && SelCount > 0) {
		    	SavedPointRef = -1;
			    Title = getString(R.string.app_selection) + " " + Integer.toString(SelCount);
		   } else {
			    SavedPointRef = ItemIndex.get(iPos);
			    Title = XmlPullParsing.Point_Titles.get(SavedPointRef).toString();
		   }
		    
	      myIntent.putExtra("Sel", SavedPointRef);  
	      myIntent.putExtra("Title", Title);
	      startActivityForResult(myIntent, 0);  
		
    }

	/**
	 * Without a position every candidate gets distance 0.0, so only alphabetical sorting is
	 * applied. A non-empty Filter_Points restricts the candidates to its indices; otherwise every
	 * loaded point is used.
	 */
	private void BuildNearestList() {
		NearestList.Clear();

		//---Without location the points are listed without distance
		if (!LocationOK) {
			if (XmlPullParsing.Filter_Points.size() > 0) {
				for (int i = 0; i < XmlPullParsing.Filter_Points.size(); ++i) {
					int id = XmlPullParsing.Filter_Points.get(i);
					NearestList.AddPoint(XmlPullParsing.GetPointTitle(id), id, 0.0);
				}
			} else {
				for (int i = 0; i < XmlPullParsing.GetSize(); ++i) NearestList.AddPoint(XmlPullParsing.GetPointTitle(i), i, 0.0);
			}

			if (bSortAplh) NearestList.SortAlph();
			return;
		}

		// Falls back to XmlPullParsing's current position when NearestList holds no coordinates.
		if (NearestList.moveLat == 0 && NearestList.moveLng == 0) {
			NearestList.moveLat = XmlPullParsing.currentLat;
			NearestList.moveLng = XmlPullParsing.currentLng;
		}

		if (XmlPullParsing.Filter_Points.size() > 0) {
			for (int i = 0; i < XmlPullParsing.Filter_Points.size(); ++i) {
				int id = XmlPullParsing.Filter_Points.get(i);
				double dist = Common.Distance(XmlPullParsing.GetLat(id).floatValue(), XmlPullParsing.GetLng(id).floatValue(), NearestList.moveLat, NearestList.moveLng);
				NearestList.AddPoint(XmlPullParsing.GetPointTitle(id), id, dist);
			}
		} else {
			for (int i = 0; i < XmlPullParsing.GetSize(); ++i) {
				double dist = Common.Distance(XmlPullParsing.GetLat(i).floatValue(), XmlPullParsing.GetLng(i).floatValue(), NearestList.moveLat, NearestList.moveLng);
				NearestList.AddPoint(XmlPullParsing.GetPointTitle(i), i, dist);
			}
		}

		// Distance sort takes precedence; with neither flag the points stay in load order.
		if (Settings.DistanceSortPointList) NearestList.SortDistance();
		else if (bSortAplh) NearestList.SortAlph();
	}

	/**
	 * Appends rows without clearing, so callers clear the three lists first. SelCount is recounted
	 * here from the listed rows only.
	 */
	private void FillList(int CurPos) {
        SelCount = 0;
		BuildNearestList();
		int SelPos = -1;

			for (int i = 0; i < NearestList.GetSize(); ++i) {
				int id = NearestList.GetIndex(i);
				if (IsInSearch(id)) {
					String Desc = "";
					if (LocationOK) {
						Desc = ",\n" + Common.GetDistanceInfo(NearestList.GetDist(i), true, false);

						if (HeadingOK) {
							int iHeading = Common.GetHeading(XmlPullParsing.GetLat(id), XmlPullParsing.GetLng(id));

							// A heading of 0 gets no heading text and is never removed by the
							// wedge filter.
							if (!(iHeading == 0)) {
								//Points outside the view wedge are left out
								if (WedgeFilter && !Common.IsInWedge(iHeading, Settings.LookWedge)) continue;
								Desc += ", " + Common.GetHeadingString(iHeading);
							}

						}
					}

					String Name = NearestList.GetTitle(i);
					boolean selStatus = (SelectionMode && PointSelected.get(id));
					if (selStatus) ++SelCount;
					String OptionText = Name + Desc;

					PointList.add(OptionText);
					ItemIndex.add(XmlPullParsing.Point_Index.get(id));
					ItemSelected.add(selStatus);

					// SelPos is NearestList's position i of the point whose index equals CurPos,
					// and the list scrolls there.
					if (CurPos == id) SelPos = i;
				}

			}


			if (!SelectionMode) {
				ListArrayAdapter adapter = new ListArrayAdapter(NearestListActivity.this, PointList);
				SelectListView.setAdapter(adapter);
			} else {
				ListArrayCheckable adapter = new ListArrayCheckable(NearestListActivity.this, PointList, ItemSelected);
				SelectListView.setAdapter(adapter);
			}

			if (SelPos > -1) {
				SelectListView.setFocusableInTouchMode(true);
				SelectListView.setSelection(SelPos);
			}
			
		UpdateTitle();
				
	}
	
	private void UpdatePointList(int CurPos) {
		
		PointList.clear(); ItemIndex.clear(); ItemSelected.clear();
		FillList(CurPos);	
	}

	/**
	 * A point must have GetEnabled above 1 to show. With both terms set, title and description
	 * must each contain theirs; e.g. title "bus" and desc "stop" reject a point with title "Bus
	 * Station" and desc "closed".
	 */
	private boolean IsInSearch(int ind) {
		boolean match = true;

		if (SearchTitle.length() == 0 && SearchDesc.length() == 0) {
	  		   if (XmlPullParsing.GetEnabled(ind) > 1) match = true;
	  		   else match = false; //Skryta data oblast
		}
			  else {
				  
				  if ((SearchTitle.length() > 0 || SearchDesc.length() > 0) && !(XmlPullParsing.GetEnabled(ind) > 1)) match = false;
				  else {
					  String strTitle = XmlPullParsing.Point_Titles.get(ind).toString();
					  String strDesc = XmlPullParsing.Point_Desc.get(ind).toString();
					  strTitle = strTitle.toLowerCase();
					  strDesc = strDesc.toLowerCase(); 

					  if (SearchTitle.length() > 0 && SearchDesc.length() > 0) {
					  	if (!(strTitle.contains(SearchTitle) && strDesc.contains(SearchDesc))) match = false;
					  }
					  else {
						  	if (SearchTitle.length() > 0 && SearchDesc.length() == 0 && !strTitle.contains(SearchTitle)) match = false;
						  	else if (SearchTitle.length() == 0 && SearchDesc.length() > 0 && !strDesc.contains(SearchDesc)) match = false;
					  }
				  }
			  }
		
		return match;
	}
	
	
	private void ShowPointSearchDialog() {

		Intent myIntent = new Intent(this, PointFilterActivity.class);
		myIntent.putExtra("Mode", 1);
		myIntent.putExtra("Dialog", getString(R.string.openroute_menu_search));

		myIntent.putExtra("Title", SearchTitle);
		myIntent.putExtra("Desc", SearchDesc);

		startActivityForResult(myIntent, 0);
  
    }

	/**
	 * Starts a two-second timer with no initial delay when auto refresh is on, otherwise cancels
	 * the running one.
	 */
	private void SetRefresh() {
		
		if (Settings.DistanceUpdatePointList) {
			myTimer = new Timer();
		    myTimer.schedule(new TimerTask() {         
		    	@Override
		        public void run() {
		            TimerMethod();
		        }
		    }, 0, 2000);
		    
		} else
			if (myTimer != null) {
				myTimer.purge();
				myTimer.cancel();
				myTimer = null;  
			}
		
	}
	
	private void TimerMethod()    {
	    // Timer callbacks run on a background thread, so the list work is posted to the UI thread.
	    this.runOnUiThread(Timer_Tick);
	}
		
	private void ShowTextView(String text, String Title) {
		Intent intent = new Intent(this, AboutActivity.class);
		intent.putExtra("Title", Title);
		intent.putExtra("Content", text);
		startActivity(intent);
	}

	
	private void OpenMedia(String sPath) {
		
	    // Text files go first to another app's launch intent; getLaunchIntentForPackage returns
	    // null when it is not installed, the putExtra then throws, and the catch opens a generic
	    // text viewer.
	    if (sPath.contains(".txt")) {
	    	
	    	try {
				Intent mIntent = getPackageManager().getLaunchIntentForPackage("cz.ace.talkman");
				mIntent.putExtra("Data", sPath);
				mIntent.putExtra("Type", 4);
				startActivity(mIntent);	
			} catch (Exception e) {
				   Uri uri = Uri.parse("file://" + sPath);
				   Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				   intent.setDataAndType(uri,"text/plain"); 
				   startActivity(intent);
			}
	    	
	      } else {
		   
	    Uri uri = Uri.parse("file://" + sPath);
	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	    // Only .jpg, .html and .mp3 get a viewer; any other media path opens nothing.
	    if (sPath.contains(".jpg")) intent.setDataAndType(uri,"image/*"); 
	    else if (sPath.contains(".html")) intent.setDataAndType(uri,"text/html"); 
	    else if (sPath.contains(".mp3")) intent.setDataAndType(uri,"audio/mp3"); 
	    else return;
	    startActivity(intent);
	      }

	}
}
