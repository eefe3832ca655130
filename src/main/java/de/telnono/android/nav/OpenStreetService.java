/*
 * Downloads OpenStreetMap nodes and ways for an area from an Overpass interpreter, parses the XML
 * into parallel static point lists, and either writes them to a route.dat file or hands them to
 * XmlPullParsing.AddPointAndView. onHandleIntent reads the request extras and resets per-request
 * state. It starts a 10-second progress timer, then takes one of four paths: refresh every stored
 * tile folder, build a grid of tiles around a centre, download one bounding box, or re-parse the
 * last osm.xml without network. DownloadMap, ParseData and then SaveData or AddToData run in that
 * order for each area, and they pass the area through static fields (pLat, pLng, pRad, DataTitle)
 * and the Point_ lists. Progress and the final result go out as package-limited broadcasts with a
 * numeric stage code.
 */
package de.telnono.android.nav;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.telsaza.dotwalker.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * IntentService runs onHandleIntent for one queued intent at a time on its worker thread, so the
 * static fields below are overwritten by each request before any download or parse uses them.
 */
public class OpenStreetService extends IntentService
{
	/**
	 * The string passed to super names the IntentService worker thread; it has no other use here.
	 */
	public OpenStreetService()
	{
		super("de.telnono.android.nav.OpenStreetService");
	}

	/**
	 * Folder name for the saved data, relative to _database or _map_tiles. ParseData calls
	 * SaveData when it is non-empty and AddToData when it is empty. GetNextTile replaces it with
	 * each tile's name, so after a tile run it holds the last tile.
	 */
	public static String DataTitle = "";
	/**
	 * Centre latitude of the area in degrees. GetNextTile sets it to each tile's corner before
	 * DownloadMap reads it.
	 */
	public static double pLat = 0;
	public static double pLng = 0;
	/**
	 * Radius in kilometres; DownloadMap and CreateTileArray multiply it by 1000 to get metres. A
	 * negative value with neither tile nor POI mode re-parses the existing osm.xml. GetNextTile
	 * sets it to 0 for each tile.
	 */
	public static double pRad = 0;
	/**
	 * Selects the tile path in onHandleIntent, the fixed 0.01° bounding box in DownloadMap and the
	 * _map_tiles folder in SaveData.
	 */
	public static boolean TileMode = false;
	public static boolean PoiMode = false;
	/**
	 * Parallel lists: index i of each list describes the same point. A node start appends to
	 * Titles, Desc, Class, Branch, Intersection and Ints_Titles together, and endElement writes
	 * back at the last index. ParseData clears all of them together so the indices stay aligned.
	 */
	static List<String> Point_Titles = new ArrayList<String>();
	static List<String> Point_Desc = new ArrayList<String>();
	/**
	 * Coordinates are kept as the attribute text from the XML, or as nf output for area points,
	 * and are parsed back to numbers whenever they are used.
	 */
	static List<String> Point_Lat = new ArrayList<String>();
	static List<String> Point_Lng = new ArrayList<String>();
	/**
	 * OSM node id; points made from ways get 0. The way-linking loop scans this list to find the
	 * index of a referenced node.
	 */
	static List<Long> Point_ID = new ArrayList<Long>();
	/**
	 * Point class suffix: empty, path, transport, residence or intersection. SaveData writes it as
	 * "pt.<class>" and writes plain "pt" when it is empty.
	 */
	static List<String> Point_Class = new ArrayList<String>();
	/**
	 * Flat list of "name;lat;lng;" triples, one per neighbouring node on a named way. AddToData
	 * and SaveData split it on ';' and turn each triple into a named view with a bearing.
	 */
	static List<String> Point_Branch = new ArrayList<String>();
	/**
	 * Number of distinct named ways seen at the node. The value 2 is where the node is turned into
	 * an intersection.
	 */
	static List<Integer> Point_Intersection = new ArrayList<Integer>();
	/**
	 * Name of the first named way seen at the node. It is compared with the next way's name to
	 * decide whether the node is an intersection.
	 */
	static List<String> Point_Ints_Titles = new ArrayList<String>();
	/**
	 * Tag keys and values of the current node or way, cleared at each node or way start.
	 * endElement reads the two lists pairwise by index.
	 */
	static List<String> k_list = new ArrayList<String>();	// Tag key
	static List<String> v_list = new ArrayList<String>(); // Tag value
	static List<String> nd_list = new ArrayList<String>(); // ND_id's (Node in way)
	/**
	 * Set by SaveData to the folder and to the route.dat path inside it.
	 */
	static String DataFile = "";
	static String DataPath = "";
	static int tDepth = 0;
	/**
	 * Up to two integer and seven fraction digits, e.g. 50.12345678 becomes "50.1234568". It
	 * formats with the default locale, which is why callers replace ',' with '.'.
	 */
	private static final NumberFormat nf = new DecimalFormat("##.#######");
	/**
	 * Localized labels read from resources at the start of each request and used as notification
	 * prefixes and tile counters.
	 */
	static String sNodes = "";
	static String sWays = "";
	static String sTitle = "";
	static String sDownloadMap = "";
	static String sTile = "";
	/**
	 * Gates the stage-10 and stage-20 broadcasts. onHandleIntent sets it to false when
	 * Settings.MapTiles is on.
	 */
	private boolean ShowProgress = true;

	/**
	 * Element names compared with the SAX localName, which is only filled because the factory is
	 * namespace-aware.
	 */
	String STR_ND = "nd";
	String STR_NODE = "node";
	String STR_WAY = "way";
	String STR_TAG = "tag";
	String CurrentTagName = "";
	/**
	 * Set at a way start and cleared at the way end, so nd elements are collected only while
	 * inside a way.
	 */
	boolean isWayTag = false;
	boolean isNodeTag = false;
	/**
	 * Running element counts and the counts at the last notification. They throttle notifications
	 * to one per 101 nodes or 51 ways.
	 */
	private int WayCnt = 0;
	private int NodeCnt = 0;
	private int WayCnt_Show = 0;
	private int NodeCnt_Show = 0;
	/**
	 * Bumped for each downloaded buffer and each parsed node or way. TimerMethod compares it with
	 * PlayCnt_Ref and only sends a heartbeat when work has advanced since the last tick.
	 */
	private int PlayCnt = 0;
	private int PlayCnt_Ref = 0;
	/**
	 * Id attribute of the current way. It forms Way_Points ids such as "<wayId>_3" for the fourth
	 * nd reference.
	 */
	private String way_Id = "";
	int ViewCnt = 0;
	String XML_Data = "";
	/**
	 * When false, GetNextTile stops before the next tile and the SAX handler throws
	 * MySAXTerminatorException at the next element.
	 */
	private boolean running = true;
	/**
	 * Tiles queued for the current request. GetNextTile walks it in order and marks each entry
	 * before downloading it.
	 */
	private ArrayList<TileEntry> Tiles = new ArrayList<TileEntry>();
	/**
	 * Class suffixes written into Point_Class and then into route.dat as "pt.<suffix>".
	 */
	private static final String STR_TRANSPORT = "transport";
	private static final String STR_RESIDENCE = "residence";
	private static final String STR_PATH = "path";
	private static final String STR_WALK = "walk";

	/**
	 * Refreshed from Common.AppContext for each request. All resource string lookups in the parser
	 * and the label maps go through it.
	 */
	static Context call_context;
	/**
	 * Lazy lookup tables from OSM tag values to localized labels. Each is filled on first use when
	 * its size is 0, and a value missing from the map is returned unchanged.
	 */
	private HashMap<String, String> LeisureMap = new HashMap<String, String>();
	private HashMap<String, String> AmenityMap = new HashMap<String, String>();
	private HashMap<String, String> BuildingMap = new HashMap<String, String>();
	private HashMap<String, String> ShopMap = new HashMap<String, String>();
	private HashMap<String, String> ArtworkMap = new HashMap<String, String>();

	/**
	 * True from onCreate until the end of onDestroy; kept static so other classes can check it
	 * without a service reference.
	 */
	public static boolean isRunning = false;

	/**
	 * Marks the service as alive before any intent is handled.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		isRunning = true;
	}

	/**
	 * Stops the heartbeat timer and raises bInterrupt. A handler still running then ignores
	 * further XML elements and SaveData stops before writing more lines.
	 */
	@Override
	public void onDestroy()
	{
		// The timer is static, so it is cleared to null as well as cancelled; otherwise a later
		// request would cancel a timer that is already dead.
		if (myTimer != null)  // Cancel if already existed
		{
			myTimer.purge();
			myTimer.cancel();
			myTimer = null;
		}
		bInterrupt = true;
		cancelNotification();
		super.onDestroy();
		// Cleared last, after the superclass has finished shutting down.
		isRunning = false;
	}

	/**
	 * Runs one request. It reads the extras into the static area fields, resets the tile state and
	 * the flags, loads the localized labels, and starts the timer. It then runs the chosen path to
	 * completion on this thread and broadcasts stage -1 with DataTitle and an optional "updated"
	 * message.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Reset per request, because onDestroy on an earlier run may have left it set and that
		// would skip all parsing and saving.
		bInterrupt = false;
		// Missing extras give 0 or false: a zero radius gives a zero-size box, and both modes are
		// off.
		pLat = intent.getDoubleExtra(KEY_LAT, 0);
		pLng = intent.getDoubleExtra(KEY_LNG, 0);
		pRad = intent.getDoubleExtra(KEY_RAD, 0);
		DataTitle = intent.getStringExtra(KEY_TITLE);
		TileMode = intent.getBooleanExtra(KEY_TILE, false);
		PoiMode = intent.getBooleanExtra(KEY_POI, false);
		// Each request starts with its own flags, no tiles and zero counts.
		UpdateAllTiles = false;  UpdateSingle = false;  DownloadMapAsTiles = false;  ShowProgress = true;
		// Tiles and counters are instance state; they are cleared here so that the
		// UpdatedTilesCount in the final message covers only this request.
		Tiles.clear();  UpdatedTilesCount = 0;  TilesToUpdate = 0;  TileUpdating = 0;
		// Only the presence of the extra counts; its value is ignored.
		if (intent.hasExtra(KEY_UPDATEALL))
			UpdateAllTiles = true;
		if (intent.hasExtra(KEY_UPDATESINGLE))
			UpdateSingle = true;
		// ShowProgress is already true at this point; Settings.MapTiles below is the only setting
		// that turns it off.
		if (pRad > 0)
			ShowProgress = true;
		if (Settings.MapTiles)  // Hide progress when maptiles on
			ShowProgress = false;
		// Runs before any path under Common.getDwData() is built for this request.
		Common.CheckDataFolder();

		call_context = Common.AppContext;
		// Loaded on each request so that a locale change between requests is reflected.
		sNodes = call_context.getString(R.string.main_menu_points);
		sWays = call_context.getString(R.string.map_layer_path);
		sTitle = call_context.getString(R.string.app_name);
		sDownloadMap = call_context.getString(R.string.app_open_street);
		sTile = call_context.getString(R.string.maptile);

		// --- OSM Download --- //
		OsmDataDownloadFile = Common.getDwData() + "/DotWalker/osm.xml";

		// --- Timer --- //
		if (myTimer != null)  // Cancel the previous request's timer
			myTimer.cancel();
		// The first run is immediate, then one every 10,000 ms, on the Timer's own thread rather
		// than the service thread.
		myTimer = new Timer();
		myTimer.schedule(new TimerTask()
		{
			@Override
			public void run() { TimerMethod(); }
		}, 0, 10000);

		// UpdateAllTiles takes precedence over TileMode. A POI request always downloads, a
		// negative radius re-parses the last osm.xml, and any other radius downloads a box around
		// the centre.
		if (UpdateAllTiles)
		{
			DoUpdateAllTiles();
		}
		else
			if (TileMode)
			{
				// Makes ShowNotification prefix messages with the tile counter and makes the final
				// message report an update.
				DownloadMapAsTiles = true;
				CreateTileArray(pLat, pLng, pRad);
			}
			else
			{
				// ---- DOWNLOAD DATA FOR MAP ---- //
				if (PoiMode)
					DownloadMap();
				else if (pRad < 0)
					ParseData();
				else
					DownloadMap();
			}

		// --- Done --- //
		String sMsg = "";
		// The update text is shown only for tile runs. The count is added only when more than one
		// tile returned HTTP 200, e.g. 9 tiles gives the plural resource for 9.
		if (UpdateAllTiles || UpdateSingle || DownloadMapAsTiles)
		{
			sMsg = call_context.getString(R.string.app_updated);
			if (UpdatedTilesCount > 1)
				sMsg += "\n(" + call_context.getResources().getQuantityString(R.plurals.tiles_count, UpdatedTilesCount, UpdatedTilesCount) + ")";
		}
		// Stage -1 signals completion to the receiver. The path field carries the area or last
		// tile name.
		publishResults(DataTitle, -1, sMsg);
	}

	/**
	 * Static so that a later request, or onDestroy, can cancel the timer started by an earlier
	 * request.
	 */
	private static Timer myTimer = null;
	/**
	 * Intent extra names read by onHandleIntent; callers must use these exact keys.
	 */
	public static final String KEY_LAT = "lat";
	public static final String KEY_LNG = "lng";
	public static final String KEY_RAD = "rad";
	public static final String KEY_TILE = "tile";
	public static final String KEY_POI = "poi";
	public static final String KEY_UPDATEALL = "updateall";
	public static final String KEY_UPDATESINGLE = "updatesingle";
	public static final String KEY_TITLE = "title";
	/**
	 * A single shared file: each download overwrites it and ParseData reads it back, so a re-parse
	 * with a negative radius sees the last download of any area.
	 */
	private String OsmDataDownloadFile = "";
	private boolean bBigFile = false;
	/**
	 * Set by onDestroy. The SAX handler then ignores further elements, ParseData skips saving, and
	 * SaveData stops writing mid-file.
	 */
	private boolean bInterrupt = false;
	private boolean UpdateAllTiles = false;
	private boolean UpdateSingle = false;
	/**
	 * True only for a TileMode grid request; ShowNotification and the final message treat it like
	 * UpdateAllTiles.
	 */
	private boolean DownloadMapAsTiles = false;
	/**
	 * UpdatedTilesCount counts tiles whose download returned 200. TilesToUpdate is the queue size,
	 * and TileUpdating is the 1-based number of the tile in progress, e.g. "3 / 9".
	 */
	private int UpdatedTilesCount = 0;
	private int TilesToUpdate = 0;
	private int TileUpdating = 0;

