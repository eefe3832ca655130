package de.telnono.android.nav;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointLocationActivity extends AppCompatActivity {

	private EditText text_Lat;
	private EditText text_Lng;
	private String SelAddress = "";
	private String SourceDescription = "";
	private String SearchTitle = "";
	private String SearchDesc = "";
	private String PointDescription = "";
	private boolean ImportPointsMode = false;
	private boolean PtSimulation = false;
	private boolean ClientRouter = false;
	private boolean useOsmGeoCoder = false; // true-Open Streetmap, false-Google
	private boolean bDataDirty = false; // pro detekci změny dat

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_point_location);
		setTitle(getString(R.string.editpoint_location));

		text_Lat = (EditText) findViewById(R.id.edit_Lat);
		text_Lng = (EditText) findViewById(R.id.edit_Lng);
		text_Lat.setTextSize(Settings.TextSize);
		text_Lng.setTextSize(Settings.TextSize);

		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null) {
			text_Lat.setText(bundle.getString("Lat"));
			text_Lng.setText(bundle.getString("Lng"));
			if (bundle.containsKey("clientid")) {
				String clientid = bundle.getString("clientid");
				Log.e("DW","PointLocAct:ClientId "+clientid);
				// Import mode opens the chosen source directly and skips the options menu; modes
				// 8, 9 and 10 pick the current file, the saved data or an address search.
				if (clientid.equals("importpoints")) { // pokud je voláno z importu
					ImportPointsMode = true;
					int Mode = bundle.getInt("Mode");
					if (Mode == 8) PointFromData(2,clientid); // ze současného souboru
					if (Mode == 9) PointFromData(1,clientid); // uložené body Data
					if (Mode == 10) ShowPointSearchDialog(); // z Googlu, OSM ...
					return; // navrat do hlavniho menu jen pri importu
				}
				if (clientid.equals("ptloc")) { // pokud je to Simulace pohybu GPS
					PtSimulation = true;
				}
				if (clientid.equals("router")) { // pokud jde o router
					ClientRouter = true;
				}
			}
		}
		// volání menu na souřadnice
		final Intent intent = new Intent(PointLocationActivity.this, OptionsListActivity.class);
		if(bundle!=null) {
			if (bundle.containsKey("title")) {
				intent.putExtra("Title", bundle.getString("title"));
			}
			if (bundle.containsKey("clientid")) {
				intent.putExtra("clientid", bundle.getString("clientid"));
			}
		}
		// Mode 32 opens the location menu, whose choice comes back as result code 32.
		intent.putExtra("Mode", 32);
		this.startActivityForResult(intent, 0);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("DW","PtLoc.onActivityResult: "+Integer.toString(resultCode));

		if (resultCode == 13) { // výsledek hledání v nahraných datech
			if (data.hasExtra("filter")) {
				SearchTitle = data.getExtras().getString("filter"); // změna v nastavení
				SearchDesc = data.getExtras().getString("filterdesc"); // změna v nastavení
				XmlPullParsing.SeekTitle = SearchTitle;
				XmlPullParsing.SeekDesc = SearchDesc;
				// The search runs asynchronously; returning keeps the activity open until
				// onResponseListener shows the hits.
				DataService DataTask = new DataService("seek", this.onResponseListener);
				DataTask.execute();
				return;
			}
		}

		if (resultCode == 1029) { // výsledek výběru bodu z nahraných lokací
			if (data.hasExtra("Sel")) {
				int Sel = data.getExtras().getInt("Sel");
				// A non-negative Sel is an index into POI_Points; -2 means several points were
				// marked through their selected flag.
				if (Sel > -1) {
					double GpX = XmlPullParsing.POI_Points.get(Sel).Lat;
					double GpY = XmlPullParsing.POI_Points.get(Sel).Lng;
					text_Lat.setText(Double.toString(GpX));
					text_Lng.setText(Double.toString(GpY));
					XmlPullParsing.AddPoiPointToData(Sel);
					SourceDescription = "importsel";
					// For the router the point title replaces the generic marker, so the caller
					// can show it as the source.
					if (ClientRouter) SourceDescription = XmlPullParsing.POI_Points.get(Sel).Title;
					XmlPullParsing.Dirty = true;
				}
				//vícenásobný výběr
				if (Sel == -2) {
					boolean ptAdded = false;
					for (int i = 0; i < XmlPullParsing.POI_Points.size(); i++) {
						if (XmlPullParsing.POI_Points.get(i).GetSelected()) {
							XmlPullParsing.AddPoiPointToData(i);
							ptAdded = true;
						}
					}
					// The data is marked dirty only if at least one marked point was actually
					// added.
					if (ptAdded) {
						SourceDescription = "importsel";
						XmlPullParsing.Dirty = true;
					}
				}
			}
		}

		if (resultCode == 32) { // výsledek výběru z menu pro lokaci
			if (data.hasExtra("Sel")) {
				int Sel = data.getExtras().getInt("Sel");
				final Intent intent;
				switch (Sel) {
					case 1:
						intent = new Intent(PointLocationActivity.this, NewRouteActivity.class);
						intent.putExtra("Mode", 5);
						this.startActivityForResult(intent, 1);
						return;
					case 2: // výběr s mapy
						intent = new Intent(PointLocationActivity.this, MapActivity.class);
						intent.putExtra("Mode", 3);
						// A filled field must hold a parsable number, an empty one gives 0. The map
						// takes integer microdegrees, truncated: 50.0875 becomes 50087500.
						intent.putExtra("GpX", (text_Lat.length() == 0) ? 0 : (int) (Double.parseDouble(text_Lat.getText().toString())*1E6));
						intent.putExtra("GpY", (text_Lng.length() == 0) ? 0 : (int) (Double.parseDouble(text_Lng.getText().toString())*1E6));
						intent.putExtra("GpX0", 0);
						intent.putExtra("GpY0", 0);
						this.startActivityForResult(intent, 1);
						return;
					case 3: // aktuální pozice
						// A zero latitude or longitude is taken to mean no fix yet.
						if ((Common.Lat != 0) && (Common.Lng != 0)) {
							text_Lat.setText(Double.toString(Common.Lat));
							text_Lng.setText(Double.toString(Common.Lng));
							SourceDescription = getString(R.string.ptloc_fromPos);
						} else {
							// nemám žádnou lokaci ze senzoru
							Common.toastMessage(getString(R.string.app_no_location));
						}
						break;
					case 4: // Google Místa
						intent = new Intent(PointLocationActivity.this, GooglePOIActivity.class);
						intent.putExtra("ReturnLoc", " " ); // pokud není prázdné, jde o získání info o 1 POI
						this.startActivityForResult(intent, 0);
						return;
					case 5: // Uložené body z datového souboru
						PointFromData(2, (PtSimulation) ? "ptloc" : "");
						return;
					case 6: // Importované body
						PointFromData(1, (PtSimulation) ? "ptloc" : "");
						return;
					case 7: // Souřadnice
						SourceDescription = getString(R.string.ptloc_fromLatLng);
						return;
					case 8: // Adresa
						ShowPointSearchDialog();
						return;
					case 9: // Uložené body z Datového souboru
						intent = new Intent(PointLocationActivity.this, FavPointsActivity.class);
						intent.putExtra("ReturnLoc", " " ); // pokud není prázdné, jde o získání info o 1 POI
						this.startActivityForResult(intent, 0);
						return;
					case 10: // Načtení z Google
						intent = new Intent(PointLocationActivity.this, GooglePOIActivity.class);
						intent.putExtra("ReturnLoc", " " ); // pokud není prázdné, jde o získání info o 1 POI
						intent.putExtra("Ref_FQ", " " ); // pokud není prázdné, jde o vyhlezení v okolí
						this.startActivityForResult(intent, 0);
						return;
				}
			}
		}

		if (resultCode == 1) { // načtení bodu uživatelem z Mapy
			if (data.hasExtra("Lat")) {
				if (data.getExtras().getBoolean("PointClicked")) { // bod z mapy ?
					SourceDescription = getString(R.string.ptloc_fromMap);
					double GpX = data.getExtras().getDouble("Lat");
					double GpY = data.getExtras().getDouble("Lng");
					// The map returns microdegrees, so 50087500 becomes 50.0875 again.
					text_Lat.setText(Double.toString(GpX/1e6));
					text_Lng.setText(Double.toString(GpY/1e6));
				}
			}
		}

		if (resultCode == 8) { // načtení bodu uživatelem adresou na Google
			if (data.hasExtra("address")) {
				SelAddress = data.getExtras().getString("address");
				// A non-empty address with a connection returns early and leaves the activity
				// open; the geocoder callback closes it. Any other case closes at once.
				if (SelAddress.length() != 0) {
					if (Common.isNetworkAvailable()) { // je internet?
					Log.e("**PointLoc.GetAddress:",SelAddress);
					GetAddress(SelAddress);
					return;
					} else {
						Common.toastMessage(getString(R.string.ptloc_err_connection));
					}
				} else {
					Common.toastMessage(getString(R.string.ptloc_err_address));
				}
			}
			finish();
		}

		if (resultCode == 70) {
			if (data.hasExtra("Lat")) {
				SourceDescription = data.getExtras().getString("Title"); // popis zdroje
				double GpX = data.getExtras().getDouble("Lat");
				double GpY = data.getExtras().getDouble("Lng");
				text_Lat.setText(Double.toString(GpX));
				text_Lng.setText(Double.toString(GpY));
			}
		}

		// přidání Bodu - data
		if (resultCode == 71) {
			// If the data was clean before PointFromData, clear the Dirty flag that picking a
			// point raised; a real import sets it again just below.
			if (!bDataDirty) { // bylo vyvoláno přidání bodu do kolekce?
				if (XmlPullParsing.Dirty) XmlPullParsing.Dirty = false; // vyvoláno přidání bodu => nastaveno Dirty
			}
			// Without Lat in the result, the point comes from the first selected entry of
			// Sel_Points; if none is selected, the fields keep their old values. An import has
			// already added the selected points, so it keeps the "importsel" marker.
			if (!data.hasExtra("Lat")) {
				SourceDescription = "importsel";
				if (XmlPullParsing.DataImported) XmlPullParsing.Dirty = true; // import Dir, GPX apod.
				for (XmlPullParsing.PointEntry entry : XmlPullParsing.Sel_Points) {
					Log.e("DW","Pt.Loc.onActRes: " + Boolean.toString(entry.Selected));
					if (entry.Selected && !ImportPointsMode) {
						SourceDescription = entry.Title; // popis zdroje
						PointDescription = entry.Description; // popis bodu
						double GpX = entry.Lat;
						double GpY = entry.Lng;
						text_Lat.setText(Double.toString(GpX));
						text_Lng.setText(Double.toString(GpY));
						break;
					}
				}
			} else {
				SourceDescription = data.getExtras().getString("Title"); // popis zdroje
				PointDescription = data.getExtras().getString("Desc"); // popis bodu
				double GpX = data.getExtras().getDouble("Lat");
				double GpY = data.getExtras().getDouble("Lng");
				text_Lat.setText(Double.toString(GpX));
				text_Lng.setText(Double.toString(GpY));
			}
		}
		// Every branch that does not return ends here and closes the activity, which sends the
		// result from finish().
		finish(); // pokud jsem se dostal až sem
	}


	@Override
	public void finish() {

		// The caller gets code 9001 in movement simulation and 9 otherwise. A point is returned
		// only once a source description is set, so every branch that picks a location must also
		// set SourceDescription. Without one, only the simulation caller still gets a result,
		// carrying no coordinates.
		int StatusCode = (PtSimulation)?9001:9; // výsledek role bodu
		// pokud jsou nastaveny souřadnice, vyvolej návrat pro router
		if (SourceDescription.length() > 0) {
			Intent passData = new Intent();
			// Coordinates go back as the raw text of the fields, not as numbers, so whatever a
			// branch wrote there is passed through unchanged.
			passData.putExtra("Lat", text_Lat.getText().toString());
			passData.putExtra("Lng", text_Lng.getText().toString());
			passData.putExtra("SourceDescription", SourceDescription);
			passData.putExtra("PointDescription", PointDescription);
			setResult(StatusCode, passData);
		} else {
			if (PtSimulation) setResult(StatusCode, new Intent());
		}
		super.finish();
	}

	private void ShowPointSearchDialog() {
		// dynamická Intent - plně explicitní
		final Intent intent = new Intent(
				PointLocationActivity.this,
				PointFilterActivity.class);
		intent.putExtra("Mode", 1); // Mode nastavení, 1 pro Info a Nastavení
		intent.putExtra("Dialog", getString(R.string.openroute_menu_search));
		intent.putExtra("Title", SearchTitle);
		intent.putExtra("Desc", SearchDesc);
		PointLocationActivity.this.startActivityForResult(intent, 0);
	}

    private void PointFromData(int Mode, String clientid) {
    	// Remember whether the data was already marked dirty before the selection screen opens;
    	// the code 71 branch uses this to undo a Dirty flag set only by choosing a point.
    	bDataDirty = XmlPullParsing.Dirty; // bylo vyvoláno editování dat?
		// dynamická Intent - plně explicitní
		final Intent intent = new Intent(PointLocationActivity.this, SelectDataPoint.class);
		intent.putExtra("DataTypeIndex", Mode); // volba Data
		intent.putExtra("ClientRequest", clientid); // nemění se
		this.startActivityForResult(intent, 0);
    }

	private void ShowSeekResult() { // ukaž výsledek

		// With no hits only a toast is shown and no list is opened.
		if (XmlPullParsing.POI_Points.size() == 0) {
			Common.toastMessage(getString(R.string.app_searchend));
  		} else {
			// dynamická Intent - plně explicitní
			final Intent intent = new Intent(PointLocationActivity.this, SearchListActivity.class);
			intent.putExtra("Title", getString(R.string.selpoint_points));
			intent.putExtra("RefLat", Common.Lat);
			intent.putExtra("RefLng", Common.Lng);
			intent.putExtra("SelectMapPoint", true); // ukaž na mapě
			// In import mode the list allows several points to be chosen; the choice comes back as
			// Sel -2.
			if (ImportPointsMode) intent.putExtra("ImportPointsMode", true); // jde o import bude výběr více lokací
	  		this.startActivityForResult(intent, 1);
  		}
	}
	
	// metoda pro získání adresy z Google nebo OSM serveru
	private void GetAddress(String addrLoc) {
	    CloudService TaskCloud = new CloudService(PointLocationActivity.this,
                "address", getString(R.string.get_address), onGetLocResponseListener);
		if (useOsmGeoCoder) { // Open Sream Map
            TaskCloud.execute(Common.CreateGetAddressToLocUrl_OSM(addrLoc), "200");
        } else { // Google
            TaskCloud.execute(Common.CreateGetAddressToLocUrl(addrLoc), "200");
        }
	}


	protected CloudService.OnCloudResponseListener onGetLocResponseListener = new CloudService.OnCloudResponseListener() {

		@Override
        public void onSuccess(String function, String result) {
			boolean GetLoc = false;
            if (function.contentEquals("address")) {
				Log.e("ADDRESS:RESP",result);
                String sLat;
                String sLng;
				String sSourceDescription = "";
				String sRawAddress = "";
				String sRawPlaceName = "";
				String sRawCityName = "";
				String sRawStreetNumber = "";
				String sRawCountry = "";
				String sRawPostCode = "";
				// If the OSM reply cannot be parsed, jsonParse stays empty, lat and lon become
				// empty strings, and the missing address object leaves GetLoc false.
				if (useOsmGeoCoder) { // OSM
                    // get rid of the surrounding []
                    if (result.startsWith("[")) {
                        // Only the outer brackets of the array are cut off, so the text is parsed
                        // as a single object.
                        result = result.substring(1, result.length() - 1);
                    }
                    JSONObject jsonParse = new JSONObject();
                    try {
                        jsonParse = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        sLat = jsonParse.getString("lat");
                    } catch (JSONException e) {
                        sLat = "";
                    }
                    try {
                        sLng = jsonParse.getString("lon");
                    } catch (JSONException e) {
                        sLng = "";
                    }
                    try { // confused by xml to json ! get root->item
                        JSONObject resultJson = jsonParse.getJSONObject("address");
						try { sRawAddress = resultJson.getString("road"); } catch (JSONException e) { sRawAddress = ""; }
						try { sRawPlaceName = resultJson.getString("village"); } catch (JSONException e) { sRawPlaceName = ""; }
						try { sRawStreetNumber = resultJson.getString("house_number"); } catch (JSONException e) { sRawStreetNumber = ""; }
						try { resultJson.getString("suburb"); } catch (JSONException e) { }
						try { sRawCityName = resultJson.getString("city"); } catch (JSONException e) { sRawCityName = ""; }
						try { resultJson.getString("county"); } catch (JSONException e) { }
						try { sRawCountry = resultJson.getString("country"); } catch (JSONException e) {  sRawCountry = ""; }
						try { sRawPostCode = resultJson.getString("postcode"); } catch (JSONException e) { sRawPostCode = ""; }
                        // Parts are joined in the order street, number, postcode, place, city,
                        // country; empty parts are passed to AppendStringComma like the rest.
                        sSourceDescription = "";
                        sSourceDescription = Common.AppendStringComma(sSourceDescription, sRawAddress);
                        sSourceDescription = Common.AppendStringComma(sSourceDescription, sRawStreetNumber);
                        sSourceDescription = Common.AppendStringComma(sSourceDescription, sRawPostCode);
                        sSourceDescription = Common.AppendStringComma(sSourceDescription, sRawPlaceName);
                        sSourceDescription = Common.AppendStringComma(sSourceDescription, sRawCityName);
                        sSourceDescription = Common.AppendStringComma(sSourceDescription, sRawCountry);
                        SourceDescription = sSourceDescription;
                        text_Lat.setText(sLat);
                        text_Lng.setText(sLng);
                        GetLoc = true;
                    } catch (JSONException e) {
                    }
                } else { // Google
                    JSONObject jsonParse = new JSONObject();
                    try {
                        jsonParse = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try { // confused by xml to json ! get root->item
                        JSONArray resultJarray = jsonParse.getJSONArray("results");
                        // Only the first Google result is used; with an empty list GetLoc stays
                        // false and only the error toast is shown.
                        if (resultJarray.length() > 0) {
                            JSONObject result0 = resultJarray.getJSONObject(0);
                            sSourceDescription = result0.getString("formatted_address");
                            JSONObject locVar = result0.getJSONObject("geometry").getJSONObject("location");
                            sLat = locVar.getString("lat");
                            sLng = locVar.getString("lng");
                            SourceDescription = sSourceDescription;
                            text_Lat.setText(sLat);
                            text_Lng.setText(sLng);
                            GetLoc = true;
                        }
                    } catch (JSONException e) {

                    }
                }
            }
			// The activity closes whether or not a location was found; the fields keep their old
			// text on failure.
			if (!GetLoc) Common.toastMessage(getString(R.string.ptloc_err_geocoder));
			// pokud jsem se dostal až sem ...
			finish();
        }
		
		@Override
		public void onFailure(String error) {
			Common.toastMessage(getString(R.string.app_connectionerr));
			finish();
		}

	};

	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {

		@Override
        public void onSuccess(String function) {
			if (function.contains("seek")) {
				// Clear the busy flag before showing the hits.
				XmlPullParsing.Busy = false;
				ShowSeekResult(); // ukaž výsledek
			}
		}
		
		@Override
		public void onFailure(String error) {
    	}

	};

}
