/*
 * Lists the points held in XmlPullParsing.POI_Points, each with its distance from a reference
 * location passed in the launching intent, and lets the user act on one point or on a checked set
 * of points. Extras read in onCreate set mode flags. These flags decide which commands
 * ShowContextMenu offers and what a plain tap does. The chosen command id comes back through
 * onActivityResult, which dispatches to helpers; most of them end by setting a result code for the
 * caller and finishing. Selection is kept both in ItemSelected and in each point's own selected
 * flag, and the code copies one into the other before a helper reads it.
 */
package de.telnono.android.nav;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SearchListActivity extends AppCompatActivity
{
	/**
	 * Declared but not assigned here; ShowList and RefreshListSelection build local adapters
	 * instead.
	 */
	private ArrayAdapter<String> listAdapter;

	/**
	 * Kept from onCreateOptionsMenu so that later code can find the selection-mode item by id. Any
	 * code calling menu.findItem needs the options menu to have been created first.
	 */
	private Menu menu;

	private ListView SelectListView;

	/**
	 * These three lists are parallel to POI_Points: row i shows ItemTitle[i], maps to point
	 * ItemIndex[i], and is checked when ItemSelected[i] is true. ShowList fills ItemIndex with 0,
	 * 1, 2 … in order, so a row position and its point index are the same number.
	 */
	private ArrayList<String> ItemTitle = new ArrayList<String>();
	private ArrayList<Integer> ItemIndex = new ArrayList<Integer>();
	private ArrayList<Boolean> ItemSelected = new ArrayList<Boolean>();

	/**
	 * Reference position that each point's distance is measured from. It is boxed because it stays
	 * null when the intent carries no such extra.
	 */
	private Double RefLat;
	private Double RefLng;

	/**
	 * Cleared in onCreate when the previous movement coordinates in NearestList are both zero.
	 * When it is false, ShowList builds row titles without a compass heading.
	 */
	boolean HeadingOK = true;

	/**
	 * While true, a tap toggles a row's check box instead of opening the command list, and
	 * RefreshListSelection uses the checkable adapter.
	 */
	private boolean SelectionMode = false;

	/**
	 * Mode flags, each set only by the presence of an intent extra. bReturnLoc makes a tap return
	 * the point's coordinates. bRefPoint and bPoiBasic add the description to row titles and
	 * change the command list. bSelectMapPoint makes Back report -1 to the caller.
	 */
	boolean bReturnLoc = false;
	boolean bRefPoint = false;
	boolean bSelectMapPoint = false;
	boolean bPoiBasic = false;

	private String DialogTitle = "";

	private Integer ShowType = 0;
	private final int SHOW_RESULTS = 1;

	/**
	 * Number of checked rows. The tap handler and RefreshListSelection recount it with a full
	 * scan; it is not adjusted step by step.
	 */
	private int SelCount = 0;

	private boolean bImportPointsMode = false;

	/**
	 * Used three ways: as the request code and the "Mode" extra when OptionsListActivity is
	 * started, and as the result code onActivityResult expects back for a chosen command.
	 */
	private int MODE_CONTEXT_OPTIONS = 38;

	/**
	 * Holds a point's whole Data string when that string contains "venues". GetFourSquareDetails
	 * turns it into a detail query.
	 */
	private String SelPtId = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_poi);

		SelectListView = (ListView) findViewById(R.id.SelectListView);

		Log.e("DW", "------------SearchListActivity------------------");

		// Both previous move coordinates at zero is taken to mean that no movement has been
		// recorded, so there is no heading to show.
		if((NearestList.moveLat_prev == 0) && (NearestList.moveLng_prev == 0))
			HeadingOK = false;

		// Only the presence of the flag keys matters; their values are never read. Title, RefLat
		// and RefLng keep their defaults when absent.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			if(bundle.containsKey("Title"))
				DialogTitle = bundle.getString("Title");

			if(bundle.containsKey("RefLat"))
				RefLat = bundle.getDouble("RefLat");

			if(bundle.containsKey("RefLng"))
				RefLng = bundle.getDouble("RefLng");

			if(bundle.containsKey("ReturnLoc"))
			{
				bReturnLoc = true;
				Log.e("DW", "------- ReturnLoc -------");
			}

			if(bundle.containsKey("RefPoint"))
			{
				bRefPoint = true;
				Log.e("DW", "------- .RefPoint -------");
			}

			if(bundle.containsKey("SelectMapPoint"))
				bSelectMapPoint = true;

			if(bundle.containsKey("ImportPointsMode"))
			{
				Log.e("DW", "------- .ImportPointsMode -------");
				bImportPointsMode = true;
			}

			if(bundle.containsKey("poi"))
			{
				Log.e("DW",  "------- SearchListAct.Poi basic -------");
				bPoiBasic = true;
			}
		}

		SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index, long id)
			{
				// In selection mode the tap flips the row's flag, updates the visible check box,
				// recounts all checked rows and shows the count in the title. For example, tapping
				// two rows gives SelCount 2.
				if(SelectionMode)
				{
					boolean bState = ItemSelected.get(ItemIndex.get(index));
					ItemSelected.set(ItemIndex.get(index), !bState);
					CheckItem(index, !bState);

					SelCount = 0;
					for(boolean bSel : ItemSelected)
					{
						if(bSel == true)
							++SelCount;
					}

					UpdateTitle();
				}
				else if(bReturnLoc)
				{
					// Returning a location takes priority over the command list, so a single tap
					// ends the activity with that point.
					SelectPointDefault(ItemIndex.get(index));
				}
				else
					ShowContextMenu(ItemIndex.get(index));
			}

		});

		SelectListView.setLongClickable(true);
		SelectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id)
			{
				// A long press opens the command list even while selection mode is on, but never
				// in return-location mode. The row position is passed directly, which equals the
				// point index because of how ItemIndex is filled.
				if(!bReturnLoc)
				{
					Common.VibrateContext();
					ShowContextMenu(index);
				}
				return true;
			}
		});

		// ShowList must run after the flags and reference position are read, because row titles
		// depend on HeadingOK, bPoiBasic, bRefPoint and RefLat/RefLng.
		ShowList();
	}

	/**
	 * getChildAt counts only the rows currently on screen, so the adapter position is shifted by
	 * the first visible position. For example, row 12 with row 10 at the top is child 2.
	 */
	private void CheckItem(final int index, boolean bChecked)
	{
		int firstPosition = SelectListView.getFirstVisiblePosition();
		View wantedView = SelectListView.getChildAt(index - firstPosition);
		((CheckBox) wantedView.findViewById(R.id.CheckBox01)).setChecked(bChecked);
	}

	/**
	 * Example: DialogTitle "Results", 12 points, 3 checked in selection mode gives "Results(12), "
	 * followed by the filter label and " 3". With nothing checked, only "Results(12)" is shown.
	 */
	private void UpdateTitle()
	{
		if(SelectionMode && (SelCount > 0))
			setTitle(DialogTitle + "(" + Integer.toString(XmlPullParsing.POI_Points.size()) + ")" + ", " + getString(R.string.title_activity_point_filter) + " " + Integer.toString(SelCount));
		else
			setTitle(DialogTitle + "(" + Integer.toString(XmlPullParsing.POI_Points.size()) + ")");
	}

	/**
	 * Rebuilds all rows from scratch. All check flags are reset to false and the plain,
	 * non-checkable adapter is used, whatever the value of SelectionMode.
	 */
	private void ShowList()
	{
		ItemTitle.clear();
		ItemIndex.clear();
		ItemSelected.clear();

		setTitle(DialogTitle + "(" + Integer.toString(XmlPullParsing.POI_Points.size()) + ")");
		ShowType = SHOW_RESULTS;

		Double Distance;
		// Distances are written into the shared points before sorting, so SortPointEntries and
		// later readers such as RefreshListSelection see current values.
		for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
		{
			Distance = Common.Distance(RefLat, RefLng, XmlPullParsing.POI_Points.get(i).Lat, XmlPullParsing.POI_Points.get(i).Lng);
			XmlPullParsing.POI_Points.get(i).Distance = Distance;
		}

		XmlPullParsing.SortPointEntries();

		String title;

		// Each title is built as distance, then heading when known, then the point title (plus the
		// description in POI-basic or reference-point mode) put in front. For example: "Station,
		// Main St, 120 m, NE".
		for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
		{
			title = Common.GetDistanceInfo(XmlPullParsing.POI_Points.get(i).Distance, true, false);
			if(HeadingOK)
			{
				String heading_str = Common.GetHeadingString(Common.GetHeading(XmlPullParsing.POI_Points.get(i).Lat, XmlPullParsing.POI_Points.get(i).Lng));

				title += ", " + heading_str;
			}

			if(bPoiBasic || bRefPoint)
				title = GetPointTitle(i) + ", " + XmlPullParsing.POI_Points.get(i).Description + ", " + title;
			else
				title = GetPointTitle(i) + ", " + title;

			ItemTitle.add(title);
			ItemIndex.add(i);

			ItemSelected.add(false);
		}

		ListArrayAdapter adapter = new ListArrayAdapter(this, ItemTitle);
		SelectListView.setAdapter(adapter);
	}

	/**
	 * Reports a chosen point index in the "Sel" extra with result code 1029. Callers pass -1 for
	 * Back and -2 for "use the points' selected flags".
	 */
	private void SelectMapPoint(int PtNumber)
	{
		Intent resultIntent = new Intent();
		resultIntent.putExtra("Sel", PtNumber);
		setResult(1029, resultIntent);
		finish();
	}

	/**
	 * Both copy targets open DataListActivity on a fixed data path. The chosen folder comes back
	 * as result code 3 with a "SelData" extra, which onActivityResult handles.
	 */
	private void GetTargetRoute()
	{
		Intent cpyRouteMenuIntent = new Intent(this, DataListActivity.class);
		cpyRouteMenuIntent.putExtra("path", "/_route");
		cpyRouteMenuIntent.putExtra("title", getString(R.string.main_menu_route));
		startActivityForResult(cpyRouteMenuIntent, 0);
	}

	private void GetTargetDatabase()
	{
		Intent cpyDbMenuIntent = new Intent(this, DataListActivity.class);
		cpyDbMenuIntent.putExtra("path", "/_database");
		cpyDbMenuIntent.putExtra("title", getString(R.string.main_menu_database));
		startActivityForResult(cpyDbMenuIntent, 0);
	}

	/**
	 * Needs a network connection. The current position in Common.Lat/Lng becomes the start and
	 * point Ln the destination, with the route type from Settings.
	 */
	private void ShowRouter(int Ln)
	{
		if(!Common.isNetworkAvailable())
		{
			Common.toastMessage(getString(R.string.app_connectionerr));
			return;
		}

		Intent intent = new Intent(this, RouterActivity.class);
		intent.putExtra("lat", Common.Lat);
		intent.putExtra("lng", Common.Lng);

		double dest_Lat = XmlPullParsing.POI_Points.get(Ln).Lat;
		double dest_Lng = XmlPullParsing.POI_Points.get(Ln).Lng;

		intent.putExtra("lat_dest", dest_Lat);
		intent.putExtra("lng_dest", dest_Lng);

		intent.putExtra("point", XmlPullParsing.POI_Points.get(Ln).Title);
		intent.putExtra("address", "");
		intent.putExtra("mode", Settings.RouteType);
		intent.putExtra("autorun", false);

		startActivityForResult(intent, 1);
	}

	private void GetFourSquareDetails()
	{
		if(Common.isNetworkAvailable())
		{
			new MapService(this, "FqPOIDetail", onResponseListener).execute(new String[] { Common.CreateFqDetailQuery(SelPtId), "200" });
		}
		else
			Common.toastMessage(getString(R.string.app_connectionerr));
	}

	/**
	 * Uses the first checked row, or point 0 when none is checked. Locale.ENGLISH keeps a dot as
	 * the decimal separator, for example "geo:50.087000,14.421000?q=Title Desc". The intent is
	 * limited to the maps app package.
	 */
	private void GetGgMapDetails()
	{
		int Sel = 0;
		for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
		{
			if(ItemSelected.get(i) == true)
			{
				Sel = i;
				break;
			}
		}

		Uri uri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?q=%s", XmlPullParsing.POI_Points.get(Sel).Lat, XmlPullParsing.POI_Points.get(Sel).Lng, XmlPullParsing.POI_Points.get(Sel).Title + " " + XmlPullParsing.POI_Points.get(Sel).Description));
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		intent.setPackage("com.google.android.apps.maps");
		startActivity(intent);
	}

	/**
	 * Selected is read only when a single point is the target. Options item 0 passes -1, but that
	 * item is visible only while a multi-selection exists, so in that case the selection branch
	 * runs instead.
	 */
	private void ShowContextMenu(int Selected)
	{
		String title;

		ArrayList<String> cmdList = new ArrayList<String>();
		ArrayList<Integer> indexList = new ArrayList<Integer>();

		// The single-point case applies unless selection mode is on with at least one row checked.
		boolean bSingleMarkerSelected = !(SelectionMode && (SelCount > 0)); // either marker or selection

		// The single point becomes the only selected one, in both ItemSelected and the points' own
		// flags, because the command handlers later look it up through one of these two.
		if(bSingleMarkerSelected)
		{
			for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
			{
				ItemSelected.set(i, false);
				XmlPullParsing.POI_Points.get(i).SetSelected(false);
			}

			XmlPullParsing.POI_Points.get(Selected).SetSelected(true);
			title = XmlPullParsing.POI_Points.get(Selected).Title;
			ItemSelected.set(Selected, true);
		}
		else
		{
			title = getString(R.string.app_selection) + " " + Integer.toString(SelCount);

			// Copies row checks into the points' flags so that handlers using GetSelection, and
			// services reading the points, see the same set.
			for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
			{
				Boolean bSel = ItemSelected.get(i);
				XmlPullParsing.POI_Points.get(i).SetSelected(bSel);
			}
		}

		// cmdList and indexList are filled in step: each label is paired with a command id that
		// onActivityResult switches on. Branches differ by mode, and multi-selection gets fewer
		// commands.
		if(bRefPoint)
		{
			if(bSingleMarkerSelected)
			{
				cmdList.add(getString(R.string.track_point));
				indexList.add(1);

				cmdList.add(getString(R.string.menu_current_address));
				indexList.add(9005);

				cmdList.add(getString(R.string.app_google_places_nearest));
				indexList.add(9006);

				cmdList.add(getString(R.string.pt_copy_route));
				indexList.add(2);
				cmdList.add(getString(R.string.pt_copy_db));
				indexList.add(3);
				cmdList.add(getString(R.string.router_title));
				indexList.add(4);
				cmdList.add(getString(R.string.add_favourites));
				indexList.add(9004);

				cmdList.add(getString(R.string.app_simulation));
				indexList.add(9001);

				cmdList.add(getString(R.string.gg_map_detail));
				indexList.add(9011);

				// The point-detail command is offered only when the point's Data mentions
				// "venues". Its Data is stored for the later query.
				String s = XmlPullParsing.POI_Points.get(Selected).Data;
				if(s.length() > 0)
				{
					if(s.contains("venues"))
					{
						SelPtId = s;

						cmdList.add(getString(R.string.selpoint_aboutpoint));
						indexList.add(10);
					}
				}
			}
			else
			{
				cmdList.add(getString(R.string.app_saveseelected));
				indexList.add(5);
			}
		}
		else
		{
			// Import mode offers only the import command, for a single point or a selection alike.
			if(bImportPointsMode)
			{
				cmdList.add(getString(R.string.pt_import_selected));
				indexList.add(6);
			}
			else if(bSelectMapPoint && bSingleMarkerSelected)
			{
				cmdList.add(getString(R.string.track_point));
				indexList.add(1);
			
				cmdList.add(getString(R.string.menu_current_address));
				indexList.add(9005);
			
				cmdList.add(getString(R.string.app_google_places_nearest));
				indexList.add(9006);

				cmdList.add(getString(R.string.pt_copy_route));
				indexList.add(2);
				cmdList.add(getString(R.string.pt_copy_db));
				indexList.add(3);
				cmdList.add(getString(R.string.router_title));
				indexList.add(4);
				
				cmdList.add(getString(R.string.add_favourites));
				indexList.add(9004);

				cmdList.add(getString(R.string.app_simulation));
				indexList.add(9001);
			}
			else // usual POI
			{
				if(bSingleMarkerSelected)
				{
					cmdList.add(getString(R.string.track_point));
					indexList.add(1);

					if(bPoiBasic)
					{
						cmdList.add(getString(R.string.menu_current_address));
						indexList.add(9005);

						cmdList.add(getString(R.string.app_google_places_nearest));
						indexList.add(9006);
					}
				}

				cmdList.add(getString(R.string.pt_copy_route));
				indexList.add(2);

				cmdList.add(getString(R.string.pt_copy_db));
				indexList.add(3);

				if(bSingleMarkerSelected)
				{
					cmdList.add(getString(R.string.router_title));
					indexList.add(4);
				}

				if(bPoiBasic)
				{
					if(bSingleMarkerSelected == false)
					{
						cmdList.add(getString(R.string.db_menu_add));
						indexList.add(7);
					}

					cmdList.add(getString(R.string.add_favourites));
					indexList.add(9004);

					cmdList.add(getString(R.string.app_simulation));
					indexList.add(9001);

					cmdList.add(getString(R.string.gg_map_detail));
					indexList.add(9011);
				}

				if(bSingleMarkerSelected && bPoiBasic)
				{
					String s = XmlPullParsing.POI_Points.get(Selected).Data;
					Log.e("DW", "dat " + s);
					if(s.length() > 0)
					{
						if(s.contains("venues"))
						{
							SelPtId = s;

							cmdList.add(getString(R.string.selpoint_aboutpoint));
							indexList.add(10);
						}
					}
				}
			}
		}

		// Converted to plain arrays because they are passed as intent extras. The order of the two
		// arrays must match so that the picked label maps to its id.
		int[] Ind;
		String[] cmd;

		Ind = new int[indexList.size()];
		cmd = new String[indexList.size()];
		for(int i = 0; i < indexList.size(); i++)
		{
			Ind[i] = indexList.get(i);
			cmd[i] = cmdList.get(i);
		}

		Intent ListIntent = new Intent(this, OptionsListActivity.class);
		ListIntent.putExtra("Mode", MODE_CONTEXT_OPTIONS);
		ListIntent.putExtra("Title", title);
		ListIntent.putExtra("cmd", cmd);
		ListIntent.putExtra("ind", Ind);
		startActivityForResult(ListIntent, MODE_CONTEXT_OPTIONS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		String s;

		// The picked command id arrives in "Sel". The switch relies on the selection having been
		// synced by ShowContextMenu just before.
		if(resultCode == MODE_CONTEXT_OPTIONS)
		{
			Bundle extras = data.getExtras();
			int Sel = extras.getInt("Sel");

			switch(Sel)
			{
				case 1: // Track point
				{
					// GetSelection returns -1 when no point is flagged. SelectPointDefault then
					// either ignores it (ReturnSelection) or passes it on as the "add all checked"
					// marker.
					int Pt = GetSelection();
					SelectPointDefault(Pt);
				}
				break;
				case 2: // Copy route
				{
					GetTargetRoute();
				}
				break;

				case 3: // Copy data base
				{
					GetTargetDatabase();
				}
				break;

				case 4:	// router
				{
					int Pt = GetSelection();
					ShowRouter(Pt);
				}
				break;
				case 5:
				{
					AddPoiToCurrentData(-1);
				}
				break;
				case 6:
				{
					if(bImportPointsMode)
					{
						// Pushes row checks into the points' flags; the caller then reads them
						// after receiving -2.
						for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
						{
							Boolean bSel = ItemSelected.get(i);
							XmlPullParsing.POI_Points.get(i).SetSelected(bSel);
						}

						SelectMapPoint(-2);
					}

					if(bSelectMapPoint)
					{
						SelectMapPoint(-2);
					}
				}
				break;

				case 7:
				{
					AddPoiToCurrentData(-1);
				}
				break;

				case 9001:
				{
					SetSimulated();
				}
				break;

				case 9005:
				{
					// The first checked row is used, falling back to point 0 when none is checked.
					// The same rule is used for 9006, SetSimulated and the maps details.
					int Pt = 0;
					for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
					{
						if(ItemSelected.get(i) == true)
						{
							Pt = i;
							break;
						}
					}

					Common.GetAddress(XmlPullParsing.POI_Points.get(Pt).Lat, XmlPullParsing.POI_Points.get(Pt).Lng, this);
				}
				break;

				case 9006:
				{
					int Pt = 0;
					for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
					{
						if(ItemSelected.get(i) == true)
						{
							Pt = i;
							break;
						}
					}

					Intent intent = new Intent();
					intent.putExtra("Ref_Poi", Pt);
					setResult(9006, intent);
					finish();
				}
				break;

				case 9004:
				{
					AddPoiToFavs();
				}
				break;

				case 9011:
				{
					GetGgMapDetails();
				}
				break;

				case 10:	// detail of point
				{
					GetFourSquareDetails();
				}
				break;
			}
		}

		// Result code 3 comes from DataListActivity with the chosen folder name under the data
		// root.
		if(resultCode == 3)
		{
			if(data.hasExtra("SelData"))
			{
				s = data.getExtras().getString("SelData");

				// route.dat is created in an existing folder so the copy has a file to write to.
				// If the folder is missing or creation fails, a folder holding only route.xml gets
				// a message about XML, and any other case gets a not-found message.
				File fr = new File(Common.getDwData() + s + "/route.dat");
				File fd = new File(Common.getDwData() + s);
				if(fd.exists())
				{
					try
					{
						fr.createNewFile();
					}
					catch(Exception e) {}
				}

				if(!fr.exists())
				{
					File xmlroute = new File(Common.getDwData() + s + "/route.xml");
					if(xmlroute.exists())
					{
						Common.toastMessage("XML data not supported");
						return;
					}
					else
					{
						Common.toastMessage(getString(R.string.app_searchend) + ": " + s);
						return;
					}
				}

				// The destination is handed to DataService through the shared XmlPullParsing
				// field. The "copysel" reply then clears the selection and rebuilds the list.
				XmlPullParsing.CopyToDest = s;

				new DataService("copysel", onResponseListener).execute();
			}
		}

		// Result code 70 from a child activity is passed on to this activity's caller unchanged,
		// and this activity closes.
		if(resultCode == 70)
		{
			if(data.hasExtra("NavigFile"))
				data.putExtra("NavigFile", data.getExtras().getString("NavigFile"));

			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * The plain title is used except for class "intersection", or "residence" when
	 * Settings.ShowCat is on. Those get a localized label followed by the point's own title, for
	 * example label + ", Main St".
	 */
	private String GetPointTitle(int i)
	{
		boolean bRoad;
		String title = "";

		int MaxIndex = XmlPullParsing.POI_Points.size();
		if(i > MaxIndex)
			return title;

		title = XmlPullParsing.POI_Points.get(i).Title;
		bRoad = false;

		String Class = XmlPullParsing.POI_Points.get(i).Class;
		if(Class.length() > 0)
		{
			if(Class.equals("intersection"))
			{
				bRoad = true;
				title = Common.GetAppString(R.string.map_layer_intersection);
			}

			if(Settings.ShowCat)
			{
				if(Class.equals("residence"))
				{
					bRoad = true;
					title = Common.GetAppString(R.string.editpoint_menu_address);
				}
			}
		}

		if(bRoad)
			title = title + ", " + XmlPullParsing.POI_Points.get(i).Title;

		return title;
	}

	/**
	 * Shared by MapService and DataService calls. The reply string selects the action, and the
	 * checks run in order, so a reply containing "OK" always rebuilds the list even if it also
	 * contains "copysel".
	 */
	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener()
	{
		@Override
		public void onFailure(String error)
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(SearchListActivity.this);
			dlgAlert.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					}
			);

			dlgAlert.setMessage("Error: " + error);
			dlgAlert.show();
		}

		@Override
		public void onSuccess(String result)
		{
			Log.e("DW", "POI.Result " + result);
			if(result.contains("OK"))
			{
				ShowList();
			}
			else if(result.contentEquals("FQ"))
			{
				ShowTextView(Common.MapServiceString, getString(R.string.foursquare));
			}
			else if(result.contains("copysel"))
			{
				ClearSelectionAfterAction();
				ShowList();

				Common.toastMessage(getString(R.string.app_saved));
			}
			else
				Common.toastMessage(getString(R.string.app_searchend));
		}
	};

	private void ShowTextView(String MessageString, String MessageTitle)
	{
		Intent fqIntent = new Intent(this, AboutActivity.class);
		fqIntent.putExtra("Title", MessageTitle);
		fqIntent.putExtra("Content", MessageString);
		startActivity(fqIntent);
	}

	/**
	 * Reads the points' own selected flags rather than ItemSelected, and returns the first flagged
	 * index, or -1 when none is flagged.
	 */
	private int GetSelection()
	{
		int Sel = -1;

		for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
		{
			if(XmlPullParsing.POI_Points.get(i).GetSelected())
			{
				Sel = i;
				break;
			}
		}

		return Sel;
	}

	/**
	 * Coordinates are sent as text via Float.toString with result code 9001, so the caller
	 * receives strings rather than numbers.
	 */
	private void SetSimulated()
	{
		int Sel = 0;
		for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
		{
			if(ItemSelected.get(i) == true)
			{
				Sel = i;
				break;
			}
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("Lat", Float.toString(XmlPullParsing.POI_Points.get(Sel).Lat));
		resultIntent.putExtra("Lng", Float.toString(XmlPullParsing.POI_Points.get(Sel).Lng));
		resultIntent.putExtra("SourceDescription", XmlPullParsing.POI_Points.get(Sel).Title);
		setResult(9001, resultIntent);
		finish();
	}

	/**
	 * Priority of modes: returning a location, then picking a map point, then adding to the
	 * current data.
	 */
	private void SelectPointDefault(int Selected)
	{
		if(bReturnLoc)
			ReturnSelection(Selected);
		else if(bSelectMapPoint)
			SelectMapPoint(Selected);
		else
			AddPoiToCurrentData(Selected);
	}

	private void ReturnSelection(int Selected)
	{
		if(Selected != -1)
		{
			Intent resultIntent = new Intent();
			resultIntent.putExtra("Title", XmlPullParsing.POI_Points.get(Selected).Title);
			// Converting the float through its decimal string keeps the short form: 50.1f becomes
			// 50.1, whereas a direct widening cast would give 50.099998474121094.
			resultIntent.putExtra("Lat", Double.parseDouble(String.valueOf(XmlPullParsing.POI_Points.get(Selected).Lat)));
			resultIntent.putExtra("Lng", Double.parseDouble(String.valueOf(XmlPullParsing.POI_Points.get(Selected).Lng)));
			setResult(70, resultIntent);
			finish();
		}
	}

	// ---------------------- POI ------------------------------------------

	private void AddPoiToCurrentData(int Selected)
	{
		// -1 means "every checked row" and copies each point with its Data. A single index copies
		// just that point with empty Data, unless an earlier mode branch returns first.
		if(Selected == -1)
		{
			for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
			{
				if(ItemSelected.get(i) == true)
				{
					XmlPullParsing.AddPointAndViewString(XmlPullParsing.POI_Points.get(i).Title, XmlPullParsing.POI_Points.get(i).Description, XmlPullParsing.POI_Points.get(i).Class, XmlPullParsing.POI_Points.get(i).Lat, XmlPullParsing.POI_Points.get(i).Lng, "", XmlPullParsing.POI_Points.get(i).Data, XmlPullParsing.POI_Points.get(i).Views);
				}
			}
		}
		else
		{
			if(bPoiBasic)
			{
				Log.e("DW:POI", "here baby");
				Intent resultIntent = new Intent();
				resultIntent.putExtra("Sel", Selected);
				setResult(1029, resultIntent);
				finish();
				return;
			}

			// In reference-point mode the chosen point is marked directly in the shared list, and
			// the caller finds it through result code 9008.
			if(bRefPoint)
			{
				Intent resultIntent = new Intent();
				XmlPullParsing.POI_Points.get(Selected).Selected = true;
				setResult(9008, resultIntent);
				finish();
				return;
			}

			XmlPullParsing.AddPointAndViewString(XmlPullParsing.POI_Points.get(Selected).Title, XmlPullParsing.POI_Points.get(Selected).Description, XmlPullParsing.POI_Points.get(Selected).Class, XmlPullParsing.POI_Points.get(Selected).Lat, XmlPullParsing.POI_Points.get(Selected).Lng, "", "", XmlPullParsing.POI_Points.get(Selected).Views);
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("NavigFile", "update"); // dummy
		setResult(70, resultIntent);
		finish();
	}

	/**
	 * Adds each checked row to the favourites. A positive id from FavPoints_Add triggers a toast
	 * with the point's title replacing "%1". Result 9004 is returned even when every point already
	 * existed.
	 */
	private void AddPoiToFavs()
	{
		int dbID = 0;

		for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
		{
			if(ItemSelected.get(i) == true)
			{
				dbID = XmlPullParsing.FavPoints_Add(XmlPullParsing.POI_Points.get(i).Title, XmlPullParsing.POI_Points.get(i).Description, XmlPullParsing.POI_Points.get(i).Class, XmlPullParsing.POI_Points.get(i).Lat, XmlPullParsing.POI_Points.get(i).Lng, XmlPullParsing.POI_Points.get(i).Views, XmlPullParsing.POI_Points.get(i).Record, XmlPullParsing.POI_Points.get(i).Data);
				if(dbID > 0) // was already in data base
				{
					String pt_exists = getString(R.string.pt_already_exists).replace("%1", XmlPullParsing.POI_Points.get(i).Title);
					Common.toastMessage(pt_exists);
				}
			}
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("ShowContext", true);
		setResult(9004, resultIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// When picking a map point, Back reports -1 to the caller before the default Back handling
		// finishes the activity.
		if((keyCode == KeyEvent.KEYCODE_BACK) && bSelectMapPoint)
			SelectMapPoint(-1);

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		this.menu = menu;

		// Items are added with ids 0 to 3 in order, so the getItem positions below match those
		// ids.
		menu.add(0, 0, 0, getString(R.string.menu_multiple_selection_options));
		menu.add(0, 1, 0, getString(R.string.app_saveseelected));
		menu.add(0, 2, 0, getString(R.string.app_selection));
		menu.add(0, 3, 0, getString(R.string.app_selectall));

		if(bReturnLoc)
		{
			menu.getItem(2).setVisible(false);
			menu.getItem(3).setVisible(false);
		}
		else
		{
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setCheckable(true);
			menu.getItem(2).setChecked(SelectionMode);
		}

		Settings.PrepareMenu(menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The multiple-selection command is visible only while at least one row is checked in
		// selection mode.
		menu.getItem(0).setVisible(SelectionMode && (SelCount > 0));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Context
			case 0:
			{
				ShowContextMenu(-1);
			}
			break;

			// Save selected
			case 1:
			{
				if(bReturnLoc)
					Common.toastMessage(getString(R.string.selpoint_selpoint_title));
			}
			break;

			// select for copy route/copy db
			case 2:
			{
				// Leaving selection mode clears every row check. Entering it keeps existing
				// checks, and RefreshListSelection recounts them.
				SelectionMode = !SelectionMode;
				menu.findItem(2).setChecked(SelectionMode);

				if(SelectionMode == false)
				{
					for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
						ItemSelected.set(i, false);
				}

				RefreshListSelection();
			}
			break;

			// Select all
			case 3:
			{
				if(SelectionMode == false)
				{
					SelectionMode = true;
					menu.findItem(2).setChecked(SelectionMode);
				}

				for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
				{
					ItemSelected.set(i, true);
				}

				RefreshListSelection();
			}
			break;
		}

		return false;
	}

	/**
	 * Rebuilds titles as point title plus distance, without heading or description. It also copies
	 * the row checks into the points' flags and recounts SelCount, so it must run after any change
	 * to ItemSelected.
	 */
	private void RefreshListSelection()
	{
		SelCount = 0;
		ShowType = SHOW_RESULTS;

		ItemTitle.clear();
		ItemIndex.clear();

		for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
		{
			String title = GetPointTitle(i) + " " + Common.GetDistanceInfo(XmlPullParsing.POI_Points.get(i).Distance, true, false);
			ItemTitle.add(title);

			if(ItemSelected.get(i))
			{
				XmlPullParsing.POI_Points.get(i).SetSelected(true);
				++SelCount;
			}
			else
				XmlPullParsing.POI_Points.get(i).SetSelected(false);

			ItemIndex.add(i);
		}

		if(SelectionMode)
		{
			ListArrayCheckable adapter = new ListArrayCheckable(this, ItemTitle, ItemSelected);
			SelectListView.setAdapter(adapter);
		}
		else
		{
			ListArrayAdapter adapter = new ListArrayAdapter(this, ItemTitle);
			SelectListView.setAdapter(adapter);
		}

		UpdateTitle();
	}

	/**
	 * Turns selection mode off and clears both copies of the selection. The caller must rebuild
	 * the list afterwards, as the "copysel" reply does.
	 */
	private void ClearSelectionAfterAction()
	{
		SelectionMode = false;
		menu.findItem(2).setChecked(SelectionMode);

		for(int i = 0; i < XmlPullParsing.POI_Points.size(); i++)
		{
			XmlPullParsing.POI_Points.get(i).SetSelected(false);
			ItemSelected.set(i, false);
		}
	}
}