	// --- PUBLISH RESULT TO ACTIVITY --- //
	private void publishResults(String outputPath, int percent, String message)
	{
		// Receivers match on this action. setPackage limits delivery to this app. "result" carries
		// the stage code: 10 heartbeat or tile start, 20 saving, 30 status text, -1 finished.
		Intent intent = new Intent("de.telnono.android.nav.receiver");
		intent.putExtra("message", outputPath);
		intent.putExtra("result", percent);
		intent.putExtra("dialogmessage", message);
		intent.setPackage(Common.AppContext.getPackageName());
		sendBroadcast(intent);
	}

	// --- CANCEL NOTIFICATION --- //
	private void cancelNotification()
	{
	}

	// --- TILE --- //
	public static class TileEntry
	{
		/**
		 * x1 is the tile's latitude corner and y1 its longitude corner. DataName is the folder
		 * name Common.MapFileName makes from them. State is set by GetNextTile once the tile has
		 * been taken.
		 */
		double x1;
		double y1;
		String DataName;
		boolean State; // Already processed
	}

	// --- DO UPDATE ALL TILES --- //
	private void DoUpdateAllTiles()
	{
		ArrayList<Double> tList_lat = new ArrayList<Double>();
		ArrayList<Double> tlist_lng = new ArrayList<Double>();

		// Rebuilds the tile queue from the folder names under _map_tiles, so every tile saved
		// before is downloaded again. listFiles returns null for a missing folder, and the loop
		// guard then yields an empty queue.
		String directoryName = Common.getDwData() + "/DotWalker/_map_tiles";
		File directory = new File(directoryName);
		File[] fList = directory.listFiles();
		for (int i = 0; fList != null && i < fList.length; i++)
		{
			if (fList[i].isDirectory())
			{
				String s = fList[i].getName();
				// Worked example: "+5012+1443" gives lat 5012/100 = 50.12 and lng 1443/100 =
				// 14.43; "-3356-0705" gives -33.56 and -7.05. Names of any other length are
				// skipped.
				if (s.length() == 10)  // Folder name: sign + 4 lat digits, sign + 4 lng digits
				{
					String sLat = s.substring(1, 5);
					String sLng = s.substring(6, 10);
					String sLatS = s.substring(0, 1); // PLUS , MINUS
					String sLngS = s.substring(5, 6);
					Double latD = Double.parseDouble(sLat);
					Double lngD = Double.parseDouble(sLng);
					Double l = latD / 100;
					Double ln = lngD / 100;
					if (sLatS.equals("-"))
						l *= -1;
					if (sLngS.equals("-"))
						ln *= -1;

					TileEntry T = new TileEntry();
					T.x1 = l;
					T.y1 = ln;
					// The name is regenerated from the parsed coordinates instead of reusing the
					// folder name, so the saved folder follows Common.MapFileName's current
					// format.
					T.DataName = Common.MapFileName(l, ln);
					T.State = false;
					Tiles.add(T);
				}
			}
		}
		// Start Update All
		TilesToUpdate = Tiles.size();

		// Downloads, parses and saves every queued tile in turn on this thread before
		// onHandleIntent continues to its final broadcast.
		GetNextTile();
	}

	// --- GET RECURSIVE TILE ARRAY --- //
	private void CreateTileArray(Double Lat, Double Lng, Double Rad)
	{
		// tList collects the tile row latitudes and tList_2 the column longitudes. Their cross
		// product becomes the tile queue for GetNextTile.
		ArrayList<Double> tList = new ArrayList<Double>();
		ArrayList<Double> tList_2 = new ArrayList<Double>();
		Double Step = 0.01;  // Map Tile Step Size
			// --- RADIAN CALC --- //
			Rad = Rad * 1000;
			// Metres to degrees on a sphere with the Earth's equatorial radius. For 1 km, m_lat =
			// 1000/6378137·180/π ≈ 0.008993°. At 50° latitude m_lng = 0.008993/cos 50° ≈
			// 0.013991°, because a degree of longitude shrinks with the cosine of latitude.
			Double r_earth = 6378137.0;
			Double pi = Math.PI;
			Double m_lat = ((Rad / r_earth) * 180) / pi;
			Double m_lng = ((Rad / (r_earth * Math.cos((pi * Lat) / 180))) * 180) / pi;

			// Half-widths around the centre; at Lat 50.0 with 1 km this gives minX ≈ 49.991 and
			// maxX ≈ 50.009.
			Double minX = Lat - m_lat;
			Double maxX = Lat + m_lat;
			Double minY = Lng - m_lng;
			Double maxY = Lng + m_lng;

			try
			{
				// The grid starts at the lower edge and steps 0.01 until the tile corner passes the
				// upper edge, so the tile holding the upper edge is included. For example, Lat 50.0
				// with 1 km spans 49.991..50.009 and yields 49.991 and 50.001 before
				// TrimLocDouble. The 1,000,000 cap ends the loop when the span is
				// huge, infinite or NaN; a NaN bound never makes the break true.
				for (int i = 0; i < 1000000; i++)
				{
					// --- Assign point to TileZ Array --- //
					if (Common.TrimLocDouble(minX) > maxX)
						break;
					tList.add(Common.TrimLocDouble(minX));
					minX += Step;
				}

				// Same stepping for longitude. Its span is wider away from the equator, e.g. about
				// 0.028° at 50° for 1 km, so it yields more columns than rows.
				for (int i = 0; i < 1000000; i++)
				{
					// --- Assign point to TileZ Array --- //
					if (Common.TrimLocDouble(minY) > maxY)
						break;
					tList_2.add(Common.TrimLocDouble(minY));
					minY += Step;
				}

				// Queues tiles row by row: every longitude for the first latitude, then the next.
				// Two rows and three columns give six entries.
				for (int i1t = 0; i1t < tList.size(); i1t++)
				{
					for (int i2t = 0; i2t < tList_2.size(); i2t++)
					{
						TileEntry T = new TileEntry();
						T.x1 = tList.get(i1t);
						T.y1 = tList_2.get(i2t);
						T.DataName = Common.MapFileName(tList.get(i1t), tList_2.get(i2t));
						T.State = false;
						Tiles.add(T);
					}
				}
			}
			catch (Exception e) { return; }

			// Start Update All
			TilesToUpdate = Tiles.size();

			// Processes the whole queue synchronously; TilesToUpdate is set just before so
			// ShowNotification can show "n / total".
			GetNextTile();
	}

	/**
	 * Takes the unprocessed tiles in queue order. For each one it marks the entry, copies the
	 * corner into pLat and pLng and the name into DataTitle, then calls DownloadMap. DownloadMap
	 * in turn runs ParseData and SaveData with those statics.
	 */
	private boolean GetNextTile()
	{
		for (int i = 0; i < Tiles.size(); i++)
		{
			if (Tiles.get(i).State != true)
			{
				// Ends the run before the next tile, leaving the remaining entries unmarked.
				if (!running)
					return false;
				// Marked before the download, so a failed tile is not retried within this run.
				Tiles.get(i).State = true;
				pLat = Tiles.get(i).x1;
				pLng = Tiles.get(i).y1;
				// Radius is cleared because a tile entry carries only its corner.
				pRad = 0;
				DataTitle = Tiles.get(i).DataName;

				// Stage 10 also marks the start of each tile for the receiver during an update-all
				// run, even when ShowProgress is off.
				if (ShowProgress || UpdateAllTiles)
					publishResults("", 10, "");
				TileUpdating++;
				// Only 200 counts as updated. DownloadMap reports I/O failures as 400 and returns
				// other server codes as they are.
				int ResultCode = DownloadMap();
				if (ResultCode == HttpURLConnection.HTTP_OK)
					UpdatedTilesCount++;
			}
		}
		return false; // No more Tiles
	}

	// --- DOWNLOAD --- //
	private Integer DownloadMap()
	{
		// Stays 0 if no response code is read. Non-200 responses skip writing and parsing, so
		// osm.xml keeps its previous contents.
		int ResultCode = 0;
		// Counters and the id map are per area, so notifications and node lookups start fresh for
		// each tile.
		WayCnt = 0;  NodeCnt = 0;  WayCnt_Show = 0;  NodeCnt_Show = 0;
		PointMapIndex = 0;
		PointIDS.clear();

		Double Lat = pLat;
		Double Lng = pLng;
		// Converts kilometres to metres for the box half-width calculation below.
		Double Radius = pRad * 1000;
		ShowNotification(sDownloadMap);
		PlayCnt += 1;

		// --- RADIAN CALC --- //
		Double r_earth = 6378137.0;
		Double pi = Math.PI;
		// Same metres-to-degrees conversion as in CreateTileArray, here giving the request box
		// around pLat and pLng.
		Double m_lat = ((Radius / r_earth) * 180) / pi;
		Double m_lng = ((Radius / (r_earth * Math.cos((pi * Lat) / 180))) * 180) / pi;

		Double minLat = Lat - m_lat;
		Double maxLat = Lat + m_lat;
		Double minLng = Lng - m_lng;
		Double maxLng = Lng + m_lng;

		Log.e("DW.mUp", "DownloadMap : " + Double.toString(pLat) + " " + Double.toString(pLng) + " " + Double.toString(pRad));

		// --- Overpass engine OSM ---- New request ---
		String osmScriptString = "";
		// Tile requests ignore the radius box and query a fixed 0.01° square anchored at the
		// trimmed corner, so neighbouring tiles line up on the same grid.
		if (TileMode)
		{
			// The corner is trimmed to tile precision by Common.TrimLoc and parsed back, so the
			// folder name and the box use the same value.
			Double latPrefix = Double.parseDouble(Common.TrimLoc(Lat, false));
			Double lngPrefix = Double.parseDouble(Common.TrimLoc(Lng, false));
			// Published on Common for code outside this service that needs the tile now
			// downloading.
			Common.MapFileName_Download = Common.MapFileName(latPrefix, lngPrefix);
			String osmQueryQuboid = "";
			// A tile is 0.01° wide. The 0.0005° overlap on each side pulls in features that
			// straddle a tile edge.
			double offset = 0.01;		// Map Tile Step Size
			double overlap = 0.0005;
			// For non-negative latitude the corner is the south edge, e.g. 50.12 gives s ≈ 50.1195
			// and n ≈ 50.1305. For negative latitude it is the north edge, e.g. -33.56 gives s ≈
			// -33.5705 and n ≈ -33.5595.
			if(latPrefix >= 0)
			{
				osmQueryQuboid += "<bbox-query s=\"" + Double.toString(latPrefix - overlap) + "\"";
				osmQueryQuboid += " n=\"" + Double.toString(latPrefix + offset + overlap) + "\"";
			}
			else
			{
				osmQueryQuboid += "<bbox-query s=\"" + Double.toString(latPrefix - offset - overlap) + "\"";
				osmQueryQuboid += " n=\"" + Double.toString(latPrefix + overlap) + "\"";
			}
			// Same rule for longitude: a non-negative corner is the west edge, a negative one the
			// east edge.
			if(lngPrefix >= 0)
			{
				osmQueryQuboid += " w=\"" + Double.toString(lngPrefix - overlap) + "\"";
				osmQueryQuboid += " e=\"" + Double.toString(lngPrefix + offset + overlap) + "\"";
			}
			else
			{
				osmQueryQuboid += " w=\"" + Double.toString(lngPrefix - offset - overlap) + "\"";
				osmQueryQuboid += " e=\"" + Double.toString(lngPrefix + overlap) + "\"";
			}
			osmQueryQuboid += "/>";
			// Overpass XML script: the union of nodes and ways in the box is printed with tags and
			// node refs, then recurse type="down" adds the nodes of those ways and prints them, so
			// way refs can be resolved.
			osmScriptString = osmScriptString + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			osmScriptString = osmScriptString + "<osm-script><union><query type=\"node\">" + osmQueryQuboid + "</query>";
			osmScriptString = osmScriptString + "<query type=\"way\">" + osmQueryQuboid + "</query>";
			osmScriptString = osmScriptString + "</union>";
			osmScriptString = osmScriptString + "<print mode=\"body\"/>";
			osmScriptString = osmScriptString + "<recurse type=\"down\"/>";
			osmScriptString = osmScriptString + "<print/></osm-script>";
		}
		else
		{
			// A non-tile request uses the radius box around the centre, with s, w, n, e ordered as
			// the bbox-query attributes expect.
			String osmQueryQuboid = "<bbox-query s=\"" + Double.toString(minLat) + "\"";
			osmQueryQuboid += " w=\"" + Double.toString(minLng) + "\"";
			osmQueryQuboid += " n=\"" + Double.toString(maxLat) + "\"";
			osmQueryQuboid += " e=\"" + Double.toString(maxLng) + "\"/>";
			osmScriptString = osmScriptString + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			osmScriptString = osmScriptString + "<osm-script><union><query type=\"node\">" + osmQueryQuboid + "</query>";
			osmScriptString = osmScriptString + "<query type=\"way\">" + osmQueryQuboid + "</query>";
			osmScriptString = osmScriptString + "</union>";
			osmScriptString = osmScriptString + "<print mode=\"body\"/>";
			osmScriptString = osmScriptString + "<recurse type=\"down\"/>";
			osmScriptString = osmScriptString + "<print/></osm-script>";
		}

		// =======================================================

		try
		{
			// Settings.OverpassURL is concatenated directly, so it must end with a slash for the
			// path to be formed.
			URL url = new URL(Settings.OverpassURL + "api/interpreter");
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			// The script goes as the form field "data", URL-encoded by getPostDataString.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("data", osmScriptString);
			OutputStream os = httpConn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(getPostDataString(params));
			writer.flush();
			writer.close();
			os.close();
			// Reading the response code completes the request; only a 200 body is streamed to
			// disk.
			ResultCode = httpConn.getResponseCode();
			if(ResultCode == HttpURLConnection.HTTP_OK)
			{
				InputStream is = httpConn.getInputStream();
				// Truncates the shared osm.xml, so a failed read below leaves a partial file for
				// the next parse.
				FileOutputStream fous = new FileOutputStream(OsmDataDownloadFile);

				byte[] buffer = new byte[1024];
				int bufferLength = 0; //used to store a temporary size of the buffer
				// Copies in 1 KB reads until read returns -1. Each chunk bumps PlayCnt so the
				// timer keeps reporting progress during long downloads.
				while ((bufferLength = is.read(buffer)) > 0)
				{
					fous.write(buffer, 0, bufferLength);
					PlayCnt += 1;
				}
				fous.close();
				is.close();
				httpConn.disconnect();
				// Parsing starts only after the file is fully written and closed, and it also
				// saves the result.
				ParseData();
			}
		}
		catch (IOException e)
		{
			Log.e("DW.OSM", "Download.Exc: " + Integer.toString(ResultCode) + " " + e.getMessage());
			// Every I/O failure is reported as 400, so GetNextTile does not count the tile as
			// updated.
			ResultCode = 400;
		}

		return ResultCode;
	}

