/*
 * Holds one open route or POI database in memory as parallel static lists indexed by point
 * position, along with side lists for favourites (Fav_Points), a selection (Sel_Points), search
 * results (POI_Points) and cloud peers. It reads and writes these as semicolon-separated route.dat
 * files, or reads legacy route.xml files line by line. ReadData_Async picks the folder from
 * IsDatabase, Settings.MapTiles and CurrentRoute, then fills the lists either through parseTag or
 * by splitting fields. The editing methods (AddPoint, InsertPoint, DeletePoint, Move,
 * ReverseRoute) keep every per-point list the same length and order and set Dirty, and
 * SaveData_Async writes the lists back. All state is static and shared, so callers set inputs such
 * as CurrentRoute, SelPointName, SeekTitle or CopyToDest before calling the matching method. Text
 * fields are written through StringToDataField, which puts a backslash before each semicolon, and
 * every reader rejoins items that end in a backslash.
 */
package de.telnono.android.nav;

import android.util.Log;

import cz.telsaza.dotwalker.R;

import de.telnono.android.nav.util.OSMWays;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPullParsing {
	
	// * ---------------------------------
	// * editable
	// * ---------------------------------
	
	static String STR_POINT = "Point";
	/**
	 * Tag names compared against the current start tag in parseTag and parseTag_Sel; a Point tag
	 * opens a new point, and the text of the other tags fills in the most recently opened one.
	 */
	static String STR_TITLE = "Title";
	static String STR_DESC = "Description";
	static String STR_LAT = "Lat";
	static String STR_LNG = "Lng";
	static String STR_RECORD = "Record";
	static String STR_MEDIA = "Media";
	
	static String STR_ROUTE = "Route";
	
	/**
	 * View tags: Name and Value text append to the last point's view lists, and ViewRecord text
	 * replaces the record of the last view added.
	 */
	static String STR_VIEW = "View";
	static String STR_NAME = "Name";
	static String STR_VALUE = "Value";
	static String STR_VIEWRECORD = "ViewRecord";
		
	// * ---------------------------------
	
	String TAG = "XmlPullParsing";
	int CurrentTagID = 0;
	
	static String output;
	
	/**
	 * Per-point parallel lists, where position i in each list describes the same point. Every add,
	 * insert, remove, swap or reverse has to touch all of them, plus the three arrayOfView lists,
	 * or later index lookups pair the wrong values.
	 */
	static List<String> Point_Titles   = new ArrayList<String>();
	static List<String> Point_Desc     = new ArrayList<String>();
	static List<Float>  Point_Lat      = new ArrayList<Float>();
	static List<Float>  Point_Lng      = new ArrayList<Float>();
	static List<String> Point_Record   = new ArrayList<String>();
	static List<String> Point_Media    = new ArrayList<String>();
	/**
	 * Class text taken from a "pt.<class>" tag or from the first XML attribute. UpdateLayers
	 * splits it on spaces to decide visibility, and the title getters check it for the fixed
	 * values "intersection", "residence" and "way".
	 */
	static List<String> Point_Class    = new ArrayList<String>(); 	// Point Class
	/**
	 * Set to 0 for each new point; only SetStatus and GetStatus change or read it here.
	 */
	static List<Integer> Point_Status  = new ArrayList<Integer>(); 	// Point Status
	/**
	 * UpdateLayers writes 2 for a shown point and 0 for a hidden one, and every add or load starts
	 * a point at 2.
	 */
	static List<Integer> Point_Enabled = new ArrayList<Integer>(); 	// 0=Hidden, 2=Showed
	/**
	 * Holds a point's position number. UpdateIndex rewrites it as 0..n-1, and Move, DeletePoint
	 * and ReverseRoute call UpdateIndex after reordering.
	 */
	static List<Integer> Point_Index   = new ArrayList<Integer>(); 	// Point Index
	/**
	 * Selection flags read by DeleteSelection. Unlike the other per-point lists, none of the add,
	 * delete, move or clear methods here grow, shrink or reorder it.
	 */
	static List<Boolean> Point_Selected= new ArrayList<Boolean>(); 	// Point Selection
		
	/**
	 * Full file paths that RemoveUnusedRecords deletes before emptying the list.
	 */
	static List<String> newRecords     = new ArrayList<String>();
	
	/**
	 * Name of the last start tag seen. It persists across TEXT events and across input lines, so
	 * text on a later line is still assigned to the tag opened earlier.
	 */
	static String CurrentTagName       = "";
	
	static List<String> WebRoute_Titles = new ArrayList<String>();
	static List<String> WebRoute_Href   = new ArrayList<String>();	
	
	/**
	 * Chooses the _database folder over _route in ReadData_Async and gates UpdateLayers; NewRoute
	 * and NewEmptyRoute set it true only for Target 1.
	 */
	static boolean IsDatabase = false;
	
	public static class ViewEntry {
		String Name;
		Integer Value;
		String Record;
	}
	/**
	 * One point as held in POI_Points, Sel_Points and Fav_Points. Views carries the raw "view;..."
	 * lines that followed the point in its file, each ending in a newline, so they can be written
	 * back or parsed later.
	 */
	public static class PointEntry {
		String Title;
		String Description;
		String Class;
		float Lat;
		float Lng;
		double Distance;
		int Index;
		String Data; 	
		String Views;
		String Record;
		boolean Selected;
		
		public boolean GetSelected() {
			boolean result = Selected;
			return result;
		}
		public void SetSelected(boolean value) {
			Selected = value;
		}		
		/**
		 * Truncates toward zero, so a Distance of 12.9 returns 12.
		 */
		public int GetDistance() {
			int result = 0;
			result = (int) Distance;
			return result;
		}
		
		/**
		 * Selected is not among the arguments and starts false.
		 */
		public PointEntry(String pTitle, String pDescription, String pPointClass ,float  pLat, float pLng, double pDistance, int pIndex, String pData, String pViews, String pRecord) {
			this.Title = pTitle;
			this.Description = pDescription;
			this.Class = pPointClass;
			this.Lat = pLat;
			this.Lng = pLng;
			this.Distance = pDistance;
			this.Index = pIndex;
			this.Data = pData;  	
			this.Views = pViews;
			this.Record = pRecord;
		}
	}	
	
	/**
	 * Shared parser that parseTag and parseTag_Sel read from. ReadData_Async and ReadSelData_Async
	 * create it before parsing and set it back to null afterwards, so those two methods must not
	 * be called while it is unset.
	 */
	protected static XmlPullParser  xmlpullparser  = null;
	
	static int CurrentTargetIndex  = 0;
	static String CurrentRoute     = "";
	static String CurrentViewRecord     = "";
	static String DataFile         = "";
	/**
	 * Point count kept alongside the lists. Most getters and setters compare an index against it
	 * rather than against a list size, so it has to be updated with every add or remove.
	 */
	static int PointsSize          = 0;
	/**
	 * Number of points currently enabled, counted while loading and recounted by UpdateLayers.
	 */
	static int WatchedPointsSize   = 0;
	/**
	 * Folder of the open route. ReadData_Async sets it without a trailing slash, while NewRoute
	 * and NewEmptyRoute end it with "/".
	 */
	static String DataPath         = "";
	/**
	 * Number of view names read during the last load.
	 */
	static int ViewCnt             = 0;
	static String ViewName         = "";

	static double currentLat       = 0;
	static double currentLng       = 0;
	static String Debug            = "";
	/**
	 * Static match flag shared by the searches. Seek_Async_Database keeps its value across a
	 * point's following view lines to decide whether those lines are kept.
	 */
	static boolean bTake           = true;

	static String FileStr          = "";
	/**
	 * Set by every edit and cleared by a load or by SaveData_Async; it tells callers whether the
	 * lists differ from the file.
	 */
	static boolean Dirty           = false;
	/**
	 * True while a read, search or layer update is running; each of those methods clears it on the
	 * paths that return an error code.
	 */
	static boolean Busy            = false;
	static boolean RefreshRoutes   = false;
	/**
	 * Set when any loaded point carries a class; UpdateLayers only filters a database when this is
	 * true.
	 */
	public static boolean ContainsClass   = false;

	/**
	 * Folder under the data root and route name that ReadSelData_Async reads from.
	 */
	static String SelDataFolder = "";
	static String SelPointName;
	/**
	 * Search strings for Seek_Async; each non-empty one is lowercased in place when a search
	 * starts.
	 */
	static String SeekDesc = "";
	static String SeekTitle = "";
	/**
	 * Set by NewRoute when it had to generate a route name.
	 */
	static boolean EmptyData = false;
	/**
	 * Set by ImportSel when at least one selected point was copied.
	 */
	static boolean DataImported = false;
	
	/**
	 * Filled from the "result" element by ParseContacts and ParsePeers.
	 */
	static String CloudStatus = "";
	static String Message = "";
	static String MessageFrom = "";
	static String MessageFromName = "";
	
	/**
	 * Parallel peer lists: ParsePeers clears them and then appends one entry to each for every
	 * Peer element.
	 */
	static List<String> Peer_Name      = new ArrayList<String>();
	static List<String> Peer_FullName  = new ArrayList<String>();
	static List<String> Peer_Date      = new ArrayList<String>();
	static List<Float> Peer_Lat        = new ArrayList<Float>();
	static List<Float> Peer_Lng        = new ArrayList<Float>();
	
	/**
	 * Messages from "inbox" elements. ParsePeers appends to it but does not clear it.
	 */
	static List<MessageEntry> Inbox = new ArrayList<MessageEntry>();
	static List<PeerEntry> SuperPeers = new ArrayList<PeerEntry>();
	static List<PeerEntry> Contacts = new ArrayList<PeerEntry>();
	
	static String FavPointName;
	/**
	 * A single backslash character; StringToDataField puts it before each semicolon in a field.
	 */
	static final String DelimPrefix  = "\\"; 
	
	/**
	 * Inputs for CopyTo (which point to copy) and for CopySel and CopyTo (destination folder
	 * relative to the data root).
	 */
	static int CopyToTargetIndex = 0;
	static String CopyToDest = "";

	// * POI
	static List<PointEntry> POI_Points = new ArrayList<PointEntry>();
	
	// * SEL
	static List<PointEntry> Sel_Points = new ArrayList<PointEntry>();
	
	// * FAV
	static List<PointEntry> Fav_Points = new ArrayList<PointEntry>();
	
	// * WAY POINT
	static List<PointEntry> Way_Points = new ArrayList<PointEntry>();
	
	// * Tracked Point
	static ArrayList<String>   arrayOfViewNamesTrackedPoint   = new ArrayList<String>();
	/**
	 * Views of TrackedPoint, split into parallel name, value and record lists by
	 * FillTrackedPointArrays.
	 */
	static ArrayList<Integer>  arrayOfViewValuesTrackedPoint  = new ArrayList<Integer>();
	static ArrayList<String>   arrayOfViewRecordsTrackedPoint = new ArrayList<String>();	
	static int TrackedPointStatus                             = 0;
	static boolean bTrackedPoint                              = false;
	static boolean bTrackedPointPaused                        = false;
	static String TrackedPointDataPath                        = "";
	static PointEntry       TrackedPoint;
	public static boolean bInterrupt                          = false;
	static List<Integer> Filter_Points = new ArrayList<Integer>();
	
	/**
	 * One inner list per point, kept in step with the Point_ lists. Within a point, the name,
	 * value and record lists are indexed by view number and should have equal lengths.
	 */
	static ArrayList<ArrayList<String>> arrayOfViewNames = new ArrayList<ArrayList<String>>();
	static ArrayList<ArrayList<Integer>> arrayOfViewValues = new ArrayList<ArrayList<Integer>>();
	static ArrayList<ArrayList<String>> arrayOfViewRecords = new ArrayList<ArrayList<String>>();	
	
	/**
	 * The name argument is not used; the instance methods work on the same static state as the
	 * static ones.
	 */
	public XmlPullParsing(String name) {
	}
	
	/**
	 * ParseContacts fills name and email from attributes in different orders depending on the
	 * element.
	 */
	public static class PeerEntry {
		String name;
		String email;
		public PeerEntry(String pName, String pEmail) {
			this.name = pName;
			this.email = pEmail;
		}
	}
	
	public static class MessageEntry {
		String message;
		String from;
		String fromMail;
		String time;
		Boolean shown;
		public MessageEntry(String pMsg, String pFrom, String fromMail ,String pTime, Boolean pShown) {
			this.message = pMsg;
			this.from = pFrom;
			this.fromMail = fromMail;
			this.time = pTime;
			this.shown = pShown;
		}		
	}
	/**
	 * Orders entries by ascending Distance. If comparing throws, for example on a null entry, the
	 * exception is logged and the pair is treated as equal.
	 */
	public static class DistComparator implements Comparator<PointEntry> {

		@Override
		public int compare(PointEntry o1, PointEntry o2) {
	        try {
		        return (o1.Distance == o2.Distance) ? 0 : (o1.Distance > o2.Distance) ? 1 : -1;
	        }
	        catch (Exception ex) {
	        	Log.e("DW.E", ex.getMessage());
	        	return 0;
	        }
		}
	}	
	
	/**
	 * mkdir creates only the last folder level, so nothing is created unless the DotWalker folder
	 * already exists under the data root; any exception is ignored.
	 */
	public static void CheckDataFolders() {
		   try {	   
			   String tmpPath = Common.getDwData() + "/DotWalker/_route/";
			   File f2 = new File(tmpPath);
			   if (f2.exists() == false) f2.mkdir();		   

			   tmpPath = Common.getDwData() + "/DotWalker/_database/";
			   f2 = new File(tmpPath);
			   if (f2.exists() == false) f2.mkdir();		   
		   }
		   catch (Exception ex) {		   			   
		   }
	}
	
	/**
	 * Empties the per-point lists and forgets the route name and paths. Unlike CloseRoute, it
	 * leaves PointsSize, WatchedPointsSize and ViewCnt unchanged.
	 */
	public static void CleanRoute() {
		Point_Index.clear();
		Point_Titles.clear();
		Point_Class.clear();
		Point_Desc.clear();
		Point_Media.clear();
		Point_Lat.clear();
		Point_Lng.clear();
		Point_Status.clear();
		Point_Enabled.clear();
		Point_Record.clear();		
		arrayOfViewNames.clear();
		arrayOfViewValues.clear();
		arrayOfViewRecords.clear();
		CurrentRoute = "";
		DataPath = "";
		DataFile = "";
	}
	
	/**
	 * Appends every selected POI_Points entry to route.dat in the folder named by CopyToDest under
	 * the data root. Each point becomes a line "pt[.class];title;lat;lng;description;data;"
	 * followed by its stored view lines. Returns 0 after the write and 1 on any exception,
	 * including a missing destination folder.
	 */
	static int CopySel() {
		Log.e("DW", "xml.CopySel: " + Common.getDwData() + CopyToDest + "/route.dat");
		try {
			// Opened in append mode, so the destination keeps its existing points and the copied
			// ones follow them.
			FileWriter writer = new FileWriter(Common.getDwData() + CopyToDest + "/route.dat", true);			
			String OutBuff = "";
			
			for(int i=0; i < POI_Points.size();i++) {
				if (POI_Points.get(i).GetSelected()) {
					// Class must not be null; an empty class is written as the plain "pt" tag.
					if (POI_Points.get(i).Class.length()>0)
					  OutBuff += "pt." + POI_Points.get(i).Class + ";" ;
					else 
					  OutBuff += "pt;" ;
					
					OutBuff += StringToDataField(POI_Points.get(i).Title) + ";";
					OutBuff += Float.toString(POI_Points.get(i).Lat) + ";";
					OutBuff += Float.toString(POI_Points.get(i).Lng) + ";";
					OutBuff += StringToDataField(POI_Points.get(i).Description) + ";";
					OutBuff += StringToDataField(POI_Points.get(i).Data) + ";";
					OutBuff += "\n";
					
					// Views already holds complete newline-terminated view lines, so it is
					// appended unchanged.
					if (POI_Points.get(i).Views.length()>0){
						OutBuff +=POI_Points.get(i).Views;						
					}
				}				
			}	
			Log.e("DW", "OutBuff: " + OutBuff);
			writer.write(OutBuff);
			writer.flush();
			writer.close();			
			return 0;			
		}
		catch (Exception ex) {
			Log.e("DW", "CopySel.File: " + ex.getMessage());			
			return 1;
		}		
	}	
	
	/**
	 * Appends the open route's point at CopyToTargetIndex, with its views, to route.dat under
	 * CopyToDest. The point is always written as "pt;", without its class. For example, title
	 * "A;B" at 50.0/14.0 with no description, media or record gives "pt;A\;B;50.0;14.0;;;;".
	 */
	static int CopyTo() {
		int ret =1;
		String WriteBuff  = "pt;";
		
		int i = CopyToTargetIndex;

		WriteBuff += StringToDataField(Point_Titles.get(i)) + ";";
		WriteBuff += Point_Lat.get(i).toString() + ";";
        WriteBuff += Point_Lng.get(i).toString() + ";";
        if (Point_Desc.get(i).length()>0){
        	WriteBuff += StringToDataField(Point_Desc.get(i).toString());
        }
        WriteBuff += ";"; 
        if (Point_Media.get(i).length()>0){
        	WriteBuff += Point_Media.get(i).toString();
        }
        WriteBuff += ";"; 
        if (Point_Record.get(i).length()>0){
        	WriteBuff += Point_Record.get(i).toString();
        }
        WriteBuff += ";"; 
        
        // WriteBuff is never empty at this point, so the point line always ends with a newline.
        if (WriteBuff.length()>0) WriteBuff +="\n";

        // 1 when the views of the point could not be read completely
        int viewErr = 1;
        int viewCnt;

            // If the point has no view list, the loop is skipped and viewErr stays 1, so the
            // method reports 1 even though the point line was written.
            try {
				viewCnt = arrayOfViewNames.get(i).size();
				viewErr = 0;
			} catch (Exception Ex) {
				viewCnt = 0;
			}        	

        for (int v = 0; v < viewCnt; v++) {

        	String n = "";
        	Integer val = 0;
        	String r = "";
        	
    		// A failing lookup leaves n empty, so that view is skipped and the whole copy reports
    		// 1.
    		try {
				n = StringToDataField(arrayOfViewNames.get(i).get(v));
				val = arrayOfViewValues.get(i).get(v);
				r = arrayOfViewRecords.get(i).get(v);
			} catch (Exception Ex) {
				viewErr = 1;
			}            

			// View line format is "view;name;value;record;"; only the name is escaped.
			if (n.length()>0) {
				WriteBuff += "view;" + n + ";" + val + ";" + r + ";";
				WriteBuff +="\n";
			}
        	
		}

        try {
            	FileWriter writer = new FileWriter(Common.getDwData() + CopyToDest + "/route.dat", true);
            	writer.write(WriteBuff);
                writer.flush();
                writer.close();
                // A successful write returns 0 only when every view was read; a failed write
                // returns 1 either way.
                ret = viewErr;
        }

        catch (Exception Ex) {
        	ret = 1;
        }        
        return ret;
	}
	
	/**
	 * Copies search result index into the open route; its record path and media data are left
	 * empty and its raw view lines are parsed into view lists.
	 */
	public static void AddPoiPointToData(int index) {
		AddPointAndViewString(
			POI_Points.get(index).Title,
			POI_Points.get(index).Description,
			POI_Points.get(index).Class,
		    POI_Points.get(index).Lat,
		    POI_Points.get(index).Lng,
			"",
			"",
			POI_Points.get(index).Views
		);
	}
	
	/**
	 * Appends a point with no views. Its Point_Index is the new last position, so with three
	 * points already loaded the new one gets index 3.
	 */
	public static void AddPoint(String Title, String Description, String Class, float Lat, float Lng, String RecordPath, String Data) {
		Dirty = true;
		 Point_Titles.add(RemoveNL(Title));		 
		 Point_Class.add(Class);
		 Point_Desc.add(RemoveNL(Description));
		 Point_Media.add(Data);
		 Point_Lat.add(Lat);
		 Point_Lng.add(Lng);
		 Point_Record.add(RecordPath);
		 Point_Status.add(0);
		 Point_Enabled.add(2);
		 PointsSize = Point_Titles.size();
		 Point_Index.add(PointsSize - 1);
		 
		 arrayOfViewNames.add(new ArrayList<String>());
		 arrayOfViewValues.add(new ArrayList<Integer>());
		 arrayOfViewRecords.add(new ArrayList<String>());
	}
	
	/**
	 * Stores the three given lists themselves as the point's views, so later changes made through
	 * those references show up in the route.
	 */
	public static void AddPointAndView(String Title, String Description, String Class, float Lat, float Lng, String RecordPath, String Data,
			ArrayList<String> aViewNames, ArrayList<Integer> aViewValues, ArrayList<String> aViewRecords
			) {
		Dirty = true;
		 Point_Titles.add(RemoveNL(Title));		 
		 Point_Class.add(Class);
		 Point_Desc.add(RemoveNL(Description));
		 Point_Lat.add(Lat);
		 Point_Lng.add(Lng);
		 Point_Status.add(0);
		 Point_Enabled.add(2);
		 
		 Point_Media.add(Data);
		 Point_Record.add(RecordPath);
		 PointsSize = Point_Titles.size();
		 Point_Index.add(PointsSize - 1);
		 
		 arrayOfViewNames.add(aViewNames);
		 arrayOfViewValues.add(aViewValues);
		 arrayOfViewRecords.add(aViewRecords);		 
	}
	
	/**
	 * Parses aRecord as newline-separated "view;name;value;record;" lines. For example
	 * "view;Door;3;rec1;" splits into five items, and the loop stops before the last empty one to
	 * give name Door, value 3 and record rec1. A non-numeric value throws NumberFormatException to
	 * the caller.
	 */
	public static void AddPointAndViewString(String Title, String Description, String Class, float Lat, float Lng, String RecordPath, String Data, String aRecord) {
		
		if (aRecord.length() == 0) AddPoint(Title, Description, Class, Lat, Lng, RecordPath, Data);
		else {
		
			ArrayList<String> aFulName = new ArrayList<String>();
			ArrayList<Integer> aFullValue = new ArrayList<Integer>();
			ArrayList<String> aFullRecord = new ArrayList<String>();		

			 // The limit of -1 keeps trailing empty strings; blank lines, such as the one after
			 // the final newline, are skipped.
			 for (String line: aRecord.split("\n", -1))
			 {
				if (line.length() > 0) {
					 String[] item = line.split(";", -1);				 
					 String sName = "", sRecord = "";
					 int iValue = 0;
					 for (int i = 0; i < item.length-1; i++)
					 {
						String method = item[i];
						switch (i) {
						case 0:
							break;
						case 1:
							sName = method;
							break;
						case 2:
							iValue = Integer.parseInt(method);
							break;
						case 3:
							sRecord = method;
							break;
						}				 
					 }
					 aFulName.add(sName);
					 aFullValue.add(iValue);
					 aFullRecord.add(sRecord);
				}
			 }

			 AddPointAndView(Title, Description, Class, Lat, Lng, RecordPath, Data,
					 aFulName, aFullValue, aFullRecord);
		}
	    
	}	
	
	/**
	 * Appends to POI_Points only; the open route lists are untouched.
	 */
	public static void AddPointEntry(String Title, String Description, String Class, float Lat, float Lng, double Distance, int Index, String Data, String Views, String Record) {
		 
		 PointEntry P = new PointEntry(Title, Description, Class, Lat, Lng, Distance, Index, Data, Views, Record);
		 POI_Points.add(P);
	}
	
	/**
	 * Deletes the log file if present; the local File named Log hides android.util.Log inside this
	 * method.
	 */
	public static void ClearLog() {
		String FName = Common.getDwData() + "/DotWalker/log.txt";
		File Log = new File(FName);
		
		if (Log.exists()) {
			try {
				Log.delete();
			} catch (Exception e) {
				Message = "File.ex creating file.";
			}			
		}
	}
	
	public static void CloseRoute() {
		PointsSize = 0;
		WatchedPointsSize = 0;
		CurrentRoute = "";
		ViewCnt = 0;
		Point_Titles.clear();
		Point_Class.clear();
		Point_Desc.clear();
		Point_Media.clear();
		Point_Lat.clear();
		Point_Lng.clear();
		Point_Status.clear();		
		Point_Enabled.clear();
		Point_Index.clear();
		Point_Record.clear();
		arrayOfViewNames.clear();	
		arrayOfViewValues.clear();	
		arrayOfViewRecords.clear();	
		DataFile = "";
		DataPath = "";
	}	
	
	/**
	 * Recordings are stored as DataPath + "/" + name + ".3gp". An empty name deletes nothing and leaves
	 * Dirty unchanged.
	 */
	static void DeleteRecord(String RecordPath) {
		if (RecordPath.length()>0) {
			Dirty = true;
			String tmpPath = DataPath + "/" + RecordPath + ".3gp";
			File rec = new File(tmpPath);
			
			// A failed delete is ignored; the file stays and Dirty remains set.
			if (rec.exists()){
				try {
        		 	rec.delete();
				} catch (Exception ex) {
				}
			}			
		}
	}
	
	/**
	 * Removes a point from every list and deletes its recording and its views' recordings from
	 * DataPath. An index at or past the size is ignored, while a negative index throws. The record
	 * is read before the lists shrink, because after removal that position belongs to the next
	 * point.
	 */
	public static void DeletePoint(int index) {
		if (index < Point_Titles.size()) {
			Dirty = true;
		
			DeleteRecord(Point_Record.get(index));
		
			Point_Titles.remove(index);
			Point_Class.remove(index);
			Point_Desc.remove(index);
			Point_Media.remove(index);
			Point_Lat.remove(index);
			Point_Lng.remove(index);
			Point_Status.remove(index);
			Point_Enabled.remove(index);				
			Point_Index.remove(index);
			Point_Record.remove(index);
			
			int viewscnt = 0;
			
			// A missing view list counts as no views, and the removals below still run.
			try {				
				viewscnt = arrayOfViewNames.get(index).size();
			} catch (Exception Ex) {}
			
			if (viewscnt > 0) {
				for (int v = 0; v < viewscnt; v++) {
					
					DeleteRecord(arrayOfViewRecords.get(index).get(v));
					
				}				
			}
			arrayOfViewNames.remove(index);
			arrayOfViewValues.remove(index);
			arrayOfViewRecords.remove(index);
			
			 PointsSize = Point_Titles.size();
			 // Renumbers Point_Index so that each entry again equals its position after the shift.
			 UpdateIndex();		
		}
	}
	
	/**
	 * Deletes a directory tree depth first; a path that is a plain file, or does not exist, is
	 * left alone.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (String child : fileOrDirectory.list()) {
	        	File childFile = new File(fileOrDirectory, child);
	        	if (childFile.isDirectory()) DeleteRecursive(childFile);
	        	else childFile.delete();
	        }
	        fileOrDirectory.delete();
	    }
	}
	
	public static void DeleteRoute(String path) {
	    DeleteRecursive(new File(path));
	}	
	
	/**
	 * Walks the flags from the end so that removing a point does not shift positions not yet
	 * visited. For example, with points 1 and 3 selected, point 3 is deleted first and point 1 is
	 * still at position 1. Always returns 0.
	 */
	static int DeleteSelection() {		 
		for (int i = (Point_Selected.size() - 1); i > -1; i--) {
			if (Point_Selected.get(i)) DeletePoint(i);
		}
		return 0;
	}

	/**
	 * Adds a favourite unless one with exactly the same title exists, returning 1 for a duplicate
	 * and 0 otherwise. It only changes the list; FavPoints_Save writes it.
	 */
	static int FavPoints_Add(String Title, String Description, String Class, float Lat, float Lng, String Views, String Record, String Data) {
		int ret = 0;	
		boolean bExists = false;
		
		for (PointEntry t : Fav_Points)
		{			
			if (t.Title.equals(Title)) {
				bExists = true;
				ret = 1;
				break;
			}
		}
		
		if (bExists == false) {
			PointEntry P = new PointEntry(Title, Description, Class, Lat, Lng, 0, 0, Data, Views, Record);
					
			Fav_Points.add(P);
		}

		return ret;		
	}	

	/**
	 * Rebuilds Fav_Points from _fav/route.dat. Each "pt" line becomes an entry, and each "view"
	 * line is appended to the Views of the last entry. Any exception, including a view line before
	 * any point, stops the load and keeps the entries read so far.
	 */
	static void FavPoints_Load() {
		String sFP = Common.getDwData() + "/DotWalker" + "/_fav/route.dat";
		Fav_Points.clear();
		File tFav = new File(sFP);
				
		if (tFav.exists()){
			String name = "";
			
			try {
				BufferedReader br = new BufferedReader(new FileReader(tFav));

	        	 while ((name = br.readLine()) != null) {
	         	 
	        	 if (name.length() > 0) {					
	        		 String[] item = name.split(";", -1);

	        		 String Title = "", Desc = "" , Data = "" , Record = "" , Class = "";
	        		 Float Lat = 0.f, Lng = 0.f;
	        		 boolean in_pt = false, in_view = false;
	        		 // field number, escaped delimiters span several items
	        		 int pos = 0;
					 // Stops before the last item, which is the text after the final semicolon and
					 // is usually empty.
					 for (int i = 0; i < item.length-1; i++)
					 {
						String method = item[i];
						switch (pos) {
						case 0:
							// Any tag containing "pt" starts a point, and "pt.residence" gives
							// class "residence". This also sets the shared ContainsClass flag.
							if(method.contains("pt")) {
								if (method.contains("pt.")) {							
								  Class = method.replace("pt.", "");
								  ContainsClass = true;
								}
							  in_pt = true;
							}
							else
							if (method.contains("view")) in_view = true;							
						  break;
						case 1:
							if (in_pt) {
								Title = item[i];
								// Rejoins an escaped semicolon: "A\;B" splits into "A\" and "B",
								// which become "A;B", and i moves past the consumed item while pos
								// still counts one field.
								while(Title.endsWith("\\")) {
									Title = Title.substring(0, Title.length() -1) + ";" + item[i+1];
									i = i + 1;
								}									
							}						
						  break;
						case 2:
							// An empty latitude or longitude keeps the default 0.
							if (in_pt) if (method.length()>0)  Lat = Float.parseFloat(item[i]);
						  break;
						case 3:
							if (in_pt) if (method.length()>0)  Lng = Float.parseFloat(item[i]);
						break;
						case 4:
							if (in_pt) {
								Desc = item[i];
								while(Desc.endsWith("\\")) {
									Desc = Desc.substring(0, Desc.length() -1) + ";" + item[i+1];
									i = i + 1;
								}									
							}						
						  break;
						case 5:
							if (in_pt) {
								Data = item[i];
								while(Data.endsWith("\\")) {
									Data = Data.substring(0, Data.length() -1) + ";" + item[i+1];
									i = i + 1;
								}									
							}
							break;
						case 6:
							if (in_pt) {
								// Field 6 is the record written by FavPoints_Save; lines without
								// it leave Record empty.
								Record = item[i];
								while(Record.endsWith("\\")) {
									Record = Record.substring(0, Record.length() -1) + ";" + item[i+1];
									i = i + 1;
								}									
							}
							break;
						}
						pos++;
					 }
					 if (in_pt) {
						PointEntry P = new PointEntry(Title, Desc, Class, Lat, Lng, 0.d, 0, Data, "", Record);
						Fav_Points.add(P);
					 }
					 if (in_view) {
						PointEntry pe = Fav_Points.get(Fav_Points.size()-1);
						// The raw line is kept with its newline so FavPoints_Save can write it
						// back unchanged.
						pe.Views += name + "\n";
					 }
					 
				}	        			
			}	        	 			
	        	 br.close();
			} catch (Exception ex) {
				Log.e("ERR", "ReadData_Async " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Rewrites the favourites file as a whole; with no favourites it is left empty.
	 */
	static void FavPoints_Save() {

		// Line format matches SaveData_Async, "pt[.class];title;lat;lng;description;data;record;",
		// with the stored view lines after each point.
		String OutBuff = "";
		 
		for (PointEntry item : Fav_Points) {
			 if (item.Class.length()>0)
			  OutBuff += "pt." + item.Class + ";" ;
			 else 
			  OutBuff += "pt;" ;
				 
			 OutBuff += StringToDataField(item.Title) + ";";
			 OutBuff += Float.toString(item.Lat) + ";";
			 OutBuff += Float.toString(item.Lng) + ";";
			 OutBuff += StringToDataField(item.Description) + ";";
			 OutBuff += StringToDataField(item.Data) + ";";			 
			 OutBuff += StringToDataField(item.Record) + ";";			 
			 
			 OutBuff +="\n";
			 
			 if (item.Views.length() > 0)
			  OutBuff += item.Views;
		 }
		 
				// If the _fav folder cannot be created, the method logs and returns without
				// writing.
				try {
					String tmpPath = Common.getDwData() + "/DotWalker/_fav";
					File f2 = new File(tmpPath);
					if (f2.exists() == false) f2.mkdir();
				}
				catch(Exception e) {					
					Log.e("xml.CreateFav:", e.getMessage());
					return;
				}			 			 
			 
			try {
				// Overwrite mode: the file is replaced by the current list, so favourites removed
				// from the list disappear from disk.
				FileWriter writer = new FileWriter(Common.getDwData() + "/DotWalker" + "/_fav/route.dat", false);
				writer.write(OutBuff);
				writer.flush();
				writer.close();				
		        }   	

			catch (Exception e) {
                Log.e("FavWriteErr:", e.getMessage());
	     	}
	}
	
	/**
	 * TrackedPoint must be set before this call. Its Views text is split into the three
	 * tracked-point lists using the same field rules as AddPointAndViewString.
	 */
	public static void FillTrackedPointArrays() {
		arrayOfViewNamesTrackedPoint.clear();
		arrayOfViewValuesTrackedPoint.clear();
		arrayOfViewRecordsTrackedPoint.clear();
		 
		 if (TrackedPoint.Views.length() > 0) {
		 for (String line: TrackedPoint.Views.split("\n", -1))
		 {
			if (line.length() > 0) {
				 String[] item = line.split(";", -1);				 
				 String sName = "", sRecord = "";
				 int iValue = 0;
				 for (int i = 0; i < item.length-1; i++)
				 {
					String method = item[i];
					switch (i) {
					case 0:
						break;
					case 1:
						sName = method;
						break;
					case 2:
						iValue = Integer.parseInt(method);
						break;
					case 3:
						sRecord = method;
						break;
					}				 
				 }
				 arrayOfViewNamesTrackedPoint.add(sName);
				 arrayOfViewValuesTrackedPoint.add(iValue);
				 arrayOfViewRecordsTrackedPoint.add(sRecord);
			}
		 }
		}
	}

	static String GetDataPath() {
		String ret = "";
		ret = DataPath;	
		return ret;
	}
	
	/**
	 * An index at or past PointsSize returns 0, the same value as a hidden point.
	 */
	public static int GetEnabled(int index){
		int ret = 0;
		if (index < PointsSize) {
			ret = Point_Enabled.get(index);
		}
		return ret;		
	}
	
	/**
	 * Prefixes the title with a localized class label. "intersection" always gets one, while
	 * "residence" gets one only when Settings.ShowCat is on, so class "intersection" with title
	 * "Main" gives "<intersection label>, Main". Other classes, and indexes out of range, give
	 * just the title or an empty string.
	 */
	public static String GetFavPointTitle(int index) {
		String ret = "";
		int t = Fav_Points.size();
		if (index < t) {
			PointEntry P = Fav_Points.get(index);
			final String Title = P.Title;

			String ClassText = "";
			if (P.Class.length() > 0) {
				if (P.Class.equals("intersection")) {					
					ClassText =  Common.GetAppString(R.string.map_layer_intersection);
				}				
				if (Settings.ShowCat) {
					if (P.Class.equals("residence")){
						ClassText =  Common.GetAppString(R.string.editpoint_menu_address);
					}
				}
				if (ClassText.length()>0) {
					ret = ClassText + ", " + Title;
				}
				else {
					ret = Title;
				}				
			}	
			else {
				ret = Title;
			}				
		}		
		return ret;		
	}
	
	public static int GetIndex(int index){
		int ret = 0;
		if (index < PointsSize) {
			ret = Point_Index.get(index);
		}
		return ret;		
	}

	/**
	 * Any missing point or view index yields 0 instead of an exception.
	 */
	public Integer GetViewValueForPoint(int ix, int VIX) {
		Integer ret = 0;
		try {
			ret = arrayOfViewValues.get(ix).get(VIX);
		}
		catch (Exception ex) {
			ret = 0;
		}		
		return ret;
	}

	public Integer GetViewsCount(int ix) {
			Integer ret = 0;
			 try {		
				ret =  arrayOfViewNames.get(ix).size();
			 }
			 catch (Exception ex) {
				 ret = 0;
			 }
			 return ret;	 
	}

	
	public static Float GetLat(int index){
		Float ret = Float.valueOf(0.f);
		if (index < PointsSize) {
			ret = Point_Lat.get(index);
		}
		return ret;		
	}

	public static Float GetLng(int index){
		Float ret = Float.valueOf(0.f);
		if (index < PointsSize) {
			ret = Point_Lng.get(index);
		}
		return ret;		
	}

	/**
	 * Prepends "Result " to the stored static text on every call, so two calls on "x" return
	 * "Result x" and then "Result Result x".
	 */
	public String GetOutput() {

		output = "Result " + output;
		return output;
	}

	public static String GetPointClass(int index){
		String ret = "";
		if (index < PointsSize) {
			ret = Point_Class.get(index);
		}
		return ret;		
	}
	
	public static String GetPointData(int index){
		String ret = "";
		if (index < PointsSize) {
			ret = Point_Media.get(index);
		}
		return ret;		
	}
	public static String GetPointDesc(int index){
		String ret = "";
		if (index < PointsSize) {
			ret = Point_Desc.get(index);
		}
		return ret;		
	}
	
	/**
	 * Refreshes PointsSize from the title list first, so this guard follows the current list size
	 * even when the count has not been updated. The "way" class appends the second
	 * underscore-separated part of the description, so description "road_12_b" and title "Elm"
	 * give "Elm(12)". Class matching uses whole-string equality, so multi-word classes get no
	 * label.
	 */
	public static String GetPointTitle(int index){
		String ret = "";
		PointsSize = Point_Titles.size();
		if (index < PointsSize) {
			String Title = Point_Titles.get(index);
			String Class = "";
			if (index < Point_Class.size()) {
				Class = Point_Class.get(index);
			}
			String ClassText = "";
			if (Class.length() > 0) {
				if (Class.equals("intersection")) {					
					ClassText =  Common.GetAppString(R.string.map_layer_intersection);
				}				
				if (Settings.ShowCat) {
					if (Class.equals("residence")){
						ClassText =  Common.GetAppString(R.string.editpoint_menu_address);
					}
				}
				if (Class.equals("way")) {
					String desc = Point_Desc.get(index);
					String[] SubDesc = desc.split("_");
					
					// Descriptions without an underscore leave the title unchanged.
					if (SubDesc.length > 1) {
						String ref = SubDesc[1];
						Title = Title + "(" + ref +")";
					}
				}
				
				if (ClassText.length()>0) {
					ret = ClassText + ", " + Title;
				}
				else {
					ret = Title;
				}				
			}	
			else {
				ret = Title;
			}
		}
		return ret;		
	}

	public static String GetPointTitleOnly(int index){
		String ret = "";
		if (index < PointsSize) {
			ret = Point_Titles.get(index);
		}
		return ret;		
	}
	
	public static String GetRecord(int index){
		String ret = "";
		if (index < PointsSize) {
			ret = Point_Record.get(index);
		}
		return ret;		
	}
	
	/**
	 * Reads the list size directly rather than PointsSize.
	 */
	public static int GetSize() {
		int ret =0;
		try {
			ret = Point_Titles.size();
		} 
		catch (Exception Ex) { }
		return ret;
	}
	
	public static int GetSizeAllowed() {
		int ret =0;
		try {
			ret = Point_Titles.size();
		} 
		catch (Exception Ex) { }
		return ret;
	}
	
	public static int GetStatus(int index){
		int ret = 0;
		if (index < PointsSize) {
			ret = Point_Status.get(index);
		}
		return ret;		
	}

	public static String GetViewForPoint(int ix, int VIX) {
	 String ret = "";
	 try {		
		ret =  arrayOfViewNames.get(ix).get(VIX);
	 }
	 catch (Exception ex) {
		 ret = "";
	 }
	 return ret;	 
	}
	
	public static String GetViewRecord(int ix, int VIX) {
		String ret = "";
		try {
			ret = arrayOfViewRecords.get(ix).get(VIX);
		}
		catch (Exception ex) {
			ret = "";
		}		
		return ret;
	}
	
	/**
	 * Appends every selected Sel_Points entry to the open route. Entries without views go through
	 * AddPoint, and the others have their raw view lines parsed as in AddPointAndViewString.
	 * Record path and media are always left empty. With DeSel set, all selection flags are cleared
	 * afterwards; the return value is always 0.
	 */
	static int ImportSel(boolean DeSel) {
		int ret = 0;
	
		DataImported = false;
		
		for (int i = 0; i < Sel_Points.size(); i++) {
			 if (Sel_Points.get(i).GetSelected()) {
				 // True as soon as one selected entry is found, even if that entry's view parsing
				 // later throws.
				 DataImported = true;
				 if (Sel_Points.get(i).Views.length()== 0) {
					 AddPoint(Sel_Points.get(i).Title, Sel_Points.get(i).Description, Sel_Points.get(i).Class, Sel_Points.get(i).Lat, Sel_Points.get(i).Lng, "","");
				 }
				 else {	 
					 ArrayList<String> aFulName = new ArrayList<String>();
					 ArrayList<Integer> aFullValue = new ArrayList<Integer>();
					 ArrayList<String> aFullRecord = new ArrayList<String>();		
			
					 for (String line: Sel_Points.get(i).Views.split("\n", -1))
					 {
						if (line.length() > 0) {
							 String[] item = line.split(";", -1);				 
							 String sName = "", sRecord = "";
							 int iValue = 0;
							 for (int j = 0; j < item.length-1; j++)
							 {
								String method = item[j];
								switch (j) {
								case 0:
									break;
								case 1:
									sName = method;
									break;
								case 2:
									iValue = Integer.parseInt(method);
									break;
								case 3:
									sRecord = method;
									break;
								}				 
							 }
							 aFulName.add(sName);
							 aFullValue.add(iValue);
							 aFullRecord.add(sRecord);
						}
					 }					 
					 
					 AddPointAndView(Sel_Points.get(i).Title, Sel_Points.get(i).Description, Sel_Points.get(i).Class, Sel_Points.get(i).Lat, Sel_Points.get(i).Lng, "", "", aFulName, aFullValue, aFullRecord);					 						 
				 }
			 }				 			 
		}
		if (DeSel) {
			for (int i = 0; i < Sel_Points.size(); i++) {
				Sel_Points.get(i).Selected = false;
			}
		}
		return ret;
	}

	/**
	 * Inserts a classless point with no views at index, which may equal the size to append.
	 * Point_Index is not inserted at index: it gets the new last position appended at its end, and
	 * positions only line up again after UpdateIndex runs.
	 */
	public static void InsertPoint(int index, String Title, String Desc, float Lat, float Lng, String Record, String Data) {		

		Dirty = true;
		Point_Titles.add(index, RemoveNL(Title));		 
		 Point_Class.add(index, "");
		 Point_Desc.add(index,RemoveNL(Desc));
		 Point_Media.add(index,Data);
		 Point_Lat.add(index,Lat);
		 Point_Lng.add(index,Lng);
		 Point_Record.add(index,Record);
		 Point_Status.add(index,0);
		 Point_Enabled.add(index,2);
		 PointsSize = Point_Titles.size();
		 Point_Index.add(PointsSize - 1);
		 ArrayList<String> names = new ArrayList<String>();
		 ArrayList<Integer> vals = new ArrayList<Integer>();
		 ArrayList<String> records = new ArrayList<String>();
		 
		 arrayOfViewNames.add(index, names);
		 arrayOfViewValues.add(index, vals);
		 arrayOfViewRecords.add(index, records);
	}	
	
	/**
	 * Swaps the two points rather than shifting the ones between them. For example, Move(2, 0)
	 * exchanges points 0 and 2 and returns 0. A before outside the list returns after unchanged;
	 * after is not checked and throws if out of range.
	 */
	public static int Move(int after, int before) {
	    int ret = after;
	    Log.e("move", Integer.toString(after) + " to " + Integer.toString(before));
		
		 if (before > -1) {
			
		     if (before < Point_Titles.size()) {
		     Collections.swap(Point_Titles, after, before);
		     Collections.swap(Point_Class, after, before);
		     Collections.swap(Point_Desc, after, before);
		     Collections.swap(Point_Media, after, before);
		     Collections.swap(Point_Lat, after, before);
		     Collections.swap(Point_Lng, after, before);
		     Collections.swap(Point_Status, after, before);
		     Collections.swap(Point_Enabled, after, before);
		     Collections.swap(Point_Record, after, before);
		     Collections.swap(arrayOfViewNames, after, before);
		     Collections.swap(arrayOfViewValues, after, before);
		     Collections.swap(arrayOfViewRecords, after, before);		     
		     
		     // Point_Index is not swapped above; it is rewritten here to match positions.
		     XmlPullParsing.UpdateIndex();
		     Dirty = true;
		     ret = before;
		 }
		 }		    
	    return ret;
	}
	
	
	/**
	 * Points DataPath and DataFile at a new route folder without touching the loaded lists. Target
	 * 1 uses _database and creates that parent if it is missing; any other value uses _route,
	 * which must already exist for mkdir to succeed.
	 */
	public static void NewEmptyRoute(String cName,int Target) {

		String SavePath = "/DotWalker/_route";
		
		IsDatabase = false;
		if (Target == 1) {
			 IsDatabase = true;				 
			 SavePath = "/DotWalker/_database";
			 File dat = new File(Common.getDwData() + SavePath);
			 if (dat.exists() == false) {
					dat.mkdir();					
			 }		 				
		}
		 
		SavePath += "/";	

		File dbase = new File(Common.getDwData() + SavePath + cName);
		dbase.mkdir();	 	 			
		
	    CurrentRoute = cName;
		DataPath = Common.getDwData() + SavePath + CurrentRoute + "/";
		DataFile = DataPath + "route.dat";
	}	
	
	/**
	 * Prepares the folder and paths for a new route. With PreCreated, the folder cName is created
	 * and the lists are emptied, but PointsSize is not reset. With an empty cName, a free numbered
	 * name is generated. Otherwise cName is used as given and no folder is created.
	 */
	public static void NewRoute(String cName, String RouteTitle, boolean PreCreated, String templateName,int Target) {
		
		EmptyData = false;
		String SavePath = "/DotWalker/_route";
		
		IsDatabase = false;
		if (Target == 1) {
			 IsDatabase = true;				 
			 SavePath = "/DotWalker/_database";
			 File dat = new File(Common.getDwData() + SavePath);
			 if (dat.exists() == false) {
					dat.mkdir();					
			 }		 				
		}
		
		SavePath += "/";		
		
		// Creates only the last folder level; an existing folder is reused.
		if (PreCreated) {
			File dbase = new File(Common.getDwData() + SavePath + cName);
			dbase.mkdir();
			Point_Index.clear();
			Point_Titles.clear();
			Point_Class.clear();
			Point_Desc.clear();
			Point_Media.clear();
			Point_Lat.clear();
			Point_Lng.clear();
			Point_Status.clear();
			Point_Enabled.clear();	
			Point_Record.clear();
			arrayOfViewNames.clear();			
			arrayOfViewValues.clear();	
			arrayOfViewRecords.clear();	
			Dirty = false;
		}
		else
		if (cName.length() == 0) {
			
			String crName = "";
			
			EmptyData = true;
			
			try {
				int fi = 1;
				// Tries "<template> 1" up to "<template> 499" and takes the first that does not
				// exist yet. If "Walk 1" and "Walk 2" exist, "Walk 3" is created. Setting fi to
				// 1000 ends the loop, and the following increment makes it 1001, so only a full
				// search leaves fi at 500.
				while (fi < 500) {
				// * Empty name
		        	crName = templateName + " " + Integer.toString(fi);
		        	
					String tmpPath = Common.getDwData() + SavePath + crName;
					
					File f2 = new File(tmpPath);			
				
					if (f2.exists() == false) {
						f2.mkdir();
						// * Create new route
						cName = crName;									
						fi = 1000;
					}						        	
					fi++;
		        }
				// no free numbered name left
				if (fi == 500) cName = templateName;
			}
			catch (Exception Ex) {
				
				cName = templateName;
			}
		}		

	    // DataPath ends with "/" here, and DataFile is route.dat inside it.
	    CurrentRoute = cName;
		DataPath = Common.getDwData() + SavePath + CurrentRoute + "/";
		DataFile = DataPath + "route.dat";

	}
	
	/**
	 * Parses a contacts reply. Each Peer yields (attribute 1, attribute 0) and each superpeer
	 * yields (attribute 0, attribute 1) as name and email. The result and account elements set
	 * CloudStatus and the stored login. Attributes are taken by position, so their order in the
	 * XML matters. A parse error stops the loop and keeps whatever was already filled.
	 */
	public static void ParseContacts(String xml){
		CloudStatus = "";
		Message = "";
		
		Contacts.clear();
		SuperPeers.clear();
		
		try
    	{
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
	    	xpp.setInput(new StringReader(xml));
	    	      	   
	    	// Moves off START_DOCUMENT so the first event examined is the root element.
	    	xpp.next();
	    	
	    	int eventType = xpp.getEventType();	    
	    	while (eventType != XmlPullParser.END_DOCUMENT) {
	    		if (eventType == XmlPullParser.START_TAG) {
	    			
	    			String method = xpp.getName();
	    			if (method.equals("Peer")) {
		    			  Contacts.add(new PeerEntry(xpp.getAttributeValue(1),xpp.getAttributeValue(0)));
		    		  }
                    if (method.equals("superpeer")) {
		    			  SuperPeers.add(new PeerEntry(xpp.getAttributeValue(0),xpp.getAttributeValue(1)));
		    		  }
                    if (method.equals("result")) {
                        CloudStatus = xpp.getAttributeValue(0).toString();
                    }
                    if (method.equals("account")) {
                        Settings.LoginName = xpp.getAttributeValue(0).toString();
                        Settings.LoginPassword = xpp.getAttributeValue(1).toString();
                    }
	    		}
	    		xpp.next();
	    	    eventType = xpp.getEventType();
	    	}
    	} 
    	catch (XmlPullParserException e) {
    		e.printStackTrace();
    	} 
    	catch (IOException e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Parses a peers reply. Each Peer element fills the five peer lists from attributes 0 to 4
	 * (name, date, latitude, longitude, full name). An inbox element overwrites Message,
	 * MessageFrom and MessageFromName and adds an Inbox entry stamped with the local receive time.
	 * Message is not reset at the start.
	 */
	public static void ParsePeers(String xml){
		String sLat, sLng; 
		CloudStatus = "";
		Peer_Name.clear();
		Peer_FullName.clear();
		Peer_Date.clear();
		Peer_Lat.clear();
		Peer_Lng.clear();
		
		try
    	{
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");

			xpp.next();
			
			int eventType = xpp.getEventType();
			
	    	while (eventType != XmlPullParser.END_DOCUMENT) {
	    		
	    		if (eventType == XmlPullParser.START_TAG) {

	    			final String method = xpp.getName();

	    			if (method.equals("Peer")) {
	    				Peer_Name.add(xpp.getAttributeValue(0));
	    				Peer_Date.add(xpp.getAttributeValue(1));
	    				
	    				// A lookup that throws, for example when the attribute is absent, leaves
	    				// the string empty, so the coordinate becomes 0.0 instead of failing.
	    				sLat = "";
	    				try {
	    					sLat = xpp.getAttributeValue(2);
	    				} catch (Exception ex) { }
	    				
	    				if (sLat.length()==0) sLat = "0.0" ;

	    				Peer_Lat.add(Float.parseFloat(sLat));
	    				sLng = "";
	    				
	    				try {
	    					sLng = xpp.getAttributeValue(3);
	    				} catch (Exception ex) { }
	    				                     
	    				if (sLng.length() == 0) sLng = "0.0";	    				
	    				
	    				Peer_Lng.add(Float.parseFloat(sLng));
	    				Peer_FullName.add(xpp.getAttributeValue(4));	    				
		    		  }
                    if (method.equals("result")) {
                        CloudStatus = xpp.getAttributeValue(0).toString();
                        Log.e("status", CloudStatus);
                    }

                    if (method.equals("inbox")) {
                        
                    	Message = xpp.getAttributeValue(0).toString();
                    	MessageFrom = xpp.getAttributeValue(1).toString();
                    	MessageFromName = xpp.getAttributeValue(2).toString();
                                   
                        Date myDate = new Date();
                        // Time format is day.month.year hours:minutes:seconds in 24-hour time, for
                        // example 05.03.2021 14:07:09.
                        SimpleDateFormat dataFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                        StringBuilder time = new StringBuilder(dataFormatter.format(myDate.getTime()));                    	
                    	
                    	Inbox.add(new MessageEntry(Message, MessageFromName, MessageFrom , time.toString(), false));                    		
                    }
				}	    		
	    		xpp.next();
	    	    eventType = xpp.getEventType();
	    	}
    	} 
    	catch (XmlPullParserException e) {
    		e.printStackTrace();
    	} 
    	catch (IOException e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Loads the current route into fresh lists and returns 0 on success. Error codes: 1 if the
	 * folder or file cannot be set up, 2 if memory runs out while reading, 3 for another read
	 * failure, 4 if memory runs out while wrapping a line, 5 if no parser can be created, and 6 if
	 * the parser rejects its input. route.dat is preferred. If only route.xml exists, it is read
	 * in XML mode, and if neither exists an empty route.dat is created and nothing is loaded.
	 */
	static int ReadData_Async() {
		boolean Ready          = false;
		EmptyData              = false;
		String dataRoute 	   = "/DotWalker/";
		
		PointsSize             = 0;
		WatchedPointsSize      = 0;
		ViewCnt                = 0;	
		// New list objects replace the old ones instead of clearing them, so any reference kept
		// elsewhere still sees the previous route.
		Point_Titles           = new ArrayList<String>();
		Point_Class 		   = new ArrayList<String>();
		Point_Desc             = new ArrayList<String>();
		Point_Media            = new ArrayList<String>();
		Point_Lat              = new ArrayList<Float>();
		Point_Lng              = new ArrayList<Float>();
		Point_Status    	   = new ArrayList<Integer>();
		Point_Enabled   	   = new ArrayList<Integer>();
		Point_Index            = new ArrayList<Integer>();	
		Point_Record    	   = new ArrayList<String>();
		
		arrayOfViewNames.clear();	
		arrayOfViewValues.clear();		
		arrayOfViewRecords.clear();		
		Dirty        = false;	
		Debug        = "";
		ContainsClass = false;
		File f2;
		try {
			// Folder choice: a database uses _database; otherwise _route is used unless
			// Settings.MapTiles is on, in which case the route is read directly under DotWalker.
			if (IsDatabase) {
			 dataRoute = "/DotWalker/_database/";
			}else {
				if (!Settings.MapTiles) dataRoute = "/DotWalker/_route/";
			}
				
			DataPath = Common.getDwData() + dataRoute + CurrentRoute;

			f2 = new File(DataPath);
			
			if (f2.exists() == false) f2.mkdir();
			DataFile = DataPath + "/route.dat";
			f2 = new File(DataFile);
			if (f2.exists() == false) {				
				 DataFile = DataPath + "/route.xml";
				 f2 = new File(DataFile);
			 	 if (f2.exists()) Ready = false;
			 	 else {
			 		DataFile = DataPath + "/route.dat";
			 	    f2 = new File(DataFile);
			 	    f2.createNewFile();
			 	    Ready = true;
				 }							 						 								
			 }
			 else
				 Ready = true;
		}
		catch(Exception ex) {
			 return 1;
		 }
		
		// XML mode. Each file line is handed to the parser as its own input, so parsing a line
		// ends at that line's end or at its first parse error, and the next line starts fresh. A
		// point spread over several lines still assembles because CurrentTagName and the per-point
		// lists persist between lines.
		if (Ready == false) {
			
		//parse as xml		
		 XmlPullParserFactory xPullfactory;
		 
		try {
			xPullfactory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			return 5;		
		}		
		xPullfactory.setNamespaceAware(true);
		
		 try {
			xmlpullparser = xPullfactory.newPullParser();
		} catch (XmlPullParserException e) {
			return 5;			
		} 
		 		
		Busy = true;

					String Buffer = "";
					BufferedReader reader;
					
					try {
						reader = new BufferedReader(new FileReader(f2));
						
						try {
							while((Buffer = reader.readLine()) != null){
								ByteArrayInputStream bais = null;
								try {
									bais = new ByteArrayInputStream(Buffer.getBytes());
								}
								catch(OutOfMemoryError err) {
									Busy = false;
									return 4;
								}
								
								try {
									xmlpullparser.setInput(bais, "UTF-8");
								}
								catch( XmlPullParserException ex) {								
									Busy = false;
									return 6;								
								}
							    
							    int eventType = 0;
							    
							    try {
							    		eventType = xmlpullparser.getEventType();
							    }
							    catch (XmlPullParserException ex) {							    			   
										
								}	

							    while (eventType != XmlPullParser.END_DOCUMENT) {

							    	parseTag(eventType);													

									try {
										eventType = xmlpullparser.next();
									} catch (XmlPullParserException e) {
										
										// A parse error abandons only the rest of the current
										// line.
										break;
									} 
									catch (IOException e) {

									}
							    }
							}
						}
						catch (OutOfMemoryError error) {
							 Log.e("ERROR(1)", "memory");
							 Debug = " Memory Error";
							 Busy = false;
							 reader.close();
							 return 2;
						}
					 }
					 catch (Exception ex) {
						 Busy = false;
						 return 3;
					 }
					 	 
					 try {   reader.close();  }  catch (Exception Ex) { }

					 Log.e("ReadData_Async", "ParseXML");		
				
					 xmlpullparser = null;
					    
		}
		//parse as array mode
		else		
		{
			// Array mode. Each non-empty line is split on semicolons, where field 0 is the tag and
			// the following fields depend on it. A "pt" line adds a point, a "pt.way" line goes to
			// OSMWays instead of the point lists, and a "view" line attaches to the most recent
			// point.
			String Buffer = "";
			 OSMWays.clear();
			 
			File f3 = new File(DataFile);
			if (f3.exists())
			{
				Busy = true;
				try {
					BufferedReader reader = new BufferedReader(new FileReader(f3));
					boolean in_pt = false, in_wpt = false, in_view = false;

					String strPtTitle = "";
					String strPtDesc  = "";
					float  flPtLat    = 0;
					float  flPtLng    = 0;
					String strWayRef    = "";
					
					int pos = 0, pointIndex = 0;	        	 
		        	
					while ((Buffer = reader.readLine()) != null) {			
						if (Buffer.length() > 0	) {					
			        		 String[] item = Buffer.split(";", -1);
							
							 strPtTitle = "";
							 strPtDesc = "";
							 flPtLat = 0.f;
							 flPtLng = 0.f;
							 strWayRef = "";
							 in_pt = false;
							 in_view = false;
							 in_wpt = false;
							 // field number, escaped delimiters span several items
							 pos = 0;
							 
							 for (int i = 0; i < item.length-1; i++)
							 {
								String method = item[i];
								switch (pos) {
								case 0:
									
										// A "pt.way" line is the only tag that becomes a way
										// point; a tag such as "pt.way x" still counts as a normal
										// point with that class.
										in_pt = method.contains("pt");
										in_view = method.contains("view");
									
										in_wpt = method.equals("pt.way");										
										
										if (in_wpt) in_pt = false;									

									if (in_pt) {
										// Placeholders are added to every list first, and the
										// later fields overwrite them at pointIndex, so a line
										// with missing fields still keeps all lists the same
										// length.
										Point_Enabled.add(2);
										Point_Index.add(PointsSize);
										Point_Titles.add("");
										Point_Lat.add((float)0);
										Point_Lng.add((float)0);									
										Point_Record.add("");
										Point_Desc.add("");
										Point_Media.add("");
										Point_Status.add(0);	
										 if(method.contains("pt")) {
										   if (method.contains("pt.")) {
											 Point_Class.add(method.replace("pt.", ""));
											 ContainsClass = true;											 
										   }
										   else {
											 Point_Class.add("");
										   }
										 }										
										arrayOfViewNames.add(new ArrayList<String>());	
										arrayOfViewValues.add(new ArrayList<Integer>());		
										arrayOfViewRecords.add(new ArrayList<String>());
										PointsSize++;
										WatchedPointsSize++;
										pointIndex = Point_Index.size()-1;
									}									
																			
								  break;
								case 1:
									if (in_wpt) {
										strPtTitle = item[i];
										while(strPtTitle.endsWith("\\")) {
											strPtTitle = strPtTitle.substring(0, strPtTitle.length() -1) + ";" + item[i+1];
											i = i + 1;
										}									
									}						
	
								  if (in_pt) {
									  strPtTitle = item[i];
									  while(strPtTitle.endsWith("\\")) {
										  strPtTitle = strPtTitle.substring(0, strPtTitle.length() -1) + ";" + item[i+1];
										  i = i + 1;
									  }
									  Point_Titles.set(pointIndex, strPtTitle);
								  }
								  // A view line before any point makes this lookup throw, and the
								  // load returns 3.
								  if (in_view) {
									  
									  String strViewName = item[i];
									  while(strViewName.endsWith("\\")) {
										  strViewName = strViewName.substring(0, strViewName.length() -1) + ";" + item[i+1];										  
										  i = i + 1;
									  }																			  
									  
									  // An empty record is added with each name so the record list
									  // stays the same length as the name list; field 3 then
									  // replaces it.
									  arrayOfViewNames.get(arrayOfViewNames.size()-1).add(strViewName);
									  arrayOfViewRecords.get(arrayOfViewRecords.size()-1).add("");
									  ViewCnt++;
								  }

								  break;
								case 2:
									// Way lines must have numeric coordinates; an empty or bad
									// value throws and the whole load returns 3.
									if (in_wpt) flPtLat = Float.parseFloat(item[i]);
									if ((in_pt) && (method.length()>0))  
										Point_Lat.set(pointIndex , Float.parseFloat(item[i]));
									
									// Only a non-empty value is appended, so a view with an empty
									// value field adds a name but no value.
									if ((in_view) && (method.length()>0))   arrayOfViewValues.get(arrayOfViewValues.size()-1).add(Integer.parseInt(item[i]));
								  break;
								case 3:
									if (in_wpt) flPtLng = Float.parseFloat(item[i]);
									if ((in_pt) && (method.length()>0)) 
										Point_Lng.set(pointIndex , Float.parseFloat(item[i]));
									if (in_view) {
																				 
										int recCnt = arrayOfViewRecords.get(arrayOfViewRecords.size()-1).size();	
										
										// The count is 0 only when no name was added for this
										// point yet; otherwise the placeholder record of the last
										// view is replaced.
										if (recCnt==0) {
										  arrayOfViewRecords.get(arrayOfViewRecords.size()-1).add(item[i]);
										}
										else {
										  arrayOfViewRecords.get(arrayOfViewRecords.size()-1).set(recCnt-1 , item[i]);
										}
									}
								 break;
								case 4:
									if (in_wpt) {										
										strWayRef = item[i];
									}
									
									if (in_pt) {
										strPtDesc = item[i];
										while(strPtDesc.endsWith("\\")) {
											strPtDesc = strPtDesc.substring(0, strPtDesc.length() -1) + ";" + item[i+1];
											i = i + 1;
										}											 
										Point_Desc.set(pointIndex, strPtDesc);
									}

								  break;
								case 5:
									// Field 5 (media) and field 6 (record) are stored unescaped,
									// matching how SaveData_Async writes them.
									if (in_pt) Point_Media.set(pointIndex , item[i]);
									
									break;
								case 6:	
									if (in_pt) Point_Record.set(pointIndex , item[i]);
									
									break;
								}
								pos++;
							 }
							 
							 // Field 4 of a way line is passed on as its ref string.
							 if (in_wpt) {								  
								  OSMWays.addPoint(strPtTitle, flPtLat, flPtLng, strWayRef);
							 }							 							
						}
					}
					reader.close();							
			} catch (Exception Ex) {
				Log.e("DW", "Error.ReadData_Async " + Ex.getMessage());
				Busy = false;
				return 3;
	    	} catch(OutOfMemoryError Ex1) {							
					System.gc(); 
					Log.e("DW", "Error.ReadDataAsync.OutOfMemoryError " + Integer.toString(XmlPullParsing.PointsSize));
					Busy = false;
					return 2;
			}			
		}		
	}
		Busy = false;
		return 0;
	}	

	/**
	 * Reads the selection route SelPointName under SelDataFolder into Sel_Points, with the same
	 * file rules and return codes as ReadData_Async. The open data's DataPath, Dirty and
	 * ContainsClass stay as they are.
	 * Each point keeps only its class, title, position and description, plus its raw view lines.
	 */
	static int ReadSelData_Async() {
		String Buffer = "";
		boolean Ready = false;
		// SelDataFolder is relative to the data root and must start with a separator, for example
		// "/DotWalker/_route".
		String dataRoute = SelDataFolder + "/";
		String SelFile;
		
		 Sel_Points.clear();
		 
		 Debug = "";
		 File f2;
		 try {
			 String SelPath = Common.getDwData() + dataRoute + SelPointName;
			 f2 = new File(SelPath);
			 if (f2.exists() == false) f2.mkdir();
			 SelFile = SelPath + "/route.dat";
			 f2 = new File(SelFile);
			 if (f2.exists() == false) {
				 SelFile = SelPath + "/route.xml";
				 f2 = new File(SelFile);
				 if (f2.exists()) Ready = false;
				 else {
					 SelFile = SelPath + "/route.dat";
					 f2 = new File(SelFile);
					 f2.createNewFile();
					 Ready = true;
				 }
							 						 								
			 }
			 else Ready = true;
		 }
		 catch(Exception ex) {
			 return 1;
		 }

		 if (Ready == false) {	 
			 
			 XmlPullParserFactory xPullfactory;
			 try { xPullfactory = XmlPullParserFactory.newInstance(); }
			 catch (XmlPullParserException e) { return 5; }
			 xPullfactory.setNamespaceAware(true);
			 try { xmlpullparser = xPullfactory.newPullParser(); }
			 catch (XmlPullParserException e) { return 5; } 

				 Busy = true;
				 
		    try {
	    	
		    	BufferedReader reader = new BufferedReader(new FileReader(f2));
					
				try {
					
					while((Buffer = reader.readLine()) != null){
						ByteArrayInputStream bais = null;
						try {
							bais = new ByteArrayInputStream(Buffer.getBytes());
						}
						catch(OutOfMemoryError err) {
							Debug = " Memory Error";					
							Busy = false;
							return 4;
						}
						try {
							xmlpullparser.setInput(bais, "UTF-8");
						}
						catch( XmlPullParserException ex) {			
							Busy = false;
							return 6;								
						}				    
						int eventType = 0;
						try {
							eventType = xmlpullparser.getEventType();
						}
						catch (XmlPullParserException ex) {
							Log.e("Error:", "ParseXML Exception 0");
							eventType = 0;
						}	
								
					    while (eventType != XmlPullParser.END_DOCUMENT) {			    							    							    	
					    	// parseTag_Sel fills Sel_Points from the shared parser, so it relies
					    	// on the parser created just above.
					    	parseTag_Sel(eventType);					    							    	
							try {	eventType = xmlpullparser.next(); } 
							catch (XmlPullParserException e) {
								Log.e("Error:", "ParseXML Exception 1 " + e.getMessage());
								break;
							} 
							catch (IOException e) {
								Log.e("Error:", "ParseXML Exception 2");
							}
					    }
					}
				} catch (OutOfMemoryError error) {
					 Log.e("ERROR(1)", "memory");
					 Debug = " Memory Error";
					 Busy = false;
					 reader.close();
					 return 2;
			    }		
				reader.close();
			}				
			catch (Exception ex) {
				Log.e("ERROR", "???");
				Busy = false;
				return 3;						
			}
			Log.e("ReadData_Async", "ParseXML");		
			xmlpullparser = null;
		}		 
		//parse as array mode	
			 else {
				File f3 = new File(SelFile);
				if (f3.exists())
				{
					Busy = true;
					try {
					BufferedReader reader = new BufferedReader(new FileReader(f3));
							 
		        	boolean in_pt = false, in_view = false;
						
					String strPtTitle = "";  
					String strPtClass = "";  
					String strPtDesc  = "";  
					float  flPtLat    = 0.f;
					float  flPtLng    = 0.f;
		        	int pos = 0;        	 
		        	
				while ((Buffer = reader.readLine()) != null) {					
							bTake = true;
	 						if (Buffer.length() > 0) {
				        		 String[] item = Buffer.split(";", -1);
								 strPtTitle = "";
								 strPtClass = "";
								 strPtDesc  = "";
								 flPtLat    = 0.f;
								 flPtLng    = 0.f;
								 in_pt = false;
								 in_view = false;
								 // field number, escaped delimiters span several items
								 pos = 0;
								 for (int i = 0; i < item.length-1; i++)
								 {
									String method = item[i];
									switch (pos) {
									case 0:
										if(method.contains("pt")) {
										  if (method.contains("pt.")) {
											  strPtClass = method.replace("pt.", "");
										  }
										  in_pt = true;
										}
										else if (method.contains("view")) in_view = true;
									  break;
									case 1:
										if (in_pt) {
											strPtTitle = item[i];
											while(strPtTitle.endsWith("\\")) {
												strPtTitle = strPtTitle.substring(0, strPtTitle.length() -1) + ";" + item[i+1];
												i = i + 1;
											}									
										}						
									  break;
									case 2:
										if (in_pt) if (method.length()>0)  flPtLat = Float.parseFloat(item[i]);
									  break;
									case 3:										
										if (in_pt) if (method.length()>0)  flPtLng = Float.parseFloat(item[i]);										
									  break;
									case 4:										
										if (in_pt) {											
											strPtDesc = item[i];
											while(strPtDesc.endsWith("\\")) {												
												strPtDesc = strPtDesc.substring(0, strPtDesc.length() -1) + ";" + item[i+1];
												i = i + 1;
											}											
										}						
									  break;									
									}
									pos++;
								 }
								 
								 if (in_pt) {

									 // Views starts empty so that the following view lines can be
									 // appended with +=.
									 PointEntry SPoint = new PointEntry("", "", "", 0.f, 0.f, 0.d, 0, "", "", "");
									 
									 SPoint.Title = strPtTitle;
									 SPoint.Lat = flPtLat;
									 SPoint.Lng = flPtLng;																		 
									 SPoint.Class = strPtClass;
									 SPoint.Description = strPtDesc;
									 Sel_Points.add(SPoint);
								 }
								 
								 // A view line before any point makes this lookup throw, and the
								 // read returns 3.
								 if (in_view) {
									PointEntry pe = Sel_Points.get(Sel_Points.size()-1);
									pe.Views += Buffer + "\n";
								 }
								}
	        			}
				reader.close();
							
					} catch (Exception Ex) {
						Log.e("ERROR", "???");
						Busy = false;
						return 3;
			    	} catch(OutOfMemoryError Ex1) {		
							Log.e("ERROR(1)", "memory");
							Debug = " Memory Error";
							Busy = false;
							return 2;
					}		
				}
			}
		
		Busy = false;
		return 0;
	}  	
	
	/**
	 * Replaces line feeds with spaces so that a title or description cannot break the
	 * one-line-per-point file format.
	 */
	private static String RemoveNL(String title) {
		if (title.length()>0) {
			title = title.replace("\n"," ");
		}
		return title;
	}
	
	public static void RemoveUnusedRecords() {
		for (String record: newRecords) {
			 File rec = new File(record);
			 if (rec.exists()) {
				try {
					rec.delete();
				} catch (Exception Ex) {}
				 				
			 }
		 }
		newRecords.clear();	
	}	
	
	/**
	 * Removes view VIX of point ix from all three lists. VIX is an int, so the Integer list uses
	 * the remove-by-position overload. Dirty is set even when the removal fails, and the result is
	 * always 0.
	 */
	public Integer RemoveView(int ix, int VIX) {
		
		Integer ret = 0;
				 try {		
					Dirty = true;
					arrayOfViewNames.get(ix).remove(VIX);
					arrayOfViewValues.get(ix).remove(VIX);
					arrayOfViewRecords.get(ix).remove(VIX);		
				 }
				 catch (Exception ex) {
					 ret = 0;
				 }
				 
			 return ret;	 
	}
	
	/**
	 * Reverses point order in every list, then renumbers Point_Index to the new positions.
	 */
	public static void ReverseRoute() {
		 Collections.reverse(Point_Titles);
	     Collections.reverse(Point_Class);
	     Collections.reverse(Point_Desc);
	     Collections.reverse(Point_Media);
	     Collections.reverse(Point_Lat);
	     Collections.reverse(Point_Lng);
	     Collections.reverse(Point_Status);
	     Collections.reverse(Point_Enabled);
	     Collections.reverse(Point_Record);
	     Collections.reverse(arrayOfViewNames);
	     Collections.reverse(arrayOfViewValues);
	     Collections.reverse(arrayOfViewRecords);
	     
	     XmlPullParsing.UpdateIndex();
	     Dirty = true;
	}
	
	/**
	 * Moves route folder NewName between the two data folders. Target 0 moves it from _database to
	 * _route, and Target 1 from _route to _database. Any other value makes source and destination
	 * the same _database path, which is reported as already existing. Returns false after a toast
	 * when the destination exists or the rename fails.
	 */
	public static Boolean SaveAs(String NewName, int Target) {
		String SName = "/DotWalker/_database/";
		 if (Target == 1) SName = "/DotWalker/_route/";
		 String OName = Common.getDwData() + SName + NewName;
		 
		 if (Target == 0) SName = "/DotWalker/_route/";
		 else SName = "/DotWalker/_database/";
		 
		 String CName = Common.getDwData() + SName + NewName;
		 File OName1 = new File(OName);
		 File CName1 = new File(CName);
		 
		 if (CName1.exists()) {
			 Common.toastMessage(Common.GetAppString(R.string.saveas_dataexists).replace("%1", NewName));
			 return false;
		 }
		 else
		 if (OName1.renameTo(CName1) == false) {
			 Common.toastMessage("Error");
			 return false;
		 }
		 else return true;
	}	
	
	/**
	 * Writes the open route to DataFile with ".xml" replaced by ".dat", so a route loaded from
	 * route.xml is saved as route.dat next to it and read from there afterwards. The file is
	 * overwritten, not appended. Dirty is cleared before writing, so a failed write still leaves
	 * it false.
	 */
	static void SaveData_Async() throws Exception
	{			
		Log.e("DW", "SaveData_Async file: " + DataFile);
		Dirty = false;
		File SFile = new File(DataFile);
				
		String OutputFileName = DataFile;
		OutputFileName = OutputFileName.replace(".xml", ".dat");
		
		// Folder of the output file with its trailing slash, for example
		// ".../_route/Walk/route.dat" becomes ".../_route/Walk/".
		String recPath = OutputFileName.replace("route.dat", "");
		
		SFile = new File(OutputFileName);
		
		int Cnt = 0;
		
		if (SFile.exists() == false) {			
			try { SFile.createNewFile(); } catch (IOException e1) { 
				Log.e("SaveData_Async","Err on create");
			}			
		}
		
		if (SFile.exists())
		{		
			try 
			{	
				FileOutputStream fOut = new FileOutputStream(SFile);				
			    OutputStreamWriter out = new OutputStreamWriter(fOut);		
			
			    Cnt = Point_Titles.size();
		    	  
		        for(int i = 0; i < Cnt; i++){
		         String WriteBuff = "";
		         if (Point_Class.get(i).length() > 0) WriteBuff += "pt." + Point_Class.get(i);         
		         else WriteBuff += "pt";
		         WriteBuff = WriteBuff + ";";
	        	  // A point line looks like "pt.residence;Home;50.1;14.4;Front\;door;;rec1;",
	        	  // where title and description are escaped but media and record are not.
	        	  WriteBuff = WriteBuff + StringToDataField(Point_Titles.get(i)) + ";";
	        	  WriteBuff = WriteBuff + Point_Lat.get(i).toString() + ";";
		          WriteBuff = WriteBuff + Point_Lng.get(i).toString() + ";";
		          if (Point_Desc.get(i).length()>0) WriteBuff = WriteBuff + StringToDataField(Point_Desc.get(i).toString());
		          WriteBuff = WriteBuff + ";"; 
		          if (Point_Media.get(i).length()>0) WriteBuff = WriteBuff + Point_Media.get(i).toString();
		          WriteBuff = WriteBuff + ";"; 
		          if (Point_Record.get(i).length()>0) {
		        	  WriteBuff = WriteBuff + Point_Record.get(i).toString();
		        	  
		        	  String NewRecName = Point_Record.get(i).toString() + ".3gp";		        	    		  
		        	  String RecFileName = recPath + NewRecName;
		        	  
		        	  File RecFile = new File(RecFileName);
		        	  
		        	  Log.e("Audio", recPath + NewRecName);
		        	  // move a new recording from the audio folder next to the route
		        	  if (RecFile.exists() == false) {
		        	    String sourcePath = Common.getDwData() + "/DotWalker" + "/_audiorecord";
		          	    File sourceF = new File(sourcePath + "/" + NewRecName);
		          	    if (sourceF.exists()){
		  	            try {
		          		  sourceF.renameTo(RecFile);
		  	            } catch (Exception ex) {}
		          	     }	
		        	  
		          }		        
		          }
		          WriteBuff = WriteBuff + ";"; 
		          
		          if (WriteBuff.length()>0) out.append(WriteBuff + "\n");
		          
		        	int viewCnt;

		            try {
						viewCnt = arrayOfViewNames.get(i).size();
					} catch (Exception Ex) {
						viewCnt = 0;
					}        	

		        for (int v = 0; v < viewCnt; v++) {
		        	String n = "";
		        	Integer val = 0;
		        	String r = "";
		        	
		    		try {
						n = StringToDataField(arrayOfViewNames.get(i).get(v));
						val = arrayOfViewValues.get(i).get(v);
						r = arrayOfViewRecords.get(i).get(v);
					} catch (Exception Ex) {
					}            

					if (n.length()>0) {
						// View line format is "view;name;value;record;", the same format CopyTo
						// writes and ReadData_Async reads.
						WriteBuff = "view;" + n + ";" + val + ";" + r + ";";
						out.append(WriteBuff + "\n");
					}
				}	    
		        }
			    out.close();
			    fOut.close();
			} 
			catch (IOException e) 
			{
				Log.e("SaveData_Async","File.ex writing to file");
			}
		}		
	}
	
	/**
	 * Overwrites a point's fields without an index check and leaves its class, status and views
	 * unchanged.
	 */
	public static void SavePoint(int index, String Title, String Desc, float Lat, float Lng, String Record, String Data) {
		Dirty = true;
		Point_Titles.set(index, RemoveNL(Title));
		Point_Desc.set(index, RemoveNL(Desc));
		Point_Media.set(index,Data);
		Point_Lat.set(index,Lat);
		Point_Lng.set(index,Lng);
		Point_Record.set(index,Record);
	}
	
	/**
	 * Searches route.dat in every folder under _map_tiles whose name starts with "_" and refills
	 * POI_Points with the matches. Each match stores the folder name as Data and its 0-based point
	 * number in that file as Index. With both search strings empty nothing matches. A missing
	 * _map_tiles folder returns 0, and a file error returns 3.
	 */
	static int Seek_Async() {
		String Buffer = "";
	
		String StoreDir = Common.getDwData() + "/DotWalker" + "/_map_tiles";
		
		POI_Points.clear();
		
		boolean SeekDescFlag = false;
		
		if (SeekDesc.length() > 0) {
			SeekDescFlag = true;
			SeekDesc = SeekDesc.toLowerCase();
		}
		
		boolean SeekTitleFlag = false;
		
		if (SeekTitle.length() > 0) {
			SeekTitleFlag = true;
			SeekTitle = SeekTitle.toLowerCase();					
		}
		
		File path = new File(StoreDir);
		
		File[] list = path.listFiles();
		
		if (list == null) return 0;
		
		for(File f:list) {
		  if (f.isDirectory()) {
			 String FolderName = f.getName();
			 
			 if (FolderName.startsWith("_")) {
				String tmpName = StoreDir  + "/" + FolderName + "/route.dat";
				 
				File f3 = new File(tmpName);
				//parse as array mode
				if (f3.exists())
				{
					Busy = true;
					try {
						BufferedReader reader = new BufferedReader(new FileReader(f3));
			        	        	 
						int pos = 0;
						int PointNum = 0;
						boolean HitTitle = false, HitDesc = false;
						
						String PointTitle = "";
						String PointDesc = "";
						String PointClass = "";
						String PointRecord = "";
						String PointLatStr = "";
						String PointLngStr = "";
						
						boolean InPoint = false;
						boolean InView = false;
						
						try {
						while ((Buffer = reader.readLine()) != null) {
								InPoint = false;
		 						if (Buffer.length() > 0) {
					        		 String[] item = Buffer.split(";", -1);
									 PointTitle = "";
									 PointDesc  = "";
									 PointClass = "";
									 PointRecord = "";
									 PointLatStr = "";
									 PointLngStr = "";
									 InView = false;
									 // field number, escaped delimiters span several items
									 pos = 0;
									 for (int i = 0; i < item.length-1; i++)
									 {
										String method = item[i];
										switch (pos) {
										case 0:
											
											 if(method.contains("pt")) {
												 bTake = false;									 										 
												  if (method.contains("pt.")) {
													  PointClass = method.replace("pt.", "");
												  }
												  InPoint = true;
												  // The hit flags are reset only on point lines, so
												  // the view lines that follow keep the last point's
												  // result and are attached to it only if that point
												  // matched.
												  HitTitle = false;
												  HitDesc = false;
												}
											 else if (method.contains("view")) {
											  InView = true;
											 }
											
										  break;
										case 1:
											if (InPoint) {
												PointTitle =item[i]; 												
												while(PointTitle.endsWith("\\")) {
													PointTitle = PointTitle.substring(0, PointTitle.length() -1) + ";" + item[i+1];
													i = i + 1;
												}
												
												if (SeekTitleFlag) {
													if (PointTitle.length() > 0) {
														if (PointTitle.toLowerCase().contains(SeekTitle)) {															
															bTake = true;
															HitTitle = true;
														}
													}
												}
											}
										  break;
										case 2:
											if (InPoint) {
												PointLatStr = item[i];
											}
											break;
										case 3:
											if (InPoint) {
												PointLngStr = item[i];
											}
											break;
										case 4:
											if (InPoint) {
												PointDesc = item[i];
												while(PointDesc.endsWith("\\")) {
													PointDesc = PointDesc.substring(0, PointDesc.length() -1) + ";" + item[i+1];
													i = i + 1;
												}											 
												
												if (SeekDescFlag) {
													if (PointDesc.length() > 0) {
														if (PointDesc.toLowerCase().contains(SeekDesc)) {
															bTake = true;
															HitDesc = true;
														}
													}
												}
											}
											break;
										case 6:
											if (InPoint) PointRecord = item[i];
											break;									
										}
										pos++;
									 }																		 
									 
									 // With both strings set, the title and the description must
									 // both match. With only one set, that field alone decides.
									 // For example, SeekTitle "park" with no SeekDesc takes
									 // "Central Park".
									 if ((HitTitle && SeekTitleFlag && HitDesc && SeekDescFlag)
											 || (HitTitle && SeekTitleFlag && !SeekDescFlag)
											 || (HitDesc && SeekDescFlag && !SeekTitleFlag)) {
										 if (InPoint) {
											// Point lines must carry numeric coordinates; an empty
											// one throws and the search returns 3.
											AddPointEntry(PointTitle, PointDesc, PointClass, Float.parseFloat(PointLatStr), Float.parseFloat(PointLngStr), 0d, PointNum, FolderName, "", PointRecord);
										 }
									 
										 if (InView) {
											PointEntry pe = POI_Points.get(POI_Points.size()-1);
											pe.Views += Buffer + "\n";
										 }
									 }
									 
									}
									
									// Counts every point line, matched or not, so Index gives the
									// point's position in its source file.
									if (InPoint) PointNum++;
									
					}
						} catch(OutOfMemoryError Ex1) {		
							Log.e("ERROR(1)", "memory");
							Debug = " Memory Error";
							Busy = false;
							reader.close();
							return 2;
						}
						reader.close();
									
					} catch (Exception Ex) {
						Log.e("ERROR", "???");
						Busy = false;
						return 3;
					}		
				}
			}				 				 							 
		  }
		}	
	return 0;
  }

	/**
	 * Searches the route.dat of each _database folder named in Common.PoiDatabases. It keeps
	 * points within Common.PoiDatabase_Rad of the search centre and, when a keyword is set, only
	 * those whose title or description contains it. POI_Points is not cleared first, so matches
	 * are added to existing entries. Setting bInterrupt stops the search between folders.
	 */
	static int Seek_Async_Database() {
		String Buffer = "";
	
		String StoreDir = Common.getDwData() + "/DotWalker/_database";
		
		String KeyWord = "";
		boolean SeekTitleFlag = false;
		
		if (Common.PoiDatabase_KeyWord.length() > 0) {
			SeekTitleFlag = true;
			KeyWord = Common.PoiDatabase_KeyWord.toLowerCase();					
		}
		
		File path = new File(StoreDir);
		
		File[] list = path.listFiles();
		
		if (list == null) return 0;
		
		for(File f:list) {
		  if (!bInterrupt) {		  
		  if (f.isDirectory()) {
			 String FolderName = f.getName();
			 
			 if (Common.PoiDatabases.contains(FolderName)) {
				String tmpName = StoreDir  + "/" + FolderName + "/route.dat";
				File f3 = new File(tmpName);
				//parse as array mode
				
				if (f3.exists() && !bInterrupt)
				{
					Busy = true;
					try {
						BufferedReader reader = new BufferedReader(new FileReader(f3));
						
						if (bInterrupt) break;
			        	        	 
						int pos = 0;
						int PointNum = 0;
						
						String PointTitle = "";
						String PointDesc = "";
						String PointClass = "";
						String PointRecord = "";
						String PointLatStr = "";
						String PointLngStr = "";
						
						boolean InPoint = false;
						boolean InView = false;
						
						try {
						while ((Buffer = reader.readLine()) != null) {
								InPoint = false;
		 						if (Buffer.length() > 0) {
					        		 String[] item = Buffer.split(";", -1);
									 PointTitle = "";
									 PointDesc  = "";
									 PointClass = "";
									 PointRecord = "";
									 PointLatStr = "";
									 PointLngStr = "";
									 InView = false;
									 // field number, escaped delimiters span several items
									 pos = 0;
									 for (int i = 0; i < item.length-1; i++)
									 {
										String method = item[i];
										switch (pos) {
										case 0:
											
											 if(method.contains("pt")) {
												  bTake = !SeekTitleFlag;
												  if (method.contains("pt.")) {
													  PointClass = method.replace("pt.", "");
												  }
												  InPoint = true;
												}
											 else if (method.contains("view")) {
											  InView = true;
											 }
											
										  break;
										case 1:
											if (InPoint) {
												PointTitle =item[i]; 												
												while(PointTitle.endsWith("\\")) {
													PointTitle = PointTitle.substring(0, PointTitle.length() -1) + ";" + item[i+1];
													i = i + 1;
												}
											}
										  break;
										case 2:
											if (InPoint) {
												PointLatStr = item[i];
											}
											break;
										case 3:
											if (InPoint) {
												PointLngStr = item[i];
											}
											break;
										case 4:
											if (InPoint) {
												PointDesc = item[i];
												while(PointDesc.endsWith("\\")) {
													PointDesc = PointDesc.substring(0, PointDesc.length() -1) + ";" + item[i+1];
													i = i + 1;
												}											 
											}
											break;
										case 6:
											if (InPoint) PointRecord = item[i];
											break;									
										}
										pos++;
									 }
									 
									  if (InPoint) {
										// take points within the search radius, matching the keyword if one is given
										bTake = Common.Distance(Double.parseDouble(PointLatStr), Double.parseDouble(PointLngStr), Common.PoiDatabase_Lat, Common.PoiDatabase_Lng) * 1000 <= Common.PoiDatabase_Rad; 										

										 if (bTake && SeekTitleFlag) {
											bTake = PointTitle.toLowerCase().contains(KeyWord) || PointDesc.toLowerCase().contains(KeyWord);
										 }
									  }
									 
									 // On view lines bTake still holds the last point's decision,
									 // so a point's views are kept exactly when the point was.
									 if (bTake){
										 if (InPoint) {
											AddPointEntry(PointTitle, PointDesc, PointClass, Float.parseFloat(PointLatStr), Float.parseFloat(PointLngStr), 0d, PointNum, FolderName, "", PointRecord);
										 }
										 if (InView) {
											PointEntry pe = POI_Points.get(POI_Points.size()-1);
											pe.Views += Buffer + "\n";
										 }
									 }
									 
									}
									
									// Counts every point line, so Index is the point's position in
									// its file.
									if (InPoint) PointNum++;
									
					}
						} catch(OutOfMemoryError Ex1) {		
							Log.e("DW.ERROR(DatabaseSeek)", "memory");
							Debug = " Memory Error";
							Busy = false;
							reader.close();
							return 2;
						}
						reader.close();
									
					} catch (Exception Ex) {
						Log.e("DW.ERROR", Ex.getMessage());
						Busy = false;
						return 3;
					}		
				}
			}				 				 							 
		  }
		}
		}	
		Busy = false;
	return 0;
  }	
	
	/**
	 * Setters ignore indexes at or past PointsSize; a negative index throws.
	 */
	public static void SetEnabled(int index, int value){
		if (index < PointsSize) {
			Point_Enabled.set(index, value);
		}
		
	}
	
	public static void SetIndex(int index, int value){
		
		if (index < PointsSize) {
			Point_Index.set(index, value);
		}		
	}
	
	/**
	 * Dirty is set even when the index is out of range. The text is not passed through RemoveNL,
	 * unlike SavePoint.
	 */
	public static void SetPointDesc(int index, String value){
		Dirty = true;
		if (index < PointsSize) {
			Point_Desc.set(index, value);
		}
	}
	
	/**
	 * Clearing a record deletes the old recording file. Replacing it with another name keeps the
	 * old file on disk.
	 */
	public static void SetRecord(int index, String value){

		if (index < PointsSize) {
			Dirty = true;
			
			String Record = Point_Record.get(index);
			if (Record.length()>0) {
				if (value.length()==0) {
					DeleteRecord(Record);
				}
			}		
			Point_Record.set(index, value);
		}
	}
	
	public static void SetStatus(int index, int status){
		if (index < PointsSize) {
			Point_Status.set(index, status);
		}
		
	}
	
	/**
	 * No index check; an out-of-range ix or VIX throws to the caller.
	 */
	public static void SetViewName(int ix, int VIX, String value) {
		Dirty = true;
		arrayOfViewNames.get(ix).set(VIX, value);
	}
	
	/**
	 * Returns the point's view-record count after the change, or 0 if the indexes are out of
	 * range.
	 */
	public static Integer SetViewRecord(int ix, int VIX, String value) {
		Dirty = true;
		Integer ret = 0;
		try {
			arrayOfViewRecords.get(ix).set(VIX, value);
			ret = arrayOfViewRecords.get(ix).size();
		}
		catch (Exception ex) {
		}
		return ret;
	}
	
	/**
	 * Sorts search results by ascending Distance. The searches here add entries with Distance 0,
	 * so callers have to set distances first for the order to mean anything.
	 */
	public static void SortPointEntries() {
		try {
			Collections.sort(POI_Points, new DistComparator());
		}
		catch (Exception ex) {
			Log.e("DW", "Err " + ex.getMessage());
		}
	}
	
	/**
	 * Escapes each semicolon with a backslash, turning "a;b" into "a\;b" so the readers can rejoin
	 * the split parts. A null argument throws.
	 */
	static String StringToDataField(String Str1) {
		String ret = Str1;
		if (ret.contains(";")) ret = ret.replace(";", DelimPrefix + ";");
		
		return ret;
	}
	
	/**
	 * Point_Index must be at least as long as the title list, or the set call throws.
	 */
	private static void UpdateIndex(){
		for (int i = 0; i < Point_Titles.size(); i++) Point_Index.set(i, i);
	}

	/**
	 * Recomputes which points are shown, but only for a database that has classes or when map
	 * tiles are on; otherwise the enabled flags are left as they are. A point is shown when any of
	 * its space-separated class words is contained in Settings.MapClass. For example, class "shop
	 * food" is shown when MapClass contains "food". A classless point is shown only when MapClass
	 * contains "*".
	 */
	static void UpdateLayers() {
		Busy = true;

		Log.e("DW", "UpdateLayers.ContainsClass: " + ContainsClass);
		if ((ContainsClass && IsDatabase) || (Settings.MapTiles)) {
			Settings.SetAppMapClass();
	
			boolean bShowAll = Settings.MapClass.contains("*");				 
			WatchedPointsSize = 0;
			for (int i = 0; i < Point_Titles.size(); i++) {
				String Class = Point_Class.get(i).toString();
				boolean bShow = false;	
				if (Class.length()>0){
				  String[] item = Class.split(" ");
					 
				  for (int z = 0; z < item.length; z++){ 	  				
					  String method = item[z];
					  if (Settings.MapClass.contains(method)) bShow = true;
				  }
				}
				else bShow = bShowAll;
								
				if (bShow) {
					Point_Enabled.set(i, 2);	
					WatchedPointsSize++;
				}
				else Point_Enabled.set(i, 0);			
			}
		}
		
		Busy = false;
	}
	
	/**
	 * Appends one line to the log file when Settings.LogOn is true, creating the file first if
	 * needed. Write failures are ignored.
	 */
	public static void WriteLog(String str) {
		
		if (Settings.LogOn == false) return;
		
		String FName = Common.getDwData() + "/DotWalker/log.txt";
		File Log = new File(FName);
		
		if (!Log.exists()) {
			try {
				Log.createNewFile();
			} catch (IOException e) {
				str = "File.ex creating file.";
			}
		}
		
		if (Log.exists())
		{
		 try {				 
			 FileWriter fstream = new FileWriter(FName, true);
			 BufferedWriter out = new BufferedWriter(fstream);			 

			 out.write(str);
			 out.newLine();

			 out.close();
			 
		 } catch (IOException ex)  {
			
		 }

		}
	}	
	
		/**
		 * Copies src to dst in 1 KB chunks and overwrites dst. Both streams are closed in finally
		 * blocks even if the copy throws.
		 */
		public static void copyFile(File src, File dst) throws IOException {
			InputStream in = new FileInputStream(src);
			
			try {
	       		OutputStream out = new FileOutputStream(dst);	       		
	       		
	       		try {	       			
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }	       		
	       		}
	       		finally {
	       			out.close();
	       		}
			} 
			finally {
				in.close();
			}
	}	

	/**
	 * Deletes everything inside dir, depth first, but keeps dir itself.
	 */
	public static void del_migrateData(File dir)throws IOException{
		File[] list = dir.listFiles();
		for (int i=0; i<list.length; i++){
			if(list[i].isFile()){
				list[i].delete();
			}else if(list[i].isDirectory()){
				del_migrateData(list[i]);
				list[i].delete();
			}
		}
	}
	
	/**
	 * Runs only when strPath has no _route folder yet. It creates _route and moves every folder
	 * not starting with "_" into it file by file (copy, then delete), and moves data.set along
	 * with them.
	 */
	public static void fix_routes_path(String strPath)throws IOException{
			
    	File bdir = new File(strPath);
    	File mRoute = new File(strPath + "/_route");
    	
		if(!mRoute.exists()) {
			mRoute.mkdir();
		
			File[] routes = bdir.listFiles();
			
			File CpyFrom, CpyTo;
			
			for(int i=0; i<routes.length; i++){

				if(routes[i].isDirectory() && !routes[i].getName().substring(0, 1).equals("_")){		
					Log.e("DW",routes[i].getName());
					   File dir = new File(strPath + "/_route/" + routes[i].getName());
					   if (!dir.exists()) dir.mkdir();
					   File[] mFiles = new File(routes[i].getAbsolutePath()).listFiles();
					   
					   for (int j=0; j<mFiles.length; j++){
						   
						   CpyTo = new File(strPath + "/_route/" + routes[i].getName()  + "/" + mFiles[j].getName());
						   copyFile(mFiles[j],CpyTo);
						   mFiles[j].delete();					   
					   }
					   routes[i].delete();
				} 
			}
			
			CpyFrom = new File(strPath + "/" + "data.set");	
			
			if (CpyFrom.exists()){
				CpyTo = new File(strPath + "/_route" + "/" + "data.set");	
				copyFile(CpyFrom,CpyTo);
				CpyFrom.delete();			
			}
		}
	}	
	
	/**
	 * Copies the tree under strPath to toPath, keeping relative paths. folder is the number of
	 * leading characters cut from each absolute path. With strPath "/sd/old" and folder 7, the
	 * file "/sd/old/r/route.dat" is copied to toPath + "/r/route.dat". Recursion passes the same
	 * folder value so nested paths stay relative to the original root.
	 */
	public static void migrateData(String toPath, String strPath, int folder)throws IOException{
		File[] dwBackdir_files = new File(strPath).listFiles();
		File CpyTo;
		
		for(int i=0; i<dwBackdir_files.length; i++){
			if(dwBackdir_files[i].isFile()){
				String fileName = dwBackdir_files[i].getAbsolutePath().substring(folder);
				CpyTo = new File(toPath + fileName);
				copyFile(dwBackdir_files[i],CpyTo);	
			}else if(dwBackdir_files[i].isDirectory()){
				String routeName = dwBackdir_files[i].getAbsolutePath().substring(folder);
				File dir = new File(toPath + routeName);
				if(!dir.exists()) dir.mkdir();
				migrateData(toPath,dwBackdir_files[i].getAbsolutePath(),folder);
			}
		}
	}
		
	/**
	 * Handles one XML event for ReadData_Async. A Point start tag appends placeholders to every
	 * per-point list except the titles, with the class taken from the first attribute. Text events
	 * then fill the last point according to CurrentTagName. The default view lists are fresh for
	 * each call and are stored only when a Point tag opens.
	 */
	static void parseTag(int eventType){
	    Debug = "";
	    ArrayList<String> DefaultViewNames = new ArrayList<String>();
		ArrayList<Integer> DefaultViewValues = new ArrayList<Integer>();
		ArrayList<String> DefaultViewRecords = new ArrayList<String>();
	    
		if (eventType == XmlPullParser.START_TAG) {
	    	CurrentTagName = xmlpullparser.getName().toString();
		    
		    if (CurrentTagName.equals(STR_POINT)) {
		    	bTake = true;	
		    	
		    	String Class = "";
		    	if (xmlpullparser.getAttributeCount() > 0) Class = xmlpullparser.getAttributeValue(0).toString();
		    	
		    	if (Class.length() > 0) {
		    		ContainsClass = true;	
		    		Debug = Class;		    		
		    	}
		    	
		    	Point_Index.add(PointsSize);
		    	Point_Lat.add((float)0);
		    	Point_Lng.add((float)0);
		    	Point_Record.add("");
		    	Point_Desc.add("");
		    	Point_Media.add("");
		    	Point_Status.add(0);
		    	Point_Class.add(Class);
		    	Point_Enabled.add(2);
		    	WatchedPointsSize++;
		    	PointsSize++;

		    	arrayOfViewNames.add(DefaultViewNames);
		    	arrayOfViewValues.add(DefaultViewValues);
		    	arrayOfViewRecords.add(DefaultViewRecords);
		    }		    
	    }
	    else 
		if (eventType == XmlPullParser.TEXT) {
		    		String CurrentText = xmlpullparser.getText();
		    		
		    		if (CurrentTagName.equals(STR_LAT)) {
		    			// Lat, Lng, Record, Desc and Media text overwrite the placeholder of the
		    			// most recent point; text that is not a number in a Lat or Lng element
		    			// throws NumberFormatException.
		    			Point_Lat.set(Point_Lat.size()-1 , Float.parseFloat(CurrentText));		    			
		    		}
		    		else if (CurrentTagName.equals(STR_LNG)) 
			    		Point_Lng.set(Point_Lng.size()-1 , Float.parseFloat(CurrentText));
		    		else if (CurrentTagName.equals(STR_RECORD)) 
		    			Point_Record.set(Point_Record.size()-1 , CurrentText);
		    		else if (CurrentTagName.equals(STR_TITLE)) {  
		    			// Titles are appended, not set, so Point_Titles only keeps pace with the
		    			// other lists when each Point has exactly one Title.
		    			Point_Titles.add(CurrentText);		    			
		    		}
		    		else if (CurrentTagName.equals(STR_DESC))
			    		Point_Desc.set(Point_Desc.size()-1 , CurrentText);
		    		else if (CurrentTagName.equals(STR_MEDIA))
			    		Point_Media.set(Point_Media.size()-1 , CurrentText);
		    		else if (CurrentTagName.equals(STR_NAME)) {
			    		// Each view name also adds an empty record, which a later ViewRecord
			    		// element replaces, keeping names and records the same length.
			    		arrayOfViewNames.get(arrayOfViewNames.size()-1).add(CurrentText);
			    		arrayOfViewRecords.get(arrayOfViewRecords.size()-1).add("");
			    		ViewCnt++;			    		
			    		ViewName= CurrentText;
		    		}
		    		else if (CurrentTagName.equals(STR_VALUE))
		    			arrayOfViewValues.get(arrayOfViewValues.size()-1).add(Integer.parseInt(CurrentText));
		    		else if (CurrentTagName.equals(STR_VIEWRECORD)) {
					  int v = arrayOfViewRecords.get(arrayOfViewRecords.size()-1).size();		
					  if (v == 0) arrayOfViewRecords.get(arrayOfViewRecords.size()-1).add(CurrentText);

					  else {
						arrayOfViewRecords.get(arrayOfViewRecords.size()-1).set(v-1 , CurrentText);						
				  }
				}		  		
	    }

}
	
	 /**
	  * Appends one view to point ix. If ix is out of range nothing is added and the exception is
	  * swallowed. Dirty is set either way, and the result is always 0.
	  */
	 public Integer AddView(int ix, String vName, int vValue, String vRecord) {
		 
		 Dirty = true;
		 try {
		  arrayOfViewNames.get(ix).add(vName);
		  arrayOfViewValues.get(ix).add(vValue);
		  arrayOfViewRecords.get(ix).add(vRecord);
		 }
		 catch (Exception ex) {
		 }		 
		 
		return 0;	
	 }
		
	 /**
	  * Index guard as in the other setters; the title is stored without RemoveNL.
	  */
	 public void SetPointTitle(int index, String value) {
			Dirty = true;
			if (index < PointsSize) Point_Titles.set(index, value);
	  }
	 
	 /**
	  * Handles one XML event for ReadSelData_Async. A Point start tag adds an empty entry to
	  * Sel_Points, and Lat, Lng and Title text set those fields on the last entry; other tags are
	  * ignored. Text before any Point tag makes the last-entry lookup throw.
	  */
	 static void parseTag_Sel(int eventType){
			if (eventType == XmlPullParser.START_TAG) {
		    	CurrentTagName = xmlpullparser.getName().toString();
			    
			    if (CurrentTagName.equals(STR_POINT)) {
		    	PointEntry SPoint = new PointEntry("", "", "", 0.f, 0.f, 0.d, 0, "", "", "");
		    	Sel_Points.add(SPoint);
		    }		    
	    }
	    else {
			if (eventType == XmlPullParser.TEXT) {
		    		String CurrentText = xmlpullparser.getText();
		    		
		    		if (CurrentTagName.equals(STR_LAT)) {
		    			PointEntry P = Sel_Points.get(Sel_Points.size()-1);
		    			P.Lat = Float.parseFloat(CurrentText);
		    			Sel_Points.set(Sel_Points.size()-1, P);
		    		}
		    		else if (CurrentTagName.equals(STR_LNG)) {
		    			PointEntry P = Sel_Points.get(Sel_Points.size()-1);
			    		P.Lng = Float.parseFloat(CurrentText);
		    			Sel_Points.set(Sel_Points.size()-1, P);
		    		}
		    		else if (CurrentTagName.equals(STR_TITLE)) {  
		    			PointEntry P = Sel_Points.get(Sel_Points.size()-1);
		    			P.Title = CurrentText;
		    			Sel_Points.set(Sel_Points.size()-1, P);		    			
		    		}		    		
		    }	    
	    }
}
}
