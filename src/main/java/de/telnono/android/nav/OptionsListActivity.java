package de.telnono.android.nav;

import android.app.Dialog;
import android.content.res.Resources;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionsListActivity extends AppCompatActivity  {    
    private ListView SelectListView;
	private Menu menu=null;

    public static final int MODE_ANNOUNCE = 30;
    private static final int MODE_ANNOUNCE_ONSITE = 117;


    public static final int MODE_APPPROACH = 118;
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
    private static final NumberFormat nf = new DecimalFormat("#.#");

	private ArrayAdapter<String> listAdapter ;
    private final ArrayList<String> PointList = new ArrayList<String>();
    private final ArrayList<String> PointList_Address = new ArrayList<String>();
    private final ArrayList<Integer> ItemIndex = new ArrayList<Integer>();

    //just for search results
    private final ArrayList<String> PointList_Found = new ArrayList<String>();
    private final ArrayList<Integer> ItemIndex_Found = new ArrayList<Integer>();

    private final ArrayList<Integer> CmdList = new ArrayList<Integer>();
    private final ArrayList<Integer> ChkList = new ArrayList<Integer>();
    private int SelectedGesture = 0;
    private int Mode = 0;
    private static int selVcomIndex = 0;
    private static int selVcomSubIndex = 0;

    private int PointIndex = -1;
    private String SearchTitle = "";
    private String SearchDesc = "";
    private boolean bSelectNavigDest=false;

    private int FilterPointIndex = -1;
    private String ListTitle = "";
    private int PointContextRef = 0;
    private int PendingAction = 0;
    private int RecallMode = 0;

	private Timer myTimer;
	private boolean CurrenMapTileSetting;
	private int StartMode;
	private Resources AppRes;

    //ListView
    private final int STYLE_MENU = 30;
    private final int STYLE_BUTTON = 20;
    private final int STYLE_CHECK_ON = 1;
    private final int STYLE_CHECK_OFF = 0;
    private final int STYLE_LABEL = -1;
    private final int STYLE_RADIO_ON = 11;
    private final int STYLE_RADIO_OFF = 10;

    private int SettingScope = 0;

    private void AddCommandOpt(String sDesc, int Cmd, int Chk){
        PointList.add(sDesc);
        CmdList.add(Cmd);
        ChkList.add(Chk);
    }

    private void ClearAdapterOpt(){
        PointList.clear();
        CmdList.clear();
        ChkList.clear();
    }

    private void ClearLogFile(){
        final Dialog dialog = new Dialog(OptionsListActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_yes_no);

            TextView tvHeader = (TextView) dialog.findViewById(androidx.media.R.id.text);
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
    private void DeleteDataSettings(final int sc){
        final Dialog dialog = new Dialog(OptionsListActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_yes_no);

        TextView tvHeader = (TextView) dialog.findViewById(androidx.media.R.id.text);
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
                Settings.RemoveDataSet(sc - 50);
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

    private void CheckItem(int index, boolean chk){
        int visibleStartPos = SelectListView.getFirstVisiblePosition();
        View tmpListItem = SelectListView.getChildAt(index-visibleStartPos);
        CheckBox LabelCheck = (CheckBox) tmpListItem.findViewById(R.id.CheckBox01);
        LabelCheck.setChecked(chk);
    }
    private void DoSearch(){

        PointList_Found.clear();
        ItemIndex_Found.clear();
        PointList.clear();
        ItemIndex.clear();
        SearchTitle=SearchTitle.toLowerCase();
        SearchDesc=SearchDesc.toLowerCase();

        for(int i=0;i< XmlPullParsing.GetSizeAllowed();i++) {
            if(XmlPullParsing.GetEnabled(i)>1) {
                PointList.add(XmlPullParsing.Point_Titles.get(i));
                ItemIndex.add(XmlPullParsing.Point_Index.get(i));
            }
        }

        String list_item,sTitle,sDesc;
        boolean bSearchResult=false;

        for(int i = 0; i< PointList.size(); i++) {
            int itemIdx = ItemIndex.get(i);

            if (((SearchTitle.length()>0) || (SearchDesc.length()>0)) && XmlPullParsing.GetEnabled(itemIdx)>1) {

                sTitle = XmlPullParsing.Point_Titles.get(itemIdx).toString();
                sDesc = XmlPullParsing.Point_Desc.get(itemIdx).toString();

                sTitle=sTitle.toLowerCase();
                sDesc=sDesc.toLowerCase();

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

                if (bSearchResult) {
                    bSearchResult = false;
                    if(XmlPullParsing.GetEnabled(itemIdx)>1){
                        PointList_Found.add(XmlPullParsing.Point_Titles.get(itemIdx));
                        ItemIndex_Found.add(XmlPullParsing.Point_Index.get(itemIdx));
                    }
                }
            }
        }

        if (SearchTitle.length()==0 && SearchDesc.length()==0){
            ListArrayAdapter adapter = new ListArrayAdapter(OptionsListActivity.this,PointList);
            SelectListView.setAdapter(adapter);
            return;
        }

        if (PointList_Found.size()>0) {
            PointList.clear();
            ItemIndex.clear();
            int itemIdx;
            boolean DistCapture=false;
            if (Common.Lat!=0 && Common.Lng!=0) DistCapture=true;

            //List all search result
            for(int i = 0; i< PointList_Found.size(); i++) {
                list_item=PointList_Found.get(i);
                if (DistCapture){
                    itemIdx = ItemIndex_Found.get(i);
                    double dDist= Common.Distance(Common.Lat, Common.Lng,
                            XmlPullParsing.Point_Lat.get(itemIdx).floatValue(),
                            XmlPullParsing.Point_Lng.get(itemIdx).floatValue());

                    list_item+="\n"+Common.GetDistanceInfo(dDist,true,false);
                }
                PointList.add(list_item);
                ItemIndex.add(ItemIndex_Found.get(i)); //just filtered point index
            }
            ListArrayAdapter adapter = new ListArrayAdapter(OptionsListActivity.this,PointList);
            SelectListView.setAdapter(adapter);
        }else{
            Common.toastMessage(getString(R.string.app_searchend));
        }
    }

    private void GetContactList(){
        String DotwalkerRequest = "";
        if (Common.isNetworkAvailable()) {
            String login="";
            try {
                login = URLEncoder.encode(Settings.LoginName, "UTF-8");
            } catch (IOException e) {
            }
            DotwalkerRequest = Settings.ShareURL + "contacts.php?u=" + login + "&p="
                    + Settings.LoginPassword + "&lang=" + getString(R.string.app_lang);
            new CloudService(this, "contacts", "", onCloudResponseListener).execute(new String[]{DotwalkerRequest, "200"});
        } else {
            Common.toastMessage(getString(R.string.app_connectionerr));
        }
    }

    private Runnable Timer_Tick = new Runnable() {
        public void run(){

            if (PendingAction==1){
                RequestPeerAddress();
            }
            PendingAction = 0;
        }
    };

    protected CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener() {
        @Override
        public void onFailure(String message) {
             Common.toastMessage(getString(R.string.app_connectionerr)+": "+message);
        }

        @Override
        public void onSuccess(String sAction, String response) {
            Log.e("DW","Cloud-success "+sAction);

            if (sAction.contentEquals("contacts")){

                XmlPullParsing.CloudStatus = "";
                XmlPullParsing.ParseContacts(response);
                if(XmlPullParsing.CloudStatus.contains("peer ok")){
                    if (XmlPullParsing.Contacts.size()>0) ShowContactList();
                }else{
                    Common.toastMessage(XmlPullParsing.CloudStatus);
                }
            }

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

            if (sAction.contentEquals("message")) {
                XmlPullParsing.CloudStatus = "";
                XmlPullParsing.ParsePeers(response);

                if(XmlPullParsing.CloudStatus.contentEquals("posted")){
                    Common.toastMessage(getString(R.string.track_messagesent));
                }else{
                    Common.toastMessage(XmlPullParsing.CloudStatus);
                }
            }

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
                        +Settings.LoginPassword+"&lang="+getString(R.string.app_lang);

                new CloudService(OptionsListActivity.this, "account", getString(R.string.main_webrequest), onCloudResponseListener).execute(
                        new String[] { DotwalkerRequest, "200" });

            }

            if (sAction.contentEquals("loc_to_address")) {

                String add = Common.ParseGeocoderAddress(response);
                if (add.length()==0) add=getString(R.string.main_addressunavailable);

                Settings.WatchMessage = "";
                String message = Common.ShowPeerLocation(add);
                say(message,false);
                ShowShareOptions(message);
            }

            if (sAction.contentEquals("peer_list")) {
                XmlPullParsing.CloudStatus = "";
                XmlPullParsing.ParsePeers(response);
                if(XmlPullParsing.CloudStatus.contentEquals("peer ok")){
                    ShowPeersList();
                }else{
                    Common.toastMessage(XmlPullParsing.CloudStatus);
                }
            }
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
                        PointList_Address.add(formatted_address);
                        JSONObject geometry = c.getJSONObject("geometry");
                        JSONObject location = geometry.getJSONObject("location");

                        String lat_ = location.getString("lat");
                        String lng_ = location.getString("lng");
                        if (lat_.length()>0 && lng_.length()>0 && Common.Lat!=0){

                            double dlat = Double.parseDouble(lat_);
                            double dlng = Double.parseDouble(lng_);

                            double dDist= Common.Distance(Common.Lat, Common.Lng,dlat,dlng);
                            formatted_address+=",\n"+Common.GetDistanceInfo(dDist,true,false);
                            formatted_address+=",\n"+Common.GetHeadingString(Common.GetHeading(dlat, dlng));
                        }
                        PointList.add(formatted_address);
                        CmdList.add(i);
                    }
                } catch (JSONException e) {
                }
                SetAdapter();
            }
        }
    };
    protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
        @Override
        public void onFailure(String message) {

        }

        @Override
        public void onSuccess(String response) {
        }
    };


}