	// --- PARSE DATA --- //
	private void ParseData()
	{
		{
			// Clears the shared lists, SAX-parses osm.xml into them, then saves. Parse errors are
			// only logged, and saving still runs with whatever was parsed before the error.
			try
			{
				// All parallel lists, the way points and the id map are cleared together, so the
				// indices start aligned at 0 for this area.
				ViewCnt = 0;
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
				PointIDS.clear();
				PointMapIndex = 0;

				// Namespace awareness makes SAX fill localName, which every element comparison
				// below uses; without it localName may be empty.
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser xmlReader = factory.newSAXParser();
				DefaultHandler handle = new DefaultHandler()
				{
					// ============================================================= //
					// --- NODE SAX --- //
					// ============================================================= //
					@Override
					public void startElement(String uri, String localName, String qName, Attributes att)
							throws SAXException
					{
						// After an interrupt, start tags are skipped and parsing runs to the end
						// of the file. A cleared running flag instead aborts the parse at once by
						// throwing.
						if (bInterrupt)
							return;
						if (!running)
							throw new MySAXTerminatorException();
						CurrentTagName = localName;
						// A node start appends one default entry to six lists. ID, lat and lon are
						// appended only when those attributes are present, and endElement later
						// fills the defaults at the last index.
						if (CurrentTagName.equals(STR_NODE))
						{
							try
							{
								isWayTag = false;
								isNodeTag = true;
								// --- DEFAULT POINT VALUES --- //
								Point_Titles.add("");
								Point_Desc.add("");
								Point_Class.add("");
								Point_Branch.add("");
								Point_Intersection.add(0);
								Point_Ints_Titles.add("");
								k_list.clear();
								v_list.clear();

								// The attribute loop also records the node in PointIDS with the
								// running PointMapIndex, which the area-point code uses to look
								// nodes up without scanning.
								for (int i = 0; i < att.getLength(); i++)
								{
									String cName = att.getLocalName(i).toString();
									if (cName.equals("id"))
									{
										Point_ID.add(Long.parseLong(att.getValue(i)));
										PointIDS.put(Long.parseLong(att.getValue(i)), PointMapIndex);
										PointMapIndex++;
									}
									else if (cName.equals("lat"))
										Point_Lat.add(att.getValue(i).toString());
									else if (cName.equals("lon"))
										Point_Lng.add(att.getValue(i).toString());
								}
							}
							catch (OutOfMemoryError e)
							{
								// Running out of memory is turned into a SAX abort, so parsing
								// stops and ParseData goes on to save what it has.
								throw new MySAXTerminatorException();
							}
						}
						else if (CurrentTagName.equals(STR_WAY))
						{
							// A way start clears the tag and nd buffers, so only this way's tags
							// and node refs reach endElement.
							isWayTag = true;
							isNodeTag = false;
							k_list.clear();
							v_list.clear();
							nd_list.clear();
							for (int i = 0; i < att.getLength(); i++)
							{
								String cName = att.getLocalName(i).toString();
								if (cName.equals("id"))
									way_Id = att.getValue(i).toString();
							}
						}
						else if (CurrentTagName.equals(STR_TAG))
						{
							// k and v go into separate lists in attribute order, so k_list.get(i)
							// pairs with v_list.get(i). The same code serves node tags and way
							// tags.
							for (int i = 0; i < att.getLength(); i++)
							{
								String cName = att.getLocalName(i).toString();
								if (cName.contentEquals("k"))
									k_list.add(att.getValue(i).toString());
								if (cName.contentEquals("v"))
									v_list.add(att.getValue(i).toString());
							}
						}
						else
						{
							// nd refs are only meaningful inside a way; an nd seen while isWayTag
							// is false is ignored.
							if (isWayTag && CurrentTagName.equals(STR_ND))
							{
								for (int i = 0; i < att.getLength(); i++)
								{
									if (att.getLocalName(i).toString().contentEquals("ref"))
										nd_list.add(att.getValue(i).toString());
								}
							}
						}
					}

					// Builds the point for a finished node or processes a finished way, using the
					// tag buffers filled since the matching start element.
					@Override
					public void endElement(String uri, String localName, String name) throws SAXException
					{
						CurrentTagName = localName;
						if (bInterrupt)
							return;
						// ============================================================= //
						// --- Make node --- //
						// ============================================================= //
						if (CurrentTagName.equals(STR_NODE))
						{
							try
							{
								NodeCnt += 1;
								// The first notification comes at node 101, then at 202, and so
								// on, because the difference must exceed 100.
								if ((NodeCnt - NodeCnt_Show) > 100)
								{
									ShowNotification(sNodes + " " + Integer.toString(NodeCnt));
									NodeCnt_Show = NodeCnt;
								}
								PlayCnt += 1;
								// t_name gathers type labels such as amenity or crossing, and
								// n_name gathers the name and address; they are joined as "types,
								// name" at the end.
								String t_name = "";
								String n_name = "";
								String n_street = "";
								String n_sHouse = "";
								String n_pAddress = "";
								String n_type = "";	// amenity title, "shop" or "tourism"
								String n_place = "";
								String n_desc = "";
								String n_class = "";
								boolean bTransport = false;
								boolean bCalcEndAddress = false;
								// Tags are handled in document order, so a tag that depends on an
								// earlier one (ref after a stop tag) only works if it comes later.
								for (int i1t = 0; i1t < k_list.size(); i1t++)
								{
									String k = k_list.get(i1t).toString();
									String v = v_list.get(i1t);
									if (k.contentEquals("name"))
									{
										n_name = AppendTitle(n_name, v);
									}
									else if (k.contentEquals("amenity"))
									{
										// n_type becomes the amenity label. A non-empty n_type
										// stops a house-numbered node from being classed as a
										// residence.
										n_type = GetAmenityTitle(v);
										t_name = AppendTitle(t_name, n_type);
									}
									else if (k.contentEquals("addr:street"))
										n_street = v;
									else if (k.contentEquals("addr:streetnumber") || k.contentEquals("addr:housenumber"))
										n_sHouse = v;
									else if (k.contentEquals("is_in"))
										n_pAddress = v;
									else if (k.contentEquals("leisure"))
									{
										String s = GetLeisureTitle(v);
										t_name = AppendTitle(t_name, s);
									}
									else if (k.contentEquals("shop"))
									{
										t_name = AppendTitle(t_name, GetShopType(v));
										n_type = "shop";
									}
									else if (k.contentEquals("tourism"))
									{
										// Only hotel values add a label, but any tourism value
										// sets n_type and so blocks the residence class.
										if (v.contains("hotel"))
											t_name = AppendTitle(t_name, v);
										n_type = "tourism";
									}
									else if (k.contentEquals("crossing"))
									{
										// "unmarked" is tested before "marked" because it contains
										// "marked"; in the reverse order every unmarked crossing
										// would take the marked label.
										if (v.contains("uncontrolled"))
											t_name = AppendTitle(t_name, call_context.getString(R.string.osm_crossing_uncontrolled));
										else if (v.contains("zebra"))
											t_name = AppendTitle(t_name, call_context.getString(R.string.osm_crossing_uncontrolled));
										else if (v.contains("unmarked"))
											t_name = AppendTitle(t_name, call_context.getString(R.string.osm_crossing_unmarked));
										else if (v.contains("marked"))
											t_name = AppendTitle(t_name, call_context.getString(R.string.osm_crossing_marked));
										else if (v.contains("signal"))
											t_name = AppendTitle(t_name, call_context.getString(R.string.osm_crossing_traffic_signals));
										else
											t_name = AppendTitle(AppendTitle(t_name, k), v);
										// Any crossing tag sets class path, overriding any
										// transport class set by earlier tags.
										n_class = STR_PATH;
									}
									else if (k.contentEquals("railway"))
									{
										if (v.contentEquals("tram_stop"))
										{
											t_name = AppendTitle(t_name, call_context.getString(R.string.osm_tram_stop));
											bTransport = true;
										}
										// Class transport is set only if nothing set a class
										// earlier, so a crossing tag before it wins.
										if (n_class.length() == 0)
											n_class = STR_TRANSPORT;
									}
									else if (k.contentEquals("highway"))
									{
										if (v.contentEquals("bus_stop"))
										{
											t_name = AppendTitle(t_name, call_context.getString(R.string.osm_bus_stop));
											bTransport = true;
										}
										if (n_class.length() == 0)
											n_class = STR_TRANSPORT;
									}
									else if (k.contentEquals("public_transport"))
									{
										// stop_position scans all tags again for train, operator
										// and network. Only train=yes adds a label: operator is
										// added, and network is added only when it differs from
										// operator.
										if (v.contentEquals("stop_position"))
										{
											String t_train = "";
											String t_operator = "";
											String t_network = "";
											for (int i2t = 0; i2t < k_list.size(); i2t++)
											{
												if (k_list.get(i2t).toString().equals("train")) t_train = v_list.get(i2t);
												if (k_list.get(i2t).toString().equals("operator")) t_operator = v_list.get(i2t);
												if (k_list.get(i2t).toString().equals("network")) t_network = v_list.get(i2t);
											}
											if (t_train.equals("yes"))
											{
												t_name = AppendTitle(t_name, call_context.getString(R.string.osm_train_stop));
												t_name = AppendTitle(t_name, t_operator);
												if (!t_network.equals(t_operator))
													t_name = AppendTitle(t_name, t_network);
												if (n_class.length() == 0)
													n_class = STR_TRANSPORT;
											}
										}
									}
									else if (k.contentEquals("addr:place"))
										n_place = v;
									else if (k.contentEquals("ref"))
									{
										// ref is appended with a space only after a tram or bus
										// stop tag was seen, e.g. name "Main" then
										// highway=bus_stop then ref=12 gives "Main 12". A ref
										// before the stop tag is ignored.
										if (bTransport)
											n_name = AppendTitleSpace(n_name, v);
									}
									else if (k.contentEquals("opening_hours"))
									{
										// Opening hours mark the node as a business, which keeps a
										// house-numbered node out of the residence class.
										n_desc = AppendTitleComma(n_desc, v);
										bCalcEndAddress = true;
									}
									else if (k.contentEquals("phone"))
										n_desc = AppendTitleComma(n_desc, v);
									else if (k.contentEquals("website"))
										n_desc = AppendTitleComma(n_desc, v);
									else if (k.contentEquals("artwork_type"))
										t_name = AppendTitle(t_name, GetArtworkTitle(v));
								}
								// House number formats: with a street, name, street, number and
								// place give "Elm St 5, Town". Without street or is_in they give
								// "Town 5", and with is_in they give "Town 5, <is_in>".
								if (n_sHouse.length() > 0)
								{
									// Class residence is used only for an address with no amenity,
									// shop or tourism type and no opening hours.
									if (n_type.length() == 0 && !bCalcEndAddress)
										n_class = STR_RESIDENCE;
									if (n_street.length() > 0)
										n_name = AppendTitle(AppendTitleSpace(AppendTitle(n_name, n_street), n_sHouse), n_place);
									else if (n_pAddress.length() == 0)
										n_name = AppendTitleSpace(AppendTitle(n_name, n_place), n_sHouse);
									else
										n_name = AppendTitle(AppendTitleSpace(AppendTitle(n_name, n_place), n_sHouse), n_pAddress);
								}
								// Type labels come first, then the name, e.g. t_name "X" and
								// n_name "Y" give "X, Y". An empty result leaves the default empty
								// title, and such points are skipped on save.
								String t = AppendTitle(t_name, n_name);
								// Semicolons are turned into spaces because route.dat and the
								// branch strings use ';' as the field separator.
								if (t.length() > 0)
									Point_Titles.set(Point_Titles.size() - 1, CleanSemicolon(t));
								// Indexed by Point_Titles' size, which is valid because the node
								// start appended to Desc and Class together with Titles.
								if (n_desc.length() > 0)
									Point_Desc.set(Point_Titles.size() - 1, CleanSemicolon(n_desc));
								if (n_class.length() > 0)
									Point_Class.set(Point_Titles.size() - 1, n_class);

							}
							catch (OutOfMemoryError e)
							{
								// Running out of memory while building a node aborts the parse the
								// same way as at the node start.
								throw new MySAXTerminatorException();
							}
						}

						// ============================================================= //
						// --- Make way --- //
						// ============================================================= //
						if (CurrentTagName.equals(STR_WAY))
						{
							WayCnt += 1;
							// The first way notification comes at way 51, then at 102, because the
							// difference must exceed 50.
							if ((WayCnt - WayCnt_Show) > 50)
							{
								ShowNotification(sWays + " " + Integer.toString(WayCnt));
								WayCnt_Show = WayCnt;
							}
							PlayCnt += 1;
							// t_value holds the raw value of the last building, leisure, amenity,
							// shop or house number tag. It decides whether an area point is made
							// and seeds its description.
							String t_value = "";	// raw value of the last building/leisure/amenity/shop/housenumber tag
							String w_name = "";
							String n_desc = "";
							String t_name = "";
							String n_street = "";
							String n_housenumber = "";
							String n_place = "";
							// isPoint marks an area such as a building or shop, which becomes one
							// point. hasParts marks address tags, and isHighway marks road types
							// whose nodes go into Way_Points.
							boolean isPoint = false;
							boolean hasParts = false;
							boolean isHighway = false;
							for (int i1t = 0; i1t < k_list.size(); i1t++)
							{
								String k = k_list.get(i1t);
								String v = v_list.get(i1t);
								// The name is cleaned at once because it is stored in node titles
								// and in branch strings that are split on ';'.
								if (k.contentEquals("name"))
									w_name = CleanSemicolon(v);
								else if (k.contentEquals("building"))
								{
									// An unmapped building value falls back to the raw value, e.g.
									// "yes". That value is blanked later if a new point is made.
									t_name = GetBuildingTitle(v);
									if (t_name.length() == 0) t_name = v;
									isPoint = true;
									t_value = v;
								}
								else if (k.contentEquals("leisure"))
								{
									t_name =  GetLeisureTitle(v);
									isPoint = true;
									t_value = v;
								}
								else if (k.contentEquals("amenity"))
								{
									t_name = GetAmenityTitle(v);
									Log.e("DW", w_name + " v:" + v + " tw:" + t_name);
									isPoint = true;
									t_value = v;
								}
								else if (k.contentEquals("shop"))
								{
									t_name = GetShopType(v);
									isPoint = true;
									t_value = v;
								}
								else if (k.contentEquals("opening_hours"))
									n_desc = AppendTitleComma(n_desc, v);
								else if (k.contentEquals("phone"))
									n_desc = AppendTitleComma(n_desc, v);
								else if (k.contentEquals("website"))
									n_desc = AppendTitleComma(n_desc, v);
								else if (k.contentEquals("tourism"))
								{
									n_desc = AppendTitleComma(n_desc, v);
								}
								else if (k.contentEquals("addr:housenumber"))
								{
									// A house number alone is enough to make the way an area
									// point, even without a building tag.
									n_housenumber = v;
									hasParts = true;
									isPoint = true;
									t_value = v;
								}
								else if (k.contentEquals("addr:street"))
								{
									n_street = v;
									hasParts = true;
								}
								else if (k.contentEquals("addr:city") || k.contentEquals("addr:place"))
								{
									n_place = v;
									hasParts = true;
								}
								else if (k.contentEquals("highway"))
								{
									// Only residential, tertiary, primary and construction mark
									// the way as a highway; other highway values only allow node
									// linking by name.
									if (v.equals("residential"))
										isHighway = true;
									if (v.equals("tertiary"))
										isHighway = true;
									if (v.equals("primary"))
										isHighway = true;
									if (v.equals("construction"))
										isHighway = true;
								}
							}

							// A way that is not an area links its nodes only when it has a name;
							// unnamed lines such as footpaths add nothing.
							if (!isPoint)
							{
								// === Link way nodes (intersections and branches) === //
								if (w_name.length() > 0)
								{
									int intHighway_first = -1;
									int intHighway_i = -1;
									String intHighway_Name = "";
									String nlat = "";
									String nlng = "";
									// Each nd ref is found by a linear scan of Point_ID, taking
									// the first match, so the cost grows with nodes times refs.
									for (int i1t = 0; i1t < nd_list.size(); i1t++)
									{
										long cur_ref = Long.parseLong(nd_list.get(i1t));
										for (int i2t = 0; i2t < Point_ID.size(); i2t++)
										{
											if (Point_ID.get(i2t) == cur_ref)
											{
												if (intHighway_first == -1) intHighway_first = i2t;
												// Highway node positions are copied to Way_Points
												// with id "<wayId>_<nd index>"; SaveData writes them
												// only when Settings.wayPointFeature is on.
												if (isHighway)
												{
													XmlPullParsing.Way_Points.add(new XmlPullParsing.PointEntry(w_name, way_Id + "_" + Integer.toString(i1t), "way", Float.parseFloat(Point_Lat.get(i2t)), Float.parseFloat(Point_Lng.get(i2t)), 0.0, 0, "", "", ""));
												}

												// Example: node on way "A" then way "B". The first
												// pass sets count 1 and stores "A". The second finds
												// "A" lacks "B", so the title becomes "A, B" and the
												// class intersection. A second way also named "A" is
												// treated as a continuation and the count returns to
												// 1.
												int t_Ints = Point_Intersection.get(i2t);
												t_Ints = t_Ints + 1;
												if (t_Ints == 1)
													Point_Ints_Titles.set(i2t, w_name);
												else if (t_Ints == 2)
												{
													String int_t = Point_Ints_Titles.get(i2t);
													String tt = Point_Titles.get(i2t);
													// contains is a substring test, so a name contained
													// in the stored name counts as the same street.
													if (!int_t.contains(w_name))
													{
														tt = AppendTitle(tt, int_t);
														if (!tt.contains(w_name))
															tt = AppendTitle(tt, w_name);
														Point_Titles.set(i2t, tt);
														Point_Class.set(i2t, "intersection");
													}
													else
													{
														t_Ints = t_Ints - 1;
														Point_Ints_Titles.set(i2t, w_name);
													}
												}
												else
												{
													// From the third way on, the name is only appended
													// if the title does not already contain it.
													String tt = Point_Titles.get(i2t);
													if (!tt.contains(w_name))
													{
														tt = AppendTitle(tt, w_name);
														Point_Titles.set(i2t, tt);
													}
												}

												Point_Intersection.set(i2t, t_Ints);
												// Links consecutive found nodes in both directions.
												// For way "A" over n1, n2, n3: n1 gets
												// "A;lat2;lng2;", n2 gets
												// "A;lat1;lng1;A;lat3;lng3;", and n3 gets
												// "A;lat2;lng2;".
												if (intHighway_Name.length() > 0)
												{
													String points = Point_Branch.get(i2t).toString();
													points = points + intHighway_Name + ";" + nlat + ";" + nlng + ";";
													Point_Branch.set(i2t, points);
												}
												if (intHighway_i > -1)
												{
													String points = Point_Branch.get(intHighway_i).toString();
													points = points + w_name + ";" + Point_Lat.get(i2t) + ";" + Point_Lng.get(i2t) + ";";
													Point_Branch.set(intHighway_i, points);
												}
												// Remembers this node as the previous one for the
												// next ref, so links skip refs that are not in the
												// node list.
												nlat = Point_Lat.get(i2t);
												nlng = Point_Lng.get(i2t);
												intHighway_Name = w_name;
												intHighway_i = i2t;
												break;
											}
										}
									}
								}
							}
							else
							{
								// === Make point from parts === //
								String n_city;
								// An unnamed area with an address gets its name from the parts. If
								// there is no street, the place stands in for it: place "Town" and
								// number "5" give "Town 5" with no city. Street and number are
								// then cleared so they are not repeated in the title.
								if (hasParts && w_name.length() == 0)
								{
									if (n_street.length() == 0 && n_place.length() > 0)
									{
										n_city = "";
										n_street = n_place;
									}
									else
										n_city = n_place;
									w_name = AppendTitleSpace(n_street, n_housenumber);
									n_housenumber = "";
									n_street = "";
								}
								else
									n_city = n_place;
								// An area point needs both a name and a type value; otherwise
								// nothing is added.
								if (w_name.length() > 0 && t_value.length() > 0)
								{
									List<Integer> nodes_i = new ArrayList<Integer>();
									List<Double> nodes_Lat = new ArrayList<Double>();
									List<Double> nodes_Lng = new ArrayList<Double>();
									for (int i1t = 0; i1t < nd_list.size(); i1t++)
									{
										int nd = -1;
										// An id missing from PointIDS makes get return null, and
										// the unboxing exception is caught, so nd stays -1 and the
										// ref is skipped.
										try { nd = PointIDS.get(Long.parseLong(nd_list.get(i1t))); } catch (Exception e) { }
										if (nd > -1)
										{
											nodes_Lat.add(Double.parseDouble(Point_Lat.get(nd)));
											nodes_Lng.add(Double.parseDouble(Point_Lng.get(nd)));
											nodes_i.add(nd);
										}
									}
									// --- POST WAY POINTS --- //
									if (nodes_i.size() > 0)
									{
										// Averages the node coordinates for a centre. A closed way
										// lists its first node again at the end, so that node
										// counts twice in the average.
										Double point_Center_Min = 1000000.0;
										Double tPoint_Lat = 0.0;
										Double tPoint_Lon = 0.0;
										int tPoint = 0;
										int cnt = 0;
										for (int i1t = 0; i1t < nodes_i.size(); i1t++)
										{
											tPoint_Lat += nodes_Lat.get(i1t);
											tPoint_Lon += nodes_Lng.get(i1t);
											cnt += 1;
										}
										tPoint_Lat = tPoint_Lat / cnt;
										tPoint_Lon = tPoint_Lon / cnt;
										// Picks the node nearest the average by Common.Distance;
										// the starting minimum of 1,000,000 is beaten by any real
										// distance.
										for (int i1t = 0; i1t < nodes_i.size(); i1t++)
										{
											Double K = Common.Distance(tPoint_Lat, tPoint_Lon, nodes_Lat.get(i1t), nodes_Lng.get(i1t));
											if (K < point_Center_Min)
											{
												point_Center_Min = K;
												tPoint = nodes_i.get(i1t);
											}
										}

										// If the nearest node tests inside the outline and already
										// has a title, the area name is prefixed to that node's
										// title. Otherwise a new point is added at the averaged
										// centre.
										boolean incPoly = InPoly(nodes_i.size(), nodes_Lat, nodes_Lng, Double.parseDouble(Point_Lat.get(tPoint)), Double.parseDouble(Point_Lng.get(tPoint))).intValue() == 1;
										if (incPoly && Point_Titles.get(tPoint).length() > 0)
										{
											String ntPoint = Point_Titles.get(tPoint);
											ntPoint = AppendTitle(w_name, ntPoint);
											Point_Titles.set(tPoint, ntPoint);
											// A node that gained an area name is no longer shown
											// as a bare residence.
											if (Point_Class.get(tPoint).equals(STR_RESIDENCE))
												Point_Class.set(tPoint, "");
										}
										else
										{
											// "yes" carries no meaning as a label or description,
											// so building=yes adds neither.
											if (t_value.equals("yes")) t_value = "";
											if (t_name.equals("yes")) t_name = "";
											String n_name_2 = AppendTitle(t_name, w_name);
											// With address parts, an area with no type label
											// becomes a residence. A typed one gets street and
											// number appended to its title. The description base
											// becomes "street number, city".
											if (hasParts)
											{
												if (t_name.length() == 0)
													Point_Class.add(STR_RESIDENCE);
												else
												{
													Point_Class.add("");
													n_name_2 = AppendTitleComma(n_name_2, n_street);
													n_name_2 = AppendTitleSpace(n_name_2, n_housenumber);
												}
												n_street = AppendTitleSpace(n_street, n_housenumber);
												t_value = AppendTitleComma(n_street, n_city);
											}
											else
												Point_Class.add("");

											// Description is the address or type value, then ", ",
											// then hours, phone and web, e.g. "Town" and "Mo-Fr
											// 08:00-18:00" give "Town, Mo-Fr 08:00-18:00".
											String desc = t_value;
											if (t_value.length() > 0 && n_desc.length() > 0)
												desc = t_value + ", ";
											desc = desc + n_desc;
											Point_Titles.add(CleanSemicolon(n_name_2));
											Point_Desc.add(CleanSemicolon(desc));
											// Formatted to at most seven fraction digits, with a
											// locale decimal comma turned into a dot so later
											// Double.parseDouble calls succeed.
											String tLat = nf.format(tPoint_Lat);
											Point_Lat.add(tLat.replace(",", "."));
											String tLon = nf.format(tPoint_Lon);
											Point_Lng.add(tLon.replace(",", "."));
											// Id 0 marks a point made from a way; the way-linking
											// loop compares ids with nd refs and so leaves these
											// points alone.
											Point_ID.add((long) 0);
											Point_Branch.add("");
										}
									}
								}
							}
							// Cleared at the way end, so nd elements that follow are ignored until
							// the next way starts.
							isWayTag = false;
						}
					}
				};

				// Reads the shared download file as UTF-8. A missing file throws into the catch
				// below, and the save step still runs on the cleared lists.
				File fo = new File(OsmDataDownloadFile);
				InputStream is_2 = new FileInputStream(fo);
				Reader reader = new InputStreamReader(is_2,"UTF-8");
				InputSource is = new InputSource(reader);
				is.setEncoding("UTF-8");
				// The handler runs synchronously; when parse returns or throws, the lists hold
				// everything parsed so far.
				xmlReader.parse(is, handle);
				if (!running)
					return;
				reader.close();
				is_2.close();
			}
			catch (Exception e)
			{
				// Logged only, so a parse error, an out-of-memory abort or a cleared running flag
				// still leads to saving the partial lists.
				Log.e("ParseOSM", "Err: " + e.getMessage());
			}
			// ---------------------------------------
			try
			{
				// An interrupt skips saving entirely, so neither the route file nor the live data
				// is touched.
				if (bInterrupt)
					return;

				ShowNotification(call_context.getString(R.string.app_saving));
				// A named area is written to disk by SaveData; an unnamed one is added directly
				// through AddToData.
				if (DataTitle.length() > 0)
				{
					// ============================================ //
					// --- SAVE OSM or TILE POINTS --- //
					// ============================================ //
					SaveData();
				}
				else
					AddToData();
			}
			catch (Exception e)
			{
				Log.e("DW", "Err 2");
			}
		}
	}

