/*
 * Lets the user set up a nearby points-of-interest search and starts it against one of several
 * back ends. The screen is a single ListView whose rows change with ShowType: a settings list
 * (data source, reference point, category, keyword, radius, search, stored points) and sub-lists
 * for choosing one value. SendRequest reads the data-source flags and then starts a background
 * service, broadcasts a proxied request or launches the Google Maps app. Replies come back through
 * the listener fields, which open SearchListActivity. Child-activity replies return through
 * onActivityResult, which either updates the reference point or keyword and redraws the settings,
 * or passes the result to this activity's caller and finishes. Search state is split between
 * instance fields and the static Settings, Common and XmlPullParsing classes, which this activity
 * both reads and writes.
 */
package de.telnono.android.nav;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed addresses are geocoded off the main thread by the inner GeocoderTask. The radius and
 * data-source choices are written to Settings, so they carry over to later searches.
 */
public class GooglePOIActivity extends AppCompatActivity {
    /**
     * ItemTitle, ItemIndex and ChkList are parallel lists filled row by row, so they must be added
     * to and cleared together. ItemIndex turns a row position into the command code handled by the
     * settings branch of the click listener. Because of this, rows can be left out of the settings
     * list without renumbering that switch.
     */
    private ArrayList<String> ItemTitle = new ArrayList<>();
    private ArrayList<Integer> ItemIndex = new ArrayList<>();
    /**
     * Categories holds display names and CatType holds the matching type strings at the same
     * index. Index 0 is the "all" entry, whose type is empty.
     */
    private ArrayList<String> Categories = new ArrayList<>();
    private ArrayList<String> CatType = new ArrayList<>();
    private ArrayList<Integer> ChkList = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private ListView SelectListView;

    /**
     * Type is the category filter sent to the back ends, and an empty value means no filter. It
     * may hold alternatives separated by '|', such as "restaurant|bar". TypeString is the display
     * name shown in the settings row and used as the result list title.
     */
    private String Type = "";
    private String TypeString = "";
    /**
     * ShowType is 0 while the settings list is shown and one of the SHOW_ constants while a
     * sub-list is shown. The click listener and onKeyDown both branch on it.
     */
    private Integer ShowType = 0;

    private Menu menu;

    /**
     * Search radii in metres, indexed by Settings.GooglePointsRadiusIndex. Only the OSM and
     * database searches use a radius; the Google Places request ranks results by distance instead.
     */
    Integer[] dRad_List = {50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000};
    /**
     * Reference-point source labels, replaced from string resources in onCreate. Index 0 is the
     * current position, 1 the selected point, 2 the map, 3 the address and 4 the favourites.
     */
    private String[] sRef_List = {"", "", "", "", ""};

    /**
     * At this point sRef_List[0] is still empty; onCreate sets this field again after filling the
     * labels.
     */
    private String SelectedRefPointSource = sRef_List[0];
    private String SelectedKeyWord = "";

    /**
     * pLat and pLng hold a point taken from a child-activity result just before it is copied into
     * RefPointLat and RefPointLng.
     */
    private Double pLat = 0.0;
    private Double pLng;

    private String SelAddress = "";
    private String Category = "";

    /**
     * RefPointLat and RefPointLng are the point the next search is centred on. onCreate starts
     * them at Common.Lat and Common.Lng, and intent extras or picked points can replace them.
     */
    private double RefPointLat = 0.0;
    private double RefPointLng = 0.0;
    /**
     * RefLat and RefLng are the coordinates most recently accepted by SendRequest and handed to
     * SearchListActivity. They stay null until the first request passes the zero-location check.
     */
    private Double RefLat;
    private Double RefLng;
    /**
     * The list modes stored in ShowType. Value 0 is not named here; it stands for the settings
     * list.
     */
    private final int SHOW_TYPE = 1;
    private final int SHOW_RADIUS = 2;
    private final int SHOW_REFPOINT = 4;
    private final int SHOW_RESULTS = 3;
    private final int SHOW_DATA_SOURCE = 6;
    /**
     * Set only when the launching intent carries a non-empty Category. onKeyDown reads it.
     */
    private boolean CatSupplied = false;
    boolean HeadingOK = true;

    /**
     * When true, a successful geocode starts a search at once instead of returning to the settings
     * list.
     */
    boolean bGetPOIfromAddress = false;
    /**
     * bReturnLoc takes precedence over bRefPoint when ShowPoiList chooses which mode extra to
     * pass.
     */
    boolean bReturnLoc = false;
    boolean bRefPoint = false;
    private boolean bFourSquare = false;
    private boolean bOsm = false;
    private boolean bDatabase = false;

    private String MyTitle = "";

