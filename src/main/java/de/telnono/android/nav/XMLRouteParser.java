/*
 * Turns route-directions XML into a list of route points and writes them to a route file. The
 * constructor clears the static point lists and drives an XmlPullParser over the text, passing
 * each event to parseTag. parseTag adds one point per top-level step and fills its title,
 * coordinates and description. It also appends transit details, and adds a destination point when
 * the route element closes. The point lists are static, so a later parse replaces an earlier one,
 * and CheckRouteDestination and SaveRouteData work on whatever the last constructed parser left
 * there.
 */
package de.telnono.android.nav;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import cz.telsaza.dotwalker.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Class for parsing and saving received routes.
 * Parse XML tags and content to DotWalker route format.
 */

public class XMLRouteParser {

	/**
	 * Static and set by each constructor; parseTag uses it to look up localized labels.
	 */
	private static Context AppContext;
	
	/**
	 * Parallel lists: index i of all five describes one point, so every add or set must keep their
	 * sizes equal.
	 */
	static List<String> Point_Titles = new ArrayList<>();
	static List<String> Point_Desc = new ArrayList<>();
	static List<String> Point_Lat = new ArrayList<>();
	static List<String> Point_Lng = new ArrayList<>();
	static List<String> Point_Class = new ArrayList<>();
	
	static String DataFile = "";
	static int PointsSize = 0;
	static String DataPath = "";
	static String CurrentRoute= "";
	static String ErrorMessage= "";
	
	/**
	 * Coordinates of the last start_location and end_location read. ThisLat/ThisLng are copied
	 * into a point when its html_instructions text arrives; EndLat/EndLng go to the destination
	 * point.
	 */
	String ThisLat = "";
	String ThisLng = "";
	String EndLat = "";
	String EndLng = "";
	String EndAddress = "";
	
	

	String STR_STEP = "step";
	String STR_LAT1 = "lat";
	String STR_LNG1 = "lng";
	String STR_TEXT = "text";
	String STR_HTML = "html_instructions";
	
	String STR_ROUTE = "Route";
	String STR_POINT = "Point";
	String STR_LAT = "Lat";
	String STR_LNG = "Lng";
	String STR_DESC = "Description";
	String STR_NAME = "Name";
	String STR_TITLE = "Title";
	String STR_VALUE = "Value";
	String STR_RECORD = "Record";
	String STR_VIEWRECORD = "ViewRecord";
	String STR_VIEW = "View";
	
	String START_LOCATION = "start_location";
	String END_LOCATION = "end_location";
	
	String TAG = "XmlPullParsing";
	
	protected XmlPullParser xmlpullparser;
     String output;
    /**
     * The names of the last three opened tags give TEXT events their context: for duration, value,
     * text, the text's PrevPrevTagName is "duration". CurrentTagName is cleared on every end tag,
     * so whitespace between tags is not taken as content.
     */
    String CurrentTagName = ""; 
    String ThisTagName = "";
    String PrevPrevTagName = "";
    String PrevTagName = "";
    
    /**
     * Transit texts collect while a transit_details element is read; they are appended to the
     * point and cleared when it closes.
     */
    String Transit_Line = "";
    String Transit_Headsign  = "";
    String Transit_Departure = "";
    String Transit_Arrival = "";
    
    String Transit_Departure_Time = "";
    String Transit_Arrival_Time = "";
    String Transit_Duration = "";
    String Transit_Distance = "";
    String Transit_Stops = "";
    String Transit_Vehicle = "";
    
    String TravelMode = "";
    
     /**
      * Nesting depth of step elements. Only a step opened at depth 0 creates a point, so nested
      * steps add to their parent's point.
      */
     int StepDepth = 0;
     
     //Latest data
     String c_lat = "";
     String c_lng = "";
     String c_name = "";
     String c_desc = "";
     
     /**
      * Arrival stop and time of the last transit leg. They are held until the next top-level step
      * that is not transit, then appended to its description.
      */
     String TransitDestDescription = "";
     
     Boolean isTransitNode = false;
     
	/** Add text to last point in array
	 * */
	private void AddToDesc(String d){
		// Needs at least one point. Appends with a ", " separator unless the description is still
		// empty.
		String s = Point_Desc.get(Point_Desc.size()-1);
		if (s.length() > 0) Point_Desc.set(Point_Desc.size()-1,  s + ", " + d);
		else Point_Desc.set(Point_Desc.size()-1, d);
	}
	