	/**
	 * Thrown from the handler to stop SAX parsing at once; parse passes it on to ParseData's
	 * catch.
	 */
	public class MySAXTerminatorException extends SAXException
	{
	}

	// --- APPEND Title --- //
	private String AppendTitle(String s, String s2)
	{
		// Joins with ", " and skips empty parts: ("A","") gives "A", ("","B") gives "B", ("A","B")
		// gives "A, B".
		String s_out = s;
		if (s.length() > 0)
		{
			if (s2.length() > 0)
				s_out = s + ", " + s2;
		}
		else
			s_out = s2;
		return s_out;
	}
	/**
	 * Joins with ", " using the same empty-part rules, for descriptions and address tails.
	 */
	private String AppendTitleComma(String s, String s2)
	{
		String s_out = s;
		if (s.length() > 0)
		{
			if (s2.length() > 0)
				s_out = s + ", " + s2;
		}
		else
			s_out = s2;
		return s_out;
	}
	/**
	 * Joins with a single space and skips empty parts, e.g. ("Elm St","5") gives "Elm St 5".
	 */
	private String AppendTitleSpace(String s, String s2)
	{
		String s_out = s;
		if (s.length() > 0)
		{
			if (s2.length() > 0)
				s_out = s + " " + s2;
		}
		else s_out = s2;
		return s_out;
	}

