/*
 * Downloads points of interest around a location from an Overpass interpreter, saves the reply as
 * an OSM XML file and turns its nodes and ways into titled points. The constructor stores the
 * query centre, radius and category and shows a cancelable progress dialog. doInBackground builds
 * an Overpass XML script from a bounding box, posts it, streams the reply to osm.xml and then
 * calls ParseData. ParseData fills static parallel Point_* lists through a SAX handler, one node
 * or way at a time, and AddToData copies the titled entries to XmlPullParsing. onPostExecute
 * closes the dialog and reports to the OnResponseListenerOsm, while the Cancel button sets a flag
 * that skips parsing and makes the handler stop working.
 */
package de.telnono.android.nav;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;

import cz.telsaza.dotwalker.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs as an AsyncTask: the constructor shows a dialog, so it belongs on the UI thread;
 * doInBackground and ParseData run on a worker thread; the Boolean result chooses between
 * onSuccess and onFailure in onPostExecute.
 */
public class PoiOsmService extends AsyncTask<String, Integer, Boolean> {
    

    // For storing returned data
    static Context						    call_context;
	/**
	 * Point_Titles, Point_Desc, Point_Lat, Point_Lng, Point_ID, Point_Class and Point_Branch are
	 * indexed in step, so entry i of each describes the same point. They are static, so every
	 * instance shares them, and their content stays after the task ends until the next ParseData
	 * clears them.
	 */
	static List<String> 					Point_Titles	= new ArrayList<>();
	static List<String> 					Point_Desc 		= new ArrayList<>();
	static List<String> 					Point_Lat	 	= new ArrayList<>();
	static List<String> 					Point_Lng	 	= new ArrayList<>();
	static List<Long> 					    Point_ID	 	= new ArrayList<>();
	static List<String> 					Point_Class	 	= new ArrayList<>();
	/**
	 * Per point, semicolon-joined triples of neighbour road name, latitude and longitude, appended
	 * while ways are linked and decoded again in AddToData.
	 */
	static List<String> 					Point_Branch	= new ArrayList<>();
	/**
	 * Per node, the number of distinct named roads counted through it while ways are linked;
	 * reaching 2 marks the node as an intersection.
	 */
	static List<Integer> 					Point_Intersection	= new ArrayList<>();
	/**
	 * Name of the first road seen at the node, kept so that a second road can build the combined
	 * intersection title.
	 */
	static List<String> 					Point_Ints_Titles		= new ArrayList<>();
	/**
	 * Tag keys and values of the element being parsed, held as two lists with matching positions;
	 * the start of a node or way clears them and each tag element appends one key and one value.
	 */
	static List<String> 					k_list			= new ArrayList<>();
	static List<String> 					v_list	 		= new ArrayList<>();
	/**
	 * Node ids referenced by the nd children of the current way, as strings in the way's order.
	 */
	static List<String> 					nd_list	 		= new ArrayList<>();
	static String 							DataFile  		= "";
	static String 							DataPath		= "";
	static boolean							isRunning		= false;
	
	static String							sNodes			= "";
	static String							sWays			= "";
	static String							sTitle			= "";
	static String							sDownloadMap	= "";
	static String							sTile			= "";

	
	
    /**
     * Class labels written to Point_Class: residence for address-only points, path for crossings,
     * transport for stops and stations.
     */
    private static final String STR_RESIDENCE = "residence";
    private static final String STR_PATH = "path";
    private static final String STR_TRANSPORT = "transport";

    /**
     * Pattern with at most seven fraction digits and no grouping; it uses the device locale's
     * decimal separator, which is why callers swap commas for dots.
     */
    private static final NumberFormat nf = new DecimalFormat("##.#######");

    /**
     * HTTP status of the Overpass reply; it stays 0 when the request throws, and onFailure reports
     * it as text.
     */
    private int responseCode;
    private String RawResponse      = "";
    private String ServiceCommand  = "";
    String AppFile = "";
    private String OsmDataDownloadFile = "";
    /**
     * Lookup tables from OSM tag values to localised names, filled on first use from string
     * resources through call_context.
     */
    private HashMap<String,String> LeisureMap = new HashMap<String,String>();
    private HashMap<String,String> AmenityMap = new HashMap<String,String>();
    private HashMap<String,String> BuildingMap = new HashMap<String,String>();
    private HashMap<String,String> ShopMap = new HashMap<String,String>();
    private HashMap<String,String> ArtworkMap = new HashMap<String,String>();
    /**
     * Maps an OSM node id to its position in the Point_* lists as counted by PointMapIndex;
     * building ways use it to find their nodes without a linear scan.
     */
    private HashMap<Long,Integer> PointIDS = new HashMap<Long,Integer>();

    int ViewCnt = 0;
	private boolean running = true;

	// XML data patterns
	String STR_ND = "nd";
	String STR_NODE = "node";
	String STR_WAY = "way";
	String STR_TAG = "tag";
	/**
	 * Set by the dialog's Cancel button on the UI thread and read on the worker thread; it skips
	 * parsing, makes both SAX callbacks return at once and keeps AddToData from running.
	 */
	private boolean bInterrupt=false;
    String CurrentTagName = "";
    /**
     * Tell which element type the following tag and nd children belong to; nd refs are collected
     * only while isWayTag is true.
     */
    boolean isWayTag = false, isNodeTag = false;
    private int WayCnt = 0, NodeCnt = 0, WayCnt_Show = 0, NodeCnt_Show = 0;
    private int PlayCnt = 0, PlayCnt_Ref = 0;
	/**
	 * Id attribute of the way being parsed, used to label its way points as id_index.
	 */
	private String way_Id = "";
	/**
	 * Counts node elements that have an id attribute, giving each one its list position for
	 * PointIDS.
	 */
	private int PointMapIndex = 0;
	/**
	 * qCat selects the Overpass query in doInBackground; qKey, when not empty, keeps only the
	 * titles that contain it in AddToData.
	 */
	private String qKey="", qCat="";
	/**
	 * Gates the road branch of way parsing, which links nodes into intersections and branches; it
	 * starts false.
	 */
	private boolean includeWays = false;
    private String poiFilterKey ="";
    private List<String> poiFilterVal = new ArrayList<>();
    /**
     * Set for the hospital category: the query then fetches every node and way in the box, and
     * parsing keeps only elements whose amenity value, or for ways building value, is in
     * poiFilterVal.
     */
    private boolean poiFilter = false;
    private OnResponseListenerOsm responder;
    /**
     * Query centre in degrees and radius in meters, as the bounding box math in doInBackground
     * uses them.
     */
    private Double pLat, pLng, pRad;
	ProgressDialog dialog;