    /**
     * A row's position equals its Settings.PoiSourceIndex value. onCreate replaces entry 4 with a
     * localized label.
     */
    private String[] dataSourceList = {"Google", "Foursquare", "OpenStreet", "GoogleMaps", "Database"};

    /**
     * Maps Settings.PoiSourceIndex onto the source flags, at most one of which becomes true. Index
     * 0 leaves all four false, which sends SendRequest to the Google Places web request.
     * Common.bGoogleMapIntent is static, so this choice is also visible outside this activity.
     */
    private void setDataSourceFlags()
    {
        bOsm 					= Settings.PoiSourceIndex == 2;
        bFourSquare 			= Settings.PoiSourceIndex == 1;
        Common.bGoogleMapIntent = Settings.PoiSourceIndex == 3;
        bDatabase               = Settings.PoiSourceIndex == 4;
    }

    /**
     * Appends one settings row to all three parallel lists. The settings screen passes check as 30
     * for value rows and 20 for action rows, and it is stored per row for ListArrayAdapterOptions.
     */
    private void AddCommandOpt(String title, int index, int check)
    {
        ItemTitle.add(title);
        ItemIndex.add(index);
        ChkList.add(check);
    }

    private void ClearAdapterOpt()
    {
        ItemTitle.clear();
        ItemIndex.clear();
        ChkList.clear();
    }

    /**
     * Builds a new adapter over the current lists each time, so it must run after every row has
     * been added.
     */
    private void SetAdapterOpt()
    {
        listAdapter = new ListArrayAdapterOptions(this, ItemTitle, ChkList);
        SelectListView.setAdapter(listAdapter);
    }

