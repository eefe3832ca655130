/*
 * Shows the subfolders of a data directory as a pickable list and returns the chosen one to the
 * caller. onCreate reads the caller's extras, prefixes the folder with "/DotWalker" and calls
 * FillList, which rebuilds DataList and the adapter. The search menu item opens a filter screen
 * whose result sets SearchTitle and runs FillList again. Tapping a row finishes with result code 3
 * and the folder path and name.
 */
package de.telnono.android.nav;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

//Show the dialog to select data/route
public class DataListActivity extends AppCompatActivity {

    /**
     * Sorted folder names; the adapter is built from this same list, so a clicked position indexes
     * it directly.
     */
    private ArrayList<String> DataList = new ArrayList<String>();
    /**
     * Lower-cased filter text; empty means no name filtering.
     */
    private String SearchTitle = "";
    private String DataFolder = "";
    private ListView SelectListView;
    /**
     * Set to true when the caller's extras contain "IncludeOpened"; the extra's value is not read.
     */
    private Boolean IncludeOpened = false;

    private void FillList() {
        //fill list of data folders
        try {
            // Creates the folder if it is missing so the listing below has a directory to read;
            // mkdir creates no parent folders, and a failure is only logged.
            File mf = new File(Common.getDwData() + DataFolder + "/");
            mf.mkdir();
        } catch (Exception e) {
            Log.e("DW", "FillList ERROR");
        }

        DataList.clear();
        File sdcardpath = new File(Common.getDwData() + DataFolder);
        File[] myfiles = sdcardpath.listFiles();
        for (File file : myfiles) {
            if (file.isDirectory()) {
                boolean add = true;
                String n = file.getName();

                // Names starting with "_" are always hidden, even when they match the filter.
                if (n.startsWith("_")) continue;

                if (SearchTitle.length() > 0) {
                    // Case-insensitive match, because SearchTitle is already lower-cased; for
                    // example "ab" keeps "MyAbcRoute".
                    add = n.toLowerCase().contains(SearchTitle);
                }

                // The entry equal to XmlPullParsing.CurrentRoute is left out unless the caller
                // asked to include it.
                if (n.equals(XmlPullParsing.CurrentRoute)) {
                    if (IncludeOpened == false) add = false;
                }

                if (add) {
                    DataList.add(n);
                }
            }
        }
        // Sorting ignores case, so "alpha" is placed before "Beta".
        Collections.sort(DataList, String.CASE_INSENSITIVE_ORDER);
        ListArrayAdapter adapter = new ListArrayAdapter(this, DataList);
        SelectListView.setAdapter(adapter);
    }

    private void ShowSearchDialog(){
        Intent i = new Intent(DataListActivity.this, PointFilterActivity.class);
        // The filter screen is opened with "Mode" 2 and the current filter as "Title"; its answer
        // arrives in onActivityResult.
        i.putExtra("Mode", 2);
        i.putExtra("Dialog", getString(R.string.openroute_menu_search));
        i.putExtra("Title", SearchTitle);
        i.putExtra("Desc", "");
        startActivityForResult(i, 0);
    }

    @Override
    protected  void onActivityResult(int iCode, int oCode, Intent i){
        super.onActivityResult(iCode, oCode, i);

        // Only result code 13 carrying a "filter" extra changes the list; the request code is not
        // checked.
        if (oCode == 13){
            if (i.hasExtra("filter")) {
                SearchTitle = i.getExtras().getString("filter").toLowerCase();
                FillList();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_route);

        //fill layout
        SelectListView = findViewById(R.id.SelectListView);
        SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(position, id);
            }
        });

        Bundle extras = getIntent().getExtras();

        // The "path" extra is relative; with "/routes" the folder becomes "/DotWalker/routes"
        // under Common.getDwData().
        if(extras.containsKey("path")) {
            DataFolder = extras.getString("path");
        }

        if(extras.containsKey("IncludeOpened")) {
            IncludeOpened = true;
        }

        if(extras.containsKey("title")){
            this.setTitle(extras.getString("title"));
        }

        // The prefix is added after the extras are read, so both the listing and the returned
        // SelData include it.
        DataFolder = "/DotWalker" + DataFolder;
        FillList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 0, 0, getString(R.string.openroute_menu_search));
        return true;
    }

    //menu click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mi_select = item.getItemId();

        if (mi_select == 0) {
            ShowSearchDialog();
        }
        // Returning false for every item, including the handled search item.
        return false;
    }

    // click on list item
    void onListItemClick(int position, long id) {
        Intent data = new Intent();
        // SelData is the prefixed relative path plus the name, e.g. "/DotWalker/routes/Trip1".
        data.putExtra("SelData", DataFolder + "/" + DataList.get(position));
        data.putExtra("SelName", DataList.get(position));
        setResult(3, data);
        finish();
    }
}
