package de.telnono.android.nav;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.telsaza.dotwalker.R;
import java.util.ArrayList;

/**
 * One activity that shows many different lists. Each Show method clears and rebuilds the rows,
 * sets the title and attaches an adapter. PointList holds the row labels. CmdList (command codes)
 * or ItemIndex (source indexes) runs parallel to it, so the two lists must always grow together,
 * one entry per row.
 */
public class OptionsListActivity extends AppCompatActivity {

    private ListView       SelectListView;

    private final ArrayList<String>  PointList = new ArrayList<>();
    private final ArrayList<Integer> ItemIndex = new ArrayList<>();
    private final ArrayList<Integer> CmdList = new ArrayList<>();

    /**
     * 22001 is set only by ShowSuperPeersList; ShowPointList shows distances only when this is 2.
     */
    private int     Mode = 0;           // 22001 super peers list

    /**
     * Index of the point to scroll to. -1 means no preselection.
     */
    private int     PointIndex = -1;
    private String  SearchTitle = "", SearchDesc = "";
    /**
     * Row position in the rebuilt list that matches PointIndex. It keeps its previous value when
     * PointIndex does not match any row.
     */
    private int     FilterPointIndex = -1;
    private String  ListTitle = "";
    private int     PointContextRef = 0;
    private int     RecallMode = 0;

    /**
     * Starts the editor with the current position and the given point index, using request code 0.
     */
    private void ShowPointEdit(int PtIndex)
    {
        Intent intent = new Intent(OptionsListActivity.this, PointEditActivity.class);
        intent.putExtra("Point_Lat", Common.Lat);
        intent.putExtra("Point_Lng", Common.Lng);
        intent.putExtra("Point_Index", PtIndex);
        startActivityForResult(intent, 0);
    }