    /**
     * Handles responses relayed by ServerReceiver, with which this listener is registered in
     * onCreate. The reply is JSON holding either an "error" string or a "res" array of objects
     * with name, desc, lat and lng fields.
     */
    protected ServerReceiver.OnServerResponseListener_POI OnServerResponseListener_POI = new ServerReceiver.OnServerResponseListener_POI()
    {
        @Override
        public void onSuccess(String response)
        {
            int length = 0;
            try
            {
                JSONObject jObject     = new JSONObject(response);
                    // A non-null "error" shows its text and returns before any list is opened.
                    if(!jObject.isNull("error"))
                    {
                        Common.toastMessage(jObject.getString("error"));
                        return;
                    }
                    JSONArray aArray = jObject.getJSONArray("res");
                length = aArray.length();
                for (int i = 0; i < length; i++)
                {
                    // Each entry is parsed in its own try block, so one malformed entry is logged
                    // and skipped while the rest are still added. Entries whose name is missing or
                    // empty are skipped too. lat and lng arrive as strings and are converted with
                    // Float.parseFloat.
                    try
                    {
                        JSONObject arrObject = (JSONObject) aArray.get(i);
                        if(arrObject.isNull("name")) continue;
                        String name = arrObject.getString("name");
                        if (name.length() > 0)
                            XmlPullParsing.AddPointEntry(name, arrObject.getString("desc"), "", Float.parseFloat(arrObject.getString("lat")), Float.parseFloat(arrObject.getString("lng")), 0.0, 0, "", "", "");

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (JSONException e)
            {
                Log.e("DW", Objects.requireNonNull(e.getMessage()));
            }
            // Reached even after a top-level parse failure, so the list opens with whatever
            // entries were added before it.
            ShowPoiList();
        }

        @Override
        public void onFailure(String aFailureMessage)
        {
            Log.e("DW", aFailureMessage);
        }
    };

    /**
     * Listener for PoiOsmService. On success it only opens the result list and does not read the
     * results string. On failure it shows the message in a dialog.
     */
    protected PoiOsmService.OnResponseListenerOsm onResponseListenerOsm = new PoiOsmService.OnResponseListenerOsm()
    {
        @Override
        public void onSuccess(String results)
        {
            ShowPoiList();
        }

        @Override
        public void onFailure(String results)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(GooglePOIActivity.this);
            builder.setPositiveButton(getString(R.string.app_ok), (dialog, id) -> dialog.cancel());
            builder.setMessage("Failure. Message: " + results);
            builder.show();
        }
    };

    /**
     * Listener shared by MapService searches and DataService commands. The results string is a
     * status that is matched by substring.
     */
    protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener()
    {
        @Override
        public void onSuccess(String results)
        {
            // Database-search reply: the list opens only if the user did not press Cancel on the
            // progress dialog, since that button sets XmlPullParsing.bInterrupt. The dialog is
            // dismissed either way.
            if (results.contains("seek_database"))
            {
                if(!XmlPullParsing.bInterrupt) ShowPoiList();
                if(dialog != null) {dialog.hide(); dialog.dismiss();}
                return;
            }
            if(dialog != null) {dialog.hide(); dialog.dismiss();}
            // "OK" is tested before "copysel", so a reply containing both takes the first branch.
            // Any other reply is shown in a toast: replies containing "ERROR: " are shown in full,
            // others as the generic end-of-search message.
            if (results.contains("OK"))
                ShowPoiList();
            else if (results.contains("copysel"))
            {
                ShowPoiList();
                Common.toastMessage("copy done");
            }
            else
                Common.toastMessage((!results.contains("ERROR: ")) ? getString(R.string.app_searchend) : results);
        }


        // The progress dialog exists only for database searches, hence the null check before
        // dismissing it.
        @Override
        public void onFailure(String results)
        {
            if(dialog != null) {dialog.hide(); dialog.dismiss();}
            AlertDialog.Builder builder = new AlertDialog.Builder(GooglePOIActivity.this);
            builder.setPositiveButton(getString(R.string.app_ok), (dialog, id) -> dialog.cancel());
            builder.setMessage("Failure. Message: " + results);
            builder.show();
        }
    };

    /**
     * Asks NewRouteActivity, in Mode 11, for a keyword. The branch of onActivityResult for result
     * code 2 reads the returned "key" extra.
     */
    private void GetKeyWord()
    {
        final Intent dlgIntent = new Intent(this, NewRouteActivity.class);
        dlgIntent.putExtra("Mode", 11);
        if (bFourSquare) dlgIntent.putExtra("title", "FourSquare");
        startActivityForResult(dlgIntent, 0);
    }

    /**
     * Opens the point picker with the current position as strings. onActivityResult accepts a
     * chosen point as result code 9 (coordinates), 6 (point index) or 8 (address to geocode).
     */
    private void GetPointLocation()
    {
        final Intent ptlIntent = new Intent(this, PointLocationActivity.class);
        ptlIntent.putExtra("Mode", 1);
        ptlIntent.putExtra("Lat", Double.toString(XmlPullParsing.currentLat));
        ptlIntent.putExtra("Lng", Double.toString(XmlPullParsing.currentLng));
        ptlIntent.putExtra("title", getString(R.string.selpoint_navigate_origin));
        ptlIntent.putExtra("clientid", "poi");

        startActivityForResult(ptlIntent, 1);
    }

    /**
     * Opens the result list with the category name as its title and the centre of the last
     * request. Exactly one mode extra is added, checked in order: ReturnLoc, RefPoint, then poi.
     */
    private void ShowPoiList()
    {
        final Intent newIntent = new Intent(this, SearchListActivity.class);

        newIntent.putExtra("Title", TypeString);
        newIntent.putExtra("RefLat", RefLat);
        newIntent.putExtra("RefLng", RefLng);

        if (bReturnLoc)
            newIntent.putExtra("ReturnLoc", true);
        else
        if (bRefPoint)
            newIntent.putExtra("RefPoint", true);
        else
            newIntent.putExtra("poi", true);
        startActivityForResult(newIntent, 1);

    }
    /**
     * Created only for database searches. The response listeners dismiss it if it is present.
     */
    private ProgressDialog dialog;


    /**
     * Stores the centre and then dispatches on the source flags in this order: database, OSM,
     * Foursquare, the Google Maps app, then the Google Places web request, either by proxy
     * broadcast or directly.
     */
    private void SendRequest(Double RefLat, Double RefLng)
    {
        // Only the exact point (0,0) is rejected as "no location"; RefLat and RefLng keep their
        // previous values in that case.
        if ((RefLat == 0.0) && (RefLng == 0.0))
        {
            Common.toastMessage(getString(R.string.app_no_location));
            return;
        }
        this.RefLat = RefLat;
        this.RefLng = RefLng;

        if (bDatabase)
        {
            // With no databases selected, this opens the database list instead of searching, and
            // the user must start the search again afterwards.
            if (Common.PoiDatabases.size() == 0)
            {
                ShowDatabaseList();
            }
            else
            {
                dialog = new ProgressDialog(this, R.style.MyTheme);
                dialog.setMessage(getString(R.string.app_loading));
                dialog.setCancelable(true);
                // Cancel sets XmlPullParsing.bInterrupt so that the "seek_database" reply does not
                // open the list. The flag is reset to false below before the DataService starts.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.app_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        XmlPullParsing.bInterrupt = true;
                        dialog.dismiss();
                    }
                });
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.show();
                XmlPullParsing.bInterrupt = false;
                // The search parameters travel to DataService through static Common fields,
                // because it receives only a command name and a listener.
                Common.PoiDatabase_KeyWord = SelectedKeyWord;
                Common.PoiDatabase_Lat = RefLat;
                Common.PoiDatabase_Lng = RefLng;
                Common.PoiDatabase_Rad = dRad_List[Settings.GooglePointsRadiusIndex];

                new DataService("seek_database", onResponseListener).execute();
            }
            return;
        }
        if (bOsm)
        {
            // The OSM search is the only web source given the radius, together with the category
            // type and the raw keyword.
            new PoiOsmService(this, "FqPOI", RefLat, RefLng, dRad_List[Settings.GooglePointsRadiusIndex], Type, SelectedKeyWord, onResponseListenerOsm).execute("", "200");
            return;
        }

