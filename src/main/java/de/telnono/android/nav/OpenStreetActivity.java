/*
 * Shows a reusable list screen for choosing a download radius, a reference point and a save
 * target, then hands the chosen coordinates back to the caller. One ListView serves three menus,
 * and Mode records which one is showing. CmdList maps each row position to a command id, and the
 * click listener dispatches on that id. The coordinates come from the launching intent or the
 * current position. Results from other screens can replace them (result codes 1, 6 and 9). A
 * broadcast receiver, registered only between onResume and onPause, finishes with code 71 on
 * success or shows an error dialog.
 */
package de.telnono.android.nav;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class OpenStreetActivity extends AppCompatActivity {

	private ArrayAdapter<String> listAdapter;

	/**
	 * Index into dRad_List, restored from Settings in onCreate and written back to Settings when a
	 * radius is picked.
	 */
	private int RadIndex = 0;
	/**
	 * Index into sRef_List: it becomes 1 after a point is selected (code 6) and 2 after a map
	 * point click (code 1).
	 */
	private int ReferenceLocation = 0;
	/**
	 * sendRequest treats a latitude and longitude that are both zero as having no location.
	 */
	private Double pLat = 0.0;
	private Double pLng;
	private Double pRad;

	/**
	 * Replaced in onCreate by the "Title" extra plus " map". It is returned as "OSMFile" on
	 * broadcast success and as "title" from sendRequest.
	 */
	private String Title = "OSM map";

	/**
	 * Menu shown: 0 is the main list, 1 is the radius list and 3 is the save-as list. The back key
	 * returns to the main list whenever Mode is above 0.
	 */
	private int Mode = 0;
	/**
	 * Ten radii, indexed by RadIndex and by the mode argument of GetTileInf, which covers the same
	 * positions 0 to 9.
	 */
	double[] dRad_List = new double[] { 0.05, 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 50 };
	/**
	 * Filled with localized labels in onCreate: 0 own position, 1 selected point, 2 from map, 3
	 * from address.
	 */
	private String[] sRef_List = new String[] { "", "", "", ""};
	private String SelectedRefPointSource = sRef_List[0];
	private boolean AsMapTile = false;
	/**
	 * When true, sendRequest returns an empty title. It is set only from the save-as menu, and
	 * only if a data file is loaded.
	 */
	private boolean bAddToData = false;

	/**
	 * PointList, CmdList and ChkList are parallel lists with one entry per row, kept in step by
	 * AddCommandOpt and ClearAdapterOpt.
	 */
	private ArrayList<String> PointList = new ArrayList<>();
	private ArrayList<Integer> CmdList = new ArrayList<>();
	private ArrayList<Integer> ChkList = new ArrayList<>();


	public static class TileEntry {
		double x1;
		double x2;
		double y1;
		double y2;
		String DataName;
		boolean State;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String errMsg = bundle.getString("message");
				int resultCode = bundle.getInt("result");
				if (resultCode == RESULT_OK) {
					// finish() does not return, so in tile mode the code below still runs and sets
					// result 71.
					if (AsMapTile)
						finish();

					Intent returnIntent = new Intent();
					returnIntent.putExtra("OSMFile", Title);
					OpenStreetActivity.this.setResult(71, returnIntent);
					Log.e("OSM.ToMAin", Title);
					finish();
				} else {
					// Any non-OK result with extras, including a missing "result" key, reaches the
					// failure dialog with the "message" text.
					DialogOnOsmFailed(errMsg);
				}
			}
		}


	};


	/**
	 * Returns tile-count text only in tile mode. Modes 0 to 3 count 1 tile, and higher modes map
	 * to fixed counts: mode 5 gives quantity 16. A mode outside 0 to 9 leaves ids at 0 and yields
	 * an empty string.
	 */
	private String GetTileInf(int mode) {
		String Ret = "";
		if (AsMapTile) {
			int ids = 0;
			int iCnt = 1;
			switch (mode) {
				case 0:
				case 1:
				case 2:
				case 3:
					ids = R.plurals.tiles_count;
					break;

				case 4:
					ids = R.plurals.tiles_count;
					iCnt = 4;
					break;

				case 5:
					ids = R.plurals.tiles_count;
					iCnt = 16;
					break;
				case 6:
					ids = R.plurals.tiles_count;
					iCnt = 90;
					break;
				case 7:
					ids = R.plurals.tiles_count;
					iCnt = 342;
					break;
				case 8:
					ids = R.plurals.tiles_count;
					iCnt = 1368;
					break;
				case 9:
					ids = R.plurals.tiles_count;
					iCnt = 8460;
					break;
			}
			if (ids != 0)
				Ret = getResources().getQuantityString(ids, iCnt, iCnt);
		}
		return Ret;
	}


	private void DialogOnOsmFailed(String ErrorText) {
		// Error "800" reports the size of osm.xml and asks whether to go on. Any other message
		// shows a generic service-error dialog.
		if ((ErrorText.equals("800"))) {
			long FLen = new File(Common.getDwData() + "/DotWalker/osm.xml").length();

			// Decimal megabytes: 2,500,000 bytes gives 2.5, shown as "2.5MB" in place of "%1".
			double dMb = FLen / 1E06;

			Log.e("ee", Double.toString(dMb) + " " + Long.toString(FLen));
			NumberFormat f = new DecimalFormat("##.#");

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_yes_no);
			TextView text = dialog.findViewById(R.id.text);
			text.setTextSize(Settings.TextSize);
			String ss = getString(R.string.osm_bigdataquestion);
			text.setText(ss.replace("%1", f.format(dMb) + "MB"));
			Button btnYes = dialog.findViewById(R.id.dialogButtonYes);
			btnYes.setTextSize(Settings.TextSize);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					sendRequest_Parse();
				}
			});
			Button btnNo = dialog.findViewById(R.id.dialogButtonNo);
			btnNo.setTextSize(Settings.TextSize);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			return;
		} else {
			Common.ShowDialogOK(getString(R.string.osm_service_error), getString(R.string.app_ok), this);
		}
	}

	private void sendRequest_Parse() {
	}

	private void sendRequest(Double pLat, Double pLng, Double pRad) {
		if (pLat == 0 && pLng == 0) {
			Common.toastMessage(getString(R.string.app_no_location));
			return;
		}

		Intent returnIntent = new Intent();
		returnIntent.putExtra("lat", pLat);
		returnIntent.putExtra("lng", pLng);
		returnIntent.putExtra("rad", pRad);
		returnIntent.putExtra("tile", AsMapTile);
		// Adding to existing data sends an empty title, and a new download sends Title.
		returnIntent.putExtra("title", bAddToData ? "" : Title);
		setResult(9007, returnIntent);
		finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("OSM.ret", Integer.toString(resultCode));
		// Dispatches on resultCode, not requestCode, so each source screen is identified by the
		// code it returns.
		switch (resultCode) {
			case 1:
				if (data.hasExtra("Lat")) {
					pLat = data.getExtras().getDouble("Lat");
					pLng = data.getExtras().getDouble("Lng");
					// The values arrive scaled by one million: 50123456 becomes 50.123456.
					pLat /= 1000000f;
					pLng /= 1000000f;
					boolean PointClicked = data.getExtras().getBoolean("PointClicked");
					// Only a point click changes the origin label and redraws the list. Otherwise
					// the coordinates change without a visible refresh.
					if (PointClicked) {
						ReferenceLocation = 2;
						SelectedRefPointSource = sRef_List[ReferenceLocation];
						ShowMainList();
					}
				}
				break;
			case 6:
				if (data.hasExtra("Sel")) {
					int selValue = data.getExtras().getInt("Sel");
					// selValue indexes the parsed point lists, whose entries are parsed through
					// toString.
					pLat = Double.parseDouble(XmlPullParsing.Point_Lat.get(selValue).toString());
					pLng = Double.parseDouble(XmlPullParsing.Point_Lng.get(selValue).toString());
					ReferenceLocation = 1;
					SelectedRefPointSource = sRef_List[ReferenceLocation];
					ShowMainList();
				}
				break;
			case 9:
				if (data.hasExtra("Lat")) {
					// Code 9 sends coordinates as strings. The label comes from SourceDescription,
					// and ReferenceLocation is left unchanged.
					double dLat = Double.parseDouble(data.getExtras().getString("Lat"));
					double dLng = Double.parseDouble(data.getExtras().getString("Lng"));
					String SourceDescription = data.getExtras().getString("SourceDescription");
					pLat = dLat;
					pLng = dLng;
					SelectedRefPointSource = SourceDescription;
					ShowMainList();
				}
				break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_street);
		SelectListView = (ListView)findViewById(R.id.SelectListView);

		final Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			// When extras exist, the "Title", "Lat", "Lng" and "Rad" string extras are all needed:
			// a missing one makes trim or parseDouble throw.
			Title = intentExtras.getString("Title").trim() + " map";
			pLat = Double.parseDouble(intentExtras.getString("Lat"));
			pLng = Double.parseDouble(intentExtras.getString("Lng"));
			pRad = Double.parseDouble(intentExtras.getString("Rad"));
		} else {
			// Without extras pRad stays null until ShowMainList sets it from dRad_List.
			pLat = XmlPullParsing.currentLat;
			pLng = XmlPullParsing.currentLng;
		}
		AsMapTile = Settings.MapTiles;

		sRef_List[0] = getString(R.string.ptloc_fromPos);
		sRef_List[1] = getString(R.string.selpoint_navigate_selectedpoint);
		sRef_List[2] = getString(R.string.ptloc_fromMap);
		sRef_List[3] = getString(R.string.ptloc_fromAddress);
		// Set only after the labels are filled, so the first menu shows a localized origin.
		SelectedRefPointSource = sRef_List[ReferenceLocation];


		SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Rows are mapped through CmdList because positions shift: the save row is omitted
				// in tile mode, and the radius list starts at index 3 there.
				int CmdID = CmdList.get(position);
				if (Mode == 0) {
					switch (CmdID) {
						case 0:
							ShowRadList();
							break;
						case 1:
							GetPointLocation();
							break;
						case 2:
							ShowSaveAsList();
							break;
						case 3:
							sendRequest(pLat, pLng, pRad);
							break;

					}

				} else {
					if (Mode == 1) {
						// In the radius list each command id is the dRad_List index. Tile and
						// non-tile modes keep separate saved indexes.
						RadIndex = CmdID;
						if (Settings.MapTiles) {
							Settings.OSMapTileRadiusIndex = RadIndex;
						} else {
							Settings.OSMapRadiusIndex = RadIndex;
						}
						ShowMainList();
					} else {
						if (Mode == 3) {
							// Save-as command 1 means new and 2 means add. Add needs a loaded data
							// file, otherwise a toast appears and bAddToData keeps its value.
							if (CmdList.get(position) == 1)
								bAddToData = false;
							else {
								if (XmlPullParsing.DataFile.length() > 0) {
									bAddToData = true;
								} else {
									Common.toastMessage(getString(R.string.app_noroute));
								}
							}
							ShowMainList();
						}
					}

				}

			}
		});
		if ((Settings.MapTiles)) {
			// RadIndex must be restored before ShowMainList, which reads dRad_List[RadIndex].
			RadIndex = Settings.OSMapTileRadiusIndex;
		} else {
			RadIndex = Settings.OSMapRadiusIndex;
		}

		ShowMainList();

	}


	private ListView SelectListView;


	private void SetAdapterOpt() {
		// A new adapter is built over the shared lists each time a menu is shown.
		listAdapter = new ListArrayAdapterOptions(this, PointList, ChkList);
		SelectListView.setAdapter(listAdapter);
	}

	/**
	 * Cmd goes to CmdList, which drives click handling. Chk goes to ChkList, which is passed to
	 * the adapter.
	 */
	private void AddCommandOpt(String Text, int Cmd, int Chk) {
		PointList.add(Text);
		CmdList.add(Cmd);
		ChkList.add(Chk);
	}

	private void ClearAdapterOpt() {
		PointList.clear();
		CmdList.clear();
		ChkList.clear();
	}


	/**
	 * Rebuilds the main menu and resets Mode to 0. The radius row carries command 0, origin 1,
	 * save 2 and download 3.
	 */
	private void ShowMainList() {
		setTitle(getString(R.string.app_open_street));
		ClearAdapterOpt();
		// Overwrites any radius taken from the launching intent with the currently selected list
		// radius.
		pRad = dRad_List[RadIndex];
		AddCommandOpt(getString(R.string.app_open_street_radius) + ": \n" + Common.GetDistanceInfo(pRad, true, false) + ", " + GetTileInf(RadIndex), 0, -1);
		AddCommandOpt(getString(R.string.selpoint_navigate_origin) + ": \n" + SelectedRefPointSource, 1, -1);
		if (!Settings.MapTiles)
			AddCommandOpt(getString(R.string.compassedit_layout_save) + ": \n" + getString((bAddToData ? R.string.db_menu_add : R.string.db_menu_new)), 2, -1);

		AddCommandOpt(getString(R.string.map_download), 3, 20);
		Mode = 0;
		SetAdapterOpt();
	}

	private void ShowRadList() {
		ClearAdapterOpt();
		setTitle(getString(R.string.app_open_street_radius));
		// Tile mode starts at index 3, so it offers 7 radii instead of 10.
		for (int i = (Settings.MapTiles ? 3:0); i < 10; i++) {
			String Info = GetTileInf(i);
			if (Info.length()>0)
				Info = ", " + Info;
			AddCommandOpt(Common.GetDistanceInfo(dRad_List[i], true, false) + Info, i, -1);
		}
		Mode = 1;
		SetAdapterOpt();
	}

	private void ShowSaveAsList() {
		setTitle(getString(R.string.compassedit_layout_save));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.db_menu_new), 1, -1);
		AddCommandOpt(getString(R.string.db_menu_add), 2, -1);
		Mode = 3;
		SetAdapterOpt();
	}

	private void GetPointLocation() {
		Intent intent = new Intent(OpenStreetActivity.this, PointLocationActivity.class);
		intent.putExtra("Mode", 1);
		intent.putExtra("Lat", Double.toString(XmlPullParsing.currentLat));
		intent.putExtra("Lng", Double.toString(XmlPullParsing.currentLng));
		intent.putExtra("title", getString(R.string.selpoint_navigate_origin));
		// Request code 1, but onActivityResult acts on whichever result code the location screen
		// returns.
		startActivityForResult(intent, 1);
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Mode > 0) {
				ShowMainList();
				return true;
			} else {
				// -1 equals Activity.RESULT_OK. After finish(), the event still passes to the
				// superclass.
				setResult(-1, new Intent());
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so broadcasts are handled
		// only while the screen is in the foreground.
		unregisterReceiver(receiver);

	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, new IntentFilter("de.telnono.android.nav.receiver"));
	}


}
