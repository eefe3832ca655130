package de.telnono.android.nav;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.telsaza.dotwalker.R;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the option lists of many screens in one activity. Mode picks which list is built and how a
 * tap is handled, and most taps either open a sub-list or return a command value to the caller.
 */
public class OptionsListActivity extends AppCompatActivity {

	private ListView SelectListView;
	private Timer myTimer;
	/**
	 * Formats speech rate and pitch with at most one decimal for the title.
	 */
	private final static NumberFormat nf = new DecimalFormat("#.#");
	private boolean CurrenMapTileSetting;
	private Resources AppRes;


	/**
	 * Visible row texts. CmdList and ItemIndex, when filled, are indexed by the same row number.
	 */
	private final ArrayList<String> PointList = new ArrayList<String>();
	/**
	 * Row-aligned addresses for the Mode 23 search list.
	 */
	private final ArrayList<String> PointList_Address = new ArrayList<String>();
	/**
	 * Maps a row to a point index in the point lists and to a peer index in the peer list.
	 */
	private final ArrayList<Integer> ItemIndex = new ArrayList<Integer>();
	/**
	 * Maps a row to its command value; empty for lists whose rows are identified by position.
	 */
	private final ArrayList<Integer> CmdList = new ArrayList<Integer>();
	private int SelectedGesture = 0;
	private int Mode = 0;
	private int StartMode;
	/**
	 * -1 means no point was passed in.
	 */
	private int PointIndex = -1;


