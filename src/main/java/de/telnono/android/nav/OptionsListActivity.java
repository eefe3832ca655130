/*
 * Serves as one list screen for many menus of the navigation app: settings, point and route
 * options, route recording, and tracking and messaging with peers. The integer Mode, read from the
 * launching intent in onCreate, picks a Show* method that fills the row lists (PointList with
 * CmdList and ChkList, or with ItemIndex for point rows) and installs an adapter on the single
 * ListView. The item click listener branches on Mode and on the row's command code, and either
 * redraws the list for a submenu under a new Mode or sets a result code for the caller and
 * finishes. The back key walks the same submenus upward. Server requests go through CloudService
 * and come back to onCloudResponseListener keyed by an action label, while a 500 ms timer on the
 * UI thread carries out a pending peer address lookup.
 */
package de.telnono.android.nav;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import cz.telsaza.dotwalker.R;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each list-building method clears the shared row lists, sets the title and installs a new adapter
 * on the same ListView, so moving to a submenu replaces the whole list instead of opening a new
 * screen. Most values read and written here are static fields of Settings, XmlPullParsing,
 * RouteRecord and Common.
 */
public class OptionsListActivity extends AppCompatActivity  {    
    /**
     * The one list view every mode reuses; it is bound in onCreate before any Show* method runs,
     * and CheckItem reaches into its visible child rows.
     */
    private ListView SelectListView;
	/**
	 * Options menu kept from onCreateOptionsMenu so SetMenuVisible can hide or show its items
	 * later; it stays null until the system has created the menu, which SetMenuVisible checks
	 * before touching it.
	 */
	private Menu menu=null;

    /**
     * Mode values. One integer picks the list built in onCreate, the branch taken in the item
     * click handler and the step taken by the back key. Several modes are used as bare numbers
     * instead of constants, such as 1, 4 to 7, 111 to 122 and 227.
     */
    public static final int MODE_ANNOUNCE = 30;
    /**
     * Entered only from the announce list (command 2); its rows toggle the on-site announcement
     * flags in place.
     */
    private static final int MODE_ANNOUNCE_ONSITE = 117;


    public static final int MODE_APPPROACH = 118;
    /**
     * Submodes of the approach alert list, entered through the rows with codes -100 and -200; a
     * pick in either stores the row code in Settings.ApproachSteps.
     */
    public static final int MODE_APPPROACH_BYDIST = 1181;
    public static final int MODE_APPPROACH_BYTIME = 1182;

    public static final int MODE_ATPOINTLIST = 128;
    public static final int MODE_COMPASS = 8;
    public static final int MODE_CONTACTS = 25;
    public static final int MODE_CONTEXT_OPTIONS = 38;
    public static final int MODE_DATABASE = 29;
    public static final int MODE_DONATE = 132;
    public static final int MODE_GETADDRESS = 23;
    public static final int MODE_HELP = 14;
    public static final int MODE_KEYBOARD = 125;
    public static final int MODE_KEYBOARD_COMMANDS = 126;
    public static final int MODE_MAP = 16;
    public static final int MODE_MAP_LAYER = 19;
    public static final int MODE_MEDIA = 123;
    public static final int MODE_MEDIA_COMMANDS = 124;
    public static final int MODE_NEARESTLIST = 20;
    public static final int MODE_NEAR_OPTIONS = 13;
    public static final int MODE_POINT = 10;
    public static final int MODE_POINTCONTEXT = 18;
    public static final int MODE_POINTLOCATION = 32;
    public static final int MODE_POINT_INFO = 3;
    public static final int MODE_POINT_LIST = 2;
    public static final int MODE_ROUTE = 9;
    public static final int MODE_ROUTECONTEXT = 31;
    public static final int MODE_ROUTEMODE = 12;
    public static final int MODE_ROUTERECORD = 15;
    public static final int MODE_ROUTERECORD_ANGLE = 26;
    public static final int MODE_SETTINGS = 11;
    public static final int MODE_SHAREOPTIONS = 22;
    /**
     * Set by ShowSuperPeersList; in this mode a tap on a row asks whether to remove that
     * superpeer.
     */
    public static final int MODE_SHARE_SUPERPEER = 22001;
    public static final int MODE_TRACKED_POINT = 43;
    public static final int MODE_SOUND = 127;
    public static final int MODE_SORTED_POINTS = 27;
    public static final int MODE_STATS = 33;
    public static final int MODE_TIME_TO_POINT = 37;
    public static final int MODE_TRACKINGPEERSLIST = 21;
    public static final int MODE_TRACKINGMESSAGES = 24;
    public static final int MODE_VIBRATIONS = 129;
    public static final int MODE_VOICE = 39;
    public static final int MODE_VOICE_COMMANDS = 130;
    public static final int MODE_VOICE_COMMAND = 131;
    public static final int MODE_VOICE_ENGINE = 40;
    public static final int MODE_VOICE_PITCH = 41;
    public static final int MODE_VOICE_RATE = 42;
    public static final int MODE_ROUTE_ROUTERMODE = 35;
    /**
     * Formats speech rate and pitch with at most one decimal place, so 1.1F shows as "1.1" and
     * 1.0F as "1".
     */
    private static final NumberFormat nf = new DecimalFormat("#.#");

	/**
	 * Holds only the options adapter built by SetAdapterOpt; SetAdapter installs its adapter
	 * without keeping a reference.
	 */
	private ArrayAdapter<String> listAdapter ;
    /**
     * Row captions of the current list. Position i here lines up with position i in CmdList and
     * ChkList, or in ItemIndex for point lists.
     */
    private final ArrayList<String> PointList = new ArrayList<String>();
    /**
     * Plain formatted addresses from the geocoding answer, one per row in the same order as
     * PointList, so MODE_GETADDRESS can return the address of the tapped row without the distance
     * and heading text appended to the caption.
     */
    private final ArrayList<String> PointList_Address = new ArrayList<String>();
    /**
     * Maps a list row to the point index in XmlPullParsing, because point lists leave out disabled
     * points and row numbers then differ from point indexes.
     */
    private final ArrayList<Integer> ItemIndex = new ArrayList<Integer>();

    //just for search results
    private final ArrayList<String> PointList_Found = new ArrayList<String>();
    /**
     * DoSearch collects matches here first, so the visible-point pass can finish before the lists
     * shown to the user are overwritten.
     */
    private final ArrayList<Integer> ItemIndex_Found = new ArrayList<Integer>();

    /**
     * Command code per row. The click handler reads CmdList.get(position) as Val when the list is
     * not empty, so the code, not the row position, decides the action and rows can be inserted
     * conditionally without breaking the handler.
     */
    private final ArrayList<Integer> CmdList = new ArrayList<Integer>();
    /**
     * Row style per row, one of the STYLE_ values below; only SetAdapterOpt passes it on, so
     * SetCmdItem rows have no entry here.
     */
    private final ArrayList<Integer> ChkList = new ArrayList<Integer>();
    /**
     * Index of the gesture, media button or key whose command is being chosen: stored when that
     * item is tapped in mode 121, MODE_MEDIA or MODE_KEYBOARD, and read when the command is picked
     * in mode 122, MODE_MEDIA_COMMANDS or MODE_KEYBOARD_COMMANDS.
     */
    private int SelectedGesture = 0;
    private int Mode = 0;
    /**
     * Static, so the selection survives across instances of this activity. The index of the voice
     * command being edited; set by ShowVoiceCommand and used again when the edited phrase comes
     * back with result 8.
     */
    private static int selVcomIndex = 0;
    /**
     * Which of the three phrases of the selected voice command is being edited (0 to 2); result 8
     * writes the returned text into that phrase.
     */
    private static int selVcomSubIndex = 0;

    /**
     * Point to preselect in ShowPointList and ShowSortedPointList, -1 for none; in MODE_POINT_INFO
     * it is the point whose info menu is shown.
     */
    private int PointIndex = -1;
    /**
     * Search terms from the search dialog; DoSearch lowercases them, and an empty term means that
     * field is not tested.
     */
    private String SearchTitle = "";
    private String SearchDesc = "";
    /**
     * When true, picking a row in MODE_POINT_LIST or MODE_NEARESTLIST opens the router for that
     * point instead of returning the point to the caller.
     */
    private boolean bSelectNavigDest=false;

    /**
     * List row that shows PointIndex after disabled points are left out; used to scroll the list
     * to that row.
     */
    private int FilterPointIndex = -1;
    /**
     * Optional title for MODE_POINT_LIST, taken from the "Title" extra; when set it replaces the
     * default route title.
     */
    private String ListTitle = "";
    /**
     * Point index for the point and route context menus, from the "Sel" extra; -1 makes
     * ShowPointContextOptions build the delete-only variant.
     */
    private int PointContextRef = 0;
    /**
     * 1 asks the next timer tick to look up the watched peer's address; the tick resets it to 0,
     * so each request fires once.
     */
    private int PendingAction = 0;
    /**
     * Menu to rebuild when a child activity comes back with result -1 (Activity.RESULT_OK):
     * MODE_SHAREOPTIONS redraws the share options and MODE_POINT the point options.
     */
    private int RecallMode = 0;

	/**
	 * Created and started in onCreate and cancelled in onDestroy, so its ticks stop with the
	 * activity.
	 */
	private Timer myTimer;
	/**
	 * Value of Settings.MapTiles when the map options opened; the back key compares it with the
	 * current value to tell the caller whether tiles were switched.
	 */
	private boolean CurrenMapTileSetting;
	/**
	 * Mode as launched. The options-menu handlers test this instead of Mode, so the scope menu
	 * keeps working while a settings submenu has changed Mode.
	 */
	private int StartMode;
	/**
	 * Resources used for plural strings; assigned in onCreate before any list that formats
	 * distances or times is built.
	 */
	private Resources AppRes;

    //ListView
    private final int STYLE_MENU = 30;
    /**
     * Row styles passed through ChkList to ListArrayAdapterOptions: check box on or off, radio on
     * or off, plain label, button or submenu entry. Toggle rows pick ON or OFF from the current
     * setting with a ternary.
     */
    private final int STYLE_BUTTON = 20;
    private final int STYLE_CHECK_ON = 1;
    private final int STYLE_CHECK_OFF = 0;
    private final int STYLE_LABEL = -1;
    private final int STYLE_RADIO_ON = 11;
    private final int STYLE_RADIO_OFF = 10;

    /**
     * Index of the settings data set being edited, 0 to 6, named by GetSettingScopeString; it
     * starts from Settings.CurrentScope and is changed through the options menu or after a data
     * set is deleted.
     */
    private int SettingScope = 0;

    /**
     * Appends one row to the three lists together, which keeps them the same length so a row
     * position indexes caption, command and style alike. Callers clear the lists with
     * ClearAdapterOpt first and finish with SetAdapterOpt.
     */
    private void AddCommandOpt(String sDesc, int Cmd, int Chk){
        PointList.add(sDesc);
        CmdList.add(Cmd);
        ChkList.add(Chk);
    }

    /**
     * Empties the three row lists together; ItemIndex and PointList_Address are left as they are.
     */
    private void ClearAdapterOpt(){
        PointList.clear();
        CmdList.clear();
        ChkList.clear();
    }

    /**
     * Asks with a yes/no dialog whether to clear the log; only Yes calls XmlPullParsing.ClearLog.
     * It is opened right after logging is switched on in the settings list.
     */
    private void ClearLogFile(){
        final Dialog dialog = new Dialog(OptionsListActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_yes_no);

            TextView tvHeader = (TextView) dialog.findViewById(R.id.text);
            tvHeader.setTextSize(Settings.TextSize);
            tvHeader.setText(getString(R.string.delete_log));
        Button btnOkay = (Button) dialog.findViewById(R.id.dialogButtonYes);
        btnOkay.setTextSize(Settings.TextSize);
        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                XmlPullParsing.ClearLog();
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.dialogButtonNo);

        btnCancel.setTextSize(Settings.TextSize);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Confirms deletion of a settings data set. sc is the options-menu id 51 to 56 and picks the
     * question text; on Yes the data set is removed and the screen moves to a scope that still has
     * data.
     */
    private void DeleteDataSettings(final int sc){
        final Dialog dialog = new Dialog(OptionsListActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_yes_no);

        TextView tvHeader = (TextView) dialog.findViewById(R.id.text);
        tvHeader.setTextSize(Settings.TextSize);
        switch(sc){
            case 53: tvHeader.setText(getString(R.string.setting_data_delete_db_all_q));break;
            case 54: tvHeader.setText(getString(R.string.setting_data_delete_db_q));break;
            case 55: tvHeader.setText(getString(R.string.setting_data_delete_tile_q));break;
            case 56: tvHeader.setText(getString(R.string.setting_data_delete_point_q));break;
            case 51: tvHeader.setText(getString(R.string.setting_data_delete_rt_all_q));break;
            case 52: tvHeader.setText(getString(R.string.setting_data_delete_rt_q));break;
            }

        Button btnOkay = (Button) dialog.findViewById(R.id.dialogButtonYes);
        btnOkay.setTextSize(Settings.TextSize);
        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Menu ids map to scope indexes by subtracting 50: 51 gives scope 1 and 56 gives
                // scope 6, the same numbering GetSettingScopeString and onPrepareOptionsMenu use.
                Settings.RemoveDataSet(sc - 50);
                // After removal the current scope may have no data left, so a scope is chosen
                // again and loaded before the main settings list is redrawn from it.
                SettingScope = Settings.GetAvailableScope();
                Settings.LoadDataSet(SettingScope);
                ShowMainSetting();
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.dialogButtonNo);
        btnCancel.setTextSize(Settings.TextSize);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Updates the check box of a visible row in place instead of rebuilding the adapter, which
     * keeps the scroll position. getChildAt counts only visible children, so the position is
     * shifted by the first visible row: position 12 with row 9 at the top gives child 3.
     */
    private void CheckItem(int index, boolean chk){
        int visibleStartPos = SelectListView.getFirstVisiblePosition();
        View tmpListItem = SelectListView.getChildAt(index-visibleStartPos);
        CheckBox LabelCheck = (CheckBox) tmpListItem.findViewById(R.id.CheckBox01);
        LabelCheck.setChecked(chk);
    }
    /**
     * Filters the visible points by SearchTitle and SearchDesc and shows the matches, with
     * distances when the position is known. It runs when the search dialog returns result 13
     * outside map mode.
     */
    private void DoSearch(){

        PointList_Found.clear();
        ItemIndex_Found.clear();
        PointList.clear();
        ItemIndex.clear();
        // Both terms are lowercased once here and each title and description below as well, so
        // contains() ignores case.
        SearchTitle=SearchTitle.toLowerCase();
        SearchDesc=SearchDesc.toLowerCase();

        // First pass: every point with an enabled value above 1 goes into PointList with its point
        // index in ItemIndex.
        for(int i=0;i< XmlPullParsing.GetSizeAllowed();i++) {
            if(XmlPullParsing.GetEnabled(i)>1) {
                PointList.add(XmlPullParsing.Point_Titles.get(i));
                ItemIndex.add(XmlPullParsing.Point_Index.get(i));
            }
        }

        String list_item,sTitle,sDesc;
        boolean bSearchResult=false;

        // Second pass walks those rows and uses ItemIndex to read each point's title and
        // description from XmlPullParsing.
        for(int i = 0; i< PointList.size(); i++) {
            int itemIdx = ItemIndex.get(i);

            if (((SearchTitle.length()>0) || (SearchDesc.length()>0)) && XmlPullParsing.GetEnabled(itemIdx)>1) {

                sTitle = XmlPullParsing.Point_Titles.get(itemIdx).toString();
                sDesc = XmlPullParsing.Point_Desc.get(itemIdx).toString();

                sTitle=sTitle.toLowerCase();
                sDesc=sDesc.toLowerCase();

                // With both terms set, a point matches only when its title contains the title term
                // and its description contains the description term; with one term only that field
                // is tested. Example: title term "park" with an empty description term matches
                // "Central Park".
                if (SearchTitle.length() > 0 && SearchDesc.length() > 0){
                    if (sTitle.contains(SearchTitle) && sDesc.contains(SearchDesc))
                        bSearchResult = true;
                }else{
                    if (SearchTitle.length() > 0 && SearchDesc.length() == 0) {
                        if (sTitle.contains(SearchTitle)) bSearchResult = true;
                    }else{
                        if (SearchTitle.length() == 0 && SearchDesc.length() > 0){
                            if (sDesc.contains(SearchDesc))
                                bSearchResult = true;
                        }
                    }
                }

                // The flag is cleared as soon as it is read, so the next point starts unmatched.
                if (bSearchResult) {
                    bSearchResult = false;
                    if(XmlPullParsing.GetEnabled(itemIdx)>1){
                        PointList_Found.add(XmlPullParsing.Point_Titles.get(itemIdx));
                        ItemIndex_Found.add(XmlPullParsing.Point_Index.get(itemIdx));
                    }
                }
            }
        }

        // With no terms at all the full visible list from the first pass is shown and the found
        // lists, which stayed empty, are ignored.
        if (SearchTitle.length()==0 && SearchDesc.length()==0){
            ListArrayAdapter adapter = new ListArrayAdapter(OptionsListActivity.this,PointList);
            SelectListView.setAdapter(adapter);
            return;
        }

        // PointList and ItemIndex are rebuilt from the found lists, so row i shows match i and
        // ItemIndex keeps mapping rows to point indexes for the click handler.
        if (PointList_Found.size()>0) {
            PointList.clear();
            ItemIndex.clear();
            int itemIdx;
            boolean DistCapture=false;
            // Distances are appended only when both current coordinates are nonzero, the test this
            // class uses for a known position.
            if (Common.Lat!=0 && Common.Lng!=0) DistCapture=true;

            //List all search result
            for(int i = 0; i< PointList_Found.size(); i++) {
                list_item=PointList_Found.get(i);
                if (DistCapture){
                    itemIdx = ItemIndex_Found.get(i);
                    double dDist= Common.Distance(Common.Lat, Common.Lng,
                            XmlPullParsing.Point_Lat.get(itemIdx).floatValue(),
                            XmlPullParsing.Point_Lng.get(itemIdx).floatValue());

                    // The distance text goes on a second line of the row caption.
                    list_item+="\n"+Common.GetDistanceInfo(dDist,true,false);
                }
                PointList.add(list_item);
                ItemIndex.add(ItemIndex_Found.get(i)); //just filtered point index
            }
            ListArrayAdapter adapter = new ListArrayAdapter(OptionsListActivity.this,PointList);
            SelectListView.setAdapter(adapter);
        }else{
            // Without matches the previous list stays on screen and only a toast reports the end
            // of the search.
            Common.toastMessage(getString(R.string.app_searchend));
        }
    }

    /**
     * Requests the contact list from the share server; the answer comes back in onSuccess under
     * "contacts", which shows ShowContactList. Without a network only a toast is shown.
     */
    private void GetContactList(){
        String DotwalkerRequest = "";
        if (Common.isNetworkAvailable()) {
            String login="";
            try {
                // The login is URL-encoded as UTF-8; if encoding throws, the name stays empty in
                // the request.
                login = URLEncoder.encode(Settings.LoginName, "UTF-8");
            } catch (IOException e) {
            }
            DotwalkerRequest = Settings.ShareURL + "contacts.php?u=" + login + "&p="
                    + Common.GetEncoded(Settings.LoginPassword) + "&lang=" + getString(R.string.app_lang);
            // The first argument is the URL and the second the string "200"; the "contacts" label
            // routes the answer to its branch in onSuccess.
            new CloudService(this, "contacts", "", onCloudResponseListener).execute(new String[]{DotwalkerRequest, "200"});
        } else {
            Common.toastMessage(getString(R.string.app_connectionerr));
        }
    }

