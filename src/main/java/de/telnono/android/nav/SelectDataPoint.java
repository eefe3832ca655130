/*
 * Lets the user pick a data set and then one or more of its points. It opens on a list of the
 * subfolders of the database, route or map-tile folder, chosen by the DataTypeIndex extra. A tap
 * on a folder asks DataService for "selpt" and waits for its reply, which refills the list from
 * XmlPullParsing.Sel_Points with an optional title/description filter and distance/heading text.
 * ItemList holds the row texts and ItemIndex maps each row to its point index. ItemSelected holds
 * one flag per point and must be rebuilt to the size of Sel_Points before FillPoints reads it. The
 * choice is written back through SetSelected, and the activity finishes with result 71, running
 * "importsel" first for an import request.
 */
package de.telnono.android.nav;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SelectDataPoint extends AppCompatActivity {
// ******************************************************************************************************

    private int DataTypeIndex;

    private ListView SelectListView;
    private ArrayList<String> ItemList = new ArrayList<String>();
    /**
     * Row-to-point map: row r shows Sel_Points.get(ItemIndex.get(r)), because the filter can hide
     * points; in menu mode it holds a command id instead.
     */
    private ArrayList<Integer> ItemIndex = new ArrayList<Integer>();
    /**
     * Indexed by point, not by row, so ticks survive a change of filter.
     */
    private ArrayList<Boolean> ItemSelected = new ArrayList<Boolean>();

    /**
     * Decides what a tap means and what the back key does; it is set by ShowData, FillPoints,
     * LoadPoints and ShowContextMenu.
     */
    private int ListMode = 1;
    private final int LIST_MODE_DATA = 1;
    private final int LIST_MODE_POINTS = 2;
    private final int LIST_MODE_MENU = 3;

    /**
     * Matched with contains against lowercased folder names, so only lowercase text can match;
     * when empty, every folder is listed.
     */
    private String SearchTitle = "";
    private String DataName = "";
    /**
     * Both kept lowercase; when both are set a point must match both.
     */
    private String PtSearchTitle = "";
    private String PtSearchDesc = "";
    private String DialogTitle = "";

    /**
     * Null until onCreateOptionsMenu runs; ShowData and LoadPoints check for that.
     */
    private Menu menu = null;
    private boolean SelectionMode = false;
    /**
     * FillPoints counts ticks among listed rows only, while a tap recounts every flag in
     * ItemSelected.
     */
    private int SelCount = 0;
    private int PointCount = 0;

    /**
     * True for the "importpoints" request: it shows the selection items in the menu and makes
     * CopySelectionToData send "importsel" before finishing.
     */
    private boolean ImportAction = false;
    private boolean PointLocStatic = false;
// ******************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_point);

        ((FloatingActionButton) findViewById(R.id.opt_f1)).setVisibility(View.INVISIBLE);
        ((FloatingActionButton) findViewById(R.id.opt_f2)).setVisibility(View.INVISIBLE);

        // With no extras, DataTypeIndex stays 0 and neither request flag is set.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            DataTypeIndex = extras.getInt("DataTypeIndex");
            if (extras.containsKey("ClientRequest")) {
                ImportAction = extras.getString("ClientRequest").contentEquals("importpoints");
                PointLocStatic = extras.getString("ClientRequest").contentEquals("ptloc");
            }
        }

        Log.e("DW", "SelectDataPoint.onCreate " + ImportAction);

        SelectListView = (ListView) findViewById(R.id.SelectListView);
        SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                switch (ListMode) {
                    case LIST_MODE_DATA:
                        // In data mode the rows are the folder names themselves, so the row text
                        // names the folder to load.
                        DataName = ItemList.get(position);
                        LoadPoints(DataName);
                        break;

                    case LIST_MODE_POINTS:
                        if (SelectionMode) {
                            // The position is a list row; ItemIndex turns it into a point index.
                            // For example, if the filter hides point 0, row 0 refers to point 1.
                            boolean old_val = ItemSelected.get(ItemIndex.get(position));
                            ItemSelected.set(ItemIndex.get(position), !old_val);

                            // Updates the visible checkbox in place rather than rebuilding the
                            // adapter, so the scroll position is kept.
                            CheckItem(position, !old_val);

                            SelCount = 0;
                            for (boolean s : ItemSelected) if (s == true) SelCount++;

                            UpdateTitle();
                        } else {
                            // Between LoadPoints and the "selpt" reply, ItemIndex is empty, so a
                            // tap on a leftover folder row fails this check and does nothing.
                            if (position < ItemIndex.size()) {
                                Log.e("DW", "Single Select: " + Integer.toString(ItemIndex.get(position)));
                                // A single tap without selection mode ticks just that point and
                                // returns (or imports) at once.
                                ItemSelected.set(ItemIndex.get(position), true);
                                CopySelectionToData();
                            }
                        }
                        break;

                    case LIST_MODE_MENU:
                        // The menu list has one row, "import selected"; it imports only when
                        // something is ticked, otherwise it goes back to the points list.
                        if (SelectionMode && SelCount > 0) CopySelectionToData(); else FillPoints();
                        break;
                }
            }
        });
        SelectListView.setLongClickable(true);
        SelectListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
            {
                Common.VibrateContext();

                // Returning true consumes the long press, so no item click follows it.
                ShowContextMenu();
                return true;
            }
        });

        // The activity always starts at the folder list.
        ShowData();
    }

    // ********************************************************************************************************************
    // ********************************************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;

        // The items are added with ids 0 to 3 in order, so getItem(i) and item id i refer to the
        // same entry; the rest of the class relies on this.
        menu.add(0, 0, 0, getString(R.string.openroute_menu_search));
        menu.add(0, 1, 0, getString(R.string.app_selection));
        menu.getItem(1).setCheckable(true);
        menu.getItem(1).setChecked(SelectionMode);
        menu.add(0, 2, 0, getString(R.string.app_selectall));
        // Selection and select-all are offered only for an import request.
        if (! ImportAction) {
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(false);
        }

        menu.add(0, 3, 0, getString(R.string.pt_import_selected));
        menu.getItem(3).setVisible(false);

        // In the folder list the filter is shown but disabled; LoadPoints enables it again.
        if (ListMode == LIST_MODE_DATA) {
            menu.getItem(0).setEnabled(false);
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(false);
        }

        // Called last, so anything it adds comes after positions 0 to 3.
        Settings.PrepareMenu(menu);

        return true;
    }
    // ********************************************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // ******************************************************************************************************
            case 0: // filter
                // The filter acts only on the points list; in the other modes the item does
                // nothing.
                if (ListMode == LIST_MODE_POINTS) ShowPointSearchDialog();
                break;
            // ******************************************************************************************************
            case 1: // selection
                SelectionMode = !SelectionMode;
                item.setChecked(SelectionMode);
                // The filter is hidden while selecting.
                menu.getItem(0).setVisible(!SelectionMode);
                if (!SelectionMode)
                {
                    // Leaving selection clears every tick; this loop assumes ItemSelected has one
                    // entry per point, as the "selpt" reply guarantees.
                    for (int p = 0; p < XmlPullParsing.Sel_Points.size(); p++)
                        ItemSelected.set(p, false);
                }

                // Rebuilding switches the adapter between the checkable and the plain one.
                FillPoints();
                menu.getItem(3).setVisible(SelectionMode);
                break;
            // ******************************************************************************************************
            case 2: // select all
                if (! SelectionMode)
                {
                    SelectionMode = true;
                    menu.findItem(1).setChecked(SelectionMode);
                    menu.getItem(0).setVisible(!SelectionMode);
                }

                for (int p = 0; p < XmlPullParsing.Sel_Points.size(); p++)
                    ItemSelected.set(p, true);

                FillPoints();

                // SelCount has just been recounted by FillPoints, so the import item shows only
                // when some listed point is ticked.
                menu.getItem(3).setVisible(SelectionMode && SelCount > 0);
                break;
            // ******************************************************************************************************
            case 3: // import selected
                if (SelectionMode && SelCount > 0) {
                    CopySelectionToData();
                }
                break;
        }
        // Returns false for every item, so the event is never reported as consumed.
        return false;
    }
