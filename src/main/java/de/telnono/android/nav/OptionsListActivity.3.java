package de.telnono.android.nav;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.telsaza.dotwalker.R;
import java.util.ArrayList;

// Builds the option lists for announcements, contacts, database, engines, gestures, help,
// keyboard, login, settings, map layers, messages, nearest points, on-site info, peers
// and point context.
public class OptionsListActivity extends AppCompatActivity {
    /**
     * PointList holds the row texts. In list modes ItemIndex is filled in step with it, so row n
     * maps back to source index ItemIndex[n].
     */
    private final ArrayList<String> PointList = new ArrayList();
    private final ArrayList<Integer> ItemIndex = new ArrayList();
    private final ArrayList<Integer> CmdList = new ArrayList();
    private int Mode = 0;
    private int PointContextRef = 0;
    private int RecallMode = 0;
    private int SettingScope;
    private Resources AppRes;

    private void ShowMessages() {
        this.Mode = 24;
        FloatingActionButton fb = findViewById(R.id.opt_f2);
        fb.setImageResource(R.drawable.ic_baseline_add_24);
        fb.setContentDescription(getString(R.string.track_newmessage));
        fb.setVisibility(View.VISIBLE);
        // The add button starts a new message by first asking which contact it goes to.
        fb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                OptionsListActivity.this.GetContactList();
            }
        });

        this.PointList.clear();
        this.ItemIndex.clear();
        int Ix = 0;
        // Each row is passed its inbox index i, and Ix ends equal to the inbox size for the title
        // count.
        for (int i = 0; i < XmlPullParsing.Inbox.size(); i++) {
            SetCmdItem(XmlPullParsing.Inbox.get(i).message, i);
            Ix++;
        }
        setTitle(getString(R.string.track_message) + " (" + Integer.toString(Ix) + ")");
        SetAdapter();
    }

    private void ShowMessageReply(String ToPeer, String PeerName) {
        Intent intent = new Intent(this, NewRouteActivity.class);
        intent.putExtra("Mode", 9);
        intent.putExtra("to", ToPeer);
        intent.putExtra("name", PeerName);
        startActivityForResult(intent, 1);
    }

    private void ShowPeersList() {
        this.Mode = 21;
        this.PointList.clear();
        this.ItemIndex.clear();
        setTitle(getString(R.string.track_select));

        for (int i = 0; i < XmlPullParsing.Peer_Name.size(); i++) {
            String Name = XmlPullParsing.Peer_FullName.get(i);
            // A peer without a full name is listed under its short name.
            if (Name.length() == 0) {
                Name = XmlPullParsing.Peer_Name.get(i);
            }

            this.PointList.add(Name);
            this.ItemIndex.add(i);
        }
        // The delete entry is added only when a peer is being watched and at least one peer is
        // listed. Its index is larger than every peer index, so it cannot be taken for a peer.
        if (!(Settings.WatchPeerName.length() <= 0 || this.PointList.size() <= 0)) {
            this.PointList.add(getString(R.string.selpoint_del));
            this.ItemIndex.add(PointList.size());
        }
        SetAdapter();
    }

    private void ShowContactList() {
        this.Mode = 25;
        this.PointList.clear();
        this.ItemIndex.clear();
        setTitle(getString(R.string.track_messagefor));

        for (int i = 0; i < XmlPullParsing.Contacts.size(); i++) {
            String Name = XmlPullParsing.Contacts.get(i).name;
            // A contact without a name is listed by its email.
            if (Name.length() == 0) {
                Name = XmlPullParsing.Contacts.get(i).email;
            }

            this.PointList.add(Name);
            this.ItemIndex.add(i);
        }
        SetAdapter();
    }

    private void ShowOnSiteInfoList() {
        setTitle(getString(R.string.setting_onsiteinfo));
        ClearAdapterOpt();
        // The third argument is the checkbox state, taken from the matching boolean setting as 1
        // or 0.
        AddCommandOpt(getString(R.string.setting_onsite_name), 1, Settings.OnSiteName ? 1 : 0);
        AddCommandOpt(getString(R.string.setting_onsite_desc), 2, Settings.OnSiteDesc ? 1 : 0);
        AddCommandOpt(getString(R.string.setting_onsite_record), 3, Settings.OnSiteRec ? 1 : 0);
        AddCommandOpt(getString(R.string.atpoint_dir), 4, Settings.OnSiteTurn ? 1 : 0);
        AddCommandOpt(getString(R.string.main_layout_nextpoint), 5, Settings.OnSiteNextPoint ? 1 : 0);
        SetAdapterOpt();
    }

    private void ShowMapOptions() {
        // While tiles are downloading, no menu is built. The activity returns result 28 with Sel
        // 11 and closes, and the return keeps the rest from running on a finishing activity.
        if (Common.IsTilesDownload) {
            Intent intent = new Intent();
            intent.putExtra("Sel", 11);
            setResult(28, intent);
            finish();
            return;
        }
        String MapName = "";
        // This strips every "_map_tiles/" from the route name, so "_map_tiles/Prague" becomes
        // "Prague" in the title.
        if (MainActivity.RouteName.contains("_map_tiles")) {
            MapName = MainActivity.RouteName.replace("_map_tiles/", "");
        }
        setTitle(getString(R.string.title_activity_map) + " " + MapName);
        ClearAdapterOpt();
        this.AddCommandOpt(getString(R.string.app_open_street), 3, -1);
        if (Settings.MapTiles) {
            this.AddCommandOpt(getString(R.string.map_layer), 4, 30);
        }
        this.AddCommandOpt(getString(R.string.map_tiles), 5, Settings.MapTiles ? 1 : 0);
        if (Settings.MapTiles) {
            this.AddCommandOpt(getString(R.string.maptile_search_point), 6, -1);
            this.AddCommandOpt(getString(R.string.maptile_removecurrent), 7, -1);
            this.AddCommandOpt(getString(R.string.maptile_removeall), 8, -1);
            this.AddCommandOpt(getString(R.string.maptile_updatecurrent), 9, -1);
            this.AddCommandOpt(getString(R.string.maptile_updateall), 10, -1);
        }
        SetAdapterOpt();
    }

    private void ShowMapLayerList() {
        this.Mode = 19;
        setTitle(getString(R.string.map_layer));
        ClearAdapterOpt();
        // Each layer is ticked by a substring test on MapClass. Command id 6 is not used in this
        // list.
        AddCommandOpt(getString(R.string.map_layer_road), 0, Settings.MapClass.contains("road") ? 1 : 0);
        AddCommandOpt(getString(R.string.map_layer_path), 1, Settings.MapClass.contains("path") ? 1 : 0);
        AddCommandOpt(getString(R.string.map_layer_residence), 2, Settings.MapClass.contains("residence") ? 1 : 0);
        AddCommandOpt(getString(R.string.map_layer_intersection), 3, Settings.MapClass.contains("intersection") ? 1 : 0);
        AddCommandOpt(getString(R.string.map_layer_transport), 4, Settings.MapClass.contains("transport") ? 1 : 0);
        AddCommandOpt(getString(R.string.map_layer_else), 5, Settings.MapClass.contains("*") ? 1 : 0);
        AddCommandOpt(getString(R.string.map_layer_user), 7, Settings.MapClass.contains("user") ? 1 : 0);
        SetAdapterOpt();
    }

    private void ShowHelpOptions() {
        setTitle(getString(R.string.main_menu_help));
        this.SetCmdItem(getString(R.string.main_menu_help), 0);
        // Web help and the privacy policy are offered only with a network. The command ids stay
        // fixed whether or not they are shown.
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
        // Close and save-as apply only to an open database file. The rows are shown in a different
        // order than their ids.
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
        AddCommandOpt(getString(R.string.main_menu_address), 1, Settings.SayAddress ? 1 : 0);
        s = getString(R.string.setting_onsiteinfo) + ":\n";
        int col = 0;
        if (Settings.OnSiteName) {
            s += getString(R.string.setting_onsite_name);
            col++;
        }
        if (Settings.OnSiteDesc) {
            // col counts the items already written, so a comma goes before every item but the
            // first. The category item is last, so it does not bump col.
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
        AddCommandOpt(s, 2, 30);

        switch (Settings.SayPointRedirAt) {
            case 0:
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

        AddCommandOpt(s, 3, 30);
        AddCommandOpt(getString(R.string.setting_announce_redirect), 4, Settings.SayRedirectEvent ? 1 : 0);

        String sx;
        // ApproachSteps packs several modes into one int: 1000 and up is shown in whole kilometres
        // by integer division (2500 gives 2 km), 1 to 999 in metres, -1 walking, -2 transport, -11
        // to -19 a time interval, -20 speed. Anything else, zero included, reads as off.
        if (Settings.ApproachSteps > 0) {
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
                    if (Settings.ApproachSteps < -10 && Settings.ApproachSteps > -20) {
                        sx = GetTimeString(Settings.ApproachTimeInterval(Settings.ApproachSteps));
                    } else {
                        sx = Settings.ApproachSteps == -20 ? getString(R.string.main_speed) : getString(R.string.setting_off);
                    }
                }
            }
        }
        AddCommandOpt(getString(R.string.setting_approachalert) + ": " + sx, 10, 30);
        // A TimeToPointIndex of 0 means the time-to-target alert is off. Any other value is turned
        // into a time.
        if (Settings.TimeToPointIndex == 0) {
            AddCommandOpt(getString(R.string.approach_timetotarget) + ": " + getString(R.string.setting_off), 17, 30);
        } else {
            AddCommandOpt(getString(R.string.approach_timetotarget) + ": " + GetTimeString(Settings.TimeToTarget(Settings.TimeToPointIndex)), 17, 30);
        }
        AddCommandOpt(getString(R.string.setting_say_intersection), 16, Settings.SayIntersection ? 1 : 0);
        AddCommandOpt(getString(R.string.poi_category), 18, Settings.ShowCat ? 1 : 0);
        AddCommandOpt(getString(R.string.selpoint_GPS), 12, Settings.GpsInfo == 1 ? 1 : 0);
        SetAdapterOpt();
    }

    private void ShowKeyboardList() {
        setTitle(getString(R.string.setting_keyboard));
        ClearAdapterOpt();

        // Rows are the ten keys. KeyCommand maps each key to an index into CommandTitle, so both
        // lists must hold at least that many entries.
        for (int i = 0; i < 10; i++) {
            AddCommandOpt(Settings.KeyTitle.get(i) + ":\n" + Settings.CommandTitle.get(Settings.KeyCommand.get(i)), i, 30);
        }
        SetAdapterOpt();
    }

    private void ShowGesturesList() {
        setTitle(getString(R.string.Gestures));
        ClearAdapterOpt();

        // Rows are the twelve gestures, with the command title looked up through GestureCommand.
        for (int i = 0; i < 12; i++) {
            AddCommandOpt(Settings.GestureTitle.get(i) + ":\n" + Settings.CommandTitle.get(Settings.GestureCommand.get(i)), i, 30);
        }
        SetAdapterOpt();
    }

    private void ShowMediaList() {
        setTitle("Media");
        ClearAdapterOpt();

        // Rows are the nine media buttons, with the command title looked up through MEDIACommand.
        for (int i = 0; i < 9; i++) {
            AddCommandOpt(Settings.MEDIATitle.get(i) + ":\n" + Settings.CommandTitle.get(Settings.MEDIACommand.get(i)), i, 30);
        }
        SetAdapterOpt();
    }

    private void ShowLoginQuery() {
        // RecallMode is set before the login screen opens, so the result handler can tell this
        // request from others that use request code 1.
        this.RecallMode = 22;
        Intent intent = new Intent(this, NewRouteActivity.class);
        intent.putExtra("Mode", 6);
        intent.putExtra("LoginName", Settings.LoginName);
        intent.putExtra("LoginPassword", Settings.LoginPassword);
        startActivityForResult(intent, 1);
    }

    private void ShowMainSetting() {
        this.Mode = 11;
        setTitle(getString(R.string.main_menu_settings));
        SetMenuVisible(true);

        ClearAdapterOpt();
        // Header rows share id 1000 and style 40, so a handler cannot tell the two headers apart
        // by id.
        AddCommandOpt(GetSettingScopeString(this.SettingScope), 1000, 40);
        AddCommandOpt(getString(R.string.menu_announce), 1, 30);
        AddCommandOpt(getString(R.string.setting_sounds), 17, 30);
        AddCommandOpt(getString(R.string.Gestures), 13, 30);
        AddCommandOpt(getString(R.string.setting_vibrations), 18, 30);
        AddCommandOpt(getString(R.string.setting_keyboard), 15, 30);
        AddCommandOpt(getString(R.string.media_title), 14, 30);
        String s = getString(R.string.setting_atpoint) + ": " + AppRes.getQuantityString(R.plurals.dist_m, Settings.AtPoint, Settings.AtPoint);
        AddCommandOpt(s, 7, 30);
        AddCommandOpt(getString(R.string.setting_CompassWhilePaused), 11, Settings.CompassWhilePaused ? 1 : 0);
        AddCommandOpt(getString(R.string.compass_on_flat), 20, Settings.CompassOnFlat ? 1 : 0);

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
        AddCommandOpt(s, 5, 30);
        // ShakeForce is shown divided by ten with integer division, so 155 shows as 15.
        AddCommandOpt(getString(R.string.settings_layout_sensitivity) + ": " + Integer.toString(Settings.ShakeForce / 10), 6, 30);
        AddCommandOpt(getString(R.string.settings_layout_SMS), 8, 30);
        AddCommandOpt(getString(R.string.setting_lettersize) + ": " + Integer.toString(Settings.TextSizeIndex), 4, 30);

        AddCommandOpt(getString(R.string.setting_header_global), 1000, 40);
        AddCommandOpt(getString(R.string.setting_voicename), 19, 30);
        AddCommandOpt(getString(R.string.set_screen_active_lock), 21, Settings.ScreenActiveLock ? 1 : 0);
        AddCommandOpt(getString(R.string.Command_INF_VOICE_COMMAND), 22, 30);
        AddCommandOpt("Log", 100, Settings.LogOn ? 1 : 0);
        SetAdapterOpt();
    }

    private void ShowEngineList() {
        this.Mode = 40;
        setTitle(getString(R.string.setting_voicename));

        ClearAdapterOpt();
        int EngIx = 0;
        for (Settings.EngineItem value : Settings.EngineList) {

            // A row is marked 11 when its engine name equals the stored one and 10 otherwise, so
            // at most the matching rows show as selected.
            AddCommandOpt(value.Caption
                    , EngIx
                    , Settings.EngineName.equals(value.Name) ? 11 : 10);
            EngIx++;
        }
        // The system engine always comes last, with an index equal to the engine list size. It is
        // marked selected when no engine name is stored.
        AddCommandOpt(getString(R.string.setting_voicename_system)
                , EngIx
                , Settings.EngineName.length() == 0 ? 11 : 10);
        SetAdapterOpt();
    }

    private void ShowNearestModeOptions() {
        setTitle(getString(R.string.main_button_nearest));
        ClearAdapterOpt();
        // LookWedge 0 means all directions. The other rows compare against NearViewVal entries 1
        // to 3, and entry 0 is not used here.
        AddCommandOpt(getString(R.string.osm_amenity_all), 0, Settings.LookWedge == 0 ? 11 : 10);
        AddCommandOpt(getString(R.string.compassedit_view) + " " + Common.NearView[1], 1, Settings.LookWedge == Common.NearViewVal[1] ? 11 : 10);
        AddCommandOpt(getString(R.string.compassedit_view) + " " + Common.NearView[2], 2, Settings.LookWedge == Common.NearViewVal[2] ? 11 : 10);
        AddCommandOpt(getString(R.string.compassedit_view) + " " + Common.NearView[3], 3, Settings.LookWedge == Common.NearViewVal[3] ? 11 : 10);
        SetAdapterOpt();
    }

    private void ShowPoinListWithOptions(int aNearMode, boolean aNearIncCat) {
        Intent intent = new Intent(this, NearestListActivity.class);
        intent.putExtra("Sel", aNearMode);
        intent.putExtra("Context", aNearIncCat);
        startActivityForResult(intent, 0);
    }

    private void ShowFavs() {
        Intent intent = new Intent(this, FavPointsActivity.class);
        intent.putExtra("ShowContext", true);
        startActivityForResult(intent, 0);
    }

    private void ShowPointContextOptions() {
        // A PointContextRef of -1 means the menu acts on a list rather than one point. Then only
        // delete, copy and favourites are offered, and no point array is indexed.
        boolean PointListDeleteMode = (this.PointContextRef == -1);

        this.PointList.clear();
        this.CmdList.clear();
        setTitle(getIntent().getExtras().getString("Title"));
        if (!PointListDeleteMode) {
            SetCmdItem(getString(R.string.track_point), 16);

            SetCmdItem(getString(R.string.menu_current_address), 1);
            String Places = getString(R.string.app_google_places_nearest);
            // If the places resource is empty, the generic places label is used instead.
            if (Places.length() == 0) {
                Places = getString(R.string.app_places);
            }
            SetCmdItem(Places, 3);
            SetCmdItem(getString(R.string.router_title), 2);
            SetCmdItem(getString(R.string.router_title) + "(Maps)", 9012);

            SetCmdItem(getString(R.string.editpoint_title), 4);
            SetCmdItem(getString(R.string.editpoint_menu_delpoint), 5);
            // Outside delete mode, PointContextRef must be a valid index into Point_Desc,
            // Point_Record and Point_Media.
            if (XmlPullParsing.Point_Desc.get(PointContextRef).length() > 0) {
                SetCmdItem(getString(R.string.editpoint_description), 13);
            }
            if (XmlPullParsing.Point_Record.get(PointContextRef).length() > 0) {
                SetCmdItem(getString(R.string.selpoint_record), 10);
            }

            int Views = 0;
            // Any failure looking up the view names, such as no entry for this point, counts as
            // zero views and hides the entry.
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

        // Web and call entries need at least one loaded point and a non-negative reference before
        // the description is read.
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

        // Simulation and the venue entry are offered only for a single point. The venue entry
        // needs "venue" in the point's media field.
        if (!PointListDeleteMode) {
            SetCmdItem(getString(R.string.app_simulation), 9001);
            if (XmlPullParsing.Point_Media.get(PointContextRef).contains("venue")) {
                SetCmdItem(getString(R.string.foursquare), 9010);
            }
        }
        SetAdapter();
    }
}