        if (bFourSquare)
        {
            // Foursquare uses only the position and the keyword; ShowSettings hides the category
            // row for this source.
            StringBuilder request = new StringBuilder(Settings.FoursquareURL + "v2/venues/search?");
            request.append("client_id=" + "YOUR_FOURSQUARE_CLIENT_ID");
            request.append("&client_secret=" + "YOUR_FOURSQUARE_CLIENT_SECRET");
            request.append("&v=" + "20180323");
            request.append("&ll=" + RefLat + "," + RefLng);
            String KeyWord = "";
            // The keyword is URL-encoded as UTF-8, for example "tram stop" becomes "tram+stop". If
            // encoding throws, KeyWord stays empty and no query parameter is added.
            if (SelectedKeyWord.length() > 0)
            {
                try
                {
                    KeyWord = URLEncoder.encode(SelectedKeyWord, "UTF-8");
                }
                catch (IOException ignored) {}
                if (KeyWord.length() > 0)
                    request.append("&query=").append(KeyWord);
            }
            new MapService(this, "FqPOI", onResponseListener).execute(request.toString(), "200");
        }
        else
        {
            if(Common.bGoogleMapIntent)
            {
                // Example: centre 50.08, 14.42 with Type "cafe" and keyword "tram stop" gives
                // "geo:50.080000,14.420000?q=cafe,tram+stop". Locale.ENGLISH keeps the decimal
                // point regardless of device language. No reply comes back to this activity on
                // this path.
                String geoUri = String.format(Locale.ENGLISH, "geo:%f,%f", RefLat, RefLng);
                if(Type.length()>0) geoUri += "?q=" +Type;
                String KeyWord = "";
                if (SelectedKeyWord.length() > 0)
                {
                    try
                    {
                        KeyWord = URLEncoder.encode(SelectedKeyWord, "UTF-8");
                    }
                    catch (IOException ignored) {}
                    if (KeyWord.length() > 0)
                    geoUri += (geoUri.contains("?q=") ? "," : "?q=") + KeyWord;
                }
                Uri gmmIntentUri = Uri.parse(geoUri);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
            else
            {
                // The Places nearby search uses rankby=distance, so the radius setting is not
                // sent. The type, keyword and app language are appended.
                StringBuilder request = new StringBuilder(Settings.GoogleApisURL + "maps/api/place/nearbysearch/json?");
                request.append("location=").append(RefLat).append(",").append(RefLng);
                request.append("&rankby=distance");
                if (Type.length() > 0)
                    request.append("&types=").append(Type);

                String KeyWord = "";
                if (SelectedKeyWord.length() > 0)
                {
                    try
                    {
                        KeyWord = URLEncoder.encode(SelectedKeyWord, "UTF-8");
                    }
                    catch (IOException ignored) {}
                    if (KeyWord.length() > 0)
                        request.append("&keyword=").append(KeyWord);
                }
                request.append("&sensor=true");
                request.append("&language=").append(getString(R.string.app_lang));

                // The proxied request is broadcast without the key, and nothing waits for a reply
                // here. The ServerReceiver callback registered in onCreate is the code that parses
                // a JSON POI response.
                if (Common.bGoogleProxy)
                {
                    Intent aIntent = new Intent("customIntent");
                    aIntent.putExtra("cmd", 1);
                    aIntent.putExtra("message", "poi");
                    aIntent.putExtra("url", request.toString());
                    aIntent.setAction("dw.service.CUSTOM_INTENT");
                    sendBroadcast(aIntent);
                }
                else
                {
                    request.append("&key=").append("YOUR_GOOGLE_API_KEY");

                    new MapService(this, "GooglePOI", onResponseListener).execute(request.toString(), "200");
                }
            }
        }
    }

    /**
     * Opens OpenRouteActivity in Mode 2 as a data list, logging the currently selected databases
     * first.
     */
    private void ShowDatabaseList()
    {
        Log.e("DW", Arrays.toString(Common.PoiDatabases.toArray()));
        final Intent dbIntent = new Intent(this, OpenRouteActivity.class);
        dbIntent.putExtra("lat", XmlPullParsing.currentLat);
        dbIntent.putExtra("lng", XmlPullParsing.currentLng);
        dbIntent.putExtra("Mode", 2);
        dbIntent.putExtra("data_list", true);
        startActivityForResult(dbIntent, 1);
    }