	/**
	 * Stores the query parameters and shows the progress dialog immediately, so the task must be
	 * built on a thread that may touch views; the listener receives the outcome in onPostExecute.
	 */
	public PoiOsmService(Context txt_context, String sServiceCommand, Double LocLat, Double LocLng, int LocRad, String Query_Cat, String Query_Key, final OnResponseListenerOsm respon) {

		ServiceCommand = sServiceCommand;
		responder = respon;
		// Every instance reads and writes this same file, so each download overwrites the previous
		// reply.
		OsmDataDownloadFile = Common.getDwData() + "/DotWalker/osm.xml";
		pLat = LocLat;
		pLng = LocLng;
		pRad = (double)LocRad;
        // String lookups use the application context from Common, while txt_context only themes
        // and words the dialog.
        call_context = Common.AppContext;

		qKey = Query_Key;
		qCat = Query_Cat;

		dialog = new ProgressDialog(txt_context, R.style.MyTheme);
        dialog.setMessage(txt_context.getString(R.string.app_loading));
        dialog.setCancelable(true);
		// Cancel does not stop the running task: it sets bInterrupt, which the background code
		// checks before parsing, inside both SAX callbacks and before AddToData, and it closes the
		// dialog.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, call_context.getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bInterrupt=true;
				dialog.dismiss();
			}
		});
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
	}

	/**
	 * Walks the parsed lists in index order and hands each point that has a title and passes the
	 * qKey filter to XmlPullParsing.AddPointEntry, with its title, description, class and float
	 * coordinates; the remaining arguments are zeros and empty strings. It also decodes each
	 * point's branch string and computes a bearing for every branch.
	 */
	private String AddToData() {

		String Titles = "";
		int BearingX;
		List<String> Brch_Title = new ArrayList<String>();
		List<Integer> Brch_Bearing = new ArrayList<Integer>();
		List<String> Brch_RefTile = new ArrayList<String>();

		int PointsCount = Point_Titles.size();
		for (int PointIndex = 0; PointIndex < PointsCount; PointIndex++) {

			Titles = Point_Titles.get(PointIndex);
			Brch_Title.clear();
			Brch_Bearing.clear();
			Brch_RefTile.clear();

			// Untitled points, such as nodes that only shape a way, are skipped.
			if (Titles.length() > 0) {
				
				// Check if branches was not empty
				if (!Point_Branch.get(PointIndex).toString().equals("")) {
					// Branches are stored as "title;lat;lng;" triples
					String Str_Brch = Point_Branch.get(PointIndex).toString();
					// The -1 limit keeps trailing empty pieces: "Main;50.1;14.4;" splits into four
					// pieces, the last one empty, so the loop reads one triple at 0..2 and rejects
					// the start 3 because 5 is not below 4.
					String sBrch_Temp[] = Str_Brch.split(";", -1);

					for (int BrchPos_Temp = 0; BrchPos_Temp < sBrch_Temp.length; BrchPos_Temp += 3) {

						// A triple needs title, lat and lng; a trailing incomplete group is
						// skipped.
						if ((BrchPos_Temp + 2) < sBrch_Temp.length) {

							double s_x = Double.parseDouble(sBrch_Temp[BrchPos_Temp + 1]);
							double s_y = Double.parseDouble(sBrch_Temp[BrchPos_Temp + 2]);

							// Bearing from the point to the branch coordinates as computed by
							// Common.bearing, cut to an int.
							BearingX = (int) Common.bearing(Double.parseDouble(Point_Lat.get(PointIndex).toString()), Double.parseDouble(Point_Lng.get(PointIndex).toString()), s_x, s_y);

							Brch_Title.add(sBrch_Temp[BrchPos_Temp]);
							Brch_Bearing.add(BearingX);
							Brch_RefTile.add("");
						} // End if BrchPos_Temp
					} // End for
				} // End if branches not empty

				// A non-empty qKey acts as a case-sensitive substring filter on the final title;
				// an empty qKey passes every titled point.
				if (qKey.length()>0) {
					if (Titles.contains(qKey)) {
						// Copy POI to Data Points
						XmlPullParsing.AddPointEntry(Titles, Point_Desc.get(PointIndex), Point_Class.get(PointIndex), Float.parseFloat(Point_Lat.get(PointIndex)), Float.parseFloat(Point_Lng.get(PointIndex)), 0.0, 0, "", "", "");
					} // End if 
				} else {
					// Copy POI to Data Points
					XmlPullParsing.AddPointEntry(Titles, Point_Desc.get(PointIndex), Point_Class.get(PointIndex), Float.parseFloat(Point_Lat.get(PointIndex)), Float.parseFloat(Point_Lng.get(PointIndex)), 0.0, 0, "", "", "");
				}
			} //if Titles

			} // end for

			// ParseData ignores this result and relies only on the entries added to
			// XmlPullParsing.
			return "";
	}

	/**
	 * Joins with a comma and a space and drops empty parts: ("", "B") gives "B", ("A", "") gives
	 * "A", ("A", "B") gives "A, B", and two empty parts give an empty string.
	 */
	private String AppendTitle(String Titles, String NewTitle){
		if (Titles.length()>0) {
			if (NewTitle.length()>0) { Titles = Titles+", "+NewTitle; }
		} else { Titles = NewTitle; }
		return Titles;
	}

	/**
	 * Same joining rule as AppendTitle; callers use it for description and address parts.
	 */
	private String AppendTitleComma(String Titles, String NewTitle){
		if (Titles.length()>0) {
			if (NewTitle.length()>0) { Titles = Titles+", "+NewTitle; }
		} else { Titles = NewTitle; }
		return Titles;
	}

	private String AppendTitleLine(String Titles, String NewTitle){
		if (Titles.length()>0) {
			if (NewTitle.length()>0) { Titles = Titles+"\n"+NewTitle+"\n"; }
		} else { Titles = NewTitle; }
		return Titles;
	}

	/**
	 * Joins with a single space under the same empty-part rule, for house numbers and stop refs:
	 * ("Main", "12") gives "Main 12".
	 */
	private String AppendTitleSpace(String Titles, String NewTitle){
		if (Titles.length()>0) {
			if (NewTitle.length()>0) { Titles = Titles+" "+NewTitle; }
		} else { Titles = NewTitle; }
		return Titles;
	}

	/**
	 * Replaces every semicolon with a space; way names pass through here before they are written
	 * into Point_Branch, whose fields are split on semicolons.
	 */
	private String CleanSemicolon(String OldTitle) {
		if (OldTitle.contains(";")) { OldTitle = OldTitle.replace(";", " "); }
		return OldTitle;
	}

	/**
	 * Translates an OSM shop value into a localised label. The table is filled on the first call
	 * and reused for the life of this instance; a value not in the table, including an empty one,
	 * comes back unchanged.
	 */
	private String GetShopType(String type) {

			if (ShopMap.size() == 0) {
				ShopMap.put("alcohol",call_context.getString(R.string.osm_shop_alcohol));
				ShopMap.put("bakery",call_context.getString(R.string.osm_shop_bakery));
				ShopMap.put("beverages",call_context.getString(R.string.osm_shop_beverages));
				ShopMap.put("brewing_supplies",call_context.getString(R.string.osm_shop_brewing_supplies));
				ShopMap.put("butcher",call_context.getString(R.string.osm_shop_butcher));
				ShopMap.put("cheese",call_context.getString(R.string.osm_shop_cheese));
				ShopMap.put("chocolate",call_context.getString(R.string.osm_shop_chocolate));
				ShopMap.put("coffee",call_context.getString(R.string.osm_shop_coffee));
				ShopMap.put("confectionery",call_context.getString(R.string.osm_shop_confectionery));
				ShopMap.put("convenience",call_context.getString(R.string.osm_shop_convenience));
				ShopMap.put("deli",call_context.getString(R.string.osm_shop_deli));
				ShopMap.put("dairy",call_context.getString(R.string.osm_shop_dairy));
				ShopMap.put("farm",call_context.getString(R.string.osm_shop_farm));
				ShopMap.put("frozen_food",call_context.getString(R.string.osm_shop_frozen_food));
				ShopMap.put("greengrocer",call_context.getString(R.string.osm_shop_greengrocer));
				ShopMap.put("health_food",call_context.getString(R.string.osm_shop_health_food));
				ShopMap.put("ice_cream",call_context.getString(R.string.osm_shop_ice_cream));
				ShopMap.put("organic",call_context.getString(R.string.osm_shop_organic));
				ShopMap.put("pasta",call_context.getString(R.string.osm_shop_pasta));
				ShopMap.put("pastry",call_context.getString(R.string.osm_shop_pastry));
				ShopMap.put("seafood",call_context.getString(R.string.osm_shop_seafood));
				ShopMap.put("spices",call_context.getString(R.string.osm_shop_spices));
				ShopMap.put("tea",call_context.getString(R.string.osm_shop_tea));
				ShopMap.put("wine",call_context.getString(R.string.osm_shop_wine));
				ShopMap.put("department_store",call_context.getString(R.string.osm_shop_department_store));
				ShopMap.put("general",call_context.getString(R.string.osm_shop_general));
				ShopMap.put("kiosk",call_context.getString(R.string.osm_shop_kiosk));
				ShopMap.put("mall",call_context.getString(R.string.osm_shop_mall));
				ShopMap.put("supermarket",call_context.getString(R.string.osm_shop_supermarket));
				ShopMap.put("wholesale",call_context.getString(R.string.osm_shop_wholesale));
				ShopMap.put("baby_goods",call_context.getString(R.string.osm_shop_baby_goods));
				ShopMap.put("bag",call_context.getString(R.string.osm_shop_bag));
				ShopMap.put("boutique",call_context.getString(R.string.osm_shop_boutique));
				ShopMap.put("clothes",call_context.getString(R.string.osm_shop_clothes));
				ShopMap.put("fabric",call_context.getString(R.string.osm_shop_fabric));
				ShopMap.put("fashion",call_context.getString(R.string.osm_shop_fashion));
				ShopMap.put("jewelry",call_context.getString(R.string.osm_shop_jewelry));
				ShopMap.put("leather",call_context.getString(R.string.osm_shop_leather));
				ShopMap.put("sewing",call_context.getString(R.string.osm_shop_sewing));
				ShopMap.put("shoes",call_context.getString(R.string.osm_shop_shoes));
				ShopMap.put("tailor",call_context.getString(R.string.osm_shop_tailor));
				ShopMap.put("watches",call_context.getString(R.string.osm_shop_watches));
				ShopMap.put("charity",call_context.getString(R.string.osm_shop_charity));
				ShopMap.put("second_hand",call_context.getString(R.string.osm_shop_second_hand));
				ShopMap.put("variety_store",call_context.getString(R.string.osm_shop_variety_store));
				ShopMap.put("beauty",call_context.getString(R.string.osm_shop_beauty));
				ShopMap.put("chemist",call_context.getString(R.string.osm_shop_chemist));
				ShopMap.put("cosmetics",call_context.getString(R.string.osm_shop_cosmetics));
				ShopMap.put("drugstore",call_context.getString(R.string.osm_shop_drugstore));
				ShopMap.put("erotic",call_context.getString(R.string.osm_shop_erotic));
				ShopMap.put("hairdresser",call_context.getString(R.string.osm_shop_hairdresser));
				ShopMap.put("hairdresser_supply",call_context.getString(R.string.osm_shop_hairdresser_supply));
				ShopMap.put("hearing_aids",call_context.getString(R.string.osm_shop_hearing_aids));
				ShopMap.put("herbalist",call_context.getString(R.string.osm_shop_herbalist));
				ShopMap.put("massage",call_context.getString(R.string.osm_shop_massage));
				ShopMap.put("medical_supply",call_context.getString(R.string.osm_shop_medical_supply));
				ShopMap.put("nutrition_supplements",call_context.getString(R.string.osm_shop_nutrition_supplements));
				ShopMap.put("optician",call_context.getString(R.string.osm_shop_optician));
				ShopMap.put("perfumery",call_context.getString(R.string.osm_shop_perfumery));
				ShopMap.put("tattoo",call_context.getString(R.string.osm_shop_tattoo));
				ShopMap.put("agrarian",call_context.getString(R.string.osm_shop_agrarian));
				ShopMap.put("bathroom_furnishing",call_context.getString(R.string.osm_shop_bathroom_furnishing));
				ShopMap.put("doityourself",call_context.getString(R.string.osm_shop_doityourself));
				ShopMap.put("electrical",call_context.getString(R.string.osm_shop_electrical));
				ShopMap.put("energy",call_context.getString(R.string.osm_shop_energy));
				ShopMap.put("fireplace",call_context.getString(R.string.osm_shop_fireplace));
				ShopMap.put("florist",call_context.getString(R.string.osm_shop_florist));
				ShopMap.put("garden_centre",call_context.getString(R.string.osm_shop_garden_centre));
				ShopMap.put("garden_furniture",call_context.getString(R.string.osm_shop_garden_furniture));
				ShopMap.put("gas",call_context.getString(R.string.osm_shop_gas));
				ShopMap.put("glaziery",call_context.getString(R.string.osm_shop_glaziery));
				ShopMap.put("hardware",call_context.getString(R.string.osm_shop_hardware));
				ShopMap.put("houseware",call_context.getString(R.string.osm_shop_houseware));
				ShopMap.put("locksmith",call_context.getString(R.string.osm_shop_locksmith));
				ShopMap.put("paint",call_context.getString(R.string.osm_shop_paint));
				ShopMap.put("security",call_context.getString(R.string.osm_shop_security));
				ShopMap.put("trade",call_context.getString(R.string.osm_shop_trade));
				ShopMap.put("antiques",call_context.getString(R.string.osm_shop_antiques));
				ShopMap.put("bed",call_context.getString(R.string.osm_shop_bed));
				ShopMap.put("candles",call_context.getString(R.string.osm_shop_candles));
				ShopMap.put("carpet",call_context.getString(R.string.osm_shop_carpet));
				ShopMap.put("curtain",call_context.getString(R.string.osm_shop_curtain));
				ShopMap.put("doors",call_context.getString(R.string.osm_shop_doors));
				ShopMap.put("flooring",call_context.getString(R.string.osm_shop_flooring));
				ShopMap.put("furniture",call_context.getString(R.string.osm_shop_furniture));
				ShopMap.put("interior_decoration",call_context.getString(R.string.osm_shop_interior_decoration));
				ShopMap.put("kitchen",call_context.getString(R.string.osm_shop_kitchen));
				ShopMap.put("lamps",call_context.getString(R.string.osm_shop_lamps));
				ShopMap.put("tiles",call_context.getString(R.string.osm_shop_tiles));
				ShopMap.put("window_blind",call_context.getString(R.string.osm_shop_window_blind));
				ShopMap.put("computer",call_context.getString(R.string.osm_shop_computer));
				ShopMap.put("robot",call_context.getString(R.string.osm_shop_robot));
				ShopMap.put("electronics",call_context.getString(R.string.osm_shop_electronics));
				ShopMap.put("hifi",call_context.getString(R.string.osm_shop_hifi));
				ShopMap.put("mobile_phone",call_context.getString(R.string.osm_shop_mobile_phone));
				ShopMap.put("radiotechnics",call_context.getString(R.string.osm_shop_radiotechnics));
				ShopMap.put("vacuum_cleaner",call_context.getString(R.string.osm_shop_vacuum_cleaner));
				ShopMap.put("atv",call_context.getString(R.string.osm_shop_atv));
				ShopMap.put("bicycle",call_context.getString(R.string.osm_shop_bicycle));
				ShopMap.put("boat",call_context.getString(R.string.osm_shop_boat));
				ShopMap.put("car",call_context.getString(R.string.osm_shop_car));
				ShopMap.put("car_repair",call_context.getString(R.string.osm_shop_car_repair));
				ShopMap.put("car_parts",call_context.getString(R.string.osm_shop_car_parts));
				ShopMap.put("fuel",call_context.getString(R.string.osm_shop_fuel));
				ShopMap.put("fishing",call_context.getString(R.string.osm_shop_fishing));
				ShopMap.put("free_flying",call_context.getString(R.string.osm_shop_free_flying));
				ShopMap.put("hunting",call_context.getString(R.string.osm_shop_hunting));
				ShopMap.put("jetski",call_context.getString(R.string.osm_shop_jetski));
				ShopMap.put("motorcycle",call_context.getString(R.string.osm_shop_motorcycle));
				ShopMap.put("outdoor",call_context.getString(R.string.osm_shop_outdoor));
				ShopMap.put("scuba_diving",call_context.getString(R.string.osm_shop_scuba_diving));
				ShopMap.put("ski",call_context.getString(R.string.osm_shop_ski));
				ShopMap.put("snowmobile",call_context.getString(R.string.osm_shop_snowmobile));
				ShopMap.put("sports",call_context.getString(R.string.osm_shop_sports));
				ShopMap.put("swimming_pool",call_context.getString(R.string.osm_shop_swimming_pool));
				ShopMap.put("tyres",call_context.getString(R.string.osm_shop_tyres));
				ShopMap.put("art",call_context.getString(R.string.osm_shop_art));
				ShopMap.put("collector",call_context.getString(R.string.osm_shop_collector));
				ShopMap.put("craft",call_context.getString(R.string.osm_shop_craft));
				ShopMap.put("frame",call_context.getString(R.string.osm_shop_frame));
				ShopMap.put("games",call_context.getString(R.string.osm_shop_games));
				ShopMap.put("model",call_context.getString(R.string.osm_shop_model));
				ShopMap.put("music",call_context.getString(R.string.osm_shop_music));
				ShopMap.put("musical_instrument",call_context.getString(R.string.osm_shop_musical_instrument));
				ShopMap.put("photo",call_context.getString(R.string.osm_shop_photo));
				ShopMap.put("camera",call_context.getString(R.string.osm_shop_camera));
				ShopMap.put("trophy",call_context.getString(R.string.osm_shop_trophy));
				ShopMap.put("video",call_context.getString(R.string.osm_shop_video));
				ShopMap.put("video_games",call_context.getString(R.string.osm_shop_video_games));
				ShopMap.put("anime",call_context.getString(R.string.osm_shop_anime));
				ShopMap.put("books",call_context.getString(R.string.osm_shop_books));
				ShopMap.put("gift",call_context.getString(R.string.osm_shop_gift));
				ShopMap.put("lottery",call_context.getString(R.string.osm_shop_lottery));
				ShopMap.put("newsagent",call_context.getString(R.string.osm_shop_newsagent));
				ShopMap.put("stationery",call_context.getString(R.string.osm_shop_stationery));
				ShopMap.put("ticket",call_context.getString(R.string.osm_shop_ticket));
				ShopMap.put("bookmaker",call_context.getString(R.string.osm_shop_bookmaker));
				ShopMap.put("copyshop",call_context.getString(R.string.osm_shop_copyshop));
				ShopMap.put("dry_cleaning",call_context.getString(R.string.osm_shop_dry_cleaning));
				ShopMap.put("e-cigarette",call_context.getString(R.string.osm_shop_ecigarette));
				ShopMap.put("funeral_directors",call_context.getString(R.string.osm_shop_funeral_directors));
				ShopMap.put("laundry",call_context.getString(R.string.osm_shop_laundry));
				ShopMap.put("money_lender",call_context.getString(R.string.osm_shop_money_lender));
				ShopMap.put("party",call_context.getString(R.string.osm_shop_party));
				ShopMap.put("pawnbroker",call_context.getString(R.string.osm_shop_pawnbroker));
				ShopMap.put("pet",call_context.getString(R.string.osm_shop_pet));
				ShopMap.put("pyrotechnics",call_context.getString(R.string.osm_shop_pyrotechnics));
				ShopMap.put("religion",call_context.getString(R.string.osm_shop_religion));
				ShopMap.put("storage_rental",call_context.getString(R.string.osm_shop_storage_rental));
				ShopMap.put("tobacco",call_context.getString(R.string.osm_shop_tobacco));
				ShopMap.put("toys",call_context.getString(R.string.osm_shop_toys));
				ShopMap.put("travel_agency",call_context.getString(R.string.osm_shop_travel_agency));
				ShopMap.put("vacant",call_context.getString(R.string.osm_shop_vacant));
				ShopMap.put("weapons",call_context.getString(R.string.osm_shop_weapons));
				ShopMap.put("yes",call_context.getString(R.string.osm_shop_yes));
			}

			return ShopMap.containsKey(type) ? ShopMap.get(type) : type;
	}

	// Even-odd test: returns 1 when point (poX, poY) lies inside the polygon
	private Integer InPoly(Integer sz, List<Double> sx, List<Double> sy, Double poX, Double poY)
	{
		// Ray casting over sz vertices taken in order from sx and sy, where each edge runs from
		// vertex j to vertex i and j starts at the last vertex so the outline closes. Example with
		// vertices (0,0),(2,0),(2,2),(0,2) and point (1,1): only edges 3-0 and 1-2 straddle 1; the
		// first crosses at 0, which is not right of 1, the second at 2, which is, so pIn toggles
		// once to 1.
		Integer i, j=sz-1;
		Integer pIn=0;

		for (i=0; i<sz; i++)
		{
			// The half-open test counts a vertex lying exactly at poY for only one of its two
			// edges, and it never accepts a horizontal edge, so the division below never has a
			// zero denominator.
			if ((sy.get(i)<=poY && poY<sy.get(j)) || (sy.get(j)<=poY && poY<sy.get(i)))
			{
				// Counts only crossings to the right of the point; an odd number of them leaves
				// pIn at 1.
				if ((poX-sx.get(i))<(sx.get(j)-sx.get(i))*(poY-sy.get(i))/(sy.get(j)-sy.get(i)))
				{
					pIn=1-pIn;
				}
			}
			j=i;
		}
		return pIn;
	}

	/***
     * Parse data.
     */