    /**
     * Posted to the UI thread by TimerMethod every 500 ms. It runs the peer address lookup that a
     * "peer_loc" answer or a peer pick asked for through PendingAction.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run(){

            if (PendingAction==1){
                RequestPeerAddress();
            }
            // Reset on every tick, so one request to PendingAction yields exactly one lookup.
            PendingAction = 0;
        }
    };

    /**
     * Handles every CloudService answer started in this class. The action label given when the
     * request was created selects the branch; most branches parse the response into XmlPullParsing
     * statics and then read XmlPullParsing.CloudStatus to tell success from failure.
     */
    protected CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener() {
        @Override
        public void onFailure(String message) {
             // A failed request only shows the connection error with the message; no list or
             // setting is changed.
             Common.toastMessage(getString(R.string.app_connectionerr)+": "+message);
        }

        @Override
        public void onSuccess(String sAction, String response) {
            Log.e("DW","Cloud-success "+sAction);

            // Contacts answer: only a status containing "peer ok" and at least one contact opens
            // the contact list; any other status is shown as a toast.
            if (sAction.contentEquals("contacts")){

                // The status is cleared before parsing, so a status left by an earlier answer is
                // not read as the result of this one.
                XmlPullParsing.CloudStatus = "";
                XmlPullParsing.ParseContacts(response);
                if(XmlPullParsing.CloudStatus.contains("peer ok")){
                    if (XmlPullParsing.Contacts.size()>0) ShowContactList();
                }else{
                    Common.toastMessage(XmlPullParsing.CloudStatus);
                }
            }

            // Superpeer answer: on "peer ok" the list is shown even when it is empty, unlike the
            // contacts branch.
            if (sAction.contentEquals("superpeers")){
                Log.e("DW",response);
                XmlPullParsing.CloudStatus = "";
                Log.e("DW",XmlPullParsing.CloudStatus);
                XmlPullParsing.ParseContacts(response);
                if(XmlPullParsing.CloudStatus.contains("peer ok")){
                   ShowSuperPeersList();
                }else{
                    Common.toastMessage(XmlPullParsing.CloudStatus);
                }
            }

            // Account removal: whatever the status, the stored login, password and watched peer
            // are cleared and the share options are redrawn in the signed-out form with sign-in
            // and registration rows.
            if (sAction.contentEquals("removeaccount")){
                XmlPullParsing.ParseContacts(response);
                Common.toastMessage(XmlPullParsing.CloudStatus);
                Settings.LoginName = "";
                Settings.LoginPassword = "";
                Settings.WatchPeerName = "";
                Settings.PeerLat = 0;
                Settings.PeerLng = 0;
                Mode = MODE_SHAREOPTIONS;
                ShowShareOptions("");
            }

            // Message post answer: parsed with ParsePeers, and only the exact status "posted"
            // counts as sent.
            if (sAction.contentEquals("message")) {
                XmlPullParsing.CloudStatus = "";
                XmlPullParsing.ParsePeers(response);

                if(XmlPullParsing.CloudStatus.contentEquals("posted")){
                    Common.toastMessage(getString(R.string.track_messagesent));
                }else{
                    Common.toastMessage(XmlPullParsing.CloudStatus);
                }
            }

            // Both the watch request and the superpeer removal answer redraw the superpeer list on
            // "peer ok", so the list reflects the server state after the change.
            if (sAction.contentEquals("requestforwatch")
            || sAction.contentEquals("rem-speer")){
                XmlPullParsing.CloudStatus = "";
                XmlPullParsing.ParseContacts(response);
                if(XmlPullParsing.CloudStatus.contains("peer ok")){
                    ShowSuperPeersList();
                }else{
                    Common.toastMessage(XmlPullParsing.CloudStatus);
                }
            }

            // Account check: a response containing "OK" counts as success and the account name is
            // the trimmed response without its first three characters, so "OK name" gives "name".
            // Any other answer clears the login and watched peer and shows the response.
            if (sAction.contentEquals("account")) {
                if( response.contains("OK")){
                    Common.toastMessage(getString(R.string.track_account_success));
                    Settings.TrackAccountName = Common.trimWzGarbage(response).substring(3);
                }else{
                    Settings.LoginName = "";
                    Settings.LoginPassword = "";
                    Settings.WatchPeerName = "";
                    Settings.PeerLat = 0;
                    Settings.PeerLng = 0;
                    Common.toastMessage(Common.trimWzGarbage(response));
                }
                Mode = MODE_SHAREOPTIONS;
                ShowShareOptions("");
            }

            // Registration: after parsing, the share options are redrawn and an account check with
            // the stored credentials is sent at once; its answer arrives in the "account" branch,
            // which sets the account name.
            if (sAction.contentEquals("registration")) {
                XmlPullParsing.ParseContacts(response);
                Mode = MODE_SHAREOPTIONS;
                ShowShareOptions("");

                String DotwalkerRequest = "";
                String login="";
                try {
                    login = URLEncoder.encode(Settings.LoginName, "UTF-8");
                } catch (IOException e) {
                }

                DotwalkerRequest = Settings.ShareURL + "accountcheck.php?u="+login+"&p="
                        +Common.GetEncoded(Settings.LoginPassword)+"&lang="+getString(R.string.app_lang);

                new CloudService(OptionsListActivity.this, "account", getString(R.string.main_webrequest), onCloudResponseListener).execute(
                        new String[] { DotwalkerRequest, "200" });

            }

            // Reverse-geocoding answer for the watched peer: the parsed address, or a placeholder
            // when it is empty, is built into a peer message that is spoken and shown under the
            // peer row of the share options.
            if (sAction.contentEquals("loc_to_address")) {

                String add = Common.ParseGeocoderAddress(response);
                if (add.length()==0) add=getString(R.string.main_addressunavailable);

                Settings.WatchMessage = "";
                String message = Common.ShowPeerLocation(add);
                say(message,false);
                ShowShareOptions(message);
            }

            // Peer list answer: the list opens only on the exact status "peer ok".
            if (sAction.contentEquals("peer_list")) {
                XmlPullParsing.CloudStatus = "";
                XmlPullParsing.ParsePeers(response);
                if(XmlPullParsing.CloudStatus.contentEquals("peer ok")){
                    ShowPeersList();
                }else{
                    Common.toastMessage(XmlPullParsing.CloudStatus);
                }
            }
            // Peer location answer: on success the address lookup is left to the next timer tick,
            // at most 500 ms later; on failure the watched peer is dropped and the share options
            // are redrawn without it.
            if (sAction.contentEquals("peer_loc")) {
                XmlPullParsing.CloudStatus = "";
                XmlPullParsing.ParsePeers(response);
                if(XmlPullParsing.CloudStatus.contentEquals("peer ok")){
                    //request address with geocoder
                    PendingAction=1;
                }else{
                    Common.toastMessage(XmlPullParsing.CloudStatus);
                    Settings.WatchPeerName = "";
                    Settings.PeerLat = 0;
                    Settings.PeerLng = 0;
                    Mode = MODE_SHAREOPTIONS;
                    ShowShareOptions("");
                }
            }

            // Address search answer, read as JSON with a "results" array whose entries hold
            // "formatted_address" and "geometry.location". If the response does not parse, own
            // stays an empty object, getJSONArray throws, the second catch ends the loop and an
            // empty list is shown.
            if (sAction.contentEquals("address")) {

                JSONObject own= new JSONObject();
                try {
                    own = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {

                    JSONArray jGeo= own.getJSONArray("results");

                    for(int i=0;i<jGeo.length();i++){
                        JSONObject c = jGeo.getJSONObject(i);

                        String formatted_address= c.getString("formatted_address");
                        // The plain address is stored before distance and heading are appended,
                        // keeping PointList_Address row-aligned with PointList for
                        // MODE_GETADDRESS.
                        PointList_Address.add(formatted_address);
                        JSONObject geometry = c.getJSONObject("geometry");
                        JSONObject location = geometry.getJSONObject("location");

                        String lat_ = location.getString("lat");
                        String lng_ = location.getString("lng");
                        // Distance and heading are appended only when both coordinate strings are
                        // non-empty and the current latitude is nonzero.
                        if (lat_.length()>0 && lng_.length()>0 && Common.Lat!=0){

                            double dlat = Double.parseDouble(lat_);
                            double dlng = Double.parseDouble(lng_);

                            double dDist= Common.Distance(Common.Lat, Common.Lng,dlat,dlng);
                            formatted_address+=",\n"+Common.GetDistanceInfo(dDist,true,false);
                            formatted_address+=",\n"+Common.GetHeadingString(Common.GetHeading(dlat, dlng));
                        }
                        PointList.add(formatted_address);
                        // The command code is the result's position in the answer.
                        CmdList.add(i);
                    }
                } catch (JSONException e) {
                }
                // The list is filled asynchronously, so the adapter is installed here, after the
                // answer, not in ShowAddresses.
                SetAdapter();
            }
        }
    };
    /**
     * Listener with empty handlers, passed to the DataService save started for result 50; the
     * save's outcome is not acted on here.
     */
    protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
        @Override
        public void onFailure(String message) {

        }

        @Override
        public void onSuccess(String response) {
        }
    };


	/**
	 * Asks for the title of a new recorded point through NewRouteActivity mode 13. The suggested
	 * name is the point word followed by RouteRecord.Size(), so with 4 recorded entries it ends in
	 * 4. Result 151 adds the point.
	 */
	private void GetNewPointTitle() {
		Intent myIntent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
		myIntent.putExtra("Mode", 13);
		myIntent.putExtra("name", getString(R.string.main_point) + " " + Integer.toString(RouteRecord.Size()));
		startActivityForResult(myIntent, 1);
	}

	// adds a point with a media recording
	private void GetNewPointWithRecord() {
		// A media point needs at least one recorded entry; recording is switched off while the
		// media activity runs, and result 152 switches it on again.
		if (RouteRecord.Size() > 0) {
			RouteRecord.Enabled = false;
			Intent myIntent = new Intent(OptionsListActivity.this, MediaRecordActivity.class);
			myIntent.putExtra("name", RouteRecord.GetMediaTempName());
			startActivityForResult(myIntent, 1);
		} else
			Common.toastMessage(getString(R.string.main_nopoints));
	}

	// select point location on map
	private void GetPointLocation() {
        // Opens PointLocationActivity in mode 1 with the current point coordinates as strings and
        // the client id "ptloc".
        Intent myIntent = new Intent(OptionsListActivity.this, PointLocationActivity.class);
        myIntent.putExtra("Mode", 1);
        myIntent.putExtra("Lat", Double.toString(XmlPullParsing.currentLat));
        myIntent.putExtra("Lng", Double.toString(XmlPullParsing.currentLng));
        myIntent.putExtra("title", getString(R.string.selpoint_navigate_origin));
        myIntent.putExtra("clientid", "ptloc");
        startActivityForResult(myIntent, 1);
    }

	/**
	 * Maps a scope index 0 to 6 to its name; other values give an empty string. The options menu
	 * and the header row of the main settings use it.
	 */
	private String GetSettingScopeString(int sn) {
		String res;
		switch (sn) {
			case 0: res =getString(R.string.setting_data_all);     break;
			case 1: res =getString(R.string.setting_data_rt_all);  break;
			case 2: res =getString(R.string.setting_data_rt);      break;
			case 3: res =getString(R.string.setting_data_db_all);  break;
			case 4: res =getString(R.string.setting_data_db);      break;
			case 5: res =getString(R.string.setting_data_tile);    break;
			case 6: res =getString(R.string.setting_data_point);   break;
			default: res ="";
		}
		return res;
	}

	/**
	 * Requests the superpeer list; its answer is handled by the "superpeers" branch of onSuccess.
	 */
	private void GetSuperpeersList() {
		if (Common.isNetworkAvailable()) {
			String un="";
			try {un = URLEncoder.encode(Settings.LoginName, "UTF-8");}
			catch (IOException ex) {}
			String url = Settings.ShareURL+"access.php?u="+un+"&p="+Common.GetEncoded(Settings.LoginPassword)+"&lang="+getString(R.string.app_lang);
            CloudService cloudRequestTask = new CloudService(OptionsListActivity.this, "superpeers", "", onCloudResponseListener);
            cloudRequestTask.execute(new String[]{url, "200"});
		} else
			Common.toastMessage(getString(R.string.app_connectionerr));
	}

	/**
	 * Turns milliseconds into a plural time text. From 60 seconds on, whole minutes are shown:
	 * 90000 ms is 90 s and shows as 1 minute, because integer division drops the remaining 30 s,
	 * while 45000 ms shows as 45 seconds.
	 */
	private String GetTimeString(int val) {
		String str;
		val/=1000;
		if (val>=60) {
			int v=(val/60);
			str= AppRes.getQuantityString(R.plurals.time_minute, v, v);
		} else
			str= AppRes.getQuantityString(R.plurals.time_second, val, val);
		return str;
	}

	/**
	 * The point-options command code (8, 9 or 10) is passed on as the activity's Mode, so one
	 * method serves the three import sources.
	 */
	private void ImportPoints(int mode) {
		Intent myIntent = new Intent(OptionsListActivity.this, PointLocationActivity.class);
		myIntent.putExtra("Mode", mode);
		myIntent.putExtra("Lat", Double.toString(XmlPullParsing.currentLat));
		myIntent.putExtra("Lng", Double.toString(XmlPullParsing.currentLng));
		myIntent.putExtra("title", getString(R.string.selpoint_navigate_origin));
		myIntent.putExtra("clientid", "importpoints");
		startActivityForResult(myIntent, 1);
	}

	// create new route - same points, reverse order
	private void MakeReverseRoute() {
        // Only asks for the new route name. The name dialog answers with result code 10001, and
        // onActivityResult then calls MakeReverseRouteOnDialog with it.
        Intent myIntent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
        myIntent.putExtra("Mode", 2);
        myIntent.putExtra("RouteName", XmlPullParsing.GetPointTitle(0));
        myIntent.putExtra("title", getString(R.string.route_reverse));
        myIntent.putExtra("ResCode", 10001);
        startActivityForResult(myIntent, 1);
    }

	// create new route - same points, reverse order
	private void MakeReverseRouteOnDialog(final String name) {
		// The new route folder is the current data path with its last segment replaced by name:
		// "/data/a/route1" splits into "", "data", "a", "route1" and becomes "/data/a/" plus name.
		// Segment 0 gets no slash, so a leading slash is kept.
		String destPath="";
		String[] lst = XmlPullParsing.DataPath.split("/");
		for(int i=0; i<lst.length; i++) {
			if (i<(lst.length-1)) {
				if (i>0) destPath+="/";
				destPath+=lst[i];
			} else
				destPath+="/"+name;
		}
		Log.e("DW", destPath); // destination directory

		// copy and make reverse route

		String src = XmlPullParsing.DataPath;
		String dest = destPath;

		File dir = new File(dest);
		// The folder is created and the whole current route is copied into it before anything
		// changes, so the reversal below works on the copy and the source route stays in its
		// original order.
		if (!dir.exists()) dir.mkdir();

		try{
			FileUtil.copyDirectory(new File(src), new File(dest));
		} catch (IOException ex) {}

		// XmlPullParsing is pointed at the copy first, so ReverseRoute and the save act on the new
		// route.
		XmlPullParsing.DataPath=destPath;

		XmlPullParsing.CurrentRoute = name;
		XmlPullParsing.DataFile = destPath+"/route.dat";
		XmlPullParsing.ReverseRoute();

		try {
			// If starting the save throws, the method returns and the activity stays open without
			// a result.
			XmlPullParsing.SaveData_Async();
		} catch(Exception ex) { return; }

		// Marks the route list for refresh and the data as clean, then returns result 50 with a
		// "MakeReverseRoute" extra to the caller.
		XmlPullParsing.RefreshRoutes = true;
		XmlPullParsing.Dirty = false;

		Intent resultIntent = new Intent();
		resultIntent.putExtra("MakeReverseRoute", "");
		setResult(50, resultIntent);
		finish();
	}

	/**
	 * Signs out locally by clearing the watched peer and the stored credentials; no request is
	 * sent to the server.
	 */
	private void PeerSignOut() {
		Settings.WatchPeerName = "";
		Settings.PeerLat = 0;
		Settings.PeerLng = 0;

		Settings.LoginName = "";
		Settings.LoginPassword = "";

		Common.toastMessage(getString(R.string.track_signedout));
		Mode = MODE_SHAREOPTIONS;
		ShowShareOptions("");
	}

	/**
	 * Requests the peer locations; clientid is the action label, and "peer_loc" or "peer_list"
	 * decides whether onSuccess looks up the watched peer's address or shows the peer list.
	 */
	private void PeersRequest(String clientid) {
		if (Common.isNetworkAvailable()) {
			String un="";
			try {un = URLEncoder.encode(Settings.LoginName, "UTF-8");}
			catch (IOException ex) {}
			String url = Settings.ShareURL+"requestloc.php?u="+un+"&p="+Common.GetEncoded(Settings.LoginPassword)+"&lang="+getString(R.string.app_lang);
			// logged without the credentials
			Log.e("url", Settings.ShareURL+"requestloc.php");
            CloudService cloudRequestTask = new CloudService(OptionsListActivity.this, clientid, getString(R.string.main_webrequest), onCloudResponseListener);
            cloudRequestTask.execute(new String[]{url, "200"});
		} else
			Common.toastMessage(getString(R.string.app_connectionerr));
	}

	/**
	 * Confirms account removal; only Yes sends the unregister request, whose answer clears the
	 * local login in the "removeaccount" branch.
	 */
	private void RemoveAccount() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setTextSize(Settings.TextSize);
		text.setText(getString(R.string.account_remove_question));