	// --- CHECK AND DELETE SEMICOLON --- //
	private String CleanSemicolon(String t)
	{
		// Semicolons become spaces, so a title can never add fields to a ';'-separated line or
		// branch string.
		String o = t;
		if (t.contains(";"))
			o = t.replace(";", " ");
		return o;
	}

	// --- CHECK IF POINT IN POLYGON --- //
	private Integer InPoly(Integer polyCorners, List<Double> aX, List<Double> aY, Double x, Double y)
	{
		// Even-odd ray casting: each edge from j to i that straddles y flips the result if x lies
		// on the near side of the edge's crossing point. The straddle test means the two y values
		// differ, so the division is never by zero. Returns 1 inside and 0 outside; here aX holds
		// latitudes and aY longitudes.
		boolean cNodes = false;
		int i, j = polyCorners-1;
		for (i=0; i<polyCorners; i++)
		{
			double YYa = aY.get(i).doubleValue();
			double YY = aY.get(j).doubleValue();
			if ((YYa<=y && y<YY) || (YY<=y && y<YYa))
			{
				if ((x - aX.get(i)) < (aX.get(j) - aX.get(i)) * (y - aY.get(i)) / (aY.get(j) - aY.get(i)))
					cNodes = !cNodes;
			}
			j=i;
		}
		if (cNodes)
			return 1;
		else
			return 0;
	}

	// --- GET OSM Leisure TYPE --- //
	private String GetLeisureTitle(String s)
	{
		// Filled on the first call for this service instance; later calls only look up. An unknown
		// value such as "foo" is returned unchanged.
		if (LeisureMap.size() == 0)
		{
			LeisureMap.put("adult_gaming_centre", call_context.getString(R.string.osm_leisure_adult_gaming_centre));
			LeisureMap.put("amusement_arcade", call_context.getString(R.string.osm_leisure_amusement_arcade));
			LeisureMap.put("beach_resort", call_context.getString(R.string.osm_leisure_beach_resort));
			LeisureMap.put("bandstand", call_context.getString(R.string.osm_leisure_bandstand));
			LeisureMap.put("bird_hide", call_context.getString(R.string.osm_leisure_bird_hide));
			LeisureMap.put("common", call_context.getString(R.string.osm_leisure_common));
			LeisureMap.put("dance", call_context.getString(R.string.osm_leisure_dance));
			LeisureMap.put("disc_golf_course", call_context.getString(R.string.osm_leisure_disc_golf_course));
			LeisureMap.put("dog_park", call_context.getString(R.string.osm_leisure_dog_park));
			LeisureMap.put("escape_game", call_context.getString(R.string.osm_leisure_escape_game));
			LeisureMap.put("firepit", call_context.getString(R.string.osm_leisure_firepit));
			LeisureMap.put("fishing", call_context.getString(R.string.osm_leisure_fishing));
			LeisureMap.put("fitness_centre", call_context.getString(R.string.osm_leisure_fitness_centre));
			LeisureMap.put("fitness_station", call_context.getString(R.string.osm_leisure_fitness_station));
			LeisureMap.put("garden", call_context.getString(R.string.osm_leisure_garden));
			LeisureMap.put("golf_course", call_context.getString(R.string.osm_leisure_golf_course));
			LeisureMap.put("hackerspace", call_context.getString(R.string.osm_leisure_hackerspace));
			LeisureMap.put("horse_riding", call_context.getString(R.string.osm_leisure_horse_riding));
			LeisureMap.put("ice_rink", call_context.getString(R.string.osm_leisure_ice_rink));
			LeisureMap.put("marina", call_context.getString(R.string.osm_leisure_marina));
			LeisureMap.put("miniature_golf", call_context.getString(R.string.osm_leisure_miniature_golf));
			LeisureMap.put("nature_reserve", call_context.getString(R.string.osm_leisure_nature_reserve));
			LeisureMap.put("park", call_context.getString(R.string.osm_leisure_park));
			LeisureMap.put("picnic_table", call_context.getString(R.string.osm_leisure_picnic_table));
			LeisureMap.put("pitch", call_context.getString(R.string.osm_leisure_pitch));
			LeisureMap.put("playground", call_context.getString(R.string.osm_leisure_playground));
			LeisureMap.put("sauna", call_context.getString(R.string.osm_leisure_sauna));
			LeisureMap.put("slipway", call_context.getString(R.string.osm_leisure_slipway));
			LeisureMap.put("sports_centre", call_context.getString(R.string.osm_leisure_sports_centre));
			LeisureMap.put("stadium", call_context.getString(R.string.osm_leisure_stadium));
			LeisureMap.put("summer_camp", call_context.getString(R.string.osm_leisure_summer_camp));
			LeisureMap.put("swimming_area", call_context.getString(R.string.osm_leisure_swimming_area));
			LeisureMap.put("swimming_pool", call_context.getString(R.string.osm_leisure_swimming_pool));
			LeisureMap.put("track", call_context.getString(R.string.osm_leisure_track));
			LeisureMap.put("water_park", call_context.getString(R.string.osm_leisure_water_park));
			LeisureMap.put("wildlife_hide", call_context.getString(R.string.osm_leisure_wildlife_hide));
		}
		return LeisureMap.containsKey(s) ? LeisureMap.get(s) : s;
	}