private void ParseData() {

	ViewCnt = 0;

	// Clears every shared list, plus XmlPullParsing.Way_Points, before parsing so that results of
	// an earlier run do not mix in; PointIDS and PointMapIndex belong to this instance and start
	// empty.
	Point_Titles.clear();
	Point_Desc.clear();
	Point_Lat.clear();
	Point_Lng.clear();
	Point_ID.clear();
	Point_Class.clear();
	Point_Branch.clear();
	Point_Intersection.clear();
	Point_Ints_Titles.clear();
	XmlPullParsing.Way_Points.clear();

	try {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser supply the localname values that the handler
		// compares with node, way, tag and nd.
		factory.setNamespaceAware(true);
		SAXParser xmlParser = factory.newSAXParser();
		// The handler keeps state between callbacks: startElement opens a new point or way and
		// collects its tags and node refs, and endElement turns the collected tags into titles
		// when the element closes. Tag and nd elements therefore have to appear inside their node
		// or way.
		DefaultHandler xmlHandler = new DefaultHandler() {
			/**
			 * Handle start of element.
			 */
		    @Override public void startElement(String namespace, String localname,
		                                       String qname, Attributes attributes)
		            throws SAXException {

				// After Cancel every start event is ignored, so no more slots or tags are
				// collected for the rest of the document.
				if (bInterrupt) return;

				if (!running) {
					// Throwing is how the SAX parse stops early; the catch in ParseData logs it.
					throw new MySAXTerminatorException();
				}
				CurrentTagName = localname;

				// if Node - new Point
				if (CurrentTagName.equals(STR_NODE)) {
					// Each node gets one slot in every per-point list at its start tag, filled
					// with empty values; endElement later overwrites the slot at the last index.
					try {
						isWayTag = false;
						isNodeTag = true;
						Point_Titles.add("");
						Point_Desc.add("");
						Point_Class.add("");
						Point_Branch.add(""); // New Point_Branch
						Point_Intersection.add(0);  // New Intersection
						Point_Ints_Titles.add(""); // New Intersection titles

						k_list.clear();
						v_list.clear();

						// id, lat and lon append to Point_ID, Point_Lat and Point_Lng, so the
						// slots stay aligned as long as each node carries all three attributes.
						for (int i = 0; i < attributes.getLength(); i++) {
							String attrName = attributes.getLocalName(i);
							if (attrName.equals("id")) {
								Point_ID.add(Long.parseLong(attributes.getValue(i)));
								// PointMapIndex equals this node's list position as long as no
								// way-derived point has been appended before it.
								PointIDS.put(Long.parseLong(attributes.getValue(i)),PointMapIndex);
								PointMapIndex = PointMapIndex + 1;
							} else if (attrName.equals("lat")) {
								Point_Lat.add(attributes.getValue(i));
							} else if (attrName.equals("lon")) {
								Point_Lng.add(attributes.getValue(i));
							}
						}
					} catch (OutOfMemoryError e) {
						// Running out of memory while the lists grow ends the parse through the
						// terminator exception instead of letting the error propagate.
						throw new MySAXTerminatorException();
					}
				} // End if Node

				// if Way line
				if (CurrentTagName.equals(STR_WAY)) {
					// A way clears the tag lists and its node-ref list; only its id attribute is
					// kept, for labelling way points.
					isWayTag  = true;
					isNodeTag = false;

					k_list.clear();
					v_list.clear();
					nd_list.clear();

					for (int i = 0; i < attributes.getLength(); i++) {
						String attrName = attributes.getLocalName(i);

						if (attrName.toString().equals("id")) {
							way_Id = attributes.getValue(i).toString();
						}
					}
				} // End if Way line

				// Way and POI share this key and value.
				if (CurrentTagName.equals(STR_TAG)) {
					// check all Tag attributes
					for (int i = 0; i < attributes.getLength(); i++) {
						String attrName = attributes.getLocalName(i);
						// k and v go to separate lists, so the pairing of every later tag of this
						// element relies on each tag carrying both.
						if (attrName.contentEquals("k")) {
							// add key name to list
							k_list.add(attributes.getValue(i));
						}
						if (attrName.contentEquals("v")) {
							// add key value to list
							v_list.add(attributes.getValue(i));
						}
					}
					// end check all Tag attributes
				}

				// nd elements outside a way are ignored.
				if (isWayTag) {
					// if Way node
					if (CurrentTagName.equals(STR_ND)) {
						for (int i = 0; i < attributes.getLength(); i++) {
							String attrName = attributes.getLocalName(i);
							if (attrName.toString().contentEquals("ref")) {
								nd_list.add(attributes.getValue(i).toString());
							}
						}
					} // End if Way node
				}
			} // end void

			// Same lazy table scheme as GetShopType, for leisure values; unknown values come back
			// as given.
			private String GetLeisureTitle(String value) {
				if (LeisureMap.size() == 0) {
					LeisureMap.put("adult_gaming_centre",call_context.getString(R.string.osm_leisure_adult_gaming_centre));
					LeisureMap.put("amusement_arcade",call_context.getString(R.string.osm_leisure_amusement_arcade));
					LeisureMap.put("beach_resort",call_context.getString(R.string.osm_leisure_beach_resort));
					LeisureMap.put("bandstand",call_context.getString(R.string.osm_leisure_bandstand));
					LeisureMap.put("bird_hide",call_context.getString(R.string.osm_leisure_bird_hide));
					LeisureMap.put("common",call_context.getString(R.string.osm_leisure_common));
					LeisureMap.put("dance",call_context.getString(R.string.osm_leisure_dance));
					LeisureMap.put("disc_golf_course",call_context.getString(R.string.osm_leisure_disc_golf_course));
					LeisureMap.put("dog_park",call_context.getString(R.string.osm_leisure_dog_park));
					LeisureMap.put("escape_game",call_context.getString(R.string.osm_leisure_escape_game));
					LeisureMap.put("firepit",call_context.getString(R.string.osm_leisure_firepit));
					LeisureMap.put("fishing",call_context.getString(R.string.osm_leisure_fishing));
					LeisureMap.put("fitness_centre",call_context.getString(R.string.osm_leisure_fitness_centre));
					LeisureMap.put("fitness_station",call_context.getString(R.string.osm_leisure_fitness_station));
					LeisureMap.put("garden",call_context.getString(R.string.osm_leisure_garden));
					LeisureMap.put("golf_course",call_context.getString(R.string.osm_leisure_golf_course));
					LeisureMap.put("hackerspace",call_context.getString(R.string.osm_leisure_hackerspace));
					LeisureMap.put("horse_riding",call_context.getString(R.string.osm_leisure_horse_riding));
					LeisureMap.put("ice_rink",call_context.getString(R.string.osm_leisure_ice_rink));
					LeisureMap.put("marina",call_context.getString(R.string.osm_leisure_marina));
					LeisureMap.put("miniature_golf",call_context.getString(R.string.osm_leisure_miniature_golf));
					LeisureMap.put("nature_reserve",call_context.getString(R.string.osm_leisure_nature_reserve));
					LeisureMap.put("park",call_context.getString(R.string.osm_leisure_park));
					LeisureMap.put("picnic_table",call_context.getString(R.string.osm_leisure_picnic_table));
					LeisureMap.put("pitch",call_context.getString(R.string.osm_leisure_pitch));
					LeisureMap.put("playground",call_context.getString(R.string.osm_leisure_playground));
					LeisureMap.put("sauna",call_context.getString(R.string.osm_leisure_sauna));
					LeisureMap.put("slipway",call_context.getString(R.string.osm_leisure_slipway));
					LeisureMap.put("sports_centre",call_context.getString(R.string.osm_leisure_sports_centre));
					LeisureMap.put("stadium",call_context.getString(R.string.osm_leisure_stadium));
					LeisureMap.put("summer_camp",call_context.getString(R.string.osm_leisure_summer_camp));
					LeisureMap.put("swimming_area",call_context.getString(R.string.osm_leisure_swimming_area));
					LeisureMap.put("swimming_pool",call_context.getString(R.string.osm_leisure_swimming_pool));
					LeisureMap.put("track",call_context.getString(R.string.osm_leisure_track));
					LeisureMap.put("water_park",call_context.getString(R.string.osm_leisure_water_park));
					LeisureMap.put("wildlife_hide",call_context.getString(R.string.osm_leisure_wildlife_hide));
				}

				return LeisureMap.containsKey(value) ? LeisureMap.get(value) : value;
			}

			// Lazy table for amenity values, used for node titles and way titles alike; unknown
			// values come back as given.
			private String GetAmenityTitle(String value) {
				if (AmenityMap.size() == 0) {
					AmenityMap.put("bar",call_context.getString(R.string.osm_amenity_bar));
					AmenityMap.put("bbq",call_context.getString(R.string.osm_amenity_bbq));
					AmenityMap.put("biergarten",call_context.getString(R.string.osm_amenity_biergarten));
					AmenityMap.put("cafe",call_context.getString(R.string.osm_amenity_cafe));
					AmenityMap.put("drinking_water",call_context.getString(R.string.osm_amenity_drinking_water));
					AmenityMap.put("fast_food",call_context.getString(R.string.osm_amenity_fast_food));
					AmenityMap.put("food_court",call_context.getString(R.string.osm_amenity_food_court));
					AmenityMap.put("ice_cream",call_context.getString(R.string.osm_amenity_ice_cream));
					AmenityMap.put("pub",call_context.getString(R.string.osm_amenity_pub));
					AmenityMap.put("restaurant",call_context.getString(R.string.osm_amenity_restaurant));
					AmenityMap.put("college",call_context.getString(R.string.osm_amenity_college));
					AmenityMap.put("kindergarten",call_context.getString(R.string.osm_amenity_kindergarten));
					AmenityMap.put("library",call_context.getString(R.string.osm_amenity_library));
					AmenityMap.put("archive",call_context.getString(R.string.osm_amenity_archive));
					AmenityMap.put("public_bookcase",call_context.getString(R.string.osm_amenity_public_bookcase));
					AmenityMap.put("school",call_context.getString(R.string.osm_amenity_school));
					AmenityMap.put("music_school",call_context.getString(R.string.osm_amenity_music_school));
					AmenityMap.put("driving_school",call_context.getString(R.string.osm_amenity_driving_school));
					AmenityMap.put("language_school",call_context.getString(R.string.osm_amenity_language_school));
					AmenityMap.put("university",call_context.getString(R.string.osm_amenity_university));
					AmenityMap.put("bicycle_parking",call_context.getString(R.string.osm_amenity_bicycle_parking));
					AmenityMap.put("bicycle_repair_station",call_context.getString(R.string.osm_amenity_bicycle_repair_station));
					AmenityMap.put("bicycle_rental",call_context.getString(R.string.osm_amenity_bicycle_rental));
					AmenityMap.put("boat_rental",call_context.getString(R.string.osm_amenity_boat_rental));
					AmenityMap.put("boat_sharing",call_context.getString(R.string.osm_amenity_boat_sharing));
					AmenityMap.put("bus_station",call_context.getString(R.string.osm_amenity_bus_station));
					AmenityMap.put("car_rental",call_context.getString(R.string.osm_amenity_car_rental));
					AmenityMap.put("car_sharing",call_context.getString(R.string.osm_amenity_car_sharing));
					AmenityMap.put("car_wash",call_context.getString(R.string.osm_amenity_car_wash));
					AmenityMap.put("charging_station",call_context.getString(R.string.osm_amenity_charging_station));
					AmenityMap.put("ferry_terminal",call_context.getString(R.string.osm_amenity_ferry_terminal));
					AmenityMap.put("fuel",call_context.getString(R.string.osm_amenity_fuel));
					AmenityMap.put("grit_bin",call_context.getString(R.string.osm_amenity_grit_bin));
					AmenityMap.put("motorcycle_parking",call_context.getString(R.string.osm_amenity_motorcycle_parking));
					AmenityMap.put("parking",call_context.getString(R.string.osm_amenity_parking));
					AmenityMap.put("parking_entrance",call_context.getString(R.string.osm_amenity_parking_entrance));
					AmenityMap.put("parking_space",call_context.getString(R.string.osm_amenity_parking_space));
					AmenityMap.put("taxi",call_context.getString(R.string.osm_amenity_taxi));
					AmenityMap.put("atm",call_context.getString(R.string.osm_amenity_atm));
					AmenityMap.put("bank",call_context.getString(R.string.osm_amenity_bank));
					AmenityMap.put("bureau_de_change",call_context.getString(R.string.osm_amenity_bureau_de_change));
					AmenityMap.put("baby_hatch",call_context.getString(R.string.osm_amenity_baby_hatch));
					AmenityMap.put("clinic",call_context.getString(R.string.osm_amenity_clinic));
					AmenityMap.put("dentist",call_context.getString(R.string.osm_amenity_dentist));
					AmenityMap.put("doctors",call_context.getString(R.string.osm_amenity_doctors));
					AmenityMap.put("hospital",call_context.getString(R.string.osm_amenity_hospital));
					AmenityMap.put("nursing_home",call_context.getString(R.string.osm_amenity_nursing_home));
					AmenityMap.put("pharmacy",call_context.getString(R.string.osm_amenity_pharmacy));
					AmenityMap.put("social_facility",call_context.getString(R.string.osm_amenity_social_facility));
					AmenityMap.put("veterinary",call_context.getString(R.string.osm_amenity_veterinary));
					AmenityMap.put("arts_centre",call_context.getString(R.string.osm_amenity_arts_centre));
					AmenityMap.put("brothel",call_context.getString(R.string.osm_amenity_brothel));
					AmenityMap.put("casino",call_context.getString(R.string.osm_amenity_casino));
					AmenityMap.put("cinema",call_context.getString(R.string.osm_amenity_cinema));
					AmenityMap.put("community_centre",call_context.getString(R.string.osm_amenity_community_centre));
					AmenityMap.put("fountain",call_context.getString(R.string.osm_amenity_fountain));
					AmenityMap.put("gambling",call_context.getString(R.string.osm_amenity_gambling));
					AmenityMap.put("nightclub",call_context.getString(R.string.osm_amenity_nightclub));
					AmenityMap.put("planetarium",call_context.getString(R.string.osm_amenity_planetarium));
					AmenityMap.put("social_centre",call_context.getString(R.string.osm_amenity_social_centre));
					AmenityMap.put("stripclub",call_context.getString(R.string.osm_amenity_stripclub));
					AmenityMap.put("studio",call_context.getString(R.string.osm_amenity_studio));
					AmenityMap.put("swingerclub",call_context.getString(R.string.osm_amenity_swingerclub));
					AmenityMap.put("theatre",call_context.getString(R.string.osm_amenity_theatre));
					AmenityMap.put("animal_boarding",call_context.getString(R.string.osm_amenity_animal_boarding));
					AmenityMap.put("animal_shelter",call_context.getString(R.string.osm_amenity_animal_shelter));
					AmenityMap.put("baking_oven",call_context.getString(R.string.osm_amenity_baking_oven));
					AmenityMap.put("bench",call_context.getString(R.string.osm_amenity_bench));
					AmenityMap.put("clock",call_context.getString(R.string.osm_amenity_clock));
					AmenityMap.put("courthouse",call_context.getString(R.string.osm_amenity_courthouse));
					AmenityMap.put("coworking_space",call_context.getString(R.string.osm_amenity_coworking_space));
					AmenityMap.put("crematorium",call_context.getString(R.string.osm_amenity_crematorium));
					AmenityMap.put("crypt",call_context.getString(R.string.osm_amenity_crypt));
					AmenityMap.put("dive_centre",call_context.getString(R.string.osm_amenity_dive_centre));
					AmenityMap.put("dojo",call_context.getString(R.string.osm_amenity_dojo));
					AmenityMap.put("embassy",call_context.getString(R.string.osm_amenity_embassy));
					AmenityMap.put("fire_station",call_context.getString(R.string.osm_amenity_fire_station));
					AmenityMap.put("firepit",call_context.getString(R.string.osm_amenity_firepit));
					AmenityMap.put("game_feeding",call_context.getString(R.string.osm_amenity_game_feeding));
					AmenityMap.put("grave_yard",call_context.getString(R.string.osm_amenity_grave_yard));
					AmenityMap.put("gym",call_context.getString(R.string.osm_amenity_gym));
					AmenityMap.put("hunting_stand",call_context.getString(R.string.osm_amenity_hunting_stand));
					AmenityMap.put("internet_cafe",call_context.getString(R.string.osm_amenity_internet_cafe));
					AmenityMap.put("kitchen",call_context.getString(R.string.osm_amenity_kitchen));
					AmenityMap.put("kneipp_water_cure",call_context.getString(R.string.osm_amenity_kneipp_water_cure));
					AmenityMap.put("marketplace",call_context.getString(R.string.osm_amenity_marketplace));
					AmenityMap.put("photo_booth",call_context.getString(R.string.osm_amenity_photo_booth));
					AmenityMap.put("place_of_worship",call_context.getString(R.string.osm_amenity_place_of_worship));
					AmenityMap.put("police",call_context.getString(R.string.osm_amenity_police));
					AmenityMap.put("post_box",call_context.getString(R.string.osm_amenity_post_box));
					AmenityMap.put("post_office",call_context.getString(R.string.osm_amenity_post_office));
					AmenityMap.put("prison",call_context.getString(R.string.osm_amenity_prison));
					AmenityMap.put("public_bath",call_context.getString(R.string.osm_amenity_public_bath));
					AmenityMap.put("public_building",call_context.getString(R.string.osm_amenity_public_building));
					AmenityMap.put("ranger_station",call_context.getString(R.string.osm_amenity_ranger_station));
					AmenityMap.put("recycling",call_context.getString(R.string.osm_amenity_recycling));
					AmenityMap.put("rescue_station",call_context.getString(R.string.osm_amenity_rescue_station));
					AmenityMap.put("sanitary_dump_station",call_context.getString(R.string.osm_amenity_sanitary_dump_station));
					AmenityMap.put("sauna",call_context.getString(R.string.osm_amenity_sauna));
					AmenityMap.put("shelter",call_context.getString(R.string.osm_amenity_shelter));
					AmenityMap.put("shower",call_context.getString(R.string.osm_amenity_shower));
					AmenityMap.put("table",call_context.getString(R.string.osm_amenity_table));
					AmenityMap.put("telephone",call_context.getString(R.string.osm_amenity_telephone));
					AmenityMap.put("toilets",call_context.getString(R.string.osm_amenity_toilets));
					AmenityMap.put("townhall",call_context.getString(R.string.osm_amenity_townhall));
					AmenityMap.put("vending_machine",call_context.getString(R.string.osm_amenity_vending_machine));
					AmenityMap.put("waste_basket",call_context.getString(R.string.osm_amenity_waste_basket));
					AmenityMap.put("waste_disposal",call_context.getString(R.string.osm_amenity_waste_disposal));
					AmenityMap.put("waste_transfer_station",call_context.getString(R.string.osm_amenity_waste_transfer_station));
					AmenityMap.put("watering_place",call_context.getString(R.string.osm_amenity_watering_place));
					AmenityMap.put("water_point",call_context.getString(R.string.osm_amenity_water_point));
					AmenityMap.put("fast_food",call_context.getString(R.string.osm_amenity_fast_food));
					AmenityMap.put("parcel_locker",call_context.getString(R.string.osm_amenity_parcel_locker));
				}

				return AmenityMap.containsKey(value) ? AmenityMap.get(value) : value;
			}

			// Returns the ArtworkMap entry for an artwork_type value, or the value itself when
			// there is no entry.
			private String GetArtworkTitle(String value) {
				return ArtworkMap.containsKey(value) ? ArtworkMap.get(value) : value;
			}

			// Lazy table for building values; building=yes is not in it, so it comes back as yes
			// and is dropped later when a new point is created.
			private String GetBuildingTitle(String value) {
				if (BuildingMap.size() == 0) {
					BuildingMap.put("apartments",call_context.getString(R.string.osm_building_apartments));
					BuildingMap.put("barracks",call_context.getString(R.string.osm_building_barracks));
					BuildingMap.put("bungalow",call_context.getString(R.string.osm_building_bungalow));
					BuildingMap.put("cabin",call_context.getString(R.string.osm_building_cabin));
					BuildingMap.put("detached",call_context.getString(R.string.osm_building_detached));
					BuildingMap.put("dormitory",call_context.getString(R.string.osm_building_dormitory));
					BuildingMap.put("farm",call_context.getString(R.string.osm_building_farm));
					BuildingMap.put("ger",call_context.getString(R.string.osm_building_ger));
					BuildingMap.put("hotel",call_context.getString(R.string.osm_building_hotel));
					BuildingMap.put("house",call_context.getString(R.string.osm_building_house));
					BuildingMap.put("houseboat",call_context.getString(R.string.osm_building_houseboat));
					BuildingMap.put("residential",call_context.getString(R.string.osm_building_residential));
					BuildingMap.put("semidetached_house",call_context.getString(R.string.osm_building_semidetached_house));
					BuildingMap.put("static_caravan",call_context.getString(R.string.osm_building_static_caravan));
					BuildingMap.put("stilt_house",call_context.getString(R.string.osm_building_stilt_house));
					BuildingMap.put("terrace",call_context.getString(R.string.osm_building_terrace));
					BuildingMap.put("tree_house",call_context.getString(R.string.osm_building_tree_house));
					BuildingMap.put("commercial",call_context.getString(R.string.osm_building_commercial));
					BuildingMap.put("industrial",call_context.getString(R.string.osm_building_industrial));
					BuildingMap.put("kiosk",call_context.getString(R.string.osm_building_kiosk));
					BuildingMap.put("office",call_context.getString(R.string.osm_building_office));
					BuildingMap.put("retail",call_context.getString(R.string.osm_building_retail));
					BuildingMap.put("supermarket",call_context.getString(R.string.osm_building_supermarket));
					BuildingMap.put("warehouse",call_context.getString(R.string.osm_building_warehouse));
					BuildingMap.put("cathedral",call_context.getString(R.string.osm_building_cathedral));
					BuildingMap.put("chapel",call_context.getString(R.string.osm_building_chapel));
					BuildingMap.put("church",call_context.getString(R.string.osm_building_church));
					BuildingMap.put("kingdom_hall",call_context.getString(R.string.osm_building_kingdom_hall));
					BuildingMap.put("monastery",call_context.getString(R.string.osm_building_monastery));
					BuildingMap.put("mosque",call_context.getString(R.string.osm_building_mosque));
					BuildingMap.put("presbytery",call_context.getString(R.string.osm_building_presbytery));
					BuildingMap.put("religious",call_context.getString(R.string.osm_building_religious));
					BuildingMap.put("shrine",call_context.getString(R.string.osm_building_shrine));
					BuildingMap.put("synagogue",call_context.getString(R.string.osm_building_synagogue));
					BuildingMap.put("temple",call_context.getString(R.string.osm_building_temple));
					BuildingMap.put("bakehouse",call_context.getString(R.string.osm_building_bakehouse));
					BuildingMap.put("bridge",call_context.getString(R.string.osm_building_bridge));
					BuildingMap.put("civic",call_context.getString(R.string.osm_building_civic));
					BuildingMap.put("college",call_context.getString(R.string.osm_building_college));
					BuildingMap.put("fire_station",call_context.getString(R.string.osm_building_fire_station));
					BuildingMap.put("government",call_context.getString(R.string.osm_building_government));
					BuildingMap.put("gatehouse",call_context.getString(R.string.osm_building_gatehouse));
					BuildingMap.put("hospital",call_context.getString(R.string.osm_building_hospital));
					BuildingMap.put("kindergarten",call_context.getString(R.string.osm_building_kindergarten));
					BuildingMap.put("public",call_context.getString(R.string.osm_building_public));
					BuildingMap.put("school",call_context.getString(R.string.osm_building_school));
					BuildingMap.put("toilets",call_context.getString(R.string.osm_building_toilets));
					BuildingMap.put("train_station",call_context.getString(R.string.osm_building_train_station));
					BuildingMap.put("transportation",call_context.getString(R.string.osm_building_transportation));
					BuildingMap.put("university",call_context.getString(R.string.osm_building_university));
					BuildingMap.put("barn",call_context.getString(R.string.osm_building_barn));
					BuildingMap.put("conservatory",call_context.getString(R.string.osm_building_conservatory));
					BuildingMap.put("cowshed",call_context.getString(R.string.osm_building_cowshed));
					BuildingMap.put("farm_auxiliary",call_context.getString(R.string.osm_building_farm_auxiliary));
					BuildingMap.put("greenhouse",call_context.getString(R.string.osm_building_greenhouse));
					BuildingMap.put("slurry_tank",call_context.getString(R.string.osm_building_slurry_tank));
					BuildingMap.put("stable",call_context.getString(R.string.osm_building_stable));
					BuildingMap.put("sty",call_context.getString(R.string.osm_building_sty));
					BuildingMap.put("grandstand",call_context.getString(R.string.osm_building_grandstand));
					BuildingMap.put("pavilion",call_context.getString(R.string.osm_building_pavilion));
					BuildingMap.put("riding_hall",call_context.getString(R.string.osm_building_riding_hall));
					BuildingMap.put("sports_hall",call_context.getString(R.string.osm_building_sports_hall));
					BuildingMap.put("stadium",call_context.getString(R.string.osm_building_stadium));
					BuildingMap.put("hangar",call_context.getString(R.string.osm_building_hangar));
					BuildingMap.put("hut",call_context.getString(R.string.osm_building_hut));
					BuildingMap.put("shed",call_context.getString(R.string.osm_building_shed));
					BuildingMap.put("carport",call_context.getString(R.string.osm_building_carport));
					BuildingMap.put("garage",call_context.getString(R.string.osm_building_garage));
					BuildingMap.put("garages",call_context.getString(R.string.osm_building_garages));
					BuildingMap.put("parking",call_context.getString(R.string.osm_building_parking));
					BuildingMap.put("digester",call_context.getString(R.string.osm_building_digester));
					BuildingMap.put("service",call_context.getString(R.string.osm_building_service));
					BuildingMap.put("transformer_tower",call_context.getString(R.string.osm_building_transformer_tower));
					BuildingMap.put("water_tower",call_context.getString(R.string.osm_building_water_tower));
					BuildingMap.put("storage_tank",call_context.getString(R.string.osm_building_storage_tank));
					BuildingMap.put("silo",call_context.getString(R.string.osm_building_silo));
					BuildingMap.put("beach_hut",call_context.getString(R.string.osm_building_beach_hut));
					BuildingMap.put("bunker",call_context.getString(R.string.osm_building_bunker));
					BuildingMap.put("castle",call_context.getString(R.string.osm_building_castle));
					BuildingMap.put("construction",call_context.getString(R.string.osm_building_construction));
					BuildingMap.put("container",call_context.getString(R.string.osm_building_container));
					BuildingMap.put("military",call_context.getString(R.string.osm_building_military));
					BuildingMap.put("roof",call_context.getString(R.string.osm_building_roof));
					BuildingMap.put("ruins",call_context.getString(R.string.osm_building_ruins));
					BuildingMap.put("tent",call_context.getString(R.string.osm_building_tent));
				}

				return BuildingMap.containsKey(value) ? BuildingMap.get(value) : value;
			}

			/**
			 * Handle end of element.
			 */
			@Override
			public void endElement(String namespace, String localname, String qname)
					throws SAXException {

				// Only the closing of a node or a way does work here; closing a tag or an nd just
				// updates CurrentTagName.
				CurrentTagName = localname;

				if (bInterrupt) return;

				// Declared per call, so every element starts unmatched; it becomes true once one
				// of its amenity values, or for ways building values, is in poiFilterVal.
				boolean HasTitle = false; // POI matches the filter

					// if node close
					if (CurrentTagName.equals(STR_NODE)) {
						try {
							// Progress counters: the shown value catches up once the count runs
							// more than 100 past it, for example NodeCnt 101 against 0.
							NodeCnt=NodeCnt+1;
							if (NodeCnt-NodeCnt_Show>100) {NodeCnt_Show=NodeCnt;}
							PlayCnt=PlayCnt+1;

							String Name = "", Title = "", Post = "", POI_Temp_Cat = "";
							String Addr = "", IsIn = "", Place = "", POI_Class = "", POI_Desc = "";
							boolean POI_is_stop = false, POI_has_hour = false;

							//Build Title
							for (int i = 0; i < k_list.size(); i++) {
								// Tag pairs are read in document order, so later tags can depend
								// on earlier ones, as ref depends on a stop tag.
								String key = k_list.get(i).toString();
								String value = v_list.get(i);

								if (key.contentEquals("name")) {
									Name = AppendTitle(Name, value);
								} else if (key.contentEquals("amenity")) {
									// POI_Temp_Cat keeps the localised amenity name; any non-empty
									// category later keeps a node with a house number from being
									// classed as residence.
									POI_Temp_Cat = GetAmenityTitle(value);
									Title = AppendTitle(Title, POI_Temp_Cat);
									// The first matching amenity sets HasTitle, and later amenity
									// tags cannot clear it.
									if (poiFilter && !HasTitle) {
										HasTitle = poiFilterVal.contains(value);
										if (HasTitle) {
											Log.e("DW", value + " (node) " + POI_Temp_Cat);
										}
									}
								} else if (key.contentEquals("addr:street")) {
									Addr = value;
								} else if (key.contentEquals("addr:streetnumber")) {
									Post = value;
								} else if (key.contentEquals("addr:housenumber")) {
									Post = value;
								} else if (key.contentEquals("is_in")) {
									IsIn = value;
								} else if (key.contentEquals("leisure")) {
									Title = AppendTitle(Title, GetLeisureTitle(value));
								} else if (key.contentEquals("shop")) {
									// Shop and tourism mark the category; for tourism, only values
									// containing hotel add the raw value to the title.
									POI_Temp_Cat = "shop";
									Title = AppendTitle(Title, GetShopType(value));
								} else if (key.contentEquals("tourism")) {
									POI_Temp_Cat = "tourism";
									if (value.contains("hotel")) Title = AppendTitle(Title, value);
								} else if (key.contentEquals("crossing")) {
									// A crossing sets the path class unconditionally, while stop
									// tags set transport only when the class is still empty, so
									// path wins in either tag order.
									POI_Class = STR_PATH;
									// Checks run from the most to the least specific: unmarked has
									// to be tested before marked because it contains it, and zebra
									// gets the uncontrolled label. Any other value adds the key
									// and then the value, so crossing=island gives "crossing,
									// island".
									if (value.contains("uncontrolled")) {
										Title = AppendTitle(Title, (call_context.getString(R.string.osm_crossing_uncontrolled)));
									} else {
										if (value.contains("zebra")) {
											Title = AppendTitle(Title, (call_context.getString(R.string.osm_crossing_uncontrolled)));
										} else {
											if (value.contains("unmarked")) {
												Title = AppendTitle(Title, (call_context.getString(R.string.osm_crossing_unmarked)));
											} else {
												if (value.contains("marked")) {
													Title = AppendTitle(Title, (call_context.getString(R.string.osm_crossing_marked)));
												} else {
													if (value.contains("signal")) {
														Title = AppendTitle(Title, (call_context.getString(R.string.osm_crossing_traffic_signals)));
													} else {
														String CurrentTitle = AppendTitle(Title, key);
														Title = AppendTitle(CurrentTitle, value);
													}
												}
											}
										}
									}
								} else if (key.contentEquals("railway")) {
									// Both tram_stop and station set POI_is_stop, so that a later
									// ref tag is appended to the name.
									if (value.contentEquals("tram_stop")) {
										Title = AppendTitle(Title, (call_context.getString(R.string.osm_tram_stop)));
										POI_is_stop = true;
									}
									if (value.contentEquals("station")) {
										Title = AppendTitle(Title, (call_context.getString(R.string.osm_train_stop)));
										POI_is_stop = true;
									}
									// Any railway value, even one that adds no title, fills an
									// empty class with transport; highway below works the same
									// way.
									if (POI_Class.length()==0) POI_Class = STR_TRANSPORT;
								} else if (key.contentEquals("highway")) {
									if (value.contentEquals("bus_stop")) {
										Title = AppendTitle(Title, (call_context.getString(R.string.osm_bus_stop)));
										POI_is_stop = true;
									}
									if (POI_Class.length()==0) POI_Class = STR_TRANSPORT;
								} else if (key.contentEquals("ref")) {
									// ref counts only after a stop tag in this node's tag order:
									// highway=bus_stop, then ref=12, with name Central gives
									// "Central 12"; a ref before the stop tag is dropped.
									if (POI_is_stop) {
										Name = AppendTitleSpace(Name, value);
									}
								} else if (key.contentEquals("public_transport")) {
									// For a stop position the whole tag list is scanned again,
									// regardless of order, for train, operator and network.
									if (value.contentEquals("stop_position")) {
										String POI_Train = "";
										String POI_Operator = "";
										String POI_Network = "";

										//Build description
										for (int j = 0; j < k_list.size(); j++) {
											if (k_list.get(j).toString().equals("train")) {
												POI_Train = v_list.get(j);
											} // End if
											if (k_list.get(j).toString().equals("operator")) {
												POI_Operator = v_list.get(j);
											} // End if
											if (k_list.get(j).toString().equals("network")) {
												POI_Network = v_list.get(j);
											} // End if
										} // End for

										// Example: train=yes, operator A and network B give the
										// train stop label, then A, then B; a network equal to the
										// operator is not repeated, and AppendTitle skips an empty
										// operator or network.
										if (POI_Train.equals("yes")) {
											// Is train stop
											String CurrentTitle = AppendTitle(Title, (call_context.getString(R.string.osm_train_stop)));
											Title = AppendTitle(CurrentTitle, POI_Operator);
											if (!POI_Network.equals(POI_Operator)) {
												Title = AppendTitle(Title, POI_Network);
											}

											if (POI_Class.length()==0) POI_Class = STR_TRANSPORT;
										} // End if is train
									} // End if
								} else if (key.contentEquals("addr:place")) {
									Place = value;
								} else if (key.contentEquals("opening_hours")) {
									// Opening hours, phone and website are joined into the
									// description in tag order; opening hours also keep a node
									// with a house number out of the residence class.
									POI_Desc = AppendTitleComma(POI_Desc, value);
									POI_has_hour = true;
								} else if (key.contentEquals("phone")) {
									POI_Desc = AppendTitleComma(POI_Desc, value);
								} else if (key.contentEquals("website")) {
									POI_Desc = AppendTitleComma(POI_Desc, value);
								} else if (key.contentEquals("artwork_type")) {
									Title = AppendTitle(Title, GetArtworkTitle(value));
								}
							} //End for get all tag attributes

							//Remove POI not fill match criteria
							if (poiFilter && !HasTitle) {
								// With the filter on, an unmatched node keeps its slot but loses
								// its title, so AddToData skips it.
								Name = "";
								Post = "";
								Title = "";
							} // End if POIfilter

							//Check if POI has postal code
							if (Post.length()>0) {

								// A node with a house number, no amenity, shop or tourism category
								// and no opening hours is classed as residence.
								if (POI_Temp_Cat.length()==0 && !POI_has_hour) POI_Class = STR_RESIDENCE;

								if (Addr.length()>0) {
									// Example: empty name, street Main, number 12 and place Town
									// give "Main 12, Town". Without a street the number follows
									// the place, and is_in is appended last when present.
									Name = AppendTitle(AppendTitleSpace(AppendTitle(Name, Addr), Post), Place);
								} else if (IsIn.length()==0) {
									Name = AppendTitleSpace(AppendTitle(Name, Place), Post);
								} else {
									Name = AppendTitle(AppendTitleSpace(AppendTitle(Name, Place), Post), IsIn);
								}
							} // End if Post.length > 0

							// Category labels come before the name, such as a bus stop label
							// followed by "Central 12".
							String TitleName = AppendTitle(Title, Name);

							// Writes into the slot this node's start tag created; all three lists
							// use the last index of Point_Titles, which matches because
							// startElement grew them together.
							if (TitleName.length()>0) {Point_Titles.set(Point_Titles.size()-1,CleanSemicolon(TitleName));}
							if (POI_Desc.length()>0) {Point_Desc.set(Point_Titles.size()-1,CleanSemicolon(POI_Desc));}
							if (POI_Class.length()>0) {Point_Class.set(Point_Titles.size()-1,POI_Class);}

						} catch(OutOfMemoryError e) {
							throw new MySAXTerminatorException();
						}
					} // End if Node

				//if way
				if (CurrentTagName.equals(STR_WAY)) {
					// Way closes use the same progress scheme with a step of 50.
					WayCnt=WayCnt+1;
					if (WayCnt-WayCnt_Show>50) {WayCnt_Show=WayCnt;}
					PlayCnt=PlayCnt+1;

					// TagTitle separates ways that describe a place (building, leisure, amenity,
					// shop or house number) from ways handled as roads.
					boolean TagTitle			= false; // Tag carry title import
					boolean HasAddr			= false; // Tag carry address
					boolean is_Way			= false; // Tag is way for path

					String Name = "", Title = "", Post = "", Addr = "", City = "";
					String POI_Desc = "", POI_Temp_Cat = "";

					//START PROCESS TILE TITLE
					for (int i = 0; i < k_list.size(); i++) {
						String key = k_list.get(i);
						String value = v_list.get(i);

						// Only the first name tag counts, and it is cleaned of semicolons because
						// road names end up in Point_Branch.
						if (key.contentEquals("name")) {
							if (Name.length()==0) {
								Name = CleanSemicolon(value);
							}
						} else {
							if (key.contentEquals("building")) {
								TagTitle = true;
								// Unlike on nodes, POI_Temp_Cat holds the raw tag value here; a
								// later building, leisure, amenity or shop tag replaces both the
								// title and the category instead of appending.
								Title = GetBuildingTitle(value);
								if (Title.length()==0) {Title = value;}
								POI_Temp_Cat = value;

								if (poiFilter && !HasTitle) {
									HasTitle = poiFilterVal.contains(value);
									if (HasTitle) {
										// Extract title from tile
										int HouseNameIdx = k_list.indexOf("addr:housename");
										// A matched filter prefers addr:housename over the name
										// tag, whichever comes first.
										Name = (HouseNameIdx>-1)	? v_list.get(HouseNameIdx) : Name;
									} // End if HasTitle
								} // End if POI Filter
							} else {
								if (key.contentEquals("leisure")) {
									TagTitle = true;
									Title =  GetLeisureTitle(value);
									POI_Temp_Cat = value;
								} else {
									if (key.contentEquals("amenity")) {
										TagTitle = true;
										Title =  GetAmenityTitle(value);
										POI_Temp_Cat = value;

										if (poiFilter && !HasTitle) {
											HasTitle = poiFilterVal.contains(value);
											if (HasTitle) {
												int HouseNameIdx = k_list.indexOf("addr:housename");
												Name = (HouseNameIdx>-1)	? v_list.get(HouseNameIdx) : Name;
											} // End if has title
										} // End if Has Title
									} else if (key.contentEquals("shop")) {
										TagTitle = true;
										Title = GetShopType(value);
										POI_Temp_Cat = value;
									} else if (key.contentEquals("opening_hours")) {
										POI_Desc = AppendTitleComma(POI_Desc, value);
									} else if (key.contentEquals("phone")) {
										POI_Desc = AppendTitleComma(POI_Desc, value);
									} else if (key.contentEquals("website")) {
										POI_Desc = AppendTitleComma(POI_Desc, value);
									} else if (key.contentEquals("tourism")) {
										POI_Desc = AppendTitleComma(POI_Desc, value);
									} else if (key.contentEquals("addr:housenumber")) {
										// A house number alone makes the way a titled place and
										// fills the category with the number, so address-only
										// buildings pass the later name-and-category check.
										Post = value;
										POI_Temp_Cat = value;
										TagTitle = true;
										HasAddr = true;
									} else if (key.contentEquals("addr:street")) {
										Addr = value;
										HasAddr = true;
									} else if (key.contentEquals("addr:city") || key.contentEquals("addr:place")) {
										City = value;
										HasAddr = true;
									} else if (key.contentEquals("highway")) {
										// These four highway values make the way add way points;
										// any other named way without place tags still links its
										// nodes when includeWays is set.
										if (value.equals("residential")) {is_Way=true;}
										if (value.equals("tertiary")) {is_Way=true;}
										if (value.equals("primary")) {is_Way=true;}
										if (value.equals("construction")) {is_Way=true;}
									}
								} // End else not leisure
							} // End else not building
						} // End else key name not found
					} // End build name
					//END PROCESS TILE TITLE

					if (!TagTitle) {
						// Road: link its nodes as intersections and branches
						if (includeWays && Name.length() > 0) {
							// Walks the way's node refs in order and remembers the previous
							// matched node, so that each pair of neighbours records the other as a
							// branch.
							String PrevLat = "", PrevLng = "", PrevTitle = "";
							int PrevIndex = -1;
							int FirstIndex = -1;

							for (int NdInd = 0; NdInd < nd_list.size(); NdInd++) {
								// Each ref is matched by a linear search over Point_ID; refs
								// without a parsed node are skipped, so the neighbour link spans
								// the gap to the next node that is found.
								long NodeID = Long.parseLong(nd_list.get(NdInd));

								for (int i = 0; i < Point_ID.size(); i++) {
									if (Point_ID.get(i) != NodeID) continue;

									if (FirstIndex == -1) FirstIndex = i;

									// Way points get the id wayId_index, such as 42_0 and 42_1,
									// where the index is the position in nd_list, skipped refs
									// included.
									if (is_Way) {
										XmlPullParsing.Way_Points.add(new XmlPullParsing.PointEntry(Name, way_Id+"_"+Integer.toString(NdInd), "way", Float.parseFloat(Point_Lat.get(i)), Float.parseFloat(Point_Lng.get(i)), 0.0, 0, "", "", "")); // Add new way point
									}

									// The level counts named roads through this node. Example:
									// road A arrives first, giving level 1 and storing A; road B
									// arrives next, giving level 2, the title "A, B" after any
									// existing title, and class intersection; A arriving again at
									// level 2 finds A stored and drops the level back to 1.
									int IntsLevel = Point_Intersection.get(i)+1;  // Increase intersection level

									if (IntsLevel == 1) {
										Point_Ints_Titles.set(i,Name);
									} else if (IntsLevel == 2) { // Add road intersections
										String IntsTitle = Point_Ints_Titles.get(i);
										String PointTitle = Point_Titles.get(i);
										// Adds the new name only when the title does not already
										// include it.
										if (!IntsTitle.contains(Name)) {
											String NewTitle = AppendTitle(PointTitle, IntsTitle);
											if (!NewTitle.contains(Name)) {NewTitle = AppendTitle(NewTitle, Name); }
											Point_Titles.set(i, NewTitle);
											Point_Class.set(i,"intersection");
										} else { // Prevent insert same road titles e.g. duplicite double lines
											IntsLevel = IntsLevel-1;
											Point_Ints_Titles.set(i,Name);
										}
									} else { //Insert Title to description
										// From the third road on, the name is appended unless the
										// title already contains it, and the level keeps rising.
										String PointTitle = Point_Titles.get(i);
										if (!PointTitle.contains(Name)) {
											Point_Titles.set(i, AppendTitle(PointTitle, Name));
										}
									}  // End is interestion

									Point_Intersection.set(i,IntsLevel);

									// Branch entries are "title;lat;lng;"
									if (PrevTitle.length() > 0) {
										// This node gets the previous node as a branch and, below,
										// the previous node gets this one, so both ends record
										// each other. Example: nodes P then Q on road R: Q gains
										// "R;latP;lngP;" and P gains "R;latQ;lngQ;".
										Point_Branch.set(i, Point_Branch.get(i).toString()+PrevTitle+";"+PrevLat+";"+PrevLng+";");
									}

									if (PrevIndex > -1) {
										Point_Branch.set(PrevIndex, Point_Branch.get(PrevIndex).toString()+Name+";"+Point_Lat.get(i)+";"+Point_Lng.get(i)+";");
									}

									PrevLat = Point_Lat.get(i);
									PrevLng = Point_Lng.get(i);
									PrevTitle = Name;
									PrevIndex = i;
									break;
								} // end for way node ID's search
							} // End get line node ID
						}
					} else {
						// Under the filter an unmatched place loses its name and address, so the
						// check below drops it.
						if (poiFilter && !HasTitle) {
							Name = "";
							HasAddr = false;
						}

						// Address only: build the name from street and house number
						if (HasAddr && Name.length() == 0) {
							// Without a street, the city or place takes the street's position:
							// city Town with number 5 gives "Town 5". Addr and Post are then
							// cleared so that they are not appended to the title a second time.
							if (Addr.length() == 0 && City.length() > 0) {
								Addr = City;
								City = "";
							}
							Name = AppendTitleSpace(Addr, Post);
							Post = "";
							Addr = "";
						}

						// Needs both a name and a category; the building centre is then either
						// merged into an existing node or added as a new point.
						if (Name.length() > 0 && POI_Temp_Cat.length() > 0) {
							List<Integer> NodeIdx = new ArrayList<>();
							List<Double> NodeLat = new ArrayList<>();
							List<Double> NodeLng = new ArrayList<>();

							for (int NdInd = 0; NdInd < nd_list.size(); NdInd++) {
								int Idx = -1;
								try {
									// PointIDS.get returns null for a ref without a parsed node,
									// and unboxing that null into an int throws, so the empty
									// catch leaves Idx at -1 and the ref is skipped.
									Idx = PointIDS.get(Long.parseLong(nd_list.get(NdInd)));
								} catch (Exception e) {}
								if (Idx > -1) {
									NodeLat.add(Double.parseDouble(Point_Lat.get(Idx)));
									NodeLng.add(Double.parseDouble(Point_Lng.get(Idx)));
									NodeIdx.add(Idx);
								}
							}

							// A way with no parsed node produces nothing.
							if (NodeIdx.size() > 0) {
								Double MinDist = 1E06;
								double SumLat = 0.0;
								double SumLng = 0.0;
								int Count = 0;
								for (int j = 0; j < NodeIdx.size(); j++) {
									SumLat += NodeLat.get(j);
									SumLng += NodeLng.get(j);
									Count++;
								}
								// The centre is the plain mean of the node coordinates; a node
								// listed twice, as the closing node of a ring is, counts twice.
								Double BlgCenLatX = SumLat / Count;
								Double BlgCenLngY = SumLng / Count;

								// Node nearest to the building center
								int Nearest = 0;
								// Picks the node index with the smallest Common.Distance to the
								// centre, starting from the bound 1E06; Nearest stays 0 when no
								// node comes below that bound.
								for (int j = 0; j < NodeIdx.size(); j++) {
									Double Dist = Common.Distance(BlgCenLatX, BlgCenLngY, NodeLat.get(j), NodeLng.get(j));
									if (Dist < MinDist) {
										Nearest = NodeIdx.get(j);
										MinDist = Dist;
									}
								}

								// If that node lies inside the outline according to InPoly, with
								// latitude as x and longitude as y, and already has a title, the
								// way's name is merged into it instead of a point being added.
								if (InPoly(NodeIdx.size(), NodeLat, NodeLng, Double.parseDouble(Point_Lat.get(Nearest)), Double.parseDouble(Point_Lng.get(Nearest))) == 1
										&& Point_Titles.get(Nearest).length() > 0) {
									// The way's name goes first: Luna added to an existing "Main
									// 3" gives "Luna, Main 3"; a residence class is cleared
									// because the node now carries a place name.
									Point_Titles.set(Nearest, AppendTitle(Name, Point_Titles.get(Nearest)));
									if (Point_Class.get(Nearest).equals(STR_RESIDENCE)) {
										Point_Class.set(Nearest, "");
									}
								} else {
									// A value of yes is removed from both the raw category and the
									// title so that it is not shown.
									if (POI_Temp_Cat.equals("yes")) POI_Temp_Cat = "";
									if (Title.equals("yes")) Title = "";

									// Create new point
									String TitleName = AppendTitle(Title, Name);
									// With an address, a place without a title is classed as
									// residence and otherwise gets the address appended to its
									// title; in both cases the description category becomes
									// "street number, city".
									if (HasAddr) {
										if (Title.length() == 0) {
											Point_Class.add(STR_RESIDENCE);
										} else {
											Point_Class.add("");
											// Example: title Cafe, name Luna, street Main and
											// number 3 give "Cafe, Luna, Main 3".
											TitleName = AppendTitleSpace(AppendTitleComma(TitleName, Addr), Post);
										}
										// With city Town this gives "Main 3, Town"; an
										// address-only name built above has already cleared Addr
										// and Post, so at most the city remains here.
										POI_Temp_Cat = AppendTitleComma(AppendTitleSpace(Addr, Post), City);
									} else {
										Point_Class.add("");
									}

									// Joins category and details with a comma only when both
									// exist: "Main 3, Town" and "8-16" give "Main 3, Town, 8-16".
									String Desc = (POI_Temp_Cat.length() > 0 && POI_Desc.length() > 0 ? POI_Temp_Cat + ", " : POI_Temp_Cat) + POI_Desc;

									Point_Titles.add(CleanSemicolon(TitleName));
									Point_Desc.add(CleanSemicolon(Desc));
									// Coordinates are stored as dot-decimal strings like the node
									// attributes, so the later Float.parseFloat and
									// Double.parseDouble calls read them in any locale.
									String POI_Lat = nf.format(BlgCenLatX);
									Point_Lat.add(POI_Lat.replace(",", ".")); // Add building center latitude
									String POI_Lng = nf.format(BlgCenLngY);
									Point_Lng.add(POI_Lng.replace(",", ".")); // Add building center longitude
									// Way-derived points get id 0 and no PointIDS entry, so
									// PointIDS lookups for later ways never return them.
									Point_ID.add(0L);
									Point_Branch.add(""); // New Point_Branch
								}
							}
						}
					}

					// Resets the mode so that nd elements after this way are not collected.
					isWayTag = false;

				} // End way mode
			}
		};

		File OsmFile;
		// Reads the file written by doInBackground; if it cannot be opened, the catch below logs
		// the error and AddToData runs on the emptied lists.
		OsmFile = new File(OsmDataDownloadFile);
		InputStream DataFile_Stream;
		DataFile_Stream = new FileInputStream(OsmFile);
		// Decodes the file as UTF-8 through the Reader; when an InputSource has a character
		// stream, the parser reads that stream and does not decode by setEncoding.
		Reader streamReader = new InputStreamReader(DataFile_Stream, "UTF-8");
		InputSource inputSource = new InputSource(streamReader);
		inputSource.setEncoding("UTF-8");

		// Blocks until the whole document is read, calling the handler's start and end methods in
		// document order.
		xmlParser.parse(inputSource,xmlHandler);

		if (!running) return;
		streamReader.close();
		DataFile_Stream.close();
	} catch (Exception e) {
			// Any failure, including the terminator exception from the handler, lands here and is
			// only logged; the lists keep whatever was parsed up to that point.
			Log.e("ParseOSM","Err: "+e.getMessage());
	}

	try {

		// A Cancel during parsing keeps the partial lists out of XmlPullParsing.
		if (bInterrupt) return;

		AddToData();

	} catch (Exception e) {
		Log.e("DW","Err 2");
	}

} // end void