    /**
     * Row positions equal the source indices, so the click handler stores the clicked position
     * directly into Settings.PoiSourceIndex.
     */
    private void ShowDataSourceList()
    {
        ShowType = SHOW_DATA_SOURCE;
        ItemTitle.clear();
        ItemIndex.clear();

        for (int i = 0; i < dataSourceList.length; i++)
        {
            ItemTitle.add(dataSourceList[i]);
            ItemIndex.add(i);
        }
        ListArrayAdapter adapter = new ListArrayAdapter(this, ItemTitle);
        SelectListView.setAdapter(adapter);
    }

    /**
     * Row i shows dRad_List[i] converted to kilometres, for example row 3 gives 500 m, which is
     * passed as 0.5.
     */
    private void ShowRadiusList()
    {
        ShowType = SHOW_RADIUS;
        ItemTitle.clear();
        ItemIndex.clear();
        setTitle(getString(R.string.app_open_street_radius));

        for (int i = 0; i < dRad_List.length; i++)
        {
            ItemTitle.add(Common.GetDistanceInfo(dRad_List[i] / 1000.0, true, false));
            ItemIndex.add(i);
        }
        ListArrayAdapter adapter = new ListArrayAdapter(this, ItemTitle);
        SelectListView.setAdapter(adapter);
    }

    /**
     * Reuses the Categories list built once in onCreate, and hides the selection menu items when
     * the menu exists.
     */
    private void ShowCategoriesList()
    {
        ShowType = SHOW_TYPE;
        setTitle(getString(R.string.poi_category));

        ListArrayAdapter adapter = new ListArrayAdapter(this, Categories);
        SelectListView.setAdapter(adapter);
        if (menu != null)
        {
            menu.findItem(R.id.item_poi_selection).setVisible(false);
            menu.findItem(R.id.item_poi_saveselected).setVisible(false);
            menu.findItem(R.id.item_poi_selectall).setVisible(false);
        }
    }

    /**
     * Rebuilds the settings rows from the current state. The rows that appear depend on the
     * source: the database row (9) appears only for the database source, the category row (4) is
     * left out for Foursquare and the database, and the radius row (1) appears only for OSM and
     * the database. For example, OSM with stored points gives the codes 6, 2, 4, 3, 1, 5, 7, 8.
     */
    private void ShowSettings()
    {
        ShowType = 0;
        ClearAdapterOpt();

        setTitle(MyTitle);

        AddCommandOpt(dataSourceList[Settings.PoiSourceIndex],    6, 30);

        if (bDatabase)
            AddCommandOpt(getString(R.string.main_selected) + " (" + Integer.toString(Common.PoiDatabases.size()) + ")",    9, 30);

        AddCommandOpt(getString(R.string.selpoint_navigate_origin) + ": \n" +  SelectedRefPointSource, 2, 30);

        if (!bFourSquare && !bDatabase)
            AddCommandOpt(getString(R.string.poi_category) + ": \n" +  TypeString, 4, 30);

        AddCommandOpt(getString(R.string.poi_keyword) + ": \n" +  SelectedKeyWord, 3, 30);

        if (bOsm || bDatabase)
            AddCommandOpt(getString(R.string.app_open_street_radius) + ": " + Common.GetDistanceInfo(dRad_List[Settings.GooglePointsRadiusIndex] / 1000.0, true, false)  , 1, 30);

        AddCommandOpt(getString(R.string.openroute_menu_search),  5, 20);

        // The points row and the clear row are added only when POI_Points is non-empty.
        if (XmlPullParsing.POI_Points.size()>0)
        {
            AddCommandOpt(getString(R.string.main_button_points) + "(" + Integer.toString(XmlPullParsing.POI_Points.size()) + ")",  7, 20);
            AddCommandOpt(getString(R.string.app_points_clear),  8, 20);
        }
        SetAdapterOpt();

        if (menu != null)
        {
            menu.findItem(R.id.item_poi_selection).setVisible(false);
            menu.findItem(R.id.item_poi_saveselected).setVisible(false);
            menu.findItem(R.id.item_poi_selectall).setVisible(false);
        }
    }