	// --- GET OSM Building TYPE --- //
	private String GetBuildingTitle(String s)
	{
		// Filled once on first use. An unmapped value comes back unchanged, and the way code then
		// uses it as the title.
		if (BuildingMap.size() == 0)
		{
			BuildingMap.put("apartments", call_context.getString(R.string.osm_building_apartments));
			BuildingMap.put("barracks", call_context.getString(R.string.osm_building_barracks));
			BuildingMap.put("bungalow", call_context.getString(R.string.osm_building_bungalow));
			BuildingMap.put("cabin", call_context.getString(R.string.osm_building_cabin));
			BuildingMap.put("detached", call_context.getString(R.string.osm_building_detached));
			BuildingMap.put("dormitory", call_context.getString(R.string.osm_building_dormitory));
			BuildingMap.put("farm", call_context.getString(R.string.osm_building_farm));
			BuildingMap.put("ger", call_context.getString(R.string.osm_building_ger));
			BuildingMap.put("hotel", call_context.getString(R.string.osm_building_hotel));
			BuildingMap.put("house", call_context.getString(R.string.osm_building_house));
			BuildingMap.put("houseboat", call_context.getString(R.string.osm_building_houseboat));
			BuildingMap.put("residential", call_context.getString(R.string.osm_building_residential));
			BuildingMap.put("semidetached_house", call_context.getString(R.string.osm_building_semidetached_house));
			BuildingMap.put("static_caravan", call_context.getString(R.string.osm_building_static_caravan));
			BuildingMap.put("stilt_house", call_context.getString(R.string.osm_building_stilt_house));
			BuildingMap.put("terrace", call_context.getString(R.string.osm_building_terrace));
			BuildingMap.put("tree_house", call_context.getString(R.string.osm_building_tree_house));
			BuildingMap.put("commercial", call_context.getString(R.string.osm_building_commercial));
			BuildingMap.put("industrial", call_context.getString(R.string.osm_building_industrial));
			BuildingMap.put("kiosk", call_context.getString(R.string.osm_building_kiosk));
			BuildingMap.put("office", call_context.getString(R.string.osm_building_office));
			BuildingMap.put("retail", call_context.getString(R.string.osm_building_retail));
			BuildingMap.put("supermarket", call_context.getString(R.string.osm_building_supermarket));
			BuildingMap.put("warehouse", call_context.getString(R.string.osm_building_warehouse));
			BuildingMap.put("cathedral", call_context.getString(R.string.osm_building_cathedral));
			BuildingMap.put("chapel", call_context.getString(R.string.osm_building_chapel));
			BuildingMap.put("church", call_context.getString(R.string.osm_building_church));
			BuildingMap.put("kingdom_hall", call_context.getString(R.string.osm_building_kingdom_hall));
			BuildingMap.put("monastery", call_context.getString(R.string.osm_building_monastery));
			BuildingMap.put("mosque", call_context.getString(R.string.osm_building_mosque));
			BuildingMap.put("presbytery", call_context.getString(R.string.osm_building_presbytery));
			BuildingMap.put("religious", call_context.getString(R.string.osm_building_religious));
			BuildingMap.put("shrine", call_context.getString(R.string.osm_building_shrine));
			BuildingMap.put("synagogue", call_context.getString(R.string.osm_building_synagogue));
			BuildingMap.put("temple", call_context.getString(R.string.osm_building_temple));
			BuildingMap.put("bakehouse", call_context.getString(R.string.osm_building_bakehouse));
			BuildingMap.put("bridge", call_context.getString(R.string.osm_building_bridge));
			BuildingMap.put("civic", call_context.getString(R.string.osm_building_civic));
			BuildingMap.put("college", call_context.getString(R.string.osm_building_college));
			BuildingMap.put("fire_station", call_context.getString(R.string.osm_building_fire_station));
			BuildingMap.put("government", call_context.getString(R.string.osm_building_government));
			BuildingMap.put("gatehouse", call_context.getString(R.string.osm_building_gatehouse));
			BuildingMap.put("hospital", call_context.getString(R.string.osm_building_hospital));
			BuildingMap.put("kindergarten", call_context.getString(R.string.osm_building_kindergarten));
			BuildingMap.put("public", call_context.getString(R.string.osm_building_public));
			BuildingMap.put("school", call_context.getString(R.string.osm_building_school));
			BuildingMap.put("toilets", call_context.getString(R.string.osm_building_toilets));
			BuildingMap.put("train_station", call_context.getString(R.string.osm_building_train_station));
			BuildingMap.put("transportation", call_context.getString(R.string.osm_building_transportation));
			BuildingMap.put("university", call_context.getString(R.string.osm_building_university));
			BuildingMap.put("barn", call_context.getString(R.string.osm_building_barn));
			BuildingMap.put("conservatory", call_context.getString(R.string.osm_building_conservatory));
			BuildingMap.put("cowshed", call_context.getString(R.string.osm_building_cowshed));
			BuildingMap.put("farm_auxiliary", call_context.getString(R.string.osm_building_farm_auxiliary));
			BuildingMap.put("greenhouse", call_context.getString(R.string.osm_building_greenhouse));
			BuildingMap.put("slurry_tank", call_context.getString(R.string.osm_building_slurry_tank));
			BuildingMap.put("stable", call_context.getString(R.string.osm_building_stable));
			BuildingMap.put("sty", call_context.getString(R.string.osm_building_sty));
			BuildingMap.put("grandstand", call_context.getString(R.string.osm_building_grandstand));
			BuildingMap.put("pavilion", call_context.getString(R.string.osm_building_pavilion));
			BuildingMap.put("riding_hall", call_context.getString(R.string.osm_building_riding_hall));
			BuildingMap.put("sports_hall", call_context.getString(R.string.osm_building_sports_hall));
			BuildingMap.put("stadium", call_context.getString(R.string.osm_building_stadium));
			BuildingMap.put("hangar", call_context.getString(R.string.osm_building_hangar));
			BuildingMap.put("hut", call_context.getString(R.string.osm_building_hut));
			BuildingMap.put("shed", call_context.getString(R.string.osm_building_shed));
			BuildingMap.put("carport", call_context.getString(R.string.osm_building_carport));
			BuildingMap.put("garage", call_context.getString(R.string.osm_building_garage));
			BuildingMap.put("garages", call_context.getString(R.string.osm_building_garages));
			BuildingMap.put("parking", call_context.getString(R.string.osm_building_parking));
			BuildingMap.put("digester", call_context.getString(R.string.osm_building_digester));
			BuildingMap.put("service", call_context.getString(R.string.osm_building_service));
			BuildingMap.put("transformer_tower", call_context.getString(R.string.osm_building_transformer_tower));
			BuildingMap.put("water_tower", call_context.getString(R.string.osm_building_water_tower));
			BuildingMap.put("storage_tank", call_context.getString(R.string.osm_building_storage_tank));
			BuildingMap.put("silo", call_context.getString(R.string.osm_building_silo));
			BuildingMap.put("beach_hut", call_context.getString(R.string.osm_building_beach_hut));
			BuildingMap.put("bunker", call_context.getString(R.string.osm_building_bunker));
			BuildingMap.put("castle", call_context.getString(R.string.osm_building_castle));
			BuildingMap.put("construction", call_context.getString(R.string.osm_building_construction));
			BuildingMap.put("container", call_context.getString(R.string.osm_building_container));
			BuildingMap.put("military", call_context.getString(R.string.osm_building_military));
			BuildingMap.put("roof", call_context.getString(R.string.osm_building_roof));
			BuildingMap.put("ruins", call_context.getString(R.string.osm_building_ruins));
			BuildingMap.put("tent", call_context.getString(R.string.osm_building_tent));
		}
		return BuildingMap.containsKey(s) ? BuildingMap.get(s) : s;
	}

	// --- GET OSM Artwork TYPE --- //
	private String GetArtworkTitle(String s)
	{
		// Returns the label for a known value and the value itself otherwise.
		return ArtworkMap.containsKey(s) ? ArtworkMap.get(s) : s;
	}

	// --- GET OSM Shop TYPE --- //
	private String GetShopType(String s)
	{
		// Filled once on first use. It also maps "yes", so shop=yes gets a generic label instead
		// of the word "yes".
		if (ShopMap.size() == 0)
		{
			ShopMap.put("alcohol", call_context.getString(R.string.osm_shop_alcohol));
			ShopMap.put("bakery", call_context.getString(R.string.osm_shop_bakery));
			ShopMap.put("beverages", call_context.getString(R.string.osm_shop_beverages));
			ShopMap.put("brewing_supplies", call_context.getString(R.string.osm_shop_brewing_supplies));
			ShopMap.put("butcher", call_context.getString(R.string.osm_shop_butcher));
			ShopMap.put("cheese", call_context.getString(R.string.osm_shop_cheese));
			ShopMap.put("chocolate", call_context.getString(R.string.osm_shop_chocolate));
			ShopMap.put("coffee", call_context.getString(R.string.osm_shop_coffee));
			ShopMap.put("confectionery", call_context.getString(R.string.osm_shop_confectionery));
			ShopMap.put("convenience", call_context.getString(R.string.osm_shop_convenience));
			ShopMap.put("deli", call_context.getString(R.string.osm_shop_deli));
			ShopMap.put("dairy", call_context.getString(R.string.osm_shop_dairy));
			ShopMap.put("farm", call_context.getString(R.string.osm_shop_farm));
			ShopMap.put("frozen_food", call_context.getString(R.string.osm_shop_frozen_food));
			ShopMap.put("greengrocer", call_context.getString(R.string.osm_shop_greengrocer));
			ShopMap.put("health_food", call_context.getString(R.string.osm_shop_health_food));
			ShopMap.put("ice_cream", call_context.getString(R.string.osm_shop_ice_cream));
			ShopMap.put("organic", call_context.getString(R.string.osm_shop_organic));
			ShopMap.put("pasta", call_context.getString(R.string.osm_shop_pasta));
			ShopMap.put("pastry", call_context.getString(R.string.osm_shop_pastry));
			ShopMap.put("seafood", call_context.getString(R.string.osm_shop_seafood));
			ShopMap.put("spices", call_context.getString(R.string.osm_shop_spices));
			ShopMap.put("tea", call_context.getString(R.string.osm_shop_tea));
			ShopMap.put("wine", call_context.getString(R.string.osm_shop_wine));

			ShopMap.put("department_store", call_context.getString(R.string.osm_shop_department_store));
			ShopMap.put("general", call_context.getString(R.string.osm_shop_general));
			ShopMap.put("kiosk", call_context.getString(R.string.osm_shop_kiosk));
			ShopMap.put("mall", call_context.getString(R.string.osm_shop_mall));
			ShopMap.put("supermarket", call_context.getString(R.string.osm_shop_supermarket));
			ShopMap.put("wholesale", call_context.getString(R.string.osm_shop_wholesale));

			ShopMap.put("baby_goods", call_context.getString(R.string.osm_shop_baby_goods));
			ShopMap.put("bag", call_context.getString(R.string.osm_shop_bag));
			ShopMap.put("boutique", call_context.getString(R.string.osm_shop_boutique));
			ShopMap.put("clothes", call_context.getString(R.string.osm_shop_clothes));
			ShopMap.put("fabric", call_context.getString(R.string.osm_shop_fabric));
			ShopMap.put("fashion", call_context.getString(R.string.osm_shop_fashion));
			ShopMap.put("jewelry", call_context.getString(R.string.osm_shop_jewelry));
			ShopMap.put("leather", call_context.getString(R.string.osm_shop_leather));
			ShopMap.put("sewing", call_context.getString(R.string.osm_shop_sewing));
			ShopMap.put("shoes", call_context.getString(R.string.osm_shop_shoes));
			ShopMap.put("tailor", call_context.getString(R.string.osm_shop_tailor));
			ShopMap.put("watches", call_context.getString(R.string.osm_shop_watches));

			ShopMap.put("charity", call_context.getString(R.string.osm_shop_charity));
			ShopMap.put("second_hand", call_context.getString(R.string.osm_shop_second_hand));
			ShopMap.put("variety_store", call_context.getString(R.string.osm_shop_variety_store));

			ShopMap.put("beauty", call_context.getString(R.string.osm_shop_beauty));
			ShopMap.put("chemist", call_context.getString(R.string.osm_shop_chemist));
			ShopMap.put("cosmetics", call_context.getString(R.string.osm_shop_cosmetics));
			ShopMap.put("drugstore", call_context.getString(R.string.osm_shop_drugstore));
			ShopMap.put("erotic", call_context.getString(R.string.osm_shop_erotic));
			ShopMap.put("hairdresser", call_context.getString(R.string.osm_shop_hairdresser));
			ShopMap.put("hairdresser_supply", call_context.getString(R.string.osm_shop_hairdresser_supply));
			ShopMap.put("hearing_aids", call_context.getString(R.string.osm_shop_hearing_aids));
			ShopMap.put("herbalist", call_context.getString(R.string.osm_shop_herbalist));
			ShopMap.put("massage", call_context.getString(R.string.osm_shop_massage));
			ShopMap.put("medical_supply", call_context.getString(R.string.osm_shop_medical_supply));
			ShopMap.put("nutrition_supplements", call_context.getString(R.string.osm_shop_nutrition_supplements));
			ShopMap.put("optician", call_context.getString(R.string.osm_shop_optician));
			ShopMap.put("perfumery", call_context.getString(R.string.osm_shop_perfumery));
			ShopMap.put("tattoo", call_context.getString(R.string.osm_shop_tattoo));

			ShopMap.put("agrarian", call_context.getString(R.string.osm_shop_agrarian));
			ShopMap.put("bathroom_furnishing", call_context.getString(R.string.osm_shop_bathroom_furnishing));
			ShopMap.put("doityourself", call_context.getString(R.string.osm_shop_doityourself));
			ShopMap.put("electrical", call_context.getString(R.string.osm_shop_electrical));
			ShopMap.put("energy", call_context.getString(R.string.osm_shop_energy));
			ShopMap.put("fireplace", call_context.getString(R.string.osm_shop_fireplace));
			ShopMap.put("florist", call_context.getString(R.string.osm_shop_florist));
			ShopMap.put("garden_centre", call_context.getString(R.string.osm_shop_garden_centre));
			ShopMap.put("garden_furniture", call_context.getString(R.string.osm_shop_garden_furniture));
			ShopMap.put("gas", call_context.getString(R.string.osm_shop_gas));
			ShopMap.put("glaziery", call_context.getString(R.string.osm_shop_glaziery));
			ShopMap.put("hardware", call_context.getString(R.string.osm_shop_hardware));
			ShopMap.put("houseware", call_context.getString(R.string.osm_shop_houseware));
			ShopMap.put("locksmith", call_context.getString(R.string.osm_shop_locksmith));
			ShopMap.put("paint", call_context.getString(R.string.osm_shop_paint));
			ShopMap.put("security", call_context.getString(R.string.osm_shop_security));
			ShopMap.put("trade", call_context.getString(R.string.osm_shop_trade));

			ShopMap.put("antiques", call_context.getString(R.string.osm_shop_antiques));
			ShopMap.put("bed", call_context.getString(R.string.osm_shop_bed));
			ShopMap.put("candles", call_context.getString(R.string.osm_shop_candles));
			ShopMap.put("carpet", call_context.getString(R.string.osm_shop_carpet));
			ShopMap.put("curtain", call_context.getString(R.string.osm_shop_curtain));
			ShopMap.put("doors", call_context.getString(R.string.osm_shop_doors));
			ShopMap.put("flooring", call_context.getString(R.string.osm_shop_flooring));
			ShopMap.put("furniture", call_context.getString(R.string.osm_shop_furniture));
			ShopMap.put("interior_decoration", call_context.getString(R.string.osm_shop_interior_decoration));
			ShopMap.put("kitchen", call_context.getString(R.string.osm_shop_kitchen));
			ShopMap.put("lamps", call_context.getString(R.string.osm_shop_lamps));
			ShopMap.put("tiles", call_context.getString(R.string.osm_shop_tiles));
			ShopMap.put("window_blind", call_context.getString(R.string.osm_shop_window_blind));

			ShopMap.put("computer", call_context.getString(R.string.osm_shop_computer));
			ShopMap.put("robot", call_context.getString(R.string.osm_shop_robot));
			ShopMap.put("electronics", call_context.getString(R.string.osm_shop_electronics));
			ShopMap.put("hifi", call_context.getString(R.string.osm_shop_hifi));
			ShopMap.put("mobile_phone", call_context.getString(R.string.osm_shop_mobile_phone));
			ShopMap.put("radiotechnics", call_context.getString(R.string.osm_shop_radiotechnics));
			ShopMap.put("vacuum_cleaner", call_context.getString(R.string.osm_shop_vacuum_cleaner));

			ShopMap.put("atv", call_context.getString(R.string.osm_shop_atv));
			ShopMap.put("bicycle", call_context.getString(R.string.osm_shop_bicycle));
			ShopMap.put("boat", call_context.getString(R.string.osm_shop_boat));
			ShopMap.put("car", call_context.getString(R.string.osm_shop_car));
			ShopMap.put("car_repair", call_context.getString(R.string.osm_shop_car_repair));
			ShopMap.put("car_parts", call_context.getString(R.string.osm_shop_car_parts));
			ShopMap.put("fuel", call_context.getString(R.string.osm_shop_fuel));
			ShopMap.put("fishing", call_context.getString(R.string.osm_shop_fishing));
			ShopMap.put("free_flying", call_context.getString(R.string.osm_shop_free_flying));
			ShopMap.put("hunting", call_context.getString(R.string.osm_shop_hunting));
			ShopMap.put("jetski", call_context.getString(R.string.osm_shop_jetski));
			ShopMap.put("motorcycle", call_context.getString(R.string.osm_shop_motorcycle));
			ShopMap.put("outdoor", call_context.getString(R.string.osm_shop_outdoor));
			ShopMap.put("scuba_diving", call_context.getString(R.string.osm_shop_scuba_diving));
			ShopMap.put("ski", call_context.getString(R.string.osm_shop_ski));
			ShopMap.put("snowmobile", call_context.getString(R.string.osm_shop_snowmobile));
			ShopMap.put("sports", call_context.getString(R.string.osm_shop_sports));
			ShopMap.put("swimming_pool", call_context.getString(R.string.osm_shop_swimming_pool));
			ShopMap.put("tyres", call_context.getString(R.string.osm_shop_tyres));

			ShopMap.put("art", call_context.getString(R.string.osm_shop_art));
			ShopMap.put("collector", call_context.getString(R.string.osm_shop_collector));
			ShopMap.put("craft", call_context.getString(R.string.osm_shop_craft));
			ShopMap.put("frame", call_context.getString(R.string.osm_shop_frame));
			ShopMap.put("games", call_context.getString(R.string.osm_shop_games));
			ShopMap.put("model", call_context.getString(R.string.osm_shop_model));
			ShopMap.put("music", call_context.getString(R.string.osm_shop_music));
			ShopMap.put("musical_instrument", call_context.getString(R.string.osm_shop_musical_instrument));
			ShopMap.put("photo", call_context.getString(R.string.osm_shop_photo));
			ShopMap.put("camera", call_context.getString(R.string.osm_shop_camera));
			ShopMap.put("trophy", call_context.getString(R.string.osm_shop_trophy));
			ShopMap.put("video", call_context.getString(R.string.osm_shop_video));
			ShopMap.put("video_games", call_context.getString(R.string.osm_shop_video_games));

			ShopMap.put("anime", call_context.getString(R.string.osm_shop_anime));
			ShopMap.put("books", call_context.getString(R.string.osm_shop_books));
			ShopMap.put("gift", call_context.getString(R.string.osm_shop_gift));
			ShopMap.put("lottery", call_context.getString(R.string.osm_shop_lottery));
			ShopMap.put("newsagent", call_context.getString(R.string.osm_shop_newsagent));
			ShopMap.put("stationery", call_context.getString(R.string.osm_shop_stationery));
			ShopMap.put("ticket", call_context.getString(R.string.osm_shop_ticket));

			ShopMap.put("bookmaker", call_context.getString(R.string.osm_shop_bookmaker));
			ShopMap.put("copyshop", call_context.getString(R.string.osm_shop_copyshop));
			ShopMap.put("dry_cleaning", call_context.getString(R.string.osm_shop_dry_cleaning));
			ShopMap.put("e-cigarette", call_context.getString(R.string.osm_shop_ecigarette));
			ShopMap.put("funeral_directors", call_context.getString(R.string.osm_shop_funeral_directors));
			ShopMap.put("laundry", call_context.getString(R.string.osm_shop_laundry));
			ShopMap.put("money_lender", call_context.getString(R.string.osm_shop_money_lender));
			ShopMap.put("party", call_context.getString(R.string.osm_shop_party));
			ShopMap.put("pawnbroker", call_context.getString(R.string.osm_shop_pawnbroker));
			ShopMap.put("pet", call_context.getString(R.string.osm_shop_pet));
			ShopMap.put("pyrotechnics", call_context.getString(R.string.osm_shop_pyrotechnics));
			ShopMap.put("religion", call_context.getString(R.string.osm_shop_religion));
			ShopMap.put("storage_rental", call_context.getString(R.string.osm_shop_storage_rental));
			ShopMap.put("tobacco", call_context.getString(R.string.osm_shop_tobacco));
			ShopMap.put("toys", call_context.getString(R.string.osm_shop_toys));
			ShopMap.put("travel_agency", call_context.getString(R.string.osm_shop_travel_agency));
			ShopMap.put("vacant", call_context.getString(R.string.osm_shop_vacant));
			ShopMap.put("weapons", call_context.getString(R.string.osm_shop_weapons));

			ShopMap.put("yes", call_context.getString(R.string.osm_shop_yes));
		}
		return ShopMap.containsKey(s) ? ShopMap.get(s) : s;
	}