	private boolean bSelectNavigDest = false;
	private String ListTitle = "";
	/**
	 * Point reference used by the Mode 18 and 31 context menus; 0 when the caller gives none.
	 */
	private int PointContextRef = 0;
	private int PendingAction = 0;
	private int RecallMode = 0;
	private int SettingScope;
	protected CloudService.OnCloudResponseListener onCloudResponseListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_point);

		AppRes = getResources();

		SelectListView = findViewById(R.id.SelectListView);

		FloatingActionButton btn = findViewById(R.id.opt_f1);
		btn.setVisibility(View.INVISIBLE);
		btn = findViewById(R.id.opt_f2);
		btn.setVisibility(View.INVISIBLE);
		
		SettingScope = Settings.CurrentScope;
		Settings.EngineNameChanged = false; 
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
			// StartMode keeps the mode the activity was opened with. Mode is reassigned as the
			// user moves into sub-lists, and the click handler always branches on the current
			// Mode.
			StartMode = Mode = extras.getInt("Mode");

			Log.e("DW", "OptionsListAct.Mode: "+Integer.toString(Mode));

			// Only the point list modes read "Sel" here.
			if (Mode == 2 || Mode == 1 || Mode == 4) {
				PointIndex = extras.getInt("Sel");
			}
			if (Mode == 2) {
				if (extras.containsKey("Title"))
					ListTitle = extras.getString("Title");
			}
			if (Mode == 18 || Mode == 31) {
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
					Intent returnIntent = new Intent();
					returnIntent.putExtra("Sel", position);
					// Val is the command value stored for the tapped row. It stays 0 when CmdList
					// is empty, as in the point lists, which use position or ItemIndex instead.
					int Val = 0;
					if (CmdList.size() > 0)
						Val = CmdList.get(position);
						
				    if (Mode == 1) {
						ShowPointEdit(ItemIndex.get(position));
						return;						
					}
					else if (Mode == 39) {
						if (position == 0)
								ShowEngineList();
						else if (position == 1)
								ShowVoiceRateList();
						else if (position == 2)
								ShowVoicePitchList();
					return;
					}
					else if (Mode == 40) {
						Settings.EngineNameChanged = true;
						// A command value past the end of EngineList clears EngineName instead of
						// indexing out of range.
						if (Val >= Settings.EngineList.size())
							Settings.EngineName = "";
						else
							Settings.EngineName = Settings.EngineList.get(Val).Name;
						say("dummy", true);
						ShowVoiceList();
						return;
					}
					else if (Mode == 41) {
						String Msg = getString(R.string.setting_voice_pitch)+" ";
						if (position == 1) {
							Msg += getString(R.string.setting_voice_pitch_deeper);
							// An unset pitch of 0 is treated as 1.0 before stepping. Each tap
							// moves the pitch by 0.1 and clamps it to 0.1..10, so 1.0 becomes 0.9,
							// and 0.1 stays 0.1 after a "deeper" tap.
							if (Settings.SpeechPitch == 0)
								Settings.SpeechPitch = (float)1.0;
							Settings.SpeechPitch -= 0.1F;
							if (Settings.SpeechPitch < 0.1F)
								Settings.SpeechPitch = (float) 0.1;
						}
						else if (position == 0)	{
							Msg += getString(R.string.setting_voice_pitch_higher);
							if (Settings.SpeechPitch == 0)
								Settings.SpeechPitch = (float)1.0;
							Settings.SpeechPitch += 0.1F;
							if (Settings.SpeechPitch > 10)
								Settings.SpeechPitch = 10;
						}
						else {
							Msg += getString(R.string.setting_voice_pitch_normal);
							Settings.SpeechPitch = (float)1.0;
						}
						Settings.EngineParChanged = true;
						// nf shows at most one decimal, so float drift such as 0.90000004 is shown
						// as 0.9, and 1.0 is shown as 1.
						setTitle(getString(R.string.setting_voice_pitch) + " " + nf.format(Settings.SpeechPitch));
					
						// After an engine was picked in Mode 40, EngineNameChanged stays true for
						// the rest of this activity and the spoken feedback is skipped. onCreate
						// resets it to false.
						if (!Settings.EngineNameChanged)
							say(Msg, true);
						return;
					}
					else if (Mode == 42) {
						String Msg = getString(R.string.setting_voice_rate)+" ";
						if (position == 1)
						{
							Msg += getString(R.string.setting_voice_rate_slower);
							// Same stepping as the pitch: an unset 0 counts as 1.0, steps are 0.1,
							// and the result is clamped to 0.1..10.
							if (Settings.SpeechRate == 0)
								Settings.SpeechRate = (float)1.0;
							Settings.SpeechRate -= 0.1F;
							if (Settings.SpeechRate < 0.1F)
								Settings.SpeechRate = (float) 0.1;
						}
						else if (position == 0)
						{
							Msg += getString(R.string.setting_voice_rate_faster);
							if (Settings.SpeechRate == 0)
								Settings.SpeechRate = (float)1.0;
							Settings.SpeechRate += 0.1F;
							if (Settings.SpeechRate > 10)
								Settings.SpeechRate = 10;
						}
						else
						{
							Msg += getString(R.string.setting_voice_rate_normal);
							Settings.SpeechRate = (float)1.0;
						}

						setTitle(getString(R.string.setting_voice_rate) + " " + nf.format(Settings.SpeechRate));
					
						if (!Settings.EngineNameChanged) 
							say(Msg, true);
  
 						Settings.EngineParChanged = true;
						return;
					}
					else if (Mode == 38) {
					     // This overwrites the row position put into "Sel" above with the command
					     // value taken from ind.
					     returnIntent.putExtra("Sel", Val);
						 setResult(38,returnIntent);
					 	 finish();			 
					} else if (Mode == 2 || Mode == 20) {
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
					} else if (Mode == 30) {
						if (Val == 1) {
							Settings.SayAddress = !Settings.SayAddress;
							CheckItem(position, Settings.SayAddress);
						}
						else if (Val == 2) {
							Mode = 117;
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
							Mode = 118;
							SetApproachAlertList(0);
						}
						else if (Val == 12) {
							// GpsInfo is toggled as 0/1, and any value other than 1 becomes 1.
							// Mode 119 can set other values directly.
							Settings.GpsInfo = (Settings.GpsInfo == 1) ? 0 : 1;
							CheckItem(position, Settings.GpsInfo == 1);
						}
						else if (Val == 16) {
							Settings.SayIntersection = !Settings.SayIntersection;
							CheckItem(position, Settings.SayIntersection);
						}
						else if (Val == 17) {
							Mode = 37;
							ClearAdapterOpt();
							setTitle(getString(R.string.approach_timetotarget));
							// The third argument is 11 for the entry that matches the current
							// setting and 10 otherwise. Index 0 is "off" and 1..9 are timed
							// entries.
							AddCommandOpt(getString(R.string.setting_off), 0, (Settings.TimeToPointIndex==0) ? 11 : 10);
							for (int i = 1; i < 10; i++) {
								AddCommandOpt(GetTimeString(Settings.TimeToTarget(i)), i, (Settings.TimeToPointIndex==i) ? 11 : 10);
							}
							SetAdapterOpt();
						}
						else if (Val == 18) {
							Settings.ShowCat = !Settings.ShowCat;
							CheckItem(position, Settings.ShowCat);
						}
						return;
					} else if (Mode == 27) {
						returnIntent.putExtra("Sel", ItemIndex.get(position));
						setResult(1027,returnIntent);						 		 
					} else if (Mode == 23) {
						// Select address from list
						returnIntent.putExtra("Address", PointList_Address.get(position));
						setResult(1,returnIntent);
					} else if (Mode == 22) {
						//Share...
						if (Val == 1) {
							PeersRequest("peer_loc");
							return;
						}
						else if (Val == 2) {
							PeersRequest("peer_list");
							return;
						}
						else if (Val == 3) {
							Settings.WatchPeer = !Settings.WatchPeer;
							Settings.WatchMessage = "";
							Mode = 22;
							ShowShareOptions("");
							// The share list is rebuilt after the toggle and row 2 is reselected,
							// so the spoken yes/no matches the row that stays highlighted.
							SelectListView.setFocusableInTouchMode(true);
							SelectListView.setSelection(2);
							if (Settings.WatchPeer)
								say(getString(R.string.track_announce)+": "+getString(R.string.app_yes), false);
							else
								say(getString(R.string.track_announce)+": "+getString(R.string.app_no), false);
							return;
						} else  if (Val == 4) {
							Settings.ShareLocation = !Settings.ShareLocation;
							Mode = 22;
							ShowShareOptions("");
							SelectListView.setFocusableInTouchMode(true);
							SelectListView.setSelection(2);
							if (Settings.ShareLocation)
								say(getString(R.string.track_sendloc)+": "+getString(R.string.app_yes), false);
							else
								say(getString(R.string.track_sendloc)+": "+getString(R.string.app_no), false);
							return;
						} else  if (Val == 5) {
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
					} else if (Mode == 25) {
						ShowMessageReply(XmlPullParsing.Contacts.get(position).email, XmlPullParsing.Contacts.get(position).name);
						Mode = 22;
						ShowShareOptions("");
						return;
					} else if (Mode == 22001) {
						// Ask before removing the selected superpeer
                        final Dialog dialog = new Dialog(OptionsListActivity.this);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_yes_no);
						TextView msg = dialog.findViewById(androidx.media.R.id.text);
						msg.setTextSize(Settings.TextSize);
						msg.setText(getString(R.string.peers_remove_question)+" " + XmlPullParsing.SuperPeers.get(position).name+"?");
						Button btn = dialog.findViewById(R.id.dialogButtonYes);
						btn.setTextSize(Settings.TextSize);
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								String u = Settings.LoginName;
								// If encoding fails, u and p keep their raw values, while s falls
								// back to the empty string.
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
					} else if (Mode == 21) {
						Settings.WatchPeerName = "";
						Settings.WatchPeerFullName = "";
						Settings.PeerLat = 0;
						Settings.PeerLng = 0;

						// The watched peer fields are cleared first, so an out-of-range row leaves
						// no peer selected. In Mode 21 ItemIndex holds the row number itself, so
						// this bound check covers both lookups.
						if (XmlPullParsing.Peer_Name.size()>=position+1) {
							Settings.WatchPeerName = XmlPullParsing.Peer_Name.get(ItemIndex.get(position));
							Settings.WatchPeerFullName = XmlPullParsing.Peer_FullName.get(ItemIndex.get(position));
							// The pending action is only flagged when a peer was actually stored.
							PendingAction = 1;
						}
						Mode = 22;
						ShowShareOptions("");
						return;						
					} else if (Mode == 24) {
						ShowMessageReply(XmlPullParsing.Inbox.get(position).fromMail, XmlPullParsing.Inbox.get(position).from);
						return;
					} else if (Mode == 4) {
						if (Settings.PointAction == 0) {
							RecallMode = 10;
							ShowRouter(ItemIndex.get(position));
							return;
						}
					} else if (Mode == 3) {
					// Val 9001 (start simulation) asks for a location first. Val 15 (stop
					// simulation) is returned as result code 9001.
					if (Val == 9001) {
						GetPointLocation();
						return;
					} else if (Val == 15) {
						setResult(9001, returnIntent);
					} else if (Val == 9003 || Val == 9002) {
						// Web or call
						returnIntent.putExtra("Sel", -1);
						// Web and call results carry "Sel" -1; the result code itself tells the
						// caller which action was chosen.
						setResult(Val, returnIntent);
					} else {
					     		    returnIntent.putExtra("Sel", Val);
							    setResult(7,returnIntent);
								}		 
					} else if (Mode == 5) {
						returnIntent.putExtra("Sel", Val);
						setResult(11,returnIntent);		 
					} else if (Mode == 6 || Mode == 7) {
						returnIntent.putExtra("Sel", Val);
						setResult(12,returnIntent);		 
					} else if (Mode == 8) {
						returnIntent.putExtra("Sel", Val);
						setResult(80,returnIntent);		 
					} else if (Mode == 9) {
						if (Val == 6) {
							Mode = 15;
							ShowRouteRecordOptions();
							return;
						}
						returnIntent.putExtra("Sel", Val);
						setResult(90,returnIntent);		 
					} else if (Mode == 29) {
						returnIntent.putExtra("Sel", Val);
						setResult(90,returnIntent);		 
					} else if (Mode == 15) {
						// Route recording
						if (Val == 5) {
							Settings.RecordAddAddress = !Settings.RecordAddAddress;
							CheckItem(position, Settings.RecordAddAddress);
							return;
						}
						else if (Val == 6) {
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
							Mode = 26;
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
					} else if (Mode == 26) {
						Settings.RouteRecAngle = Val;
						Mode = 15;
						ShowRouteRecordOptions();
						return;
					} else if (Mode == 10) {
						// Point options
						switch (Val) {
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
								Intent newPointIntent = new Intent();
								// The new point gets an index one past the current title count.
								// For example, 12 points give "Sel" 13.
								newPointIntent.putExtra("Sel", XmlPullParsing.Point_Titles.size() + 1);
								setResult(5, newPointIntent);
								break;
							case 6:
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
					} else if (Mode == 11) {
						//Options
						if (Val == 1000)
							return;
						// Value 1000 marks a non-actionable row and is ignored before the menu
						// visibility changes.
						SetMenuVisible(false);
						if (Val == 1)
						{
							Mode = 30;
							ShowAnnounceList();
							return;
						}
						else if (Val == 11)
						{
							Settings.CompassWhilePaused = !Settings.CompassWhilePaused;
							CheckItem(position, Settings.CompassWhilePaused);
							return;
						}
						else if (Val == 100)
						{
							Settings.LogOn = !Settings.LogOn;
							CheckItem(position, Settings.LogOn);
							// Switching logging on starts with an empty log file.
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
							Mode = 128;
							ClearAdapterOpt();
							setTitle(getString(R.string.setting_atpoint));
							// Offers 5, 10, 15, 20, 25 and 30 metres, six rows, each returned with
							// its distance as the command value.
							for (int i = 5; i < 35 ; i = i + 5) {
								String Msg = AppRes.getQuantityString(R.plurals.dist_m, i, i);
								AddCommandOpt(Msg, i, (Settings.AtPoint== i) ? 11 : 10);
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
							// Mode is assigned after the list is built, so it overrides any mode
							// set while building it. The same order is used in the media, key,
							// sound and vibration branches.
							ShowMediaList();
							Mode = 123;
							return;
						}
						else if (Val == 15)
						{
							ShowKeyboardList();
							Mode = 125;
							return;
						}
						else if (Val == 17)
						{
							ShowSoundList();
							Mode = 127;
							return;
						}
						else if (Val == 18)
						{
							ShowVibrationsList();
							Mode = 129;
							return;
						}
						else if (Val == 19)
						{
							Mode = 40;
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
							Mode = 130;
							ShowVoiceCommands();
							return;
						}
					}
					else if (Mode == 130) {
						Mode = 131;
						ShowVoiceCommand(position);
						return;								
					}
					else if (Mode == 131) {
						ShowVoiceCommandQuery(position);
						return;
					}
					else if (Mode == 128) {
						Settings.AtPoint = Val;
						ShowMainSetting(); 
						return;
					}
					else if (Mode == 12) {
						if (Val == 7) {
							Settings.RouteRecalc = !Settings.RouteRecalc;
							// Reload Route type
							Settings.RouteTypeSet(Settings.RouteType);
							CheckItem(position, Settings.RouteRecalc);
							return;
						}
						else if (Val == 9)
						{
							Mode = 35;
							ShowRouteModeRouterOptions();
							return;
						}
						else if (Val == 10)
						{
							MakeReverseRoute();
							return;
						} else {
						     returnIntent.putExtra("Sel", Val);
							 setResult(22,returnIntent);
						}		 
					}
					else if (Mode == 35) {
						// Picking the route type already in use goes back to the route mode list
						// instead of closing. A different type is applied and returned as "Sel" 6
						// with result code 22.
						if (Settings.RouteType != Val) {
							Settings.RouteType = Val;
							Settings.RouteTypeSet(Settings.RouteType);
							returnIntent = new Intent();
							returnIntent.putExtra("Sel", 6);
							setResult(22,returnIntent);
						} else {
							Mode = 12;
							ShowRouteModeOptions();
							return;
						}
					}
					else if (Mode == 13) {
						returnIntent.putExtra("Sel", Val);
						setResult(23,returnIntent);						 		 
					} 
					else if (Mode == 111) {
						Settings.SayPointRedirAt = Val;
						returnIntent.putExtra("Sel", 2);
						setResult(20,returnIntent);
						Mode = 30;
						ShowAnnounceList();
						return;
					}
					else if (Mode == 112) {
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
						// ShakeForceReal moves opposite to Val. For example, Val 3 gives
						// ShakeForce 30 and ShakeForceReal (110 - 30) * 10 = 800, while Val 8
						// gives 80 and 300.
						Settings.ShakeForce = Val*10;
						Settings.ShakeForceReal = (110 - Settings.ShakeForce)*10;
 						returnIntent.putExtra("Sel", 4);
						setResult(20,returnIntent);
						ShowMainSetting(); 
						return;
					}
					else if (Mode == 227) {
						Settings.SoundVol = Val;
						Mode = 127;
						ShowSoundList();
						return;
					}
					else if (Mode == 117) {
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
					else if (Mode == 118) {
						// -100 and -200 are row values that open the two approach sub-lists
						// instead of being stored as a step count.
						if (Val == -100) {
							Mode = 1181;
							SetApproachAlertList(1);
						}
						else if (Val == -200) {
							Mode = 1182;
							SetApproachAlertList(2);
						}
						else {
							Settings.ApproachSteps = Val;
							returnIntent.putExtra("Sel", 9);
							setResult(20,returnIntent);
							Mode = 30;
							ShowAnnounceList();
						}
						return;
					}
					else if (Mode == 37) {
						Settings.TimeToPointIndex = Val;
						Settings.TimeToPointChanged = true;
						Mode = 30;
						ShowAnnounceList();
						return;
					}
					else if (Mode == 1181 || Mode == 1182) {
						Settings.ApproachSteps = Val;
						returnIntent.putExtra("Sel", 9);
						setResult(20,returnIntent);
						Mode = 30;
						ShowAnnounceList();
						return;
					}
					else if (Mode == 119) {
						Settings.GpsInfo = Val;
						returnIntent.putExtra("Sel", 11);
						setResult(20,returnIntent);
						Mode = 30;
						ShowAnnounceList();
						return;
					}
					else if (Mode == 19)
					{
						// Return index value
						setResult(16,returnIntent);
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
						ShowActionsList();
						return;
					}
					else if (Mode == 122)
					{
						//Action
						Settings.GestureCommand.set(SelectedGesture, Val);
						Mode = 121;
						ShowGesturesList();
						return;
					}					
					else if (Mode == 123)
					{
						//Actions List for Media
						SelectedGesture = Val;
						ShowActionsList();
						Mode = 124;
						return;
					}
					else if (Mode == 124)
					{
						//Action
						Settings.MEDIACommand.set(SelectedGesture, Val);
						ShowMediaList();
						Mode = 123;
						return;
					}					
					else if (Mode == 125)
					{
						//Key List
						SelectedGesture = Val;
						ShowActionsList();
						Mode = 126;
						return;
					}
					else if (Mode == 126)
					{
						Settings.KeyCommand.set(SelectedGesture, Val);
						ShowKeyboardList();
						Mode = 125;
						return;
					}					
					else if (Mode == 127)
					{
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
								// Volume rows run 0..10, eleven entries, with the row value equal
								// to the volume.
								for (int i = 0; i < 11 ; i = i + 1) {
									String Msg = Integer.toString(i);
									AddCommandOpt(Msg, i, (Settings.SoundVol == i) ? 11 : 10);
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
					else if (Mode == 129)
					{
						switch (Val) {
							case 1:
								Settings.VibOnSite = !Settings.VibOnSite;
								// Enabling a vibration option plays it once as a preview;
								// disabling it is silent.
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
					else if (Mode == 14)
					{
						returnIntent.putExtra("Sel", Val);
						setResult(27,returnIntent);
					}
					else if (Mode == 18) {
					// Routing from the context menu stays in this activity, while showing on the
					// map returns to the caller.
					if (Val == 2) {
						ShowRouter(PointContextRef);
						return;
					} else if (Val == 3) {
						// Show on map
						Common.bGoogleMapIntent = false;
						// Both map variants return result code 9006 with the point in "Ref"; they
						// differ only in bGoogleMapIntent, which is false for Val 3 and true for
						// 9013.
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
					else if (Mode == 31) {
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
					else if (Mode == 16)
				{
					if (Val == 5)
					{
						// MapClass is rebuilt right after the toggle. When tiles are turned on
						// with no scope available, data set 5 is saved.
						Settings.MapTiles = !Settings.MapTiles;
						Settings.SetAppMapClass();
						CheckItem(position, Settings.MapTiles);
						if (Settings.MapTiles && Settings.GetAvailableScope() == 0)
							Settings.SaveDataSet(5);
						// The list is rebuilt and focus returns to row 5; touch-mode focus lets
						// the selection show after a tap.
						ShowMapOptions();
						SelectListView.setFocusableInTouchMode(true);
						SelectListView.setSelection(5);
						return;
					}
					else if (Val == 6)
					{
						ShowPointSearchDialog();
						return;
					}
					else
					{
					     returnIntent.putExtra("Sel", Val);
						setResult(28,returnIntent);						 		 
					}
				}
					else if (Mode == 32) {
				    returnIntent.putExtra("Sel", Val);
					setResult(32,returnIntent);						 		 
				}
				else if (Mode == 33) {
					if (Val == 4)
					{
						ResetCounters();
						return;
					}
				}
					else if (Mode == 43) {
					returnIntent.putExtra("Sel", Val);
					setResult(43,returnIntent);						 		 
					}
					else if (Mode == 132) 
					{
						returnIntent.putExtra("Sel", Val);
						setResult(132,returnIntent);						 		 
					}					
					// Branches that do not return end here. Each one sets its own result code
					// first, so a branch that sets none (Mode 4 with a nonzero PointAction, the
					// Mode 33 info rows, unmatched Mode 10 values) closes the activity without
					// setting a result.
					finish();					
			  }

			}); 


		// Create the list for the start mode
		Bundle bundle = getIntent().getExtras();		
		// With no extras, Mode stays 0 and drops to the last branch, which only calls SetAdapter.
		// So bundle is never dereferenced there when it is null.
		if (Mode == 16)
		{
			CurrenMapTileSetting = Settings.MapTiles;
			ShowMapOptions();
		}
		else if (Mode == 27)
		{
			ShowSortedPointList();
		}
		else if (Mode == 29) {   
			ShowDatabaseOptions();
		}
		else if (Mode == 38)
		{
			//Text to position in string list, CmdList - to translate visible string list position to selected menu item index
			if (bundle.containsKey("cmd"))
			{
				// cmd and ind are parallel arrays, and ind must be at least as long as cmd. Empty
				// strings are skipped, so a visible row number can be smaller than its array
				// index. The tapped row's ind value is returned via CmdList.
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
	    else if (Mode == 43)
	     {
	    	PointList.clear();
			CmdList.clear();
		    setTitle(getString(R.string.mode_point_watch));		   
		    // Only one of resume (1) or pause (2) is shown, chosen by the current paused state; 0
		    // switches tracking off.
		    if (XmlPullParsing.bTrackedPointPaused)
		      AddCommandOpt(getString(R.string.app_resume), 1, 20);
		    else
		      AddCommandOpt(getString(R.string.app_pause), 2, 20);
			AddCommandOpt(getString(R.string.app_set_off), 0, 20);
		    SetAdapterOpt();
	     }
		else if (Mode == 132)
		{
		    ClearAdapterOpt();	
		    setTitle(getString(R.string.donate));
				
			AddCommandOpt("Thank you for your support.", 1000, 40);
			AddCommandOpt("PayPal 10 Euro", 1, -1);
			AddCommandOpt("PayPal 20 Euro", 2, -1);
			AddCommandOpt("PayPal 30 Euro", 3, -1);
			AddCommandOpt("PayPal 40 Euro", 4, -1);
			AddCommandOpt("PayPal 50 Euro", 5, -1);
			AddCommandOpt("PayPal", 6, -1);
			SetAdapterOpt();
		}
		else if ((Mode == 1) || (Mode == 2) || (Mode == 4)) {
			 ShowPointList();
		}
		else if (Mode == 9) {
			ShowRouteOptions();
		}
		else if (Mode == 10) {
			ShowPointOptions();
		}
		else if (Mode == 11) {
			ShowMainSetting();
		}
		else if (Mode == 12) {
			ShowRouteModeOptions();
		}
		else if (Mode == 13) {
			ShowNearestModeOptions();
		}
		else if (Mode == 14) {
			ShowHelpOptions();
		}
		else if (Mode == 18) {
			ShowPointContextOptions();
		}
		else if (Mode == 19) {
			ShowMapLayerList();
		}
		else if (Mode == 22) {
			ShowShareOptions("");
		}
		else if (Mode == 23)
		{
			//Search for point by address
			ShowAddresses(bundle.getString("Address"));
		}
		else if (Mode == 31) {
			ShowRouteContextOptions();
		}
		else if (Mode == 33) {
			    //Total path length:
			    PointList.clear();
			    CmdList.clear();
			   
				setTitle(getString(R.string.selpoint_stats));

				// Recording details appear only while recording. All info rows share value 1, and
				// only value 4 (reset) has an action in the click handler.
				if (RouteRecord.Enabled)
				{
				  String Msg = getString(R.string.main_recorded)+" "+Integer.toString(RouteRecord.Point_Lat.size());
				  if (RouteRecord.Paused)
					  Msg += "\n"+getString(R.string.app_paused);
				  AddCommandOpt(Msg, 1, -1);
				}
				  String Msg = getString(R.string.main_routelen)+"\n"+RouteRecord.strPathLength;
				AddCommandOpt(Msg, 1, -1);
				Msg = getString(R.string.main_time)+"\n"+RouteRecord.strPathTime;
				AddCommandOpt(Msg, 1, -1);
				Msg = getString(R.string.main_avspeed)+"\n"+RouteRecord.strPathSpeed+" Километров в час";
				AddCommandOpt(Msg, 1, -1);
				AddCommandOpt(getString(R.string.app_resetcounters), 4, 20);
				SetAdapterOpt();
		}
		else
		{
			// Mode 3 reads "Sel" here rather than in the extras block above. PointIndex -1 or an
			// empty point set skips the point-specific entries.
			if (Mode == 3) {
				PointIndex = bundle.getInt("Sel");
				setTitle(getString(R.string.textinfo_title));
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
					// Any exception while reading the view names leaves views at 0, so the views
					// entry is simply left out.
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
						 
						// Same fallback as for the tracked point: a missing list or index means no
						// views entry.
						int views = 0;
						try {
						views = XmlPullParsing.arrayOfViewNames.get(PointIndex).size();
						} catch (Exception e) {
						}
						if (views > 0)
						   SetCmdItem(getString(R.string.selpoint_views), 8);
				    	}
				 
				 SetCmdItem(getString(R.string.selpoint_GPS), 9);
				 SetCmdItem(getString(R.string.main_menu_sms), 10);
				 //Peer in watch mode
				 if ((Settings.LoginName.length() > 0) && (Settings.WatchPeerName.length() > 0)) {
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
					// Only data containing "venue" offers the Foursquare entry, and the data is
					// kept in ClientRequestMessage for the next screen. The last match overwrites
					// earlier ones.
					if ((response.length() > 0) && (response.contains("venue"))) {
						SetCmdItem(getString(R.string.foursquare), 9010);	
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
				 
			    // The simulation entry only appears when the caller passes GPSBlock. A true value
			    // offers stop (15), false offers start (9001).
			    if (bundle.containsKey("GPSBlock"))
			    {
			    	if (bundle.getBoolean("GPSBlock"))
			    	  SetCmdItem(getString(R.string.app_simulation_stop), 15);
			    	else
			    	  SetCmdItem(getString(R.string.app_simulation), 9001);
			    }
			}
			else if (Mode == 5) {
				setTitle(getString(R.string.selpoint_navigate));
				SetCmdItem(getString(R.string.selpoint_nearest), 1);
				SetCmdItem(getString(R.string.selpoint_selpoint), 2);
				SetCmdItem(getString(R.string.selpoint_pointonroute), 3);				
			}
			else if (Mode == 6) {
				setTitle(getString(R.string.selpoint_route));
		   	    SetCmdItem(getString(R.string.selpoint_open), 1);
		   	    SetCmdItem(getString(R.string.selpoint_del), 2);
		   	    SetCmdItem(getString(R.string.selpoint_rename), 3);			
			}
			else if (Mode == 8) {
 			    setTitle(getString(R.string.app_compass_group));
	 			SetCmdItem(getString(R.string.main_menu_compass), 1);
				SetCmdItem(getString(R.string.compass_approach), 2);
				SetCmdItem(getString(R.string.main_lookaround), 3);										
			}
			else if (Mode == 20) {
				setTitle(bundle.getString("Title"));

				// Rows show the point title with its distance on a second line. ItemIndex maps
				// each row to the point's own index, not its position in NearestList.
				for (int i = 0; i < NearestList.GetSize(); i++) {
					String dist = Common.GetDistanceInfo(NearestList.GetDist(i), true, false);
					PointList.add(XmlPullParsing.Point_Titles.get(NearestList.GetIndex(i))+"\n"+dist);
					ItemIndex.add(XmlPullParsing.Point_Index.get(NearestList.GetIndex(i)));
				}
			}
			else if (Mode == 21) {
				setTitle(getString(R.string.track_select));
				Settings.WatchPeerFullName = "";
				Settings.WatchPeerName = "";
				Settings.PeerLat = 0;
				Settings.PeerLng = 0;

				// The full name is preferred and the short name is the fallback. ItemIndex is the
				// row number itself, which the Mode 21 click handler relies on.
				for (int i = 0; i < XmlPullParsing.Peer_Name.size(); i++) {
					String s = XmlPullParsing.Peer_FullName.get(i);
					if (s.length()==0)
						s = XmlPullParsing.Peer_Name.get(i);
					PointList.add(s);
					ItemIndex.add(i);
				}
			}
			else if (Mode == 32) {
				//Point location
		    	PointList.clear();
				CmdList.clear();

				if (bundle.containsKey("Title"))
					setTitle(bundle.getString("Title"));
				else
				    setTitle(getString(R.string.editpoint_location));
			    
			    String client = "";
			    if (bundle.containsKey("clientid"))
			    	client = bundle.getString("clientid");

			    SetCmdItem(getString(R.string.ptloc_fromAddress), 1);
				SetCmdItem(getString(R.string.ptloc_fromMap), 2);
				SetCmdItem(getString(R.string.ptloc_fromPos), 3);

				// The POI entry is left out when the caller is the POI request itself.
				if (!client.equals("poi"))	//Do not recall POI search from the POI request
					SetCmdItem(getString(R.string.ptloc_fromPOI), 4);

				SetCmdItem(getString(R.string.ptloc_fromRoute), 5);
				SetCmdItem(getString(R.string.ptloc_fromDatabase), 6);
				SetCmdItem(getString(R.string.ptloc_fromTiles), 8);
				SetCmdItem(getString(R.string.ptloc_fromLatLng), 7);
				SetCmdItem(getString(R.string.ptloc_fromFavs), 9);
				// The Foursquare entry is also left out when the caller is the POI request.
				if (!client.equals("poi"))
					SetCmdItem(getString(R.string.ptloc_fromFoursquare), 10);
			}
			// Every mode in this branch builds rows with SetCmdItem or the lists directly, and all
			// of them share this one adapter call.
			SetAdapter();
		}
	}
}
