/*
 * Keeps the navigator's settings in static fields that the rest of the program reads and writes
 * directly. It persists them in two places: SharedPreferences for app-wide values, and small
 * ";"-separated set files of one line each, chosen by a scope number from 0 to 6. SetContext must
 * run first, because Init and the voice-command and save methods use the stored Context and
 * preferences. Init then reads the preferences, rebuilds the gesture, media-key, digit-key and
 * command-title lists, fills the time tables, writes default set files on a first run and applies
 * scope 0. LoadDataSet and SaveDataSet share one positional field layout, while GetAvailableScope
 * and DataNameFromScope pick the file from the route, database and map-tile state in
 * XmlPullParsing. Voice commands come from a string resource and are overlaid, item by item in
 * list order, with phrases saved in the preferences.
 */
package de.telnono.android.nav;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cz.telsaza.dotwalker.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class Settings {
	
	public static boolean wayPointFeature = true;
	
	/**
	 * Resolved once, when the class is first initialized, from Common.getDwData().
	 */
	private static final String VoiceCommandFileName = Common.getDwData() +"/DotWalker/vcom.set";

	/**
	 * OpMode holds one of the four MODE_ values below and starts at MODE_SELPOINT.
	 */
	public static int OpMode = 1;
	public static final int MODE_SELPOINT = 1;
	public static final int MODE_DATABASE = 2;
	public static final int MODE_ROUTE 	= 3;
	public static final int MODE_MAPTILE 	= 4;

	/**
	 * These equal the android.view.KeyEvent codes of the same names, e.g. KEYCODE_HEADSETHOOK is
	 * 79 and KEYCODE_MEDIA_PLAY_PAUSE is 85.
	 */
	static final int KEYCODE_HEADSETHOOK = 79;
	static final int KEYCODE_MEDIA_FAST_FORWARD = 90;
	static final int KEYCODE_MEDIA_NEXT = 87;
	static final int KEYCODE_MEDIA_PAUSE = 127;
	static final int KEYCODE_MEDIA_PLAY = 126;
	static final int KEYCODE_MEDIA_PLAY_PAUSE = 85;
	static final int KEYCODE_MEDIA_PREVIOUS = 88;
	static final int KEYCODE_MEDIA_REWIND = 89;
	static final int KEYCODE_MEDIA_STOP = 86;

	/**
	 * Set only by SetContext; Init, LoadVocCommands, SaveVoiceCommandsToFile,
	 * clearVoiceCommandsPref and the map-tile paths of SaveAppMapClass and SetAppMapClass
	 * dereference them, so those need SetContext to have run.
	 */
	private static Context AppContext;
	private static SharedPreferences AppPref;
	static double PeerLat = 0.0D, PeerLng = 0.0D;
	static String WatchMessage = "", Debug = "";

	static String ShareURL       = "http://share.example/app/";
	static String WebRoutesURL   = "https://routes.example/app/";
	static String ShareURLskyserver = "https://routes.example/app/";
	static String NominatimURL   = "https://nominatim.openstreetmap.org/";
	static String GoogleMapsURL  = "https://maps.google.com/";
	static String GoogleApisURL  = "https://maps.googleapis.com/";
	static String FoursquareURL  = "https://api.foursquare.com/";
	static String OverpassURL    = "https://overpass-api.de/";
	static String UpdateURL      = "https://www.update-host.example";
	static String DonateURL      = "https://www.paypal.com/donate/";

	/**
	 * TextSize is derived from TextSizeIndex by ApplySize; ShakeForceReal is derived in Init as
	 * (110 - ShakeForce) * 10.
	 */
	static int TextSize = 20, ShakeForceReal = 0;
	static String FilterTitle = "", FilterDescription = "";
	/**
	 * TextSizeIndex starts at 3 here, but Init replaces it with the "TextSize" preference, whose
	 * default is 1.
	 */
	static int PointAction = 0 , TextSizeIndex = 3;
	static String VersionMessage = "";

	static long HandsFreeEvent = 0L;
	static String RouteBeforeTile = "";
	static int IsDatabaseBeforeTile = 0;
	/**
	 * Init and LoadDataSet both reset DataSettingsLoaded to false at their start.
	 */
	static boolean DataSettingsLoaded = false,
			       TimeToPointChanged = false,
	               ShowCat = false,
	               LogOn = false,
	               ScreenActiveLock = false,
	               fav_bSortAplh = false,
	               fav_bSortDist = false,
				   Sound3d = true,
				   CompassSound = true,
				   CompassVoice = true;
	
	static int PoiSourceIndex = 0;

 	/**
 	 * Indexed by command code: Init puts an empty title at index 0, so the entry at index n names
 	 * code n, e.g. index 1 is INF_UP and index 17 is the menu-open title used by the default
 	 * four-finger-up gesture. Init adds 21 titles, for codes 0 to 20.
 	 */
 	static ArrayList<String> CommandTitle = new ArrayList<String>();

	/**
	 * Command codes stored in GestureCommand, MEDIACommand and KeyCommand and used as indices into
	 * CommandTitle; codes 17 to 20 have titles but no named constant here, and CommandListSize
	 * equals the highest code, 20.
	 */
	static int INF_UP = 1,
			   INF_DOWN = 2,
			   INF_THIS = 3,
			   NEAREST_FRONT = 4,
			   NEAREST_BEHIND = 5,
			   NEAREST_LEFT = 6,
			   NEAREST_RIGHT = 7,
			   NEAREST = 8,
			   INF_ADDRESS = 9,
			   INF_VOICE_COMMAND = 10,
			   INF_POINT = 11,
			   INF_ROUTE = 12,
			   INF_GPS = 13,
			   INF_HEADING_COMPASS = 14,
			   INF_DISTANCE_HEADING = 15,
			   INF_MYPOSITION = 16,
			   CommandListSize = 20;	

	/**
	 * ShakeForce comes from preferences (default 50) and from field 60 of a set line;
	 * ShakeForceReal is computed from it only in Init.
	 */
	static int ShakeMode = 0, ShakeForce = 0;
	static boolean CompassWhilePaused = true ;
	static String LoginName = "", TrackAccountName = "",
				  LoginPassword = "";
	static boolean ShareLocation = false;
	static boolean WatchPeer = false;
	static String WatchPeerName = "", WatchPeerFullName = "";
	/**
	 * Indices, not distances; Init reads them from preferences with defaults 0, 3 and 4, and Save
	 * writes them back.
	 */
	static int OSMapRadiusIndex = 0, OSMapTileRadiusIndex = 3, GooglePointsRadiusIndex = 4;

	static boolean DistanceSortPointList	= false,
	               DistanceUpdatePointList	= false;

	static int SoundVol = 10;
	static boolean RecordAddAddress = false;
	static int RouteRecAngle = 30;
	static boolean MapTiles = false;

	/**
	 * Set to -1 by LoadDataSet on an empty set line, by SaveDataSet on a new file and by
	 * RouteTypeGet when no router file exists; otherwise RouteTypeGet and RouteTypeSet set it.
	 * SaveDataSet writes it as field 3, which LoadDataSet does not read back.
	 */
	static int RouteType = 0;

	/**
	 * Space-separated layer names, Layers_All by default; SetAppMapClass loads it and
	 * SaveAppMapClass stores it, in preferences for map tiles and in field 66 of a database's set
	 * line otherwise. SaveDataSet also writes it to field 66.
	 */
	static String MapClass = "";
	static String SMS = "";				

	static boolean SayAddress = false;

    static boolean OnSiteName = true, 
    			   OnSiteDesc = false, 
    			   OnSiteRec  = false, 
    			   OnSiteTurn = false,
    			   OnSiteNextPoint = false;

	/**
	 * Stored in preferences under the key "SayRedirectMode", not under its own name, and in field
	 * 10 of a set line.
	 */
	static int SayPointRedirAt = 1;
	static boolean SayRedirectEvent = true;
	static int ApproachSteps = 0;
	static boolean SayIntersection = true;
	static int GpsInfo = 2;
	static boolean RouteRecalc = false;

    /**
     * Each flag has a preference key of the same name and a set-line field: the Snd flags in
     * fields 13 to 16 and the Vib flags in fields 17 to 24, in declaration order.
     */
    static boolean  SndRedirect	 = true, 
    				SndOnSite	 = true, 
    				SndApproach  = true, 
    				SndGps = true,
								   
					 VibGPS			= true,  
					 VibApproach	= true,
					 VibOnSite		= true,
					 VibCompass		= true,  
					 VibNewPoint	= true,  
					 VibVoiceCom	= true,  
					 VibMessage		= true,  
					 VibRedirect	= false;

	/**
	 * LookWedge is field 25 and AtPoint field 26 of a set line; both also have preference keys of
	 * the same name.
	 */
	public static int LookWedge = 0;
	static int AtPoint = 10;
	public static boolean SayOnMapEvent = false;
	public static boolean CompassOnFlat = false;

	/**
	 * Parallel lists: title i belongs to command i. Init gives the gesture pair 12 entries and the
	 * key lists 10, and leaves KeyShift empty; LoadDataSet and Save rely on those sizes. KeyCode
	 * holds the android.view.KeyEvent codes of the digit keys, 8 for "1" through 16 for "9" and 7
	 * for "0".
	 */
	static ArrayList<String> GestureTitle = new ArrayList<String>();
	static ArrayList<Integer> GestureCommand = new ArrayList<Integer>();
	static ArrayList<String> KeyTitle = new ArrayList<String>();
	static ArrayList<Integer> KeyCommand = new ArrayList<Integer>();
	static ArrayList<Integer> KeyCode = new ArrayList<Integer>();
	static ArrayList<Integer> KeyShift = new ArrayList<Integer>();

	/**
	 * Positions in GestureTitle and GestureCommand in the order Init adds them: two-, three- then
	 * four-finger swipes, each up, down, left, right. The same order is used for the preference
	 * keys "2UP" to "4RIGHT" and for set-line fields 27 to 38.
	 */
	static int GESTURE_2UP = 0,
			   GESTURE_2DOWN = 1,
			   GESTURE_2LEFT = 2,
			   GESTURE_2RIGHT = 3,
			   GESTURE_3UP = 4,
			   GESTURE_3DOWN = 5,
			   GESTURE_3LEFT = 6,
			   GESTURE_3RIGHT = 7,
			   GESTURE_4UP = 8,
			   GESTURE_4DOWN = 9,
			   GESTURE_4LEFT = 10,
			   GESTURE_4RIGHT = 11;

	/**
	 * Nine entries in the order headset hook, play, play/pause, pause, stop, previous, next,
	 * rewind, fast forward, matching the preference keys in Save and set-line fields 39 to 47.
	 */
	static ArrayList<String> MEDIATitle = new ArrayList<String>();
	static ArrayList<Integer> MEDIACommand = new ArrayList<Integer>();

	/**
	 * TimeToPointIndex and the two flags live only in set-line fields 63 to 65; Save does not put
	 * them in preferences.
	 */
	static int TimeToPointIndex = 0;
	static boolean VibTimeToPoint = true,
				   SndTimeToPoint = true;

	/**
	 * CurrentScope is the scope, 0 to 6, of the set file last loaded or chosen; SaveDataSetValue
	 * patches the file of this scope.
	 */
	public static int NavMode		= 0,
					  CurrentScope	= 0;

	public static String RouteSourceFile = "",
						 EngineName 	 = "", VoiceName = "";
	public static boolean EngineNameChanged = false,
						  EngineParChanged  = false;
	/**
	 * Read from and written to preferences as floats, with 0 when no preference exists.
	 */
	public static float SpeechRate  = 0, SpeechPitch = 0;
	public static final float SpeechRate_MIN = 0.1f, SpeechRate_MAX = 10f,
                              SpeechPitch_MIN = 0.1f, SpeechPitch_MAX = 10f;

	/**
	 * Lookup tables from an index to milliseconds, filled in Init. TimeToTarget and
	 * ApproachTimeInterval unbox the result, so a key Init did not add gives null and a
	 * NullPointerException.
	 */
	private static Hashtable<Integer, Integer> ArrTimeToTarget = new Hashtable<Integer, Integer>(),
											   ArrApproachTime = new Hashtable<Integer, Integer>();
	
	/**
	 * Default MapClass; it is spliced into each default set line below as field 66.
	 */
	static String Layers_All = "transport road path residence intersection user *";
	
	/**
	 * Default set lines written by Init on a first run: Settings_App to scope 0, Settings_Map to
	 * scope 1, Settings_Db to scope 3, Settings_Rt to scope 5 and Settings_Pt to scope 6. They
	 * follow the SaveDataSet layout, e.g. field 26 (AtPoint) is 15, and fields 48 to 57 are the
	 * key commands 15;10;14;1;3;2;11;13;12;9, the same as the Init defaults for k1 to k0.
	 */
	static String Settings_App = "1;0;0;2;0;1;1;1;0;0;2;1;1;0;1;1;0;0;1;1;1;1;1;1;0;0;15;1;2;9;10;4;5;6;7;4;5;6;7;10;3;3;3;9;1;2;15;14;15;10;14;1;3;2;11;13;12;9;0;0;50;;1;0;0;0;"+Layers_All+";1;1;0;1;0;";
	static String Settings_Map = "0;0;1;0;0;1;1;1;0;0;2;1;0;1;1;1;0;0;1;1;1;1;1;1;0;0;15;1;2;9;10;4;5;6;7;4;5;6;7;10;3;3;3;9;1;2;15;14;15;10;14;1;3;2;11;13;12;9;0;0;50;;1;0;0;0;"+Layers_All+";1;1;0;1;0;";
	static String Settings_Db =  "0;0;1;0;0;1;1;1;0;0;2;1;0;1;1;1;0;0;1;1;1;1;1;1;1;0;15;1;2;9;10;4;5;6;7;4;5;6;7;10;3;3;3;9;1;2;15;14;15;10;14;1;3;2;11;13;12;9;0;0;50;;1;0;0;0;"+Layers_All+";1;0;0;";

	/**
	 * Here field 1 (ApproachSteps) is -11, which is one of the keys of ArrApproachTime.
	 */
	static String Settings_Rt =  "1;-11;1;2;0;1;1;1;1;1;2;1;1;1;1;1;0;0;1;1;1;1;1;1;0;0;15;1;2;9;10;4;5;6;7;4;5;6;7;10;3;3;3;9;1;2;15;14;15;10;14;1;3;2;11;13;12;9;0;0;50;;1;2;1;1;"+Layers_All+";1;0;0;1;1;";
	static String Settings_Pt =  "0;-11;1;0;0;1;1;1;1;1;2;1;1;1;1;1;0;0;1;1;1;1;1;1;0;0;15;1;2;9;10;4;5;6;7;4;5;6;7;10;3;3;3;9;1;2;15;14;15;10;14;1;3;2;11;13;12;9;0;0;50;;1;2;1;1;"+Layers_All+";1;1;0;1;";
	/**
	 * Rebuilt by LoadVocCommands in the built-in resource order, which the saved phrase overlay
	 * relies on.
	 */
	public static ArrayList<VoiceCmdItem> VoiceCommands = new ArrayList<VoiceCmdItem>();
	/**
	 * Text left over from the phrase last matched by GetVoiceCommand, e.g. "station" after "go to
	 * station" matched "go to".
	 */
	public static String VoiceCommandPar= "";

	/**
	 * A caption/name pair; AddEngine appends one to EngineList without checking for duplicates.
	 */
	public static class EngineItem {
		public String Caption, Name;
		public EngineItem(String caption, String name) {
			Caption = caption; Name = name;
		}
	}
	public static ArrayList<EngineItem> EngineList = new ArrayList<EngineItem>();

	/**
	 * A command key with its description and up to three spoken phrases; an empty phrase is
	 * skipped by GetVoiceCommand and GetVoiceHelp.
	 */
	public static class VoiceCmdItem {
		public String key, description, cmd1, cmd2, cmd3;
		
		public VoiceCmdItem(String Key, String Description, String Cmd1, String Cmd2, String Cmd3) {
			key = Key;
			description = Description;
			cmd1 = Cmd1;
			cmd2 = Cmd2;
			cmd3 = Cmd3;
		}
	}

	/**
	 * Maps index 0 to 5 onto 15 to 40 in steps of 5, e.g. index 3 gives 30; any other index leaves
	 * TextSize unchanged.
	 */
	public static void ApplySize() {
		switch ( TextSizeIndex ) {
		case 0 : TextSize = 15; break;
		case 1 : TextSize = 20; break;
		case 2 : TextSize = 25; break;
		case 3 : TextSize = 30; break;
		case 4 : TextSize = 35; break;
		case 5 : TextSize = 40; break;
		}
	}
	
	/**
	 * Returns "com.android.vending", built from two parts.
	 */
	public static String GetVendor() {
		return new StringBuilder().append("com.android.").append("vending").toString();
	}
	
	public static void AddEngine(String Caption, String Name) {
		EngineList.add(new EngineItem(Caption, Name));
	}

	/**
	 * Handles only the internal list menu item view: it creates the view itself and posts the
	 * background change through a Handler, so the change runs on this thread's looper after the
	 * current inflation has returned. Returning null, for any other name or when creation throws,
	 * lets the inflater create the view its own way. new Handler() needs a Looper on the calling
	 * thread.
	 */
	protected static final LayoutInflater.Factory menuFactory = new LayoutInflater.Factory()
	{
		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs)
		{
			if (name.equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView"))
			{
				try
				{
					final View view = LayoutInflater.from(context).createView(name, null, attrs);

					new Handler().post(new Runnable() {
						public void run() {
							view.setBackgroundResource(R.color.divColor);
						}
					});

					return view;
				}
				catch (Exception e) { }
			}
			return null;
		}
	};

	/**
	 * Valid for ids -11 to -19 once Init has run; e.g. -16 gives 60000 ms.
	 */
	public static int ApproachTimeInterval(int id) {
		return ArrApproachTime.get(id);
	}

	/**
	 * Maps a scope to its set file. The app (0), route (1), database (3) and point (6) files are
	 * fixed paths; 2 and 4 both derive from the open data file through GetSetName; 5 is the
	 * map-tile file, whose directory is created first if missing. Any other scope gives "", on
	 * which LoadDataSet, SaveDataSet, SaveDataSetValue and RemoveDataSet return.
	 */
	public static String DataNameFromScope(int Scope) {
		String FName = "";
		File Dir;

		switch ( Scope ) {
		case 0 :	FName = Common.getDwData() + "/DotWalker/app.set"; 
					break;
		case 1 : 	FName = Common.getDwData() + "/DotWalker/_route/data.set"; 
					break;
		case 2 :	FName = GetSetName(); 
					break;
		case 3 :	FName = Common.getDwData() + "/DotWalker/_database/data.set";
					break;
		case 4 : 	FName = GetSetName();
					break;
		case 5 : 
				// mkdir creates one level only, so the DotWalker directory must already exist for
				// this to succeed.
				Dir = new File (Common.getDwData() + "/DotWalker/_map_tiles");
				if (!Dir.exists())
					Dir.mkdir();
				FName = Common.getDwData() + "/DotWalker/_map_tiles/tiles.set";
				break;
		case 6 : 	FName = Common.getDwData() + "/DotWalker/point.set";
					break;
		}
		
		return FName;
	}	
	
	/**
	 * Picks the most specific existing set file. In map-tile mode it is 5 if tiles.set exists,
	 * else 0. With a route open, a database tries its own file (4) then the shared database file
	 * (3), and other routes try their own file (2) then the shared route file (1); with nothing
	 * found, or no route, it returns 0. Example: route walk.xml with no walk.set but with
	 * _route/data.set present gives 1. It never returns 6.
	 */
	public static int GetAvailableScope() {
		int Scope = 0;

		final boolean bMapTile = MapTiles;
		
		if ( bMapTile ) {
            File f = new File(DataNameFromScope(5));
            if ( f.exists() )
                Scope = 5;
		} else {
			if ( XmlPullParsing.CurrentRoute.length() > 0 ) {
				if ( XmlPullParsing.IsDatabase ) {
					File f = new File(DataNameFromScope(4));
					if ( f.exists() )
						return 4;
					f = new File(DataNameFromScope(3));
					if ( f.exists() )
						return 3;
				} else {
					File f = new File(DataNameFromScope(2));
					if ( f.exists() )
						return 2;	
					f = new File(DataNameFromScope(1));
					if ( f.exists() )
						return 1;	

				}	
			}
		}
		
		return Scope;
	}
	

	/**
	 * A negative fromScope means the scope is picked by GetAvailableScope. Nothing is loaded while
	 * the data file is navig/route.dat. The router file is read only for routes, not for databases
	 * or map tiles.
	 */
	public static void GetCurrentSet(int fromScope) {
		if ( XmlPullParsing.DataFile.contains("navig/route.dat") )
			return;
		
		LoadDataSet(fromScope >= 0 ? fromScope : GetAvailableScope());			
		if ( !XmlPullParsing.IsDatabase && ! MapTiles )
			RouteTypeGet();

	}

    /**
     * Removes every occurrence of cmd, trims, then drops a leading "i " and a trailing " i".
     * Example: cmd "go to" and full "go to i station" give "i station", then "station".
     */
    private static String GetParFromString(String cmd, String full) {
	   String par = full.replace(cmd,"").trim();
	   if ( par.length() > 0 ) {
		   if ( par.startsWith("i ") )
			   par = par.substring(2);
		   if ( par.endsWith(" i") )
			   par = par.substring(0, par.length() - 2);
	   }
	   return par;
    }

	/**
	 * In map-tile mode returns the tiles file. Otherwise it takes the data file, or
	 * RouteSourceFile when the data file is navig/route.dat, and replaces ".dat", or else ".xml",
	 * with ".set" at every occurrence; e.g. "/x/walk.xml" becomes "/x/walk.set". Other names are
	 * returned unchanged.
	 */
	private static String GetSetName() {
		String FName = XmlPullParsing.DataFile;
		if ( FName.contains("navig/route.dat") )
			FName = RouteSourceFile;
		if ( MapTiles )
			return Common.getDwData() + "/DotWalker/_map_tiles/tiles.set";
		if ( FName.contains(".dat") )
			FName = FName.replace(".dat", ".set");
		else if ( FName.contains(".xml") )
			FName = FName.replace(".xml", ".set");
		return FName;
	}

	/**
	 * Scans VoiceCommands in list order, checking cmd1, cmd2 then cmd3, and returns the key of the
	 * first item with a non-empty phrase contained in Value, so an earlier item with a shorter
	 * phrase wins over a later, longer one. On a match VoiceCommandPar gets the rest of the text;
	 * with no match it returns "" and VoiceCommandPar keeps its old value.
	 */
	public static String GetVoiceCommand(String Value) {
		for ( VoiceCmdItem item: VoiceCommands) {
			if ( item.cmd1.length() > 0 && Value.contains(item.cmd1) ) {
				VoiceCommandPar = "";
				VoiceCommandPar = GetParFromString(item.cmd1, Value);
				return item.key;
			}	
			if ( item.cmd2.length() > 0 && Value.contains(item.cmd2) ) {
				VoiceCommandPar = "";
				VoiceCommandPar = GetParFromString(item.cmd2, Value);
				return item.key;
			}	
			if ( item.cmd3.length() > 0 && Value.contains(item.cmd3) ) {
				VoiceCommandPar = "";
				VoiceCommandPar = GetParFromString(item.cmd3, Value);
				return item.key;
			}	
		}			
		
		return "";
	}
	
	/**
	 * Lists the items with at least one phrase containing filter, or all items when filter is
	 * empty; items with an empty cmd1 are left out. Each becomes "phrases: description", sorted
	 * case-insensitively and ending in ".\n". Example: cmd1 "next", cmd2 "forward" and description
	 * "Next point" give "next, forward: Next point.\n".
	 */
	public static String GetVoiceHelp ( String filter ) {
		String Result = "";
		boolean fall = filter.length() == 0;
		ArrayList<String> sorted = new ArrayList<String>();
		
		Log.e("DW.S", "GetVoiceHelp:"+filter );
		for ( VoiceCmdItem item: VoiceCommands) {
			boolean matched = false;
			if ( !fall ) {
				if ( item.cmd1.length() > 0 &&item.cmd1.contains(filter) )
					matched = true;	
				if ( item.cmd2.length() > 0 && item.cmd2.contains(filter) )
					matched = true;	
				if ( item.cmd3.length() > 0 && item.cmd3.contains(filter) )
					matched = true;	
			} else
				matched = true;
			
			if ( matched && item.cmd1.length() > 0 ) {
				String item_h = item.cmd1;
					
				if ( item.cmd2.length() > 0 ) {
					if ( item.cmd1.length() > 0 ) 
						item_h += ", ";
					item_h += item.cmd2;
				}
				if ( item.cmd3.length() > 0 ) {
					if ( item.cmd2.length() > 0 ) 
						item_h += ", ";
					item_h += item.cmd3;
				}
				if ( item.description.length() > 0 )
					item_h += ": "+ item.description;
				
				sorted.add(item_h);
			}	
		}			

		Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);

		for ( String str: sorted) {
			Result += str+".\n";					
		}
		
		return Result;
	}
	
	/**
	 * Needs SetContext first. Preference values are read first and then overwritten by the
	 * non-empty fields of app.set when LoadDataSet(0) runs near the end, so for values kept in
	 * both places the set file wins.
	 */
	public static void  Init() {
 
		DataSettingsLoaded = false;
		
		fav_bSortAplh           = AppPref.getBoolean("fav_bSortAplh", false);
		fav_bSortDist   		= AppPref.getBoolean("fav_bSortDist", false);
        EngineName				= AppPref.getString("EngineName", "");   
        VoiceName   			= AppPref.getString("VoiceName", "");   
        SpeechRate 				= AppPref.getFloat("SpeechRate", 0);   
        SpeechPitch 			= AppPref.getFloat("SpeechPitch", 0);   
        RouteRecalc		 		= AppPref.getBoolean("RouteRecalc", false);   
        ApproachSteps			= AppPref.getInt("ApproachSteps", 0);   
        SayRedirectEvent 		= AppPref.getBoolean("SayRedirectEvent", true);   
        SayAddress       		= AppPref.getBoolean("SayAddress", false);
        
        OnSiteName				= AppPref.getBoolean("OnSiteName", true);   
        OnSiteDesc				= AppPref.getBoolean("OnSiteDesc", false);   
        OnSiteRec				= AppPref.getBoolean("OnSiteRec", false);   
        OnSiteTurn				= AppPref.getBoolean("OnSiteTurn", true);   
        OnSiteNextPoint			= AppPref.getBoolean("OnSiteNextPoint", true); 	
        
        SayPointRedirAt			= AppPref.getInt("SayRedirectMode", 1);   
        SayIntersection			= AppPref.getBoolean("SayIntersection", false);
        GpsInfo     			= AppPref.getInt("GpsInfo", 2);  
        
        SndRedirect 			= AppPref.getBoolean("SndRedirect", true);   
        SndOnSite				= AppPref.getBoolean("SndOnSite", true);
        SndApproach				= AppPref.getBoolean("SndApproach", true);
        SndGps					= AppPref.getBoolean("SndGps", true);

        VibGPS	 				= AppPref.getBoolean("VibGPS", true);   
        VibApproach				= AppPref.getBoolean("VibApproach", true);   
        VibOnSite				= AppPref.getBoolean("VibOnSite", true);   
        VibCompass				= AppPref.getBoolean("VibCompass", true);   
        VibNewPoint 			= AppPref.getBoolean("VibNewPoint", true);   
        VibVoiceCom 			= AppPref.getBoolean("VibVoiceCom", true);   
        VibMessage 				= AppPref.getBoolean("VibMessage", true);   
        VibRedirect				= AppPref.getBoolean("VibRedirect", false);   
        
        LookWedge				= AppPref.getInt("LookWedge", 0);
        AtPoint					= AppPref.getInt("AtPoint", 10);
        
        CompassWhilePaused		= AppPref.getBoolean("CompassWhilePaused", true);
        ShakeMode 				= AppPref.getInt("ShakeMode", 0);   
        ShakeForce				= AppPref.getInt("ShakeForce", 50);  
        SMS 					= AppPref.getString("TextSMS", "");
        // TextSize itself is recomputed only when ApplySize runs, which LoadDataSet does on
        // reading field 62.
        TextSizeIndex 			= AppPref.getInt("TextSize", 1);
        MapClass				= AppPref.getString("MapClass", Layers_All);
        Log.e("DW", "Settings - read pref "+ MapClass);
        ShowCat 				= AppPref.getBoolean("ShowCat", false);
        CompassOnFlat			= AppPref.getBoolean("CompassOnFlat", false); 
        
        LoginName				= AppPref.getString("LoginName", "");
        LoginPassword			= AppPref.getString("LoginPassword", "");
        ShareLocation			= AppPref.getBoolean("ShareLocation", false);
        WatchPeerName			= AppPref.getString("WatchPeerName", ""); 
        WatchPeerFullName		= AppPref.getString("WatchPeerFullName", "");
        RecordAddAddress 		= AppPref.getBoolean("RecordAddAddress", false);
        RouteRecAngle 			= AppPref.getInt("RouteRecAngle", 30);
        // Without a stored preference, map-tile mode is on, unlike the field's initial false.
        MapTiles				= AppPref.getBoolean("MapTiles", true);
        OSMapRadiusIndex 		= AppPref.getInt("OSMapRadiusIndex", 0);
        OSMapTileRadiusIndex 	= AppPref.getInt("OSMapTileRadiusIndex", 3);
        GooglePointsRadiusIndex = AppPref.getInt("GooglePointsRadiusIndex", 4);
        RouteBeforeTile			= AppPref.getString("RouteBeforeTile", "");

        // A higher force gives a smaller value: the default 50 gives 600, and 100 gives 100.
        ShakeForceReal  		= ( 110 - ShakeForce ) * 10;
        
        SoundVol				= AppPref.getInt("SoundVol", 10);
        VersionMessage 			= AppPref.getString("VersionMessage", "");
        
        ScreenActiveLock  		= AppPref.getBoolean("ScreenActiveLock", false);
        Sound3d					= AppPref.getBoolean("Sound3d", true);
        CompassSound			= AppPref.getBoolean("CompassSound", true);
        CompassVoice			= AppPref.getBoolean("CompassVoice", true);

        PoiSourceIndex  		= AppPref.getInt("PoiSourceIndex", 0);

        // These lists are cleared and refilled before LoadDataSet(0) below, because LoadDataSet
        // replaces entries by index with set() and needs the 12 gesture, 9 media and 10 key
        // entries to exist.
        GestureTitle.clear();
        GestureCommand.clear();

        GestureTitle.add(AppContext.getString(R.string.Gesture_2up));
        GestureCommand.add( AppPref.getInt("2UP", INF_UP) );
        
        GestureTitle.add(AppContext.getString(R.string.Gesture_2down));
        GestureCommand.add( AppPref.getInt("2DOWN", INF_DOWN) );
        
        GestureTitle.add(AppContext.getString(R.string.Gesture_2left));
        GestureCommand.add( AppPref.getInt("2LEFT", INF_ADDRESS) );
        
        GestureTitle.add(AppContext.getString(R.string.Gesture_2right));
        GestureCommand.add( AppPref.getInt("2RIGHT", INF_VOICE_COMMAND) );

        GestureTitle.add(AppContext.getString(R.string.Gesture_3up));
        GestureCommand.add( AppPref.getInt("3UP", NEAREST_FRONT) );
        
        GestureTitle.add(AppContext.getString(R.string.Gesture_3down));
        GestureCommand.add( AppPref.getInt("3DOWN", NEAREST_BEHIND) );

        GestureTitle.add(AppContext.getString(R.string.Gesture_3left));
        GestureCommand.add( AppPref.getInt("3LEFT", NEAREST_LEFT) );
 
        GestureTitle.add(AppContext.getString(R.string.Gesture_3right));
        GestureCommand.add( AppPref.getInt("3RIGHT", NEAREST_RIGHT) );

        GestureTitle.add(AppContext.getString(R.string.Gesture_4up));
        // 17 has no named constant; it is the CommandTitle index of the menu-open title.
        GestureCommand.add( AppPref.getInt("4UP", 17) );
        
        GestureTitle.add(AppContext.getString(R.string.Gesture_4down));
        GestureCommand.add( AppPref.getInt("4DOWN", NEAREST_BEHIND) );
        
        GestureTitle.add(AppContext.getString(R.string.Gesture_4left));
        GestureCommand.add( AppPref.getInt("4LEFT", NEAREST_LEFT) );

        GestureTitle.add(AppContext.getString(R.string.Gesture_4right));
        GestureCommand.add( AppPref.getInt("4RIGHT", NEAREST_RIGHT) );


        MEDIATitle.clear();
        MEDIACommand.clear();

        MEDIATitle.add(AppContext.getString(R.string.media_headsethook));
        MEDIACommand.add( AppPref.getInt("HEADSETHOOK", INF_VOICE_COMMAND) );

        MEDIATitle.add(AppContext.getString(R.string.media_play));
        MEDIACommand.add( AppPref.getInt("MEDIA_PLAY", INF_THIS) );

        MEDIATitle.add(AppContext.getString(R.string.media_playpause));
        MEDIACommand.add( AppPref.getInt("MEDIA_PLAY_PAUSE", INF_THIS) );
        
        MEDIATitle.add(AppContext.getString(R.string.media_pause));
        MEDIACommand.add( AppPref.getInt("MEDIA_PAUSE", INF_THIS) );

        MEDIATitle.add(AppContext.getString(R.string.media_stop));
        MEDIACommand.add( AppPref.getInt("MEDIA_STOP", INF_ADDRESS) );

        MEDIATitle.add(AppContext.getString(R.string.media_previous));
        MEDIACommand.add( AppPref.getInt("MEDIA_PREVIOUS", INF_UP) );
        
        MEDIATitle.add(AppContext.getString(R.string.media_next));
        MEDIACommand.add( AppPref.getInt("MEDIA_NEXT", INF_DOWN) );        

        MEDIATitle.add(AppContext.getString(R.string.media_rewind));
        MEDIACommand.add( AppPref.getInt("MEDIA_REWIND", INF_DISTANCE_HEADING) );

        MEDIATitle.add(AppContext.getString(R.string.media_fastforward));
        MEDIACommand.add( AppPref.getInt("MEDIA_FAST_FORWARD", INF_HEADING_COMPASS) );        
        
        // Index 0 is an empty placeholder so that each command code indexes its own title.
        CommandTitle.clear();
        CommandTitle.add("");
        CommandTitle.add(AppContext.getString(R.string.Command_INF_UP));
        CommandTitle.add(AppContext.getString(R.string.Command_INF_DOWN));
        CommandTitle.add(AppContext.getString(R.string.Command_INF_THIS));
        CommandTitle.add(AppContext.getString(R.string.Command_NEAREST_FRONT));
        CommandTitle.add(AppContext.getString(R.string.Command_NEAREST_BEHIND));
        CommandTitle.add(AppContext.getString(R.string.Command_NEAREST_LEFT));
        CommandTitle.add(AppContext.getString(R.string.Command_NEAREST_RIGHT));
        CommandTitle.add(AppContext.getString(R.string.Command_NEAREST));
        CommandTitle.add(AppContext.getString(R.string.Command_INF_ADDRESS));
        CommandTitle.add(AppContext.getString(R.string.Command_INF_VOICE_COMMAND));
        CommandTitle.add(AppContext.getString(R.string.selpoint_aboutpoint));
        CommandTitle.add(AppContext.getString(R.string.selpoint_stats));
        CommandTitle.add(AppContext.getString(R.string.selpoint_GPS));
        CommandTitle.add(AppContext.getString(R.string.compass_compass)+" "+AppContext.getString(R.string.app_direction));
        CommandTitle.add(AppContext.getString(R.string.str_Distance));
        CommandTitle.add(AppContext.getString(R.string.command_myposition));
        CommandTitle.add(AppContext.getString(R.string.cmd_openmenu));
        CommandTitle.add(AppContext.getString(R.string.main_menu_settings));
        CommandTitle.add(AppContext.getString(R.string.menu_route_recalc));
        CommandTitle.add(AppContext.getString(R.string.selpoint_newpoint));
        
        KeyTitle.clear();
        KeyCode.clear();
        KeyCommand.clear();
        // KeyTitle is the digit shown and KeyCode its android.view.KeyEvent code; KeyCommand is
        // the command assigned to it.
        KeyTitle.add("1");KeyCode.add( 8); KeyCommand.add( AppPref.getInt("k1", INF_DISTANCE_HEADING) ) ;
        KeyTitle.add("2");KeyCode.add( 9); KeyCommand.add( AppPref.getInt("k2", INF_VOICE_COMMAND) ) ;
        KeyTitle.add("3");KeyCode.add(10); KeyCommand.add( AppPref.getInt("k3", INF_HEADING_COMPASS) ) ;
        KeyTitle.add("4");KeyCode.add(11); KeyCommand.add( AppPref.getInt("k4", INF_UP) ) ;
        KeyTitle.add("5");KeyCode.add(12); KeyCommand.add( AppPref.getInt("k5", INF_THIS) ) ;
        KeyTitle.add("6");KeyCode.add(13); KeyCommand.add( AppPref.getInt("k6", INF_DOWN) ) ;
        KeyTitle.add("7");KeyCode.add(14); KeyCommand.add( AppPref.getInt("k7", INF_POINT) ) ;
        KeyTitle.add("8");KeyCode.add(15); KeyCommand.add( AppPref.getInt("k8", INF_GPS) ) ;
        KeyTitle.add("9");KeyCode.add(16); KeyCommand.add( AppPref.getInt("k9", INF_ROUTE) ) ;
        KeyTitle.add("0");KeyCode.add( 7); KeyCommand.add( AppPref.getInt("k0", INF_ADDRESS) ) ;
        
        // Indices 1 to 5 are 10 to 30 seconds in 5-second steps; 6 to 11 are 1, 2, 5, 10, 20 and
        // 30 minutes.
        ArrTimeToTarget.put(1, 10000 );
        ArrTimeToTarget.put(2, 15000 );
        ArrTimeToTarget.put(3, 20000 );
        ArrTimeToTarget.put(4, 25000 );
        ArrTimeToTarget.put(5, 30000 );
        ArrTimeToTarget.put(6, 1 * 60000 );
        ArrTimeToTarget.put(7, 2 * 60000 );
        ArrTimeToTarget.put(8, 5 * 60000 );
        ArrTimeToTarget.put(9, 10 * 60000 );
        ArrTimeToTarget.put(10, 20 * 60000 );
        ArrTimeToTarget.put(11, 30 * 60000 );

        // Negative keys -11 to -19 give the same times as indices 1 to 9 of ArrTimeToTarget.
        ArrApproachTime.put(-11, 10000 );
        ArrApproachTime.put(-12, 15000 );
        ArrApproachTime.put(-13, 20000 );
        ArrApproachTime.put(-14, 25000 );
        ArrApproachTime.put(-15, 30000 );
        ArrApproachTime.put(-16, 1 * 60000 );
        ArrApproachTime.put(-17, 2 * 60000 );
        ArrApproachTime.put(-18, 5 * 60000 );
        ArrApproachTime.put(-19, 10 * 60000 );
        
        File f;
        // The other default files are only considered on a run where app.set is missing, and each
        // is written only if it does not exist, so existing set files are kept.
        f = new File(DataNameFromScope(0));
        
        // first run: write the default set files
        if ( !f.exists() ) {
        	SaveDataSetLine(f, Settings_App);
        	f = new File(DataNameFromScope(1));
        	if ( !f.exists() )
        		SaveDataSetLine(f, Settings_Map);
        	f = new File(DataNameFromScope(3));
        	if ( !f.exists() )
        		SaveDataSetLine(f, Settings_Db);
        	f = new File(DataNameFromScope(5));
        	if ( !f.exists() )
        		SaveDataSetLine(f, Settings_Rt);
        	f = new File(DataNameFromScope(6));
        	if ( !f.exists() )
        		SaveDataSetLine(f, Settings_Pt);
        }
        
        // Applies app.set over the preference values read above and sets CurrentScope to 0 if its
        // line is not empty.
        LoadDataSet(0);
        
        // Favorites and voice commands load last; LoadVocCommands uses AppContext and AppPref
        // again.
        XmlPullParsing.FavPoints_Load();
        LoadVocCommands();        
	}
	
	/**
	 * Parses "key;description;cmd1;cmd2;cmd3"; fields past the end stay "", and only the key is
	 * trimmed. String.split drops trailing empty fields, so "k;d;;;" yields two parts and three
	 * empty phrases.
	 */
	private static void LineToVoiceCommand ( String Line ) {
		if ( Line.length() == 0 )
			return;
		
		String key = "", description = "", cmd1 = "", cmd2 = "", cmd3 = "";
		
		String delim = ";";
		String[] parm_array = Line.split(delim);
		int i = 0;
		
		i = parm_array.length;
		if ( i > 0 ) key         = parm_array[0].trim();
		if ( i > 1 ) description = parm_array[1];
		if ( i > 2 ) cmd1        = parm_array[2];
		if ( i > 3 ) cmd2        = parm_array[3];
		if ( i > 4 ) cmd3        = parm_array[4];
		
		VoiceCommands.add(new VoiceCmdItem(key, description, cmd1, cmd2, cmd3));
	}

	/**
	 * Overlays the phrases of the item at position index, not of the item with the line's key; key
	 * and description are ignored. Lines past the list end are skipped, and a non-empty line with
	 * fewer than three fields sets all three phrases to "".
	 */
	private static void LineToVoiceCommandAddDef ( String Line, int index ) {
		if ( Line.length() == 0 || index >= VoiceCommands.size() )
			return;
		
		String cmd1 = "", cmd2 = "", cmd3 = "";
		
		String delim = ";";
		String[] parm_array = Line.split(delim);
		int i = 0;
		
			i = parm_array.length;
			if ( i > 2 ) cmd1        = parm_array[2];
			if ( i > 3 ) cmd2        = parm_array[3];
			if ( i > 4 ) cmd3        = parm_array[4];
		
			VoiceCommands.get(index).cmd1 = cmd1;
			VoiceCommands.get(index).cmd2 = cmd2;
			VoiceCommands.get(index).cmd3 = cmd3;
	}

	/**
	 * Reads only the first line of the scope's file. A missing or empty file sets RouteType to -1
	 * and RouteRecalc to false and changes nothing else, not even CurrentScope. Otherwise field i
	 * updates the setting at that position: empty fields are skipped, non-numeric ones count as 0,
	 * and fields 0, 3 and 66 have no case here because RouteRecalc and RouteType come from
	 * RouteTypeGet and MapClass from SetAppMapClass.
	 */
	public static void LoadDataSet(int Scope) {
		DataSettingsLoaded = false;
		String FName = DataNameFromScope(Scope);
		
		if ( FName.length() == 0 )
			return;
		
		File file = new File(FName);
		boolean Exists = file.exists();
		String Line = "";
		
		if ( !Exists ) {
			Log.e("DW.Set","file not found");
		} else {
			try {
				BufferedReader in = new BufferedReader(new FileReader(file));
				Line = in.readLine();
				in.close();
			} catch (IOException e) { }
			// an empty file has no line
			if ( Line == null )
				Line = "";
		}
		
		int i = 0,
			Par = 0;
	
		String part, delim = ";";
		String[] parm_array;
		
		if ( Line.length() == 0 ) {
			RouteType = -1;
			RouteRecalc = false;
		} else {
			// Set only after a non-empty line was read, so SaveDataSetValue then targets this
			// file.
			CurrentScope = Scope;
			
			parm_array = Line.split(delim);
			
			for ( i = 0; 
				  i < parm_array.length; 
				  i++ )  {
				
				part = parm_array[i];
				
				// Skipping keeps the earlier value, e.g. the empty SMS field 61 in the default
				// lines leaves SMS unchanged.
				if ( part.isEmpty() )
					continue;

				try {
					Par = Integer.parseInt(part);
				} catch (Exception e) {
					Par = 0;
				}

				switch ( i ) {
				case 1 : ApproachSteps = Par;
						 break;
				case 2 : SayRedirectEvent = Par == 1; 
						 break;
				case 4 : SayAddress = Par == 1;    
						 break;
				case 5 : OnSiteName = Par == 1;
						 break;
				case 6 : OnSiteDesc = Par == 1;
						 break;
				case 7 : OnSiteRec = Par == 1; 
						 break;
				case 8 : OnSiteTurn = Par == 1; 
						 break;
				case 9 : OnSiteNextPoint = Par == 1;
						 break;
				case 10 :  SayPointRedirAt = Par;   
						 break;
				case 11 :  SayIntersection = Par == 1;
						 break;
				case 12 :  GpsInfo = Par;
						 break;
				case 13 :  SndRedirect = Par == 1;
						 break;
				case 14 :  SndOnSite = Par == 1;
						 break;
				case 15 :  SndApproach = Par == 1;
						 break;
				case 16 :  SndGps = Par == 1;
						 break;
				case 17 :  VibGPS = Par == 1;
						 break;
				case 18 :  VibApproach = Par == 1; 
						 break;
				case 19 :  VibOnSite = Par == 1; 
						 break;
				case 20 :  VibCompass = Par == 1; 
						 break;
				case 21 :  VibNewPoint = Par == 1; 
						 break;
				case 22 :  VibVoiceCom = Par == 1; 
						 break;
				case 23 :  VibMessage = Par == 1; 
						 break;
				case 24 :  VibRedirect = Par == 1; 
						 break;
				case 25 :  LookWedge = Par; 
						 break;
				case 26 :  AtPoint = Par;
						 break;

				case 58 : CompassWhilePaused = Par == 1; 
						  break;
				case 59 : ShakeMode=Par;
						  break;
				case 60 : ShakeForce = Par;
						  break;
				// SMS takes the raw text, not Par, so it must not contain ";".
				case 61 : SMS = part; 	
 						  break;
				// Applies the size at once so TextSize matches the loaded index.
				case 62 : TextSizeIndex = Par; 
						  ApplySize(); 
			 			  break;

				case 63 : TimeToPointIndex  = Par;
						  break;
				case 64 : VibTimeToPoint = Par == 1;
				          break;
				case 65 : SndTimeToPoint = Par == 1;
				          break;

				// these fall through; each later field sets its own value again
				case 67 : SoundVol = Par;
				// On a line that stops before field 71, the last field present also sets the
				// fields after it; e.g. Settings_Db ends at field 69, so its 0 there also sets
				// ShowCat and CompassOnFlat to false.
				case 68 : DistanceSortPointList		= Par == 1;
				case 69 : DistanceUpdatePointList	= Par == 1;
				case 70 : ShowCat = Par == 1;
				case 71 : CompassOnFlat = Par == 1;
						break;

				default: break;
				}
			}
			
			// gesture, media and key commands
			if ( parm_array.length > 57 ) {
				// Needs at least 58 fields so that indices 27 to 57 exist. Unlike the loop above,
				// an empty field here becomes 0, and set() needs the lists that Init filled.
				for ( i = 0; i < 12; i++ ) {
					try {
						// Fields 27 to 38 are the gestures, 39 to 47 the media keys and 48 to 57
						// the digit keys, as SaveDataSet writes them.
						Par = Integer.parseInt(parm_array[i + 27]);
					} catch (Exception e) {
						Par = 0;
					}
					GestureCommand.set(i, Par);
				}
				for ( i = 0; i < 9; i++ ) {
					try {
						Par = Integer.parseInt(parm_array[i + 39]);
					} catch (Exception e) {
						Par = 0;
					}
					MEDIACommand.set(i, Par);
				}
				for ( i = 0; i < 10; i++ ) {
					try {
						Par = Integer.parseInt(parm_array[i + 48]);
					} catch (Exception e) {
						Par = 0;
					}
					KeyCommand.set(i, Par);
				}
			}
		}
	}
	
	/**
	 * Builds the list from the vcom_file string resource, one command per line, then overlays the
	 * phrases stored under "vComFile" by position. SaveVoiceCommandsToFile writes every item in
	 * list order, so the overlay lines up as long as the resource keeps its order. An empty
	 * preference splits into a single "" line, which is ignored.
	 */
	public static void LoadVocCommands() {
        
		String s = AppContext.getString(R.string.vcom_file);
	   int i = 0;
	   VoiceCommands.clear();
	   String vcom_txt = "";
	   String[] vcom = s.split("\n");
	   
	   for ( String line: vcom) {
		   LineToVoiceCommand(line);
	   }

	   vcom_txt = AppPref.getString("vComFile","");
	   vcom = vcom_txt.split("\n");
	   i = 0;
	   
	   for ( String line: vcom) {
		   LineToVoiceCommandAddDef(line, i);
		   i += 1;
	   }
	}

	/**
	 * Loads the point set only on entering point mode, when APort is above -1 outside the
	 * simulator, and switches away only on leaving it; otherwise the scope stays as it is, so
	 * repeated calls do not reload. GetAvailableScope returns 0 to 5, so leaving always changes
	 * the scope.
	 */
	public static void OnModeChange ( int APort, boolean InSimulator ) {
		boolean bSelPoint = APort > -1 && !InSimulator;
		
		// scope 6 is the selected point set
		if ( bSelPoint ) {
			if ( CurrentScope != 6 ) {
				CurrentScope = 6;
				LoadDataSet(6);
			}
		} else {
			if ( CurrentScope == 6 ) {
				int NewScope = GetAvailableScope();
				if ( NewScope != CurrentScope ) {
					// CurrentScope changes here even if GetCurrentSet returns early for
					// navig/route.dat.
					CurrentScope = NewScope;
					GetCurrentSet(NewScope);
				}	
			}
		}

	}
	
	/**
	 * Unlike OnModeChange this always reloads, and a tracked point in XmlPullParsing also selects
	 * scope 6.
	 */
	public static void OnSettingsDone(int APort, boolean InSimulator) { 
		boolean bSelPoint = (APort > -1 && !InSimulator) || XmlPullParsing.bTrackedPoint;
		
		if ( bSelPoint ) {
			CurrentScope = 6;
			LoadDataSet(6);
		} else {
			CurrentScope = GetAvailableScope();
			GetCurrentSet(CurrentScope);			
		}
	}

	/**
	 * Recurses into submenus first, then colours each title yellow over its whole length and
	 * enlarges it by half when TextSizeIndex is above 2, i.e. for text size 30 or more.
	 */
	public static void PrepareMenu(Menu menu){
		MenuItem mi;
		
		for( int i = 0; i < menu.size(); i++){
			mi = menu.getItem(i);
			if(mi.hasSubMenu())
				PrepareMenu(mi.getSubMenu());	

		        SpannableString s = new SpannableString(mi.getTitle().toString() );
		        s.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        if ( TextSizeIndex > 2 )
			        s.setSpan(new RelativeSizeSpan(1.5f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        mi.setTitle(s);
		}
	}	
	
	/**
	 * After deleting, Init rebuilds all settings; if scope 0 was removed, Init writes Settings_App
	 * again, along with any other missing default files.
	 */
	public static void RemoveDataSet(int Scope) {
		String FName = DataNameFromScope(Scope);
		
		if ( FName.length() == 0 )
			return;
		
		File file = new File(FName);
		
		if ( file.exists() ) {
			file.delete();
			Init();
		}
	}

	/**
	 * Reads "<set name>.router", e.g. "/x/walk.set.router". Each non-empty line sets RouteType
	 * from field 0 and RouteRecalc from field 1 being "1", so the last line wins. Without the file
	 * RouteType becomes -1 and RouteRecalc false. A non-numeric field 0 throws
	 * NumberFormatException, which is not an IOException and propagates to the caller.
	 */
	public static void RouteTypeGet() {
		String SetName = GetSetName();
		if ( SetName.length() == 0 )
			return;

		File rf = null;
		String rs = SetName + ".router";
		
		if ( !new File(rs).exists() ) {
			Log.e("GetRouterSet","does not exist");
			RouteType = -1;
			RouteRecalc = false;
			return;
		}
		try {
		      rf = new File (rs);
		      BufferedReader in = new BufferedReader(new FileReader(rf));
		      String Line;

		      while ((Line = in.readLine()) != null) {
		    	  if ( Line.length() > 0 ) {
					  int    i;
					  String part, delim = ";";
					  String[] parm_array = Line.split(delim);
		        	  
		        	  for ( i = 0; i < parm_array.length; i++ )  {
							part = parm_array[i];
							if ( i == 0 )
								RouteType = Integer.parseInt(part);
							if ( i == 1 )  
								RouteRecalc = part.equals("1") ? true: false;
		        	  }
		    	  }
		      }	      

		      in.close();
		    } catch (IOException e) {}
	}
	
	/**
	 * A value of 0 or more replaces the router file's content with "<value>;<recalc>", e.g. 2 with
	 * RouteRecalc true gives "2;1"; a newly created file first resets RouteRecalc to false. A
	 * negative value writes nothing and only clears RouteRecalc. If no set name exists or the file
	 * cannot be created, RouteType is left unchanged.
	 */
	public static void RouteTypeSet(int Value) {

		String rs;
		
		if ( Value > -1 ) {

			String SetName = GetSetName();
			if ( SetName.length() == 0 )
				return;

			rs = SetName + ".router";
		
			File file = new File(rs);
			if ( !file.exists() ) {
				try {
					file.createNewFile();
				} catch ( Exception e ) {
					return;
				}
				RouteRecalc = false;
			}
			
			try {
			    FileWriter fstream = new FileWriter(file, false);
			    BufferedWriter out = new BufferedWriter(fstream);
			    out.write( Integer.toString(Value) + ";"+ ( RouteRecalc ? "1" : "0" ) );
			    out.close();
			} catch (IOException e) {}

		} else
			RouteRecalc = false;

		RouteType = Value;
	}
	
	/**
	 * Writes to the Pref passed in, while the voice commands saved at the end go through AppPref.
	 * The index reads below need the full lists built by Init. TimeToPointIndex, VibTimeToPoint,
	 * SndTimeToPoint and the two point-list distance flags are not saved here; they persist only
	 * in set lines.
	 */
	public static void Save ( SharedPreferences Pref ) {
       SharedPreferences.Editor editor = Pref.edit();

       editor.putBoolean("fav_bSortAplh", fav_bSortAplh);
       editor.putBoolean("fav_bSortDist", fav_bSortDist);

       editor.putString("EngineName", EngineName);
       editor.putString("VoiceName",  VoiceName);
       editor.putFloat("SpeechRate", SpeechRate);
       editor.putFloat("SpeechPitch", SpeechPitch);
	   editor.putBoolean("ShowCat", ShowCat);
	   editor.putBoolean("CompassOnFlat", CompassOnFlat);

       editor.putInt("ShakeMode", ShakeMode);
       editor.putInt("ShakeForce", ShakeForce);
      
       editor.putInt("SayRedirectMode", SayPointRedirAt);
       editor.putBoolean("SayRedirectEvent", SayRedirectEvent);
       editor.putBoolean("SayAddress", SayAddress);
       
       editor.putString("TextSMS", SMS);
       // As in SaveAppMapClass: the tile layers are kept only in map-tile mode.
       if ( MapTiles ) editor.putString("MapClass", MapClass);

       editor.putInt("TextSize", TextSizeIndex);

       editor.putInt("ApproachSteps", ApproachSteps);
       editor.putInt("RouteRecAngle", RouteRecAngle);

       editor.putInt("OSMapRadiusIndex", OSMapRadiusIndex);
       editor.putInt("OSMapTileRadiusIndex", OSMapTileRadiusIndex);
       editor.putInt("GooglePointsRadiusIndex", GooglePointsRadiusIndex);
       
       editor.putBoolean("CompassWhilePaused", CompassWhilePaused);
       editor.putInt("GpsInfo", GpsInfo);
       
       editor.putString("LoginName", LoginName);
       editor.putString("WatchPeerName", WatchPeerName);
       editor.putString("WatchPeerFullName", WatchPeerFullName);
       editor.putString("LoginPassword", LoginPassword);
       editor.putBoolean("ShareLocation", ShareLocation);
       editor.putBoolean("RouteRecalc", RouteRecalc);
       
       editor.putBoolean("MapTiles", MapTiles);
       editor.putString("RouteBeforeTile", RouteBeforeTile);

        editor.putBoolean("RecordAddAddress", RecordAddAddress);
        editor.putBoolean("SayIntersection", SayIntersection);
        
        editor.putBoolean("OnSiteName", OnSiteName);   
        editor.putBoolean("OnSiteDesc", OnSiteDesc);   
        editor.putBoolean("OnSiteRec", OnSiteRec);   
        editor.putBoolean("OnSiteTurn", OnSiteTurn);   
        editor.putBoolean("OnSiteNextPoint", OnSiteNextPoint);   
                     
        editor.putBoolean("SndRedirect", SndRedirect);   
        editor.putBoolean("SndOnSite", SndOnSite);   
        editor.putBoolean("SndApproach", SndApproach); 
        editor.putBoolean("SndGps", SndGps); 

        editor.putBoolean("VibGPS", VibGPS);   
        editor.putBoolean("VibApproach", VibApproach);
        editor.putBoolean("VibOnSite", VibOnSite);
        editor.putBoolean("VibCompass", VibCompass);
        editor.putBoolean("VibNewPoint", VibNewPoint);
        editor.putBoolean("VibVoiceCom", VibVoiceCom);
        editor.putBoolean("VibMessage", VibMessage);
        editor.putBoolean("VibRedirect", VibRedirect);

        editor.putInt("LookWedge", LookWedge);        
        
        editor.putInt("2UP", GestureCommand.get(0));
        editor.putInt("2DOWN", GestureCommand.get(1));
        editor.putInt("2LEFT", GestureCommand.get(2));
        editor.putInt("2RIGHT", GestureCommand.get(3));
        editor.putInt("3UP", GestureCommand.get(4));
        editor.putInt("3DOWN", GestureCommand.get(5));
        editor.putInt("3LEFT", GestureCommand.get(6));
        editor.putInt("3RIGHT", GestureCommand.get(7));
        editor.putInt("4UP", GestureCommand.get(8));
        editor.putInt("4DOWN", GestureCommand.get(9));
        editor.putInt("4LEFT", GestureCommand.get(10));
        editor.putInt("4RIGHT", GestureCommand.get(11));

        
        editor.putInt("HEADSETHOOK", MEDIACommand.get(0));
        editor.putInt("MEDIA_PLAY", MEDIACommand.get(1));
        editor.putInt("MEDIA_PLAY_PAUSE", MEDIACommand.get(2));
        editor.putInt("MEDIA_PAUSE", MEDIACommand.get(3));
        editor.putInt("MEDIA_STOP", MEDIACommand.get(4));
        editor.putInt("MEDIA_PREVIOUS", MEDIACommand.get(5));
        editor.putInt("MEDIA_NEXT", MEDIACommand.get(6));
        editor.putInt("MEDIA_REWIND", MEDIACommand.get(7));
        editor.putInt("MEDIA_FAST_FORWARD", MEDIACommand.get(8));
        
        editor.putInt("k1", KeyCommand.get(0));
        editor.putInt("k2", KeyCommand.get(1));
        editor.putInt("k3", KeyCommand.get(2));
        editor.putInt("k4", KeyCommand.get(3));
        editor.putInt("k5", KeyCommand.get(4));
        editor.putInt("k6", KeyCommand.get(5));
        editor.putInt("k7", KeyCommand.get(6));
        editor.putInt("k8", KeyCommand.get(7));
        editor.putInt("k9", KeyCommand.get(8));
        editor.putInt("k0", KeyCommand.get(9));
        
        editor.putInt("SoundVol", SoundVol);
        
        editor.putInt("PoiSourceIndex", PoiSourceIndex);
        
        editor.putInt("AtPoint", AtPoint);

        // Both keys get the current Common.AppVer, so Init later reads the version into
        // VersionMessage.
        editor.putString("AppVer", Common.AppVer);
        editor.putString("VersionMessage", Common.AppVer);
        
        editor.putBoolean("ScreenActiveLock", ScreenActiveLock);
        
        editor.putBoolean("Sound3d", Sound3d);
        editor.putBoolean("CompassSound", CompassSound);
        editor.putBoolean("CompassVoice", CompassVoice);

        // commit writes the preferences synchronously before the favorites and voice commands are
        // saved.
        editor.commit();
		
        XmlPullParsing.FavPoints_Save();
        SaveVoiceCommandsToFile();
	}

	/**
	 * MapClass is kept in preferences in map-tile mode, and for an open database in field 66 of
	 * its set file. SetAppMapClass reads it back under the same rule.
	 */
	public static void SaveAppMapClass()	{
		// For a database, the set file is the one GetAvailableScope picks, which may be the shared
		// database file or app.set. Field 66 is replaced only when the line already has more than
		// 66 fields, and the line is rewritten with ";" after every field; trailing empty fields
		// dropped by split are not restored.
		if ( MapTiles ) {
			SharedPreferences.Editor editor = AppPref.edit();
			editor.putString("MapClass", MapClass);
			editor.commit();			
		} else if ( XmlPullParsing.IsDatabase ) {
			File file = new File(DataNameFromScope(GetAvailableScope()));
			String[] Set = SetFields(file);
			if ( Set.length > 66 ) {
				Set[66] = MapClass;
				SaveDataSetLine(file, String.join(";", Set) + ";");
			}
		}
	}

	/** The fields of a set file's line; none without one. */
	private static String[] SetFields(File file) {
		// The reader is closed by try-with-resources; a missing file raises FileNotFoundException,
		// an IOException, so it also gives an empty array.
		try ( BufferedReader in = new BufferedReader(new FileReader(file)) ) {
			String Line = in.readLine();
			return Line == null ? new String[0] : Line.split(";");
		} catch ( IOException e ) {
			return new String[0];
		}
	}

	/**
	 * Writes 72 fields, each followed by ";", in the order LoadDataSet reads them: 0 RouteRecalc,
	 * 1 ApproachSteps, 2 SayRedirectEvent, 3 RouteType, 4 to 26 the speech, sound and vibration
	 * settings, 27 to 57 the command lists, 58 to 65 the compass, shake, SMS, size and
	 * time-to-point values, 66 MapClass, and 67 to 71 sound volume and the list and compass flags.
	 * The file is replaced, not merged.
	 */
	public static void SaveDataSet(int Scope) {

		String FName = DataNameFromScope(Scope);

		if ( FName.length() == 0 )
			return;
		
		File file = new File(FName);
		// A newly created file starts with no router settings, so RouteType -1 and RouteRecalc
		// false go into fields 3 and 0.
		if ( !file.exists() ) {
			try {
				file.createNewFile();
				Log.e("CreateNew", FName);
			} catch ( Exception e ) {
				return;
			}
			RouteType = -1;
			RouteRecalc = false;
		}
   		
		StringBuilder sb = new StringBuilder();
		sb.append(RouteRecalc ? "1;" : "0;");
		sb.append(ApproachSteps + ";");
		
		sb.append(SayRedirectEvent ? "1;" : "0;");
		sb.append(RouteType + ";");
		
		sb.append(SayAddress ? "1;" : "0;"); 
		sb.append(OnSiteName ? "1;" : "0;");
		sb.append(OnSiteDesc ? "1;" : "0;");
		sb.append(OnSiteRec ? "1;" : "0;"); 
		sb.append(OnSiteTurn ? "1;" : "0;"); 
		sb.append(OnSiteNextPoint ? "1;" : "0;");
		sb.append(SayPointRedirAt + ";");
		sb.append(SayIntersection ? "1;" : "0;");
		sb.append(GpsInfo + ";");
		
		sb.append(SndRedirect ? "1;" : "0;");
		sb.append(SndOnSite ? "1;" : "0;");
		sb.append(SndApproach ? "1;" : "0;");
		sb.append(SndGps ? "1;" : "0;");
		
		sb.append(VibGPS ? "1;" : "0;");
		sb.append(VibApproach ? "1;" : "0;");
		sb.append(VibOnSite ? "1;" : "0;");
		sb.append(VibCompass ? "1;" : "0;");
		sb.append(VibNewPoint ? "1;" : "0;");
		sb.append(VibVoiceCom ? "1;" : "0;");
		sb.append(VibMessage ? "1;" : "0;");
		sb.append(VibRedirect ? "1;" : "0;");

	    sb.append(LookWedge + ";");
	    sb.append(AtPoint + ";");
	    
	    for ( int i = 0; i < 12; i ++ )
	    	sb.append( String.valueOf(GestureCommand.get(i)) + ";");
	    
	    for ( int i = 0; i < 9; i ++ )
	    	sb.append( String.valueOf(MEDIACommand.get(i)) + ";");
	    
	    for ( int i = 0; i < 10; i ++ )
	    	sb.append( String.valueOf(KeyCommand.get(i)) + ";");
	    
	    sb.append(CompassWhilePaused ? "1;" : "0;");
	    sb.append(ShakeMode + ";");
	    sb.append(ShakeForce + ";");
	    // SMS and MapClass are written as text; a ";" in either would shift every later field when
	    // read back.
	    sb.append(SMS + ";");
	    sb.append(TextSizeIndex + ";");
	    sb.append(TimeToPointIndex  + ";");
	    sb.append(VibTimeToPoint ? "1;" : "0;");
	    sb.append(SndTimeToPoint ? "1;" : "0;");

		sb.append(MapClass + ";");
		sb.append(SoundVol + ";");
		
		sb.append(DistanceSortPointList		? "1;" : "0;");
		sb.append(DistanceUpdatePointList	? "1;" : "0;");
		sb.append(ShowCat							? "1;" : "0;");
		sb.append(CompassOnFlat					? "1;" : "0;");

        try {
			FileWriter fstream = new FileWriter(file, false);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(sb.toString());
			out.close();
		} catch (IOException e) { }
	}	
	
	/**
	 * Replaces the file's content with Line as given; if the file cannot be created, nothing is
	 * written.
	 */
	public static void SaveDataSetLine(File file, String Line) {
		if ( !file.exists() ) {
			try {
				file.createNewFile();
			} catch ( Exception e ) {
				return;
			}
		}

		StringBuilder sb = new StringBuilder();

		sb.append(Line);
		
		try {
			FileWriter fstream = new FileWriter(file, false);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(sb.toString());
			out.close();
		} catch (IOException e) {}

	}
		
	/**
	 * Patches field Index of the CurrentScope set file with Value and rewrites it, e.g. "1;0;0;2;"
	 * with Index 3 and Value 5 becomes "1;0;0;5;". A missing file is left alone. For a file with
	 * no non-empty line, Index separators pad the value into place, so Index 2 and Value 7 give
	 * ";;7;".
	 */
	public static void SaveDataSetValue(int Index, int Value) {
		
		String Out = "";
		String FName = DataNameFromScope(CurrentScope);
		
		if ( FName.length() == 0 )
			return;

		File file = new File(FName);
		
		if ( !file.exists() ) {
			Log.e("DW.Set", "Set data does not exist "+ FName );
			return;
		}

		try {
		      File rf = new File (FName);
		      BufferedReader in = new BufferedReader(new FileReader(rf));
		      String Line;

		      while ((Line = in.readLine()) != null) {
		    	  if ( Line.length() > 0 ) {
		    		                
					int i = 0;  
					String delim = ";";
					String[] parm_array = Line.split(delim);
					if ( Index < parm_array.length )
						parm_array[Index] = Integer.toString(Value);
					
		    		// Each field is re-joined with a trailing ";", the form SaveDataSet writes.
		    		for ( i = 0; i < parm_array.length; i++ )
						Out += parm_array[i] + ";";
		    		
		    		if (Index >= parm_array.length) {
		    			for ( i = parm_array.length; i < Index + 1; i++ )
		    				if ( i == Index ) {
								Out += Integer.toString(Value);
								Out += ";";
		    				}
					}
		    	  }
		      }

		      in.close();
		    } catch (IOException e) { }
		
		    if ( Out.length() == 0 ) { // empty file
		    	Log.e("SET_X",  "Out Buff Empty");
				for ( int i = 0; i < Index; i ++ )
					Out += ";";
				Out += Integer.toString(Value) + ";";
			}
		    
			try {
			    FileWriter fstream = new FileWriter(file, false);
			    BufferedWriter out = new BufferedWriter(fstream);
			    out.write(Out);
			    out.close();
			} catch (IOException e) { }		    
	}

	/**
	 * Writes one line per item, "key;description;cmd1;cmd2;cmd3", the format LineToVoiceCommand
	 * parses; LoadVocCommands reads back only the three phrases. A ";" or newline inside a phrase
	 * would shift the fields on reload.
	 */
	private static void SaveVoiceCommandsToFile () {
		StringBuilder sb = new StringBuilder();
		for ( VoiceCmdItem item : VoiceCommands ) {
			sb.append(item.key+";"+item.description+";"+item.cmd1+";"+item.cmd2+";"+item.cmd3+"\n");
		}
		SharedPreferences.Editor editor = AppPref.edit();
		editor.putString("vComFile", sb.toString());
		editor.commit();
	}
	
	/**
	 * In map-tile mode MapClass comes from preferences; for a database it is field 66 of the set
	 * file GetAvailableScope picks; otherwise, or when that line is shorter, it is Layers_All.
	 */
	public static void SetAppMapClass()	{
      String[] Set = XmlPullParsing.IsDatabase && !MapTiles ? SetFields(new File(DataNameFromScope(GetAvailableScope()))) : new String[0];
      MapClass	= MapTiles ? 
    		  			 AppPref.getString("MapClass", Layers_All) : 
    		  			 Set.length > 66 ? Set[66] : Layers_All;
	}
		
	/**
	 * Must be called before Init; the context supplies string resources and the preferences hold
	 * the app-wide values.
	 */
	public static void SetContext(Context globalContext, SharedPreferences Pref) {
		AppContext = globalContext;
		AppPref = Pref;
	}
	
	/**
	 * Valid for indices 1 to 11 once Init has run; e.g. 8 gives 300000 ms, which is 5 minutes.
	 */
	public static int TimeToTarget(int Index) {
		return ArrTimeToTarget.get(Index);
	}
	
	/**
	 * Clearing the overlay and reloading restores every phrase to its built-in resource text; the
	 * cleared preference stays until Save writes the list again.
	 */
	public static void clearVoiceCommandsPref() {
		SharedPreferences.Editor editor = AppPref.edit();
		editor.putString("vComFile", "");
		editor.commit();
		LoadVocCommands();
	}
}