		Button dialogButtonY = (Button) dialog.findViewById(R.id.dialogButtonYes);
		dialogButtonY.setTextSize(Settings.TextSize);
		dialogButtonY.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (Common.isNetworkAvailable()) {
					String un="";
					try {un = URLEncoder.encode(Settings.LoginName, "UTF-8");}
					catch (IOException ex) {}
                    // The request is built only after the dialog is confirmed and only when a
                    // network is available.
                    CloudService cloudRequestTask = new CloudService(OptionsListActivity.this, "removeaccount", "", onCloudResponseListener);
                    cloudRequestTask.execute(new String[]{Settings.ShareURL+"unregister.php?u="+un+"&p="+Common.GetEncoded(Settings.LoginPassword)+"&lang="+getString(R.string.app_lang), "200"});
				} else
					Common.toastMessage(getString(R.string.app_connectionerr));
			}
		});

		Button dialogButtonN = (Button) dialog.findViewById(R.id.dialogButtonNo);
		dialogButtonN.setTextSize(Settings.TextSize);
		dialogButtonN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	// find address by location
	private void RequestPeerAddress() {
		// Finds the watched peer by its login name in the last parsed peer list; ref stays -1 when
		// no entry matches.
		int ref = -1;
		for (int i=0; i<XmlPullParsing.Peer_Name.size(); i++) {
			if (XmlPullParsing.Peer_Name.get(i).contentEquals(Settings.WatchPeerName)) {
				ref = i;
				break;
			}
		}
		// A missing peer is reported by speech, not by toast.
		if (ref==-1)
			say("contact not found", false);
		else {
			// Zero latitude or longitude counts as no known position. Otherwise the peer's
			// coordinates are kept in Settings for routing and drawing, and a reverse-geocoding
			// request is sent whose answer arrives under "loc_to_address".
			if (Common.isNetworkAvailable()) {
                // test coordinates
                if ((XmlPullParsing.Peer_Lat.get(ref).floatValue()!=0.0F) && (XmlPullParsing.Peer_Lng.get(ref).floatValue()!=0.0F)) {
                    Settings.PeerLat = XmlPullParsing.Peer_Lat.get(ref).floatValue();
                    Settings.PeerLng = XmlPullParsing.Peer_Lng.get(ref).floatValue();
                    String s = Common.CreateGetAddressURL(XmlPullParsing.Peer_Lat.get(ref).floatValue(), XmlPullParsing.Peer_Lng.get(ref).floatValue());
                    CloudService cloudRequestTask = new CloudService(OptionsListActivity.this, "loc_to_address", "", onCloudResponseListener);
                    cloudRequestTask.execute(new String[]{s, "200"});
                } else
                    say(getString(R.string.app_no_location), false);
            } else
				say(getString(R.string.app_connectionerr), false);
		}
	}

	/**
	 * Confirms resetting the route statistics; on Yes the recorded length, time and speed are
	 * zeroed, the start time becomes now, and the activity finishes with result 21.
	 */
	private void ResetCounters() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setTextSize(Settings.TextSize);
		text.setText(getString(R.string.app_resetcountersquery));

		Button dialogButtonY = (Button) dialog.findViewById(R.id.dialogButtonYes);
		dialogButtonY.setTextSize(Settings.TextSize);
		dialogButtonY.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				RouteRecord.PathLen = 0;
				RouteRecord.StartTime = System.currentTimeMillis();
				RouteRecord.strPathLength = "0";
				RouteRecord.strPathTime = "0";
				RouteRecord.strPathSpeed = "0";
				Intent resultIntent = new Intent();
				setResult(21, resultIntent);
				finish();
			}
		});

		Button dialogButtonN = (Button) dialog.findViewById(R.id.dialogButtonNo);
		dialogButtonN.setTextSize(Settings.TextSize);
		dialogButtonN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

    /**
     * Starts the places activity with an empty category on request code 0; from a point or route
     * context menu the context point index is added as "Ref".
     */
    private void RunGooglePOI() {
        Intent myIntent = new Intent(OptionsListActivity.this, GooglePOIActivity.class);
        myIntent.putExtra("Category", "");
        if ((Mode==MODE_POINTCONTEXT) || (Mode==MODE_ROUTECONTEXT))
            myIntent.putExtra("Ref", PointContextRef);
        startActivityForResult(myIntent, 0);
    }

    // show custom list with no selection
	private void SetAdapter() {
		// Plain list over PointList only; used for command lists built with SetCmdItem and for
		// point lists, whose rows carry no style.
		ListArrayAdapter adapter = new ListArrayAdapter(this, PointList);
		SelectListView.setAdapter(adapter);
	}

	// show custom list with check box selection
	private void SetAdapterOpt() {
		// The options adapter draws each row from its ChkList style, so PointList and ChkList must
		// have the same length, which AddCommandOpt ensures.
		listAdapter = new ListArrayAdapterOptions(this, PointList, ChkList);
		SelectListView.setAdapter(listAdapter);
	}

	// approach alert list
	private void SetApproachAlertList(int mode) {
		// Approach alert menus. ApproachSteps holds the setting: 0 is off, a positive value is a
		// distance in metres, -1 and -2 are the walking and transport presets, and -11 to -19 are
		// time intervals. Mode 0 is the top list, 1 the distances and 2 the times.
		ClearAdapterOpt();
		setTitle(getString(R.string.setting_approachalert));
		switch (mode) {
			case 0:
				AddCommandOpt(getString(R.string.setting_off), 0, ((Settings.ApproachSteps==0) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				// The distance row is marked for any positive value, and the codes -100 and -200
				// open the submenus instead of being stored.
				AddCommandOpt(getString(R.string.approach_bydistance), -100, ((Settings.ApproachSteps>0) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				// The time row is marked for any value strictly between -20 and -10, the same
				// range the time submenu offers.
				AddCommandOpt(getString(R.string.approach_bytime), -200, (((Settings.ApproachSteps<-10) && (Settings.ApproachSteps>-20)) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(getString(R.string.setting_aproach_walk), -1, ((Settings.ApproachSteps==-1) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(getString(R.string.setting_aproach_transport), -2, ((Settings.ApproachSteps==-2) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				break;
			case 1:
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 10, 10), 10, ((Settings.ApproachSteps==10) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 20, 20), 20, ((Settings.ApproachSteps==20) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 50, 50), 50, ((Settings.ApproachSteps==50) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 100, 100), 100, ((Settings.ApproachSteps==100) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 200, 200), 200, ((Settings.ApproachSteps==200) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 250, 250), 250, ((Settings.ApproachSteps==250) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 500, 500), 500, ((Settings.ApproachSteps==500) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_km, 1, 1), 1000, ((Settings.ApproachSteps==1000) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_km, 5, 5), 5000, ((Settings.ApproachSteps==5000) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_km, 10, 10), 10000, ((Settings.ApproachSteps==10000) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				break;
			case 2:
				// Nine time rows with codes -11 down to -19; each code is what a pick stores in
				// ApproachSteps, and Settings.ApproachTimeInterval turns it into milliseconds for
				// the label.
				for (int i=-11; i>-20; i--)
					AddCommandOpt(GetTimeString(Settings.ApproachTimeInterval(i)), i, ((Settings.ApproachSteps==i) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
				break;
		}
		SetAdapterOpt();
	}

	/**
	 * Adds a caption and command code without a style, leaving ChkList untouched; lists built this
	 * way are shown with SetAdapter.
	 */
	private void SetCmdItem(String item, int cmd) {
		PointList.add(item);
		CmdList.add(cmd);
	}

	/**
	 * Shows or hides every item of the options menu; the main settings show it and its submenus
	 * hide it.
	 */
	private void SetMenuVisible(boolean mode) {
		if (menu==null) return;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			mi.setVisible(mode);
		}
	}

	// show gesture mode options
	private void SetModeList() {
		// Shake gesture options with codes 0 to 4; a pick in mode 113 stores the code in
		// Settings.ShakeMode.
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.settings_shakeoff), 0, ((Settings.ShakeMode==0) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
		AddCommandOpt(getString(R.string.settings_shakenewpoint), 1, ((Settings.ShakeMode==1) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
		AddCommandOpt(getString(R.string.settings_shakenewpointrecord), 2, ((Settings.ShakeMode==2) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
		AddCommandOpt(getString(R.string.settings_shakeinfo), 3, ((Settings.ShakeMode==3) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
		AddCommandOpt(getString(R.string.settings_shakeaddress), 4, ((Settings.ShakeMode==4) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
		SetAdapterOpt();
	}

	/**
	 * Lists the points with an enabled value above 1 and records each row's point index in
	 * ItemIndex.
	 */
	private void SetPointView() {
		PointList.clear();
		ItemIndex.clear();
		
		setTitle(getString(R.string.selpoint_selpoint_title));

		for (int i=0; i< XmlPullParsing.GetSizeAllowed(); i++)
			if (XmlPullParsing.GetEnabled(i)>1) {
				PointList.add(XmlPullParsing.Point_Titles.get(i));
				ItemIndex.add(XmlPullParsing.Point_Index.get(i));
			}

		SetAdapter();
	}

	// show redirection options
	private void SetRedirect() {
		// Order of the redirection announcement: code 1 says distance before point, code 2 point
		// before distance; mode 111 stores the pick in Settings.SayPointRedirAt.
		ClearAdapterOpt();
		setTitle(getString(R.string.setting_redirect));
		AddCommandOpt(getString(R.string.str_Distance)+", "+getString(R.string.main_point), 1, ((Settings.SayPointRedirAt==1) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
		AddCommandOpt(getString(R.string.main_point)+", "+getString(R.string.str_Distance), 2, ((Settings.SayPointRedirAt==2) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
		SetAdapterOpt();
	}

	// show devices sensitivity options
	private void SetShakeForceList() {
		ClearAdapterOpt();
		
		setTitle(getString(R.string.settings_layout_sensitivity));
		
		// ShakeForce is kept in tens, so row i is marked when ShakeForce / 10 equals i: a force of
		// 70 marks row 7. A pick stores the row code times ten.
		for (int i=1; i<=10; i++) {
			String str = Integer.toString(i);
			AddCommandOpt(str, i, ((Settings.ShakeForce/10==i) ? STYLE_RADIO_ON : STYLE_RADIO_OFF));
		}
		
		SetAdapterOpt();
	}

	private void ShowActionsList() {
        // Mode 122 is set here, so callers that need another mode must assign it after the call.
        Mode = 122;
		
		setTitle(getString(R.string.setting_commands));
		ClearAdapterOpt();

		// Commands 1 to CommandListSize; the code equals the index into CommandTitle, so the
		// picked value goes straight into the gesture, media or key command lists, and index 0 is
		// not offered.
		for (int i=1; i<(Settings.CommandListSize+1); i++)
			SetCmdItem(Settings.CommandTitle.get(i), i);

		SetAdapter();
	}

	/**
	 * Starts an address search for the given text; the rows appear only when the "address" answer
	 * arrives. The lists are cleared first so results are not appended to old rows.
	 */
	private void ShowAddresses(String string) {
		PointList.clear();
		PointList_Address.clear();
		
		CmdList.clear();		

		setTitle(getString(R.string.editpoint_menu_address));

        CloudService cloudRequestTask = new CloudService(OptionsListActivity.this, "address", getString(R.string.get_address), onCloudResponseListener);
        cloudRequestTask.execute(new String[]{Common.CreateGetAddressToLocUrl(string), "200"});
	}

    private void ShowMessages() {
        // The add button opens a new message by fetching the contact list first; the answer then
        // shows the contacts to pick a recipient from.
        this.Mode = MODE_TRACKINGMESSAGES;
        FloatingActionButton fb = findViewById(R.id.opt_f2);
        fb.setImageResource(R.drawable.ic_baseline_add_24);
        fb.setContentDescription(getString(R.string.track_newmessage));
        fb.setVisibility(View.VISIBLE);
        fb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                OptionsListActivity.this.GetContactList();
            }
        });

        this.PointList.clear();
        this.ItemIndex.clear();
        int Ix = 0;
        // One row per inbox message with the inbox index as its code; a tap opens a reply to that
        // message's sender.
        for (int i = 0; i < XmlPullParsing.Inbox.size(); i++) {
            SetCmdItem(XmlPullParsing.Inbox.get(i).message, i);
            Ix++;
        }
        // Ix equals the number of inbox messages and is shown in the title.
        setTitle(getString(R.string.track_message) + " (" + Integer.toString(Ix) + ")");
        SetAdapter();
    }

    private void ShowMessageReply(String ToPeer, String PeerName) {
        // NewRouteActivity mode 9 composes a message to ToPeer; it answers with result 15 carrying
        // "to" and "mess", which onActivityResult sends.
        Intent intent = new Intent(this, NewRouteActivity.class);
        intent.putExtra("Mode", 9);
        intent.putExtra("to", ToPeer);
        intent.putExtra("name", PeerName);
        startActivityForResult(intent, 1);
    }

    private void ShowPeersList() {
        // The row's peer index goes into ItemIndex, and a peer without a full name is shown by its
        // login name.
        this.Mode = MODE_TRACKINGPEERSLIST;
        this.PointList.clear();
        this.ItemIndex.clear();
        setTitle(getString(R.string.track_select));

        for (int i = 0; i < XmlPullParsing.Peer_Name.size(); i++) {
            String Name = XmlPullParsing.Peer_FullName.get(i);
            if (Name.length() == 0) {
                Name = XmlPullParsing.Peer_Name.get(i);
            }

            this.PointList.add(Name);
            this.ItemIndex.add(i);
        }
        // With a watched peer and at least one listed peer, one more row is appended. A tap on it
        // fails the size check in the click handler, so the watched peer is only cleared.
        if (!(Settings.WatchPeerName.length() <= 0 || this.PointList.size() <= 0)) {
            this.PointList.add(getString(R.string.selpoint_del));
            this.ItemIndex.add(PointList.size());
        }
        SetAdapter();
    }

    private void ShowContactList() {
        // Contacts are shown by name, or by e-mail when the name is empty; a tap opens a message
        // to the contact's e-mail.
        this.Mode = MODE_CONTACTS;
        this.PointList.clear();
        this.ItemIndex.clear();
        setTitle(getString(R.string.track_messagefor));

        for (int i = 0; i < XmlPullParsing.Contacts.size(); i++) {
            String Name = XmlPullParsing.Contacts.get(i).name;
            if (Name.length() == 0) {
                Name = XmlPullParsing.Contacts.get(i).email;
            }

            this.PointList.add(Name);
            this.ItemIndex.add(i);
        }
        SetAdapter();
    }

    private void ShowOnSiteInfoList() {
        // Five check rows with codes 1 to 5, toggled in place in MODE_ANNOUNCE_ONSITE.
        setTitle(getString(R.string.setting_onsiteinfo));
        ClearAdapterOpt();
        AddCommandOpt(getString(R.string.setting_onsite_name), 1, Settings.OnSiteName ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.setting_onsite_desc), 2, Settings.OnSiteDesc ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.setting_onsite_record), 3, Settings.OnSiteRec ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.atpoint_dir), 4, Settings.OnSiteTurn ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.main_layout_nextpoint), 5, Settings.OnSiteNextPoint ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        SetAdapterOpt();
    }

    private void ShowMapOptions() {
        // While tiles are downloading the map options are not shown: the activity returns result
        // 28 with Sel 11 at once.
        if (Common.IsTilesDownload) {
            Intent intent = new Intent();
            intent.putExtra("Sel", 11);
            setResult(28, intent);
            finish();
            return;
        }
        String MapName = "";
        // For a tile set the map name is the route name without the "_map_tiles/" prefix, so
        // "_map_tiles/city" shows as "city".
        if (MainActivity.RouteName.contains("_map_tiles")) {
            MapName = MainActivity.RouteName.replace("_map_tiles/", "");
        }
        setTitle(getString(R.string.title_activity_map) + " " + MapName);
        ClearAdapterOpt();
        this.AddCommandOpt(getString(R.string.app_open_street), 3, STYLE_LABEL);
        // The layer row and the tile search, remove and update rows appear only while map tiles
        // are on; code 5 switches tiles on and off.
        if (Settings.MapTiles) {
            this.AddCommandOpt(getString(R.string.map_layer), 4, STYLE_MENU);
        }
        // Code 5 is handled inside this activity; the other codes are returned to the caller with
        // result 28.
        this.AddCommandOpt(getString(R.string.map_tiles), 5, Settings.MapTiles ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        if (Settings.MapTiles) {
            this.AddCommandOpt(getString(R.string.maptile_search_point), 6, STYLE_LABEL);
            this.AddCommandOpt(getString(R.string.maptile_removecurrent), 7, STYLE_LABEL);
            this.AddCommandOpt(getString(R.string.maptile_removeall), 8, STYLE_LABEL);
            this.AddCommandOpt(getString(R.string.maptile_updatecurrent), 9, STYLE_LABEL);
            this.AddCommandOpt(getString(R.string.maptile_updateall), 10, STYLE_LABEL);
        }
        SetAdapterOpt();
    }

    private void ShowMapLayerList() {
        // Each layer row is checked when its keyword occurs in Settings.MapClass; the codes 0 to 5
        // and 7 map to the keywords in the MODE_MAP_LAYER branch of the click handler.
        this.Mode = MODE_MAP_LAYER;
        setTitle(getString(R.string.map_layer));
        ClearAdapterOpt();
        AddCommandOpt(getString(R.string.map_layer_road), 0, Settings.MapClass.contains("road") ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.map_layer_path), 1, Settings.MapClass.contains("path") ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.map_layer_residence), 2, Settings.MapClass.contains("residence") ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.map_layer_intersection), 3, Settings.MapClass.contains("intersection") ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.map_layer_transport), 4, Settings.MapClass.contains("transport") ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.map_layer_else), 5, Settings.MapClass.contains("*") ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.map_layer_user), 7, Settings.MapClass.contains("user") ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        SetAdapterOpt();
    }

    private void ShowHelpOptions() {
        setTitle(getString(R.string.main_menu_help));
        this.SetCmdItem(getString(R.string.main_menu_help), 0);
        // The web help and privacy policy rows are only offered with a network; the other codes
        // keep their values, so the caller can rely on them either way.
        if (Common.isNetworkAvailable()) {
            this.SetCmdItem(getString(R.string.menu_help_web), 1);
            this.SetCmdItem(getString(R.string.menu_help_privacy_policy), 2);
        }
        this.SetCmdItem(getString(R.string.main_menu_about), 3);
        SetAdapter();
    }

    private void ShowDatabaseOptions() {
        this.CmdList.clear();
        this.PointList.clear();
        setTitle(getString(R.string.main_menu_database));
        this.SetCmdItem(getString(R.string.db_menu_new), 4);
        this.SetCmdItem(getString(R.string.db_menu_open), 1);
        this.SetCmdItem(getString(R.string.db_menu_delete), 2);
        this.SetCmdItem(getString(R.string.db_menu_rename), 3);
        this.SetCmdItem(getString(R.string.db_menu_web), 93);
        // Closing and saving as route are offered only while a database file is open.
        if (XmlPullParsing.DataFile.length() > 0 && XmlPullParsing.IsDatabase) {
            this.SetCmdItem(getString(R.string.db_menu_close), 8);
        }
        if (XmlPullParsing.DataFile.length() > 0 && XmlPullParsing.IsDatabase) {
            this.SetCmdItem(getString(R.string.saveas_route), 10);
        }
        SetAdapter();
    }

    private void ShowAnnounceList() {
        String s;

        setTitle(getString(R.string.menu_announce));
        ClearAdapterOpt();
        AddCommandOpt(getString(R.string.main_menu_address), 1, Settings.SayAddress ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        s = getString(R.string.setting_onsiteinfo) + ":\n";
        // col counts the on-site items already written, so ", " is put only between items: with
        // name and record on the row reads "name, record" after the heading line.
        int col = 0;
        if (Settings.OnSiteName) {
            s += getString(R.string.setting_onsite_name);
            col++;
        }
        if (Settings.OnSiteDesc) {
            if (col > 0) {
                s += ", ";
            }
            s += getString(R.string.setting_onsite_desc);
            col++;
        }
        if (Settings.OnSiteRec) {
            if (col > 0) {
                s += ", ";
            }
            s += getString(R.string.setting_onsite_record);
            col++;
        }
        if (Settings.OnSiteTurn) {
            if (col > 0) {
                s += ", ";
            }
            s += getString(R.string.atpoint_dir);
            col++;
        }
        if (Settings.OnSiteNextPoint) {
            if (col > 0) {
                s += ", ";
            }
            s += getString(R.string.main_layout_nextpoint);
            col++;
        }
        if (Settings.ShowCat) {
            if (col > 0) {
                s += ", ";
            }
            s += getString(R.string.poi_category);
        }
        AddCommandOpt(s, 2, STYLE_MENU);

        // The redirect row shows the announcement order; 0 is off.
        switch (Settings.SayPointRedirAt) {
            case 0:
                s = getString(R.string.setting_redirect) + ":\n" + getString(R.string.setting_off);
                break;
            case 1:
                s = getString(R.string.setting_redirect) + ":\n";
                s += getString(R.string.str_Distance) + ", ";
                s += getString(R.string.main_point);
                break;

            case 2:
                s = getString(R.string.setting_redirect) + ":\n";
                s += getString(R.string.main_point) + ", ";
                s += getString(R.string.str_Distance);
                break;
        }

        AddCommandOpt(s, 3, STYLE_MENU);
        AddCommandOpt(getString(R.string.setting_announce_redirect), 4, Settings.SayRedirectEvent ? STYLE_CHECK_ON : STYLE_CHECK_OFF);

        String sx;
        if (Settings.ApproachSteps > 0) {
            // Distances from 1000 m on are shown in whole kilometres by integer division, so 5000
            // shows 5 km and 1500 shows 1 km.
            if (Settings.ApproachSteps >= 1000) {
                col = Settings.ApproachSteps / 1000;
                sx = AppRes.getQuantityString(R.plurals.dist_km, col, col);
            } else {
                sx = AppRes.getQuantityString(R.plurals.dist_m, Settings.ApproachSteps, Settings.ApproachSteps);
            }
        } else {
            if (Settings.ApproachSteps == -1) {
                sx = getString(R.string.setting_aproach_walk);
            } else {
                if (Settings.ApproachSteps == -2) {
                    sx = getString(R.string.setting_aproach_transport);
                } else {
                    // The time codes -11 to -19 are shown as their interval; -20 is shown as the
                    // speed setting and anything else as off.
                    if (Settings.ApproachSteps < -10 && Settings.ApproachSteps > -20) {
                        sx = GetTimeString(Settings.ApproachTimeInterval(Settings.ApproachSteps));
                    } else {
                        sx = Settings.ApproachSteps == -20 ? getString(R.string.main_speed) : getString(R.string.setting_off);
                    }
                }
            }
        }
        AddCommandOpt(getString(R.string.setting_approachalert) + ": " + sx, 10, STYLE_MENU);
        // Index 0 means off; other indexes go through Settings.TimeToTarget to a time in
        // milliseconds for GetTimeString.
        if (Settings.TimeToPointIndex == 0) {
            AddCommandOpt(getString(R.string.approach_timetotarget) + ": " + getString(R.string.setting_off), 17, STYLE_MENU);
        } else {
            AddCommandOpt(getString(R.string.approach_timetotarget) + ": " + GetTimeString(Settings.TimeToTarget(Settings.TimeToPointIndex)), 17, STYLE_MENU);
        }
        AddCommandOpt(getString(R.string.setting_say_intersection), 16, Settings.SayIntersection ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.poi_category), 18, Settings.ShowCat ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.selpoint_GPS), 12, Settings.GpsInfo == 1 ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        SetAdapterOpt();
    }

    private void ShowKeyboardList() {
        setTitle(getString(R.string.setting_keyboard));
        ClearAdapterOpt();

        // Ten keys; the code is the key index, and the caption shows the key title and, on a
        // second line, the title of its assigned command.
        for (int i = 0; i < 10; i++) {
            AddCommandOpt(Settings.KeyTitle.get(i) + ":\n" + Settings.CommandTitle.get(Settings.KeyCommand.get(i)), i, STYLE_MENU);
        }
        SetAdapterOpt();
    }

    private void ShowGesturesList() {
        setTitle(getString(R.string.Gestures));
        ClearAdapterOpt();

        // Twelve gestures, built the same way as the key list.
        for (int i = 0; i < 12; i++) {
            AddCommandOpt(Settings.GestureTitle.get(i) + ":\n" + Settings.CommandTitle.get(Settings.GestureCommand.get(i)), i, STYLE_MENU);
        }
        SetAdapterOpt();
    }

    private void ShowMediaList() {
        setTitle("Media");
        ClearAdapterOpt();

        // Nine media buttons, built the same way as the key list.
        for (int i = 0; i < 9; i++) {
            AddCommandOpt(Settings.MEDIATitle.get(i) + ":\n" + Settings.CommandTitle.get(Settings.MEDIACommand.get(i)), i, STYLE_MENU);
        }
        SetAdapterOpt();
    }

    private void ShowLoginQuery() {
        // After login the share options are rebuilt through RecallMode; the activity answers with
        // result 7 carrying the new credentials.
        this.RecallMode = MODE_SHAREOPTIONS;
        Intent intent = new Intent(this, NewRouteActivity.class);
        intent.putExtra("Mode", 6);
        intent.putExtra("LoginName", Settings.LoginName);
        intent.putExtra("LoginPassword", Settings.LoginPassword);
        startActivityForResult(intent, 1);
    }

    private void ShowMainSetting() {
        // Also the return point of most settings submenus, so it sets Mode back to MODE_SETTINGS
        // and shows the options menu the submenus hide.
        this.Mode = MODE_SETTINGS;
        setTitle(getString(R.string.main_menu_settings));
        SetMenuVisible(true);

        ClearAdapterOpt();
        // Header rows share id 1000 and STYLE_HEADER, so a handler cannot tell the two headers apart
        // by id.
        AddCommandOpt(GetSettingScopeString(this.SettingScope), 1000, ListArrayAdapterOptions.STYLE_HEADER);
        // Rows from here to the global header belong to the scope shown in the first header, as
        // the data set loaded for SettingScope.
        AddCommandOpt(getString(R.string.menu_announce), 1, STYLE_MENU);
        AddCommandOpt(getString(R.string.setting_sounds), 17, STYLE_MENU);
        AddCommandOpt(getString(R.string.Gestures), 13, STYLE_MENU);
        AddCommandOpt(getString(R.string.setting_vibrations), 18, STYLE_MENU);
        AddCommandOpt(getString(R.string.setting_keyboard), 15, STYLE_MENU);
        AddCommandOpt(getString(R.string.media_title), 14, STYLE_MENU);
        // At-point distance in metres with its plural form, chosen from 5 to 30 in the submenu.
        String s = getString(R.string.setting_atpoint) + ": " + AppRes.getQuantityString(R.plurals.dist_m, Settings.AtPoint, Settings.AtPoint);
        AddCommandOpt(s, 7, STYLE_MENU);
        AddCommandOpt(getString(R.string.setting_CompassWhilePaused), 11, Settings.CompassWhilePaused ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.compass_on_flat), 20, Settings.CompassOnFlat ? STYLE_CHECK_ON : STYLE_CHECK_OFF);

        switch (Settings.ShakeMode) {
            case 0:
                s = getString(R.string.settings_shakeoff);
                break;
            case 1:
                s = getString(R.string.settings_shakenewpoint);
                break;
            case 2:
                s = getString(R.string.settings_shakenewpointrecord);
                break;
            case 3:
                s = getString(R.string.settings_shakeinfo);
                break;
            case 4:
                s = getString(R.string.settings_shakeaddress);
                break;
        }
        AddCommandOpt(s, 5, STYLE_MENU);
        // ShakeForce is stored in tens and shown divided by ten, matching the sensitivity list.
        AddCommandOpt(getString(R.string.settings_layout_sensitivity) + ": " + Integer.toString(Settings.ShakeForce / 10), 6, STYLE_MENU);
        AddCommandOpt(getString(R.string.settings_layout_SMS), 8, STYLE_MENU);
        AddCommandOpt(getString(R.string.setting_lettersize) + ": " + Integer.toString(Settings.TextSizeIndex), 4, STYLE_MENU);

        AddCommandOpt(getString(R.string.setting_header_global), 1000, ListArrayAdapterOptions.STYLE_HEADER);
        AddCommandOpt(getString(R.string.setting_voicename), 19, STYLE_MENU);
        AddCommandOpt(getString(R.string.set_screen_active_lock), 21, Settings.ScreenActiveLock ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.Command_INF_VOICE_COMMAND), 22, STYLE_MENU);
        // Turning logging on from this row also offers to clear the log file.
        AddCommandOpt("Log", 100, Settings.LogOn ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        SetAdapterOpt();
    }

    private void ShowEngineList() {
        // One radio row per installed engine with the engine's list position as code, then a
        // system-voice row.
        this.Mode = MODE_VOICE_ENGINE;
        setTitle(getString(R.string.setting_voicename));

        ClearAdapterOpt();
        int EngIx = 0;
        for (Settings.EngineItem value : Settings.EngineList) {

            // A row is marked STYLE_RADIO_ON when its engine name equals the stored one, so
            // at most the matching rows show as selected.
            AddCommandOpt(value.Caption
                    , EngIx
                    , Settings.EngineName.equals(value.Name) ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
            EngIx++;
        }
        // The system row gets the code EngineList.size(), which the click handler turns into an
        // empty engine name; it is marked when no engine name is stored.
        AddCommandOpt(getString(R.string.setting_voicename_system)
                , EngIx
                , Settings.EngineName.length() == 0 ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
        SetAdapterOpt();
    }

    private void ShowNearestModeOptions() {
        setTitle(getString(R.string.main_button_nearest));
        ClearAdapterOpt();
        // The all-directions row is code 0; the view rows compare LookWedge with
        // Common.NearViewVal at the same index. Codes are returned to the caller with result 23.
        AddCommandOpt(getString(R.string.osm_amenity_all), 0, Settings.LookWedge == 0 ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
        AddCommandOpt(getString(R.string.compassedit_view) + " " + Common.NearView[1], 1, Settings.LookWedge == Common.NearViewVal[1] ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
        AddCommandOpt(getString(R.string.compassedit_view) + " " + Common.NearView[2], 2, Settings.LookWedge == Common.NearViewVal[2] ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
        AddCommandOpt(getString(R.string.compassedit_view) + " " + Common.NearView[3], 3, Settings.LookWedge == Common.NearViewVal[3] ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
        SetAdapterOpt();
    }

    private void ShowPoinListWithOptions(int aNearMode, boolean aNearIncCat) {
        // NearestListActivity gets the point to preselect and a context flag; its result 6 with
        // "Sel" opens the router or the point editor depending on Settings.PointAction.
        Intent intent = new Intent(this, NearestListActivity.class);
        intent.putExtra("Sel", aNearMode);
        intent.putExtra("Context", aNearIncCat);
        startActivityForResult(intent, 0);
    }

    private void ShowFavs() {
        // Opens the favourites with their context menu enabled; request code 0.
        Intent intent = new Intent(this, FavPointsActivity.class);
        intent.putExtra("ShowContext", true);
        startActivityForResult(intent, 0);
    }

    private void ShowPointContextOptions() {
        // A context reference of -1 builds the short delete variant, without rows that need a real
        // point.
        boolean PointListDeleteMode = (this.PointContextRef == -1);

        this.PointList.clear();
        this.CmdList.clear();
        // The title comes from the "Title" extra, so the caller names the point.
        setTitle(getIntent().getExtras().getString("Title"));
        if (!PointListDeleteMode) {
            SetCmdItem(getString(R.string.track_point), 16);

            SetCmdItem(getString(R.string.menu_current_address), 1);
            String Places = getString(R.string.app_google_places_nearest);
            // An empty places caption falls back to the general places string.
            if (Places.length() == 0) {
                Places = getString(R.string.app_places);
            }
            SetCmdItem(Places, 3);
            SetCmdItem(getString(R.string.router_title), 2);
            SetCmdItem(getString(R.string.router_title) + "(Maps)", 9012);

            SetCmdItem(getString(R.string.editpoint_title), 4);
            SetCmdItem(getString(R.string.editpoint_menu_delpoint), 5);
            if (XmlPullParsing.Point_Desc.get(PointContextRef).length() > 0) {
                SetCmdItem(getString(R.string.editpoint_description), 13);
            }
            if (XmlPullParsing.Point_Record.get(PointContextRef).length() > 0) {
                SetCmdItem(getString(R.string.selpoint_record), 10);
            }

            int Views = 0;
            // Any exception from the view-name lookup leaves Views at 0, and the views row is left
            // out.
            try {
                Views = XmlPullParsing.arrayOfViewNames.get(PointContextRef).size();
            } catch (Exception ignored) {
            }
            if (Views > 0) {
                SetCmdItem(getString(R.string.selpoint_views), 11);
            }
            if (XmlPullParsing.Point_Media.get(PointContextRef).length() > 0) {
                SetCmdItem(getString(R.string.selpoint_file), 12);
            }
        } else {
            SetCmdItem(getString(R.string.selpoint_del), 5);
        }

        SetCmdItem(getString(R.string.pt_copy_route), 14);
        SetCmdItem(getString(R.string.pt_copy_db), 15);
        SetCmdItem(getString(R.string.add_favourites), 17);

        // Web and call rows are offered only when the point's description yields a web address or
        // a phone number; these codes are returned to the caller with result 181.
        if (!PointListDeleteMode && XmlPullParsing.GetSize() > 0 && PointContextRef > -1) {
            String Desc = XmlPullParsing.Point_Desc.get(PointContextRef);
            if (Desc.length() > 0) {
                if (Common.GetWebFromDescription(Desc).length() > 0) {
                    SetCmdItem(getString(R.string.pt_web), 9003);
                }
                if (Common.GetPhoneNumberFromDescription(Desc).length() > 0) {
                    SetCmdItem(getString(R.string.pt_makecall), 9002);
                }
            }
        }

        if (!PointListDeleteMode) {
            SetCmdItem(getString(R.string.app_simulation), 9001);
            // A point whose media text contains "venue" gets an extra venue row.
            if (XmlPullParsing.Point_Media.get(PointContextRef).contains("venue")) {
                SetCmdItem(getString(R.string.foursquare), 9010);
            }
        }
        SetAdapter();
    }           // 22001 super peers list

    private void ShowPointEdit(int PtIndex)
    {
        // The point editor gets the current position and the point index; request code 0.
        Intent intent = new Intent(OptionsListActivity.this, PointEditActivity.class);
        intent.putExtra("Point_Lat", Common.Lat);
        intent.putExtra("Point_Lng", Common.Lng);
        intent.putExtra("Point_Index", PtIndex);
        startActivityForResult(intent, 0);
    }

    private void ShowPointList()
    {
        // ListTitle, when set, replaces this default title.
        setTitle(getString(R.string.selpoint_points) + " - " + XmlPullParsing.CurrentRoute);
        if (ListTitle.length() > 0) setTitle(ListTitle);

        PointList.clear();
        ItemIndex.clear();

        // Distances are shown only in MODE_POINT_LIST and only with a known position.
        boolean DispDist = ((Mode == MODE_POINT_LIST) && (Common.Lat != 0) && (Common.Lng != 0));
        for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) {
            if (XmlPullParsing.GetEnabled(i) > 1) {
                String  itemtxt = XmlPullParsing.Point_Titles.get(i);
                if (DispDist) {
                    double  dist = Common.Distance(Common.Lat, Common.Lng, XmlPullParsing.Point_Lat.get(i).floatValue(), XmlPullParsing.Point_Lng.get(i).floatValue());
                    String dist_str = Common.GetDistanceInfo(dist, true, false);
                    itemtxt += "\n" + dist_str;
                }
                PointList.add(itemtxt);
                ItemIndex.add(XmlPullParsing.Point_Index.get(i));
                // Records the row of the preselected point; with points 0 to 4 and point 1
                // disabled, PointIndex 3 lands on row 2.
                if (PointIndex == i) {
                    FilterPointIndex = ItemIndex.size() - 1;
                }
            }
        }
        SetAdapter();
        // The list is made focusable in touch mode before setSelection so the preselected row is
        // scrolled to and highlighted.
        if (PointIndex > -1)
        {
            SelectListView.setFocusableInTouchMode(true);
            SelectListView.setSelection(FilterPointIndex);
        }

    }

    private void ShowPointOptions()
    {
        setTitle(getString(R.string.main_menu_points));
        PointList.clear();
        CmdList.clear();
        SetCmdItem(getString(R.string.selpoint_newpoint), 5);
        SetCmdItem(getString(R.string.main_menu_filter), 2);
        if (XmlPullParsing.ContainsClass) {
            SetCmdItem(getString(R.string.map_layer), 15);
        }
        // The navigate-to-current-target row needs both the current position and the current
        // target's coordinates to be nonzero.
        if ((Common.Lat != 0.0) && (Common.Lng != 0.0))
        {
            double SelLat = 0, SelLng = 0;
            if (XmlPullParsing.GetSize() > 0) {
                if (XmlPullParsing.CurrentTargetIndex > -1) {
                    SelLat = XmlPullParsing.GetLat(XmlPullParsing.CurrentTargetIndex).floatValue();
                    SelLng = XmlPullParsing.GetLng(XmlPullParsing.CurrentTargetIndex).floatValue();
                }
            }
            if ((Common.Lat != 0) && (Common.Lng != 0) && (SelLat != 0) && (SelLng != 0)) {
                SetCmdItem(getString(R.string.selpoint_navigate_topoint_current), 6);
            }
        }
        SetCmdItem(getString(R.string.app_places), 7);
        SetCmdItem(getString(R.string.pt_import_rt), 8);
        SetCmdItem(getString(R.string.pt_import_db), 9);
        SetCmdItem(getString(R.string.pt_import_tile), 10);
        SetCmdItem(getString(R.string.pt_favourites), 11);
        SetAdapter();
    }

    private void ShowPointSearchDialog()
    {
        // The search dialog is prefilled with the last terms and answers with result 13, handled
        // by DoSearch or, in map mode, forwarded to the map.
        Intent intent = new Intent(OptionsListActivity.this, PointFilterActivity.class);
        intent.putExtra("Mode", 1);
        intent.putExtra("Dialog", getString(R.string.openroute_menu_search));
        intent.putExtra("Title", SearchTitle);
        intent.putExtra("Desc", SearchDesc);
        startActivityForResult(intent, 0);
    }

    private void ShowRegistration()
    {
        // NewRouteActivity mode 7 collects registration data and answers with result 14 carrying
        // mail, name and password.
        RecallMode = MODE_SHAREOPTIONS;
        Intent intent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
        intent.putExtra("Mode", 7);
        startActivityForResult(intent, 1);
    }

    private void ShowRequestForWatch()
    {
        // NewRouteActivity mode 8 asks for a name to watch and answers with result 10, which sends
        // an add request for that name.
        RecallMode = MODE_SHAREOPTIONS;
        Intent intent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
        intent.putExtra("Mode", 8);
        startActivityForResult(intent, 1);
    }

    private void ShowRouteContextOptions()
    {
        PointList.clear();
        CmdList.clear();
        String point_title = getIntent().getExtras().getString("Title");
        setTitle(point_title);

        SetCmdItem(getString(R.string.editpoint_menu_address), 1);
        SetCmdItem(getString(R.string.router_title), 2);
        SetCmdItem(getString(R.string.app_google_places), 3);
        SetCmdItem(getString(R.string.route_SelectTarget),  4);
        // Description, record, views and file rows appear only when the point has that data.
        if (XmlPullParsing.Point_Desc.get(PointContextRef).length() > 0) SetCmdItem(getString(R.string.editpoint_description), 13);
        if (XmlPullParsing.Point_Record.get(PointContextRef).length() > 0) SetCmdItem(getString(R.string.selpoint_record), 10);
        int cnt = 0;
        // Any exception from the view-name lookup leaves cnt at 0.
        try {
            cnt = XmlPullParsing.arrayOfViewNames.get(PointContextRef).size();
        } catch (Exception ignored) {
        }
        if (cnt > 0) SetCmdItem(getString(R.string.selpoint_views), 11);
        if (XmlPullParsing.Point_Media.get(PointContextRef).length() > 0) SetCmdItem(getString(R.string.selpoint_file), 12);
        SetAdapter();
    }

    private void ShowRouteModeOptions()
    {
        setTitle(getString(R.string.main_button_route));
        ClearAdapterOpt();

        // Itinerary and select-target rows are always present; their codes are returned to the
        // caller with result 22.
        AddCommandOpt(getString(R.string.route_itinerary), 5, STYLE_LABEL);
        AddCommandOpt(getString(R.string.route_SelectTarget),  4, STYLE_LABEL);

        // Recalculation, auto recalculation and the router type rows need a router type and an
        // open route.
        if ((Settings.RouteType > -1) && (XmlPullParsing.CurrentRoute.length() > 0)) {
            AddCommandOpt(getString(R.string.menu_route_recalc), 6, STYLE_LABEL);
            AddCommandOpt(getString(R.string.route_autorecalc), 7, Settings.RouteRecalc ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
            String RouterType = "";
            switch (Settings.RouteType)
            {
                case 0: RouterType = getString(R.string.router_walking); break;
                case 1: RouterType = getString(R.string.router_driving); break;
                case 2: RouterType = getString(R.string.router_transit); break;
                case 3: RouterType = getString(R.string.router_bicycling); break;
                case 4: RouterType = getString(R.string.router_walking); break;

            }
            AddCommandOpt(getString(R.string.navigroute_type) + "\n " + RouterType, 9, STYLE_MENU);
        }
        AddCommandOpt(getString(R.string.route_reverse),  10, STYLE_LABEL);
        SetAdapterOpt();
    }

    private void ShowRouteModeRouterOptions()
    {
        setTitle(getString(R.string.navigroute_type));
        ClearAdapterOpt();

        // STYLE_RADIO_ON marks the active type. Type 4 marks walking as active.
        AddCommandOpt(getString(R.string.router_walking), 0, ((Settings.RouteType == 0) || (Settings.RouteType == 4)) ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
        AddCommandOpt(getString(R.string.router_driving), 1, (Settings.RouteType == 1) ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
        AddCommandOpt(getString(R.string.router_transit), 2, (Settings.RouteType == 2) ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
        AddCommandOpt(getString(R.string.router_bicycling),  3, (Settings.RouteType == 3) ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
        SetAdapterOpt();
    }


    private void ShowRouteOptions()
    {
        CmdList.clear();
        PointList.clear();
        setTitle(getString(R.string.main_menu_route));

        SetCmdItem( getString(R.string.newroute_newroute), 4);
        SetCmdItem(getString(R.string.route_open), 1);
        SetCmdItem(getString(R.string.route_del), 2);
        SetCmdItem(getString(R.string.newroute_rename), 3);

        PointList.add(getString(R.string.router_title));
        CmdList.add(92);

        PointList.add(getString(R.string.openroute_menu_web));
        CmdList.add(93);

        SetCmdItem(getString(R.string.openroute_record),  6);
        // Tile sets live under a data path containing "_map_tiles"; closing is offered only for a
        // plain route, not for a database or a tile set.
        boolean IsPtSrtm = XmlPullParsing.GetDataPath().contains("_map_tiles");

        if ((XmlPullParsing.DataFile.length() > 0) && (!XmlPullParsing.IsDatabase) && (!IsPtSrtm))
        {
            SetCmdItem(getString(R.string.app_closeroute),  8);
        }

        // The saved-statistics row appears when a route.txt report exists in the route's data
        // folder.
        if (RouteRecord.ReportAvailable(XmlPullParsing.GetDataPath() + "/route.txt"))
        {
            SetCmdItem(getString(R.string.app_route_saved_stat),  9);
        }
        if ((XmlPullParsing.DataFile.length() > 0) && (!XmlPullParsing.IsDatabase)) {
            SetCmdItem(getString(R.string.saveas_db),   10);
        }
        SetAdapter();
    }

    private void ShowRouteRecordOptions()
    {
        ClearAdapterOpt();
        setTitle(getString(R.string.openroute_record));
        // While recording is off the address toggle, the angle and the route name can be set; an
        // empty name is replaced by a free name before it is shown.
        if (!RouteRecord.Enabled) {
            AddCommandOpt(getString(R.string.route_record_address),  5, Settings.RecordAddAddress ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
            AddCommandOpt(getString(R.string.route_rec_angle) + ": " + Integer.toString(Settings.RouteRecAngle),  7, STYLE_MENU);
            if (RouteRecord.RouteName.equals(""))
            {
                RouteRecord.RouteName = Common.GetFreeName();
            }
            AddCommandOpt(getString(R.string.newroute_hintname) + ":\n " + RouteRecord.RouteName,  12, STYLE_LABEL);
        }
        // While recording, the off, pause or resume, new point and new audio point rows are shown;
        // otherwise only the on button.
        if (RouteRecord.Enabled) {
            AddCommandOpt(getString(R.string.app_set_off), 6, STYLE_BUTTON);
            if (RouteRecord.Paused) AddCommandOpt(getString(R.string.app_resume), 11, STYLE_BUTTON);
            else AddCommandOpt(getString(R.string.app_pause), 10, STYLE_BUTTON);
            AddCommandOpt(getString(R.string.editpoint_newpoint), 13, STYLE_BUTTON);
            AddCommandOpt(getString(R.string.newpoint_with_audio), 14, STYLE_BUTTON);
        } else {
            AddCommandOpt(getString(R.string.app_set_on),  6, STYLE_BUTTON);
        }
        SetAdapterOpt();
    }

    private void ShowRouteRecordOptions_Angle()
    {
        CmdList.clear();
        PointList.clear();
        setTitle(getString(R.string.route_rec_angle));
        // The caption equals the code, and a pick stores the code as Settings.RouteRecAngle.
        SetCmdItem("20",  20);
        SetCmdItem("30",  30);
        SetCmdItem("45",  45);
        SetCmdItem("60",  60);
        SetCmdItem("90",  90);
        SetAdapter();
    }

    private void ShowRouter(int index)
    {
        // Routing needs a network, so without one only a toast is shown.
        if (!Common.isNetworkAvailable()) {
            Common.toastMessage(getString(R.string.app_connectionerr));
            return;
        }
        // A result -1 from the router rebuilds the point options through RecallMode.
        RecallMode = MODE_POINT;
        Intent intent = new Intent(OptionsListActivity.this, RouterActivity.class);
        intent.putExtra("lat", Common.Lat);
        intent.putExtra("lng", Common.Lng);
        intent.putExtra("point", XmlPullParsing.Point_Titles.get(index));
        // index is a point index into XmlPullParsing, not a list row; coordinates go through float
        // on their way to double.
        double SelLat = XmlPullParsing.GetLat(index).floatValue();
        double SelLng = XmlPullParsing.GetLng(index).floatValue();
        intent.putExtra("lat_dest", SelLat);
        intent.putExtra("lng_dest", SelLng);
        intent.putExtra("address", "");
        intent.putExtra("mode", Settings.RouteType);
        intent.putExtra("autorun", false);
        startActivityForResult(intent, 1);
    }

    private void ShowRouterToCurrent()
    {
        if (!Common.isNetworkAvailable()) {
            Common.toastMessage(getString(R.string.app_connectionerr));
            return;
        }
        RecallMode = MODE_POINT;
        Intent intent = new Intent(OptionsListActivity.this, RouterActivity.class);
        intent.putExtra("lat", Common.Lat);
        intent.putExtra("lng", Common.Lng);
        // Without a current target only a toast is shown; the walking router mode 0 is always used
        // here.
        if (XmlPullParsing.CurrentTargetIndex > -1) {
            intent.putExtra("lat_dest", (double)XmlPullParsing.GetLat(XmlPullParsing.CurrentTargetIndex).floatValue());
            intent.putExtra("lng_dest", (double)XmlPullParsing.GetLng(XmlPullParsing.CurrentTargetIndex).floatValue());
            intent.putExtra("point", XmlPullParsing.GetPointTitle(XmlPullParsing.CurrentTargetIndex));
            intent.putExtra("address", "");
            intent.putExtra("mode", 0);
            intent.putExtra("autorun", false);
            startActivityForResult(intent, 1);
        } else {
            Common.toastMessage(getString(R.string.main_nopoints));
        }
    }

    private void ShowRouterToPeer()
    {
        if (!Common.isNetworkAvailable()) {
            Common.toastMessage(getString(R.string.app_connectionerr));
            return;
        }
        // Routes to the watched peer's stored coordinates and names the target by the peer's full
        // name when known.
        RecallMode = MODE_SHAREOPTIONS;
        Intent intent = new Intent(OptionsListActivity.this, RouterActivity.class);
        intent.putExtra("lat", Common.Lat);
        intent.putExtra("lng", Common.Lng);
        intent.putExtra("lat_dest", Settings.PeerLat);
        intent.putExtra("lng_dest", Settings.PeerLng);
        if (Settings.WatchPeerFullName.length() > 0) intent.putExtra("point", Settings.WatchPeerFullName);
        else intent.putExtra("point", Settings.WatchPeerName);
        intent.putExtra("address", "");
        intent.putExtra("mode", 0);
        intent.putExtra("autorun", false);
        startActivityForResult(intent, 1);
    }


    private void ShowSaveRecordDialog()
    {
        // Request code 0 and no Mode extra; result 8 in MODE_ROUTERECORD with a "Name" renames the
        // recording.
        Intent intent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
        intent.putExtra("name", RouteRecord.RouteName);
        startActivityForResult(intent, 0);
    }

    private void ShowShareOptions(String PeerStatus)
    {
        ClearAdapterOpt();

        setTitle(getString(R.string.tracking));
        // Both buttons are hidden first, since the superpeer and message lists leave them visible
        // and this screen is their back target.
        FloatingActionButton f = findViewById(R.id.opt_f1);
        f.setImageResource(R.drawable.ic_baseline_person_remove_24);
        f.setContentDescription(getString(R.string.peers_remove));
        f.setVisibility(View.INVISIBLE);
        FloatingActionButton f2 = findViewById(R.id.opt_f2);
        f2.setVisibility(View.INVISIBLE);

        // Signed in: a row for the watched peer, then the tracking rows; signed out: only sign-in
        // and registration.
        if (Settings.LoginName.length() > 0) {
            setTitle(getString(R.string.tracking) + " " + Settings.TrackAccountName);
            if (Settings.WatchPeerName.length() > 0)
            {
                String PeerTxt = Settings.WatchPeerFullName;
                if (PeerTxt.length() == 0) PeerTxt = Settings.WatchPeerName;
                // PeerStatus, such as the spoken peer address, is shown on a second line under the
                // peer's name.
                if (PeerStatus.length() > 0)
                {
                    PeerTxt = PeerTxt + "\n" + PeerStatus;
                }

                AddCommandOpt(PeerTxt, 1, STYLE_LABEL);
            }
            AddCommandOpt(getString(R.string.track_select), 2, STYLE_LABEL);
            AddCommandOpt(getString(R.string.track_announce), 3, Settings.WatchPeer ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
            // Navigating to the peer needs both the own and the peer's coordinates to be nonzero.
            if ((Common.Lat != 0) && (Common.Lng != 0) && (Settings.PeerLat != 0) && (Settings.PeerLng != 0)) {
                AddCommandOpt(getString(R.string.selpoint_navigate), 9, STYLE_LABEL);
            }
            AddCommandOpt(getString(R.string.track_sendloc), 4, Settings.ShareLocation ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
            AddCommandOpt(getString(R.string.track_message), 10, STYLE_LABEL);
            AddCommandOpt(getString(R.string.superpeers), 12, STYLE_LABEL);
            AddCommandOpt(getString(R.string.track_signout), 14, STYLE_BUTTON);
            AddCommandOpt(getString(R.string.account_remove), 13, STYLE_BUTTON);
        } else {
            AddCommandOpt(getString(R.string.track_signin), 5, STYLE_BUTTON);
            AddCommandOpt(getString(R.string.login_registration), 6, STYLE_BUTTON);
        }
        SetAdapterOpt();
    }

    private void ShowSmsQuery()
    {
        // NewRouteActivity mode 4 edits the stored SMS text; the edited text comes back in result
        // 8.
        Intent intent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
        intent.putExtra("Mode", 4);
        intent.putExtra("File", Settings.SMS);
        startActivityForResult(intent, 1);
    }

    private void ShowSortedPointList() {
        setTitle(getString(R.string.selpoint_points));
        PointList.clear();
        ItemIndex.clear();
        // Rows follow the order of POI_Points, with the distance stored in each entry; ItemIndex
        // keeps the point index for the result.
        for (int i = 0; i < XmlPullParsing.POI_Points.size(); i++) {
            int idx = XmlPullParsing.POI_Points.get(i).Index;
            String dist_str = Common.GetDistanceInfo(XmlPullParsing.POI_Points.get(i).Distance, true, false);
            PointList.add(XmlPullParsing.Point_Titles.get(idx) + " " + dist_str);
            ItemIndex.add(idx);
            // Here PointIndex is compared with the sorted position i, not with a point index.
            if (PointIndex == i)
                FilterPointIndex = ItemIndex.size() - 1;
        }
        SetAdapter();
        if (PointIndex > -1) {
            SelectListView.setFocusableInTouchMode(true);
            SelectListView.setSelection(FilterPointIndex);
        }
    }

    private void ShowSoundList()
    {
        setTitle(getString(R.string.setting_sounds));
        ClearAdapterOpt();
        // Toggle codes are not in display order; the MODE_SOUND branch of the click handler
        // switches on the code, and code 5 opens the volume list.
        AddCommandOpt(getString(R.string.setting_redirection),  1, Settings.SndRedirect ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.setting_atpoint),  2, Settings.SndOnSite ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.compass_approach),  3, Settings.SndApproach ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.setting_timetotarget),  6, Settings.SndTimeToPoint ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.GPS),  4, Settings.SndGps ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        AddCommandOpt(getString(R.string.setting_volume) + ": " + Integer.toString(Settings.SoundVol),  5, STYLE_MENU);
        AddCommandOpt(getString(R.string.setting_sounds) + " " + getString(R.string.surround_sound),  7, Settings.Sound3d ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
        SetAdapterOpt();
    }

    private void ShowSuperPeersList()
    {
        // Both buttons are shown; the first only shows a toast about removing superpeers, removal
        // itself happens by tapping a row, and the second adds a superpeer through the watch
        // request.
        Mode = MODE_SHARE_SUPERPEER;
        FloatingActionButton f = findViewById(R.id.opt_f1);
        f.setVisibility(View.VISIBLE);
        FloatingActionButton f2 = findViewById(R.id.opt_f2);
        f2.setVisibility(View.VISIBLE);

        f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.toastMessage(getString(R.string.superpeers_remove));
            }
        });

        f2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowRequestForWatch();
            }
        });

        PointList.clear();
        ItemIndex.clear();
        setTitle(getString(R.string.superpeers));
        for (int i = 0; i < XmlPullParsing.SuperPeers.size(); i++) {
            String PeerName = XmlPullParsing.SuperPeers.get(i).name;
            if (PeerName.length() == 0) PeerName = XmlPullParsing.SuperPeers.get(i).email;
            PointList.add(PeerName);
            ItemIndex.add(i);
        }
        SetAdapter();
    }



    private void ShowTextSizeList()
    {
        // The text size takes effect through Settings.ApplySize when a size is picked in mode 112.
        ClearAdapterOpt();
        setTitle(getString(R.string.setting_lettersize));
        // Sizes 0 to 5, the ones Settings.ApplySize maps. The command code equals the size, and
        // 11 marks the current one.
        for (int i = 0; i < 6; i++) AddCommandOpt(Integer.toString(i), i, (Settings.TextSizeIndex == i) ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
        SetAdapterOpt();
    }

	private void ShowVibrationsList() {
		setTitle(getString(R.string.setting_vibrations));
		ClearAdapterOpt();
		// Codes are not in display order; the MODE_VIBRATIONS branch switches on the code.
		AddCommandOpt(getString(R.string.setting_atpoint), 1, Settings.VibOnSite ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.setting_redirection), 8, Settings.VibRedirect ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.compass_approach), 2, Settings.VibApproach ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.setting_timetotarget), 9, Settings.VibTimeToPoint ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.GPS), 3, Settings.VibGPS ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.setting_compassfunctions), 4, Settings.VibCompass ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.editpoint_newpoint), 5, Settings.VibNewPoint ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.Command_INF_VOICE_COMMAND), 6, Settings.VibVoiceCom ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
		AddCommandOpt(getString(R.string.track_message), 7, Settings.VibMessage ? STYLE_CHECK_ON : STYLE_CHECK_OFF);
		SetAdapterOpt();
	}

	private void ShowVoiceCommand(int index) {
		// The last row of ShowVoiceCommands has the code VoiceCommands.size(), so its position
		// reaches this branch. Mode returns to the command list so the list stays usable while the
		// dialog is open.
		if (index >= Settings.VoiceCommands.size()) {
			// past the last command: ask whether to reset all voice commands
			Mode = MODE_VOICE_COMMANDS;
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_yes_no);
			TextView text = (TextView) dialog.findViewById(R.id.text);
			text.setTextSize(Settings.TextSize);
			text.setText(getString(R.string.voice_commands_reset));
			Button btnYes = (Button) dialog.findViewById(R.id.dialogButtonYes);
			btnYes.setTextSize(Settings.TextSize);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// After the reset the command list is rebuilt from the cleared preferences.
					Settings.clearVoiceCommandsPref();
					ShowVoiceCommands();
				}
			});
			Button btnNo = (Button) dialog.findViewById(R.id.dialogButtonNo);
			btnNo.setTextSize(Settings.TextSize);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			setTitle(getString(R.string.Command_INF_VOICE_COMMAND));
			ClearAdapterOpt();
			// Shows the three phrases of one command; selVcomIndex keeps which command is edited
			// for the result handler.
			Settings.VoiceCmdItem item = Settings.VoiceCommands.get(index);
			selVcomIndex = index;
			SetCmdItem(item.cmd1, 0);
			SetCmdItem(item.cmd2, 1);
			SetCmdItem(item.cmd3, 3);
			SetAdapter();
		}
	}

	private void ShowVoiceCommandQuery(int subIndex) {
		Intent intent = new Intent(this, NewRouteActivity.class);
		// The current Mode, MODE_VOICE_COMMAND, is passed as the dialog mode; the edited phrase
		// comes back as "File" with result 8.
		intent.putExtra("Mode", Mode);
		selVcomSubIndex = subIndex;
		String sValue = "";
		// subIndex is the tapped row position, selecting the phrase to edit; values outside 0 to 2
		// send an empty text.
		switch(subIndex) {
			case 0 : sValue = Settings.VoiceCommands.get(selVcomIndex).cmd1; break;
			case 1 : sValue = Settings.VoiceCommands.get(selVcomIndex).cmd2; break;
			case 2 : sValue = Settings.VoiceCommands.get(selVcomIndex).cmd3; break;
		}
		intent.putExtra("File", sValue);
		startActivityForResult(intent, 1);
	}

	private void ShowVoiceCommands() {
		setTitle(getString(R.string.Command_INF_VOICE_COMMAND));
		ClearAdapterOpt();
		// The row code is the command's position in Settings.VoiceCommands.
		int i = 0;
		for (Settings.VoiceCmdItem item : Settings.VoiceCommands) {
			AddCommandOpt(item.description, i, STYLE_LABEL);
			i++;
		}
		// The extra button row gets the code i, equal to the number of commands, which
		// ShowVoiceCommand treats as the reset request.
		AddCommandOpt("\u0441\u0431\u0440\u043e\u0441\u0438\u0442\u044c", i, STYLE_BUTTON);
		SetAdapterOpt();
	}

	private void ShowVoiceList() {
		// Hides the options menu, because this list is entered from the settings and has its own
		// rows.
		SetMenuVisible(false);
		Mode = MODE_VOICE;
		setTitle(getString(R.string.setting_voicename));
		ClearAdapterOpt();
		// caption of the selected speech engine, empty when not found
		String sCaption = "";
		// Looks up the caption of the stored engine name; when none matches, the row shows the
		// system voice text.
		Iterator<Settings.EngineItem> iterator = Settings.EngineList.iterator();
		while (iterator.hasNext()) {
			Settings.EngineItem item = iterator.next();
			if (Settings.EngineName.equals(item.Name)) {
				sCaption = item.Caption;
				break;
			}
		}
		AddCommandOpt(sCaption.length() == 0 ? getString(R.string.setting_voicename_system) : sCaption, 0, STYLE_MENU);
		// Rate and pitch rows are offered only when a named engine is chosen.
		if (Settings.EngineName.length() > 0) {
			AddCommandOpt(getString(R.string.setting_voice_rate) + ": " + nf.format(Settings.SpeechRate), 1, STYLE_MENU);
			AddCommandOpt(getString(R.string.setting_voice_pitch) + ": " + nf.format(Settings.SpeechPitch), 2, STYLE_MENU);
		}
		SetAdapterOpt();
	}

	private void ShowVoicePitchList() {
		// Three button rows: position 0 raises, 1 lowers and 2 resets the pitch; the title shows
		// the current value.
		Mode = MODE_VOICE_PITCH;
		setTitle(getString(R.string.setting_voice_pitch) + " " + nf.format(Settings.SpeechPitch));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.setting_voice_pitch_higher), 0, STYLE_BUTTON);
		AddCommandOpt(getString(R.string.setting_voice_pitch_deeper), 1, STYLE_BUTTON);
		AddCommandOpt(getString(R.string.setting_voice_pitch_normal), 2, STYLE_BUTTON);
		SetAdapterOpt();
	}

	private void ShowVoiceRateList() {
		// Same layout as the pitch list: faster, slower and normal at positions 0 to 2.
		Mode = MODE_VOICE_RATE;
		setTitle(getString(R.string.setting_voice_rate) + " " + nf.format(Settings.SpeechRate));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.setting_voice_rate_faster), 0, STYLE_BUTTON);
		AddCommandOpt(getString(R.string.setting_voice_rate_slower), 1, STYLE_BUTTON);
		AddCommandOpt(getString(R.string.setting_voice_rate_normal), 2, STYLE_BUTTON);
		SetAdapterOpt();
	}

	private void StartFilter() {
		// The filter opens only when points exist; it answers with result 12.
		if (XmlPullParsing.GetSize() > 0) {
			Intent intent = new Intent(this, PointFilterActivity.class);
			intent.putExtra("Mode", 0);
			startActivityForResult(intent, 0);
		}
	}

	private void StartRecording() {
		// Starts a new recording: the record is initialised, a location at 0,0 is added before the
		// current position, and recording is switched on unpaused.
		RouteRecord.Title = getString(R.string.main_point);
		RouteRecord.Init();
		RouteRecord.AddLoc(0.0, 0.0, "", "", "");
		RouteRecord.AddLoc(Common.Lat, Common.Lng, "", "", "");
		RouteRecord.Enabled = true;
		RouteRecord.Paused = false;
	}

	/**
	 * The timer runs on its own thread, so the tick is posted to the UI thread, where it may start
	 * requests and change views.
	 */
	private void TimerMethod() { runOnUiThread(Timer_Tick); }

	@Override
	protected void onDestroy() {
		// Stops the ticks so Timer_Tick no longer runs after the activity is gone.
		myTimer.cancel();
		super.onDestroy();
	}
	private void ToggleMapLayer(String title, String amap) {
		// Settings.MapClass is a space-separated list of layer keywords, tested by substring.
		boolean yes = Settings.MapClass.contains(amap) ? true:false;
		String sStatus = getString(R.string.app_no); 
		// On removal the keyword is removed together with a leading space when one is there:
		// toggling "road" in "road path" leaves " path", and toggling "path" leaves "road".
		if (yes) {
			// already exist
			if (Settings.MapClass.contains(" "+amap))
				Settings.MapClass = Settings.MapClass.replace(" "+amap, "");				
			else
				Settings.MapClass = Settings.MapClass.replace(amap, "");				
		} else {
			// add
			Settings.MapClass = Settings.MapClass + " " + amap;
			// On addition the keyword is appended after a space: "road" plus "user" gives "road
			// user". The new state is then spoken as yes or no.
			sStatus = getString(R.string.app_yes); 
		}
		say(title +": "+sStatus, false);
	}
	
	/**
	 * Sends a speech request as a broadcast to the app's receiver action. The result extra is 41
	 * when vibrate is set, otherwise 40.
	 */
	private void say(String title, boolean vibrate) {
		Log.e("DW", "say "+title);
		Intent intent = new Intent("de.telnono.android.nav.receiver");
		intent.putExtra("message", title);
		if (vibrate)
			intent.putExtra("result", 41);
		else
			intent.putExtra("result", 40);
		intent.putExtra("dialogmessage", "");
		String packageName = Common.AppContext.getPackageName();
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(packageName);
		sendBroadcast(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handles the result codes of the child activities started here. Each code has its own
		// independent if block and only a few return early, so a block that finishes the activity
		// does not stop later blocks from being checked.
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("DW", "OptionsListAct.onActivityResult: "+Integer.toString(resultCode));

		// Answer from the reverse-route name dialog; an empty name ends with result 0, any other
		// name builds the reversed copy.
		if (resultCode == 10001) {
			if (intent.hasExtra("Name")) {
				String Sel = intent.getExtras().getString("Name");
				if (Sel.length() == 0) {
					setResult(0, intent);
					finish();
				} else {
					MakeReverseRouteOnDialog(Sel);
				}
			}
			return;
		}

		// Codes 1029 and 9006 are passed on to this activity's caller unchanged.
		if (resultCode == 1029) {
			setResult(resultCode, intent);
			finish();
		}
		
		if (resultCode == 9006) {
			setResult(resultCode, intent);
			finish();
		}
		
		// 9002/9003 (call, web) come from the favourites and nearest lists, 9008 from places.
		if (resultCode == 9001 || resultCode == 9004 || resultCode == 9002 || resultCode == 9003 || resultCode == 9008) {
			setResult(resultCode, intent);
			finish();
		}
		
		
		// A point picked in the nearest list: PointAction 0 opens the router, 1 the point editor;
		// both are set by the point-options commands.
		if (resultCode == 6) {
			if (intent.hasExtra("Sel")) {
				int Sel = intent.getExtras().getInt("Sel");
				if (Sel > -1) {
					if (Settings.PointAction == 0) ShowRouter(Sel);
					if (Settings.PointAction == 1) ShowPointEdit(Sel);
				}
			}
		}
		// A composed message: sent only with a network, and the answer comes back under "message".
		if (resultCode == 15) {
			if (intent.hasExtra("to")) {
				if (Common.isNetworkAvailable()) {
					Common.SendMessage(intent.getExtras().getString("to"), intent.getExtras().getString("mess"), this, onCloudResponseListener);
				} else
					Common.toastMessage(getString(R.string.app_connectionerr));
			}
		}
		// -1 is Activity.RESULT_OK. A point context menu is rebuilt; otherwise RecallMode decides
		// whether the share or the point options are shown again.
		if (resultCode == -1) {
			if (Mode == MODE_POINTCONTEXT) {
				ShowPointContextOptions();
			} else { 
				if (RecallMode == MODE_SHAREOPTIONS) {
					Mode = RecallMode;
					ShowShareOptions("");
				}				
				if (RecallMode == MODE_POINT) {
					Mode = RecallMode;
					ShowPointOptions();
				}				
			}
		}
		// Result 50 inside a point context menu finishes with 181 and Sel 4; otherwise Mode 1
		// shows the point list again.
		if (resultCode == 50) {
			if (Mode == MODE_POINTCONTEXT) {
				intent.putExtra("Sel", 4);
				setResult(181, intent);
				finish();
			}
			Mode = 1;
			ShowPointList();
			// Only when there are fewer than 5000 points is a save started in the background, and
			// the data is then marked clean.
			if (XmlPullParsing.GetSize() < 5000) {
				DataService syncService = new DataService("save", onResponseListener);
				syncService.execute();
				XmlPullParsing.Dirty = false;
			}
		}
		// Registration data: credentials are stored as typed and URL-encoded only for the request,
		// whose answer arrives under "registration".
		if (resultCode == 14 && intent.hasExtra("mail")) {
			if (Common.isNetworkAvailable()) {
				if (intent.hasExtra("mail")) {
					String sMail = intent.getExtras().getString("mail");
					String sName = intent.getExtras().getString("name");
					String sPass = intent.getExtras().getString("password");
					Settings.LoginName = sMail;
					Settings.LoginPassword = sPass;
					try {
						sMail = URLEncoder.encode(sMail, "UTF-8");
						sName = URLEncoder.encode(sName, "UTF-8");
						sPass = URLEncoder.encode(sPass, "UTF-8");
					} catch (IOException e) {}
					String url = Settings.ShareURL+"reguser.php?email="+sMail+"&name="+sName+"&pass="+sPass+"&lang="+getString(R.string.app_lang);
					CloudService syncService = new CloudService(this, "registration", getString(R.string.main_webrequest), onCloudResponseListener);
					syncService.execute(url, Integer.toString(200));
				}
			} else {
				Common.toastMessage(getString(R.string.app_connectionerr));
			}
			Mode = MODE_SHAREOPTIONS;
			ShowShareOptions("");
		}
		// In mode 120 a child was started from the share or point options; a cancel (result 0)
		// closes this activity too.
		if ((resultCode == 0) && (Mode == 120)) {
			finish();
		}
		// Search terms from the search dialog. In map mode they are handed over through
		// XmlPullParsing.SeekTitle and SeekDesc and the activity ends with 1028; otherwise
		// DoSearch filters the list here.
		if (resultCode == 13) {
			if (intent.hasExtra("filter")) {
				SearchTitle = intent.getExtras().getString("filter");
				SearchDesc = intent.getExtras().getString("filterdesc");
				Log.e("ret", SearchTitle);
				if (Mode == MODE_MAP) {
					XmlPullParsing.SeekTitle = SearchTitle;
					XmlPullParsing.SeekDesc = SearchDesc;
					intent = new Intent();
					intent.putExtra("Sel", 1);
					setResult(1028, intent);
					finish();
				}
				else 
					DoSearch();					
			}
		}
		// Result 11 closes this activity without setting a result.
		if (resultCode == 11) finish();
		
		// Filter terms from the filter dialog; the matching is done here and the caller receives
		// the count of shown points as Sel with result 13.
		if (resultCode == 12) {
			if (intent.hasExtra("filter")) {
				String sTitle = intent.getExtras().getString("filter");
				String sDesc = intent.getExtras().getString("filterdesc");
				Log.e("ret", sTitle);
				// Terms are lowercased, as are the titles and descriptions below, so matching
				// ignores case.
				if (sTitle.length()>0) sTitle = sTitle.toLowerCase();
				if (sDesc.length()>0) sDesc = sDesc.toLowerCase();
				String name,desc;
				int Retval = 0;
				boolean AllowSet;
				// Both terms set: title and description must both match. One term set: only that
				// field is tested. Both empty: every point is shown again, UpdateLayers() applies
				// the layers, and the shown points are counted.
				if ((sTitle.length()>0)||(sDesc.length()>0)) {
					for (int i=0; i<XmlPullParsing.GetSize(); i++) {
						name = XmlPullParsing.Point_Titles.get(i).toString();
						desc = XmlPullParsing.Point_Desc.get(i).toString();
						name = name.toLowerCase();
						desc = desc.toLowerCase();
						AllowSet = false;
						if ((sTitle.length() > 0) && (sDesc.length() > 0))
							AllowSet = (name.contains(sTitle) && desc.contains(sDesc));
						else {
							if ((sTitle.length() > 0) && (sDesc.length() == 0))
								AllowSet = name.contains(sTitle);
							else {
								if ((sTitle.length() == 0) && (sDesc.length() > 0))
									AllowSet = desc.contains(sDesc);
							}
						}
						// A matching point that is already enabled (above 0) becomes 2 and is
						// counted; every other point becomes 1. With 10 points and 3 enabled
						// matches, Sel is 3.
						if (AllowSet && (XmlPullParsing.GetEnabled(i) > 0)) {
							XmlPullParsing.SetEnabled(i, 2);
							Retval++;
						} else
							XmlPullParsing.SetEnabled(i, 1);
					}
				}
				else {
					// Every point comes back; UpdateLayers then hides the layers turned off.
					for (int i = 0; i < XmlPullParsing.GetSize(); i++) XmlPullParsing.SetEnabled(i, 2);
					XmlPullParsing.UpdateLayers();
					for (int i = 0; i < XmlPullParsing.GetSize(); i++) if (XmlPullParsing.GetEnabled(i) > 0) Retval++;
				}
				intent.putExtra("Sel", Retval);
				setResult(13, intent);
				finish();

			}
		}
		// Answer from the location chooser: an "importsel" source is forwarded; with coordinates a
		// new point is added from the returned strings; otherwise only a toast is shown.
		if (resultCode == 9) {
			if (intent.hasExtra("SourceDescription") && (intent.getExtras().getString("SourceDescription").equals("importsel"))) {
				setResult(13, intent);
				finish();
			} else
			if (intent.hasExtra("Lat")) {
				// The coordinates arrive as strings and are parsed before the point is added with
				// float precision and the data is marked dirty.
				double Lat = Double.parseDouble(intent.getExtras().getString("Lat"));
				double Lng = Double.parseDouble(intent.getExtras().getString("Lng"));
				XmlPullParsing.AddPoint(intent.getExtras().getString("SourceDescription"), intent.getExtras().getString("PointDescription"), "",
										(float) Lat, (float) Lng, "",  "");
				XmlPullParsing.Dirty = true;
				setResult(13, intent);
				finish();
			} else {
				Common.toastMessage(getString(R.string.selpoint_routesaved));
			}
		}
		// The router's answer is forwarded to the caller as result 17 with its navigation file.
		if (resultCode == 70) {
			Log.e("SelectPointActivity", "Ret from router");
			if (intent.hasExtra("NavigFile")) {
				intent.putExtra("NavigFile", intent.getExtras().getString("NavigFile"));
			}
			setResult(17, intent);
			finish();
		}
		// Result 8 comes from NewRouteActivity and means different things per Mode: a recording
		// name, a voice phrase, or otherwise the SMS text.
		if (resultCode == 8) {
			if (Mode == MODE_ROUTERECORD) {
				if (intent.hasExtra("Name")) {
					RouteRecord.RouteName = intent.getExtras().getString("Name");
					ShowRouteRecordOptions();
				}
			}
			else if (Mode == MODE_VOICE_COMMAND) {
				// The phrase is written back to the slot chosen in ShowVoiceCommandQuery, and the
				// command is shown again with it.
				String sSubValue = intent.getExtras().getString("File");
				switch(selVcomSubIndex) {
					case 0 : Settings.VoiceCommands.get(selVcomIndex).cmd1 = sSubValue; break;
					case 1 : Settings.VoiceCommands.get(selVcomIndex).cmd2 = sSubValue; break;
					case 2 : Settings.VoiceCommands.get(selVcomIndex).cmd3 = sSubValue; break;
				}
				ShowVoiceCommand(selVcomIndex);
			}
			else {
				// Any other mode treats the answer as the SMS text and returns to the main
				// settings.
				if (intent.hasExtra("File")) Settings.SMS = intent.getExtras().getString("File");
				ShowMainSetting();
			}
		}
		// Login data: stored, then checked with the server; with a network the method returns here
		// and the "account" answer redraws the share options.
		if (resultCode == 7) {
			if (intent.hasExtra("LoginName")) {
				Settings.LoginName = intent.getExtras().getString("LoginName");
				Settings.LoginPassword = intent.getExtras().getString("LoginPassword");
				if (Common.isNetworkAvailable()) {
					String sEncLogin = "";
					try { sEncLogin = URLEncoder.encode(Settings.LoginName, "UTF-8"); } catch (IOException e) {}
					// The password falls back to its raw value if encoding throws, while the login
					// falls back to an empty string.
					String sEncPass = Settings.LoginPassword;
					try { sEncPass = URLEncoder.encode(sEncPass, "UTF-8"); } catch (IOException e) {}
					String url = Settings.ShareURL +"accountcheck.php?u="+sEncLogin+"&p="+sEncPass+"&lang="+
								 getString(R.string.app_lang);

					CloudService syncService = new CloudService(this, "account", getString(R.string.main_webrequest), onCloudResponseListener);
					syncService.execute(url, Integer.toString(200));
					return;
				} else
					Common.toastMessage(getString(R.string.app_connectionerr));
			}
			// Without a login the watched peer is cleared, so the share options show the
			// signed-out form.
			if (Settings.LoginName.length() == 0) {
				Settings.WatchPeerName = "";
				Settings.PeerLat = 0;
				Settings.PeerLng = 0;
			}
			Mode = MODE_SHAREOPTIONS;
			ShowShareOptions("");
		}
		// A name to watch: an add request goes to the server and its "requestforwatch" answer
		// redraws the superpeer list.
		if (resultCode == 10) {
			if (intent.hasExtra("WatchName")) {
				String sWatchName = intent.getExtras().getString("WatchName");
				if (Common.isNetworkAvailable()) {
					String sEncLogin = Settings.LoginName;
					try { sEncLogin = URLEncoder.encode(sEncLogin, "UTF-8"); } catch (IOException e) {}
					String sEncPat = Settings.LoginPassword;
					try { sEncPat = URLEncoder.encode(sEncPat, "UTF-8"); } catch (IOException e) {}
					String sEncName = "";
					try { sEncName = URLEncoder.encode(sWatchName, "UTF-8"); } catch (IOException e) {}
					String url = Settings.ShareURL+"access.php?c=add&u="+sEncLogin+"&p="+sEncPat+"&s="+sEncName+"&lang="+getString(R.string.app_lang);
					CloudService syncService = new CloudService(this, "requestforwatch", getString(R.string.main_webrequest), onCloudResponseListener);
					syncService.execute(url, Integer.toString(200));
					return;				    			   
				} else
					Common.toastMessage(getString(R.string.app_connectionerr));
			}
			Mode = MODE_SHAREOPTIONS;
			ShowShareOptions("");
		}
		// Title for a new recorded point: recording is switched on and the point is added at the
		// current position. %1 in the toast becomes Size()-1, so with six entries it shows 5.
		if (resultCode == 151) {
			RouteRecord.Enabled = true;
			if (intent.hasExtra("title")) {
				RouteRecord.AddLoc((float) Common.Lat, (float) Common.Lng, "manual", "", intent.getExtras().getString("title"));
				Common.toastMessage(getString(R.string.app_pointadded).replace("%1", Integer.toString(RouteRecord.Size()-1)));
			}
		}
		// A media recording: the point is added only when the returned file exists, with the
		// file's name stored and the title "point N" from the entry count.
		if (resultCode == 152) {
			if (intent.hasExtra("name")) {
				String sName = intent.getExtras().getString("name");
				File fcheck = new File(sName);
				if (fcheck.exists()) {
					sName = getString(R.string.main_point)+" "+Integer.toString(RouteRecord.Size());
					RouteRecord.AddLoc((float) Common.Lat, (float) Common.Lng, "manual", fcheck.getName(), sName);
					Common.toastMessage(getString(R.string.app_pointadded).replace("%1", Integer.toString(RouteRecord.Size()-1)));
				}
			}
			// Recording is switched on again in every case, because GetNewPointWithRecord switched
			// it off.
			RouteRecord.Enabled = true;
		}
		// A point index from a child is forwarded as result 71.
		if (resultCode == 71) {
			if (intent.hasExtra("PtIndex")) {
				setResult(71, intent);
				finish();
			}
		}
		// Navigation results are forwarded to the caller as 17.
		if (resultCode == 17) {
			if (intent.hasExtra("NavigFile")) {
				intent.putExtra("NavigFile", intent.getExtras().getString("NavigFile"));
			}
			setResult(17, intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_point);

		// Resources are kept before any list is built, since GetTimeString and the distance rows
		// read plural strings from them.
		AppRes = getResources();

		SelectListView = findViewById(R.id.SelectListView);

		// Both floating buttons start hidden; only the message and superpeer lists show them.
		FloatingActionButton btn = findViewById(R.id.opt_f1);
		btn.setVisibility(View.INVISIBLE);
		btn = findViewById(R.id.opt_f2);
		btn.setVisibility(View.INVISIBLE);
		
		// Starts from the scope that Settings marks as current, and clears the engine-changed flag
		// so the rate and pitch lists speak their feedback until the engine is changed.
		SettingScope = Settings.CurrentScope;
		Settings.EngineNameChanged = false; 
		// The period is 500 ms with no initial delay.
		myTimer = new Timer();

		// schedule a task to run every 1/2 second
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}

		}, 0, 500);
				
		// Restore Bundle data
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// StartMode keeps the launch mode while Mode changes with each submenu.
			StartMode = Mode = extras.getInt("Mode");

			Log.e("DW", "OptionsListAct.Mode: "+Integer.toString(Mode));

			// In the point list modes "Sel" is the point to preselect.
			if (Mode == MODE_POINT_LIST || Mode == 1 || Mode == 4) {
				PointIndex = extras.getInt("Sel");
			}
			if (Mode == MODE_POINT_LIST) {
				if (extras.containsKey("Title"))
					ListTitle = extras.getString("Title");
			}
			// In the context menus "Sel" is the point the menu is for.
			if (Mode == MODE_POINTCONTEXT || Mode == MODE_ROUTECONTEXT) {
				if (extras.containsKey("Sel"))
					PointContextRef = extras.getInt("Sel");
			}
		}

		
		//Occurs when item is selected
		SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		  @Override
		  public void onItemClick(AdapterView<?> parentAdapter, View view, final int position, 
				  long id) 
		  {
					// By default the caller gets the row position as Sel; many branches overwrite
					// it with the row's command code.
					Intent returnIntent = new Intent();
					returnIntent.putExtra("Sel", position);
					int Val = 0;
					// Val is the tapped row's command code; point lists build no CmdList, so Val
					// stays 0 there.
					if (CmdList.size() > 0)
						Val = CmdList.get(position);
						
				    // Mode 1 edits the tapped point, translated from row to point index by
				    // ItemIndex.
				    if (Mode == 1) {
						ShowPointEdit(ItemIndex.get(position));
						return;						
					}
					else if (Mode == MODE_VOICE) {
						// The voice list rows are handled by position: engine, rate and pitch.
						if (position == 0)
								ShowEngineList();
						else if (position == 1)
								ShowVoiceRateList();
						else if (position == 2)
								ShowVoicePitchList();
					return;
					}
					else if (Mode == MODE_VOICE_ENGINE) {
						// Codes at or past the engine count select the system voice, stored as an
						// empty engine name.
						Settings.EngineNameChanged = true;
						if (Val >= Settings.EngineList.size())
							Settings.EngineName = "";
						else
							Settings.EngineName = Settings.EngineList.get(Val).Name;
						// A speech broadcast with the vibrate flag is sent before the voice list
						// is shown again.
						say("dummy", true);
						ShowVoiceList();
						return;
					}
					else if (Mode == MODE_VOICE_PITCH) {
						// Pitch changes by 0.1 per tap and is clamped to Settings.SpeechPitch_MIN
						// and _MAX; a stored 0 is first treated as 1.0, so one tap higher gives
						// 1.1.
						String Msg = getString(R.string.setting_voice_pitch)+" ";
						if (position == 1) {
							Msg += getString(R.string.setting_voice_pitch_deeper);
							if (Settings.SpeechPitch == 0)
								Settings.SpeechPitch = 1.0F;
							Settings.SpeechPitch -= 0.1F;
							if (Settings.SpeechPitch < Settings.SpeechPitch_MIN)
								Settings.SpeechPitch = Settings.SpeechPitch_MIN;
						}
						else if (position == 0)	{
							Msg += getString(R.string.setting_voice_pitch_higher);
							if (Settings.SpeechPitch == 0)
								Settings.SpeechPitch = 1.0F;
							Settings.SpeechPitch += 0.1F;
							if (Settings.SpeechPitch > Settings.SpeechPitch_MAX)
								Settings.SpeechPitch = Settings.SpeechPitch_MAX;
						}
						else {
							Msg += getString(R.string.setting_voice_pitch_normal);
							Settings.SpeechPitch = 1.0F;
						}
						// The flag tells the speech side that a parameter changed; the title shows
						// the new value rounded by nf.
						Settings.EngineParChanged = true;
						setTitle(getString(R.string.setting_voice_pitch) + " " + nf.format(Settings.SpeechPitch));
					
						// Feedback is spoken only while the engine has not been changed in this
						// session.
						if (!Settings.EngineNameChanged)
							say(Msg, true);
						return;
					}
					else if (Mode == MODE_VOICE_RATE) {
						// Rate works like pitch: steps of 0.1 within SpeechRate_MIN and _MAX, with
						// 0 treated as 1.0 and normal resetting to 1.0.
						String Msg = getString(R.string.setting_voice_rate)+" ";
						if (position == 1)
						{
							Msg += getString(R.string.setting_voice_rate_slower);
							if (Settings.SpeechRate == 0)
								Settings.SpeechRate = 1.0F;
							Settings.SpeechRate -= 0.1F;
							if (Settings.SpeechRate < Settings.SpeechRate_MIN)
								Settings.SpeechRate = Settings.SpeechRate_MIN;
						}
						else if (position == 0)
						{
							Msg += getString(R.string.setting_voice_rate_faster);
							if (Settings.SpeechRate == 0)
								Settings.SpeechRate = 1.0F;
							Settings.SpeechRate += 0.1F;
							if (Settings.SpeechRate > Settings.SpeechRate_MAX)
								Settings.SpeechRate = Settings.SpeechRate_MAX;
						}
						else
						{
							Msg += getString(R.string.setting_voice_rate_normal);
							Settings.SpeechRate = 1.0F;
						}

						setTitle(getString(R.string.setting_voice_rate) + " " + nf.format(Settings.SpeechRate));
					
						if (!Settings.EngineNameChanged) 
							say(Msg, true);
  
 						Settings.EngineParChanged = true;
						return;
					}
					else if (Mode == MODE_CONTEXT_OPTIONS) {
					     // Context options return the row's code from the "ind" array as Sel with
					     // result 38.
					     returnIntent.putExtra("Sel", Val);
						 setResult(38,returnIntent);
					 	 finish();			 
					} else if (Mode == MODE_POINT_LIST || Mode == MODE_NEARESTLIST) {
							// A picked point is returned as its point index with result 6, unless
							// navigation was requested, in which case the router opens.
							if (bSelectNavigDest) {
								ShowRouter(ItemIndex.get(position));
								return;
							}
							else
							{
								returnIntent.putExtra("Sel", ItemIndex.get(position));
								setResult(6, returnIntent);
								bSelectNavigDest = false;
							}
					} else if (Mode == MODE_ANNOUNCE) {
						// Toggles are updated in place with CheckItem; codes 2, 3, 10 and 17 open
						// submenus under their own modes.
						if (Val == 1) {
							Settings.SayAddress = !Settings.SayAddress;
							CheckItem(position, Settings.SayAddress);
						}
						else if (Val == 2) {
							Mode = MODE_ANNOUNCE_ONSITE;
							ShowOnSiteInfoList();
						}
						else if (Val == 3) {
							Mode = 111;
							SetRedirect();
						}
						else if (Val == 4) {
							Settings.SayRedirectEvent = !Settings.SayRedirectEvent;
							CheckItem(position, Settings.SayRedirectEvent);
						}
						else if (Val == 10) {
							Mode = MODE_APPPROACH;
							SetApproachAlertList(0);
						}
						else if (Val == 12) {
							Settings.GpsInfo = (Settings.GpsInfo == 1) ? 0 : 1;
							CheckItem(position, Settings.GpsInfo == 1);
						}
						else if (Val == 16) {
							Settings.SayIntersection = !Settings.SayIntersection;
							CheckItem(position, Settings.SayIntersection);
						}
						else if (Val == 17) {
							// The time-to-target list is built inline: off, then indexes 1 to 9,
							// each labelled by Settings.TimeToTarget.
							Mode = MODE_TIME_TO_POINT;
							ClearAdapterOpt();
							setTitle(getString(R.string.approach_timetotarget));
							AddCommandOpt(getString(R.string.setting_off), 0, (Settings.TimeToPointIndex==0) ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
							for (int i = 1; i < 10; i++) {
								AddCommandOpt(GetTimeString(Settings.TimeToTarget(i)), i, (Settings.TimeToPointIndex==i) ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
							}
							SetAdapterOpt();
						}
						else if (Val == 18) {
							Settings.ShowCat = !Settings.ShowCat;
							CheckItem(position, Settings.ShowCat);
						}
						return;
					} else if (Mode == MODE_SORTED_POINTS) {
						// A sorted point is returned as its point index with result 1027.
						returnIntent.putExtra("Sel", ItemIndex.get(position));
						setResult(1027,returnIntent);						 		 
					} else if (Mode == MODE_GETADDRESS) {
						// Select address from list
						returnIntent.putExtra("Address", PointList_Address.get(position));
						// The full address of the tapped row is returned with result 1.
						setResult(1,returnIntent);
					} else if (Mode == MODE_SHAREOPTIONS) {
						//Share...
						if (Val == 1) {
							// Code 1, the watched peer row, asks the server for fresh locations;
							// the "peer_loc" answer leads to the address lookup.
							PeersRequest("peer_loc");
							return;
						}
						else if (Val == 2) {
							PeersRequest("peer_list");
							return;
						}
						else if (Val == 3) {
							// The watch and share toggles rebuild the list instead of checking in
							// place, then speak the new state.
							Settings.WatchPeer = !Settings.WatchPeer;
							Settings.WatchMessage = "";
							Mode = MODE_SHAREOPTIONS;
							ShowShareOptions("");
							// The list is made focusable and positioned at row 2 after the
							// rebuild.
							SelectListView.setFocusableInTouchMode(true);
							SelectListView.setSelection(2);
							if (Settings.WatchPeer)
								say(getString(R.string.track_announce)+": "+getString(R.string.app_yes), false);
							else
								say(getString(R.string.track_announce)+": "+getString(R.string.app_no), false);
							return;
						} else  if (Val == 4) {
							Settings.ShareLocation = !Settings.ShareLocation;
							Mode = MODE_SHAREOPTIONS;
							ShowShareOptions("");
							SelectListView.setFocusableInTouchMode(true);
							SelectListView.setSelection(2);
							if (Settings.ShareLocation)
								say(getString(R.string.track_sendloc)+": "+getString(R.string.app_yes), false);
							else
								say(getString(R.string.track_sendloc)+": "+getString(R.string.app_no), false);
							return;
						} else  if (Val == 5) {
							// Mode 120 marks that a child was opened from here, so a cancelled
							// child closes this activity and RESULT_OK returns through RecallMode.
							Mode = 120;
							ShowLoginQuery();
							return;
						} else  if (Val == 6) {
							Mode = 120;
							ShowRegistration();
							return;
						} else  if (Val == 9) {
							Mode = 120;
							ShowRouterToPeer();
							return;
						} else  if (Val == 10) {
							Mode = 120;
							ShowMessages();
							return;
						} else  if (Val == 11) {
							GetContactList();
							return;
						} else  if (Val == 12) {
							GetSuperpeersList();
							return;
						} else  if (Val == 13) {
							RemoveAccount();
							return;
						} else  if (Val == 14) {
							PeerSignOut();
							return;
						}
					} else if (Mode == MODE_CONTACTS) {
						// A tapped contact opens the message composer, and the share options are
						// redrawn underneath.
						ShowMessageReply(XmlPullParsing.Contacts.get(position).email, XmlPullParsing.Contacts.get(position).name);
						Mode = MODE_SHAREOPTIONS;
						ShowShareOptions("");
						return;
					} else if (Mode == MODE_SHARE_SUPERPEER) {
						// Ask before removing the selected superpeer
                        final Dialog dialog = new Dialog(OptionsListActivity.this);
						// Asks before removing the tapped superpeer; the request names it by
						// e-mail and its "rem-speer" answer redraws the list.
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_yes_no);
						TextView msg = dialog.findViewById(R.id.text);
						msg.setTextSize(Settings.TextSize);
						msg.setText(getString(R.string.peers_remove_question)+" " + XmlPullParsing.SuperPeers.get(position).name+"?");
						Button btn = dialog.findViewById(R.id.dialogButtonYes);
						btn.setTextSize(Settings.TextSize);
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								String u = Settings.LoginName;
								try {
									u = URLEncoder.encode(u, "UTF-8");
								} catch (IOException e) {
								}
								String p = Settings.LoginPassword;
								try {
									p = URLEncoder.encode(p, "UTF-8");
								} catch (IOException e) {
								}
								String s = "";
								try {
									s = URLEncoder.encode(XmlPullParsing.SuperPeers.get(position).email, "UTF-8");
								} catch (IOException e) {
								}
								String URL = Settings.ShareURL + "access.php?c=rem&u="+u+"&p="+p+"&s="+s+"&lang="+getString(R.string.app_lang);
								new CloudService(OptionsListActivity.this, "rem-speer", getString(R.string.main_webrequest), onCloudResponseListener).execute(URL, "200");
							}
						});
						btn = dialog.findViewById(R.id.dialogButtonNo);
						btn.setTextSize(Settings.TextSize);
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
						return;
					} else if (Mode == MODE_TRACKINGPEERSLIST) {
						// The watched peer is cleared first, then set from the tapped row only
						// when that row maps to a listed peer.
						Settings.WatchPeerName = "";
						Settings.WatchPeerFullName = "";
						Settings.PeerLat = 0;
						Settings.PeerLng = 0;

						if (XmlPullParsing.Peer_Name.size()>=position+1) {
							Settings.WatchPeerName = XmlPullParsing.Peer_Name.get(ItemIndex.get(position));
							Settings.WatchPeerFullName = XmlPullParsing.Peer_FullName.get(ItemIndex.get(position));
							// The address of the newly watched peer is looked up on the next timer
							// tick.
							PendingAction = 1;
						}
						Mode = MODE_SHAREOPTIONS;
						ShowShareOptions("");
						return;						
					} else if (Mode == MODE_TRACKINGMESSAGES) {
						// A tapped message opens a reply to its sender's e-mail.
						ShowMessageReply(XmlPullParsing.Inbox.get(position).fromMail, XmlPullParsing.Inbox.get(position).from);
						return;
					} else if (Mode == 4) {
						// Mode 4 opens the router only with PointAction 0; otherwise the tap falls
						// through to finish.
						if (Settings.PointAction == 0) {
							RecallMode = MODE_POINT;
							ShowRouter(ItemIndex.get(position));
							return;
						}
					} else if (Mode == MODE_POINT_INFO) {
					// 9001 opens the location chooser, 15 stops the simulation by returning 9001,
					// web and call return their own codes with Sel -1, and the rest return Sel
					// with result 7.
					if (Val == 9001) {
						GetPointLocation();
						return;
					} else if (Val == 15) {
						setResult(9001, returnIntent);
					} else if (Val == 9003 || Val == 9002) {
						// Web or call
						returnIntent.putExtra("Sel", -1);
						setResult(Val, returnIntent);
					} else {
					     		    returnIntent.putExtra("Sel", Val);
							    setResult(7,returnIntent);
								}		 
					} else if (Mode == 5) {
						// Navigation choices return result 11.
						returnIntent.putExtra("Sel", Val);
						setResult(11,returnIntent);		 
					} else if (Mode == 6 || Mode == 7) {
						// Route choices in modes 6 and 7 return result 12.
						returnIntent.putExtra("Sel", Val);
						setResult(12,returnIntent);		 
					} else if (Mode == MODE_COMPASS) {
						// Compass choices return result 80.
						returnIntent.putExtra("Sel", Val);
						setResult(80,returnIntent);		 
					} else if (Mode == MODE_ROUTE) {
						// Code 6 opens the recording submenu here; other route commands return
						// result 90.
						if (Val == 6) {
							Mode = MODE_ROUTERECORD;
							ShowRouteRecordOptions();
							return;
						}
						returnIntent.putExtra("Sel", Val);
						setResult(90,returnIntent);		 
					} else if (Mode == MODE_DATABASE) {
						// Database commands return result 90 like the route commands.
						returnIntent.putExtra("Sel", Val);
						setResult(90,returnIntent);		 
					} else if (Mode == MODE_ROUTERECORD) {
						// Route recording
						if (Val == 5) {
							// The address flag is toggled in place and recording is not touched.
							Settings.RecordAddAddress = !Settings.RecordAddAddress;
							CheckItem(position, Settings.RecordAddAddress);
							return;
						}
						else if (Val == 6) {
							// When recording is off, code 6 starts it and stays here; when it is
							// on, it stops and returns Sel 6 with result 90.
							if (!RouteRecord.Enabled) {
								Common.toastMessage(getString(R.string.routerecord_started));
								StartRecording();
								ShowRouteRecordOptions();
								return;
							}
							Common.toastMessage(getString(R.string.routerecord_stopped));
							returnIntent.putExtra("Sel", 6);
							setResult(90,returnIntent);
						}
						else if (Val == 10) {
							Common.toastMessage(getString(R.string.routerecord_paused));
							// Pausing first stores the address of the last point; resuming stores
							// it before recording continues.
							RouteRecord.Paused = true;
							RouteRecord.AddLastPointAddress();
							ShowRouteRecordOptions();
							return;
						}
						else if (Val == 11) {
							Common.toastMessage(getString(R.string.routerecord_resumed));
							RouteRecord.AddLastPointAddress();
							RouteRecord.Paused = false;
							ShowRouteRecordOptions();
							return;
						}
						else if (Val == 7) {
							// Angle rows store their code as the angle and come back to the
							// recording options.
							Mode = MODE_ROUTERECORD_ANGLE;
							ShowRouteRecordOptions_Angle();
							return;
						}
						else if (Val == 12) {
							ShowSaveRecordDialog();
							return;
						}
						else if (Val == 13) {
							GetNewPointTitle();
							return;
						}
						else if (Val == 14) {
							GetNewPointWithRecord();
							return;
						}
						else {
							returnIntent.putExtra("Sel", Val);
							setResult(90,returnIntent);
						}
					} else if (Mode == MODE_ROUTERECORD_ANGLE) {
						Settings.RouteRecAngle = Val;
						Mode = MODE_ROUTERECORD;
						ShowRouteRecordOptions();
						return;
					} else if (Mode == MODE_POINT) {
						// Point options
						switch (Val) {
							// Cases 1, 4 and 14 open the nearest list with the current target
							// preselected when there is one; PointAction decides between edit (1)
							// and router (0) for the pick.
							case 1:
								if (Common.Target > -1)
									PointIndex = Common.Target;
								Settings.PointAction = 1;
								ShowPoinListWithOptions(PointIndex, false);
								return;
							case 2:
								StartFilter();
								return;
							case 4:
								Settings.PointAction = 0;
								if (Common.Target > -1)
									PointIndex = Common.Target;
								ShowPoinListWithOptions(PointIndex, false);
								return;
							case 5:
								// New point: the caller gets the point count plus one as Sel with
								// result 5, then the break reaches finish; with 12 points Sel is
								// 13.
								Intent newPointIntent = new Intent();
								newPointIntent.putExtra("Sel", XmlPullParsing.Point_Titles.size() + 1);
								setResult(5, newPointIntent);
								break;
							case 6:
								// Mode 120 means a cancelled child will close this activity.
								Mode = 120;
								ShowRouterToCurrent();
								return;
							case 7:
								Mode = 120;
								RunGooglePOI();
								return;
							case 8:
							case 9:
							case 10:
								// The command code doubles as the import mode for the location
								// chooser.
								ImportPoints(Val);
								return;
							case 11:
								ShowFavs();
								return;
							case 14:
								Settings.PointAction = 0;
								if (Common.Target > -1)
									PointIndex = Common.Target;
								ShowPoinListWithOptions(PointIndex, false);
								Common.bGoogleMapIntent = true;
								return;
							case 15:
								ShowMapLayerList();
								return;
							default:
								break;
						}
					} else if (Mode == MODE_SETTINGS) {
						//Options
						if (Val == 1000)
							return;
						// Submenus hide the options menu; ShowMainSetting shows it again.
						SetMenuVisible(false);
						if (Val == 1)
						{
							Mode = MODE_ANNOUNCE;
							ShowAnnounceList();
							return;
						}
						else if (Val == 11)
						{
							// Plain toggles update their check box in place and stay in the
							// settings list.
							Settings.CompassWhilePaused = !Settings.CompassWhilePaused;
							CheckItem(position, Settings.CompassWhilePaused);
							return;
						}
						else if (Val == 100)
						{
							Settings.LogOn = !Settings.LogOn;
							CheckItem(position, Settings.LogOn);
							// Switching logging on also offers to clear the old log.
							if (Settings.LogOn)
								ClearLogFile();
							return;
						}
						else if (Val == 4)
						{
							Mode = 112;
							ShowTextSizeList();
							return;
						}
						else if (Val == 5)
						{
							Mode = 113;
							SetModeList();
							return;
						}
						else if (Val == 6)
						{
							Mode = 114;
							SetShakeForceList();
							return;
						}
						else if (Val == 7)
						{
							Mode = MODE_ATPOINTLIST;
							ClearAdapterOpt();
							setTitle(getString(R.string.setting_atpoint));
							// At-point distances from 5 to 30 metres in steps of 5, six rows whose
							// code is the distance.
							for (int i = 5; i < 35 ; i = i + 5) {
								String Msg = AppRes.getQuantityString(R.plurals.dist_m, i, i);
								AddCommandOpt(Msg, i, (Settings.AtPoint== i) ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
							}
							SetAdapterOpt();
							return;
						}
						else if (Val == 8)
						{
							Mode = 116;
							ShowSmsQuery();
							return;
						}
						else if (Val == 13)
						{
							Mode = 121;
							ShowGesturesList();
							return;
						}
						else if (Val == 14)
						{
							// ShowMediaList does not set Mode, so it is set here after the call.
							ShowMediaList();
							Mode = MODE_MEDIA;
							return;
						}
						else if (Val == 15)
						{
							ShowKeyboardList();
							Mode = MODE_KEYBOARD;
							return;
						}
						else if (Val == 17)
						{
							ShowSoundList();
							Mode = MODE_SOUND;
							return;
						}
						else if (Val == 18)
						{
							ShowVibrationsList();
							Mode = MODE_VIBRATIONS;
							return;
						}
						else if (Val == 19)
						{
							// The voice entry goes through ShowVoiceList, which sets MODE_VOICE
							// itself.
							Mode = MODE_VOICE_ENGINE;
							ShowVoiceList();
							return;
						}
						else if (Val == 20)
						{
							Settings.CompassOnFlat = !Settings.CompassOnFlat;
							CheckItem(position, Settings.CompassOnFlat);
							return;
						}
						else if (Val == 21)
						{
							Settings.ScreenActiveLock = !Settings.ScreenActiveLock;
							CheckItem(position, Settings.ScreenActiveLock);
							return;
						}
						else if (Val == 22)
						{
							Mode = MODE_VOICE_COMMANDS;
							ShowVoiceCommands();
							return;
						}
					}
					else if (Mode == MODE_VOICE_COMMANDS) {
						// The tapped position selects the voice command; the last row resets all
						// commands.
						Mode = MODE_VOICE_COMMAND;
						ShowVoiceCommand(position);
						return;								
					}
					else if (Mode == MODE_VOICE_COMMAND) {
						// The tapped position selects which phrase of the command to edit.
						ShowVoiceCommandQuery(position);
						return;
					}
					else if (Mode == MODE_ATPOINTLIST) {
						// The picked distance is stored and the main settings are shown again.
						Settings.AtPoint = Val;
						ShowMainSetting(); 
						return;
					}
					else if (Mode == MODE_ROUTEMODE) {
						if (Val == 7) {
							// Toggling auto recalculation reapplies the current router type.
							Settings.RouteRecalc = !Settings.RouteRecalc;
							// Reload Route type
							Settings.RouteTypeSet(Settings.RouteType);
							CheckItem(position, Settings.RouteRecalc);
							return;
						}
						else if (Val == 9)
						{
							// Code 9 opens the router type list; code 10 asks for the reversed
							// route's name.
							Mode = MODE_ROUTE_ROUTERMODE;
							ShowRouteModeRouterOptions();
							return;
						}
						else if (Val == 10)
						{
							MakeReverseRoute();
							return;
						} else {
						     // Other route mode commands return result 22.
						     returnIntent.putExtra("Sel", Val);
							 setResult(22,returnIntent);
						}		 
					}
					else if (Mode == MODE_ROUTE_ROUTERMODE) {
						// A new router type is stored, applied and reported as Sel 6 with result
						// 22; picking the current type only returns to the route mode list.
						if (Settings.RouteType != Val) {
							Settings.RouteType = Val;
							Settings.RouteTypeSet(Settings.RouteType);
							returnIntent = new Intent();
							returnIntent.putExtra("Sel", 6);
							setResult(22,returnIntent);
						} else {
							Mode = MODE_ROUTEMODE;
							ShowRouteModeOptions();
							return;
						}
					}
					else if (Mode == MODE_NEAR_OPTIONS) {
						// Nearest view options return result 23.
						returnIntent.putExtra("Sel", Val);
						setResult(23,returnIntent);						 		 
					} 
					else if (Mode == 111) {
						// The result set here is kept until the activity finishes later, while the
						// list goes back to the announce options.
						Settings.SayPointRedirAt = Val;
						returnIntent.putExtra("Sel", 2);
						setResult(20,returnIntent);
						Mode = MODE_ANNOUNCE;
						ShowAnnounceList();
						return;
					}
					else if (Mode == 112) {
						// The text size takes effect through Settings.ApplySize before the
						// settings list is redrawn with it.
						Settings.TextSizeIndex = Val;
						returnIntent.putExtra("Sel", 2);
						setResult(20,returnIntent);
						Settings.ApplySize();
						ShowMainSetting(); 
						return;
					}
					else if (Mode == 113) {
						Settings.ShakeMode = Val;
						returnIntent.putExtra("Sel", 3);
						setResult(20,returnIntent);
						ShowMainSetting(); 
						return;
					}
					else if (Mode == 114) {
						// The row number is stored in tens and turned into ShakeForceReal: row 7
						// gives 70 and (110 - 70) * 10 = 400.
						Settings.ShakeForce = Val*10;
						Settings.ShakeForceReal = (110 - Settings.ShakeForce)*10;
 						returnIntent.putExtra("Sel", 4);
						setResult(20,returnIntent);
						ShowMainSetting(); 
						return;
					}
					else if (Mode == 227) {
						// Volume 0 to 10 from the inline list, then back to the sound options.
						Settings.SoundVol = Val;
						Mode = MODE_SOUND;
						ShowSoundList();
						return;
					}
					else if (Mode == MODE_ANNOUNCE_ONSITE) {
						// On-site items toggle in place and stay in this list.
						if (Val == 1)
						{
							Settings.OnSiteName = !Settings.OnSiteName; 
							CheckItem(position, Settings.OnSiteName);
						}
						else if (Val == 2)
						{
							Settings.OnSiteDesc = !Settings.OnSiteDesc;
							CheckItem(position, Settings.OnSiteDesc);
						}
						else if (Val == 3)
						{
							Settings.OnSiteRec = !Settings.OnSiteRec;
							CheckItem(position, Settings.OnSiteRec);
						}
						else if (Val == 4)
						{
							Settings.OnSiteTurn = !Settings.OnSiteTurn;
							CheckItem(position, Settings.OnSiteTurn);
						}
						else if (Val == 5)
						{
							Settings.OnSiteNextPoint = !Settings.OnSiteNextPoint;
							CheckItem(position, Settings.OnSiteNextPoint);
						}
						return;
					}
					else if (Mode == MODE_APPPROACH) {
						// -100 and -200 open the distance and time submenus; other codes are
						// stored as the alert and end in the announce list.
						if (Val == -100) {
							Mode = MODE_APPPROACH_BYDIST;
							SetApproachAlertList(1);
						}
						else if (Val == -200) {
							Mode = MODE_APPPROACH_BYTIME;
							SetApproachAlertList(2);
						}
						else {
							Settings.ApproachSteps = Val;
							returnIntent.putExtra("Sel", 9);
							setResult(20,returnIntent);
							Mode = MODE_ANNOUNCE;
							ShowAnnounceList();
						}
						return;
					}
					else if (Mode == MODE_TIME_TO_POINT) {
						// TimeToPointChanged tells the navigation side that the interval changed.
						Settings.TimeToPointIndex = Val;
						Settings.TimeToPointChanged = true;
						Mode = MODE_ANNOUNCE;
						ShowAnnounceList();
						return;
					}
					else if (Mode == MODE_APPPROACH_BYDIST || Mode == MODE_APPPROACH_BYTIME) {
						// Distance and time picks are stored the same way as the direct presets.
						Settings.ApproachSteps = Val;
						returnIntent.putExtra("Sel", 9);
						setResult(20,returnIntent);
						Mode = MODE_ANNOUNCE;
						ShowAnnounceList();
						return;
					}
					else if (Mode == 119) {
						// Mode 119 stores a GPS info value picked from a list.
						Settings.GpsInfo = Val;
						returnIntent.putExtra("Sel", 11);
						setResult(20,returnIntent);
						Mode = MODE_ANNOUNCE;
						ShowAnnounceList();
						return;
					}
					else if (Mode == MODE_MAP_LAYER)
					{
						// Return index value
						setResult(16,returnIntent);
						// Result 16 is set before toggling; each code maps to its keyword, and the
						// check box then shows whether MapClass holds that keyword. The keywords
						// are saved on back.
						String MapClass = "";
						if (Val == 0)
						{
							MapClass = "road";
							ToggleMapLayer(getString(R.string.map_layer_road), MapClass);
						}
						else if (Val == 1)
						{
							MapClass = "path";
							ToggleMapLayer(getString(R.string.map_layer_path), MapClass);
						}
						else if (Val == 2)
						{
							MapClass = "residence";
							ToggleMapLayer(getString(R.string.map_layer_residence), MapClass);
						}
						else if (Val == 3)
						{
							MapClass = "intersection";
							ToggleMapLayer(getString(R.string.map_layer_intersection), MapClass);
						}
						else if (Val == 4)
						{
							MapClass = "transport";
							ToggleMapLayer(getString(R.string.map_layer_transport), MapClass);
						}
						else if (Val == 5)
						{
							MapClass = "*";
							ToggleMapLayer(getString(R.string.map_layer_else), MapClass);
						}
						else if (Val == 7)
						{
							MapClass = "user";
							ToggleMapLayer(getString(R.string.map_layer_user), MapClass);
						}
						CheckItem(position, Settings.MapClass.contains(MapClass));
						return;
					}						
					else if (Mode == 121)
					{
						//Actions List
						SelectedGesture = Val;
						// The tapped code is the gesture index; ShowActionsList switches to mode
						// 122 for the pick.
						ShowActionsList();
						return;
					}
					else if (Mode == 122)
					{
						//Action
						Settings.GestureCommand.set(SelectedGesture, Val);
						// The command is stored for the gesture and the gesture list is shown
						// again.
						Mode = 121;
						ShowGesturesList();
						return;
					}					
					else if (Mode == MODE_MEDIA)
					{
						//Actions List for Media
						SelectedGesture = Val;
						// ShowActionsList sets Mode to 122, so Mode must be assigned after the
						// call; in the other order the pick would be stored as a gesture command.
						ShowActionsList();
						Mode = MODE_MEDIA_COMMANDS;
						return;
					}
					else if (Mode == MODE_MEDIA_COMMANDS)
					{
						//Action
						Settings.MEDIACommand.set(SelectedGesture, Val);
						// The command is stored for the media button before returning to the media
						// list.
						ShowMediaList();
						Mode = MODE_MEDIA;
						return;
					}					
					else if (Mode == MODE_KEYBOARD)
					{
						//Key List
						SelectedGesture = Val;
						// As for media, Mode is assigned after ShowActionsList.
						ShowActionsList();
						Mode = MODE_KEYBOARD_COMMANDS;
						return;
					}
					else if (Mode == MODE_KEYBOARD_COMMANDS)
					{
						// The command is stored for the key before returning to the key list.
						Settings.KeyCommand.set(SelectedGesture, Val);
						ShowKeyboardList();
						Mode = MODE_KEYBOARD;
						return;
					}					
					else if (Mode == MODE_SOUND)
					{
						// Sound toggles update in place; code 5 replaces the list with volume rows
						// 0 to 10 under mode 227.
						switch (Val) {
							case 1:
								Settings.SndRedirect = !Settings.SndRedirect;
								CheckItem(position, Settings.SndRedirect);
								break;
							case 2:
								Settings.SndOnSite = !Settings.SndOnSite;
								CheckItem(position, Settings.SndOnSite);
								break;
							case 3:
								Settings.SndApproach = !Settings.SndApproach;
								CheckItem(position, Settings.SndApproach);
								break;
							case 4:
								Settings.SndGps = !Settings.SndGps;
								CheckItem(position, Settings.SndGps);
								break;
							case 5:
								ClearAdapterOpt();
								Mode = 227;
								setTitle(getString(R.string.setting_volume));
								for (int i = 0; i < 11 ; i = i + 1) {
									String Msg = Integer.toString(i);
									AddCommandOpt(Msg, i, (Settings.SoundVol == i) ? STYLE_RADIO_ON : STYLE_RADIO_OFF);
								}
								SetAdapterOpt();
								break;
							case 6:
								Settings.SndTimeToPoint = !Settings.SndTimeToPoint;
								CheckItem(position, Settings.SndTimeToPoint);
								break;
							case 7:
								Settings.Sound3d = !Settings.Sound3d;
								CheckItem(position, Settings.Sound3d);
								break;
						}
						return;
					}
					else if (Mode == MODE_VIBRATIONS)
					{
						// Switching a vibration on plays a sample of it, except for time to point.
						switch (Val) {
							case 1:
								Settings.VibOnSite = !Settings.VibOnSite;
								if (Settings.VibOnSite)
									Common.VibrateOnSite();
								CheckItem(position, Settings.VibOnSite);
								break;
							case 2:
								Settings.VibApproach = !Settings.VibApproach;
								if (Settings.VibApproach)
									Common.VibrateApproach();
								CheckItem(position, Settings.VibApproach);
								break;
							case 3:
								Settings.VibGPS = !Settings.VibGPS;
								if (Settings.VibGPS)
									Common.VibrateGpsOn();
								CheckItem(position, Settings.VibGPS);
								break;
							case 4:
								Settings.VibCompass = !Settings.VibCompass;
								if (Settings.VibCompass)
									Common.VibrateCompassLookAround();
								CheckItem(position, Settings.VibCompass);
								break;
							case 5:
								Settings.VibNewPoint = !Settings.VibNewPoint;
								if (Settings.VibNewPoint)
									Common.VibrateNewPoint();
								CheckItem(position, Settings.VibNewPoint);
								break;
							case 6:
								Settings.VibVoiceCom = !Settings.VibVoiceCom;
								if (Settings.VibVoiceCom)
									Common.VibrateVoiceCom();
								CheckItem(position, Settings.VibVoiceCom);
								break;
							case 7:
								Settings.VibMessage = !Settings.VibMessage;
								if (Settings.VibMessage)
									Common.VibrateNewMessage();
								CheckItem(position, Settings.VibMessage);
								break;
							case 8:
								Settings.VibRedirect = !Settings.VibRedirect;
								if (Settings.VibRedirect)
									Common.VibrateRedirect();
								CheckItem(position, Settings.VibRedirect);
								break;
							case 9:
								Settings.VibTimeToPoint = !Settings.VibTimeToPoint;
								CheckItem(position, Settings.VibTimeToPoint);
								break;
						}
						return;
					}
					else if (Mode == MODE_HELP)
					{
						// Help commands return result 27.
						returnIntent.putExtra("Sel", Val);
						setResult(27,returnIntent);
					}
					else if (Mode == MODE_POINTCONTEXT) {
					// Code 2 opens the router, 3 and 9013 return result 9006 with the point to
					// show on the map, 9012 routes with the external-map flag, 4 edits, and all
					// others return result 181.
					if (Val == 2) {
						ShowRouter(PointContextRef);
						return;
					} else if (Val == 3) {
						// Show on map
						Common.bGoogleMapIntent = false;
						// The map flag stays false here, so the point is shown in the app's own
						// map.
						returnIntent.putExtra("Ref", PointContextRef);
						setResult(9006, returnIntent);
					}
					else if (Val == 9013) {
						Common.bGoogleMapIntent = true;
						returnIntent.putExtra("Ref", PointContextRef);
						setResult(9006, returnIntent);
					} else if (Val == 9012) {
							Common.bGoogleMapIntent = true;
							ShowRouter(PointContextRef);
							return;
					}
					else if (Val == 4) {
						ShowPointEdit(PointContextRef);
						return;
					} else {
					     returnIntent.putExtra("Sel", Val);
						setResult(181,returnIntent);
					}
				}
					else if (Mode == MODE_ROUTECONTEXT) {
					// Route context: router and places are handled here; other codes return result
					// 181.
					if (Val == 2) {
						ShowRouter(PointContextRef);
						return;
					} else if (Val == 3) {
						RunGooglePOI();
						return;
					} else {
					     returnIntent.putExtra("Sel", Val);
						setResult(181,returnIntent);
					}
				}
					else if (Mode == MODE_MAP)
				{
					// Toggling tiles updates the map class and the check box; when tiles come on
					// and no scope has data, scope 5 is saved first. The list is then rebuilt and
					// positioned at row 5.
					if (Val == 5)
					{
						Settings.MapTiles = !Settings.MapTiles;
						Settings.SetAppMapClass();
						CheckItem(position, Settings.MapTiles);
						if (Settings.MapTiles && Settings.GetAvailableScope() == 0)
							Settings.SaveDataSet(5);
						ShowMapOptions();
						SelectListView.setFocusableInTouchMode(true);
						SelectListView.setSelection(5);
						return;
					}
					else if (Val == 6)
					{
						// Code 6 opens the search dialog; other map commands return result 28.
						ShowPointSearchDialog();
						return;
					}
					else
					{
					     returnIntent.putExtra("Sel", Val);
						setResult(28,returnIntent);						 		 
					}
				}
					else if (Mode == MODE_POINTLOCATION) {
				    // Point location choices return result 32.
				    returnIntent.putExtra("Sel", Val);
					setResult(32,returnIntent);						 		 
				}
				else if (Mode == MODE_STATS) {
					// Only code 4 resets the counters; the label rows fall through to finish.
					if (Val == 4)
					{
						ResetCounters();
						return;
					}
				}
					else if (Mode == MODE_TRACKED_POINT) {
					// Tracked point commands return result 43.
					returnIntent.putExtra("Sel", Val);
					setResult(43,returnIntent);						 		 
					}
					else if (Mode == MODE_DONATE) 
					{
						// Donate rows return their code with result 132.
						returnIntent.putExtra("Sel", Val);
						setResult(132,returnIntent);						 		 
					}					
					// Every branch that did not return ends here; a result is delivered only if a
					// branch set one.
					finish();					
			  }

			}); 


		// Create the list for the start mode
		Bundle bundle = getIntent().getExtras();		
		// Builds the first list for the start mode; for map options the tile setting is remembered
		// so the back key can report a change.
		if (Mode == MODE_MAP)
		{
			CurrenMapTileSetting = Settings.MapTiles;
			ShowMapOptions();
		}
		else if (Mode == MODE_SORTED_POINTS)
		{
			ShowSortedPointList();
		}
		else if (Mode == MODE_DATABASE) {   
			ShowDatabaseOptions();
		}
		else if (Mode == MODE_CONTEXT_OPTIONS)
		{
			//Text to position in string list, CmdList - to translate visible string list position to selected menu item index
			if (bundle.containsKey("cmd"))
			{
				// cmd holds captions and ind the matching codes; empty captions are skipped so the
				// remaining rows keep their own codes: captions A, "", C with codes 1, 2, 3 give
				// rows A(1) and C(3).
				String[] cmd = bundle.getStringArray("cmd");	
				int[] ind = bundle.getIntArray("ind");			
				PointList.clear();
				CmdList.clear();
				setTitle(getIntent().getExtras().getString("Title"));
				for (int i = 0; i < cmd.length; i++)
				{
					if (cmd[i].length() > 0)
						SetCmdItem(cmd[i], ind[i]);
				}
				SetAdapter();
			}
			else
				ShowSortedPointList();
		}
	    else if (Mode == MODE_TRACKED_POINT)
	     {
	    	// Tracked point watch: resume or pause, then off.
	    	PointList.clear();
			CmdList.clear();
		    setTitle(getString(R.string.mode_point_watch));		   
		    if (XmlPullParsing.bTrackedPointPaused)
		      AddCommandOpt(getString(R.string.app_resume), 1, STYLE_BUTTON);
		    else
		      AddCommandOpt(getString(R.string.app_pause), 2, STYLE_BUTTON);
			AddCommandOpt(getString(R.string.app_set_off), 0, STYLE_BUTTON);
		    SetAdapterOpt();
	     }
		else if (Mode == MODE_DONATE)
		{
		    ClearAdapterOpt();	
		    setTitle(getString(R.string.donate));
				
			// A header row with code 1000 and six donation rows with codes 1 to 6.
			AddCommandOpt("Thank you for your support.", 1000, ListArrayAdapterOptions.STYLE_HEADER);
			AddCommandOpt("PayPal 10 Euro", 1, STYLE_LABEL);
			AddCommandOpt("PayPal 20 Euro", 2, STYLE_LABEL);
			AddCommandOpt("PayPal 30 Euro", 3, STYLE_LABEL);
			AddCommandOpt("PayPal 40 Euro", 4, STYLE_LABEL);
			AddCommandOpt("PayPal 50 Euro", 5, STYLE_LABEL);
			AddCommandOpt("PayPal", 6, STYLE_LABEL);
			SetAdapterOpt();
		}
		else if ((Mode == 1) || (Mode == MODE_POINT_LIST) || (Mode == 4)) {
			 // Modes 1, 4 and MODE_POINT_LIST share the point list.
			 ShowPointList();
		}
		else if (Mode == MODE_ROUTE) {
			ShowRouteOptions();
		}
		else if (Mode == MODE_POINT) {
			ShowPointOptions();
		}
		else if (Mode == MODE_SETTINGS) {
			ShowMainSetting();
		}
		else if (Mode == MODE_ROUTEMODE) {
			ShowRouteModeOptions();
		}
		else if (Mode == MODE_NEAR_OPTIONS) {
			ShowNearestModeOptions();
		}
		else if (Mode == MODE_HELP) {
			ShowHelpOptions();
		}
		else if (Mode == MODE_POINTCONTEXT) {
			ShowPointContextOptions();
		}
		else if (Mode == MODE_MAP_LAYER) {
			ShowMapLayerList();
		}
		else if (Mode == MODE_SHAREOPTIONS) {
			ShowShareOptions("");
		}
		else if (Mode == MODE_GETADDRESS)
		{
			//Search for point by address
			ShowAddresses(bundle.getString("Address"));
		}
		else if (Mode == MODE_ROUTECONTEXT) {
			ShowRouteContextOptions();
		}
		else if (Mode == MODE_STATS) {
			    //Total path length:
			    PointList.clear();
			    // Statistics: each label row carries code 1, and only the reset button (4) does
			    // anything.
			    CmdList.clear();
			   
				setTitle(getString(R.string.selpoint_stats));

				// While recording, the number of recorded locations leads the list, with a paused
				// note when paused.
				if (RouteRecord.Enabled)
				{
				  String Msg = getString(R.string.main_recorded)+" "+Integer.toString(RouteRecord.Point_Lat.size());
				  if (RouteRecord.Paused)
					  Msg += "\n"+getString(R.string.app_paused);
				  AddCommandOpt(Msg, 1, STYLE_LABEL);
				}
				  String Msg = getString(R.string.main_routelen)+"\n"+RouteRecord.strPathLength;
				AddCommandOpt(Msg, 1, STYLE_LABEL);
				Msg = getString(R.string.main_time)+"\n"+RouteRecord.strPathTime;
				AddCommandOpt(Msg, 1, STYLE_LABEL);
				Msg = getString(R.string.main_avspeed)+"\n"+RouteRecord.strPathSpeed+" Километров в час";
				AddCommandOpt(Msg, 1, STYLE_LABEL);
				// Reset is a button row with code 4, which opens the reset confirmation.
				AddCommandOpt(getString(R.string.app_resetcounters), 4, STYLE_BUTTON);
				SetAdapterOpt();
		}
		else
		{
			// Point information for the tracked point or for the route point PointIndex; command
			// codes are returned with result 7 except those handled in the click handler.
			if (Mode == MODE_POINT_INFO) {
				PointIndex = bundle.getInt("Sel");
				setTitle(getString(R.string.textinfo_title));
			    // A tracked point takes precedence over the route point for the about, record,
			    // views and venue rows.
			    if (XmlPullParsing.bTrackedPoint)
			    {
			       setTitle(XmlPullParsing.TrackedPoint.Title);
				   SetCmdItem(getString(R.string.selpoint_aboutpoint), 2);			
				   if (XmlPullParsing.TrackedPoint.Record.length() > 0)
				     SetCmdItem(getString(R.string.selpoint_record), 3);
			    }	 
			    else if ((XmlPullParsing.GetSize() > 0) && (PointIndex > -1)) {
			    	setTitle(XmlPullParsing.Point_Titles.get(PointIndex));
			    	SetCmdItem(getString(R.string.selpoint_aboutpoint), 2);		    		
			    	if (XmlPullParsing.Point_Record.get(PointIndex).length() > 0)
			    		SetCmdItem(getString(R.string.selpoint_record), 3);		    	
			    	}

			    getString(R.string.title_activity_map);
				// The map caption follows Settings.OpMode: 1 point, 2 database, 3 route, 4 tile
				// set, anything else the plain map title.
				switch (Settings.OpMode)
			    {
			    case 1:
			    	SetCmdItem(getString(R.string.map_showpoint), 4);
			    	break;
			    case 2:
			    	SetCmdItem(getString(R.string.map_showdatabase), 4);
			    	break;
			    case 3:
			    	SetCmdItem(getString(R.string.map_showroute), 4);
			    	break;
			    case 4:
			    	SetCmdItem(getString(R.string.map_showtile), 4);
			    	break;
			    default:
			    	SetCmdItem(getString(R.string.title_activity_map), 4);
			    }
				
			    SetCmdItem(getString(R.string.selpoint_stats), 5);
			    
				 if (XmlPullParsing.bTrackedPoint)
				 {
					int views = 0;
					try {
					views = XmlPullParsing.arrayOfViewNamesTrackedPoint.size();
					} catch (Exception e) {
					}
					if (views > 0)
					   SetCmdItem(getString(R.string.selpoint_views), 8);
					
				 }	 
				 else if ((XmlPullParsing.GetSize() > 0) && (PointIndex > -1)) {
					  if (XmlPullParsing.Point_Media.get(PointIndex).length() > 0)
						   SetCmdItem(getString(R.string.selpoint_file), 6);
						 
						int views = 0;
						try {
						views = XmlPullParsing.arrayOfViewNames.get(PointIndex).size();
						} catch (Exception e) {
						}
						if (views > 0)
						   SetCmdItem(getString(R.string.selpoint_views), 8);
				    	}
				 
				 // GPS info and SMS rows are always added.
				 SetCmdItem(getString(R.string.selpoint_GPS), 9);
				 SetCmdItem(getString(R.string.main_menu_sms), 10);
				 //Peer in watch mode
				 if ((Settings.LoginName.length() > 0) && (Settings.WatchPeerName.length() > 0)) {
					 // A watched peer is offered by its full name, or its login name when the full
					 // name is empty.
					 String s = Settings.WatchPeerFullName;
					 if (s.length()==0)
					   s = Settings.WatchPeerName;
					 SetCmdItem(s, 11);
		 		 }
				 
				 if (XmlPullParsing.bTrackedPoint)
				 {
					 String desc = XmlPullParsing.TrackedPoint.Description;
					 if (desc.length() > 0) {
						 if (Common.GetWebFromDescription(desc).length() > 0)
						  SetCmdItem(getString(R.string.pt_web), 9003);	
						 if (Common.GetPhoneNumberFromDescription(desc).length() > 0)
						  SetCmdItem(getString(R.string.pt_makecall), 9002);	
						}
				 }
				 else if ((XmlPullParsing.GetSize() > 0) && (PointIndex > -1)) {
					 String desc = XmlPullParsing.Point_Desc.get(PointIndex);
					 if (desc.length() > 0) {
						 if (Common.GetWebFromDescription(desc).length() > 0)
						  SetCmdItem(getString(R.string.pt_web), 9003);	
						 if (Common.GetPhoneNumberFromDescription(desc).length() > 0)
						  SetCmdItem(getString(R.string.pt_makecall), 9002);	
						}
				 }

				 if (XmlPullParsing.bTrackedPoint)
				 {
					String response = XmlPullParsing.TrackedPoint.Data;
					if ((response.length() > 0) && (response.contains("venue"))) {
						SetCmdItem(getString(R.string.foursquare), 9010);	
						// The venue data is kept in Common.ClientRequestMessage for the action
						// that handles row 9010.
						Common.ClientRequestMessage = response;
					}
				 }
				 else if ((XmlPullParsing.GetSize() > 0) && (PointIndex > -1)) {
						String response = XmlPullParsing.Point_Media.get(PointIndex);
						if ((response.length() > 0) && (response.contains("venue"))) {
							SetCmdItem(getString(R.string.foursquare), 9010);	
							Common.ClientRequestMessage = response;
					      }
					 }
				 
			    if (bundle.containsKey("GPSBlock"))
			    {
			    	// With the "GPSBlock" extra present, a running simulation offers stop (code
			    	// 15) and otherwise start (code 9001).
			    	if (bundle.getBoolean("GPSBlock"))
			    	  SetCmdItem(getString(R.string.app_simulation_stop), 15);
			    	else
			    	  SetCmdItem(getString(R.string.app_simulation), 9001);
			    }
			}
			else if (Mode == 5) {
				// Navigation choice menu; codes 1 to 3 return result 11.
				setTitle(getString(R.string.selpoint_navigate));
				SetCmdItem(getString(R.string.selpoint_nearest), 1);
				SetCmdItem(getString(R.string.selpoint_selpoint), 2);
				SetCmdItem(getString(R.string.selpoint_pointonroute), 3);				
			}
			else if (Mode == 6) {
				// Route menu; codes 1 to 3 return result 12.
				setTitle(getString(R.string.selpoint_route));
		   	    SetCmdItem(getString(R.string.selpoint_open), 1);
		   	    SetCmdItem(getString(R.string.selpoint_del), 2);
		   	    SetCmdItem(getString(R.string.selpoint_rename), 3);			
			}
			else if (Mode == MODE_COMPASS) {
 			    // Compass menu; codes 1 to 3 return result 80.
 			    setTitle(getString(R.string.app_compass_group));
	 			SetCmdItem(getString(R.string.main_menu_compass), 1);
				SetCmdItem(getString(R.string.compass_approach), 2);
				SetCmdItem(getString(R.string.main_lookaround), 3);										
			}
			else if (Mode == MODE_NEARESTLIST) {
				// Nearest points from NearestList with their distance on a second line; ItemIndex
				// keeps the point index.
				setTitle(bundle.getString("Title"));

				for (int i = 0; i < NearestList.GetSize(); i++) {
					String dist = Common.GetDistanceInfo(NearestList.GetDist(i), true, false);
					PointList.add(XmlPullParsing.Point_Titles.get(NearestList.GetIndex(i))+"\n"+dist);
					ItemIndex.add(XmlPullParsing.Point_Index.get(NearestList.GetIndex(i)));
				}
			}
			else if (Mode == MODE_TRACKINGPEERSLIST) {
				// The watched peer is cleared before the list is shown, so a peer must be picked
				// again.
				setTitle(getString(R.string.track_select));
				Settings.WatchPeerFullName = "";
				Settings.WatchPeerName = "";
				Settings.PeerLat = 0;
				Settings.PeerLng = 0;

				for (int i = 0; i < XmlPullParsing.Peer_Name.size(); i++) {
					String s = XmlPullParsing.Peer_FullName.get(i);
					if (s.length()==0)
						s = XmlPullParsing.Peer_Name.get(i);
					PointList.add(s);
					ItemIndex.add(i);
				}
			}
			else if (Mode == MODE_POINTLOCATION) {
				//Point location
		    	PointList.clear();
				CmdList.clear();

				if (bundle.containsKey("Title"))
					setTitle(bundle.getString("Title"));
				else
				    setTitle(getString(R.string.editpoint_location));
			    
			    // The client id says who asked; a "poi" client gets no POI or venue rows.
			    String client = "";
			    if (bundle.containsKey("clientid"))
			    	client = bundle.getString("clientid");

			    SetCmdItem(getString(R.string.ptloc_fromAddress), 1);
				SetCmdItem(getString(R.string.ptloc_fromMap), 2);
				SetCmdItem(getString(R.string.ptloc_fromPos), 3);

				if (!client.equals("poi"))	//Do not recall POI search from the POI request
					SetCmdItem(getString(R.string.ptloc_fromPOI), 4);

				SetCmdItem(getString(R.string.ptloc_fromRoute), 5);
				SetCmdItem(getString(R.string.ptloc_fromDatabase), 6);
				SetCmdItem(getString(R.string.ptloc_fromTiles), 8);
				SetCmdItem(getString(R.string.ptloc_fromLatLng), 7);
				SetCmdItem(getString(R.string.ptloc_fromFavs), 9);
				if (!client.equals("poi"))
					SetCmdItem(getString(R.string.ptloc_fromFoursquare), 10);
			}
			// Every mode in this else branch fills only PointList with CmdList or ItemIndex, so
			// the plain adapter is used.
			SetAdapter();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ((Mode==1)||(Mode==MODE_POINT_LIST)||(Mode==4)) {
            menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.openroute_menu_search));
            Settings.PrepareMenu(menu);
        }
        if (Mode==MODE_SETTINGS){
            // one item per setting scope, item id equals the scope index
            menu.add(Menu.NONE, 0, Menu.NONE, GetSettingScopeString(0));
            menu.add(Menu.NONE, 1, Menu.NONE, GetSettingScopeString(1));
            menu.add(Menu.NONE, 2, Menu.NONE, GetSettingScopeString(2));
            menu.add(Menu.NONE, 3, Menu.NONE, GetSettingScopeString(3));
            menu.add(Menu.NONE, 4, Menu.NONE, GetSettingScopeString(4));
            menu.add(Menu.NONE, 5, Menu.NONE, GetSettingScopeString(5));
            menu.add(Menu.NONE, 6, Menu.NONE, GetSettingScopeString(6));

            // Delete ids are the scope index plus 50, the mapping DeleteDataSettings reverses.
            menu.add(Menu.NONE, 51, Menu.NONE, getString(R.string.setting_data_delete_rt_all));
            menu.add(Menu.NONE, 52, Menu.NONE, getString(R.string.setting_data_delete_rt));
            menu.add(Menu.NONE, 53, Menu.NONE, getString(R.string.setting_data_delete_db_all));
            menu.add(Menu.NONE, 54, Menu.NONE, getString(R.string.setting_data_delete_db));
            menu.add(Menu.NONE, 55, Menu.NONE, getString(R.string.setting_data_delete_tile));
            menu.add(Menu.NONE, 56, Menu.NONE, getString(R.string.setting_data_delete_point));
            Settings.PrepareMenu(menu);
        }
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int SelRet;
        Log.e("DW", "SelPtRet.Mode " + Integer.toString(Mode));
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (Mode!=MODE_SETTINGS)) {
            return true;
        } else
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Log.e("DW", "bak mode "+Integer.toString(Mode));
            switch (Mode) {
                // Modes 1 and 4 go back to the point options instead of closing.
                case 1:
                case 4:
                    Mode = MODE_POINT; ShowPointOptions(); return true;
                case MODE_POINT_LIST:
                    break;
                // Leaving the settings saves the current scope's data set and returns result 20
                // with Sel 1.
                case MODE_SETTINGS:SelRet = 1;
                        Settings.SaveDataSet(SettingScope);
                        Intent intent = new Intent();
                        intent.putExtra("Sel", SelRet);
                        setResult(20, intent);
                    break;
                // A name chosen for a recording that never started is dropped when leaving the
                // recording options.
                case MODE_ROUTERECORD:if ((!RouteRecord.Paused) && (!RouteRecord.Enabled)) {
                    RouteRecord.RouteName="";
                }
                         ShowRouteOptions(); Mode=MODE_ROUTE; return true;
                case MODE_MAP:if (CurrenMapTileSetting!=Settings.MapTiles) {
                             // A change of the tile setting is reported with result 28: Sel 100
                             // when tiles were switched on, 101 when off.
                             SelRet = 100; Intent intent_b=new Intent(); if (!Settings.MapTiles) {SelRet = 101;};
                             intent_b.putExtra("Sel", SelRet); setResult(28, intent_b);
                        }
                        break;
                // Layer keyword changes are saved when leaving the layer list.
                case MODE_MAP_LAYER: Settings.SaveAppMapClass(); break;
                case MODE_TRACKINGPEERSLIST:
                case MODE_TRACKINGMESSAGES:
                case MODE_SHARE_SUPERPEER:Mode = MODE_SHAREOPTIONS; ShowShareOptions(""); return true;
                case MODE_ROUTERECORD_ANGLE:ShowRouteRecordOptions(); Mode=MODE_ROUTERECORD; return true;
                // Leaving the sorted list reports Sel -1 with result 1027.
                case MODE_SORTED_POINTS: SelRet = -1; Intent intent_s=new Intent(); intent_s.putExtra("Sel", SelRet); setResult(1027, intent_s); break;
                case MODE_ANNOUNCE:
                case MODE_VOICE:
                case MODE_MEDIA:
                case MODE_SOUND:
                case MODE_VIBRATIONS: ShowMainSetting(); return true;

                case MODE_ROUTE_ROUTERMODE: Mode=MODE_ROUTEMODE; ShowRouteModeOptions(); return true;

                case MODE_TIME_TO_POINT:
                case 111:
                case MODE_ANNOUNCE_ONSITE:
                case MODE_APPPROACH:
                // Announce submenus, including modes 111 and 119, return to the announce list.
                case 119:Mode = MODE_ANNOUNCE; ShowAnnounceList(); return true;
                case MODE_VOICE_ENGINE:
                case MODE_VOICE_PITCH:
                // Engine, pitch and rate lists return to the voice list.
                case MODE_VOICE_RATE:ShowVoiceList(); return true;
                case 122:Mode = 121; ShowGesturesList(); return true;
                case MODE_MEDIA_COMMANDS:ShowMediaList(); Mode = MODE_MEDIA; return true;
                case MODE_KEYBOARD_COMMANDS:ShowKeyboardList(); Mode = MODE_KEYBOARD; return true;
                case MODE_VOICE_COMMAND:Mode=MODE_VOICE_COMMANDS;ShowVoiceCommands(); return true;

                case MODE_DONATE: break;
                case 227:Mode = MODE_SOUND; ShowSoundList(); return true;

                // Any other mode above 100, such as 112 to 114 and 116, goes back to the main
                // settings; modes up to 100 fall through and close.
                default: if (Mode>100) {ShowMainSetting(); return true;}

            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((Mode==1)||(Mode==MODE_POINT_LIST)||(Mode==4)) {;
            switch (item.getItemId()) {
                case 0: ShowPointSearchDialog(); break;

                default:
            }
        }
        if (StartMode==MODE_SETTINGS) {
            switch (item.getItemId()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:{
                    // Switching scope saves the current data set, loads the chosen one and redraws
                    // the settings from it; choosing the current scope does nothing.
                    if (SettingScope!=item.getItemId()) {
                        Settings.SaveDataSet(SettingScope);
                        SettingScope = item.getItemId();
                        Settings.LoadDataSet(SettingScope);
                        ShowMainSetting();
                    }
                } break;

                case 51: DeleteDataSettings(51); break;
                case 52: DeleteDataSettings(52); break;
                case 53: DeleteDataSettings(53); break;
                case 54: DeleteDataSettings(54); break;
                case 55: DeleteDataSettings(55); break;
                case 56: DeleteDataSettings(56); break;
            }

        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (StartMode==MODE_SETTINGS) {
            for (int i = 0; i < 7; i++) {
                boolean Val=true;
                // Scopes 2 and 4 need an open data file and map tiles off; 2 is only for a route
                // and 4 only for a database.
                if ((i==2) || (i==4)) {
                    Val = !Settings.MapTiles;
                    if (XmlPullParsing.DataFile.length() == 0) Val = false;
                }

                if ((Val) && (i==2)) if (XmlPullParsing.IsDatabase) Val = false;
                if ((Val) && (i==4)) if (!XmlPullParsing.IsDatabase) Val = false;

                MenuItem MenuItem = menu.findItem(i);
                if (Val) {
                    MenuItem.setVisible(true);
                    MenuItem.setCheckable(true);
                    MenuItem.setChecked(SettingScope==i);
                } else {
                    MenuItem.setVisible(false);
                };
            }

            MenuItem MenuItem_Del_All_Route;
            MenuItem MenuItem_Del_Route;
            MenuItem MenuItem_Del_All_Db;
            MenuItem MenuItem_Del_Db;
            MenuItem MenuItem_Del_Tile;
            MenuItem MenuItem_Del_Point;

            MenuItem_Del_All_Route=menu.findItem(51);
            MenuItem_Del_Route=menu.findItem(52);
            MenuItem_Del_All_Db=menu.findItem(53);
            MenuItem_Del_Db=menu.findItem(54);
            MenuItem_Del_Tile=menu.findItem(55);
            MenuItem_Del_Point=menu.findItem(56);

            // All delete items are hidden first, so only the one chosen below can show.
            MenuItem_Del_All_Route.setVisible(false);
            MenuItem_Del_Route.setVisible(false);
            MenuItem_Del_All_Db.setVisible(false);
            MenuItem_Del_Db.setVisible(false);
            MenuItem_Del_Tile.setVisible(false);
            MenuItem_Del_Point.setVisible(false);

            // The file that holds the data set of the current scope; its existence decides whether
            // deletion is offered.
            File DataNameFile = new File(Settings.DataNameFromScope(SettingScope));

            // only offer deleting the data of the current scope when its file exists
            switch (SettingScope) {
                case 1 : if (DataNameFile.exists()) MenuItem_Del_All_Route.setVisible(true); break;
                case 2 : if (DataNameFile.exists()) MenuItem_Del_Route.setVisible(true); break;
                case 3 : if (DataNameFile.exists()) MenuItem_Del_All_Db.setVisible(true); break;
                case 4 : if (DataNameFile.exists()) MenuItem_Del_Db.setVisible(true); break;
                case 5 : if (DataNameFile.exists()) MenuItem_Del_Tile.setVisible(true); break;
                case 6 : if (DataNameFile.exists()) MenuItem_Del_Point.setVisible(true); break;
            }

        }
        return true;
    }
}