    /**
     * Branches on resultCode alone and ignores requestCode. The checks are separate ifs rather
     * than else-ifs. Codes 1029, 9006, 70, 9001, 9004 and 9008 hand the data to this activity's
     * caller and finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
    {
        Log.e("DW.POI.ret", Integer.toString(resultCode));
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // A result of 0, which is Activity.RESULT_CANCELED, returns the screen to the settings
        // list.
        if (resultCode == 0)
        {
            ShowSettings();
        }

        if (resultCode == 1029)
        {
            setResult(resultCode, dataIntent);
            finish();
        }

        if (resultCode == 9006)
        {
            if(dataIntent.hasExtra("Ref_Poi")) Log.e("DW.POI.ret****", Integer.toString(resultCode));
            setResult(resultCode, dataIntent);
            finish();
        }

        // SelData names a folder under Common.getDwData() that must contain route.dat. The
        // "copysel" DataService reply is handled by the copysel branch of onResponseListener.
        if (resultCode == 3)
        {
            if(dataIntent.hasExtra("SelData"))
            {
                String SelData = dataIntent.getExtras().getString("SelData");
                if(!new File(Common.getDwData() + SelData + "/route.dat").exists())
                {
                    Common.toastMessage("Cannot find route.dat");
                    return;
                }
                XmlPullParsing.CopyToDest = SelData;
                new DataService("copysel", onResponseListener).execute();
            }
        }

        // The point coordinates arrive as strings, and the source label comes from the
        // SourceDescription extra.
        if (resultCode == 9) // Point
        {
            if(dataIntent.hasExtra("Lat"))
            {
                pLat = Double.parseDouble(dataIntent.getExtras().getString("Lat"));
                pLng = Double.parseDouble(dataIntent.getExtras().getString("Lng"));
                SelectedRefPointSource = dataIntent.getExtras().getString("SourceDescription");
                RefPointLat = pLat;
                RefPointLng = pLng;
                ShowSettings();
            }
        }

        if (resultCode == 2)
        {
            if(dataIntent.hasExtra("key"))
            {
                SelectedKeyWord = dataIntent.getExtras().getString("key");
                ShowSettings();
            }
        }

        // Sel is an index into XmlPullParsing.Point_Lat and Point_Lng, and the source label
        // becomes "selected point".
        if (resultCode == 6)
        {
            if(dataIntent.hasExtra("Sel"))
            {
                final int index = dataIntent.getExtras().getInt("Sel");
                pLat = Double.parseDouble(XmlPullParsing.Point_Lat.get(index).toString());
                pLng = Double.parseDouble(XmlPullParsing.Point_Lng.get(index).toString());
                RefPointLat = pLat;
                RefPointLng = pLng;
                SelectedRefPointSource = sRef_List[1];
                ShowSettings();
            }
        }

        // The address is geocoded only when a network is available. Unless the activity was
        // launched with an Address extra, GeocoderTask then returns to the settings list instead
        // of searching.
        if (resultCode == 8)
        {
            if(dataIntent.hasExtra("address"))
            {
                SelAddress = dataIntent.getExtras().getString("address");
                if (SelAddress.length() != 0)
                {
                    if (!Common.isNetworkAvailable())
                    {
                        Toast.makeText(GooglePOIActivity.this, getString(R.string.ptloc_err_connection), Toast.LENGTH_LONG).show();
                    } else
                    {
                        new GeocoderTask().execute((Void) null);
                    }
                }
                else
                {
                    Toast.makeText(GooglePOIActivity.this, getString(R.string.ptloc_err_address), Toast.LENGTH_LONG).show();
                }
            }
        }
        if (resultCode == 70)
        {
            if(dataIntent.hasExtra("NavigFile"))
            {
                dataIntent.putExtra("NavigFile", dataIntent.getExtras().getString("NavigFile"));
            }
            setResult(resultCode, dataIntent);
            finish();
        }
        if (resultCode == 9001 || resultCode == 9004 || resultCode == 9008)
        {
            setResult(resultCode, dataIntent);
            finish();
        }
    }



    /**
     * Steps run in this order: set the default centre and the labels, read the data-source flags
     * from Settings, and then let the intent extras override the flags, centre and title. After
     * that it wires up the list, builds the categories and may start an automatic search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_poi);
        RefPointLat = Common.Lat;
        RefPointLng = Common.Lng;
        if ((NearestList.moveLat_prev == 0.0) && (NearestList.moveLng_prev == 0.0))                            // when there is no previously saved movement
            HeadingOK = false;

        dataSourceList[4] = getString(R.string.main_menu_database);
        sRef_List[0] = getString(R.string.ptloc_fromPos);
        sRef_List[1] = getString(R.string.selpoint_navigate_selectedpoint);
        sRef_List[2] = getString(R.string.ptloc_fromMap);
        sRef_List[3] = getString(R.string.ptloc_fromAddress);
        sRef_List[4] = getString(R.string.ptloc_fromFavs);
        SelectedRefPointSource = sRef_List[0];

        MyTitle = getString(R.string.app_places);

        if (Common.bGoogleMapIntent)
        {
            MyTitle += " (Maps)";
        }

        setDataSourceFlags();

        final Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The extras only set flags and never clear the ones set from Settings. SendRequest's
            // order of checks therefore decides which source is used.
            if (extras.containsKey("Ref_FQ"))
            {
                bFourSquare = true;
                MyTitle = getString(R.string.foursquare);
            }

            if (extras.containsKey("Ref_OSM"))
            {
                bOsm = true;
                MyTitle = getString(R.string.osm_places);
            }

            if (extras.containsKey("Category"))
            {
                Category = extras.getString("Category");
                if (Category.length()>0) CatSupplied = true;
            }

            if (extras.containsKey("Ref"))                                                                       // if point supplied, lookup Places near Reference point
            {
                bRefPoint = true;
                final int RefPoint = extras.getInt("Ref");
                RefPointLat = XmlPullParsing.Point_Lat.get(RefPoint);
                RefPointLng = XmlPullParsing.Point_Lng.get(RefPoint);
                SelectedRefPointSource = XmlPullParsing.Point_Titles.get(RefPoint);
                MyTitle = getString(R.string.app_google_places_nearest);
            }
            // When several of Ref, Ref_Fav and Ref_Poi are present, the one checked last wins, so
            // Ref_Poi overrides the other two.
            if (extras.containsKey("Ref_Fav"))                                                                       // if point supplied, lookup Places near Reference point
            {
                bRefPoint = true;
                final int RefPoint = extras.getInt("Ref_Fav");
                RefPointLat = XmlPullParsing.Fav_Points.get(RefPoint).Lat;
                RefPointLng = XmlPullParsing.Fav_Points.get(RefPoint).Lng;
                SelectedRefPointSource = XmlPullParsing.Fav_Points.get(RefPoint).Title;
            }
            if (extras.containsKey("Ref_Poi"))                                                                       // if point supplied, lookup Places near Reference point
            {
                bRefPoint = true;
                final int RefPoint = extras.getInt("Ref_Poi");
                RefPointLat = XmlPullParsing.POI_Points.get(RefPoint).Lat;
                RefPointLng = XmlPullParsing.POI_Points.get(RefPoint).Lng;
                SelectedRefPointSource = XmlPullParsing.POI_Points.get(RefPoint).Title;
            }
            if (extras.containsKey("Address"))                                                                  // if address supplied, geocode it and search near it
            {
                bGetPOIfromAddress = true;
                SelAddress = extras.getString("Address");
            }
            if (extras.containsKey("ReturnLoc"))
                bReturnLoc = true;
        }

        SelectListView = findViewById(R.id.SelectListView);
        SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each click is read against the list currently shown, which is recorded in
                // ShowType.
                switch (ShowType)
                {
                    case 0: //General
                    {
                        // Command codes come from AddCommandOpt in ShowSettings. Code 5 searches
                        // around RefPointLat and RefPointLng, and code 8 clears the stored points
                        // before redrawing.
                        switch (ItemIndex.get(position))
                        {
                            case 1: ShowRadiusList(); break;
                            case 6: ShowDataSourceList(); break;
                            case 9: ShowDatabaseList(); break;
                            case 2: GetPointLocation(); break;
                            case 3: GetKeyWord(); break;
                            case 5: SendRequest(RefPointLat, RefPointLng); break;
                            case 4: ShowCategoriesList(); break;
                            case 7: ShowPoiList(); break;
                            case 8: XmlPullParsing.POI_Points.clear(); ShowSettings(); break;
                        }
                        break;
                    }

                    case SHOW_TYPE:
                    {
                        Type = CatType.get(position);
                        TypeString = Categories.get(position);

                        // For every source except OSM, the tram category turns into the keyword
                        // "tram stop" with no type filter, which overwrites any keyword the user
                        // typed.
                        if (!bOsm && Type.contains("light_rail_station"))
                        {
                            SelectedKeyWord = "tram stop";
                            Type = "";
                        }

                        ShowSettings();
                        break;
                    }

                    case SHOW_RADIUS:
                    {
                        Settings.GooglePointsRadiusIndex = ItemIndex.get(position);
                        ShowSettings();
                        break;
                    }


                    case SHOW_DATA_SOURCE:
                    {
                        Settings.PoiSourceIndex = position;
                        setDataSourceFlags();
                        ShowSettings();
                        break;
                    }
                }
            }
        });

        // Each entry pairs a localized display name with a '|'-separated list of types.
        String[][] Cat =
                {
                    {getString(R.string.osm_amenity_restaurant)			, "restaurant|bar"                                   },
                    {getString(R.string.osm_amenity_fast_food)			, "food|bakery"                              		 },
                    {getString(R.string.osm_amenity_cafe)				, "cafe"                                             },
                    {getString(R.string.osm_amenity_supermarket)	    , "store|grocery_or_supermarket"                                },
                    {getString(R.string.osm_amenity_hospital)			, "hospital"                                    					 },
                    {getString(R.string.osm_amenity_doctors)			, "doctor"                                    					 },
                    {getString(R.string.osm_amenity_pharmacy)			, "pharmacy"                                    					 },
                    {getString(R.string.osm_tram_stop)				    , "light_rail_station"                                         },
                    {getString(R.string.osm_train_stop)				    , "train_station|subway_station"                                      },
                    {getString(R.string.osm_bus_stop)				    , "bus_station"                                               },
                    {getString(R.string.osm_amenity_taxi)				, "taxi_stand"                                                 },
                    {getString(R.string.osm_amenity_police)				, "police"                                              },
                    {getString(R.string.osm_amenity_post_office)		, "post_office"                                  },
                    {getString(R.string.osm_amenity_bank)				, "bank"                                                       },
                    {getString(R.string.osm_amenity_atm)				, "atm"                                                          },
                    {getString(R.string.osm_amenity_fuel)				, "gas_station"                                             },
                    {getString(R.string.osm_amenity_place_of_worship), "church|synagogue|hindu_temple|mosque|place_of_worship"},
                };

        // Sorted by display name ignoring case, so the order follows the device language. The
        // "all" entry is added after sorting and therefore stays at index 0.
        Arrays.sort(Cat, new Comparator<String[]>()
        {
            @Override
            public int compare(String[] s1, String[] s2)
            {
                return s1[0].compareToIgnoreCase(s2[0]);
            }
        });

        Categories.add(getString(R.string.osm_amenity_all));
        CatType.add("");
        for (String[] aCat : Cat)
        {
            Categories.add(aCat[0]);
            CatType.add(aCat[1]);
        }

        TypeString = Categories.get(0);
        Type = "";
        boolean CatDone = false;
        // Category must match a display name exactly. A match starts a search immediately around
        // Common.Lat and Common.Lng, not around a reference point taken from the extras. Without a
        // match the settings list opens with "all" selected.
        if (Category.length() > 0)
        {
            for (int idx = 0; idx < Categories.size(); idx++)
            {
                if (Categories.get(idx).contentEquals(Category))
                {
                    Type = CatType.get(idx);
                    TypeString = Categories.get(idx);
                    CatDone = true;
                    SendRequest(Common.Lat, Common.Lng);
                    break;
                }
            }
        }
        // When the address geocodes successfully, GeocoderTask starts the search because
        // bGetPOIfromAddress is set.
        if (bGetPOIfromAddress && SelAddress.length() > 0)	new GeocoderTask().execute((Void) null);

        ServerReceiver.RegisterCallback_POI(OnServerResponseListener_POI);
        // Stored POI points are cleared on every creation of this activity.
        XmlPullParsing.POI_Points.clear();
        // The settings list is skipped only when a matching category already started a search.
        if (!CatDone) ShowSettings();
    }

    /**
     * Geocodes SelAddress in the background. RetVal records the outcome for onPostExecute: 1 means
     * found, 2 means no match and 3 means the geocoder threw.
     */
    private class GeocoderTask extends AsyncTask<Void, Void, Void>
    {
        private double Lat = 0.0;
        private double Lng = 0.0;
        private int RetVal = 0;