	// --- GET OSM AMENITY TYPE --- //
	private String GetAmenityTitle(String s)
	{
		// Filled once on first use. The amenity label becomes n_type for nodes, which keeps
		// house-numbered nodes out of the residence class.
		if (AmenityMap.size() == 0)
		{
			AmenityMap.put("bar", call_context.getString(R.string.osm_amenity_bar));
			AmenityMap.put("bbq", call_context.getString(R.string.osm_amenity_bbq));
			AmenityMap.put("biergarten", call_context.getString(R.string.osm_amenity_biergarten));
			AmenityMap.put("cafe", call_context.getString(R.string.osm_amenity_cafe));
			AmenityMap.put("drinking_water", call_context.getString(R.string.osm_amenity_drinking_water));
			AmenityMap.put("fast_food", call_context.getString(R.string.osm_amenity_fast_food));
			AmenityMap.put("food_court", call_context.getString(R.string.osm_amenity_food_court));
			AmenityMap.put("ice_cream", call_context.getString(R.string.osm_amenity_ice_cream));
			AmenityMap.put("pub", call_context.getString(R.string.osm_amenity_pub));
			AmenityMap.put("restaurant", call_context.getString(R.string.osm_amenity_restaurant));
			AmenityMap.put("college", call_context.getString(R.string.osm_amenity_college));
			AmenityMap.put("kindergarten", call_context.getString(R.string.osm_amenity_kindergarten));
			AmenityMap.put("library", call_context.getString(R.string.osm_amenity_library));
			AmenityMap.put("archive", call_context.getString(R.string.osm_amenity_archive));
			AmenityMap.put("public_bookcase", call_context.getString(R.string.osm_amenity_public_bookcase));
			AmenityMap.put("school", call_context.getString(R.string.osm_amenity_school));
			AmenityMap.put("music_school", call_context.getString(R.string.osm_amenity_music_school));
			AmenityMap.put("driving_school", call_context.getString(R.string.osm_amenity_driving_school));
			AmenityMap.put("language_school", call_context.getString(R.string.osm_amenity_language_school));
			AmenityMap.put("university", call_context.getString(R.string.osm_amenity_university));
			AmenityMap.put("bicycle_parking", call_context.getString(R.string.osm_amenity_bicycle_parking));
			AmenityMap.put("bicycle_repair_station", call_context.getString(R.string.osm_amenity_bicycle_repair_station));
			AmenityMap.put("bicycle_rental", call_context.getString(R.string.osm_amenity_bicycle_rental));
			AmenityMap.put("boat_rental", call_context.getString(R.string.osm_amenity_boat_rental));
			AmenityMap.put("boat_sharing", call_context.getString(R.string.osm_amenity_boat_sharing));
			AmenityMap.put("bus_station", call_context.getString(R.string.osm_amenity_bus_station));
			AmenityMap.put("car_rental", call_context.getString(R.string.osm_amenity_car_rental));
			AmenityMap.put("car_sharing", call_context.getString(R.string.osm_amenity_car_sharing));
			AmenityMap.put("car_wash", call_context.getString(R.string.osm_amenity_car_wash));
			AmenityMap.put("charging_station", call_context.getString(R.string.osm_amenity_charging_station));
			AmenityMap.put("ferry_terminal", call_context.getString(R.string.osm_amenity_ferry_terminal));
			AmenityMap.put("fuel", call_context.getString(R.string.osm_amenity_fuel));
			AmenityMap.put("grit_bin", call_context.getString(R.string.osm_amenity_grit_bin));
			AmenityMap.put("motorcycle_parking", call_context.getString(R.string.osm_amenity_motorcycle_parking));
			AmenityMap.put("parking", call_context.getString(R.string.osm_amenity_parking));
			AmenityMap.put("parking_entrance", call_context.getString(R.string.osm_amenity_parking_entrance));
			AmenityMap.put("parking_space", call_context.getString(R.string.osm_amenity_parking_space));
			AmenityMap.put("taxi", call_context.getString(R.string.osm_amenity_taxi));
			AmenityMap.put("atm", call_context.getString(R.string.osm_amenity_atm));
			AmenityMap.put("bank", call_context.getString(R.string.osm_amenity_bank));
			AmenityMap.put("bureau_de_change", call_context.getString(R.string.osm_amenity_bureau_de_change));
			AmenityMap.put("baby_hatch", call_context.getString(R.string.osm_amenity_baby_hatch));
			AmenityMap.put("clinic", call_context.getString(R.string.osm_amenity_clinic));
			AmenityMap.put("dentist", call_context.getString(R.string.osm_amenity_dentist));
			AmenityMap.put("doctors", call_context.getString(R.string.osm_amenity_doctors));
			AmenityMap.put("hospital", call_context.getString(R.string.osm_amenity_hospital));
			AmenityMap.put("nursing_home", call_context.getString(R.string.osm_amenity_nursing_home));
			AmenityMap.put("pharmacy", call_context.getString(R.string.osm_amenity_pharmacy));
			AmenityMap.put("social_facility", call_context.getString(R.string.osm_amenity_social_facility));
			AmenityMap.put("veterinary", call_context.getString(R.string.osm_amenity_veterinary));
			AmenityMap.put("arts_centre", call_context.getString(R.string.osm_amenity_arts_centre));
			AmenityMap.put("brothel", call_context.getString(R.string.osm_amenity_brothel));
			AmenityMap.put("casino", call_context.getString(R.string.osm_amenity_casino));
			AmenityMap.put("cinema", call_context.getString(R.string.osm_amenity_cinema));
			AmenityMap.put("community_centre", call_context.getString(R.string.osm_amenity_community_centre));
			AmenityMap.put("fountain", call_context.getString(R.string.osm_amenity_fountain));
			AmenityMap.put("gambling", call_context.getString(R.string.osm_amenity_gambling));
			AmenityMap.put("nightclub", call_context.getString(R.string.osm_amenity_nightclub));
			AmenityMap.put("planetarium", call_context.getString(R.string.osm_amenity_planetarium));
			AmenityMap.put("social_centre", call_context.getString(R.string.osm_amenity_social_centre));
			AmenityMap.put("stripclub", call_context.getString(R.string.osm_amenity_stripclub));
			AmenityMap.put("studio", call_context.getString(R.string.osm_amenity_studio));
			AmenityMap.put("swingerclub", call_context.getString(R.string.osm_amenity_swingerclub));
			AmenityMap.put("theatre", call_context.getString(R.string.osm_amenity_theatre));
			AmenityMap.put("animal_boarding", call_context.getString(R.string.osm_amenity_animal_boarding));
			AmenityMap.put("animal_shelter", call_context.getString(R.string.osm_amenity_animal_shelter));
			AmenityMap.put("baking_oven", call_context.getString(R.string.osm_amenity_baking_oven));
			AmenityMap.put("bench", call_context.getString(R.string.osm_amenity_bench));
			AmenityMap.put("clock", call_context.getString(R.string.osm_amenity_clock));
			AmenityMap.put("courthouse", call_context.getString(R.string.osm_amenity_courthouse));
			AmenityMap.put("coworking_space", call_context.getString(R.string.osm_amenity_coworking_space));
			AmenityMap.put("crematorium", call_context.getString(R.string.osm_amenity_crematorium));
			AmenityMap.put("crypt", call_context.getString(R.string.osm_amenity_crypt));
			AmenityMap.put("dive_centre", call_context.getString(R.string.osm_amenity_dive_centre));
			AmenityMap.put("dojo", call_context.getString(R.string.osm_amenity_dojo));
			AmenityMap.put("embassy", call_context.getString(R.string.osm_amenity_embassy));
			AmenityMap.put("fire_station", call_context.getString(R.string.osm_amenity_fire_station));
			AmenityMap.put("firepit", call_context.getString(R.string.osm_amenity_firepit));
			AmenityMap.put("game_feeding", call_context.getString(R.string.osm_amenity_game_feeding));
			AmenityMap.put("grave_yard", call_context.getString(R.string.osm_amenity_grave_yard));
			AmenityMap.put("gym", call_context.getString(R.string.osm_amenity_gym));
			AmenityMap.put("hunting_stand", call_context.getString(R.string.osm_amenity_hunting_stand));
			AmenityMap.put("internet_cafe", call_context.getString(R.string.osm_amenity_internet_cafe));
			AmenityMap.put("kitchen", call_context.getString(R.string.osm_amenity_kitchen));
			AmenityMap.put("kneipp_water_cure", call_context.getString(R.string.osm_amenity_kneipp_water_cure));
			AmenityMap.put("marketplace", call_context.getString(R.string.osm_amenity_marketplace));
			AmenityMap.put("photo_booth", call_context.getString(R.string.osm_amenity_photo_booth));
			AmenityMap.put("place_of_worship", call_context.getString(R.string.osm_amenity_place_of_worship));
			AmenityMap.put("police", call_context.getString(R.string.osm_amenity_police));
			AmenityMap.put("post_box", call_context.getString(R.string.osm_amenity_post_box));
			AmenityMap.put("post_office", call_context.getString(R.string.osm_amenity_post_office));
			AmenityMap.put("prison", call_context.getString(R.string.osm_amenity_prison));
			AmenityMap.put("public_bath", call_context.getString(R.string.osm_amenity_public_bath));
			AmenityMap.put("public_building", call_context.getString(R.string.osm_amenity_public_building));
			AmenityMap.put("ranger_station", call_context.getString(R.string.osm_amenity_ranger_station));
			AmenityMap.put("recycling", call_context.getString(R.string.osm_amenity_recycling));
			AmenityMap.put("rescue_station", call_context.getString(R.string.osm_amenity_rescue_station));
			AmenityMap.put("sanitary_dump_station", call_context.getString(R.string.osm_amenity_sanitary_dump_station));
			AmenityMap.put("sauna", call_context.getString(R.string.osm_amenity_sauna));
			AmenityMap.put("shelter", call_context.getString(R.string.osm_amenity_shelter));
			AmenityMap.put("shower", call_context.getString(R.string.osm_amenity_shower));
			AmenityMap.put("table", call_context.getString(R.string.osm_amenity_table));
			AmenityMap.put("telephone", call_context.getString(R.string.osm_amenity_telephone));
			AmenityMap.put("toilets", call_context.getString(R.string.osm_amenity_toilets));
			AmenityMap.put("townhall", call_context.getString(R.string.osm_amenity_townhall));
			AmenityMap.put("vending_machine", call_context.getString(R.string.osm_amenity_vending_machine));
			AmenityMap.put("waste_basket", call_context.getString(R.string.osm_amenity_waste_basket));
			AmenityMap.put("waste_disposal", call_context.getString(R.string.osm_amenity_waste_disposal));
			AmenityMap.put("waste_transfer_station", call_context.getString(R.string.osm_amenity_waste_transfer_station));
			AmenityMap.put("watering_place", call_context.getString(R.string.osm_amenity_watering_place));
			AmenityMap.put("water_point", call_context.getString(R.string.osm_amenity_water_point));
			AmenityMap.put("fast_food", call_context.getString(R.string.osm_amenity_fast_food));
			AmenityMap.put("parcel_locker", call_context.getString(R.string.osm_amenity_parcel_locker));
		}
		return AmenityMap.containsKey(s) ? AmenityMap.get(s) : s;
	}

