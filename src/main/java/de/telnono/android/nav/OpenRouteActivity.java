/*
 * Lists the route or database folders kept under the app's data directory and lets the user open,
 * delete, rename or tick them, or browse a web list and download an entry. onCreate reads the
 * mode, position and the data_list flag from the starting intent, then does one of two things: it
 * shows a checkable list backed by Common.PoiDatabases, or it launches the command list. The
 * command chosen there comes back through onActivityResult and is stored in OptComm, which decides
 * what a later tap in onListItemClick does. Web actions run as a chain of MapService calls whose
 * replies arrive in onResponseListener.onSuccess: list, then download, then unzip, then refill the
 * local list. DataList and ItemSelected are read by index together, and ListType tells which list
 * the visible rows belong to.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cz.telsaza.dotwalker.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	ROUTE LIST
//
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class OpenRouteActivity extends AppCompatActivity
{
	
	////////////////////////////////////////////////////////////////////
	// GLOBALS
	////////////////////////////////////////////////////////////////////
  
	// ROUTE LIST
	  private ArrayList<String> DataList = new ArrayList<String>(); 		  // Data List		
		
		/**
		 * Display titles of the web entries currently shown; rows of the list view index this list
		 * while ListType is 1.
		 */
		private ArrayList<String> WebList         = new ArrayList<String>();    // web data list
		/**
		 * Maps each visible web row to its index in XmlPullParsing.WebRoute_Titles and
		 * WebRoute_Href; FillListWeb_Routes adds every entry, so row i maps to i.
		 */
		private ArrayList<Integer> WebListIndex   = new ArrayList<Integer>();   // index in web
		/**
		 * Folder name of the last tapped local row, used by the open, delete and rename actions
		 * that follow the tap.
		 */
		private String SelRoute                   = "";			              // Selected Route
		
		/**
		 * Position passed in by the caller, forwarded only to the router screen.
		 */
		private double currentLat=0;
		private double currentLng=0;
		
		// Mode: MODE_DATABASE or MODE_ROUTE
	  private int Mode = 0;		
		
	  /**
	   * Set to 0 by FillList and to 1 by FillListWeb_Routes when it has entries; onListItemClick
	   * and onPrepareOptionsMenu read it.
	   */
	  private int ListType           = 0;                // 0: normal items, 1: web items
			
		// LISTVIEW
		private ListView SelectListView;

		// WEB DATA
	  private String SelWebImportPath = "";
		/**
		 * Local folder that a download is unpacked into; set before the download starts and read
		 * again by GetWebRoute_Unzip.
		 */
		private String SelWebExportPath = "";

	  /**
	   * Remembers the command picked in the options list (1 open, 2 delete, 3 rename, as the
	   * switch in onActivityResult labels them), so that the next tap on a row knows what to do.
	   */
	  private int OptComm =0;
    /**
     * Mode keeps 0 when no extras arrive, which matches neither constant, so code that tests only
     * MODE_DATABASE treats it as route mode.
     */
    private int MODE_DATABASE = 1;
    private int MODE_ROUTE = 2;
	  /**
	   * When true, a name returned with result code 8 saves the running recording instead of
	   * renaming SelRoute.
	   */
	  private boolean RecordNameQuery =false;       // route record dialog
	  /**
	   * onCreate appends "_database/" or "_route/" once, and all later paths are built as
	   * getDwData() + DataFolder + name.
	   */
	  private String DataFolder       ="/DotWalker/";
    /**
     * Lowercase filter text; an empty string lists every folder.
     */
    private String SearchTitle = "";
	  
	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  //	COMMON DATA LIST
	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  private boolean bShowDataList = false;
  /**
   * One flag per DataList entry, kept at the same index; it is only meaningful while bShowDataList
   * is true.
   */
  private ArrayList<Boolean> ItemSelected = new ArrayList<Boolean>(); // is item selected?

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  //	SET CHECK STATE OF ONE VISIBLE ITEM
	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void CheckItem(int pos, boolean bCheck)
  {
    // Exceptions are logged and ignored, because only rows that are on screen have a child view to
    // update.
    try
    {
      // Child views exist only for visible rows, so the adapter position is shifted by the first
      // visible one: with first visible 10 and pos 12, child 2 is used.
      int firstPos = SelectListView.getFirstVisiblePosition();
      // For a row that is not visible this is null, and the lookup below throws into the catch.
      View itemView = SelectListView.getChildAt(pos - firstPos);
      CheckBox cb = (CheckBox)itemView.findViewById(R.id.CheckBox01);
      cb.setChecked(bCheck);
    }
    catch (Exception e)
    {
      Log.e("DW", "CheckItem : " + e.getMessage());
    }
  }

	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  // CONNECTION FAILED
	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		private void ConnFailed()
		{
		  // Shows the connection error and closes the screen; it is used for any web reply that
		  // matches none of the known markers.
		  Common.toastMessage(getString(R.string.app_connectionerr));
			finish();
		}		

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // FILL LIST
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void FillList()
    {

      // Builds <data>/DotWalker/_database or <data>/DotWalker/_route from Mode, the same folders
      // that DataFolder points to.
      String dataPath = Common.getDwData() + "/DotWalker";
      if(Mode == MODE_DATABASE)dataPath += "/_database";
	    else dataPath += "/_route";
      // A local list is shown from here on, so row taps index DataList and the search menu item
      // becomes visible again.
      ListType = 0;
      // Asks for the menu to be prepared again so onPrepareOptionsMenu sees the new ListType.
      ActivityCompat.invalidateOptionsMenu(this);               // refresh menu

      // create folder if not exists
      try
      {
        // The folder is created on first use; if that throws, the list is left unchanged and a
        // toast shows the error.
        File dc = new File(dataPath+"/");
        if(dc.exists() == false)
        {
          dc.mkdir();
        }
      }
      catch (Exception e)
      {
        Common.toastMessage(e.getLocalizedMessage());
        return;
      }
        			
      // Both lists are cleared together so their indexes stay paired.
      DataList.clear();			
      ItemSelected.clear();
      File f = new File(dataPath);
      File[] files = f.listFiles();
      // Only subfolders become entries; plain files are skipped.
      for (File inFile : files)
      {
        if(inFile.isDirectory()){
          String folderName = inFile.getName();
          // Folders whose name starts with "_" are never listed.
          if(folderName.startsWith("_") == false)
          {

            boolean add = true;
	          // Case-insensitive substring match, since SearchTitle is already lowercase: the
	          // filter "park" keeps "City Park".
	          if(SearchTitle.length() > 0)add=folderName.toLowerCase().contains(SearchTitle);
	          if(add)DataList.add(folderName);
	          // One flag is added per folder shown.
	          if(add)ItemSelected.add(false);

          }

        }
      }
      // Only DataList is reordered; every flag is still false at this point, so the pairing of
      // names and flags stays correct.
      Collections.sort(DataList, String.CASE_INSENSITIVE_ORDER);

      // In selection mode, the checkable adapter shares ItemSelected, so its boxes show the
      // current flags.
      if(bShowDataList)
      {
        ListArrayCheckable adapter = new ListArrayCheckable(this, DataList, ItemSelected);    // attach checkable list
        SelectListView.setAdapter(adapter);

      }
      else {
        ListArrayAdapter adapter = new ListArrayAdapter(this, DataList);    // attach list to variable
        SelectListView.setAdapter(adapter);
      }
    }						

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // FILL LIST WEB
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void FillListWeb_Routes()
    {
      // Refreshes the menu for the coming list change; ListType itself is set below only when
      // entries exist.
      ActivityCompat.invalidateOptionsMenu(this);           // refresh menu
      WebList.clear();			
      WebListIndex.clear();						
	    setTitle(getString(R.string.openroute_menu_web));

      // Turns the titles parsed from the last web reply into display rows.
      for(int i=0;i<XmlPullParsing.WebRoute_Titles.size();i++)
      {
        // add to list
        String title = XmlPullParsing.WebRoute_Titles.get(i).toString().replace("_"," ");
        // A title that starts with "[" is a directory: "[..]" gets the "up" label and any other
        // gets the folder label.
        if(title.startsWith("[", 0))
        {
          title = title.contentEquals("[..]") ? (title+" "+getString(R.string.dir_up)) : (title+" "+getString(R.string.dir_folder));
        }

        // The check uses the display title, with underscores already turned into spaces.
        boolean isDownloaded = IsAlreadyDownloaded(title);
        if(isDownloaded)title+="\n"+getString(R.string.dir_downloaded);

        // Both lists grow together, so WebListIndex.get(row) is always valid for a shown row.
        WebList.add(title);
        WebListIndex.add(i);
      }

      // With no entries the previous list and ListType are left as they were, and only a toast is
      // shown.
      if(WebList.size() > 0)
      {
        ListType = 1;
        ListArrayAdapter adapter = new ListArrayAdapter(this, WebList);
        SelectListView.setAdapter(adapter);
      }
      else Common.toastMessage(getString(R.string.newroute_noweb));

    }

	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  // GET WEB: DOWNLOAD
	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  private void GetWebRoute_Download(String Title, String ImportPath)
	  {
		  // Setup download	
		  Common.getDwData();
		  // The local target is the title with underscores replaced by spaces, inside the current
		  // route or database folder.
		  String exportPath = Common.getDwData()+ DataFolder+Title.replace("_"," ");
		  // The target is refused unless it resolves inside the data folder, so a title such as
		  // "../x" ends here with the connection error toast.
		  if(!isInsideFolder(new File(Common.getDwData()+ DataFolder), new File(exportPath)))
		  {
		    Common.toastMessage(getString(R.string.app_connectionerr));
		    return;
		  }
		  // Both paths are kept in fields because the unzip step reads the export path after the
		  // download reply arrives.
		  SelWebExportPath = exportPath;
		  SelWebImportPath = ImportPath;
		  // Run
		  String act = "RouteDownload";
		  // In database mode the action becomes "RouteDownloadAsDB"; the reply is handled in
		  // onSuccess.
		  if(Mode ==MODE_DATABASE)act+="AsDB";
		  new MapService(this,act,onResponseListener).execute(SelWebImportPath,"200");
	  }	
	
	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  // IS TARGET INSIDE BASE FOLDER
	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  private boolean isInsideFolder(File base, File target)
	  {
	    try
	    {
	      // Canonical paths resolve "..", "." and links before the two paths are compared.
	      String basePath = base.getCanonicalPath();
	      String targetPath = target.getCanonicalPath();
	      // The separator is appended so that a sibling such as "/base_x" does not match "/base",
	      // and the base folder itself is not accepted as a target.
	      return targetPath.startsWith(basePath + File.separator);
	    }
	    catch(IOException e)
	    {
	      // If a path cannot be resolved, the target is treated as outside.
	      return false;
	    }
	  }

	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  // WEB GET: UNZIP
	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  private void GetWebRoute_Unzip()
	  {
		  // A failure to create the folder is ignored, and the unzip request is sent anyway.
		  try
		  {
		    (new File(SelWebExportPath)).mkdir();
		  }
		  catch(Exception e){}
		  // Unzip downloaded data
		  new MapService(this,"Unzip",onResponseListener).execute(SelWebExportPath,"200");
	  }
	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  // WEB MAP GET LIST
	  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  private void GetWebRoutes(String Path)
	  {
      // An empty path means the top-level listing, chosen by mode: "src=db" for databases and
      // "src=rt" for routes.
      if(Path.length() == 0)
      {
        Path = Settings.WebRoutesURL + "dir.php?src="+ (Mode ==MODE_DATABASE ? "db":"rt");
      }
	    // The reply goes to onSuccess; "List_OK" there leads on to FillListWeb_Routes.
	    new MapService(this,"RouteList",onResponseListener).execute(Path,"200");
	  }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // IS ALREADY DOWNLOADED
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean IsAlreadyDownloaded(String Title)
    {
      // Compares against the entries of the current route or database folder.
      File dc = new File(Common.getDwData() + DataFolder);
      try
      {
        // If the folder cannot be listed, the exception is swallowed and the result is false.
        File[] files = dc.listFiles();
        for (File inFile : files)
        {
          // Exact, case-sensitive match with a folder name.
          if(inFile.getName().contentEquals(Title))
          {
            return true;
          }
        }			
      }catch(Exception e){}
      return false;
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// RENAME ROUTE ACTION
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void RenameRouteAction()
  {
		// The route that is open now cannot be renamed.
		if(SelRoute.contentEquals(XmlPullParsing.CurrentRoute))
		{
		  Common.toastMessage(getString(R.string.app_cannotrename));
		}
		else
		{
		  Intent intent = new Intent(this, NewRouteActivity.class);
		  // The extras select how NewRouteActivity behaves; the new name comes back as result code
		  // 8 and is applied in onActivityResult.
		  intent.putExtra("Mode", (Mode ==MODE_DATABASE ? 12 : 2));
		  intent.putExtra( "RouteName",SelRoute);
		  // Request code 1 is not tested on return; only result codes are examined.
		  startActivityForResult(intent, 1);
		}
	}	

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // SHOW COMMANDS
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void ShowCommands(){
    // Opens the command list; the choice returns as result code 90 with a "Sel" extra, and the
    // Mode value 29 or 9 follows the current mode.
    Intent intent = new Intent(this, OptionsListActivity.class);
    intent.putExtra( "Mode",(Mode ==MODE_DATABASE ? 29 : 9));
    intent.putExtra("Sel",0);								
    startActivityForResult(intent,0);
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // OPEN ROUTER
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void ShowRouter()
  {
    // Starts the router from the current position, with the destination zeroed and autorun off.
    Intent intent = new Intent(this, RouterActivity.class);
    intent.putExtra( "lat",currentLat);
    intent.putExtra( "lng",currentLng);
    intent.putExtra( "lat_dest",0);
    intent.putExtra( "lng_dest",0);
    intent.putExtra( "point","");
    intent.putExtra( "address","");
    intent.putExtra( "mode", 0);
    intent.putExtra( "autorun", false);

    startActivityForResult(intent, 1);
  }
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SAVE RECORDED ROUTE
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void ShowSaveRecordDialog()
  {												
		// Set before the name dialog opens so that its result code 8 is treated as the recording's
		// name.
		RecordNameQuery = true;
		// Suggested name taken from Common.GetFreeName, offered as the default in the name dialog.
		String free = Common.GetFreeName();
		Intent intent = new Intent(this, NewRouteActivity.class);
		intent.putExtra( "name",free);
		startActivityForResult(intent,0);
	}												

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // SHOW SEARCH
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void ShowSearchDialog()
  {
    // The filter text comes back as result code 13 in the "filter" extra.
    Intent intent = new Intent(this, PointFilterActivity.class);
    intent.putExtra( "Mode", 2);
    intent.putExtra("Dialog",getString(R.string.openroute_menu_search));								
    intent.putExtra("Title",SearchTitle);
    intent.putExtra("Desc","");								
    startActivityForResult(intent,0);
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // POI_TICKBOX_SUPPORT
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void loadDatabaseSelection()
  {
    // Must run after FillList, because the flags are set by DataList index; saved names no longer
    // in the list are skipped.
    for(int i = 0; i<Common.PoiDatabases.size(); i++)
    {
      String name = Common.PoiDatabases.get(i);
      if(DataList.contains(name))
      {
        // indexOf gives the first match, and FillList adds each folder name once.
        int idx = DataList.indexOf(name);
        ItemSelected.set(idx, true);
      }
    }
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // POI_TICKBOX_SUPPORT
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void saveDatabaseSelection()
  {
    // Replaces the stored selection with the ticked names; databases hidden by the search filter
    // are not in DataList, so they are not kept.
    Common.PoiDatabases.clear();
    for(int i=0; i<DataList.size(); i++)
    {
      if(ItemSelected.get(i))
      {
        Common.PoiDatabases.add(DataList.get(i));
      }
    }
  }
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // POI_TICKBOX_SUPPORT
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private void updateDatabaseSelectionTitle()
  {
    // Counts ticked entries for the title.
    int nItemsSelected = 0;
    for(int i =0; i<ItemSelected.size(); i++)if(ItemSelected.get(i))nItemsSelected++;
    // With 3 ticked entries the title reads as the database menu text followed by " (3)".
    String title = getString(R.string.main_menu_database)+" ("+Integer.toString(nItemsSelected)+")";
    setTitle(title);
  }

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ROUTE FROM INTENT
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every branch below tests resultCode alone, so several independent blocks handle the
		// possible codes.
		super.onActivityResult(requestCode, resultCode, data);
	  // Logs the result code of each returning child screen.
	  Log.e("DW","OpenRouteRet: "+Integer.toString(resultCode));

    // get filter name
    if(resultCode  == 13)
    {
      // The filter is lowercased because FillList compares it against lowercased folder names.
      if (data.hasExtra("filter"))
      {
        SearchTitle = data.getExtras().getString("filter").toLowerCase();
        FillList();
      }
    }
    // END FILTER

		if(resultCode == 26){
		  // Code 26 is passed back to the caller with an empty SelFile, and this screen closes.
		  Intent output_intent = new Intent();														
		  output_intent.putExtra("SelFile","");
		  setResult(resultCode,output_intent);
		  finish();
		}

		// opening option list
		if(resultCode == Activity.RESULT_OK)
    {
      // An OK result reopens the command list in mode 9.
      Intent intent = new Intent(this, OptionsListActivity.class);
      intent.putExtra( "Mode", 9);
      startActivityForResult(intent,0);
    }
		// closing
		if(resultCode == Activity.RESULT_CANCELED)finish();
		// Code 66, like a cancel, just closes this screen.
		if(resultCode == 66)finish();
		// reset choice
		if(resultCode == 90)
		{
			// Without "Sel" the command choice is ignored.
			if(data.hasExtra("Sel"))
			{
				int sel_option = data.getExtras().getInt("Sel");
        // Kept so that onListItemClick can act on the next tapped row.
        OptComm = sel_option;
        switch(OptComm)
        {
          // Open, delete and rename all show the local list with a matching title; the action
          // happens when a row is tapped.
          case 1://%	Open route							
            if(Mode ==MODE_DATABASE)setTitle(getString(R.string.db_menu_open));
            if(Mode ==MODE_ROUTE)setTitle(getString(R.string.route_open));
            FillList();
            break;
          // Delete: the list is shown, and a tap asks for confirmation.
          case 2://%	Delete route							
            if(Mode ==MODE_DATABASE)setTitle(getString(R.string.db_menu_delete));
            if(Mode ==MODE_ROUTE)setTitle(getString(R.string.route_del));
            FillList();
            break;
          // Rename: a tap opens the name dialog through RenameRouteAction.
          case 3://%	Rename route							
            if(Mode ==MODE_DATABASE)setTitle(getString(R.string.db_menu_rename));
            if(Mode ==MODE_ROUTE)setTitle(getString(R.string.newroute_rename));
            FillList();
            break;
          // The caller receives result 3 with the marker "&newdb" or "&new" in SelFile and newdata
          // set to true, instead of a folder name.
          case 4://%	new route
            Intent output_intent = new Intent();
            output_intent.putExtra("SelFile",(Mode ==MODE_DATABASE?"&newdb":"&new"));
            output_intent.putExtra("newdata",true);
            setResult(3,output_intent);
            finish();
            break;
          // route - open in router
          case 92:
            // Opens the router from the position given at start.
            ShowRouter();
	          break;
          // web data list
          case 93:
            // An empty path requests the top-level web listing for the current mode.
            GetWebRoutes("");
            break;

          // Closing the active route: result 4 carries an empty SelFile and a message naming
          // XmlPullParsing.CurrentRoute.
          case 8:
            // close route
            output_intent = new Intent();
            output_intent.putExtra("SelFile","");
            String message = (Mode ==MODE_DATABASE ? getString(R.string.mess_db_closed,XmlPullParsing.CurrentRoute) : getString(R.string.mess_rt_closed,XmlPullParsing.CurrentRoute));
            output_intent.putExtra("message",message);
            setResult(4,output_intent);
            finish();
            break;

          // stop route recording and save it
          case 6:
            // Only acts while recording is on; otherwise nothing happens and this screen stays
            // open.
            if(RouteRecord.Enabled)
            {
              RouteRecord.Enabled = false;
              // The current position is added as the last point before the record is saved.
              RouteRecord.AddLoc(Common.Lat, Common.Lng,"","","");
              RouteRecord.AddLastPointAddress();
              // Save errors are ignored, and the screen closes either way.
              try{RouteRecord.SaveRecord("");}catch(Exception e){}
              finish();
            }
            break;
          // When route.txt exists its text is shown and the screen closes; otherwise control falls
          // through into case 10.
          case 9:
            // show route stats
            String addr_cesta = XmlPullParsing.GetDataPath()+"/route.txt";
            File dc = new File(addr_cesta);
            if(dc.exists())
            {
              String s ="";
              try{
                // Reads the file line by line, and each line is kept with a trailing newline.
                BufferedReader br = new BufferedReader(new FileReader(dc));
                String line;
                while ((line = br.readLine()) != null) {
                  s+=(line+"\n");
                }
                br.close();
              }
              catch(Exception e){}
              // now show result
              Intent intent = new Intent(this, AboutActivity.class);
              intent.putExtra( "Title",getString(R.string.app_route_saved_stat));
              intent.putExtra("Content",s);
              startActivity(intent);
              finish();
              break;
            }
            // no stats: continue with save as
          // save route as database / database as route
          case 10:
            // Confirmation before saving the open data as the other kind; only Yes returns a
            // result.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_yes_no);
            TextView mess = (TextView) dialog.findViewById(R.id.text) ;
            mess.setTextSize(Settings.TextSize);
            if( Mode ==MODE_DATABASE){
              mess.setText(getString(R.string.saveas_route));
            }
            else{
              mess.setText(getString(R.string.saveas_db)+"\n"+XmlPullParsing.CurrentRoute);

            }

            Button btn = (Button) dialog.findViewById(R.id.dialogButtonYes);
            btn.setTextSize(Settings.TextSize);
            btn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v){
                dialog.dismiss();
                // send choosed route path
                Intent output_intent = new Intent();														
                output_intent.putExtra("SelFile",XmlPullParsing.CurrentRoute);
                // AsDb is 0 in database mode and 1 in route mode, which is the reverse of a plain
                // open in onListItemClick.
                int modeAsDb = Mode ==MODE_DATABASE ? 0 : 1;
                output_intent.putExtra("AsDb", modeAsDb);
                setResult(10,output_intent);
                finish();
              }
            });

            btn = (Button) dialog.findViewById(R.id.dialogButtonNo);
            btn.setTextSize(Settings.TextSize);
            btn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                dialog.dismiss();
              }
            });
            dialog.show();
            break;
        }
			}											
		}	

		// NAVIGATE, THROUGH THIS ACTIVITY
		if(resultCode == 70)
		{
		  // The received intent is passed on as this screen's result with code 17, and the screen
		  // then closes.
		  if(data.hasExtra("NavigFile"))
		  {
		    data.putExtra("NavigFile", data.getExtras().getString("NavigFile"));
		  }
		  // Re-send data by this activity
			setResult(17,data);			
		  finish();
		}

		// reset choice
		if(resultCode == 12)
		{
			// Code 12 carries a command for SelRoute, the row selected before.
			if(data.hasExtra("Sel"))
			{
				int sel_option = data.getExtras().getInt("Sel");

				// open route		
				if(sel_option == 1)
				{												
					// send choosed route path
					Intent output_intent = new Intent();														
					// Opening returns the folder name with result 3.
					output_intent.putExtra("SelFile",SelRoute);
					setResult(3,output_intent);
					finish();
				}						
				// delete route
				if(sel_option == 2)
				{
					// Delete asks first; only Yes removes the folder.
					final Dialog dialog = new Dialog(this);
		      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		      dialog.setContentView(R.layout.dialog_yes_no);
		      TextView mess = (TextView) dialog.findViewById(R.id.text) ;
		      mess.setTextSize(Settings.TextSize);
		      mess.setText(getString(R.string.openroute_delroutequery) + "\n" + SelRoute);

			    Button btn = (Button) dialog.findViewById(R.id.dialogButtonYes);
		      btn.setTextSize(Settings.TextSize);
		      btn.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v){
				      dialog.dismiss();
				      // Deletes the folder, refreshes the list, then closes the active route if it
				      // was the deleted one.
				      XmlPullParsing.DeleteRoute(Common.getDwData()+DataFolder+SelRoute);													
				      FillList();
							// close active route
							if(SelRoute.contentEquals(XmlPullParsing.CurrentRoute))
							{
							  XmlPullParsing.CloseRoute();
							}
			      }
					});

			    btn = (Button) dialog.findViewById(R.id.dialogButtonNo);
		      btn.setTextSize(Settings.TextSize);
		      btn.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View v) {
				      dialog.dismiss();
				    }
			    });
					dialog.show();
				}
				// rename file
				if(sel_option == 3)
				{
					// Rename goes through the same check that the current route is not renamed.
					RenameRouteAction();
				}												
			}
		}												

		// open point edit
		if(resultCode == 5)
		{
			// Opens the point editor for the index in "Sel", with coordinates 0.
			if(data.hasExtra("Sel"))
			{
				int sel_option = data.getExtras().getInt("Sel");
	  		Intent intent = new Intent(this, PointEditActivity.class);
				intent.putExtra("Point_Lat",0);
				intent.putExtra("Point_Lng",0);
				intent.putExtra("Point_Index",sel_option);
	  		startActivityForResult(intent, 1);												
			}
		}
		
		// REFRESH LIST
		if(resultCode == 9)
		{
		  // Reloads the local list and switches taps to the open action.
		  FillList();
      OptComm = 1;
		}		

		// NEW ROUTE -> rename choosed
		if(resultCode == 8)
		{
			// Code 8 returns a name from NewRouteActivity, used either to save a recording or to
			// rename.
			if(data.hasExtra("Name"))
			{
				String newname = data.getExtras().getString("Name");
				// RecordNameQuery is set only by ShowSaveRecordDialog.
				if (RecordNameQuery)
				{
				  // Settings.Debug is cleared before the recording is saved.
				  Settings.Debug = "";

					// The flag is reset first; choosing No below calls ShowSaveRecordDialog, which
					// sets it again.
					RecordNameQuery = false;
					// A non-empty name saves the recording under that name and closes; an empty
					// name asks whether to cancel the recording.
					if(newname.length() > 0)
					{
					  try{RouteRecord.SaveRecord(newname);}catch(Exception e){}
					  finish();
					}
					else
					{
					  final Dialog dialog = new Dialog(this);
				    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    dialog.setContentView(R.layout.dialog_yes_no);
				    TextView mess = (TextView) dialog.findViewById(R.id.text) ;
				    mess.setTextSize(Settings.TextSize);
				    mess.setText(getString(R.string.openroute_record) + "\n" + getString(R.string.route_record_cancel));

					  Button btn = (Button) dialog.findViewById(R.id.dialogButtonYes);
				    btn.setTextSize(Settings.TextSize);
				    btn.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v){
						    // Yes closes the screen without saving the record.
						    dialog.dismiss();
						    finish();
					    }
					  });

					  btn = (Button) dialog.findViewById(R.id.dialogButtonNo);
				    btn.setTextSize(Settings.TextSize);
				    btn.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
						    dialog.dismiss();
                ShowSaveRecordDialog();
					    }
					  });
					  dialog.show();
					}
				}
				else
				{
					// Renames the folder of SelRoute to the new name inside the same data folder,
					// then refreshes the list.
					File dc = new File(Common.getDwData()+DataFolder+SelRoute);
					File dcnew = new File(Common.getDwData()+DataFolder+newname);
					dc.renameTo(dcnew);
					FillList();
          // The toast names the old folder, SelRoute.
          Common.toastMessage(Mode ==MODE_DATABASE ? getString(R.string.mess_db_renamed,SelRoute) : getString(R.string.mess_rt_renamed,SelRoute));
				}
			}
		}		

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ONCREATE
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
  public void onCreate(Bundle savedInstanceState)
  {
	  // Logs the screen start.
	  Log.e("DW", "OpenRouteActivity");
		
    super.onCreate(savedInstanceState);																	
    // The list view must exist before FillList or any adapter is set.
    setContentView(R.layout.activity_open_route);
    setTitle(getString(R.string.main_menu_route));
    
  	// load views
    SelectListView = (ListView)findViewById(R.id.SelectListView);

  	// click on some item
    SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  																								
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  																			
        // Taps go to onListItemClick with the adapter position.
        onListItemClick(	position, id );           																														
      }
    });						

		// get mode
    Bundle extras = getIntent().getExtras();
    // Without extras, Mode stays 0, data_list stays false, and the command list opens.
    if(extras != null)
    {
			Mode = extras.getInt("Mode");
			currentLat= extras.getDouble("lat");
			currentLng= extras.getDouble("lng");
			Mode = extras.getInt("Mode");	
      // The key is checked first, so the flag is only changed when the caller sends it.
      if(extras.containsKey("data_list"))bShowDataList = extras.getBoolean("data_list",false);

		}												
		// check mode - database
		if(Mode ==MODE_DATABASE)
		{
  		// onCreate runs once per instance, so the suffix is appended only once.
  		DataFolder+="_database/";
		}//routes
		else
		{
			DataFolder+="_route/";
		}				
		// get data
    if(bShowDataList)
    {
      // Selection mode always lists databases, whatever Mode the caller sent.
      Mode = MODE_DATABASE;
      FillList();
      // Ticks the saved databases only after the list exists, then shows the count in the title.
      loadDatabaseSelection();

      updateDatabaseSelectionTitle();
      OptComm = 9015;
    }
    else {
      // In the normal flow, nothing is listed until a command comes back from the options list.
      ShowCommands();
    }

  }

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ON CREATE OPTIONS MENU
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    // Item 0 is search, and item 1 (select all) is added only in selection mode.
    super.onCreateOptionsMenu(menu);
  	menu.add(0,  0,  0, getString(R.string.openroute_menu_search));
  	if(bShowDataList) menu.add(0,  1,  0, getString(R.string.app_selectall));
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // In selection mode, back stores the ticked databases and closes; otherwise it reopens the
    // command list and the key is consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      if(bShowDataList)
      {
        Log.e("DW","back to POI...");
        // save POI database list

        saveDatabaseSelection();
        finish();
        return true;
      }
      else ShowCommands();
      return true;
    }

    // Other keys keep the default handling.
    return super.onKeyDown(keyCode,event);
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// LIST ITEM CLICK
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  void onListItemClick( int position, long id ) 
  {
    // In selection mode a tap toggles the flag, the visible checkbox and the counted title, and
    // never returns a result.
    if (bShowDataList)
    {
	    // POI TICKBOX SUPPORT
      boolean bSel = ItemSelected.get(position);
	    // The flag is updated first; the adapter reads it when rows are redrawn.
	    ItemSelected.set(position, !bSel);
	    CheckItem(position,!bSel);
      updateDatabaseSelectionTitle();
    }

    else
    {
      // In a web list, the row index goes through WebListIndex to reach the parsed href and title.
      if (ListType == 1)
      {
        // Get row id
        int WebIndex       = WebListIndex.get(position);
        // WebIndex indexes the parsed web arrays, not the visible rows.
        String WebFile     = XmlPullParsing.WebRoute_Href.get(WebIndex).toString();
        // The raw title keeps its underscores; GetWebRoute_Download turns them into spaces.
        String WebFileTite = XmlPullParsing.WebRoute_Titles.get(WebIndex).toString();
        String WebFoldTitle = WebFileTite.replace("_", " ");

        // An href that contains ".zip" is downloaded; any other href is loaded as the next web
        // listing.
        if (WebFile.contains(".zip"))
        {
          // Confirm: if already downloaded
          if (IsAlreadyDownloaded(WebFoldTitle))
          {
            // An existing local folder of that name is only replaced after confirmation.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_yes_no);
            TextView mess = (TextView) dialog.findViewById(R.id.text);
            mess.setTextSize(Settings.TextSize);

            mess.setText(getString(R.string.data_overwrite) + "\n" + WebFoldTitle);
            Button btn = (Button) dialog.findViewById(R.id.dialogButtonYes);
            btn.setTextSize(Settings.TextSize);
            btn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                dialog.dismiss();
                // The download runs only after Yes; No leaves the list as it is.
                GetWebRoute_Download(WebFileTite, WebFile);
              }
            });

            btn = (Button) dialog.findViewById(R.id.dialogButtonNo);
            btn.setTextSize(Settings.TextSize);
            btn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                dialog.dismiss();
              }
            });
            dialog.show();
          }
          else
          {
            // Download
            GetWebRoute_Download(WebFileTite, WebFile);
          }
        }
        // Reload list
        else GetWebRoutes(WebFile);
      }
      else
      {
        // Stored on every tap so that the delete and rename dialogs act on this row.
        SelRoute = DataList.get(position);
        // OptComm selects the action; with no command chosen yet, a tap only records SelRoute.
        if (OptComm == 1)
        {
          // send choosed database
          Intent output_intent = new Intent();
          output_intent.putExtra("SelFile", DataList.get(position));
          // AsDb is 1 in database mode and 0 otherwise.
          int modeAsDb = Mode == MODE_DATABASE ? 1 : 0;
          output_intent.putExtra("AsDb", modeAsDb);
          setResult(3, output_intent);
          finish();
        }
        else if (OptComm == 9015)
        {
          // send choosed database
          Intent output_intent = new Intent();
          output_intent.putExtra("SelFile", DataList.get(position));
          int modeAsDb = Mode == MODE_DATABASE ? 1 : 0;
          output_intent.putExtra("AsDb", modeAsDb);
          // Same reply as an open, but returned with result code 9015.
          setResult(9015, output_intent);
          finish();
        }
        else if (OptComm == 2)
        {
          // "%1" in the question text is replaced by the folder name.
          String mess = (Mode == MODE_DATABASE ? getString(R.string.openroute_deldatabasequery).replace("%1", SelRoute) : getString(R.string.openroute_delroutequery).replace("%1", SelRoute));
          final Dialog dialog = new Dialog(this);
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          dialog.setContentView(R.layout.dialog_yes_no);
          TextView textInfo = (TextView) dialog.findViewById(R.id.text);
          textInfo.setTextSize(Settings.TextSize);
          textInfo.setText(mess);

          Button btn = (Button) dialog.findViewById(R.id.dialogButtonYes);
          btn.setTextSize(Settings.TextSize);
          btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
              dialog.dismiss();
              // The folder is deleted, then the active route is closed if it was this one, and the
              // list is refreshed.
              XmlPullParsing.DeleteRoute(Common.getDwData() + DataFolder + SelRoute);
              // close active route
              if (SelRoute.contentEquals(XmlPullParsing.CurrentRoute)) {
                XmlPullParsing.CloseRoute();
              }
              FillList();
              // The toast names the deleted folder.
              String deletemessage = (Mode == MODE_DATABASE ? getString(R.string.mess_db_deleted,SelRoute) : getString(R.string.mess_rt_deleted,SelRoute));
              Common.toastMessage(deletemessage);
            }
          });

        btn = (Button) dialog.findViewById(R.id.dialogButtonNo);
        btn.setTextSize(Settings.TextSize);
        btn.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
        dialog.show();
      }// rename file
      else if (OptComm == 3)
      {
        // Same path as the rename command in onActivityResult.
        RenameRouteAction();
      }
    }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu)
  {
		// Search filters only local folders, so item 0 is hidden while a web list is shown.
		if(ListType ==0)menu.getItem(0).setVisible(true);else menu.getItem(0).setVisible(false);
    return true;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
		switch (item.getItemId()) 
		{
			// search
			case 0:  
				// The search dialog returns its text as result code 13.
				ShowSearchDialog();
				return false;  		
      case 1:
        // Every flag of the folders shown is set. CheckItem fails quietly for rows off screen.
        for(int i=0; i<ItemSelected.size(); i++)
        {
          // Sets each flag and each visible checkbox.
          CheckItem(i,true);
          ItemSelected.set(i,true);
        }
        // The title then shows the full count.
        updateDatabaseSelectionTitle();
        break;
		}
		return false;
	}  	

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// RESPONSE LISTENER
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
    // A failed web request shows the error in a dialog, and the screen stays open.
    public void onFailure(String error) {
      AlertDialog.Builder builder = new AlertDialog.Builder(OpenRouteActivity.this);
      builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
          }
        });
      // The message text is shown as received.
      builder.setMessage("Failure. Message: " + error);
      builder.show();
    }

    // Replies are matched by substring in this order, so a reply that contains "List_OK" is never
    // read as a download or unzip reply.
    public void onSuccess(String webdata) {

      String error_msg = "";
      if(webdata.contains("List_OK")){
        // The parsed web titles are shown first, and then the title may get any extra reply text.
        FillListWeb_Routes();
        // append extra response text to the title
        if(webdata.equals("List_OK") ==false){
          // Any text around the marker is appended to the title: "List_OK abc" adds " abc".
          error_msg = webdata.replace("List_OK","");
          setTitle(getString(R.string.openroute_menu_web)+error_msg );
        }
      }
      else if(webdata.contains("Download_OK")){
        // A finished download starts the unzip into SelWebExportPath.
        GetWebRoute_Unzip();
      }
      else if(webdata.contains("Unzip_OK")){
        // After unzipping, the local list is shown, and a tap opens the new entry.
        if(Mode ==MODE_DATABASE)setTitle(getString(R.string.db_menu_open));
        else setTitle(getString(R.string.route_open));
        FillList();
        OptComm = 1;
      }
      // Connection failed
      else
      {
        // Any other reply counts as a failed connection, and the screen closes.
        ConnFailed();
      }
    }
  };									
  
}
