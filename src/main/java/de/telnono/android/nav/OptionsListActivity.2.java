package de.telnono.android.nav;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class OptionsListActivity extends AppCompatActivity {
	private Resources AppRes;
    private ListView SelectListView;
	private ArrayAdapter<String> listAdapter;
	private Menu menu = null;
	private final ArrayList<String> PointList = new ArrayList<>();
	private final ArrayList<String> PointList_Address = new ArrayList<>();
	private final ArrayList<Integer> ItemIndex = new ArrayList<>();
	private final ArrayList<Integer> CmdList = new ArrayList<>();
	private final ArrayList<Integer> ChkList = new ArrayList<>();
	private int Mode = 0;
	private int PointContextRef = 0;
	protected CloudService.OnCloudResponseListener onCloudResponseListener;


	private void GetNewPointTitle() {
		RouteRecord.Enabled = false;
		Intent myIntent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
		myIntent.putExtra("Mode", 13);
		myIntent.putExtra("name", getString(R.string.main_point) + " " + Integer.toString(RouteRecord.Size()));
		startActivityForResult(myIntent, 1);
	}

	// adds a point with a media recording
	private void GetNewPointWithRecord() {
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
        Intent myIntent = new Intent(OptionsListActivity.this, PointLocationActivity.class);
        myIntent.putExtra("Mode", 1);
        myIntent.putExtra("Lat", Double.toString(XmlPullParsing.currentLat));
        myIntent.putExtra("Lng", Double.toString(XmlPullParsing.currentLng));
        myIntent.putExtra("title", getString(R.string.selpoint_navigate_origin));
        myIntent.putExtra("clientid", "ptloc");
        startActivityForResult(myIntent, 1);
    }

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

	private void GetSuperpeersList() {
		if (Common.isNetworkAvailable()) {
			String un="";
			try {un = URLEncoder.encode(Settings.LoginName, "UTF-8");}
			catch (IOException ex) {}
			String url = Settings.ShareURL+"access.php?u="+un+"&p="+Settings.LoginPassword+"&lang="+getString(R.string.app_lang);
            CloudService cloudRequestTask = new CloudService(OptionsListActivity.this, "superpeers", "", onCloudResponseListener);
            cloudRequestTask.execute(new String[]{url, "200"});
		} else
			Common.toastMessage(getString(R.string.app_connectionerr));
	}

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
        Intent myIntent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
        myIntent.putExtra("Mode", 2);
        myIntent.putExtra("RouteName", XmlPullParsing.GetPointTitle(0));
        myIntent.putExtra("title", getString(R.string.route_reverse));
        myIntent.putExtra("ResCode", 10001);
        startActivityForResult(myIntent, 1);
    }

	// create new route - same points, reverse order
	private void MakeReverseRouteOnDialog(final String name) {
		String destPath="";
		String[] lst = XmlPullParsing.DataPath.split("/",-1);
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
		String dest = Common.getDwData()+"/DotWalker/"+name;

		File dir = new File(dest);
		if (!dir.exists()) dir.mkdir();

		try{
			FileUtil.copyDirectory(new File(src), new File(dest));
		} catch (IOException ex) {}

		XmlPullParsing.DataPath=destPath;
		XmlPullParsing.DataPath=destPath+"/route.dat";

		XmlPullParsing.CurrentRoute = name;
		XmlPullParsing.DataFile = XmlPullParsing.DataPath;
		XmlPullParsing.ReverseRoute();

		try {
			XmlPullParsing.SaveData_Async();
		} catch(Exception ex) { return; }

		XmlPullParsing.RefreshRoutes = true;
		XmlPullParsing.Dirty = false;

		Intent resultIntent = new Intent();
		resultIntent.putExtra("MakeReverseRoute", "");
		setResult(50, resultIntent);
		finish();
	}

	private void PeerSignOut() {
		Settings.WatchPeerName = "";
		Settings.PeerLat = 0;
		Settings.PeerLng = 0;

		Settings.LoginName = "";
		Settings.LoginPassword = "";

		Common.toastMessage(getString(R.string.track_signedout));
		Mode = 22;
		ShowShareOptions("");
	}

	private void PeersRequest(String clientid) {
		if (Common.isNetworkAvailable()) {
			String un="";
			try {un = URLEncoder.encode(Settings.LoginName, "UTF-8");}
			catch (IOException ex) {}
			String url = Settings.ShareURL+"requestloc.php?u="+un+"&p="+Settings.LoginPassword+"&lang="+getString(R.string.app_lang);
			// logged without the credentials
			Log.e("url", Settings.ShareURL+"requestloc.php");
            CloudService cloudRequestTask = new CloudService(OptionsListActivity.this, clientid, getString(R.string.main_webrequest), onCloudResponseListener);
            cloudRequestTask.execute(new String[]{url, "200"});
		} else
			Common.toastMessage(getString(R.string.app_connectionerr));
	}

	private void RemoveAccount() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);
		TextView text = (TextView) dialog.findViewById(androidx.media.R.id.text);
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
                    CloudService cloudRequestTask = new CloudService(OptionsListActivity.this, "removeaccount", "", onCloudResponseListener);
                    cloudRequestTask.execute(new String[]{Settings.ShareURL+"unregister.php?u="+un+"&p="+Settings.LoginPassword+"&lang="+getString(R.string.app_lang), "200"});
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
		int ref = -1;
		for (int i=0; i<XmlPullParsing.Peer_Name.size(); i++) {
			if (XmlPullParsing.Peer_Name.get(i).contentEquals(Settings.WatchPeerName)) {
				ref = i;
				break;
			}
		}
		if (ref==-1)
			say("contact not found", false);
		else {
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

	private void ResetCounters() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);
		TextView text = (TextView) dialog.findViewById(androidx.media.R.id.text);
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

    private void RunGooglePOI() {
        Intent myIntent = new Intent(OptionsListActivity.this, GooglePOIActivity.class);
        myIntent.putExtra("Category", "");
        if ((Mode==18) || (Mode==31))
            myIntent.putExtra("Ref", PointContextRef);
        startActivityForResult(myIntent, 0);
    }

    // show custom list with no selection
	private void SetAdapter() {
		ListArrayAdapter adapter = new ListArrayAdapter(this, PointList);
		SelectListView.setAdapter(adapter);
	}

	// show custom list with check box selection
	private void SetAdapterOpt() {
		listAdapter = new ListArrayAdapterOptions(this, PointList, ChkList);
		SelectListView.setAdapter(listAdapter);
	}

	// approach alert list
	private void SetApproachAlertList(int mode) {
		ClearAdapterOpt();
		setTitle(getString(R.string.setting_approachalert));
		switch (mode) {
			case 0:
				AddCommandOpt(getString(R.string.setting_off), 0, ((Settings.ApproachSteps==0) ? 11 : 10));
				AddCommandOpt(getString(R.string.approach_bydistance), -100, ((Settings.ApproachSteps>0) ? 11 : 10));
				AddCommandOpt(getString(R.string.approach_bytime), -200, (((Settings.ApproachSteps<-10) && (Settings.ApproachSteps>-20)) ? 11 : 10));
				AddCommandOpt(getString(R.string.setting_aproach_walk), -1, ((Settings.ApproachSteps==-1) ? 11 : 10));
				AddCommandOpt(getString(R.string.setting_aproach_transport), -2, ((Settings.ApproachSteps==-2) ? 11 : 10));
				break;
			case 1:
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 10, 10), 10, ((Settings.ApproachSteps==10) ? 11 : 10));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 20, 20), 20, ((Settings.ApproachSteps==20) ? 11 : 10));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 50, 50), 50, ((Settings.ApproachSteps==50) ? 11 : 10));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 100, 100), 100, ((Settings.ApproachSteps==100) ? 11 : 10));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 200, 200), 200, ((Settings.ApproachSteps==200) ? 11 : 10));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 250, 250), 250, ((Settings.ApproachSteps==250) ? 11 : 10));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_m, 500, 500), 500, ((Settings.ApproachSteps==500) ? 11 : 10));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_km, 1, 1), 1000, ((Settings.ApproachSteps==1000) ? 11 : 10));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_km, 5, 5), 5000, ((Settings.ApproachSteps==5000) ? 11 : 10));
				AddCommandOpt(AppRes.getQuantityString(R.plurals.dist_km, 10, 10), 10000, ((Settings.ApproachSteps==10000) ? 11 : 10));
				break;
			case 2:
				for (int i=-11; i>-20; i--)
					AddCommandOpt(GetTimeString(Settings.ApproachTimeInterval(i)), i, ((Settings.ApproachSteps==i) ? 11 : 10));
				break;
		}
		SetAdapterOpt();
	}

	private void SetCmdItem(String item, int cmd) {
		PointList.add(item);
		CmdList.add(cmd);
	}

	private void SetMenuVisible(boolean mode) {
		if (menu==null) return;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			mi.setVisible(mode);
		}
	}

	// show gesture mode options
	private void SetModeList() {
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.settings_shakeoff), 0, ((Settings.ShakeMode==0) ? 11 : 10));
		AddCommandOpt(getString(R.string.settings_shakenewpoint), 1, ((Settings.ShakeMode==1) ? 11 : 10));
		AddCommandOpt(getString(R.string.settings_shakenewpointrecord), 2, ((Settings.ShakeMode==2) ? 11 : 10));
		AddCommandOpt(getString(R.string.settings_shakeinfo), 3, ((Settings.ShakeMode==3) ? 11 : 10));
		AddCommandOpt(getString(R.string.settings_shakeaddress), 4, ((Settings.ShakeMode==4) ? 11 : 10));
		SetAdapterOpt();
	}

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
		ClearAdapterOpt();
		setTitle(getString(R.string.setting_redirect));
		AddCommandOpt(getString(R.string.str_Distance)+", "+getString(R.string.main_point), 1, ((Settings.SayPointRedirAt==1) ? 11 : 10));
		AddCommandOpt(getString(R.string.main_point)+", "+getString(R.string.str_Distance), 2, ((Settings.SayPointRedirAt==2) ? 11 : 10));
		SetAdapterOpt();
	}

	// show devices sensitivity options
	private void SetShakeForceList() {
		ClearAdapterOpt();
		
		setTitle(getString(R.string.settings_layout_sensitivity));
		
		for (int i=1; i<=10; i++) {
			String str = Integer.toString(i);
			AddCommandOpt(str, i, ((Settings.ShakeForce/10==i) ? 11: 10));
		}
		
		SetAdapterOpt();
	}

	private void ShowActionsList() {
        Mode = 122;
		
		setTitle(getString(R.string.setting_commands));
		ClearAdapterOpt();

		for (int i=1; i<(Settings.CommandListSize+1); i++)
			SetCmdItem(Settings.CommandTitle.get(i), i);

		SetAdapter();
	}

	private void ShowAddresses(String string) {
		PointList.clear();
		PointList_Address.clear();
		
		CmdList.clear();		

		setTitle(getString(R.string.editpoint_menu_address));

        CloudService cloudRequestTask = new CloudService(OptionsListActivity.this, "address", getString(R.string.get_address), onCloudResponseListener);
        cloudRequestTask.execute(new String[]{Common.CreateGetAddressToLocUrl(string), "200"});
	}

}