        GeocoderTask()
        {
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Uses Locale.ENGLISH, asks for at most one match and takes the first address
            // returned.
            final Geocoder geocoder = new Geocoder(GooglePOIActivity.this, Locale.ENGLISH);
            try
            {
                final List<Address> addressList = geocoder.getFromLocationName(SelAddress, 1);
                if ((addressList != null) && (!addressList.isEmpty()))
                {
                    final Address address = addressList.get(0);
                    Lat = address.getLatitude();
                    Lng = address.getLongitude();
                    RetVal = 1;
                }
                else
                    RetVal = 2;
            }
            catch (Exception e)
            {
                RetVal = 3;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (RetVal == 3)
            {
                Toast.makeText(GooglePOIActivity.this, getString(R.string.ptloc_err_geocoder), Toast.LENGTH_LONG).show();
            }
            else
            if (RetVal == 2)
            {
                Toast.makeText(GooglePOIActivity.this, getString(R.string.ptloc_err_address), Toast.LENGTH_LONG).show();
            }
            else
            {
                // On success the address becomes the search centre and the source label reads
                // "from address".
                RefPointLat = Lat;
                RefPointLng = Lng;
                SelectedRefPointSource = sRef_List[3];
                if (bGetPOIfromAddress)
                    SendRequest(RefPointLat, RefPointLng);
                else
                    ShowSettings();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The back key on a sub-list returns to the settings list instead of leaving. On the
            // settings list it finishes the activity.
            if (ShowType == SHOW_RESULTS && !CatSupplied)
            {
                ShowSettings();
                return true;
            }
            if (ShowType == SHOW_REFPOINT || ShowType == SHOW_TYPE || ShowType == SHOW_DATA_SOURCE || ShowType == SHOW_RADIUS)
            {
                ShowSettings();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