/**
 * Builds one Overpass node query for key=value inside the bounding box: amenity and cafe give
 * <query type="node">box<has-kv k="amenity" v="cafe"/></query>. The qKey parameter hides the field
 * of the same name.
 */
private     String constructOsmQuery(String bbox, String qKey, String qVal) {
            return "<query type=\"node\">" +
                    bbox +
                    "<has-kv k=\"" + qKey + "\" v=\"" + qVal + "\"/>" +
                    "</query>";
        }

	/**
	 * Encodes the parameters as application/x-www-form-urlencoded pairs joined by &, in the map's
	 * iteration order; here the map holds one data entry, giving data=<encoded script>, and an
	 * empty map would give an empty string.
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for(Map.Entry<String, String> entry : params.entrySet()){
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}

        /**
         * Returns RawResponse, the same string that onSuccess receives.
         */
        public String GetResponse() {
            return RawResponse;
        }

        /***
         * Start downloading data
         * @param params
         */

        @Override
        protected Boolean doInBackground(String... params) {

			// Resets the status so that a request that throws reports 0.
			responseCode = 0;
			Boolean retVal = false;

			Double lat = pLat;
			Double lng = pLng;
			Double rad = pRad;
			String query = "", bbox ="";

			// Radius in meters converted to degrees
			double xLat = rad,xLng = rad,EarthRad = 6378137;
			// Converts the radius to degrees: meters divided by the equatorial radius give
			// radians, and times 180/π give degrees; longitude degrees are also divided by
			// cos(lat). Example: 500 m at latitude 50 gives about 0.00449 degrees of latitude and
			// 0.00699 of longitude.
			xLat = (xLat / EarthRad) * 180 / Math.PI;
			xLng = (xLng / (EarthRad * Math.cos(Math.PI * lat / 180))) * 180 / Math.PI;
			// The box is written as Overpass bbox-query attributes south, west, north and east,
			// centred on the query point.
			bbox = "<bbox-query s=\"" + Double.toString(lat - xLat) + "\"";
			bbox += " w=\"" + Double.toString(lng - xLng) + "\"";
			bbox += " n=\"" + Double.toString(lat + xLat) + "\"";
			bbox += " e=\"" + Double.toString(lng + xLng) + "\"/>";

			// qCat must match one of these strings exactly, the pipe-joined ones included;
			// anything else falls through to the default query.
			switch (qCat) {
				case "bus_station":
					query = constructOsmQuery(bbox, "highway", "bus_stop");
					break;
				// A union returns the combined results of its inner queries in one reply.
				case "church|synagogue|hindu_temple|mosque|place_of_worship":
					query = "<union>" + constructOsmQuery(bbox, "amenity", "church");
					query += constructOsmQuery(bbox, "amenity", "synagogue");
					query += constructOsmQuery(bbox, "amenity", "hindu_temple");
					query += constructOsmQuery(bbox, "amenity", "mosque");
					query += constructOsmQuery(bbox, "amenity", "place_of_worship");
					query += "</union>";
					break;
				case "cafe":
					query = constructOsmQuery(bbox, "amenity", qCat);
					break;
				case "doctor":
					query = constructOsmQuery(bbox, "amenity", "doctors");
					break;
				case "food|bakery":
					query = "<union>" + constructOsmQuery(bbox, "amenity", "fast_food");
					query += constructOsmQuery(bbox, "shop", "bakery");
					query += "</union>";
					break;
				case "gas_station":
					query = constructOsmQuery(bbox, "amenity", "fuel");
					break;
				case "hospital":
					// Hospital fetches every node and way in the box and leaves it to the
					// parse-time filter to keep only hospital and clinic amenities or buildings.
					query = "<union><query type=\"node\">" + bbox + "</query>";
					query += "<query type=\"way\">" + bbox + "</query>";
					query += "</union>";
					poiFilter = true;
					poiFilterKey = "amenity";
					poiFilterVal.add("hospital");
					poiFilterVal.add("clinic");
					break;
				case "light_rail_station":
					query = constructOsmQuery(bbox, "railway", "tram_stop");
					break;
				case "restaurant|bar":
					query = "<union>" + constructOsmQuery(bbox, "amenity", "restaurant");
					query += constructOsmQuery(bbox, "amenity", "bar");
					query += "</union>";
					break;
				case "store|grocery_or_supermarket":
					query = "<union>" + constructOsmQuery(bbox, "amenity", "store");
					query += constructOsmQuery(bbox, "shop", "supermarket");
					query += "</union>";
					break;
				case "taxi_stand":
					query = constructOsmQuery(bbox, "amenity", "taxi");
					break;
				case "train_station|subway_station":
					query = "<union>" + constructOsmQuery(bbox, "railway", "station");
					query += constructOsmQuery(bbox, "train_stop", "subway_station");
					query += "</union>";
					break;
				case "pharmacy":
				case "police":
				case "post_office":
				case "atm":
				case "bank":
					// query is still empty at this point, so appending equals assigning; the
					// category name itself is used as the amenity value.
					query += constructOsmQuery(bbox, "amenity", qCat);
					break;
				default:
					// The default returns all nodes in the box; untagged ones end up with empty
					// titles and AddToData drops them.
					query = "<union><query type=\"node\">" +
							bbox +
							"</query></union>";
			}

			// <print/> makes Overpass output the selected elements; the whole script is sent in
			// the data form field.
			query = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<osm-script>" + query + "<print/></osm-script>";

            try {
                //set the form type to url encoding
				URL url = new URL(Settings.OverpassURL + "api/interpreter");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				HashMap<String, String> httpParams = new HashMap<String, String>();
				httpParams.put("data", query);

				// The body is written and closed before getResponseCode, which completes the
				// request and waits for the status.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				// The script is URL-encoded into the data field, so its quotes and angle brackets
				// survive the form body.
				writer.write(getPostDataString(httpParams));
				writer.flush();
				writer.close();
				os.close();

				responseCode = conn.getResponseCode();

				// Only HTTP 200 stores and parses the reply; any other status leaves the earlier
				// osm.xml in place and returns false.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					retVal = true; // response code was OK

					// Streams the reply to osm.xml in 1 KB chunks; read returns -1 at the end of
					// the stream, which ends the loop.
					FileOutputStream fileOutputStream = new FileOutputStream(OsmDataDownloadFile);
					byte[] buffer = new byte[1024];

					int bufferLength;

					while ((bufferLength = inputStream.read(buffer))>0 ){
						fileOutputStream.write(buffer, 0, bufferLength);
					}

					fileOutputStream.close();

					inputStream.close();

					conn.disconnect();

					// A Cancel after the download skips parsing, yet the task still reports
					// success because the status was 200.
					if (!bInterrupt) {
						ParseData();
					}
				}

            } catch (Exception e) {
                // A failed connection, download or file write is reported as code 0
                responseCode = 0;
                // ParseData catches its own exceptions, so this catch covers failures in
                // connecting, uploading, downloading and writing the file.
                retVal = false;
            }
            //Return response
			retVal = (responseCode==HttpURLConnection.HTTP_OK) ? true : retVal;
			// retVal is true after a 200 reply that was saved without an exception. Other status
			// codes and any exception return false.
			return retVal;
        }

        @Override
        protected void onPostExecute(Boolean response) {
			// Runs on the UI thread; it hides and dismisses the dialog, which Cancel may already
			// have dismissed.
			if (dialog != null) {
				dialog.hide();
				dialog.dismiss();
			}
			// On success the listener receives RawResponse, while the parsed points themselves are
			// in the static lists and in XmlPullParsing.
			if(response) 
				{
					responder.onSuccess(RawResponse);
					
				} 
			else 
				{
					// Failure passes the HTTP status as text, such as 404, or 0 when an exception
					// occurred.
					responder.onFailure(Integer.toString(responseCode));
				}
            }

        /**
         * Callback pair invoked once from onPostExecute on the UI thread.
         */
        public  interface OnResponseListenerOsm {
            void onSuccess(String response);
            void onFailure(String response);
            }
        
        /**
         * A plain SAXException subclass thrown from the handler to abort the parse; as an inner
         * class, each instance is tied to a PoiOsmService instance.
         */
        public class MySAXTerminatorException extends SAXException
        {
        }

}