	private String AddToString(String S, String ToAdd){
		// Joins with ", " only when both parts are non-empty, so "" and "x" give "x".
		if (S.length() > 0 && ToAdd.length() > 0) return S + ", " + ToAdd;
		else return S + ToAdd;
	}
	
	/** Calculate angle of segment between points
	 * Based on formula: A= arc-cos (b2 + c2 - a2 / 2bc)
	 * */
	private double AngleAtSegment(double b, double c, double a){
		// Law of cosines, giving the angle opposite side a; sides 3, 4 and 5 give 90 degrees.
		return Math.toDegrees(Math.acos(((b * b + c * c - a * a) / (2 * b * c))));
	}
	
	/** Insert decimal point to coordinates when missing
	 * */
	private String NormalizeCoord(String s){
		// When the fourth character is '.' and the value lies beyond 180, so it is no coordinate,
		// the value is divided by 100, e.g. "501.23" becomes "5.0123".
		if (s.indexOf('.') == 3 && Math.abs(Double.valueOf(s)) > 180)s = Double.toString(Double.valueOf(s) / 100);
		return s;
	}
	
	private String StringToDataField(String s){
    	// Escapes each ";" as "\;" because ";" separates the fields in route.dat, so "A;B" becomes
    	// "A\;B".
    	if (s.contains(";"))s = s.replace(";", "\\;");
    	return s;
	}

	/** Compare total route arrival coordinates with POI coordinates
	 * If the POI lies beyond the route end, move the end point to it,
	 * otherwise add it as a new point or rename the end point
	 * */
	public void CheckRouteDestination(String Title, double lat, double lng){
		// Does nothing when the route has no points.
		int RouteSize = Point_Titles.size();
		if (RouteSize > 0){
			int EndPt = RouteSize - 1;
			double Distance = Common.Distance(lat, lng, Double.parseDouble(Point_Lat.get(EndPt)), Double.parseDouble(Point_Lng.get(EndPt)));
				boolean AddPoint = true;
				if (EndPt > 0){
					double dS1 = Common.Distance(Double.parseDouble(Point_Lat.get(EndPt-1)), Double.parseDouble(Point_Lng.get(EndPt-1)), Double.parseDouble(Point_Lat.get(EndPt)), Double.parseDouble(Point_Lng.get(EndPt)));
					double dS2 = Common.Distance(Double.parseDouble(Point_Lat.get(EndPt-1)), Double.parseDouble(Point_Lng.get(EndPt-1)), lat, lng);
					// The angle is taken at the POI, opposite the last segment dS1. On a straight
					// line with the previous point at 0, the end at 1 and the POI at 1.5: dS1=1,
					// dS2=1.5, Distance=0.5, and the cosine is (2.25+0.25-1)/1.5=1, angle 0, so
					// the end point moves to the POI. With the POI at 0.5 the cosine is -1 and the
					// angle 180, so the POI is added as a new point instead.
					double LastA = AngleAtSegment(dS2, Distance, dS1);
					Log.e("LastAngle", Double.toString(LastA));
					if (Distance < dS2 && LastA < 90){
						Point_Lat.set(EndPt, Double.toString(lat));
						Point_Lng.set(EndPt, Double.toString(lng));
						Point_Titles.set(EndPt, Title);
						Point_Desc.set(EndPt, "");
						Point_Class.set(EndPt, "");
						AddPoint = false;
					}
				}
				// A Distance of 0.01 or less, in Common.Distance's units, counts as the same
				// place, so only the end point's title is replaced. The else branch also runs
				// after the end point was moved.
				if (AddPoint && Distance > 0.01){
					Log.e("LastD", Double.toString(Distance));
					Point_Titles.add(Title);
					Point_Desc.add("");
					Point_Class.add("");
					Point_Lat.add(Double.toString(lat));
					Point_Lng.add(Double.toString(lng));
				}else{
					Point_Titles.set(EndPt, Title);
				}
		}
	}
	
