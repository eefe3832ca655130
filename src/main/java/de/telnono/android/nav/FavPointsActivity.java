/*
 * Shows the favourite points stored in XmlPullParsing.Fav_Points as a filterable, sortable list
 * and runs actions on a chosen point. FillList rebuilds the rows from NearestList, which
 * BuildNearestList fills with each point's distance from the last movement position and sorts
 * according to the shared Settings flags. ItemIndex maps each row back to a Fav_Points index. A
 * tap either returns the point to the caller or opens OptionsListActivity with a command list, and
 * PointRef is set just before so onActivityResult knows which point the returned command acts on.
 * Child activities report back by result code, and onActivityResult either handles that code here
 * or forwards it to the caller through setResult and finish.
 */
package de.telnono.android.nav;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.ArrayList;

public class FavPointsActivity extends AppCompatActivity {
	/**
	 * Index into Fav_Points of the point the context menu, the delete dialog and the copy actions
	 * work on; it is set on tap or long press and read later when results come back, so it must
	 * still name the same point until then.
	 */
	private int PointRef = 0;
	/**
	 * Kept parallel to PointList: row p on screen is the favourite at Fav_Points index
	 * ItemIndex.get(p).
	 */
	private ArrayList<Integer> ItemIndex = new ArrayList<>(); //holds list of point indexes (Items displayed is filtered and sorted)
	/**
	 * Row captions, in the same order and of the same length as ItemIndex; both are cleared
	 * together before every FillList.
	 */
	private ArrayList<String> PointList = new ArrayList<>();
	private ListView SelectListView;
	/**
	 * Set only when the launching intent carries a "ShowContext" key; the value stored under that
	 * key is ignored.
	 */
	private boolean bShowContext = false;
	/**
	 * Lowercased filter strings returned by PointFilterActivity; an empty string turns off
	 * filtering on that field.
	 */
	private String SearchTitle="";
	private String SearchDesc="";
	private Menu menu;
	boolean LocationOK=true; //dont sort by distance and dont display heading if false
	boolean HeadingOK=true;
	/**
	 * Decided only when a point is copied into the opened file, and sent back to the caller as
	 * "RouteDest".
	 */
	private boolean bRouteDest=false; //destination is a route, not a database
	/**
	 * When set, a short tap returns the point to the caller instead of opening the command list.
	 */
	private boolean bReturnLoc = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_point);

		Bundle extras = getIntent().getExtras(); //Get extra bundle content
		 if (extras != null) {
			 // Only the presence of these keys matters, so any value turns the option on.
			 if (extras.containsKey("ShowContext"))  bShowContext=true;
			 if (extras.containsKey("ReturnLoc")) bReturnLoc=true;
		 }

		// The shared layout has two floating buttons that this list never uses, so both are
		// hidden.
		FloatingActionButton LLayout = findViewById(R.id.opt_f1);
		LLayout.setVisibility(View.INVISIBLE);
		LLayout = findViewById(R.id.opt_f2);
		LLayout.setVisibility(View.INVISIBLE);

		SelectListView = findViewById(R.id.SelectListView);
		SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			  // The row position goes through ItemIndex because rows are filtered and sorted; if
			  // only points 4 and 7 pass the filter, tapping row 1 selects point 7.
			  if (bReturnLoc) {
				 //Return selected point location
				  SelectPoint(ItemIndex.get(position));
			  } else {
				  //Show context menu
				  PointRef = ItemIndex.get(position);
				  ShowContextMenu();
			  }
		  }
		});
		SelectListView.setLongClickable(true);
		SelectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				// The menu opens on a long press only when ShowContext was requested; returning
				// true consumes the long press in every case, so the short-tap handler does not
				// also fire.
				if (bShowContext) {
					Common.VibrateContext(); //Vibrate on Context Menu
					PointRef = ItemIndex.get(pos);//index of list pos
					ShowContextMenu();
					}
				return true; }
		});

		// A position whose two coordinates are both zero counts as unknown; these checks run
		// before FillList, which may then copy the last known location into moveLat and moveLng,
		// so the flags keep the state from the moment the screen opened.
		if (NearestList.moveLat==0 && NearestList.moveLng==0) LocationOK=false;
		if (NearestList.moveLat_prev==0 && NearestList.moveLng_prev==0) HeadingOK=false;
		// The count in the title is the total number of favourites, not the number of rows left
		// after filtering.
		this.setTitle(this.getString(R.string.pt_favourites)+" ("+Integer.toString(XmlPullParsing.Fav_Points.size())+")");
		// -1 means no row is scrolled to.
		FillList(-1); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menu=menu;
		// Item ids 0, 1 and 2 match the cases in onOptionsItemSelected, and getItem(1) and
		// getItem(2) depend on these three items being added first, before PrepareMenu.
		menu.add(0, 0, 0, this.getString(R.string.openroute_menu_search));
		menu.add(0, 1, 0, this.getString(R.string.pointlist_sort_alph));
		menu.getItem(1).setCheckable(true);
		menu.add(0, 2, 0, this.getString(R.string.pointlist_sort));
		menu.getItem(2).setCheckable(true);

		Settings.PrepareMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two sort options toggle and exclude each other: turning distance on clears
		// alphabetical. Choosing an option that is already checked turns it off, and the list then
		// keeps the plain Fav_Points order.
		switch (item.getItemId()) {
			case 0: //Search
				ShowPointSearchDialog();
				break;
			case 1: //Sort by alphabet
				Settings.fav_bSortAplh=!Settings.fav_bSortAplh;
				Settings.fav_bSortDist=false;
				UpdatePointList(-1);
				break;
			case 2: //Sort by distance
				Settings.fav_bSortDist=!Settings.fav_bSortDist;
				Settings.fav_bSortAplh=false;
				UpdatePointList(-1);
				break;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.getItem(1).setChecked(Settings.fav_bSortAplh);
		// With no known location, distance sorting is hidden. Otherwise a checked distance sort
		// takes priority and clears the alphabetical flag, so at most one checkmark shows.
		if (!LocationOK) menu.getItem(2).setVisible(false); //no location - cannot sort by Distance
		else if (Settings.fav_bSortDist) {
			menu.getItem(2).setChecked(true);
			Settings.fav_bSortAplh=false; //turn off Sort Alphabetical
		}
		else menu.getItem(2).setChecked(false);

		return true;
	}
	@Override
	protected void onActivityResult (int RequestCode, int Result, Intent data) {
		super.onActivityResult(RequestCode, Result, data);
		// The result codes are tested in separate ifs, not else-if, so each block handles only its
		// own code. After an edit, the title or coordinates may have changed, so the whole list is
		// rebuilt.
		if (Result==50) { //Edit point
			PointList.clear();
			ItemIndex.clear();

			FillList(-1);
		}

		if (Result == 13) {
			//Return from filter dialog
			if (data.hasExtra("filter")) {
				// Both values are lowercased here, and IsInSearch lowercases each point's text, so
				// matching ignores case.
				SearchTitle = data.getExtras().getString("filter").toLowerCase();
				SearchDesc = data.getExtras().getString("filterdesc").toLowerCase();
				PointList.clear();
				ItemIndex.clear();
				FillList(-1);
			}
		}

		// "Sel" holds the index that cCmdList paired with the chosen caption. Cases 1 to 11 follow
		// the order of the -1 items added in ShowContextMenu, and cases from 9001 up are the
		// explicit indexes given there, so reordering either side changes which action runs.
		if (Result==38) { //Context Menu option
			int PointIndex = data.getExtras().getInt("Sel");
            switch (PointIndex) {
				case 9001: //GPSSimulationActivity
					// Coordinates are passed as strings, and the result code is the menu code
					// itself, so the caller can tell which action was chosen.
					data.putExtra("Lat", Float.toString(XmlPullParsing.Fav_Points.get(PointRef).Lat));
					data.putExtra("Lng", Float.toString(XmlPullParsing.Fav_Points.get(PointRef).Lng));
					data.putExtra("SourceDescription",XmlPullParsing.Fav_Points.get(PointRef).Title);
					setResult(PointIndex,data);
					finish();
					break;
				case 9002: //Make call
				case 9003: //Open web
					// Only the index and the "fav" flag are sent, so the caller looks up the point
					// in Fav_Points itself.
					data.putExtra("Sel", PointRef); 
					data.putExtra("fav", true); //favorites points
					setResult(PointIndex,data); 
					finish();
					break;
				case 9010: //Foursquare detail
					//check if network available
					if (Common.isNetworkAvailable()) {
						// The point's Data field supplies the identifier for the detail query;
						// when the reply succeeds with "FQ", onResponseListener shows the text in
						// a separate screen.
						String venue1=XmlPullParsing.Fav_Points.get(PointRef).Data;
						new MapService(FavPointsActivity.this, "FqPOIDetail", onResponseListener).execute(new String[]{Common.CreateFqDetailQuery(venue1), "200"});
					}
					else Common.toastMessage(this.getString(R.string.app_connectionerr));
					break;
				case 9012:  //Navigate GoogleMapIntent
					// The shared flag has to be set before NavigatePoint or PoiPoint is called;
					// cases 3 and 4 clear it for the same two methods.
					Common.bGoogleMapIntent=true; //G. Directions
					NavigatePoint();
					break;
				case 9013: //Points of Interest by GoogleMapIntent
					Common.bGoogleMapIntent=true; //G. Directions
					PoiPoint();
					break;
                case 1: SelectPoint(PointRef); break; //Track point
				// The address lookup and its display are handled entirely by Common.GetAddress,
				// with this activity as its context.
				case 2: Common.GetAddress(XmlPullParsing.Fav_Points.get(PointRef).Lat,XmlPullParsing.Fav_Points.get(PointRef).Lng, this); break;
				case 3: Common.bGoogleMapIntent=false; PoiPoint(); break; //Points of Interest
				case 4: //Navigate
						Common.bGoogleMapIntent=false;  //G. Directions
						NavigatePoint();
						break;
				case 5: //Edit point
						// The edit screen gets the current location and the point index; a result
						// of 50 from it rebuilds the list above.
						Intent intent = new Intent(this, PointEditActivity.class);
						intent.putExtra("Point_Lat", Common.Lat);
						intent.putExtra("Point_Lng", Common.Lng);
						intent.putExtra("Point_Index", PointRef);
						intent.putExtra("fav", true);
						startActivityForResult(intent, 0);  //result code must match in onActivityResult
						break;
				case 6: //Remove point
						DeleteSelPoint();
						break;
				case 7: //Description dialog
						Common.ShowDialogOK(XmlPullParsing.Fav_Points.get(PointRef).Description, this.getString(R.string.app_ok), this);
						break;
				case 8: { //Record
						// The recording path is built from the point's Record name inside the _fav
						// folder, the same path DeleteFavPoint removes; if the file is missing,
						// the action does nothing.
						String RecordFile = Common.getDwData()+"/DotWalker/_fav/" + XmlPullParsing.Fav_Points.get(PointRef).Record + ".3gp";
						File f = new File(RecordFile);
						if (f.exists()) {
							Intent intent2 = new Intent(this, TextInfo.class);
							intent2.putExtra("Data", RecordFile);
							intent2.putExtra("Type", 12); //Data - preffix, 12-record
							intent2.putExtra("Title", "");
							startActivity(intent2);
						}
						break;
				}
				case 9: { //Point Compass
					Intent CompassIntent = new Intent(this, CompassActivity.class);
					CompassIntent.putExtra("Point_Name", XmlPullParsing.Fav_Points.get(PointRef).Title);
					CompassIntent.putExtra("DataFile", "fav");
					CompassIntent.putExtra("Point_Index", PointRef);
					startActivity(CompassIntent);
					break;
				}
				case 10: { //Copy to..
					// The result of 3 from this picker, carrying SelData, is handled at the end of
					// this method, and it still relies on PointRef.
					Intent intent2 = new Intent(this, DataListActivity.class);
					intent2.putExtra("path", "/_route");
					intent2.putExtra("title", this.getString(R.string.main_menu_route));
					intent2.putExtra("IncludeOpened", "");
					startActivityForResult(intent2, 0);  //result code must match in onActivityResult
					break;
				}
				case 11: { //Copy to database
					Intent intent2 = new Intent(this, DataListActivity.class);
					intent2.putExtra("path", "/_database"); //open List of databases directly
					intent2.putExtra("title", this.getString(R.string.main_menu_database));
					intent2.putExtra("IncludeOpened", "");
					startActivityForResult(intent2, 0);  //result code must match in onActivityResult
					break;
				}
            }
		}

		// A route file chosen further down the chain is passed to the caller under result code 17,
		// and this screen closes.
		if (Result==70) {
			//Pass chosen route file back
			if (data.hasExtra("NavigFile")) data.putExtra("NavigFile",data.getExtras().getString("NavigFile"));
			setResult(17,data);
			finish();
		}
		// These codes from the places screens are forwarded unchanged, together with their data.
		if (Result==9001 || Result==9004 || Result==9006 || Result==9008) {
			//Pass the choice made in the Places list back
			setResult(Result,data);
			finish();
		}
		if (Result==3) {
			//Return from DataListActivity - copy point to route file or database
			if (data.hasExtra("SelData")) {
				String SelData = data.getExtras().getString("SelData");
				// SelData is a folder path under the data root; both routes and databases store
				// their points in route.dat, and the method stops with a message if that file is
				// missing.
				String SelFile=Common.getDwData()+SelData+"/route.dat";
				File route = new File(SelFile);
				if (!route.exists()) { Common.toastMessage("Cannot find: "+SelData); return; } //Cannot find route file

				// If the target is the file that is already open, the point is appended in memory
				// and its new index, PointsSize-1 (the last entry), is returned so the caller
				// refreshes.
				if (route.getAbsolutePath().equals(XmlPullParsing.DataFile)) { //selected file is Opened file
					 //Add point to the opened route
					XmlPullParsing.AddPointAndViewString(XmlPullParsing.Fav_Points.get(PointRef).Title, XmlPullParsing.Fav_Points.get(PointRef).Description,
							XmlPullParsing.Fav_Points.get(PointRef).Class, XmlPullParsing.Fav_Points.get(PointRef).Lat, XmlPullParsing.Fav_Points.get(PointRef).Lng,
							"", XmlPullParsing.Fav_Points.get(PointRef).Data, XmlPullParsing.Fav_Points.get(PointRef).Views);

					// The destination counts as a route whenever the selected path does not
					// contain "_database".
					bRouteDest = !SelData.contains("_database"); //destination route is not database (from filelist)
					SelectPointAndExit(XmlPullParsing.PointsSize-1);
				} 
				else { //Copy point to destination file
					// For any other file, DataService "copysel" copies the selected POI_Points
					// into CopyToDest. POI_Points is cleared and given this one point, so the copy
					// holds exactly this favourite, but anything POI_Points held before is
					// dropped.
					XmlPullParsing.CopyToDest=SelData; //Destination for CopySel in DataService 
                    //Copy Current point to POI_Points
					XmlPullParsing.POI_Points.clear();
					String views=XmlPullParsing.Fav_Points.get(PointRef).Views;
					XmlPullParsing.PointEntry pt = new XmlPullParsing.PointEntry(
							XmlPullParsing.Fav_Points.get(PointRef).Title,
							XmlPullParsing.Fav_Points.get(PointRef).Description,
							XmlPullParsing.Fav_Points.get(PointRef).Class,
							XmlPullParsing.Fav_Points.get(PointRef).Lat,
							XmlPullParsing.Fav_Points.get(PointRef).Lng,
							0.0,0,
							XmlPullParsing.Fav_Points.get(PointRef).Data,views,
							XmlPullParsing.Fav_Points.get(PointRef).Record);
					XmlPullParsing.POI_Points.add(pt);

					// The list holds only the point just added, so this marks that single entry as
					// selected for the copy.
					for (int i=0;i<XmlPullParsing.POI_Points.size();i++) XmlPullParsing.POI_Points.get(i).SetSelected(true); //select all points
					new DataService("copysel", onResponseListener).execute(new String[]{});
				}
			}
		}
	}	


	 /**
	  * Clears both parallel lists so FillList appends to empty lists; Sel is a Fav_Points index to
	  * scroll to, or -1 for none.
	  */
	 private void UpdatePointList(int Sel) {
		//Fill List - sort & filter only
		PointList.clear();
		ItemIndex.clear();
		FillList(Sel);
	}
		
	
	 /**
	  * Rebuilds NearestList, then walks it in its sorted order and keeps only points that pass
	  * IsInSearch. Each kept point gives a caption of the form title, then a new line with the
	  * distance, then the heading, plus its Fav_Points index.
	  */
	 private void FillList(int Sel) {
		 BuildNearestList();
		 int NListSel=-1;

		 for (int i=0;i<NearestList.GetSize();i++) { //search all points and add distance
             int iPoint = NearestList.GetIndex(i);
             if (IsInSearch(iPoint)) {
				 String Dist="";
				 if (LocationOK) {
					 // Distance is shown only when a location is known. The heading is added only
					 // when a previous location is also known, and a computed heading of 0 is left
					 // out.
					 Dist = ",\n" + Common.GetDistanceInfo(NearestList.GetDist(i), true, false);
					 if (HeadingOK) { //build heading info
						 int Heading = Common.GetHeading(XmlPullParsing.Fav_Points.get(iPoint).Lat, XmlPullParsing.Fav_Points.get(iPoint).Lng);
						 if (Heading != 0) Dist = Dist + ", " + Common.GetHeadingString(Heading);
					 }
				 }
				 // The caption and the index are added in the same step so the two lists stay
				 // aligned.
				 PointList.add(NearestList.GetTitle(i) + Dist); //Filtered item
				 ItemIndex.add(iPoint); //point index refering to points array
				 if (Sel==iPoint) NListSel = i; //position in PointList
			 }
		 }
		 // A new adapter is built on every rebuild, so the view always shows the freshly filled
		 // PointList.
		 ListArrayAdapter adapter = new ListArrayAdapter(this, PointList);
		 SelectListView.setAdapter(adapter);

		 //Set selected Item 
		 if (NListSel > -1) {
			 SelectListView.setFocusableInTouchMode(true);
			 SelectListView.setSelection(NListSel); //refer to PointList, not Fav_Points
		 }
	}
	
	 
	/**
	 * If no movement position is set, it falls back to XmlPullParsing.currentLat and currentLng
	 * and writes them into NearestList's shared fields, so the position stays set after this
	 * screen closes. Every favourite is added with its distance from that position. The distance
	 * sort wins over the alphabetical sort, and with neither flag set the Fav_Points order is
	 * kept.
	 */
	private void BuildNearestList() {
		//Create Distance List of Nearest Points
		NearestList.Clear();
		if (NearestList.moveLat == 0 && NearestList.moveLng == 0) {
			 NearestList.moveLat = XmlPullParsing.currentLat; //use last known location
			 NearestList.moveLng = XmlPullParsing.currentLng;
		}
		for (int i=0;i<XmlPullParsing.Fav_Points.size();i++) {
			 NearestList.AddPoint(XmlPullParsing.GetFavPointTitle(i),i,Common.Distance(XmlPullParsing.Fav_Points.get(i).Lat,XmlPullParsing.Fav_Points.get(i).Lng,NearestList.moveLat,NearestList.moveLng));
        }
		if (Settings.fav_bSortDist) NearestList.SortDistance(); //sort points by distance
		else if (Settings.fav_bSortAplh) NearestList.SortAlph(); //sort points by title
	}


	 /**
	  * One listener serves both the MapService and the DataService calls: any failure shows the
	  * same message, and a success does something only for "FQ".
	  */
	 protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
        @Override
        public void onFailure(String response) {
			Common.toastMessage("Save data Error");
        }
        @Override
        public void onSuccess(String response) {
            if (response.contentEquals("FQ")) {
				ShowTextView(Common.MapServiceString,FavPointsActivity.this.getString(R.string.foursquare));
			}
        }
    };


	/**
	 * Entries that don't apply to this point are still added, with an empty caption, so the count
	 * and order of the -1 items, and with them the case numbers in onActivityResult, stay the same
	 * for every point.
	 */
	private void ShowContextMenu() {
		 Intent MenuIntent = new Intent(this, OptionsListActivity.class); //List of Points - fill list from separate Intent
		 MenuIntent.putExtra("Mode", 38);
		 String desc=XmlPullParsing.Fav_Points.get(PointRef).Description;
		 String Web="";
		 String Phone="";
		// The web address and phone number are looked for only in a non-empty description.
		if (desc.length()>0) {
			Web=Common.GetWebFromDescription(desc);
			Phone=Common.GetPhoneNumberFromDescription(desc);
		}

		 cCmdList cmdlist = new cCmdList();
		 cmdlist.addItem(this.getString(R.string.track_point),-1); //Track point only
		 cmdlist.addItem(this.getString(R.string.menu_current_address),-1); //Online get address
		 String s1=this.getString(R.string.app_google_places_nearest);
		 // Falls back to the general caption when the string for the nearest option is empty.
		 if (s1.length()==0) s1=this.getString(R.string.app_google_places);
		 cmdlist.addItem(s1,-1);

		cmdlist.addItem(this.getString(R.string.router_title),-1);
		cmdlist.addItem(this.getString(R.string.editpoint_title),-1);
		cmdlist.addItem(this.getString(R.string.rem_favourites),-1);
		
		{
			String Placemark="";
			if (desc.length()>0) Placemark=this.getString(R.string.editpoint_description); //from description
			cmdlist.addItem(Placemark,-1);

			//Add Popup note (link to Record file)
			Placemark="";
			if (XmlPullParsing.Fav_Points.get(PointRef).Record.length()>0) Placemark=this.getString(R.string.selpoint_record);
			cmdlist.addItem(Placemark,-1);

			Placemark="";
			if (XmlPullParsing.Fav_Points.get(PointRef).Views.length()>0) Placemark=this.getString(R.string.selpoint_views); //Menu Item: Views
			cmdlist.addItem(Placemark,-1);
			
			cmdlist.addItem(this.getString(R.string.pt_copy_route),-1);
			cmdlist.addItem(this.getString(R.string.pt_copy_db),-1);

			String PlacemarkInet="";
			if (Web.length()>0) PlacemarkInet=this.getString(R.string.pt_web); //Menu Item: Web from description
			cmdlist.addItem(PlacemarkInet,9003);
			PlacemarkInet="";
			if (Phone.length()>0) PlacemarkInet=this.getString(R.string.pt_makecall); //Menu Item: Phone from description
			cmdlist.addItem(PlacemarkInet,9002);
			cmdlist.addItem(this.getString(R.string.app_simulation),9001);
				String data=XmlPullParsing.Fav_Points.get(PointRef).Data;
				if (data.length()>0) {
					data.contains("venue");
				}
			cmdlist.addItem(this.getString(R.string.router_title)+"(Maps)",9012); //Navigate by Google Maps intent

		}
		 MenuIntent.putExtra("Title",this.getString(R.string.pt_favourites)+"  - " +XmlPullParsing.Fav_Points.get(PointRef).Title);	 
		 MenuIntent.putExtra("cmd", cmdlist.getCaptions());
		 MenuIntent.putExtra("ind", cmdlist.getIndexes()); 

		 // onActivityResult dispatches on the result code the menu screen returns (38), not on
		 // this request code.
		 startActivityForResult(MenuIntent, 38); 
	}
	 

	
	/**
	 * Returns the point with result 71. The coordinates go from float to String to double, so the
	 * double keeps the float's short decimal form: 50.1f becomes 50.1, whereas widening it
	 * directly gives 50.099998474121094.
	 */
	private void SelectPoint(int Selected) {
		 //Return selected point data to the caller
		 Intent intent = new Intent();
		 
		 intent.putExtra("Title", XmlPullParsing.Fav_Points.get(Selected).Title); 
		 intent.putExtra("Desc", XmlPullParsing.Fav_Points.get(Selected).Description); 
		 intent.putExtra("Lat", Double.parseDouble(String.valueOf(XmlPullParsing.Fav_Points.get(Selected).Lat)));  
		 intent.putExtra("Lng", Double.parseDouble(String.valueOf(XmlPullParsing.Fav_Points.get(Selected).Lng)));
		 intent.putExtra("PtIndex",Selected);  
		 setResult(71,intent); 
		 finish();
	}
	 

	/**
	 * Result 6 tells the caller a point was added to the opened file; "Sel" is its index there,
	 * and "Update" asks for a refresh.
	 */
	private void SelectPointAndExit(int Selected) {
		 //Called after copying a Fav point to the opened route
		 Intent intent = new Intent();
		 intent.putExtra("Sel", Selected); 
		 intent.putExtra("Update", true); 
		 intent.putExtra("RouteDest", bRouteDest);
		 setResult(6,intent); //Add point 
		 finish();
	}
	 

	/**
	 * Needs a network connection. Routing starts at Common.Lat and Common.Lng and ends at the
	 * chosen favourite, and autorun is false, so the router waits for the user to start it.
	 */
	private void NavigatePoint() {
		 if (!Common.isNetworkAvailable()) {
		  	 Common.toastMessage(this.getString(R.string.app_connectionerr));
			 return;
		 }
		 
		 Intent RouterIntent = new Intent(this, RouterActivity.class); 
		 RouterIntent.putExtra("lat",Common.Lat); //start location
		 RouterIntent.putExtra("lng",Common.Lng);
		
		 //Call router with selected (global)
		 double lat = XmlPullParsing.Fav_Points.get(PointRef).Lat; 
		 double lng = XmlPullParsing.Fav_Points.get(PointRef).Lng;
		 RouterIntent.putExtra("lat_dest",lat);
		 RouterIntent.putExtra("lng_dest",lng);
		 RouterIntent.putExtra("point",XmlPullParsing.Fav_Points.get(PointRef).Title);
		 RouterIntent.putExtra("address","");
		 RouterIntent.putExtra("mode",Settings.RouteType);
		 RouterIntent.putExtra("autorun",false); //automatically start routing
		 startActivityForResult(RouterIntent,1);

	}


	/**
	 * Asks for confirmation with the point's title put in place of "%1"; nothing is removed unless
	 * Yes is pressed.
	 */
	private void DeleteSelPoint() {
		 //Remove selected point (global)
		 final Dialog dialog = new Dialog(FavPointsActivity.this);
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 dialog.setContentView(R.layout.dialog_yes_no);

		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setTextSize(Settings.TextSize);
		String s = this.getString(R.string.rem_favourites_question).replace("%1", XmlPullParsing.Fav_Points.get(PointRef).Title);
		text.setText(s);
		  
		 Button dialogButtonYes = (Button) dialog.findViewById(R.id.dialogButtonYes);
		 dialogButtonYes.setTextSize(Settings.TextSize);
		 dialogButtonYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 dialog.dismiss();
					 // Removing the point shifts every later index down by one, so the list and
					 // ItemIndex are rebuilt from scratch and the title count is refreshed.
					 DeleteFavPoint(PointRef);
					 UpdatePointList(-1); 
					 FavPointsActivity.this.setTitle(FavPointsActivity.this.getString(R.string.pt_favourites)+" ("+Integer.toString(XmlPullParsing.Fav_Points.size())+")");
				}
		 });
		 
		 Button dialogButtonNo = (Button) dialog.findViewById(R.id.dialogButtonNo);
		 dialogButtonNo.setTextSize(Settings.TextSize);
		 dialogButtonNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 dialog.dismiss();
				}
		 });
		 dialog.show();
	}
	 
	
	/**
	 * The parameter shadows the field. Any recording file is deleted first, while its name can
	 * still be read from the entry, and the result of that delete is not checked.
	 */
	private void DeleteFavPoint(int PointRef) {
		String Rec=XmlPullParsing.Fav_Points.get(PointRef).Record;
		
		if (Rec.length()>0) {
			String RecordFile=Common.getDwData()+"/DotWalker/_fav/" + Rec + ".3gp";
			File f = new File(RecordFile);
			f.delete(); //Delete the point's record file
		}
		XmlPullParsing.Fav_Points.remove(PointRef); 	 
	}

	
	/**
	 * Opens the places screen for this favourite with an empty category; the codes 9001, 9004,
	 * 9006 and 9008 it returns are forwarded to the caller in onActivityResult.
	 */
	private void PoiPoint() {
		 Intent intent = new Intent(this, GooglePOIActivity.class); 
		 
		 //Call POI service with category
		 intent.putExtra("Category","");
		 intent.putExtra("Ref_Fav",PointRef);
		 startActivityForResult(intent,0);

	}	


	/**
	 * With both filters set, a point must match both. With one set, only that one is checked:
	 * SearchTitle "park" with an empty SearchDesc keeps "City Park" whatever its description says.
	 */
	private boolean IsInSearch(int i) {
		//Check if point (index i) is in Search (Item selected in FilterDialog) 
		boolean bInSearch=true;
		
		if (SearchTitle.length()==0 && SearchDesc.length()==0) return true; //return all points
		if (SearchTitle.length()>0 || SearchDesc.length()>0) {
			String pt=XmlPullParsing.Fav_Points.get(i).Title;
			String d=XmlPullParsing.Fav_Points.get(i).Description;
			pt=pt.toLowerCase();
			d=d.toLowerCase();
			
			if (SearchTitle.length()>0 && SearchDesc.length()>0) { //filter Title + Description non case sensistive
				if (!pt.contains(SearchTitle) || !d.contains(SearchDesc)) bInSearch=false;
			} else if (SearchTitle.length()>0 && SearchDesc.length()==0) { //filter Title
				if (!pt.contains(SearchTitle)) bInSearch=false;
			} else if (SearchTitle.length()==0 && SearchDesc.length()>0) { //filter Desc
				if (!d.contains(SearchDesc)) bInSearch=false;
			}
		}
		return bInSearch;
	}
	
	
	/**
	 * The dialog opens with the last search values filled in, and its reply comes back as result
	 * 13.
	 */
	private void ShowPointSearchDialog() {
		 Intent intent = new Intent(this, PointFilterActivity.class); 
		 intent.putExtra("Mode", 1);  //Search in Title + Desc
		 intent.putExtra("Dialog", this.getString(R.string.openroute_menu_search));  
		 intent.putExtra("Title",SearchTitle);  //Load last values
		 intent.putExtra("Desc",SearchDesc);
		 startActivityForResult(intent, 0);
	}


	/**
	 * Shows the given text under the given title in a separate screen.
	 */
	private void ShowTextView(String s, String Title) {
		 Intent intent = new Intent(this, AboutActivity.class);  
		 intent.putExtra("Title", Title);
		 intent.putExtra("Content",s);
		 startActivity(intent); 
	}

}
