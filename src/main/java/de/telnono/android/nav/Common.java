/*
 * Shared static helpers and navigation state. Static fields hold the current position and heading,
 * the route name, request codes and the path settings that the other methods read and write.
 * Methods build request URLs for Google, Nominatim and Foursquare, turn bearings into clock hours,
 * 8-way sectors and spoken turn phrases, and format distances and times through plural resources.
 * SetContext must run first, because most methods read AppContext, AppRes or the vibrator v.
 * InitLocHist must run before BearingHist or GetLocHist read LocHist. GetAddress sends a
 * reverse-geocoding request through CloudService, and the shared listener parses the reply and
 * shows it in a dialog on ClientContext.
 */
package de.telnono.android.nav;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Common {

    public static final String NOTIFICATION = "de.telnono.android.nav.receiver";
    public static final String RESULT = "result";
    public static final String RESULT_MESSAGE = "message";
    public static final String RESULT_DIALOG_MESSAGE = "dialogmessage";

    /**
     * Appended as-is to the Google geocoding URLs, so it must keep its leading "&key=" separator.
     */
    public static final String ApiKey = "&key=" + "YOUR_GOOGLE_API_KEY";

    //client and server requests
    public static final int STATIC_LOCATION = 9001;
    /**
     * Request codes run consecutively from 9001 and stay below the 10001 dialog-result range.
     */
    public static final int GET_CALL = 9002;
    public static final int GET_WEB = 9003;
    public static final int FAVORITES = 9004;
    public static final int GETADDRESS = 9005;
    public static final int GOOGLEPOI = 9006;
    public static final int OSM_REQUEST = 9007;
    public static final int GOOGLEPOI_RET_WATCH = 9008;
    public static final int FOURSQUAREPOI = 9009;
    public static final int GET_PT_DETAILS = 9010;
    public static final int GET_GGMAP_DETAILS = 9011;
    public static final int GET_GGMAP_NAVIG = 9012;
    public static final int GET_GGMAP_POI = 9013;
    public static final int OSM_POI = 9014;
    public static final int OSM_DATABASE_POI = 9015;

    //dialog results
    public static final int RES_RENAME_REVERSE = 10001;

    /**
     * Both formats use the default locale's symbols, so nf_km may print a comma as the decimal
     * separator (2.5 becomes "2,5"). GetDistanceInfo depends on this when it picks a plural form.
     */
    private static final NumberFormat nf_km = new DecimalFormat("###.##");
    private static final NumberFormat nf_m = new DecimalFormat("###");
    /**
     * The previous address given to AddressDiff. It starts empty, so the first call returns the
     * whole line.
     */
    private static String sLastAddress = "";

    /**
     * Set by CreateNavigURL to the localized name of the chosen router.
     */
    static String sNavigDetails = "";
    /**
     * Current position and heading. GetHeading and ShowPeerLocation read them, and
     * ShowPeerLocation treats Lat == 0 as "no fix yet".
     */
    static double Lat = 0;
    static double Lng = 0;
    static float Bearing = 0;
    /**
     * GetHeading returns 0 while histLat is still 0. Nothing in this file assigns it.
     */
    static double histLat = 0;
    static double histLng = 0;

    static int Target = 0;
    static String RouteName = "";
    static String MapFileName_Download = "";
    static int ClientRequest = 0;
    static String ClientRequestMessage = "";
    static String FileNameToDelete = "";
    static String TurnToNextPoint = "";
    /**
     * The text before and after the hour in GetHeadingString, split out in SetContext.
     */
    private static String strDirection1 = "";
    private static String strDirection2 = "";
    /**
     * When positive, GetHeading uses it in place of Bearing.
     */
    static double staticBearing = 0;
    public static String AppVer = "";
    /**
     * Parallel arrays: index 1 pairs label "9-3" with 90 degrees, 2 pairs "10-2" with 60, and 3
     * pairs "11-1" with 30. NearViewLabel and IsInWedge use the same degree values.
     */
    public static String[] NearView = new String[] {"", "9-3", "10-2", "11-1"};
    public static int[] NearViewVal = new int[] {0, 90, 60, 30};

    public static int RouteType_Saved = -1;
    public static boolean RouteRecalc_AddDestinationPoint = false;
    public static int AppAsyncTask = 0;
    public static int APP_ASYNC_TASK_ADDRESS = 1;
    public static boolean IsTilesDownload = false;
    public static String MapServiceString = "";
    public static boolean UseOsmGeocoder = true;
	public static boolean bGoogleProxy = false;

    public static boolean bGoogleMapIntent = false;

    /**
     * When non-empty, getDwData uses it as the data root in place of external storage.
     */
    public static String dwDataString; 

    /**
     * Sent as the tsize and tinv query parameters by getCustomUrl and getHelpParams.
     */
    public static int tSize = 20;
    public static int tInv = 1;

    /**
     * Assigned in SetContext. Every Vibrate method dereferences it.
     */
    static Vibrator v; 

    public static Context AppContext; 
    private static Resources AppRes;
    /**
     * Set by GetAddress so the shared listener can show its result dialog in the requesting
     * screen.
     */
    public static Context ClientContext; 

    
    
    /**
     * The five most recent points, newest at index 0. Slots are null until InitLocHist or five
     * AddLoc calls fill them.
     */
    private static cPoint[] LocHist = new cPoint[5];

    /**
     * Relative to getDwData(). GetAudioPath creates it on demand.
     */
    public static final String AudioTempPath = "/DotWalker/_audiorecord";

    public static ArrayList<String> PoiDatabases = new ArrayList<String>();
    public static String PoiDatabase_KeyWord = "";
    public static Double PoiDatabase_Lat = 0d;
    public static Double PoiDatabase_Lng = 0d;
    public static int PoiDatabase_Rad = 0;

	/**
	 * Shifts every entry one slot toward index 4, dropping the oldest, then stores the new point
	 * at index 0. It copies references only, so it works even while slots are still null.
	 */
	public static void AddLoc(double aLat, double aLng) {
		LocHist[4] = LocHist[3]; 
		LocHist[3] = LocHist[2]; 
		LocHist[2] = LocHist[1]; 
		LocHist[1] = LocHist[0]; 
		LocHist[0] = new cPoint(aLat, aLng);
    }
     
	/**
	 * Returns the start of Line up to and including the last word that does not occur in the
	 * previous address. That address is then replaced by Line. A line equal to the previous one,
	 * or one whose words all occur in it, yields "".
	 */
	public static String AddressDiff(String Line) {
        String ReturnStr = "";

        if (!Line.equals(sLastAddress)) {
        	String[] Slovo;
        	String Words = "";
            int i = 0;

        	Slovo = Line.split(" ");
        	ReturnStr = "";
            // result ends with the last word not found in the previous address
            for(i = 0; i < Slovo.length; i++) {
            	Words = Words + Slovo[i] + " ";
                if (!sLastAddress.contains(Slovo[i])) ReturnStr = Words;
            }

            if (ReturnStr.length() > 0) {
            	if (ReturnStr.endsWith(",")) {
            		ReturnStr = ReturnStr.substring(0, ReturnStr.length() - 1);
                }
            	if (ReturnStr.endsWith(", ")) {
            		ReturnStr = ReturnStr.substring(0, ReturnStr.length() - 2);
                }
            }
        }

        sLastAddress = Line;
        return ReturnStr;
    }
	
	 /**
	  * Joins the two strings with ", " only when both are non-empty; otherwise it returns
	  * whichever is non-empty. For example, ("Brno", "") gives "Brno" and ("", "") gives "".
	  */
	 public static String AppendStringComma (String s, String add) {
		 String ReturnStr = "";
		 
		 if (s.length() > 0) {
			if (add.length() > 0) {
				ReturnStr = s + ", " + add;
			} else {
				ReturnStr = s;
			}
		} else {
			ReturnStr = add;
		}
		return ReturnStr;
	 }


    /**
     * Same joining rule as AppendStringComma, with a newline as the separator.
     */
    public static String AppendStringNL (String s, String add) {
    	String ReturnStr = "";
   	 
	    if (s.length() > 0) {
	    	if (add.length() > 0) {
	    		ReturnStr = s + "\n" + add;
	    	} else {
	    		ReturnStr = s;
	    	}
	    } else {
	    	ReturnStr = add;
	    }
	    return ReturnStr;
    }
    
    /**
     * Same joining rule with a single space. ParseGeocoderAddress passes the new value first so
     * that it lands in front.
     */
    public static String AppendStringSpace (String s, String add) {
    	String ReturnStr = "";
   	 
	    if (s.length() > 0) {
	    	if (add.length() > 0) {
	    		ReturnStr = s + " " + add;
	    	} else {
	    		ReturnStr = s;
	    	}
	    } else {
	    	ReturnStr = add;
	    }
	    return ReturnStr;
    }

    /**
     * Averages Location.bearingTo from each stored history point to location. A slot whose
     * latitude is exactly 0 counts as empty and is skipped. It reads every slot, so LocHist must
     * be initialized first.
     */
    public static float BearingHist(Location location) {
    	int i = 0;
    	int count = 0;
    	float aBearing = 0;
    	Location point1 = new Location("");

    	for (i = 0; i < 5; i++) {
    		if (LocHist[i].Lat != 0) {
    			point1.setLatitude(LocHist[i].Lat);
    		    point1.setLongitude(LocHist[i].Lng);
    			aBearing = aBearing + point1.bearingTo(location);
    			count++;
    		}
    	}
    	return (aBearing / count);
    }

    /**
     * Uses mkdir rather than mkdirs, so the data root must already exist. A failed creation is not
     * reported.
     */
    public static void CheckDataFolder() {
    	String Path = Common.getDwData() + "/DotWalker";
        File dirPath = new File(Path);

        if (!dirPath.exists()) {
        	dirPath.mkdir();
        }
    }
    
    /**
     * fsid is inserted unencoded directly after "v2/", so it supplies the rest of the endpoint
     * path.
     */
    public static String CreateFqDetailQuery(String fsid) {
    	String RetUrl = "";
    	RetUrl =
    			Settings.FoursquareURL + "v2/" + fsid
    			+ "?client_id=YOUR_FOURSQUARE_CLIENT_ID"
    			+ "&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET"
    			+ "&v=20180323";

        return RetUrl; 
    }

    /**
     * Forward geocoding through Google. The address is URL-encoded, and any exception leaves the
     * result as "".
     */
    public static String CreateGetAddressToLocUrl(String Address) {
        String RetUrl = "";
        try {
        	RetUrl = Settings.GoogleMapsURL + "maps/api/geocode/json?address=" + GetEncoded(Address) + ApiKey + "&sensor=true"; 
        } catch(Exception exception) {
        }
        return RetUrl;
    }

    /**
     * Forward geocoding through Nominatim, limited to one match with address details.
     */
    public static String CreateGetAddressToLocUrl_OSM(String Address) {
        String RetUrl = "";
        try {
        	RetUrl = Settings.NominatimURL + "search?q=" + GetEncoded(Address) + "&format=json&addressdetails=1&limit=1&polygon_svg=1"; 
        } catch(Exception exception) {
        }
        return RetUrl;
    }

    /**
     * Reverse-geocoding URL chosen by UseOsmGeocoder. For example, 49.19, 16.6 in OSM mode gives
     * "...reverse?format=jsonv2&lat=49.19&lon=16.6". ParseGeocoderAddress picks its parser by the
     * same flag, so the flag must not change between request and reply.
     */
    public static String CreateGetAddressURL(double aLat, double aLng) {
        String RetUrl = "";
        final String GetUrl_OSM = Settings.NominatimURL + "reverse?format=jsonv2&lat=";
        final String GetUrl_Google = Settings.GoogleMapsURL + "maps/api/geocode/json?latlng=";

        if (UseOsmGeocoder) {
            RetUrl = GetUrl_OSM + Double.toString(aLat) + "&lon=" + Double.toString(aLng);
        } else {
            RetUrl = GetUrl_Google + Double.toString(aLat) + "," + Double.toString(aLng) + ApiKey + "&sensor=true&language=" + AppContext.getString(R.string.app_lang);
        }

        return RetUrl;
    }
    
    /**
     * Builds a Google Directions XML URL. As side effects it sets sNavigDetails and RouteName,
     * which later code reads as the current route's label.
     */
    public static String CreateNavigURL (int Router, String FromStr, String ToStr, double FromLat, double FromLng, double ToLat, double ToLng, String ToAddress, String Title) {
        final String GetUrl = Settings.GoogleApisURL + "maps/api/directions/xml?";
        String RetUrl = "";
        String mode = "";

        String Lang = AppContext.getString(R.string.app_lang);


      // Routers 0 and 4 both walk. Any other value leaves mode empty, which sends "&mode=", and
      // leaves sNavigDetails unchanged.
      switch (Router) {
            case 0:
                sNavigDetails = AppContext.getString(R.string.router_walking);
                mode = "walking"; // default router
                break;
            case 1:
                sNavigDetails = AppContext.getString(R.string.router_driving);
                mode = "driving";
                break;
            case 2:
                sNavigDetails = AppContext.getString(R.string.router_transit);
                mode = "transit";
                break;
            case 3:
                 sNavigDetails = AppContext.getString(R.string.router_bicycling);
                 mode = "bicycling";
                 break;
            case 4:
                sNavigDetails = AppContext.getString(R.string.router_walking);
                mode = "walking";
                break;
            default:
                break;
        }

       // Without an origin text, the origin becomes the "lat,lng" string of the From coordinates.
       if (FromStr.length() == 0)  {
            FromStr = Double.toString(FromLat) + "," + Double.toString(FromLng);
        }
       // Destination order: a titled point without an address uses its coordinates; otherwise a
       // non-empty ToAddress replaces ToStr.
       if (Title.length() > 0 && ToAddress.length() == 0) ToStr = Double.toString(ToLat) + "," + Double.toString(ToLng);
       else if (ToAddress.length() > 0) ToStr = ToAddress;
      // As a last resort, uses the current target point from XmlPullParsing and takes over its
      // title. Its coordinates pass through float first, so they carry float precision.
      if (ToStr.length() == 0)  { 
            //probably selection point - use coordinates
            if (XmlPullParsing.CurrentTargetIndex > -1) { ToStr =  Double.toString(XmlPullParsing.GetLat(XmlPullParsing.CurrentTargetIndex).floatValue()) + "," +  Double.toString(XmlPullParsing.GetLng(XmlPullParsing.CurrentTargetIndex).floatValue());
            Title = XmlPullParsing.GetPointTitle(XmlPullParsing.CurrentTargetIndex); }
        }

        // simple transit support


        if ((FromStr.length() == 0) || (ToStr.length() == 0)) {
            return RetUrl;
        }
        RetUrl = GetUrl + "origin=" + GetEncoded(FromStr) + "&destination=" + GetEncoded(ToStr) + "&sensor=false&language=" +   Lang + "&mode=" + mode;

        // For transit it adds departure_time in Unix seconds. "1.1.1970" parses as local midnight.
        // In UTC+1 that gives -3600000 ms, so interval is now + 3600 s, and subtracting the raw
        // offset of 3600 s gives the current epoch second.
        if (mode.contentEquals("transit")) {
        	SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        	java.util.Date basicDate = null;
        	try {
        		basicDate = formatter.parse("1.1.1970");
        	} catch (ParseException e) {
        		
        	} catch (android.net.ParseException e) {
        		
        	}
        	if (basicDate != null) {
            	java.util.Date today = new java.util.Date();
            	long interval = ((today.getTime() - basicDate.getTime()) / 1000); // seconds
            	String epo = Integer.toString((int)interval - TimeZone.getDefault().getRawOffset() / 1000);
        		        		
        		RetUrl = RetUrl + "&departure_time=" + epo;
        	}

        }

        // The route name is the trimmed title when present, otherwise the destination text.
        // Slashes, backslashes, '*', '|' and '?' become spaces because they are path separators or
        // wildcards in file names.
        RouteName = ToStr;
        
        if (Title.length() > 0) RouteName = Title.trim();
        if (RouteName.contains("/")) RouteName = RouteName.replace("/", " ");
        if (RouteName.contains("\\")) RouteName = RouteName.replace("\\", " ");
        if (RouteName.contains("*")) RouteName = RouteName.replace("*", " ");
        if (RouteName.contains("|")) RouteName = RouteName.replace("|", " ");
        if (RouteName.contains("?")) RouteName = RouteName.replace("?", " ");
        return RetUrl;
    }

    /**
     * Spherical law of cosines. The central angle in degrees is multiplied by 60 nautical miles,
     * then 1.1515 statute miles, then 1.609344 km, so one degree of latitude is about 111.19 km.
     * NaN, which acos can give when rounding pushes its argument past 1 for identical points,
     * becomes 0.
     */
    public static double Distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;

	    //distance in km
        dist = dist * 1.609344;
        if (Double.isNaN(dist)) dist = 0;
        return dist;
    }
    
    /**
     * Returns 0.5 + 0.003 * |Heading - 180|: 0.77 for heading 90 and 1.04 for heading 0. Exactly
     * 180 returns 1. The HourFromHeading result is discarded.
     */
    public static float Get3dsPitch (double Heading) {

        double Delta;

        HourFromHeading(Heading, false);
        Delta = Math.abs(Heading - 180);
        if (Delta > 0) return (float)(0.5 + Delta * 0.003);
        else return 1;

    }
    
    /**
     * Stores context so the shared listener can show the resulting address dialog there. Without a
     * network connection it only shows the connection-error toast.
     */
    public static void GetAddress(double aLat, double aLng, Context context) {
    	ClientContext = context;
    	
    	if (Common.isNetworkAvailable()) {
	    	String sUrl = CreateGetAddressURL(aLat, aLng);
	  		new CloudService(ClientContext, "loc_to_address", "", onCloudResponseListener).execute(new String[] { sUrl, "200" });	    	
    	} else {
    		
     		toastMessage(AppRes.getString(R.string.app_connectionerr));
        }
    }

    public static String GetAppString(int Id) {
    	return AppContext.getString(Id);
    }

    /**
     * Annotation audio goes under "_fav". Other audio goes to XmlPullParsing's data path, with the
     * temporary folder created by mkdir as the fallback when that path is empty.
     */
    public static String GetAudioPath(boolean ForAnnot) {
    	String AudioPath;
    	
    	if (ForAnnot) AudioPath = getDwData() + "/DotWalker/_fav";
    	else AudioPath = XmlPullParsing.GetDataPath();
    	
        if (AudioPath == "") {
        	AudioPath = getDwData() + AudioTempPath;
            File dirPath = new File(AudioPath);
            if (!dirPath.exists()) {
            	dirPath.mkdir();
            }
        }
        return AudioPath;
    }

    /**
     * Dist is in km. Below 1 km it is shown in metres, for example 0.4567 becomes "457 m,\n"
     * without plurals. Above 100 km the fraction is dropped. UseLine prefixes the localized
     * "Distance:" label.
     */
    public static String GetDistanceInfo(double Dist, boolean needPlurals, boolean UseLine) {
    	String diLine = "";
    	String Value;
    	int plurals;
    	
    	    if (UseLine) diLine = AppContext.getString(R.string.str_Distance) + ":";
            if (Dist < 1) {
            	Dist = Dist * 1000;
		        if (needPlurals) {
		        	plurals = (int)Math.round(Dist);
		        	Value = AppRes.getQuantityString(R.plurals.dist_m, plurals, nf_m.format(Dist)); 
		        } else {
		        	Value = nf_m.format(Dist) + " m" + "," + "\n";
		        }
            } else {
                // With plurals, the rounded km value selects the plural form. If the formatted
                // number has a comma decimal, the digits after the comma select it instead: "2,5"
                // uses 5, while "2.5" rounds to 3.
                if (Dist > 100) Dist = (int) Dist;
                if (needPlurals) {
                	plurals = (int)Math.round(Dist);
		        	
                	Value = nf_km.format(Dist); //string jako desetinne cislo
                	
		        	if (Value.contains(",")) {
		        		int iPos = Value.indexOf(",") + 1;
		        		if (iPos < Value.length()) {
		        			String aFrac = Value.substring(iPos, Value.length()); 
		        			if (aFrac.length() > 0) {
		        				plurals = Integer.parseInt(aFrac);
		        			} 
		        		}
		        	}
		        	Value = AppRes.getQuantityString(R.plurals.dist_km, plurals, Value); 
		        } else {
		        	Value = nf_km.format(Dist) + " km" + "," + "\n";
		        }
            }
            return diLine + Value;
    }

    /**
     * Form-encodes as UTF-8, so spaces become '+'. If encoding throws, the text is returned
     * unchanged.
     */
    static String GetEncoded(String aText) {
        String result = aText;

        try {
            result = URLEncoder.encode(aText, "UTF-8");
        } catch (IOException exc) {
        }
        return result;
    }

    /**
     * Returns the first route label plus number, from 1 to 499, with no file of that name in the
     * "_route" folder. For example, it returns number 3 when 1 and 2 exist. It returns "" when all
     * are taken or an exception occurs.
     */
    public static String GetFreeName() {
    	String result = "";

    	try {
			for (int i = 1; i < 500; i++) {
			    result = AppContext.getString(R.string.selpoint_route) + " " + Integer.toString(i);
			    File route = new File(getDwData() + "/DotWalker/_route/" + result);
			    if (!route.exists()) break;
			    result = "";
			}
		} catch (Exception e) {
		}
    	return result;
    }
    
    /**
     * Gives the target's clock hour relative to the current heading. The two +360 terms cancel, so
     * d is the heading minus the bearing from (Lat, Lng) to the target. Example: heading 0 with
     * the target due east gives d = -90, which becomes 270, then hour 9, and BackDirection mirrors
     * it to 3.
     */
    public static int GetHeading(double aLat, double aLng) {
        double d = 0;
        int result = 0;

        if (histLat != 0) {
	        try {
	        	if (staticBearing > 0) d = staticBearing + 360 - (bearing(Lat, Lng, aLat, aLng) + 360);
		 		else d = Bearing + 360 - (bearing(Lat, Lng, aLat, aLng) + 360);
	            result = HourFromHeading(d, true);
	        } catch (Exception exception) {}
		}     	  
        return result;
    }

    /**
     * With no '#' in the clock-face resource, strDirection2 is empty and the string ends with a
     * space.
     */
    public static String GetHeadingString (int Heading) {
        return strDirection1 + " " + Integer.toString(Heading) + " " + strDirection2;
    }

    /**
     * Logs every slot's latitude at error level. The slots must already be initialized.
     */
    public static void GetLocHist() {
    	for(int i = 0; i < 5; i++) {
    		Log.e("List " + Integer.toString(i), Double.toString(LocHist[i].Lat));
    	}
    }

    /**
     * Splits on ", " and returns the first part that contains '+' or is longer than 8 characters
     * and that IsPhoneNumber accepts. A description without ", " must be longer than 8 characters.
     * Example: "Cafe, +420 123 456 789" returns "+420 123 456 789".
     */
    public static String GetPhoneNumberFromDescription(String aDescription) {
    	String PhoneNumber = "";
    	String [] PhoneParts = aDescription.split(", ");

        if (PhoneParts.length > 1) {
        	for (String arg : PhoneParts) {
        		if (arg.contains("+") || arg.length() > 8) { 
	        		if (IsPhoneNumber(arg)) {
	        			PhoneNumber = arg;
	        			break;
	        		}
        		}
        	}
        } else if (aDescription.length() > 8 && IsPhoneNumber(aDescription)) PhoneNumber = aDescription;

    	return PhoneNumber;
    }
    
    /**
     * Uses the absolute value of aMillis. For example, 3725000 ms gives 1 hour, 2 minutes and 5
     * seconds. Zero hours and zero minutes are left out, but seconds always appear, so 0 yields
     * only the seconds form.
     */
    public static String GetTimeString(long aMillis) {
    	StringBuilder sb = new StringBuilder(30);
    	  long hours;
    	  long minutes;
    	  long seconds;

        if (aMillis < 0) aMillis = Math.abs(aMillis);

    	hours = aMillis / (3600 * 1000);
    	minutes = aMillis % (3600 * 1000) / (60 * 1000);
    	seconds = aMillis % (60 * 1000) / 1000;

    	if (hours > 0) sb.append(AppRes.getQuantityString(R.plurals.time_hour, (int)hours, (int)hours));
    	if (minutes > 0) {
    		if (hours > 0) sb.append(", ");
    		sb.append(AppRes.getQuantityString(R.plurals.time_minute, (int)minutes, (int)minutes));
    	}

    	if (hours > 0 || minutes > 0) sb.append(", ");
		sb.append(AppRes.getQuantityString(R.plurals.time_second, (int)seconds, (int)seconds));

    	return sb.toString();
    }

    /**
     * FromBearing 0 counts as unknown and returns "". Both bearings are folded into 0..359 as
     * ints.
     */
    public static String GetTurn(float FromBearing, float ToBearing, boolean HideWords) {
        String result = "";
        String t;
        int i = 0;
        int ETurn;
        int Value1, Value2;

         if (!(FromBearing == 0)) {
        	 Value1 = (int)((FromBearing + 360) % 360);
        	 Value2 = (int)((ToBearing + 360) % 360);
        	 i = Value1 - Value2;
         
         // A difference in [0, 180] or [-360, -180] means the target is to the left. Example: From
         // 90, To 0 gives 90, which is left.
         if ((i >= 0 && i <= 180) || (i <= -180 && i >= -360)) ETurn = 1; else ETurn = -1;

         i = Math.abs(i) % 360;

         // Folds the angle into 0..180. Below 45 is ahead, below 135 is left or right (prefixed
         // with the "turn" word when HideWords is set), and the rest is behind.
         if (i > 180) i = 360 - i;

         if (ETurn > 0) t = AppContext.getString(R.string.route_to_left);
         else t = AppContext.getString(R.string.route_to_right);
             if (i < 45) result = AppContext.getString(HideWords ? R.string.route_goahead : R.string.nearest_ahead);
             else if (i < 135) {
		     if (HideWords) result =  AppContext.getString(R.string.route_turn) + " ";
			 result = result + t;
             } else result = AppContext.getString(R.string.nearest_behind);
          }
         return result;
    }

    /**
     * Uses the same side rule as GetTurn, with bands at 22, 68, 112 and 158 degrees. Example: From
     * 10, To 300 gives -290, which is left; folded it is 70, giving "turn" plus left.
     */
    public static String GetTurnToFromBearing(float FromBearing, float ToBearing) {
        String result = "";
        String t;
        int i = 0;
        int ETurn;
    
         if (!(FromBearing == 0)) {
        	 i = (int)((FromBearing + 360) % 360) - (int)((ToBearing + 360) % 360);
         
         if ((i >= 0 && i <= 180) || (i <= -180 && i >= -360)) ETurn = 1; else ETurn = -1;

         i = Math.abs(i) % 360;

         if (i > 180) i = 360 - i;

         if (ETurn > 0) t = AppContext.getString(R.string.route_to_left);
         else t = AppContext.getString(R.string.route_to_right);
             if (i < 22) result = result + AppContext.getString(R.string.route_goahead);
             else if (i < 68)  result = AppContext.getString(R.string.route_turn) + " " + AppContext.getString(R.string.route_slight) + " " + t;
             else if (i < 112)  result = AppContext.getString(R.string.route_turn) + " " + t;
             else if (i < 158) result = AppContext.getString(R.string.route_turn) + " " + AppContext.getString(R.string.route_sharp) + " " + t;
             else result = result + AppContext.getString(R.string.compass_back);
         }
         return result;
    }

    public static String GetWebFromDescription(String aDescription) {
    	String Web = "";
    	String [] WebParts;

        if (aDescription.contains("http") || aDescription.contains("https") || aDescription.contains("www.")) {
        	WebParts = aDescription.split(", ");

            if (WebParts.length > 1) {
            	for (String arg : WebParts) {
            		if (arg.contains("http") || arg.contains("https") || arg.contains("www.")) {
    	        		Web = arg;
    	    			break;
            		}
            	}
            } else {
            	Web = aDescription;
            }
        }

        if (Web.length() > 0) {
        	if (!Web.contains("http")) Web = "http://" + Web;
	    }
    	return Web;
    }

    /**
     * Uses 45-degree sectors centred on multiples of 45. Sector 8 covers 338..382, so 0 gives 8,
     * 45 gives 1 and 90 gives 2. BackDirection mirrors across north-south, so 2 becomes 6 and 1
     * becomes 7, while 8 stays 8.
     */
    public static int HeadingTo8dir(double Heading, boolean BackDirection) {
        int i;
        float f;

        if (Heading < 0) Heading = Heading + 360;
        f = (float)Heading + 22;
        if (f > 360) f = f - 360;
        i = (int)(f / 45);
        if (i == 0) i = 8;
        if (BackDirection) {
            i = 8 - i;
            if (i == 0) i = 8;
        }
        return i;
    }

    /**
     * Uses 30-degree sectors centred on each hour. 345 gives 12 and 95 gives 3. BackDirection
     * mirrors the hour, so 3 becomes 9 and 12 stays 12. Negative headings are shifted up by 360
     * once.
     */
    public static int HourFromHeading(double Heading, boolean BackDirection) {

        int i;
        float f;

        if (Heading < 0) Heading = Heading + 360;
        f = (float)Heading + 15;
        if (f > 360) f = f - 360;
        i = (int)(f / 30);
        if (i == 0) i = 12;
        if (BackDirection) {
            i = 12 - i;
            if (i == 0) i = 12;
        }
        return i;
    }

    /**
     * Fills every slot with (0, 0), which BearingHist treats as empty.
     */
    public static void InitLocHist() {
    	for (int i = 0; i < 5; i++) {
    		LocHist[i] = new cPoint(0, 0); 
    	}
    }
    
     /**
      * NearView 0 accepts every hour. 30 accepts 11, 12, 1 and 0; 60 accepts 10 through 2; 90
      * accepts 9 through 3. Any other non-zero value accepts nothing.
      */
     public static boolean IsInWedge (int aHour, int aNearView) {
        boolean result = true;

        if (aNearView != 0) {
            result = false;
            switch(aNearView) {
                case 30:
                    if (aHour > 10 || aHour < 2) result = true;
                    break;
                case 60:
                    if (aHour > 9 || aHour < 3) result = true;
                    break;
               case 90:
                    if (aHour > 8 || aHour < 4) result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * Removes '+', spaces and parentheses, then requires a positive double. Dashes or letters make
     * parsing fail, so the result is false.
     */
    private static Boolean IsPhoneNumber (String Number) {
    	double Value = 0;

    	Number = Number.replace("+", "").replace(" ", "").replace("(", "").replace(")", "");

        try {
        	Value = Double.parseDouble (Number);  
        } catch (Exception e) {
        }
        return Value > 0;
    }

    /**
     * Example: 49.195, 16.608 gives "_4919" + "_1660" = "_4919_1660".
     */
    public static String MapFileName(Double pLat, Double pLng) {
        return TrimLoc(pLat, true) + TrimLoc(pLng, true);
    }

    /**
     * Values other than 0, 30, 60 and 90 give "".
     */
    public static String NearViewLabel(int NearView) {
        String result = "";

        switch (NearView) {
            case 0:
                result = Common.NearView[0];
                break;
            case 30:
                result = Common.NearView[3];
                break;
            case 60:
                result = Common.NearView[2];
                break;
            case 90:
                result = Common.NearView[1];
                break;
        }
        return result;
    }
    
    /**
     * OSM mode reads the Nominatim "address" object in names() order, and Google mode returns the
     * first non-empty formatted_address. Unparseable JSON leaves an empty object, so later lookups
     * throw and fall back to empty results.
     */
    public static String ParseGeocoderAddress (String s) {
        String Result = "";
        int i;
        
            if (UseOsmGeocoder) {
                String sOut = "";
                Log.e("DW.ADDR:", s);

                JSONObject j = new JSONObject();
                try {
                	j =  new JSONObject(s);
                } catch (JSONException e) {

                }

                try {
                	JSONObject address = j.getJSONObject("address");

                	JSONArray aArray = address.names();
                	String Suburb = "";
                	String City = "";
                	String CountryCode = "";
                	try {
                		CountryCode = address.getString("country_code");
                	} catch (JSONException e1) {
                		// let it blank
                	}

                	// Road and pedestrian values go in front and the house number is appended with
                	// a comma. Other parts collect in sOut, skipping country_code, keys containing
                	// "ISO", state for "cz", a hamlet after a suburb, and a repeated city/county
                	// or suburb/village value. Example: road Main, house_number 5, suburb Centre,
                	// city Brno gives "Main, 5, Centre, Brno".
                	for (int ii = 0; ii < aArray.length(); ii++) {
                		String key = aArray.getString(ii);
                		String val = address.getString(key);
                		if (key.equals("city") || key.equals("county")) { 
                			if (!val.equals(City)) City = val;
                			else continue;
                		}
                		
                		if (key.equals("country_code") || 
                			(key.equals("hamlet") && Suburb.length() > 0) || 
                			(key.equals("state") && CountryCode.equals("cz")) || 
                			key.contains("ISO")) continue;
                		

                		if (key.equals("road") || key.equals("pedestrian")) Result = AppendStringSpace(val, Result);
                		else if (key.equals("house_number")) Result = AppendStringComma(Result, val);
                		else if (key.equals("suburb") || key.equals("village")) {
                			if (!val.equals(Suburb)) Suburb = val;
                			else continue;
             				sOut = AppendStringComma(sOut, val);
                		} else sOut = AppendStringComma(sOut, val);
                	} 
                  
                	Result = AppendStringComma(Result, sOut);

	            } catch (JSONException e) {
                	// An error partway through keeps only the non-street parts collected so far.
                	Result = sOut;
   	            }
                
                if (Result.length() == 0) Result = "OSM Address Error";
            } else {
            	JSONObject j = new JSONObject();
            	try {
            		j =  new JSONObject(s);
                } catch (JSONException e) {

                }

                try {
                	JSONArray array = j.getJSONArray("results");
                	for (i = 0; i < array.length(); i++) {
                		JSONObject item = array.getJSONObject(i);
                	
                		String address = item.getString("formatted_address");
                		if (address.length() > 0) { 
                			Result = address;
                			break;
                		}
                	} 
                } catch (JSONException e) {
    	            }

                // When no address was found, the response's status string is returned in its
                // place, so callers receive non-empty text.
                if (Result.length() == 0) {
                    try {
                        String Status = j.getString("status");
                        Log.e("jsonStatus", Status);
                        if (Status.length() > 0) return Status;
                    } catch (JSONException e) {
                    }
                }
            }
        return Result;
    }

    /**
     * The login, recipient and message are URL-encoded; if encoding throws, they stay "". The
     * reply goes to the caller's listener, not the shared one.
     */
    public static void SendMessage (String PeerName, String Message, Context context, CloudService.OnCloudResponseListener onCloudResponseListener) {

        String EncoddedUsr = "";
        String EncoddedRcp = "";
        String EncoddedMes = "";
        
        try {
        	EncoddedUsr = URLEncoder.encode(Settings.LoginName, "UTF-8"); 
        	EncoddedRcp = URLEncoder.encode(PeerName, "UTF-8"); 
        	EncoddedMes = URLEncoder.encode(Message, "UTF-8");
        } catch (IOException exc) {
        }

        String urlString = Settings.ShareURL + "send_message_tracker.php?"
        				+ "u=" + EncoddedUsr
        				+ "&p=" + GetEncoded(Settings.LoginPassword)
        				+ "&to=" + EncoddedRcp
        				+ "&mess=" + EncoddedMes;

  		new CloudService(context, "message", "", onCloudResponseListener).execute(new String[] { urlString, "200" });	    	
     }

    /**
     * Must run before any method that uses resources, vibration, the network check or toasts. If
     * the clock-face string is empty, the direction label plus ":" is used. A '#' in it splits the
     * text around the hour, so "A#B" makes GetHeadingString give "A 3 B".
     */
    public static void SetContext (Context aContext) {

    	AppContext = aContext;
    	AppRes = aContext.getResources();
    	v = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE);

        if (AppContext.getString(R.string.app_clockface).length() == 0) {
	        strDirection1 = AppContext.getString(R.string.app_direction) + ":";
	    } else {
	    	strDirection1 = AppContext.getString(R.string.app_clockface);
	    	if (strDirection1.contains("#")) {
	    	    String[] Slovo = strDirection1.split("#");
	    	    strDirection1 = Slovo[0];
                strDirection2 = Slovo[1];
	    	}
	    }
    }
    
    /**
     * Shows an untitled dialog whose text and button use Settings.TextSize. c must be able to host
     * a window, which is why GetAddress keeps the requesting context in ClientContext.
     */
    public static void ShowDialogOK(String aMessage, String CloseLabel, Context c) {
    	final Dialog dialog = new Dialog(c);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.dialog_ok);
    	TextView text = (TextView) dialog.findViewById(R.id.text);
    	text.setTextSize(Settings.TextSize);
    	text.setText(aMessage);

    	Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOk);
    	dialogButton.setTextSize(Settings.TextSize);

    	// if button is clicked, close the custom dialog
    	dialogButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dialog.dismiss();
    		}
    	});

    	dialog.show();
    	 }

    /**
     * Finds the watched peer by name, then builds its label with distance and clock heading. It
     * returns "" when that label equals Settings.WatchMessage and otherwise stores it there. The
     * check happens before the age is appended, so a change of age alone produces no output.
     */
    public static String ShowPeerLocation(String aLabel) {
        String result = "";
        int d = 0;
        String DetailStr = "";
        String PeerLabel = "";
        
        d = -1;
        for (int i = 0; i < XmlPullParsing.Peer_Name.size(); i++) 
        	if (XmlPullParsing.Peer_Name.get(i).contentEquals(Settings.WatchPeerName)) {
        		d = i;
        		break;
        	}
        
        if (d > -1) {

        	//Detail, Stara poloha, rozdil vzdalenosti, azimut + aktualizovane casy
        	if (Lat != 0) { 
        		DetailStr = " " + GetDistanceInfo(
        				Distance(Lat, Lng, XmlPullParsing.Peer_Lat.get(d).floatValue(), XmlPullParsing.Peer_Lng.get(d).floatValue()), false, true);
        		int Heading = GetHeading(XmlPullParsing.Peer_Lat.get(d).floatValue(), XmlPullParsing.Peer_Lng.get(d).floatValue());
        		if (Heading > 0) DetailStr = DetailStr + GetHeadingString(Heading);
        	}
        	
        	if (aLabel.length() > 0) PeerLabel = aLabel + "\n"; else PeerLabel = aLabel;
        	PeerLabel = PeerLabel + DetailStr;
        	
 	        if (PeerLabel.contentEquals(Settings.WatchMessage)) return "";
	        else Settings.WatchMessage = PeerLabel; 
	        
	        String peerDate = XmlPullParsing.Peer_Date.get(d);
        	SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        	java.util.Date parsedDate = null;
        	try {
        		parsedDate = formatter.parse(peerDate);
        	} catch (ParseException e) {
        		
        	} catch (android.net.ParseException e) {
        		
        	}
        	// Ages of 24 hours or more show the stored date. Ages from one hour show "h:m" without
        	// zero padding, so 7500 s gives "2:5". Shorter ages show minutes only when above zero.
        	if (parsedDate != null) {
            	java.util.Date today = new java.util.Date();
            	long diffDays = ((today.getTime() - parsedDate.getTime()) / 1000); // seconds
        		int h = (int)(diffDays / 3600);
        		int m = (int)(diffDays / 60) % 60;
        		if (h > 23) PeerLabel = PeerLabel + "\n" + AppContext.getString(R.string.track_date) + ":" + XmlPullParsing.Peer_Date.get(d);
        		else {
        			if (h > 0) PeerLabel = PeerLabel + "\n" + AppContext.getString(R.string.track_before) + ":" + Integer.toString(h)+":"+Integer.toString(m);
        			else if (m > 0) PeerLabel = PeerLabel + "\n" + AppContext.getString(R.string.track_before) + ":" + Integer.toString(m)+" min";
        		}
        	}
    		
        	PeerLabel = Settings.WatchPeerFullName + " " + PeerLabel;
        	
        	result = PeerLabel;
        } else {
            result = "no contact";
        }
    	
        return result;
    }

    /**
     * Keeps at most two decimals by truncating, padding with zeros when shorter, and zero-pads
     * one-digit integer parts. For example, -8.5 becomes "-08.50" and 8.5 becomes "08.50".
     * RemoveDelimiter drops the dot and prefixes "_" to non-negative values, giving "-0850" and
     * "_0850".
     */
    public static String TrimLoc(double aLat, boolean RemoveDelimiter) {
   	    int P;
   	    String result = Double.toString(aLat);
   	  
        if (result.indexOf(",") > -1) result = result.replace(",", ".");
	    P = result.indexOf(".") + 3;
            if (P < result.length()) result = result.substring(0, P); // max 2 decimals
            else while (result.length() < P) result = result + "0";

        if ((aLat > 0) && (result.indexOf(".") == 1)) result = "0" + result;
        if ((aLat < 0) && (result.indexOf(".") == 2)) result = result.replace("-", "-0");

        if (RemoveDelimiter) {
              if (aLat < 0)  result = result.replace(".", "");
              else  result = "_" + result.replace(".", "");
        }
        return result;
    }

    /**
     * Truncates toward zero to two decimals, for example -8.567 gives -8.56. Values with fewer
     * decimals pass through unchanged.
     */
    public static Double TrimLocDouble(double aLat) {
           int P;
            String result = Double.toString(aLat);

            if (result.indexOf(",") > -1) result = result.replace(",", ".");

            P = result.indexOf(".") + 3;
                if (P < result.length()) result = result.substring(0, P); // max 2 decimals

            return Double.parseDouble(result);
        }

    /**
     * Durations are in milliseconds.
     */
    public static void VibrateApproach() {
        v.vibrate(200);
    }
    public static void VibrateCompassAhead() {
        v.vibrate(50);
    }
    public static void VibrateCompassLookAround() {
        v.vibrate(50);
    }
    public static void VibrateContext() {
        v.vibrate(50);
    }
    public static void VibrateGpsOff() {
    	long[] pattern = {
    		    0,  // Start immediately
    		    400  // Vibrate for 400 milliseconds		    
    		};
    	// The first pattern element is the delay before starting, and -1 plays the pattern once
    	// without repeating.
    	v.vibrate(pattern, -1);
    }
    public static void VibrateGpsOn() {
    	long[] pattern = {
    		    0,  // Start immediately
    		    200, 200, 200  // Vibrate, pause, vibrate
    		};
    	v.vibrate(pattern, -1);
    }
    public static void VibrateNewMessage() {
     	long[] pattern = {
    		    0,  // Start immediately
    		    100, 100, 200  // Vibrate, pause, vibrate
    		};
    	v.vibrate(pattern, -1);
    }
    public static void VibrateNewPoint() {
        long[] pattern = {
    		    0,  // Start immediately
    		    50, 200, 50  // Vibrate, pause, vibrate
    		};
    	v.vibrate(pattern, -1);
    }
    public static void VibrateNewPointStop() {
    	long[] pattern = {
    		    0,  // Start immediately
    		    400  // Vibrate for 400 milliseconds		    
    		};
    	v.vibrate(pattern, -1);
    }
    public static void VibrateOnSite() {
        v.vibrate(200);
    }
    public static void VibrateRedirect() {
        v.vibrate(200);
    }
    public static void VibrateVoiceCom() {
        v.vibrate(100);
    }

    /**
     * Initial great-circle bearing from point 1 to point 2 in degrees, 0..360. For example, from
     * (0, 0) to (0, 1) x is 0 and y is positive, giving 90.
     */
    protected static double bearing(double lat1, double lon1, double lat2, double lon2) {

        double dLon = Math.toRadians(lon2 - lon1);
        double lat22 = Math.toRadians(lat2);
        double lat11 = Math.toRadians(lat1);

        double y = Math.sin(dLon) * Math.cos(lat22);
        double x = Math.cos(lat11) * Math.sin(lat22) - Math.sin(lat11) * Math.cos(lat22) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
    
    
    public static void copyFile(String sourcePath, String destinationPath) throws IOException {

	    File old = new File(sourcePath);
	    File neu = new File(destinationPath);
        FileChannel inChannel = null;
        FileChannel outChannel = null;

	    // Creates missing parent folders and the destination file before the channels open.
	    if(!neu.getParentFile().exists()) {
	    	neu.getParentFile().mkdirs();

	    }

	    if(!neu.exists()) {
	    	neu.createNewFile();
	    }


	    try {
	             inChannel = new FileInputStream(old).getChannel();
	             // FileOutputStream truncates an existing destination, so old contents are
	             // replaced, not merged.
	             outChannel = new FileOutputStream(neu).getChannel();
	             outChannel.transferFrom(inChannel, 0, inChannel.size());
	        }
	    finally {
            // Closing each channel also closes its underlying stream. The null checks cover a
            // failure while opening.
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
	    }
	}

	private static double deg2rad(double deg) {
    	return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
    	return (rad * 180.0 / Math.PI);
    }

    /**
     * Drops everything from the first '?' and adds the current tinv and tsize. For example,
     * "help.html?x=1" with the defaults gives "help.html?tinv=1&tsize=20".
     */
    public static String getCustomUrl(String addr) {
    	String res = "";

     	String tmpAddr = addr.split("\\?")[0];
    	res = tmpAddr + "?tinv=" + Integer.toString(tInv) + "&tsize=" + Integer.toString(tSize);

    	return res;
    }
    
    /**
     * A connecting network also counts as available. AppContext must be set.
     */
    public static boolean isNetworkAvailable() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    
    public static String getDwData() {
    	String externalPath;

    	if (dwDataString == null || dwDataString.length() == 0) externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	else externalPath = dwDataString;

    	return externalPath;
    }

    public static String getHelpParams() {
    	String res = "";
    	
    	res = "?tinv=" + Integer.toString(tInv) + "&tsize=" + Integer.toString(tSize);
    	
    	return res;
    }

    /**
     * Builds a long-duration toast with a custom view sized by Settings.TextSize, so its text
     * matches the dialogs.
     */
    public static void toastMessage(String msg) {
        int pad = 2;

    	LinearLayout layout = new LinearLayout(AppContext);
        TextView tv = new TextView(AppContext);
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(0xffffcc33);
        tv.setTextSize(Settings.TextSize);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(msg);
        tv.setPadding(pad * 3, pad, pad * 3, pad);
        layout.addView(tv);
        Toast toast = new Toast(AppContext);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }    

    /**
     * 23 is the marker's length, so the result starts right after the first occurrence of the
     * marker; text without the marker is returned unchanged.
     */
    public static String trimWzGarbage(String aString) {
    	if (aString.contains("<!--WZ-REKLAMA-1.0IK-->")) {
	    	aString = aString.substring(aString.indexOf("<!--WZ-REKLAMA-1.0IK-->") + 23);
    	}
    	return aString;
    }
    
    /**
     * Hours 11 through 1 are ahead, 8 through 10 left, 5 through 7 behind, and 2 through 4 right.
     * 0 and any other value give "".
     */
    public static String turnFromHourDial(int hour) {
        String Result = ""; 

    	switch (hour) {
        	case 0:
        		break;
 	       	case 1:
	        	Result = AppContext.getString(R.string.nearest_ahead);
		        break;
        	case 12:
        		Result = AppContext.getString(R.string.nearest_ahead);
        		break;
	        case 11:
	        	Result = AppContext.getString(R.string.nearest_ahead);
	            break;
	        case 10:
	        	Result = AppContext.getString(R.string.route_to_left);
	            break;
	        case 9:
	        	Result = AppContext.getString(R.string.route_to_left);
	            break;
	        case 8:
	        	Result = AppContext.getString(R.string.route_to_left);
	            break;
	        case 7:
	        	Result = AppContext.getString(R.string.nearest_behind);
	            break;
	        case 6:
	        	Result = AppContext.getString(R.string.nearest_behind);
	            break;
	        case 5:
	        	Result = AppContext.getString(R.string.nearest_behind);
	            break;
	        case 4:
	        	Result = AppContext.getString(R.string.route_to_right);
	            break;
	        case 3:
	        	Result = AppContext.getString(R.string.route_to_right);
	            break;
	        case 2:
	        	Result = AppContext.getString(R.string.route_to_right);
	            break;
		}

    	return Result;
    }
    
	/**
	 * Only "loc_to_address" replies are handled. An empty parse result shows the "address
	 * unavailable" text in the dialog, and a failure shows the connection-error toast.
	 */
	protected static CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener() {
		@Override
		public void onSuccess(String type, String response) {
			String Address;
			
			if (type.contentEquals("loc_to_address")) {
				Address = ParseGeocoderAddress(response);
				
				if (Address.length() == 0) Address = AppRes.getString(R.string.main_addressunavailable);
				ShowDialogOK(Address, AppRes.getString(R.string.app_ok), ClientContext);
			}
		}
		
		@Override
		public void onFailure(String response) {
	     		toastMessage(AppRes.getString(R.string.app_connectionerr));
		}
	};

	/**
	 * A plain coordinate pair. A latitude of 0 marks an empty history slot.
	 */
	private static class cPoint {
	    public double Lat = 0;
	    public double Lng = 0;

	    public cPoint(double iLat, double iLng) {
	    	this.Lat = iLat;
	    	this.Lng = iLng;
	    }
	}

 }
