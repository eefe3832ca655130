package de.telnono.android.nav;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

public class OptionsListActivity extends AppCompatActivity {
	/**
	 * These are static so they outlive the query activity. They are set before NewRouteActivity
	 * starts and read when result 8 arrives in Mode 131.
	 */
	private static int selVcomIndex;
	private static int selVcomSubIndex;
	/**
	 * Shows at most one decimal place, so 1.0 prints as "1" and 1.5 as "1.5".
	 */
	private static final NumberFormat nf = new DecimalFormat("#.#");
	private    int Mode = 0;
	private    String SearchTitle = "";
	private    String SearchDesc = "";
	private    int RecallMode = 0;

	protected      CloudService.OnCloudResponseListener onCloudResponseListener;
	private        Runnable                             Timer_Tick;
	protected      MapService.OnResponseListener        onResponseListener;

	private void ShowVibrationsList() {
		setTitle(getString(R.string.setting_vibrations));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.setting_atpoint), 1, Settings.VibOnSite ? 1 : 0);
		AddCommandOpt(getString(R.string.setting_redirection), 8, Settings.VibRedirect ? 1 : 0);
		AddCommandOpt(getString(R.string.compass_approach), 2, Settings.VibApproach ? 1 : 0);
		AddCommandOpt(getString(R.string.setting_timetotarget), 9, Settings.VibTimeToPoint ? 1 : 0);
		AddCommandOpt(getString(R.string.GPS), 3, Settings.VibGPS ? 1 : 0);
		AddCommandOpt(getString(R.string.setting_compassfunctions), 4, Settings.VibCompass ? 1 : 0);
		AddCommandOpt(getString(R.string.editpoint_newpoint), 5, Settings.VibNewPoint ? 1 : 0);
		AddCommandOpt(getString(R.string.Command_INF_VOICE_COMMAND), 6, Settings.VibVoiceCom ? 1 : 0);
		AddCommandOpt(getString(R.string.track_message), 7, Settings.VibMessage ? 1 : 0);
		SetAdapterOpt();
	}

	private void ShowVoiceCommand(int index) {
		// An index equal to the list size is the extra reset row that ShowVoiceCommands appends.
		if (index >= Settings.VoiceCommands.size()) {
			// past the last command: ask whether to reset all voice commands
			Mode = 130;
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_yes_no);
			TextView text = (TextView) dialog.findViewById(androidx.media.R.id.text);
			text.setTextSize(Settings.TextSize);
			text.setText(getString(R.string.voice_commands_reset));
			Button btnYes = (Button) dialog.findViewById(R.id.dialogButtonYes);
			btnYes.setTextSize(Settings.TextSize);
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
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
		intent.putExtra("Mode", Mode);
		selVcomSubIndex = subIndex;
		String sValue = "";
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
		int i = 0;
		for (Settings.VoiceCmdItem item : Settings.VoiceCommands) {
			AddCommandOpt(item.description, i, -1);
			i++;
		}
		// The reset row gets index == VoiceCommands.size(), which ShowVoiceCommand treats as the
		// reset request.
		AddCommandOpt("\u0441\u0431\u0440\u043e\u0441\u0438\u0442\u044c", i, 20);
		SetAdapterOpt();
	}

	private void ShowVoiceList() {
		SetMenuVisible(false);
		Mode = 39;
		setTitle(getString(R.string.setting_voicename));
		ClearAdapterOpt();
		// caption of the selected speech engine, empty when not found
		String sCaption = "";
		Iterator<Settings.EngineItem> iterator = Settings.EngineList.iterator();
		while (iterator.hasNext()) {
			Settings.EngineItem item = iterator.next();
			if (Settings.EngineName.equals(item.Name)) {
				sCaption = item.Caption;
				break;
			}
		}
		// An empty caption means no engine in EngineList matched, so the system voice label is
		// shown. Rate and pitch rows appear only when an engine name is set.
		AddCommandOpt(sCaption.length() == 0 ? getString(R.string.setting_voicename_system) : sCaption, 0, 30);
		if (Settings.EngineName.length() > 0) {
			AddCommandOpt(getString(R.string.setting_voice_rate) + ": " + nf.format(Settings.SpeechRate), 1, 30);
			AddCommandOpt(getString(R.string.setting_voice_pitch) + ": " + nf.format(Settings.SpeechPitch), 2, 30);
		}
		SetAdapterOpt();
	}

	private void ShowVoicePitchList() {
		Mode = 41;
		setTitle(getString(R.string.setting_voice_pitch) + " " + nf.format(Settings.SpeechPitch));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.setting_voice_pitch_higher), 0, 20);
		AddCommandOpt(getString(R.string.setting_voice_pitch_deeper), 1, 20);
		AddCommandOpt(getString(R.string.setting_voice_pitch_normal), 2, 20);
		SetAdapterOpt();
	}

	private void ShowVoiceRateList() {
		Mode = 42;
		setTitle(getString(R.string.setting_voice_rate) + " " + nf.format(Settings.SpeechRate));
		ClearAdapterOpt();
		AddCommandOpt(getString(R.string.setting_voice_rate_faster), 0, 20);
		AddCommandOpt(getString(R.string.setting_voice_rate_slower), 1, 20);
		AddCommandOpt(getString(R.string.setting_voice_rate_normal), 2, 20);
		SetAdapterOpt();
	}

	private void StartFilter() {
		// The filter opens only when points are loaded.
		if (XmlPullParsing.GetSize() > 0) {
			Intent intent = new Intent(this, PointFilterActivity.class);
			intent.putExtra("Mode", 0);
			startActivityForResult(intent, 0);
		}
	}

	private void StartRecording() {
		RouteRecord.Title = getString(R.string.main_point);
		RouteRecord.Init();
		RouteRecord.AddLoc(0.0, 0.0, "", "", "");
		RouteRecord.AddLoc(Common.Lat, Common.Lng, "", "", "");
		RouteRecord.Enabled = true;
		RouteRecord.Paused = false;
	}

	/**
	 * Timer_Tick is posted to the UI thread because a timer thread can't touch views.
	 */
	private void TimerMethod() { runOnUiThread(Timer_Tick); }
	private void ToggleMapLayer(String title, String amap) {
		// Removal prefers the space-prefixed form so the separator goes too. For example, toggling
		// "b" in "a b" leaves "a", and adding always prepends a space.
		boolean yes = Settings.MapClass.contains(amap) ? true:false;
		String sStatus = getString(R.string.app_no); 
		if (yes) {
			// already exist
			if (Settings.MapClass.contains(" "+amap))
				Settings.MapClass = Settings.MapClass.replace(" "+amap, "");				
			else
				Settings.MapClass = Settings.MapClass.replace(amap, "");				
		} else {
			// add
			Settings.MapClass = Settings.MapClass + " " + amap;
			sStatus = getString(R.string.app_yes); 
		}
		say(title +": "+sStatus, false);
	}
	
	private void say(String title, boolean vibrate) {
		Log.e("DW", "say "+title);
		// setPackage limits the broadcast to receivers in this app.
		Intent intent = new Intent("de.telnono.android.nav.receiver");
		intent.putExtra("message", title);
		if (vibrate)
			intent.putExtra("result", 41);
		else
			intent.putExtra("result", 40);
		intent.putExtra("dialogmessage", "");
		String packageName = Common.AppContext.getPackageName();
		intent.setPackage(packageName);
		sendBroadcast(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e("DW", "OptionsListAct.onActivityResult: "+Integer.toString(resultCode));

		// Result 10001 is the only branch that returns at once. The others call finish() and fall
		// through, and that is harmless because resultCode can match only one of the later checks.
		if (resultCode == 10001) {
			if (intent.hasExtra("Name")) {
				String Sel = intent.getExtras().getString("Name");
				if (Sel.length() == 0) {
					// An empty Name closes this screen with result 0. Any other name builds a
					// reverse route.
					setResult(0, intent);
					finish();
				} else {
					MakeReverseRouteOnDialog(Sel);
				}
			}
			return;
		}

		if (resultCode == 1029) {
			setResult(resultCode, intent);
			finish();
		}
		
		if (resultCode == 9006) {
			setResult(resultCode, intent);
			finish();
		}
		
		if (resultCode == 9001 || resultCode == 9004) {
			setResult(resultCode, intent);
			finish();
		}
		
		
		if (resultCode == 6) {
			if (intent.hasExtra("Sel")) {
				int Sel = intent.getExtras().getInt("Sel");
				if (Sel > -1) {
					// PointAction 0 opens the router and 1 the point editor. Any other value does
					// nothing.
					if (Settings.PointAction == 0) ShowRouter(Sel);
					if (Settings.PointAction == 1) ShowPointEdit(Sel);
				}
			}
		}
		if (resultCode == 15) {
			if (intent.hasExtra("to")) {
				if (Common.isNetworkAvailable()) {
					Common.SendMessage(intent.getExtras().getString("to"), intent.getExtras().getString("mess"), this, onCloudResponseListener);
				} else
					Common.toastMessage(getString(R.string.app_connectionerr));
			}
		}
		// Result -1 is RESULT_OK. Outside Mode 18, RecallMode decides whether the share options
		// (22) or the point options (10) come back.
		if (resultCode == -1) {
			if (Mode == 18) {
				ShowPointContextOptions();
			} else { 
				if (RecallMode == 22) {
					Mode = RecallMode;
					ShowShareOptions("");
				}				
				if (RecallMode == 10) {
					Mode = RecallMode;
					ShowPointOptions();
				}				
			}
		}
		if (resultCode == 50) {
			if (Mode == 18) {
				intent.putExtra("Sel", 4);
				setResult(181, intent);
				finish();
			}
			Mode = 1;
			ShowPointList();
			// The save starts only below 5000 points. At 5000 or more, the Dirty flag is left as
			// it was.
			if (XmlPullParsing.GetSize() < 5000) {
				DataService syncService = new DataService("save", onResponseListener);
				syncService.execute();
				XmlPullParsing.Dirty = false;
			}
		}
		if (resultCode == 14) {
			if (Common.isNetworkAvailable()) {
				if (intent.hasExtra("mail")) {
					String sMail = intent.getExtras().getString("mail");
					String sName = intent.getExtras().getString("name");
					String sPass = intent.getExtras().getString("password");
					// Credentials are stored unencoded. Only the copies put into the URL are
					// encoded, because names and passwords may hold characters such as & or
					// spaces.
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
			// The share options are shown at once, whether or not a request was sent.
			Mode = 22;
			ShowShareOptions("");
		}
		// Result 0 is RESULT_CANCELED. It closes this screen only in Mode 120.
		if ((resultCode == 0) && (Mode == 120)) {
			finish();
		}
		if (resultCode == 13) {
			if (intent.hasExtra("filter")) {
				SearchTitle = intent.getExtras().getString("filter");
				SearchDesc = intent.getExtras().getString("filterdesc");
				Log.e("ret", SearchTitle);
				// In Mode 16 the terms go back through XmlPullParsing's static fields with result
				// 1028, and no search runs here.
				if (Mode == 16) {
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
		if (resultCode == 11) finish();
		
		if (resultCode == 12) {
			if (intent.hasExtra("filter")) {
				String sTitle = intent.getExtras().getString("filter");
				String sDesc = intent.getExtras().getString("filterdesc");
				Log.e("ret", sTitle);
				// Both the terms and the point texts are lower-cased, so "Park" matches a title
				// "Central PARK".
				if (sTitle.length()>0) sTitle = sTitle.toLowerCase();
				if (sDesc.length()>0) sDesc = sDesc.toLowerCase();
				String name,desc;
				int Retval = 0;
				boolean AllowSet;
				// Both terms set: title and description must both match. One term set: only that
				// field is tested. Both empty: the loop is skipped and the count comes from
				// UpdateLayers().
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
						// Only points that match and are already enabled (>0) become 2 and are
						// counted. Every other point becomes 1, including ones that were 0. For
						// example, with 3 enabled points and 2 matches, Sel is 2.
						if (AllowSet && (XmlPullParsing.GetEnabled(i) > 0)) {
							XmlPullParsing.SetEnabled(i, 2);
							Retval++;
						} else
							XmlPullParsing.SetEnabled(i, 1);
					}
				}
				else {
					XmlPullParsing.UpdateLayers();
					Retval = XmlPullParsing.WatchedPointsSize;
				}
				intent.putExtra("Sel", Retval);
				setResult(13, intent);
				finish();

			}
		}
		if (resultCode == 9) {
			// An "importsel" source is passed straight back with result 13 and adds no point.
			if (intent.hasExtra("SourceDescription") && (intent.getExtras().getString("SourceDescription").equals("importsel"))) {
				setResult(13, intent);
				finish();
			} else
			if (intent.hasExtra("Lat")) {
				// Lat and Lng arrive as text. parseDouble throws NumberFormatException on text
				// that isn't a number, and the values are narrowed to float when the point is
				// stored.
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
		if (resultCode == 70) {
			Log.e("SelectPointActivity", "Ret from router");
			if (intent.hasExtra("NavigFile")) {
				intent.putExtra("NavigFile", intent.getExtras().getString("NavigFile"));
			}
			setResult(17, intent);
			finish();
		}
		if (resultCode == 8) {
			// Result 8 is shared by three screens, and Mode decides which one gets the value.
			if (Mode == 15) {
				if (intent.hasExtra("Name")) {
					RouteRecord.RouteName = intent.getExtras().getString("Name");
					ShowRouteRecordOptions();
				}
			}
			else if (Mode == 131) {
				String sSubValue = intent.getExtras().getString("File");
				Settings.SMS = sSubValue;
				// Sub-indexes 0..2 map to cmd1..cmd3. Any other value leaves the command
				// unchanged.
				switch(selVcomSubIndex) {
					case 0 : Settings.VoiceCommands.get(selVcomIndex).cmd1 = sSubValue; break;
					case 1 : Settings.VoiceCommands.get(selVcomIndex).cmd2 = sSubValue; break;
					case 2 : Settings.VoiceCommands.get(selVcomIndex).cmd3 = sSubValue; break;
				}
				ShowVoiceCommand(selVcomIndex);
			}
			else {
				if (intent.hasExtra("File")) Settings.SMS = intent.getExtras().getString("File");
				ShowMainSetting();
			}
		}
		if (resultCode == 7) {
			if (intent.hasExtra("LoginName")) {
				Settings.LoginName = intent.getExtras().getString("LoginName");
				Settings.LoginPassword = intent.getExtras().getString("LoginPassword");
				if (Common.isNetworkAvailable()) {
					String sEncLogin = "";
					// UTF-8 is always supported, so these catch blocks don't run in practice.
					try { sEncLogin = URLEncoder.encode(Settings.LoginName, "UTF-8"); } catch (IOException e) {}
					String sEncPass = Settings.LoginPassword;
					try { sEncPass = URLEncoder.encode(sEncPass, "UTF-8"); } catch (IOException e) {}
					String url = Settings.ShareURL +"accountcheck.php?u="+sEncLogin+"&p="+sEncPass+"&lang="+
								 getString(R.string.app_lang);

					CloudService syncService = new CloudService(this, "account", getString(R.string.main_webrequest), onCloudResponseListener);
					syncService.execute(url, Integer.toString(200));
					// The return skips the share options below while the account check runs.
					return;
				} else
					Common.toastMessage(getString(R.string.app_connectionerr));
			}
			// With no login name left, the watched peer and its position are cleared.
			if (Settings.LoginName.length() == 0) {
				Settings.WatchPeerName = "";
				Settings.PeerLat = 0;
				Settings.PeerLng = 0;
			}
			Mode = 22;
			ShowShareOptions("");
		}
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
			Mode = 22;
			ShowShareOptions("");
		}
		if (resultCode == 151) {
			RouteRecord.Enabled = true;
			if (intent.hasExtra("title")) {
				RouteRecord.AddLoc((float) Common.Lat, (float) Common.Lng, "manual", "", intent.getExtras().getString("title"));
				// Size()-1 is the index of the point just added. After the fourth point the toast
				// shows 3.
				Common.toastMessage(getString(R.string.app_pointadded).replace("%1", Integer.toString(RouteRecord.Size()-1)));
			}
		}
		if (resultCode == 152) {
			if (intent.hasExtra("name")) {
				String sName = intent.getExtras().getString("name");
				File fcheck = new File(sName);
				// A point is added only when the named file exists. Its title number is the record
				// size before the add.
				if (fcheck.exists()) {
					sName = getString(R.string.main_point)+" "+Integer.toString(RouteRecord.Size());
					RouteRecord.AddLoc((float) Common.Lat, (float) Common.Lng, "manual", fcheck.getName(), sName);
					Common.toastMessage(getString(R.string.app_pointadded).replace("%1", Integer.toString(RouteRecord.Size()-1)));
				}
			}
			// Recording is switched on even when no point was added.
			RouteRecord.Enabled = true;
		}
		if (resultCode == 71) {
			if (intent.hasExtra("PtIndex")) {
				setResult(71, intent);
				finish();
			}
		}
		if (resultCode == 17) {
			if (intent.hasExtra("NavigFile")) {
				intent.putExtra("NavigFile", intent.getExtras().getString("NavigFile"));
			}
			setResult(17, intent);
			finish();
		}
	}

}