    private void ShowPointList()
    {
        setTitle(getString(R.string.selpoint_points) + " - " + XmlPullParsing.CurrentRoute);
        // A non-empty ListTitle replaces the default "points - route" title.
        if (ListTitle.length() > 0) setTitle(ListTitle);

        PointList.clear();
        ItemIndex.clear();

        // A latitude or longitude of exactly 0 counts as no position fix, so distances are added
        // only in mode 2 with a fix.
        boolean DispDist = ((Mode == 2) && (Common.Lat != 0) && (Common.Lng != 0));
        for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) {
            // Only points whose enabled state is above 1 get a row, so row positions differ from
            // point indexes.
            if (XmlPullParsing.GetEnabled(i) > 1) {
                String  itemtxt = XmlPullParsing.Point_Titles.get(i);
                if (DispDist) {
                    // Coordinates are narrowed to float before the distance is computed.
                    double  dist = Common.Distance(Common.Lat, Common.Lng, XmlPullParsing.Point_Lat.get(i).floatValue(), XmlPullParsing.Point_Lng.get(i).floatValue());
                    String dist_str = Common.GetDistanceInfo(dist, true, false);
                    itemtxt += "\n" + dist_str;
                }
                PointList.add(itemtxt);
                // The row stores the point's Point_Index value, not the loop index i.
                ItemIndex.add(XmlPullParsing.Point_Index.get(i));
                // PointIndex is matched against the loop index i, and the row position is
                // recorded. For example, with points 0 and 2 shown and PointIndex 2,
                // FilterPointIndex becomes 1.
                if (PointIndex == i) {
                    FilterPointIndex = ItemIndex.size() - 1;
                }
            }
        }
        SetAdapter();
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
        // The navigate-to-target item needs a non-zero own position and a non-zero target
        // position. It needs a current target as well.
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
        Intent intent = new Intent(OptionsListActivity.this, PointFilterActivity.class);
        intent.putExtra("Mode", 1);
        intent.putExtra("Dialog", getString(R.string.openroute_menu_search));
        intent.putExtra("Title", SearchTitle);
        intent.putExtra("Desc", SearchDesc);
        startActivityForResult(intent, 0);
    }

    private void ShowRegistration()
    {
        RecallMode = 22;
        Intent intent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
        intent.putExtra("Mode", 7);
        startActivityForResult(intent, 1);
    }

    private void ShowRequestForWatch()
    {
        RecallMode = 22;
        Intent intent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
        intent.putExtra("Mode", 8);
        startActivityForResult(intent, 1);
    }

    private void ShowRouteContextOptions()
    {
        PointList.clear();
        CmdList.clear();
        // The launching intent must carry extras with a "Title" entry.
        String point_title = getIntent().getExtras().getString("Title");
        setTitle(point_title);

        SetCmdItem(getString(R.string.editpoint_menu_address), 1);
        SetCmdItem(getString(R.string.router_title), 2);
        SetCmdItem(getString(R.string.app_google_places), 3);
        SetCmdItem(getString(R.string.route_SelectTarget),  4);
        // PointContextRef must be a valid index into Point_Desc, Point_Record and Point_Media.
        // Empty values hide the matching item.
        if (XmlPullParsing.Point_Desc.get(PointContextRef).length() > 0) SetCmdItem(getString(R.string.editpoint_description), 13);
        if (XmlPullParsing.Point_Record.get(PointContextRef).length() > 0) SetCmdItem(getString(R.string.selpoint_record), 10);
        int cnt = 0;
        // If the view-name list for this point cannot be read, cnt stays 0 and the views item is
        // hidden.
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

        AddCommandOpt(getString(R.string.route_itinerary), 5, -1);
        AddCommandOpt(getString(R.string.route_SelectTarget),  4, -1);

        // Recalculation and router-type items appear only with a route type set and a route
        // loaded.
        if ((Settings.RouteType > -1) && (XmlPullParsing.CurrentRoute.length() > 0)) {
            AddCommandOpt(getString(R.string.menu_route_recalc), 6, -1);
            // The third argument 1 or 0 mirrors the current value of the flag.
            AddCommandOpt(getString(R.string.route_autorecalc), 7, Settings.RouteRecalc ? 1 : 0);
            String RouterType = "";
            // Types 0 and 4 share the walking label. Any other value leaves the label empty.
            switch (Settings.RouteType)
            {
                case 0: RouterType = getString(R.string.router_walking); break;
                case 1: RouterType = getString(R.string.router_driving); break;
                case 2: RouterType = getString(R.string.router_transit); break;
                case 3: RouterType = getString(R.string.router_bicycling); break;
                case 4: RouterType = getString(R.string.router_walking); break;

            }
            AddCommandOpt(getString(R.string.navigroute_type) + "\n " + RouterType, 9, 30);
        }
        AddCommandOpt(getString(R.string.route_reverse),  10, -1);
        SetAdapterOpt();
    }

    private void ShowRouteModeRouterOptions()
    {
        setTitle(getString(R.string.navigroute_type));
        ClearAdapterOpt();

        // 11 marks the active type and 10 the others. Type 4 marks walking as active.
        AddCommandOpt(getString(R.string.router_walking), 0, ((Settings.RouteType == 0) || (Settings.RouteType == 4)) ? 11 : 10);
        AddCommandOpt(getString(R.string.router_driving), 1, (Settings.RouteType == 1) ? 11 : 10);
        AddCommandOpt(getString(R.string.router_transit), 2, (Settings.RouteType == 2) ? 11 : 10);
        AddCommandOpt(getString(R.string.router_bicycling),  3, (Settings.RouteType == 3) ? 11 : 10);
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

        // These two entries are added directly. They must still be appended in pairs so labels and
        // codes stay aligned.
        PointList.add(getString(R.string.router_title));
        CmdList.add(92);

        PointList.add(getString(R.string.openroute_menu_web));
        CmdList.add(93);

        SetCmdItem(getString(R.string.openroute_record),  6);
        // A data path containing "_map_tiles" hides the close-route item. The save-as-database
        // item below still appears for such a path.
        boolean IsPtSrtm = XmlPullParsing.GetDataPath().contains("_map_tiles");

        if ((XmlPullParsing.DataFile.length() > 0) && (!XmlPullParsing.IsDatabase) && (!IsPtSrtm))
        {
            SetCmdItem(getString(R.string.app_closeroute),  8);
        }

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
        // Recording settings are offered only while recording is off.
        if (!RouteRecord.Enabled) {
            AddCommandOpt(getString(R.string.route_record_address),  5, Settings.RecordAddAddress ? 1 : 0);
            AddCommandOpt(getString(R.string.route_rec_angle) + ": " + Integer.toString(Settings.RouteRecAngle),  7, 30);
            // An empty name is replaced by a free name before display. This changes
            // RouteRecord.RouteName itself, not just the label.
            if (RouteRecord.RouteName.equals(""))
            {
                RouteRecord.RouteName = Common.GetFreeName();
            }
            AddCommandOpt(getString(R.string.newroute_hintname) + ":\n " + RouteRecord.RouteName,  12, -1);
        }
        if (RouteRecord.Enabled) {
            AddCommandOpt(getString(R.string.app_set_off), 6, 20);
            if (RouteRecord.Paused) AddCommandOpt(getString(R.string.app_resume), 11, 20);
            else AddCommandOpt(getString(R.string.app_pause), 10, 20);
            AddCommandOpt(getString(R.string.editpoint_newpoint), 13, 20);
            AddCommandOpt(getString(R.string.newpoint_with_audio), 14, 20);
        } else {
            AddCommandOpt(getString(R.string.app_set_on),  6, 20);
        }
        SetAdapterOpt();
    }

    private void ShowRouteRecordOptions_Angle()
    {
        CmdList.clear();
        PointList.clear();
        setTitle(getString(R.string.route_rec_angle));
        // Each command code equals the angle shown, so the chosen code can be used directly as the
        // value.
        SetCmdItem("20",  20);
        SetCmdItem("30",  30);
        SetCmdItem("45",  45);
        SetCmdItem("60",  60);
        SetCmdItem("90",  90);
        SetAdapter();
    }

    /**
     * index refers to the XmlPullParsing point arrays. Nothing starts without a network
     * connection.
     */
    private void ShowRouter(int index)
    {
        if (!Common.isNetworkAvailable()) {
            Common.toastMessage(getString(R.string.app_connectionerr));
            return;
        }
        // RecallMode is set before the launch, so it is already set when the result for request
        // code 1 returns.
        RecallMode = 10;
        Intent intent = new Intent(OptionsListActivity.this, RouterActivity.class);
        intent.putExtra("lat", Common.Lat);
        intent.putExtra("lng", Common.Lng);
        intent.putExtra("point", XmlPullParsing.Point_Titles.get(index));
        // The destination is narrowed to float and widened back, so it carries only float
        // precision.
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
        RecallMode = 10;
        Intent intent = new Intent(OptionsListActivity.this, RouterActivity.class);
        intent.putExtra("lat", Common.Lat);
        intent.putExtra("lng", Common.Lng);
        // Without a current target only a message is shown. The router mode is fixed at 0 here,
        // unlike ShowRouter, which uses Settings.RouteType.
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
        RecallMode = 22;
        Intent intent = new Intent(OptionsListActivity.this, RouterActivity.class);
        intent.putExtra("lat", Common.Lat);
        intent.putExtra("lng", Common.Lng);
        intent.putExtra("lat_dest", Settings.PeerLat);
        intent.putExtra("lng_dest", Settings.PeerLng);
        // The full peer name is preferred, with the short name as fallback.
        if (Settings.WatchPeerFullName.length() > 0) intent.putExtra("point", Settings.WatchPeerFullName);
        else intent.putExtra("point", Settings.WatchPeerName);
        intent.putExtra("address", "");
        intent.putExtra("mode", 0);
        intent.putExtra("autorun", false);
        startActivityForResult(intent, 1);
    }


    private void ShowSaveRecordDialog()
    {
        Intent intent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
        intent.putExtra("name", RouteRecord.RouteName);
        startActivityForResult(intent, 0);
    }

    private void ShowShareOptions(String PeerStatus)
    {
        ClearAdapterOpt();

        setTitle(getString(R.string.tracking));
        // Both floating buttons are hidden in this view. ShowSuperPeersList makes them visible
        // again, so each view must set their visibility itself.
        FloatingActionButton f = findViewById(R.id.opt_f1);
        f.setImageResource(R.drawable.ic_baseline_person_remove_24);
        f.setContentDescription(getString(R.string.peers_remove));
        f.setVisibility(View.INVISIBLE);
        FloatingActionButton f2 = findViewById(R.id.opt_f2);
        f2.setVisibility(View.INVISIBLE);

        // A non-empty login name decides between the account menu and the sign-in and registration
        // items.
        if (Settings.LoginName.length() > 0) {
            setTitle(getString(R.string.tracking) + " " + Settings.TrackAccountName);
            if (Settings.WatchPeerName.length() > 0)
            {
                String PeerTxt = Settings.WatchPeerFullName;
                if (PeerTxt.length() == 0) PeerTxt = Settings.WatchPeerName;
                // An empty status adds no second line.
                if (PeerStatus.length() > 0)
                {
                    PeerTxt = PeerTxt + "\n" + PeerStatus;
                }

                AddCommandOpt(PeerTxt, 1, -1);
            }
            AddCommandOpt(getString(R.string.track_select), 2, -1);
            AddCommandOpt(getString(R.string.track_announce), 3, Settings.WatchPeer ? 1 : 0);
            // Navigation to the peer needs non-zero coordinates on both sides.
            if ((Common.Lat != 0) && (Common.Lng != 0) && (Settings.PeerLat != 0) && (Settings.PeerLng != 0)) {
                AddCommandOpt(getString(R.string.selpoint_navigate), 9, -1);
            }
            AddCommandOpt(getString(R.string.track_sendloc), 4, Settings.ShareLocation ? 1 : 0);
            AddCommandOpt(getString(R.string.track_message), 10, -1);
            AddCommandOpt(getString(R.string.superpeers), 12, -1);
            AddCommandOpt(getString(R.string.track_signout), 14, 20);
            AddCommandOpt(getString(R.string.account_remove), 13, 20);
        } else {
            AddCommandOpt(getString(R.string.track_signin), 5, 20);
            AddCommandOpt(getString(R.string.login_registration), 6, 20);
        }
        SetAdapterOpt();
    }

    private void ShowSmsQuery()
    {
        Intent intent = new Intent(OptionsListActivity.this, NewRouteActivity.class);
        intent.putExtra("Mode", 4);
        intent.putExtra("File", Settings.SMS);
        startActivityForResult(intent, 1);
    }

    private void ShowSortedPointList() {
        setTitle(getString(R.string.selpoint_points));
        PointList.clear();
        ItemIndex.clear();
        // ItemIndex stores the point index from POI_Points. The label shows the title and the
        // precomputed distance.
        for (int i = 0; i < XmlPullParsing.POI_Points.size(); i++) {
            int idx = XmlPullParsing.POI_Points.get(i).Index;
            String dist_str = Common.GetDistanceInfo(XmlPullParsing.POI_Points.get(i).Distance, true, false);
            PointList.add(XmlPullParsing.Point_Titles.get(idx) + " " + dist_str);
            ItemIndex.add(idx);
            // PointIndex is compared with the position in POI_Points, not with the point index.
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
        AddCommandOpt(getString(R.string.setting_redirection),  1, Settings.SndRedirect ? 1 : 0);
        AddCommandOpt(getString(R.string.setting_atpoint),  2, Settings.SndOnSite ? 1 : 0);
        AddCommandOpt(getString(R.string.compass_approach),  3, Settings.SndApproach ? 1 : 0);
        AddCommandOpt(getString(R.string.setting_timetotarget),  6, Settings.SndTimeToPoint ? 1 : 0);
        AddCommandOpt(getString(R.string.GPS),  4, Settings.SndGps ? 1 : 0);
        AddCommandOpt(getString(R.string.setting_volume) + ": " + Integer.toString(Settings.SoundVol),  5, 30);
        AddCommandOpt(getString(R.string.setting_sounds) + " " + getString(R.string.surround_sound),  7, Settings.Sound3d ? 1 : 0);
        SetAdapterOpt();
    }

    private void ShowSuperPeersList()
    {
        // The mode is set before the list is built. The button listeners set below replace any
        // earlier ones.
        Mode = 22001;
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
            // A peer without a name is listed by email.
            if (PeerName.length() == 0) PeerName = XmlPullParsing.SuperPeers.get(i).email;
            PointList.add(PeerName);
            // Rows map to positions in SuperPeers, not to point indexes.
            ItemIndex.add(i);
        }
        SetAdapter();
    }



    private void ShowTextSizeList()
    {
        ClearAdapterOpt();
        setTitle(getString(R.string.setting_lettersize));
        // Sizes 1 to 6. The command code equals the size, and 11 marks the current one.
        for (int i = 1; i < 7; i++) AddCommandOpt(Integer.toString(i), i, (Settings.TextSizeIndex == i) ? 11 : 10);
        SetAdapterOpt();
    }

}
