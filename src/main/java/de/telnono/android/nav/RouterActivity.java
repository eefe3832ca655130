/*
 * Plans a route from a start point to a destination and returns the saved route to the caller. The
 * screen shows a list of rows for from, to, mode, name and search, and each row carries a command
 * code in a parallel list. Picking a point or a name opens a child activity, and
 * `onActivityResult` writes the returned values into the fields, then rebuilds the list.
 * `sendRequest` validates the fields and delivers the request in one of three ways: a Google Maps
 * navigation intent, a broadcast, or an asynchronous `MapService` call. Responses from the
 * broadcast or `MapService` route reach `ProcessResponse`, which parses and saves the route and
 * then finishes with result code 70 or 66.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.telsaza.dotwalker.R;

import java.util.ArrayList;
import java.util.Locale;

public class RouterActivity extends AppCompatActivity
{
    /* properties */

    private ListView SelectListView;
    /**
     * Replaced with a fresh adapter by `SetAdapterOpt` each time the option rows are rebuilt.
     */
    private ArrayAdapter<String> listAdapter;

    /**
     * Static, so the last parsed response is shared by every instance of this activity.
     */
    static XMLRouteParser MyXML;

    /* data */

    private double currentLat = 0;
    /**
     * Start coordinates handed to `PointLocationActivity`, taken from the `lat`/`lng` extras in
     * `onCreate`.
     */
    private double currentLng = 0;
    /**
     * Destination. A pair where both values are 0 counts as "not chosen" in `sendRequest`.
     */
    private double toLat = 0;
    private double toLng = 0;
    /**
     * Defaults to the current fix in `Common` and is overwritten when the user picks a start
     * point.
     */
    private double fromLat = 0;
    private double fromLng = 0;
    /**
     * When non-empty, the list shows a single fixed destination row instead of the from/to rows,
     * and it also becomes the route name.
     */
    private String DestPoint = "";
    private String DestAddress = "";
    /**
     * Set by the row click handler just before `GetPointLocation`, and read in `onActivityResult`
     * to decide which endpoint the returned point fills.
     */
    private int RequestAddressControl = 0; // 1 from, 2 to
    private String FromDescription = "";
    private String ToDescription = "";
    private String ModeDescription = "";
    /**
     * Index into `ObjectItemData` (0..3), clamped in `onCreate`, and also passed to
     * `Common.CreateNavigURL`.
     */
    private int RouterMode = 0;

    private String NavigName = "";

    /**
     * Suffix shown under a point, for example ",\n" + distance + ", " + heading, built in
     * `onActivityResult` only when a current position is known.
     */
    private String StartPointDetails = "";
    private String DestinationPointDetails = "";

    /**
     * Parallel lists: index i holds the row label, its command code and the type value given to
     * `ListArrayAdapterOptions` (-1 for normal rows, 20 for the search row). They must stay the
     * same length, because a clicked position indexes `CmdList` directly.
     */
    private ArrayList<String> PointList = new ArrayList<String>();
    private ArrayList<Integer> CmdList = new ArrayList<Integer>();
    private ArrayList<Integer> ChkList = new ArrayList<Integer>();


    /**
     * Filled in `onCreate` so that array position, `itemId` and `RouterMode` are the same number
     * for each mode.
     */
    final ObjectItem[] ObjectItemData = new ObjectItem[4];

    private class ObjectItem {
        public int itemId;
        public String itemName;

        public ObjectItem(int itemId, String itemName) {
            this.itemId = itemId;
            this.itemName = itemName;
        }

        /**
         * Returns the localized name used as `ModeDescription`.
         */
        public String Caption() {
            return itemName;
        }

    }

    /* Array adapter for Custom ListView spinner*/

    private class ArrayAdapterItem extends ArrayAdapter<ObjectItem> {

        /**
         * Must be an `Activity`, because `getView` casts it to obtain the layout inflater.
         */
        Context context;
        int layoutResourceId;
        ObjectItem data[] = null;

        public ArrayAdapterItem(Context context, int layoutResourceId, ObjectItem[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        /**
         * Reuses `convertView` when the list supplies one and inflates a new row only when it is
         * null. The text, tag and size are then reset on every call, so recycled rows show the
         * right item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View mView = convertView;
            if (mView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                mView = inflater.inflate(layoutResourceId, parent, false);
            }

            ObjectItem objectItem = data[position];

            // The row layout passed in must contain `rowTextView`, otherwise `findViewById`
            // returns null here.
            TextView textViewItem = (TextView) mView.findViewById(R.id.rowTextView);

            textViewItem.setText(objectItem.itemName);
            // The tag carries the mode id, and the text size follows the user setting in
            // `Settings`.
            textViewItem.setTag(objectItem.itemId);
            textViewItem.setTextSize(Settings.TextSize);

            return mView;
        }

    }

    /* callback handler serveru */

    protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {

        // Shows the error in a dismissible dialog. The activity stays open, so the user can change
        // options and search again.
        @Override
        public void onFailure(String message) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(RouterActivity.this);
            alertDialog.setPositiveButton(RouterActivity.this.getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialog.setMessage("Failure. Message: " + message);
            alertDialog.show();
        }

        // A successful `MapService` response goes straight to parsing and saving, which also
        // closes this activity.
        @Override
        public void onSuccess(String result) {
            ProcessResponse(result);

        }
    };

    //----------------------------------------------------------------------------------------------
    // Add one option
    //----------------------------------------------------------------------------------------------
    private void AddCommandOpt(String Prompt, int Code, int Type) {
        // All three lists are appended together so one position refers to the same row in each.
        PointList.add(Prompt);
        CmdList.add(Code);
        ChkList.add(Type);

    }


    //----------------------------------------------------------------------------------------------

    private void ClearAdapterOpt() {
        // Empties all three lists at once, keeping them aligned before `ShowMainOptions` refills
        // them.
        PointList.clear();
        CmdList.clear();
        ChkList.clear();
    }

    //----------------------------------------------------------------------------------------------

    private void GetNavigName() {
        // The chosen name comes back through `onActivityResult` as result code 8 with a `Name`
        // extra.
        Intent intent = new Intent(RouterActivity.this, NewRouteActivity.class);
        intent.putExtra("name", NavigName);
        intent.putExtra("title", getString(R.string.router_title));
        startActivityForResult(intent, 0);

    }
    //----------------------------------------------------------------------------------------------

    // RequestAddressControl == 1 - from, RequestAddressControl == 2 - to

    private void GetPointLocation() {
        // Used both as the `Mode` extra and as the request code.
        int mode = 1;
        Intent intent = new Intent(RouterActivity.this, PointLocationActivity.class);

        intent.putExtra("Mode", mode);

        // Coordinates travel as strings, and the returned ones are parsed back with
        // `Double.parseDouble`.
        intent.putExtra("Lat", Double.toString(currentLat));
        intent.putExtra("Lng", Double.toString(currentLng));

        intent.putExtra("clientid", "router");
        String s = getString(R.string.router_to);
        // The title ends in "from" or "to" depending on which endpoint is being chosen.
        if (RequestAddressControl == 1) s = getString(R.string.router_from);
        intent.putExtra("title", getString(R.string.router_title) + " " + s.toLowerCase());

        startActivityForResult(intent, mode);

    }


    //----------------------------------------------------------------------------------------------

    private void ProcessResponse(String s) {

        // 66 means no usable route (empty result or save error); 70 means the route was saved.
        int returnResult = 0;
        int cnt;

        // Parses the raw response text into route items, with any error text kept in
        // `ErrorMessage`.
        MyXML = new XMLRouteParser(s, "", getApplicationContext());

        cnt = MyXML.GetSize();
        // With zero items, the parser's error message is shown when present, otherwise the generic
        // end-of-search text, and 66 is returned.
        if (cnt == 0) {
            if (MyXML.ErrorMessage.length() > 0) s = MyXML.ErrorMessage;
            else s = getString(R.string.app_searchend);
            Common.toastMessage(s);
            returnResult = 66;
        } else {
            try {
                // The destination is checked, under the route name, only when its latitude is
                // non-zero.
                if (toLat != 0) MyXML.CheckRouteDestination(NavigName, toLat, toLng);

                // The route is saved under `Common.RouteName`, which is also the file name
                // returned to the caller.
                XmlPullParsing.WriteLog("Navig.Save: " + Common.RouteName);
                MyXML.SaveRouteData(Common.RouteName);
                // Reached only when both the destination check and the save complete without
                // throwing.
                returnResult = 70;


            } catch (Exception e) {
                XmlPullParsing.WriteLog("Navig.Ret Err");
                returnResult = 66;
            }
        }
        // navigace

        Intent iData = new Intent();
        // These extras are sent with either result code, so callers must check the code before
        // using the file.
        iData.putExtra("NavigFile", Common.RouteName);
        iData.putExtra("route", "yes");


        // Closes the activity after every parsed response, whether it succeeded or not.
        setResult(returnResult, iData);
        finish(); // close
    }

    //----------------------------------------------------------------------------------------------
    // set new adapter to ListView
    //----------------------------------------------------------------------------------------------

    private void SetAdapterOpt() {
        // Builds a new adapter over the current lists rather than notifying the old one.
        listAdapter = new ListArrayAdapterOptions(RouterActivity.this, PointList, ChkList);
        SelectListView.setAdapter(listAdapter);
    }


    //----------------------------------------------------------------------------------------------
    // show options
    //----------------------------------------------------------------------------------------------

    private void ShowMainOptions() {

        // Rows are rebuilt from scratch, and each row's meaning comes from its command code, not
        // its position.
        ClearAdapterOpt();

        // With a preset destination, only a row with code 5 is shown, and the click handler has no
        // case for it, so the destination cannot be changed here.
        if (DestPoint.length() > 0) // na bodu
            AddCommandOpt(getString(R.string.router_to) + "\n" + DestPoint, 5, -1);
        else {
            // Codes 1 and 2 open the point picker for the start and the destination.
            AddCommandOpt(getString(R.string.router_from) + "\n " + FromDescription + StartPointDetails, 1, -1);
            AddCommandOpt(getString(R.string.router_to) + "\n " + ToDescription + DestinationPointDetails, 2, -1);

        }

        AddCommandOpt(getString(R.string.navigroute_type) + "\n " + ModeDescription, 3, -1);
        // Fills an empty name with a free one, so the name row never shows blank.
        if (NavigName.length() == 0) NavigName = Common.GetFreeName();

        AddCommandOpt(getString(R.string.newroute_hintname) + ":\n " + NavigName, 6, -1);
        // The search row gets type 20 instead of -1, which sets it apart in
        // `ListArrayAdapterOptions`.
        AddCommandOpt(getString(R.string.router_search), 4, 20); // send

        SetAdapterOpt();
    }

    //----------------------------------------------------------------------------------------------

    private void ShowOptions() {

        // dialog
        final Dialog dialog = new Dialog(this, R.style.MyTheme);
        // Custom-themed dialog that lists the four travel modes.
        dialog.setContentView(R.layout.dialog_list);
        dialog.setTitle(getString(R.string.navigroute_type));
        // Set the ArrayAdapter as the ListView's adapter.

        ListView listViewOptions = (ListView) dialog.findViewById(R.id.OptionsListView);

        listViewOptions.setAdapter(new ArrayAdapterItem(this, R.layout.dialog_options, ObjectItemData));
        listViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list order matches `ObjectItemData`, so the clicked position is used
                // directly as the mode index.
                RouterMode = position;
                ModeDescription = ObjectItemData[RouterMode].Caption();
                // Rebuilds the main rows so the new mode caption shows, then closes the dialog.
                ShowMainOptions();
                dialog.dismiss();
            }
        });

        dialog.show();
        // Looks up the platform title view by name to style it. Depending on the theme it may not
        // exist, hence the null check.
        TextView tv = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/title", null, null));
        if (tv != null) {
            tv.setBackgroundColor(getResources().getColor(R.color.optBack));
            tv.setTextSize(Settings.TextSize);
        }


    }

    //----------------------------------------------------------------------------------------------
    // odeslat - pripojeni k GMaps
    //----------------------------------------------------------------------------------------------

    private void sendRequest() {
        String s = "";

        // Checks the network first, because every delivery path below needs a connection.
        if (!Common.isNetworkAvailable()) {
            Common.toastMessage(getString(R.string.app_connectionerr));
            return;
        }

        // Either endpoint with both coordinates at 0 stops the request. For example, fromLat=0 and
        // fromLng=0 shows the "select location" toast.
        if (((fromLat == 0 && fromLng == 0) || (toLat == 0 && toLng == 0))) {
            // pokud zadna z stran neni definovana, tak konec
            Common.toastMessage(getString(R.string.router_selectloc));
            return;
        }

        // Name fallback order: the user's name, then the preset destination point, then a free
        // name from `Common`.
        if (NavigName.length() == 0) NavigName = DestPoint;
        if (NavigName.length() == 0) NavigName = Common.GetFreeName();

        // create
        s = Common.CreateNavigURL(RouterMode, "", "", fromLat, fromLng, toLat, toLng, DestAddress, NavigName);

        Log.e("DW.NavURL", s);

        // The mode is recorded before the URL is checked, so it is stored even when the request is
        // abandoned below.
        Common.RouteType_Saved = RouterMode;

        // An empty URL from `CreateNavigURL` is reported the same way as missing endpoints.
        if (s.length() == 0) {

            Common.toastMessage(getString(R.string.router_selectloc));
            return;
        }

        // One-shot flag: it is cleared before launching Maps, so the next request takes one of the
        // other two paths.
        if (Common.bGoogleMapIntent) {
            Common.bGoogleMapIntent = false;

            // `Locale.ENGLISH` forces '.' as the decimal separator. For example, toLat=50.0755
            // formats as "50.075500" even under a German locale.
            String strUri = String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", toLat, toLng);
            // Modes 1, 3, 0 and 4 add a Maps travel mode, and mode 2 adds none.
            switch (RouterMode) {
                case 1: // driving
                    strUri += "&mode=d";
                    break;
                case 3: // biking
                    strUri += "&mode=b";
                    break;

                case 0:
                case 4: // walking
                    strUri += "&mode=w";
                    break;
            } /* switch */

            Log.e("DW", strUri);

            Uri gmmIntentUri = Uri.parse(strUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Restricts the intent to the Google Maps app rather than any handler of the URI.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);

        } else if (Common.bGoogleProxy) {
            /* pres broadcast */
            Intent intent = new Intent("customIntent");

            // The built URL is sent as an extra; `setAction` replaces the action given in the
            // constructor.
            intent.putExtra("cmd", 1);
            intent.putExtra("message", "nav");
            intent.putExtra("url", s);

            intent.setAction("dw.service.CUSTOM_INTENT");
            // Any reply is expected through the NAV listener registered in `onCreate`, which feeds
            // `ProcessResponse`.
            sendBroadcast(intent);

        } else {

        /* vola URL - jeste na async */
            s += "&key=" + "YOUR_GOOGLE_MAPS_API_KEY";
            // Runs asynchronously, and the result arrives in `onResponseListener`.
            new MapService(RouterActivity.this, "nav", onResponseListener).execute(new String[]{s, "200"});
        }
    }


    //-----------------------------------------------------------------------------------------------
    // onActivityResult
    //-----------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branches below test only `resultCode`, not `requestCode`, so each child activity
        // must use a distinct result code.
        super.onActivityResult(requestCode, resultCode, data);
        String s;

        Log.e("RouterAct", "onActivityResult: " + Integer.toString(resultCode));

        // Code 8: a new route name came back from `NewRouteActivity`.
        if (resultCode == 8 && data.hasExtra("Name")) {
            NavigName = data.getExtras().getString("Name");
            ShowMainOptions();
        }

        // Code 9: a picked point. `Lat` and `Lng` are strings, and a non-numeric value would throw
        // `NumberFormatException` here.
        if (resultCode == 9 && data.hasExtra("Lat")) {

            double Lat = Double.parseDouble(data.getExtras().getString("Lat"));
            double Lng = Double.parseDouble(data.getExtras().getString("Lng"));
            String RDescript = data.getExtras().getString("SourceDescription"); // blizsi popis

            // Old details are cleared first so a stale distance is never shown for the new point.
            if (RequestAddressControl == 1) {
                StartPointDetails = "";
                fromLat = Lat;
                fromLng = Lng;
                FromDescription = RDescript;

                // Distance and heading are added only when a current fix exists and the chosen
                // point is not the current position itself.
                if (Common.Lat != 0 && !FromDescription.equals(getString(R.string.ptloc_fromPos))) {
                    // pokud mame polohu
                    s = Common.GetDistanceInfo(Common.Distance(Common.Lat, Common.Lng, fromLat, fromLng), true, false);

                    StartPointDetails = ",\n" + s;

                    int h = Common.GetHeading(fromLat, fromLng);
                    // Only a positive heading is appended.
                    if (h > 0) StartPointDetails += ", " + Common.GetHeadingString(h);

                }
            }

            if (RequestAddressControl == 2) {

                DestinationPointDetails = "";
                toLat = Lat;
                toLng = Lng;
                ToDescription = RDescript;

                // A real place description becomes the route name. The generic labels (from map,
                // from coordinates, current position) are not used as names.
                if (!RDescript.equals(getString(R.string.ptloc_fromMap)) && !ToDescription.equals(getString(R.string.ptloc_fromLatLng)) && !ToDescription.equals(getString(R.string.ptloc_fromPos)))
                    NavigName = ToDescription; // presunu do navigace

                if (Common.Lat != 0 && !ToDescription.equals(getString(R.string.ptloc_fromPos))) {
                    // pokud mame polohu
                    s = Common.GetDistanceInfo(Common.Distance(Common.Lat, Common.Lng, toLat, toLng), true, false);

                    DestinationPointDetails = ",\n" + s;

                    int h = Common.GetHeading(toLat, toLng);
                    if (h > 0) DestinationPointDetails += ", " + Common.GetHeadingString(h);

                }
            }

            // Refreshes the rows so the new descriptions and details appear.
            ShowMainOptions();
        }


    }

    //-----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_point);

        SelectListView = (ListView) findViewById(R.id.SelectListView);

        FloatingActionButton opt_f1 = (FloatingActionButton) findViewById(R.id.opt_f1);
        // Both floating buttons from the shared layout are hidden on this screen.
        opt_f1.setVisibility(View.INVISIBLE);

        FloatingActionButton opt_f2 = (FloatingActionButton) findViewById(R.id.opt_f2);
        opt_f2.setVisibility(View.INVISIBLE);

        setTitle(getString(R.string.router_title));
        // Marks the title when the request will be handed to Google Maps.
        if (Common.bGoogleMapIntent)
            setTitle(getString(R.string.router_title) + " (Maps)");

        // Initial row texts: the start defaults to the current position, and the destination asks
        // the user to pick one.
        FromDescription = getString(R.string.ptloc_fromPos);
        ToDescription = getString(R.string.router_selectloc);
        // option list
        ObjectItemData[0] = new ObjectItem(0, getString(R.string.router_walking));
        ObjectItemData[1] = new ObjectItem(1, getString(R.string.router_driving));
        ObjectItemData[2] = new ObjectItem(2, getString(R.string.router_transit));
        ObjectItemData[3] = new ObjectItem(3, getString(R.string.router_bicycling));
        // Takes the mode from the `mode` extra or the saved setting. Out-of-range values fall back
        // to 0; for example, 4 becomes walking.
        RouterMode = getIntent().getIntExtra("mode", Settings.RouteType);
        if (RouterMode > 3 || RouterMode < 0) RouterMode = 0;
        ModeDescription = ObjectItemData[RouterMode].Caption();

        // The start defaults to the current fix until the user picks another.
        fromLat = Common.Lat; // default
        fromLng = Common.Lng;

        // read params
        Bundle params = getIntent().getExtras();
        // Missing double keys in the bundle read as 0.0, which `sendRequest` treats as an unchosen
        // point.
        if (params != null) {
            // from point
            currentLat = params.getDouble("lat");
            currentLng = params.getDouble("lng");

            // to address

            toLat = params.getDouble("lat_dest");
            toLng = params.getDouble("lng_dest");
            DestPoint = params.getString("point");
            DestAddress = params.getString("address");

        } // params

        // A preset destination point also names the route.
        if (DestPoint.length() > 0) {
            NavigName = DestPoint;
            Log.e("DW", "Router.NavigName " + NavigName);
        }

        Log.e("DW", "Router " + Double.toHexString(toLat) + ", " + Double.toHexString(toLng));

        //------------------------------------------------------------------------------------------

        SelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent iData = new Intent();

                iData.putExtra("Sel", position);
                int c;

                // Maps the clicked row to its command through the parallel list. Code 5, or any
                // unknown code, does nothing.
                c = CmdList.get(position);
                switch (c) {
                    case 1: // from
                        RequestAddressControl = 1;
                        GetPointLocation();
                        break;

                    case 2: // to
                        RequestAddressControl = 2;
                        GetPointLocation();
                        break;

                    case 3: // mode
                        ShowOptions();
                        break;

                    case 4: // send
                        sendRequest();
                        break;

                    case 6: // name
                        GetNavigName();
                        break;

                }


            }
        });

        //------------------------------------------------------------------------------------------

        ShowMainOptions();

        //------------------------------------------------------------------------------------------

        ServerReceiver.RegisterCallback_NAV(OnServerResponseListener_NAV);

        // Runs after the list is built and the NAV callback is registered, so an immediate request
        // can already be answered.
        if (getIntent().getBooleanExtra("autorun", false)) sendRequest();
    }


    /**
     * Receives replies to the broadcast path. A failure is only logged and leaves the screen open.
     */
    protected ServerReceiver.OnServerResponseListener_NAV OnServerResponseListener_NAV = new ServerReceiver.OnServerResponseListener_NAV() {
        @Override
        public void onFailure(String message) {
            Log.e("DW", message);
        }

        @Override
        public void onSuccess(String result) {
            ProcessResponse(result);
        }
    };

    //----------------------------------------------------------------------------------------------
    // back
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        // Back finishes with `RESULT_OK` and an empty intent, so the caller gets no route file;
        // the key still passes to the superclass.
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        return super.onKeyDown(pKeyCode, pEvent);
    }

}