	// --- ADD TO EXISTS --- //
	private String AddToData()
	{
		// Sends each titled point to XmlPullParsing.AddPointAndView with its views. Views come
		// from the branch triples, each with the neighbour's name, a bearing from this point and
		// an empty description.
		int tSize = Point_Titles.size();
		for (int i = 0; i < tSize; i++)
		{
			String t = Point_Titles.get(i);
			ArrayList<String> vNames = new ArrayList<String>();
			ArrayList<Integer> vAzimuths = new ArrayList<Integer>();
			ArrayList<String> vDescs = new ArrayList<String>();
			if (t.length() > 0)
			{
				// split with -1 keeps the trailing empty field: "A;1;2;" gives four items, so only
				// the triple at 0 passes the i2t + 2 check.
				if (Point_Branch.get(i).length() > 0)
				{
					// Branch entries are triples: name;lat;lng
					String[] tStrings = Point_Branch.get(i).toString().split(";", -1);
					for (int i2t = 0; i2t < tStrings.length; i2t += 3)
					{
						if ((i2t + 2) < tStrings.length)
						{
							double tLat = Double.parseDouble(tStrings[i2t + 1]);
							double tLng = Double.parseDouble(tStrings[i2t + 2]);
							// Bearing from this point to the neighbour, truncated toward zero by
							// the int cast, e.g. 87.9 becomes 87.
							int az = (int)Common.bearing(Double.parseDouble(Point_Lat.get(i).toString()), Double.parseDouble(Point_Lng.get(i).toString()), tLat, tLng);
							vNames.add(tStrings[i2t]);
							vAzimuths.add(az);
							vDescs.add("");
						}
					}
				}
				XmlPullParsing.AddPointAndView(t, Point_Desc.get(i), Point_Class.get(i), Float.parseFloat(Point_Lat.get(i)), Float.parseFloat(Point_Lng.get(i)), "", "", vNames, vAzimuths, vDescs);
			}
		}
		return "";
	}

	// --- MAKE CORRECTNESS --- //
	private void SaveData() throws Exception
	{
		// Writes the points to <data>/DotWalker/_map_tiles/<title>/route.dat in tile mode,
		// otherwise to _database/<title>/route.dat. It replaces any earlier file.
		if (TileMode)
		{
			DataPath = Common.getDwData() + "/DotWalker/_map_tiles";
			// mkdir creates only the last folder level, so _map_tiles is created before the tile
			// folder inside it.
			try { File path = new File(DataPath); path.mkdir(); } catch (Exception e) {}
			DataPath = Common.getDwData() + "/DotWalker/_map_tiles/" + DataTitle;
		}
		else DataPath = Common.getDwData() + "/DotWalker/_database/" + DataTitle;
		if (ShowProgress)
			publishResults("", 20, "");
		try { File path = new File(DataPath); path.mkdir(); } catch (Exception e) {}
		// FileOutputStream without append truncates, so the file holds only this parse's points.
		DataFile = DataPath + "/route.dat";
		File mFile = new File(DataFile);
		if(!mFile.exists())
			try { mFile.createNewFile(); } catch (IOException ignored) {}
		if (mFile.exists())
		{
			try
			{
				FileOutputStream outputStream = new FileOutputStream(mFile);
				OutputStreamWriter t_file = new OutputStreamWriter(outputStream);
				int tSize = Point_Titles.size();
				int sPt = 0;
				// One line per titled point, "pt[.class];title;lat;lng;desc;", e.g.
				// "pt.residence;Elm St 5;50.12;14.43;Town;". Each branch triple follows as
				// "view;name;bearing;".
				for (int i = 0; i < tSize; i++)
				{
					String t = Point_Titles.get(i);
					// On interrupt the file is closed where it stands and keeps only the lines
					// written so far.
					if (bInterrupt)
					{
						t_file.close();
						return;
					}
					if (t.length() > 0)
					{
						sPt += 1;
						String out = "";
						if (Point_Class.get(i).length() > 0)
							out = "pt." + Point_Class.get(i);
						else
							out = "pt";
						out += ";";
						out += StringToDataField(t) + ";";
						out += Point_Lat.get(i).toString() + ";";
						out += Point_Lng.get(i).toString() + ";";
						if (Point_Desc.get(i).length() > 0)
							out += StringToDataField(Point_Desc.get(i).toString());
						out += ";";

						if (out.length() > 0)
							t_file.append(out + "\n");
						if (Point_Branch.get(i).length() > 0)
						{
							String[] tStrings = Point_Branch.get(i).split(";", -1);
							for (int i2t = 0; i2t < tStrings.length; i2t+=3)
							{
								if ((i2t + 2) < tStrings.length)
								{
									Double tLat = Double.parseDouble(tStrings[i2t + 1]);
									Double tLng = Double.parseDouble(tStrings[i2t + 2]);
									int az = (int)Common.bearing(Double.parseDouble(Point_Lat.get(i).toString()), Double.parseDouble(Point_Lng.get(i).toString()), tLat, tLng);
									out = "view;" + tStrings[i2t] + ";" + Integer.toString(az) + ";";
									if (out.length() > 0)
										t_file.append(out + "\n");
								}
							}
						}
					}
				}
				// Attach points from Way
				if (Settings.wayPointFeature)
				{
					for (int i = 0; i < XmlPullParsing.Way_Points.size(); i++)
					{
						XmlPullParsing.PointEntry P = XmlPullParsing.Way_Points.get(i);
						String out = "pt." + P.Class + ";";
						out += StringToDataField(P.Title) + ";";
						out += Float.toString(P.Lat) + ";";
						out += Float.toString(P.Lng) + ";";
						if (P.Description.length() > 0)
							out += StringToDataField(P.Description);
						out += ";";
						if (out.length() > 0)
							t_file.append(out + "\n");
						sPt++;
					}
				}

				t_file.close();
				outputStream.close();
				// Reports the number of point lines written, including way points; view lines are
				// not counted.
				ShowNotification(call_context.getString(R.string.app_saving) + " " + Integer.toString(sPt) + " " + call_context.getString(R.string.app_lookaroundpoints));
			}
			catch (IOException ignored) { }
		}
	}
	private String StringToDataField(String a)
	{
		// Escapes ';' as "\;", e.g. "a;b" becomes "a\;b", so a reader can tell separators from
		// text.
		String o = a;
		if (a.contains(";"))
			o = a.replace(";", "\\;");
		return o;
	}

	// --- SHOW NOTIFICATION --- //
	private void ShowNotification(String message)
	{
		// During tile runs messages are prefixed with a counter line such as "<tile label> 3 / 9".
		// Every status text goes out as stage 30.
		String sMsg = "";
		if (UpdateAllTiles || DownloadMapAsTiles)
		{
			sMsg = sTile + " " + Integer.toString(TileUpdating) + " / " + Integer.toString(TilesToUpdate) + "\n";
		}
		sMsg += message;
		publishResults("", 30, sMsg);
	}

	// --- POST TIMER METHOD --- //
	private void TimerMethod()
	{
 		// Runs on the timer thread every 10 s and sends a stage-10 heartbeat only if PlayCnt moved
 		// since the previous tick, so a stalled step stays silent.
 		if (PlayCnt != PlayCnt_Ref)
		{
			publishResults("", 10, "");
			PlayCnt_Ref = PlayCnt;
		}
	}

	// --- POST URL PARSE PARAMS --- //
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException
	{
		// Builds an application/x-www-form-urlencoded body, "key=value" pairs joined by '&' with
		// both sides UTF-8 URL-encoded; here that is just "data=<encoded script>".
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for(Map.Entry<String, String> entry : params.entrySet())
		{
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

	// --- RECEIVER --- //
	public class StopReceiver extends BroadcastReceiver
	{
		/**
		 * Action string for stop broadcasts aimed at this receiver.
		 */
		public static final String ACTION_STOP = "stop";

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// ====================================================== //
	// ----------------------- SUPPORT ---------------------- //
	// ====================================================== //

	private HashMap<Long, Integer> PointIDS = new HashMap<Long, Integer>();
	/**
	 * Next index handed to a node id in PointIDS. It is reset per download and per parse.
	 */
	private int PointMapIndex = 0;

}