	/** Parse XML route directions
	 * */
	public XMLRouteParser(String XMLdata, String RouteName, Context con){
		
		AppContext = con;
		CurrentRoute = XMLdata;
		// Clearing the static lists here is what makes each parse start from an empty route.
		Point_Titles.clear();
		Point_Desc.clear();
		Point_Lat.clear();
		Point_Lng.clear();
		Point_Class.clear();


		// Creates the DotWalker data folder; a failure to create it is ignored.
		DataPath = Common.getDwData() + "/DotWalker";
		try{
	   		File namefile = new File(DataPath);
	   		namefile.mkdir();
	    	}
	   	   catch (Exception e){
	    	
	   	   }
		ByteArrayInputStream stream = new ByteArrayInputStream(XMLdata.getBytes());
		XmlPullParserFactory xmlFactoryObject = null;
		try {
			xmlFactoryObject = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			output += " e1";
		}
		xmlFactoryObject.setNamespaceAware(true);
		try {
			xmlpullparser = xmlFactoryObject.newPullParser();
		} catch (XmlPullParserException e) {
			output += " e2";
		}
		try {
			xmlpullparser.setInput(stream, "UTF-8");
		} catch (XmlPullParserException e) {
			output += " e3";
		}
        int eventType = 0;
		try {
			eventType = xmlpullparser.getEventType();
		} catch (XmlPullParserException e) {
			output += " e4";
		}

		// Each event, starting with START_DOCUMENT, is handed to parseTag before advancing. Setup
		// errors are only recorded as markers in output. A parse or IO error during the loop ends
		// it, keeping the points read so far.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			parseTag(eventType);
			try {
				eventType = xmlpullparser.next();
	
			} catch (XmlPullParserException e) {
				output += " ParserException";
				eventType = XmlPullParser.END_DOCUMENT;
			} catch (IOException e) {
				output += " e6";
				eventType = XmlPullParser.END_DOCUMENT;
			}

		}
		output += "--- done ---";
	  }
	
	/**
	 * Returns the log built while parsing: the lat, lng, text and instruction values read, plus
	 * any error markers.
	 */
	public String GetOutput(){
		return output;
	}
	
	public int GetSize(){
		return Point_Titles.size(); 
	}
	

    /**
     * Writes the points to DotWalker/_route/<RouteTitle>/route.dat under Common.getDwData(),
     * replacing an existing file. Folder creation errors are ignored, write errors are rethrown,
     * and the return value is always an empty string.
     */
    public String SaveRouteData(String RouteTitle) throws Exception {
    	
    	DataPath = Common.getDwData() + "/DotWalker";
    	DataPath += "/_route";
    	try{
    		File dir = new File(DataPath);
    		dir.mkdir();
    	}
    	   catch (Exception e){
     	   }
    	DataPath += "/" + RouteTitle + "/";
    	
    	try{
    		File dir = new File(DataPath);
    		dir.mkdir();
    	}
    	   catch (Exception e){
     	   }
    	
	    String Datafile = DataPath + "/route.dat";
	    	try{
	    		File namefile = new File(Datafile);
	    		if(!namefile.exists()){
		    		namefile.createNewFile();
		    	}
		    	if(namefile.exists()){
			    		FileOutputStream outStream = new FileOutputStream(namefile);
			    		OutputStreamWriter writer = new OutputStreamWriter(outStream);
			    		for (int ri = 0; ri < Point_Titles.size(); ri++) {
			    			String WriteLine = "";
			    			
			    			// Each line is "pt" or "pt.<class>", then the title, latitude and
			    			// longitude, and the description only when non-empty, each ended by
			    			// ";". A transit point titled "Bus" at 50.1, 14.4 gives
			    			// "pt.transport;Bus;50.1;14.4;" followed by its description.
			    			if (Point_Class.get(ri).length() > 0) WriteLine += "pt." + Point_Class.get(ri) + ";";
			    			else WriteLine += "pt;";
			    			
			    			WriteLine += StringToDataField(Point_Titles.get(ri)) + ";";
			    			WriteLine += Point_Lat.get(ri).toString() + ";";
			    			WriteLine += Point_Lng.get(ri).toString() + ";";
			    			if (Point_Desc.get(ri).length() > 0) WriteLine += StringToDataField(Point_Desc.get(ri)) + ";";
			    			if (WriteLine.length() > 0) {
			    				WriteLine += "\n";
			    				writer.append(WriteLine);
			    			}
			    		}
			    		writer.close();
			    		outStream.close();
		    		
		    	}
	    	}catch (Exception e){ throw e; }
		    	
        return "";

	}
	
	
	void parseTag(int ev) {
		 
		
		switch (ev) {
		case XmlPullParser.START_TAG:
			String xmlTag = xmlpullparser.getName().toString();
			CurrentTagName = xmlTag;
			PrevPrevTagName = PrevTagName;
			PrevTagName = ThisTagName;
			ThisTagName = xmlTag;
			// A top-level step starts a new point with all fields empty and resets the transit
			// flag. The depth counter is raised for nested steps too and lowered at their end.
			if(xmlTag.equals(STR_STEP)) {
				if (StepDepth == 0){
					Point_Titles.add("");
					Point_Desc.add("");
					Point_Lat.add("");
					Point_Lng.add("");
					Point_Class.add("");
					isTransitNode = false;
				}
				StepDepth++;
			}
			break;
		 
		case XmlPullParser.TEXT:
			String xmlText	= xmlpullparser.getText();
			if (CurrentTagName.equals(STR_LAT1)){
				// A lat or lng counts for a start or end location when that tag is the parent or
				// grandparent of the lat/lng tag.
				if (PrevTagName.equals(START_LOCATION) || PrevPrevTagName.equals(START_LOCATION)) ThisLat = xmlText;
				if (PrevTagName.equals(END_LOCATION) || PrevPrevTagName.equals(END_LOCATION)) EndLat = xmlText;
				output += " lat: " + xmlText;
			}else if (CurrentTagName.equals(STR_LNG1)){
				if (PrevTagName.equals(START_LOCATION) || PrevPrevTagName.equals(START_LOCATION)) ThisLng = xmlText;
				if (PrevTagName.equals(END_LOCATION) || PrevPrevTagName.equals(END_LOCATION)) EndLng = xmlText;
				output += " lng: " + xmlText;
			}else if (CurrentTagName.equals(STR_TEXT)){
				// Arrival and departure times come from transit details. Duration and distance are
				// overwritten by each matching text and appended later at step, transit or route
				// end.
				if (PrevPrevTagName.equals("arrival_time"))Transit_Arrival_Time = xmlText;
				if (PrevPrevTagName.equals("departure_time"))Transit_Departure_Time = xmlText;
				if (PrevPrevTagName.equals("duration"))Transit_Duration = AppContext.getString(R.string.Transit_Duration) + ": " +xmlText;
				if (PrevPrevTagName.equals("distance"))Transit_Distance = AppContext.getString(R.string.Transit_Distance) + ": " +xmlText;
				output += " tv: " + xmlText;
			}else if (CurrentTagName.equals(STR_HTML)){
				// Html.fromHtml strips the markup, newlines become spaces, and the result is
				// trimmed. It becomes the title of the current last point, which also takes the
				// last start_location read, so that location must come before the instructions in
				// the step. Nested steps write to the same point, so the last instructions read
				// win.
				String PointDesc = (Html.fromHtml(xmlText).toString()+" ").replace("\n", " ").trim();

					Point_Titles.set(Point_Titles.size()-1, PointDesc);
					output += " html: " + PointDesc;
					Point_Lat.set(Point_Lat.size()-1, NormalizeCoord(ThisLat));
			    	Point_Lng.set(Point_Lng.size()-1, NormalizeCoord(ThisLng));
			}else if (CurrentTagName.equals("name")){
				if (PrevTagName.equals("departure_stop"))Transit_Departure = AppContext.getString(R.string.Transit_Departure) + ": " +xmlText;
				if (PrevTagName.equals("arrival_stop"))Transit_Arrival = AppContext.getString(R.string.Transit_Arrival) + ": " +xmlText;  
				if (PrevTagName.equals("vehicle"))Transit_Vehicle = xmlText;
			}else if (CurrentTagName.equals("short_name")){
				if (PrevTagName.equals("line"))Transit_Line = AppContext.getString(R.string.Transit_Line) + ": " + xmlText;
			}else if (CurrentTagName.equals("num_stops")){
				Transit_Stops =  AppContext.getString(R.string.Transit_Stops) + ": " + xmlText;
			}else if (CurrentTagName.equals("headsign")){
				Transit_Headsign = AppContext.getString(R.string.Transit_Headsign) + ": " +xmlText;  
			}else if (CurrentTagName.equals("end_address")){
				EndAddress = xmlText;  
			}else if (CurrentTagName.equals("travel_mode")){
				TravelMode = xmlText;
			}else if (CurrentTagName.equals("error_message")){
				ErrorMessage = xmlText;
			}
			break;
		 
		case XmlPullParser.END_TAG:
			String endTag = "";
			try{
				endTag = xmlpullparser.getName().toString();
			}catch(Exception e){
			}
			
			// Only closing a top-level step (depth 1) finishes the point.
			if (endTag.equals(STR_STEP)){
				if (StepDepth == 1){
					if (Point_Titles.size() > 0){
						// A point with no instructions falls back to its description, then to its
						// 1-based number, so the third point becomes "3".
						if (Point_Titles.get(Point_Titles.size()-1).length() == 0){
							String PnDesc = Point_Desc.get(Point_Desc.size()-1);
							if (PnDesc.length() > 0)Point_Titles.set(Point_Titles.size()-1, PnDesc);
							else Point_Titles.set(Point_Titles.size()-1, Integer.toString(Point_Titles.size()));
						}
						// The previous transit leg's arrival is skipped on the transit step
						// itself, where isTransitNode is true. The next top-level step resets the
						// flag and so receives it.
						if (!isTransitNode && TransitDestDescription.length() >0){
							AddToDesc(TransitDestDescription);
							TransitDestDescription = "";
						}
					}
					// Outside TRANSIT mode the step's duration and distance are appended here and
					// cleared so they do not carry into the next step.
					if (!TravelMode.equals("TRANSIT")){
						AddToDesc(Transit_Duration);
						Transit_Duration = "";
						AddToDesc(Transit_Distance);
						Transit_Distance = "";
					}
				}
				StepDepth--;
			}
			if (endTag.equals("transit_details")){
				
				// Transit details replace the point's description. Vehicle, line, headsign,
				// departure stop and time, stop count, arrival stop and time, duration and
				// distance are then appended in that order, each only when present, and each is
				// cleared.
				Point_Desc.set(Point_Desc.size()-1, "");
				TransitDestDescription = "";
				if (Transit_Vehicle.length() > 0){
					AddToDesc(Transit_Vehicle);
					Transit_Vehicle = "";
				}
				if (Transit_Line.length() > 0){
					AddToDesc(Transit_Line);
					Transit_Line = "";
				}
				if (Transit_Headsign.length() > 0){
					AddToDesc(Transit_Headsign);
					Transit_Headsign = "";
				}
				if (Transit_Departure.length() > 0){
					AddToDesc(Transit_Departure);
					Transit_Departure = "";
				}
				if (Transit_Departure_Time.length() > 0){
					AddToDesc(Transit_Departure_Time);
					Transit_Departure_Time = "";
				}
				if (Transit_Stops.length() > 0){
					AddToDesc(Transit_Stops);
					Transit_Stops = "";
				}
				if (Transit_Arrival.length() > 0){
					AddToDesc(Transit_Arrival);
					// An arrival stop marks the point as a transit point: class "transport" is
					// written to route.dat, and the arrival text is kept for the next step.
					isTransitNode = true;
					Log.e("trnasit", "TRUE");
					TransitDestDescription = AddToString(TransitDestDescription, Transit_Arrival);
					Transit_Arrival = "";
					Point_Class.set(Point_Desc.size()-1, "transport");
				}
				if (Transit_Arrival_Time.length() > 0){
					AddToDesc(Transit_Arrival_Time);
					TransitDestDescription = AddToString(TransitDestDescription, Transit_Arrival_Time);
					Transit_Arrival_Time = "";
				}
				if (Transit_Duration.length() > 0){
					AddToDesc(Transit_Duration);
					Transit_Duration = "";
				}
				if (Transit_Distance.length() > 0){
					AddToDesc(Transit_Distance);
					Transit_Distance = "";
				}
			}
			if (endTag.equals("route")){
				// Closing the route adds one destination point at the last end_location read. Its
				// title is end_address or the localized destination label, and its description
				// gets the remaining duration and distance.
				if (EndAddress.length() == 0) EndAddress = AppContext.getString(R.string.route_Destination);
				Point_Titles.add(EndAddress);
				Point_Desc.add(AppContext.getString(R.string.route_Destination));
				AddToDesc(Transit_Duration);
				AddToDesc(Transit_Distance);
				Point_Lat.add(EndLat);
				Point_Lng.add(EndLng);
				Point_Class.add("");
			}
			CurrentTagName = "";
			break;
		}
	}
	
	}