// ******************************************************************************************************
    protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
        @Override
        public void onSuccess(String result) {
            if (result.contains("selpt")) {
                // Rebuilt with one false flag per loaded point before FillPoints, which reads
                // ItemSelected.get(p) for each point.
                ItemSelected.clear();
                for (XmlPullParsing.PointEntry p : XmlPullParsing.Sel_Points)
                    ItemSelected.add(false);
                FillPoints();
            }

            if (result.contains("importsel")) {
                Intent myIntent = new Intent();
                setResult(71, myIntent);
                finish();
            }
        }

        @Override
        public void onFailure(String error) {
        }
    };

    // ******************************************************************************************************

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes up one level: from the points list to the folder list, and from the
        // menu row to the points list; in the folder list the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ListMode == LIST_MODE_POINTS) {
                ShowData();
                return true;
            }

            if (ListMode == LIST_MODE_MENU) {
                // Restores the three items that ShowContextMenu hid.
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(true);
                menu.getItem(2).setVisible(true);
                FillPoints();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ******************************************************************************************************

    private void ShowContextMenu() {
        // Replaces the list with one command row; its ItemIndex entry 1 is a command id, not a
        // point.
        ListMode = LIST_MODE_MENU;
        menu.getItem(0).setVisible(false);  // filter
        menu.getItem(1).setVisible(false);  // selection
        menu.getItem(2).setVisible(false);  // select all

        ItemList.clear();
        ItemIndex.clear();

        ItemList.add(getString(R.string.pt_import_selected));
        ItemIndex.add(1);

        SetAdapter();
    }
    // ******************************************************************************************************

    private void UpdateTitle() {
        // For example, DialogTitle "Trips", PointCount 12 and SelCount 3 give "Trips(12), " + the
        // filter label + " 3".
        if (SelectionMode && (SelCount > 0))
            setTitle(DialogTitle + "(" + Integer.toString(PointCount) + "), " + getString(R.string.title_activity_point_filter) + " " + Integer.toString(SelCount));
        else
            setTitle(DialogTitle + "(" + Integer.toString(PointCount) + ")");
    }

    // ******************************************************************************************************
    private void ShowData() {
        ListMode = LIST_MODE_DATA;
        String FileFolder = "/DotWalker";

        // Returning to the folder list always ends selection mode.
        SelectionMode = false;
        if (menu != null) {
            menu.getItem(1).setChecked(SelectionMode);
            menu.getItem(0).setVisible(false);  // filter
            menu.getItem(1).setVisible(false);  // selection
            menu.getItem(2).setVisible(false);  // select all
        }

        // 1 = database, 2 = routes and 3 = map tiles, each in its own subfolder.
        switch (DataTypeIndex) {
            case 1: {   // *************
                setTitle(getString(R.string.main_menu_database));
                FileFolder = "/DotWalker" + "/_database";
                break;
            }
            case 2: {   // *************
                setTitle(getString(R.string.main_menu_route));
                FileFolder = "/DotWalker" + "/_route";
                break;
            }
            case 3: {   // *************
                setTitle(getString(R.string.map_tiles));
                FileFolder = "/DotWalker" + "/_map_tiles";
                break;
            }
        }
        // Shared through XmlPullParsing together with SelPointName, which LoadPoints sets.
        XmlPullParsing.SelDataFolder = FileFolder;
        // Rebuilds the options menu, so onCreateOptionsMenu applies the folder-list rules again.
        ActivityCompat.invalidateOptionsMenu(this);

        try {
            File f = new File(Common.getDwData() + FileFolder + "/");
            // Creates only the last folder level if it is missing; the result is ignored.
            f.mkdir();
        } catch (Exception ex) {
            Log.e("FillList", "ERROR");
        }

        ItemList.clear();
        ItemIndex.clear();
        // listFiles returns null when the folder can't be read, which leaves the list empty.
        File dirsLst[] = new File(Common.getDwData() + FileFolder).listFiles();

        if (dirsLst != null) {
            for (File fi : dirsLst) {
                // Only subdirectories are listed; plain files in the folder are skipped.
                if (fi.isDirectory()) {
                    String FileName = fi.getName();
                    // In the route folder, names starting with "_" are not listed as routes.
                    if (FileName.startsWith("_") && (DataTypeIndex == 2)) continue;

                    if (SearchTitle.length() > 0) {
                        if (FileName.toLowerCase().contains(SearchTitle))
                            ItemList.add(FileName);
                    } else {
                        ItemList.add(FileName);
                    }
                }
            }
        }
        // ItemIndex stays empty in this mode; a tap reads the folder name straight from ItemList.
        Collections.sort(ItemList, String.CASE_INSENSITIVE_ORDER);
        SetAdapter();
    }
    // ******************************************************************************************************
    private void FillPoints() {
        ListMode = LIST_MODE_POINTS;
        ItemList.clear();
        ItemIndex.clear();
        SelCount = 0;
        PointCount = 0;

        // A coordinate of exactly 0 in either axis is treated as having no current position, so no
        // distance is shown.
        boolean useDistance = (Common.Lat != 0) && (Common.Lng != 0);
        boolean searchFlt = (PtSearchTitle.length() > 0) || (PtSearchDesc.length() > 0);
        boolean RowOk = false;
        String DistRow = "";

        for (int p = 0; p < XmlPullParsing.Sel_Points.size(); p++) {
            String sItem = XmlPullParsing.Sel_Points.get(p).Title;
            RowOk = true;
            if (searchFlt) {
                String sItemLower = sItem.toLowerCase();
                String sItemDesc = XmlPullParsing.Sel_Points.get(p).Description.toLowerCase();

                if ((PtSearchTitle.length() > 0) && (PtSearchDesc.length() > 0)) {
                    // With both filters set, a point must contain the title text and the
                    // description text.
                    if (!((sItemLower.contains(PtSearchTitle)) && (sItemDesc.contains(PtSearchDesc)))) RowOk = false;
                }
                else
                if ((PtSearchTitle.length() > 0) && (PtSearchDesc.length() == 0)) {
                    if (!(sItemLower.contains(PtSearchTitle))) RowOk = false;
                }
                else
                if ((PtSearchTitle.length() == 0) && (PtSearchDesc.length() > 0)) {
                    if (!(sItemDesc.contains(PtSearchDesc))) RowOk = false;
                }
            }

            if (RowOk) {
                DistRow = "";
                if (useDistance) {
                    double dist = Common.Distance(XmlPullParsing.Sel_Points.get(p).Lat, XmlPullParsing.Sel_Points.get(p).Lng, Common.Lat, Common.Lng);
                    String DistInfo = Common.GetDistanceInfo(dist, true, false);
                    DistRow = ",\n" + DistInfo;
                    int head = Common.GetHeading(XmlPullParsing.Sel_Points.get(p).Lat, XmlPullParsing.Sel_Points.get(p).Lng);
                    // A heading of 0 adds no direction text.
                    if (head != 0) DistRow += ", " + Common.GetHeadingString(head);
                }

                // The row becomes the title, then on a new line the distance text and, when
                // available, the heading.
                sItem = sItem + DistRow;

                ItemList.add(sItem);
                // Each listed row maps to its point here, which is what the click handler and the
                // checkable adapter read.
                ItemIndex.add(p);
                PointCount++;

                // Only listed points get their SetSelected flag updated; points hidden by the
                // filter keep whatever flag they had.
                if (ItemSelected.get(p)) {
                    XmlPullParsing.Sel_Points.get(p).SetSelected(true);
                    SelCount++;
                } else
                    XmlPullParsing.Sel_Points.get(p).SetSelected(false);
            }
        }

        if (SelectionMode) {
            // The checkable adapter reads its ticks by row, so each row reads ItemSelected
            // through ItemIndex.
            ListArrayCheckable adapter1 = new ListArrayCheckable(this, ItemList, new ArrayList<Boolean>() {
                @Override public Boolean get(int row) { return ItemSelected.get(ItemIndex.get(row)); } });
            SelectListView.setAdapter(adapter1);
        } else {
            ListArrayAdapter adapter2 = new ListArrayAdapter(this, ItemList);
            SelectListView.setAdapter(adapter2);
        }

        UpdateTitle();
    }

    // ******************************************************************************************************

    private void ShowPointSearchDialog() {
        Intent myIntent = new Intent(SelectDataPoint.this, PointFilterActivity.class);
        // The current filters are passed in so the dialog opens with them filled in; its answer
        // arrives in onActivityResult.
        myIntent.putExtra("Mode", 1);       // 1-pt filter
        myIntent.putExtra("Dialog", getString(R.string.openroute_menu_search)); // dialog title
        myIntent.putExtra("Title", PtSearchTitle);
        myIntent.putExtra("Desc", PtSearchDesc);
        startActivityForResult(myIntent, 0);
    }

    // react on return from dialog (point search)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 13 with a "filter" extra changes the filters; "filterdesc" is read
        // without a check.
        if (resultCode == 13) {
            if (data.hasExtra("filter")) {
                // Lowercased to match the lowercased title and description in FillPoints.
                PtSearchTitle = data.getExtras().getString("filter").toLowerCase();
                PtSearchDesc = data.getExtras().getString("filterdesc").toLowerCase();
                FillPoints();
            }
        }
    }
    // ******************************************************************************************************

    private void SetAdapter() {
        // A plain, non-checkable list; used for folder names and the menu row.
        ListArrayAdapter adapter = new ListArrayAdapter(this, ItemList);
        SelectListView.setAdapter(adapter);
    }

    /**
     * Appends a row and its ItemIndex entry together, keeping the two lists in step.
     */
    private void SetCmdItem(String sTitle, int iIndex) {
        ItemList.add(sTitle);
        ItemIndex.add(iIndex);
    }

    private void LoadPoints(String PointFolder) {
        setTitle(PointFolder);
        if (menu != null) {
            menu.getItem(0).setVisible(true);  // filter
            // Enabled here because onCreateOptionsMenu disables the filter in the folder list.
            menu.getItem(0).setEnabled(true);  // filter
            menu.getItem(1).setVisible(true);  // selection
            menu.getItem(2).setVisible(true);  // select all
        }

        DialogTitle = PointFolder;
        ListMode = LIST_MODE_POINTS;
        // Set before the "selpt" command runs; the list stays unchanged until its reply reaches
        // onResponseListener.
        XmlPullParsing.SelPointName = PointFolder;

        // Runs in the background; the reply arrives at onResponseListener.
        DataService CLCommand = new DataService("selpt", onResponseListener);
        CLCommand.execute();
    }
    // ******************************************************************************************************

    private void CheckItem(int index, boolean status) {
        int visibleIndex = SelectListView.getFirstVisiblePosition();
        // getChildAt counts only the visible rows, so the first visible position is subtracted:
        // with the first visible row 5, row 7 is child 2.
        View item = SelectListView.getChildAt(index - visibleIndex);

        CheckBox cb = (CheckBox) item.findViewById(R.id.CheckBox01);
        cb.setChecked(status);
    }
    // ***********************************************************************

    private void CopySelectionToData() {
        // Copies every flag, including those of points hidden by the filter, onto Sel_Points.
        for (int p = 0; p < XmlPullParsing.Sel_Points.size(); p++) {
            XmlPullParsing.Sel_Points.get(p).SetSelected(ItemSelected.get(p));
        }
        // An import adds the selected points to the open data first; its reply returns 71.
        if (ImportAction) {
            new DataService("importsel", onResponseListener).execute();
            return;
        }

        // The result carries no extras; the choice travels through the SetSelected flags on
        // Sel_Points.
        Intent myIntent = new Intent();
        setResult(71, myIntent);
        finish();
    }
// ******************************************************************************************************

}
// **********************************************************************
