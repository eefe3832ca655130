/*
 * Keeps a recorded walking route as five parallel static lists (coordinates, titles, descriptions,
 * audio file names) that AddLoc, RemLoc and Init change together, so a given index means the same
 * point in every list. Two sets of distance and time counters are kept: the live pair feeds
 * UpdateValues' display strings, and the recording pair, started by Init, feeds the summary
 * written by SaveRecord. Point titles can be filled in later by an asynchronous geocoding request.
 * SaveRecord writes the points to route.dat and a summary to route.txt in a per-route folder, and
 * moves each point's audio file there.
 */
package de.telnono.android.nav;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RouteRecord
{
   /**
    * Index of the point whose address request is in flight; the response callback writes the title
    * at this index.
    */
   static int PtAddressIndex;
   private static final String PT_MANUAL = "manual";
   static boolean Enabled = false;
   static boolean Paused = false;
   static long StartTime = 0;
   static long StartTime_Rec = 0;
   /**
    * Point_Lat, Point_Lng, Point_Title, Point_Desc and Point_Record must stay the same length; a
    * point added to or removed from one list must be added to or removed from all of them.
    */
   static List<Float> Point_Lat = new ArrayList<>();
   static List<Float> Point_Lng = new ArrayList<>();
   static List<String> Point_Title = new ArrayList<>();
   static List<String> Point_Desc = new ArrayList<>();
   static List<String> Point_Record = new ArrayList<>();

   static String Title = "Point";

   static String RecName = "";
   
   private static final NumberFormat nf_kmm = new DecimalFormat("###.###");
   private static final NumberFormat nf_kmh = new DecimalFormat("###.#");
      
   static double PathLen = 0;
   static double PathLen_Rec = 0;
   /**
    * Resets only the live counters; PathLen_Rec and StartTime_Rec keep running for the saved
    * summary.
    */
   public static void ResetCounters ()
   {
      PathLen = 0.0d;
      StartTime = System.currentTimeMillis();      
   }   
   
	public static void UpdateValues()
	{
		double speed = 0.0d;
	    long cTime = System.currentTimeMillis();	    
	    long delta_time = cTime - StartTime;
	    if (delta_time > 0 && PathLen > 0)
	    {
	    	// Converts to km/h as metres per whole second times 3.6, with milliseconds cut down to
	    	// whole seconds. Example: PathLen 1.5 over 600000 ms gives 1500 / 600 = 2.5, times 3.6
	    	// = 9.
	    	speed = PathLen * 1000.0d/(delta_time/1000l) * 3.6d; 	
	    }
		strPathTime = Common.GetTimeString(delta_time);
		strPathLength = Common.GetDistanceInfo(PathLen, true, false);	
		strPathSpeed = nf_kmh.format(speed);		
	}
   private static final NumberFormat nf = new DecimalFormat("##.####");
 
   static String strPathLength = "0";
   static String strPathTime = "0";
   static String strPathSpeed = "0";
   static String labelPathSpeed = "";
   static String labelPathLen = "";
   static String labelPathTime = "";
   static String strStartTime = "";
   static String labelStartTime = "";
   static String labelEndTime = "";
   
	 public static void AddAddress (int start_index)
	 {
			// Do not process manual points
			if (Point_Desc.get(start_index).equals (PT_MANUAL))
					return;
			// Only one lookup runs at a time, so a request made while another is busy is dropped
			// rather than queued.
			if (bAsyncTaskBusy)
				return;				
			PtAddressIndex = start_index;
		 	if (Common.isNetworkAvailable())
		 	{
		 		bAsyncTaskBusy = true;
				new CloudService(Common.AppContext, "pt_address", "", onCloudResponseListener)
				.execute(Common.CreateGetAddressURL (Point_Lat.get (start_index), Point_Lng.get(start_index)), "200");	 
		 	}		 	
	 }
	 
	 public static void AddLastPointAddress()
	 {
		// Add address to the last point
		int last_pt = Point_Lat.size() - 1;
		// Runs only when the setting is on, the list is not empty and the last point has no title
		// yet.
		if (Settings.RecordAddAddress && last_pt > -1)
		{
			if (Point_Title.get (last_pt).length() == 0)
				AddAddress (last_pt);
		}		 
	 }
	static boolean bAsyncTaskBusy = false;
	protected static CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener() {
		
		@Override
		public void onSuccess(String page_tag, String response) {
			// Both callbacks clear the busy flag so the next AddAddress call can start a request.
			bAsyncTaskBusy = false;
			String sName = Common.ParseGeocoderAddress (response);
			// An empty parsed address keeps the existing title.
			if (sName.length() > 0)
				Point_Title.set(PtAddressIndex, sName);
		}
		
		@Override
		public void onFailure(String error) {
			bAsyncTaskBusy = false;
		}
	};
	 	 
   public static void AddLoc (double Lat_,double Lng_, String Desc_, String Record_path, String _title)
   {
	  Point_Title.add(_title);
      Point_Desc.add(Desc_);
	  Point_Lat.add ((float)Lat_);
      Point_Lng.add ((float)Lng_);
      if (Record_path.contains("temp.3gp"))
      {
    	  Record_path=nf.format(Lat_)+"."+nf.format(Lng_);
    	  File f=new File(Common.getDwData() + "/DotWalker/_audiorecord/temp.3gp");
    	  if (f.exists())
    	  {
    		  f.renameTo(new File(Common.getDwData() + "/DotWalker/_audiorecord/"+
    				  Record_path+".3gp")); 
    		  f=new File(Common.getDwData() + "/DotWalker/_audiorecord/"+
    				  Record_path+".3gp");
    		  // The name is stored only if the renamed file can be found; if no temp file existed,
    		  // the coordinate name is stored anyway.
    		  if (!f.exists())
    			  Record_path = "";
    	  }
      }
      Point_Record.add(Record_path);
   }
   
   public static int Size ()
   {
	    return Point_Title.size();
   }
   
   public static void RemLoc (int Index)
   {
	      // Points described as manual cannot be removed this way.
	      if (Point_Desc.get(Index).equals (PT_MANUAL))
	    		  return;
	      Point_Title.remove(Index);
          Point_Lat.remove(Index);
          Point_Lng.remove(Index);
          Point_Desc.remove(Index);
          Point_Record.remove(Index);
   }

   static void DeleteRecursive(File fileOrDirectory)
   {
	    // A plain file passed in is left alone; a directory is emptied depth-first and then
	    // deleted.
	    if (fileOrDirectory.isDirectory())
	    {
	        for (String name : fileOrDirectory.list())
	        {
	            File child = new File (fileOrDirectory, name);
	            if (child.isDirectory())
	            DeleteRecursive(child);
	            else	    
	            child.delete();	            
	        }
	        fileOrDirectory.delete();   
	    }
   }
   
   public static String GetMediaTempName()
   {
	   String TargetFolder = Common.getDwData() + "/DotWalker/_audiorecord";
	   
	      File sourceLocation=new File (TargetFolder);
	      //Check if the directory we want to write to exists, if not, create it.
	      if (!sourceLocation.exists())
	      {
	    	  // mkdir creates only this last folder, so its parent must already exist.
	    	  sourceLocation.mkdir();
	      }
	      TargetFolder += "/temp.3gp";	   
		return TargetFolder;
   }
   
   public static void FlushAudioTempFolder()
   {
	   String TargetFolder = Common.getDwData() + "/DotWalker/_audiorecord";

      File file=new File (TargetFolder);
      if (file.exists())
      {
         //If exists we delete it
    	        for (String name : file.list())
    	        {
    	            File child = new File (file, name);
    	           	child.delete();	            
    	        }
    	   file.delete();   
          }
   }
   
   public static boolean ReportAvailable (String FName)
   {
	   File file=new File (FName);
	   if (file.exists())
		   return true;
	   return false;
   }

   static String RouteName = "";
   
   public static void SaveRecord (String NewName) throws Exception
   {   
	   String TargetFolder = Common.getDwData() + "/DotWalker/_audiorecord";

	  // A non-empty NewName replaces the route name. Otherwise a free name is generated.
	  if (NewName.length() > 0)
		    RouteName = NewName;
	  try{
		  // With no name given and none held from before, a free name is generated.
		  if (RouteName.length() == 0)
			  RouteName = Common.GetFreeName();
		   TargetFolder = Common.getDwData() + "/DotWalker/_route/" + RouteName; 
	      File sourceLocation=new File (Common.getDwData() + "/DotWalker/_route/" + RouteName);
	      RecName = TargetFolder;
	      //Check if the directory we want to write to exists, if not, create it.
	      if (!sourceLocation.exists())
	      {
	         sourceLocation.mkdir();
	      }
	   }catch(Exception e){ }
      try
      {
      File file=new File(RecName + "/route.dat");
      if (!file.exists())
    	  file.createNewFile(); 
      if (file.exists())
      {
		  FileOutputStream  fOut = new FileOutputStream(file);
		  OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

          for (int z=1;z<Point_Lat.size(); z++)
          {
        	String sData="";
        	String sTitle = Point_Title.get(z);
        	if (sTitle.length() == 0)
        		sTitle = Integer.toString(z);
          	sData += "pt;" + sTitle + ";";
          	sData += Point_Lat.get(z).toString() + ";";
	      	sData += Point_Lng.get(z).toString() + ";";
          	sData += ";";
          	sData+=";";
          	if (Point_Record.get(z).length() > 0)
          	{
          		sData += Point_Record.get(z);
          		
				String destinationFilename = Point_Record.get(z) + ".3gp";
				File soundFile = new File(Common.getDwData() + "/DotWalker/_audiorecord/" + destinationFilename);
				if (soundFile.exists())
					try
					{
						// Moves the point's audio from the shared audio folder into the route
						// folder, next to route.dat.
						soundFile.renameTo(new File(RecName + "/" + destinationFilename));
					}
					catch (Exception ioe)
					{
					}          		
          	}
         	sData += ";";
         	if (sData.length() > 0)
         		myOutWriter.append(sData+"\n");
          }
		  myOutWriter.close();

		  fOut.close();
      }
      } catch (Exception e) { throw e; } 
      Calendar calendar = Calendar.getInstance();
      String fm_time = DateFormat.getDateTimeInstance().format(calendar.getTime());
      long elapsedMillis = System.currentTimeMillis() - StartTime_Rec;
      // Same km/h conversion as UpdateValues, here over the whole recording since Init.
      double spd = (PathLen_Rec * 1000d) / (elapsedMillis/1000l) * 3.6d;
      
      // Each summary line starts with its label field followed by the value.
      String sMsg = labelStartTime+ ": " + strStartTime + "\n";
	   sMsg += labelEndTime + ": " + fm_time + "\n";
	   sMsg += labelPathLen + " " + nf_kmm.format(PathLen_Rec) +" km \n";
	   sMsg += labelPathTime + Common.GetTimeString (elapsedMillis) +"\n";
	   sMsg += labelPathSpeed + nf_kmh.format (spd) +" Километров в час";
		  try
		  {
		  File file=new File(RecName + "/route.txt");
		  if (!file.exists())
			  file.createNewFile(); 
		  if (file.exists())
		  {
			  try{
				  FileOutputStream fOut = new FileOutputStream(file);
				  OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				  myOutWriter.append (sMsg);
				  myOutWriter.close();
				  fOut.close();
			  } catch (IOException e) {

				}
		  }
		  } catch (Exception e) { }
       // Clearing RouteName means the next save generates a new name unless one is passed in.
       Settings.RouteTypeSet(-1);
       RouteName = "";
   }
   
   /**
    * Clears every point list together, starts the recording counters and stores the formatted
    * start time for the summary; it always returns false.
    */
   public static boolean Init()
   {	  
	  Point_Lat.clear();
      Point_Lng.clear();
      Point_Desc.clear();
      Point_Record.clear();
      Point_Title.clear();
   	  
      PathLen_Rec = 0;
      StartTime_Rec = System.currentTimeMillis();
      Calendar calendar = Calendar.getInstance();
       strStartTime = DateFormat.getDateTimeInstance().format(calendar.getTime());

	  return false; 
   }     
}
