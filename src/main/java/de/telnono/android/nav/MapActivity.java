/*
 * Shows an osmdroid map with either a set of route points or a single target, and lets the user
 * measure, announce and pick locations by touch. onCreate reads the intent's Mode. In Mode 3 it
 * centers on one target, and a tap can pick a new target that is returned as the activity result.
 * In other modes it draws the enabled points from XmlPullParsing as markers and as a route line. A
 * one-second Timer posts UpdateMap to the UI thread, which redraws the position and target markers
 * and the line between them from shared static state in Common and XmlPullParsing.
 * dispatchTouchEvent compares the map corner before and after each gesture to report the distance
 * and bearing of a pan or the new view size after a zoom; on a plain tap it requests a street
 * address through CloudService and marks the tapped point.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class MapActivity extends AppCompatActivity
{
    /**
     * Fallback target in decimal degrees, used only when the intent supplies no target; onCreate
     * scales it by 1E6 into the integer microdegree form the rest of the class works in.
     */
    private static final double defaultLongitude = 16.645705847072;
    private static final double defaultLatitude = 49.209072874624;

    /**
     * myPointMarker marks route points, myPosMarker the current position and myTargetMarker the
     * destination.
     */
    Drawable myPointMarker, myPosMarker, myTargetMarker;
    GeoPoint PtTarget;
    Polyline myPath;
    /**
     * geoPoint holds the map position of the last touch release; refPoint holds the map position
     * under pixel (1,1) left by the previous gesture, used to tell a pan or zoom from a tap.
     */
    private GeoPoint geoPoint, refPoint;
    /**
     * Mode 1 menu toggles for the position-to-target line, the point markers and the route line.
     */
    private boolean bPointsShown = true, bRouteShown = true, bLocationToTargetShown = true;
    /**
     * nf_kmm prints kilometres with up to three decimals and nf_heading prints whole numbers, used
     * for metres; e.g. 2.5 gives "2.5" and 456.7 gives "457".
     */
    private static final NumberFormat nf_kmm = new DecimalFormat("###.###");
    private static final NumberFormat nf_heading = new DecimalFormat("###");

    /**
     * Each overlay is paired with the list it was built from; UpdateMap clears and refills a list
     * and then builds a fresh overlay on it instead of editing the shown overlay.
     */
    MyOwnItemizedOverlay myPointsOverlay = null;
    ArrayList<OverlayItem> myPointsItemArray = new ArrayList<>();
    MyOwnItemizedOverlay myPositionOverlay = null;
    ArrayList<OverlayItem> myPositionItemArray = new ArrayList<>();
    MyOwnItemizedOverlay myTargetOverlay = null;
    ArrayList<OverlayItem> myTargetItemArray = new ArrayList<>();
    /**
     * Marker of the last tapped address point; replaced on each handled tap and removed when
     * announcing is switched off.
     */
    MyOwnItemizedOverlay AddressOverlay = null;

    /**
     * Straight line from the current position to the target, whose points UpdateMap resets on
     * every tick.
     */
    @SuppressWarnings("deprecation")
    Polyline toTarget = null;
    /**
     * Current position in microdegrees, or null until the intent or Common provides one.
     */
    GeoPoint PtCurrent = null;

    private MapView mapView;
    private Timer myTimer;
    private Geocoder mGeocoder;
    /**
     * PointToLocation queries the Geocoder only while this is true and clears it after an
     * IOException.
     */
    private boolean bCoderOK = false;  //flaga, ze pracuje geocoder
    /**
     * LocLat/LocLng and TgLat/TgLng are microdegree coordinates from the intent, with LocLat 0
     * meaning no position was passed; Mode stays 1 without extras; refZoom and titleBarHeight are
     * filled lazily by dispatchTouchEvent.
     */
    private int LocLat = 0, LocLng = 0, TgLat = 0, TgLng = 0, Mode = 1, refZoom = 0, titleBarHeight = 0;


    /**
     * bAddressRequestBusy is set while a CloudService address lookup is outstanding and cleared by
     * either listener callback; AddrRequestRetries counts calls dropped in the meantime.
     */
    private boolean bAddressRequestBusy = false;
    /**
     * xDown is the x of the latest touch down; while it is still 0 the next down records refPoint
     * and refZoom.
     */
    private int xDown = 0, AddrRequestRetries = 0;
    private boolean PointClicked = false;

    /**
     * Sets up the map, then builds the overlays for the chosen Mode, and starts the update timer
     * last so the first tick finds every overlay and point it touches already created.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // osmdroid keeps its base folder and tile cache in a DotWalker folder inside the app's
        // external files directory; these settings are applied before setContentView creates the
        // MapView.
        String root = getExternalFilesDir(null).getAbsolutePath() + "/DotWalker";
        File fileWithinMyDir = new File(root);

        IConfigurationProvider iConfigurationProvider = Configuration.getInstance();
        iConfigurationProvider.setUserAgentValue("org.osmdroid.library");
        iConfigurationProvider.setOsmdroidBasePath(fileWithinMyDir);
        iConfigurationProvider.setOsmdroidTileCache(fileWithinMyDir);

        setContentView(R.layout.activity_map);
        setTitle(getString(R.string.editpoint_menu_map));

        mapView = findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);

        // Replaces the user agent set above, so the app's package name is the value osmdroid sends
        // with tile requests.
        Configuration.getInstance().setUserAgentValue(getApplicationContext().getPackageName());

	    // Standard OpenStreetMap Mapnik tiles, fetched over the network when they are not in the
	    // cache.
	    mapView.setTileSource(TileSourceFactory.MAPNIK);
	    mapView.getTileProvider().setUseDataConnection(true);

        mGeocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

        myPosMarker = getResources().getDrawable(R.drawable.ic_accessibility_48px);
        int width = myPosMarker.getIntrinsicWidth();
        int height = myPosMarker.getIntrinsicHeight();
        myPosMarker.setBounds(0, height, width, 0);
        // The line to the target is created and added here so that UpdateMap later only has to set
        // its points.
        toTarget = new Polyline();
        toTarget.setColor(Color.rgb(10, 10, 255));
        mapView.getOverlays().add(toTarget);

        Drawable startMarker = getResources().getDrawable(R.drawable.marker_start);
        width = startMarker.getIntrinsicWidth();
        height = startMarker.getIntrinsicHeight();
        startMarker.setBounds(0, height, width, 0);

        Drawable finishMarker = getResources().getDrawable(R.drawable.marker_finish);
        width = startMarker.getIntrinsicWidth();
        height = startMarker.getIntrinsicHeight();
        finishMarker.setBounds(0, height, width, 0);

        // Route line through the enabled points, filled only in the non-Mode-3 branch.
        myPath = new Polyline();
        myPath.setColor(Color.rgb(220, 70, 10));

        myPointMarker = getResources().getDrawable(R.drawable.marker_start);
        myTargetMarker = getResources().getDrawable(R.drawable.marker_start_b);

        myTargetOverlay = new MyOwnItemizedOverlay(this, myTargetItemArray);
        mapView.getOverlays().add(myTargetOverlay);
        // Scaling by 1E6 and truncating to int gives microdegrees, e.g. 12.3456789 becomes
        // 12345678.
        PtTarget = new GeoPoint((int) (defaultLatitude * 1E6), (int) (defaultLongitude * 1E6));
        boolean IsDatabase = XmlPullParsing.IsDatabase;

        // Only Mode 1 and 3 read coordinates; they arrive as microdegree ints, so
        // GeoPoint(int,int) takes them unscaled.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Mode = extras.getInt("Mode");
            if (Mode == 1 || Mode == 3) {
                TgLat = extras.getInt("GpX");
                TgLng = extras.getInt("GpY");
                PtTarget = new GeoPoint((TgLat), (TgLng));

                LocLat = extras.getInt("GpX0");
                LocLng = extras.getInt("GpY0");
                // A LocLat of 0 counts as no current position and leaves PtCurrent null.
                if (LocLat != 0) PtCurrent = new GeoPoint(LocLat, LocLng);
            }
        }

        // Mode 3 shows the current position and a line to the target when a position is known,
        // then centers on the target at zoom 15 and asks for its address.
        if (Mode == 3) {
            OverlayItem myPosMarkerItem = new OverlayItem("", "", PtCurrent);
            myPosMarkerItem.setMarker(myPosMarker);
            myTargetItemArray.add(myPosMarkerItem);

            if (LocLat != 0) {
                OverlayItem placemarkerItem1 = new OverlayItem(getString(R.string.editpoint_currentpos), "", PtCurrent);
                placemarkerItem1.setMarker(myPosMarker);
                placemarkerItem1.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                myPositionItemArray.add(placemarkerItem1);
                if (myPositionOverlay == null) {
                    myPositionOverlay = new MyOwnItemizedOverlay(this, myPositionItemArray);
                    mapView.getOverlays().add(myPositionOverlay);
                }

                if (PtCurrent != null) {
                    List<GeoPoint> list = new ArrayList<>();
                    list.add(PtCurrent);
                    list.add(PtTarget);
                    toTarget.setPoints(list);
                    mapView.getOverlays().add(toTarget);
                }
            }

            mapView.getController().setZoom(15);
            mapView.getController().setCenter(PtTarget);
            // The reply arrives later in onCloudResponseListener and is shown as a dialog.
            GetPointAddress(PtTarget);
        }
        else {
            // Every other mode draws the points list from XmlPullParsing.
            bLocationToTargetShown = true;
            List<GeoPoint> list = new ArrayList<>();

            if (XmlPullParsing.GetSize() > 0) {
                for (int i = 0; i < XmlPullParsing.GetSize(); i++) {

                    // Only entries whose GetEnabled value is above 1 become markers and route
                    // vertices, so overlay item positions and XmlPullParsing indexes can differ.
                    if (XmlPullParsing.GetEnabled(i) > 1) {
                        GeoPoint point = new GeoPoint((int) (XmlPullParsing.GetLat(i) * 1E6f), (int) (XmlPullParsing.GetLng(i) * 1E6f));
                        list.add(point);
                        String PointTitle = XmlPullParsing.GetPointTitle(i);
                        // Titles get a 1-based number only when neither Settings.MapTiles nor
                        // IsDatabase is set; e.g. the entry at index 0 titled Gate becomes 1.Gate.
                        if (!Settings.MapTiles && !IsDatabase) PointTitle = Integer.toString(i + 1) + "." + PointTitle;
                        OverlayItem placemarkerItem = new OverlayItem(PointTitle, "", point);
                        placemarkerItem.setMarker(myPointMarker);
                        myPointsItemArray.add(placemarkerItem);
                    }
                }

                // The tracked point gets a marker but is not added to the route line.
                if (XmlPullParsing.bTrackedPoint) {
                    GeoPoint point = new GeoPoint((int) (XmlPullParsing.TrackedPoint.Lat * 1E6f), (int) (XmlPullParsing.TrackedPoint.Lng * 1E6f));
                    OverlayItem placemarkerItem = new OverlayItem(XmlPullParsing.TrackedPoint.Title, "", point);
                    placemarkerItem.setMarker(myPointMarker);
                    myPointsItemArray.add(placemarkerItem);
                }

                // Built for every non-empty list, but added to the map only if bPointsShown, which
                // starts true.
                myPointsOverlay = new MyOwnItemizedOverlay(this, myPointsItemArray);


                mapView.getController().setZoom(15);

                // Center on the position in Common when its longitude is non-zero, else on entry
                // 0, used whether or not it is enabled.
                GeoPoint PtView, PtStart = new GeoPoint((int) (XmlPullParsing.GetLat(0) * 1E6f), (int) (XmlPullParsing.GetLng(0) * 1E6f));
                if (Common.Lng != 0)
                    PtView = new GeoPoint((int) (Common.Lat * 1E6), (int) (Common.Lng * 1E6));
                else PtView = PtStart;
                mapView.getController().setCenter(PtView);
                // The route is drawn only when neither MapTiles nor IsDatabase is set; the path
                // goes in before the points overlay so markers are drawn on top, as osmdroid draws
                // overlays in list order.
                bRouteShown = Settings.MapTiles || IsDatabase ? false : true;
                myPath.setPoints(list);
                if (bRouteShown) mapView.getOverlays().add(myPath);
                if (bPointsShown) mapView.getOverlays().add(myPointsOverlay);
            }
        }

        mapView.invalidate();
        // Fires every 1000 ms, starting immediately, on a background thread; onDestroy cancels it.
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }
        }, 0, 1000);
    }

    /**
     * Maps a bearing of 0..360 degrees to a compass word using sectors tested in order, mostly 40
     * degrees wide. Values between sectors, such as 22 or 67, return an empty string, and 151..154
     * gives southeast because that test comes first. E.g. 350 gives north and 270 gives west.
     */
    private String GetHeadingStep(int iHeading) {
        String sRet = "";
        if (iHeading < 20 || iHeading > 340) sRet = getString(R.string.compass_north);
        else if (iHeading > 25 && iHeading < 65) sRet = getString(R.string.compass_northeast);
        else if (iHeading > 70 && iHeading < 110) sRet = getString(R.string.compass_east);
        else if (iHeading > 115 && iHeading < 155) sRet = getString(R.string.compass_southeast);
        else if (iHeading > 150 && iHeading < 200) sRet = getString(R.string.compass_south);
        else if (iHeading > 205 && iHeading < 245) sRet = getString(R.string.compass_southwest);
        else if (iHeading > 250 && iHeading < 290) sRet = getString(R.string.compass_west);
        else if (iHeading > 295 && iHeading < 335) sRet = getString(R.string.compass_northwest);
        return sRet;
    }

    /**
     * Requests an address through CloudService, converting microdegrees to degrees, e.g. 50123456
     * becomes 50.123456. While an earlier request is outstanding, up to three calls in a row only
     * set the title to "..." and return; the fourth goes ahead anyway and resets the count.
     * Without a network it announces a connection error through say instead.
     */
    private void GetPointAddress(GeoPoint point) {
        Log.e("MAP", "p1");
        if (Common.isNetworkAvailable()) {
            if (bAddressRequestBusy && AddrRequestRetries < 3) {
                setTitle("...");
                AddrRequestRetries++;
                return;
            }
            Log.e("MAP", "p2");
            bAddressRequestBusy = true;

            AddrRequestRetries = 0;
            CloudService cs = new CloudService(MapActivity.this, "loc_to_address", "", onCloudResponseListener);
            // The reply is delivered to onCloudResponseListener with the request type
            // loc_to_address.
            cs.execute(Common.CreateGetAddressURL(((double) point.getLatitudeE6()) / 1000000, ((double) point.getLongitudeE6()) / 1000000), "200");
        } else {
            say(getString(R.string.app_connectionerr));
        }
    }

    /**
     * Both callbacks clear bAddressRequestBusy, which lets the next GetPointAddress call start a
     * fresh request. Only loc_to_address replies are handled; an empty parse result is replaced by
     * the address-unavailable text before the OK dialog is shown.
     */
    protected CloudService.OnCloudResponseListener onCloudResponseListener = new CloudService.OnCloudResponseListener() {
        public void onFailure(String response) {
            bAddressRequestBusy = false;
            Log.e("ShareLoc", "FAILED");
        }

        public void onSuccess(String RequestType, String response) {
            bAddressRequestBusy = false;
            if (RequestType.contentEquals("loc_to_address")) {
                String sAddress = Common.ParseGeocoderAddress(response);
                if (sAddress.length() == 0) sAddress = getString(R.string.main_addressunavailable);
                Common.ShowDialogOK(sAddress, getString(R.string.app_ok), MapActivity.this);
                Log.e("sAddrDiff", Common.AddressDiff(sAddress));
            }
        }
    };

    /**
     * Runs on the Timer thread; UpdateMap changes views, so it is posted to the UI thread.
     */
    private void TimerMethod() {
        this.runOnUiThread(Timer_Tick);
    }

    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            UpdateMap();
        }
    };

    /**
     * In Mode 3 it only redraws the target marker at PtTarget, which a tap may have moved.
     * Otherwise, while the position line is enabled, it refreshes PtCurrent from Common and moves
     * the position marker. When Common.Target is 0 or more, it points toTarget at the tracked
     * point or at entry Common.Target, adding a destination marker only while point markers are
     * hidden. With the line disabled it removes the position marker and the line.
     */
    private void UpdateMap() {
        if (Mode == 3) {
            if (PtTarget != null) {
                mapView.getOverlays().remove(myTargetOverlay);
                myTargetItemArray.clear();
                OverlayItem myTargetMarkerItem = new OverlayItem("", "", PtTarget);
                myTargetMarkerItem.setMarker(myTargetMarker);
                myTargetItemArray.add(myTargetMarkerItem);
                myTargetOverlay = new MyOwnItemizedOverlay(this, myTargetItemArray);
                mapView.getOverlays().add(myTargetOverlay);
            }
        }
        else if (bLocationToTargetShown) {
            // A longitude of exactly 0 counts as no fix, and PtCurrent then keeps its last value,
            // possibly the one from the intent.
            if (Common.Lng != 0) {
                double lat = Common.Lat, lng = Common.Lng;
                PtCurrent = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
            }
            if (PtCurrent != null) {
                mapView.getOverlays().remove(myPositionOverlay);
                OverlayItem myPosMarkerItem = new OverlayItem("", "", PtCurrent);
                myPosMarkerItem.setMarker(myPosMarker);
                myPosMarkerItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                myPositionItemArray.clear();
                myPositionItemArray.add(myPosMarkerItem);
                myPositionOverlay = new MyOwnItemizedOverlay(this, myPositionItemArray);
                mapView.getOverlays().add(myPositionOverlay);

                // A Common.Target below 0 leaves the line's earlier points in place.
                if (Common.Target > -1) {
                    List<GeoPoint> list = new ArrayList<>();
                    list.add(PtCurrent);

                    // A tracked point takes precedence over the indexed target.
                    if (XmlPullParsing.bTrackedPoint) {
                        PtTarget = new GeoPoint((int) (XmlPullParsing.TrackedPoint.Lat * 1E6), (int) (XmlPullParsing.TrackedPoint.Lng * 1E6));
                        list.add(PtTarget);
                        toTarget.setPoints(list);
                        if (!mapView.getOverlays().contains(toTarget)) mapView.getOverlays().add(toTarget);

                        if (!bPointsShown) {
                            mapView.getOverlays().remove(myTargetOverlay);
                            myTargetItemArray.clear();
                            OverlayItem myTargetMarkerItem = new OverlayItem(getString(R.string.route_Destination), "", PtTarget);
                            myTargetMarkerItem.setMarker(myTargetMarker);
                            myTargetItemArray.add(myTargetMarkerItem);
                            myTargetOverlay = new MyOwnItemizedOverlay(this, myTargetItemArray);
                            mapView.getOverlays().add(myTargetOverlay);
                        }
                    }
                    else {
                        PtTarget = new GeoPoint((int) (XmlPullParsing.GetLat(Common.Target) * 1E6), (int) (XmlPullParsing.GetLng(Common.Target) * 1E6));
                        list.add(PtTarget);
                        toTarget.setPoints(list);
                        if (!mapView.getOverlays().contains(toTarget)) mapView.getOverlays().add(toTarget);

                        if (!bPointsShown) {
                            mapView.getOverlays().remove(myTargetOverlay);
                            myTargetItemArray.clear();
                            OverlayItem myTargetMarkerItem = new OverlayItem(getString(R.string.route_Destination), "", PtTarget);
                            myTargetMarkerItem.setMarker(myTargetMarker);
                            myTargetItemArray.add(myTargetMarkerItem);
                            myTargetOverlay = new MyOwnItemizedOverlay(this, myTargetItemArray);
                            mapView.getOverlays().add(myTargetOverlay);
                        }
                    }
                }
            }
        } else {
            mapView.getOverlays().remove(myPositionOverlay);
            mapView.getOverlays().remove(toTarget);
        }
        // Redraws on every tick, even when nothing changed.
        mapView.invalidate();
    }

    /**
     * Great-circle distance in kilometres by the spherical law of cosines: the central angle is
     * turned into degrees and multiplied by 111.18957696 km per degree. E.g. two points on one
     * meridian one degree apart give acos(cos 1°) = 1°, so about 111.19 km.
     */
    private double calculateDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        return 111.18957696 * rad2deg(Math.acos(Math.sin(deg2rad(latitude1)) * Math.sin(deg2rad(latitude2)) + Math.cos(deg2rad(latitude1)) * Math.cos(deg2rad(latitude2)) * Math.cos(deg2rad(longitude1 - longitude2))));
    }

    private double rad2deg(double rad) {
        return rad * 180.0 / Math.PI;
    }

    private double deg2rad(double deg) {
        return deg * Math.PI / 180.0;
    }

    /**
     * Announces text as a broadcast to the action de.telnono.android.nav.receiver with the message
     * and fixed result and dialogmessage extras; setPackage limits delivery to receivers in this
     * app's package.
     */
    private void say(String s) {
        Intent intent = new Intent("de.telnono.android.nav.receiver");
        intent.putExtra("message", s);
        intent.putExtra("result", 40);
        intent.putExtra("dialogmessage", "");
        intent.setPackage(Common.AppContext.getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Icon overlay whose gesture listener ignores taps and long presses, while the overridden
     * onSingleTapUpHelper toasts the tapped item's title and returns true, marking the tap
     * handled.
     */
    public class MyOwnItemizedOverlay extends ItemizedIconOverlay<OverlayItem> {

        protected ArrayList<OverlayItem> overlayItemList = new ArrayList<>();
        protected Context mContext;

        public MyOwnItemizedOverlay(Context context, List<OverlayItem> pList) {
            super(context, pList, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                @Override
                public boolean onItemSingleTapUp(final int index,
                                                 final OverlayItem item) {
                    return false;
                }

                @Override
                public boolean onItemLongPress(final int index,
                                               final OverlayItem item) {
                    return false;
                }
            });
            mContext = context;
        }

        @Override
        protected boolean onSingleTapUpHelper(int index, OverlayItem item, MapView mapView) {
            Common.toastMessage(item.getTitle());
            return true;
        }
    }

    /**
     * Builds a points overlay from the enabled entries, titled without the index prefix and with a
     * fixed description, adds it to the map and stores it in myPointsOverlay.
     */
    public void AddDataPoints() {
        ArrayList<OverlayItem> overlayItemArray;
        overlayItemArray = new ArrayList<>();
        @SuppressWarnings("deprecation")
        Polyline _routePolyline = new Polyline();
        List<GeoPoint> _geoPoints = new ArrayList<>();
        Drawable myPointMarker = getResources().getDrawable(R.drawable.marker_start);

        if (XmlPullParsing.GetSize() > 0) {
            for (int i = 0; i < XmlPullParsing.GetSize(); i++) {
                if (XmlPullParsing.GetEnabled(i) > 1) {
                    GeoPoint point = new GeoPoint((int) (XmlPullParsing.GetLat(i) * 1E6f), (int) (XmlPullParsing.GetLng(i) * 1E6f));
                    _geoPoints.add(point);
                    String sTitle = XmlPullParsing.GetPointTitle(i);
                    OverlayItem placemarkerItem = new OverlayItem(sTitle, "SampleDescription", point);
                    placemarkerItem.setMarker(myPointMarker);
                    overlayItemArray.add(placemarkerItem);
                }
            }
        }

        myPointsOverlay = new MyOwnItemizedOverlay(this, overlayItemArray);
        mapView.getOverlays().add(myPointsOverlay);
    }

    /**
     * Reverse-geocodes a point with the platform Geocoder synchronously, asking for one result.
     * The text joins address lines from 0 up to but not including getMaxAddressLineIndex(), each
     * followed by a space. Returns an empty string while bCoderOK is false or when nothing is
     * found.
     */
    public String PointToLocation(GeoPoint p) {
        String address = "";
        if (bCoderOK) {

            try {

                List<Address> addresses;
                addresses = mGeocoder.getFromLocation(((double) p.getLatitudeE6()) / 1000000, ((double) p.getLongitudeE6()) / 1000000, 1);

                if (addresses.size() > 0) {
                    for (int i = 0; i < addresses.get(0).getMaxAddressLineIndex(); i++)
                        address += addresses.get(0).getAddressLine(i) + " ";
                }
            } catch (IOException e) {
                // After an IOException the geocoder is marked unusable, so later calls return an
                // empty string without querying.
                e.printStackTrace();
                address = getString(R.string.unavailable);
                bCoderOK = false;
            }
        }

        return address;
    }

    /**
     * Sees every touch before the map does and always passes it on to super. On release it
     * compares the map position under pixel (1,1) with refPoint: a change means a pan or zoom and
     * produces a title and optional spoken report. No change is a tap, which in Mode 3 or with
     * announcing on makes the tapped point the target and asks for its address.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) {
        int action = ev.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;

        // After the first touch xDown is non-zero, so refPoint is no longer captured here; instead
        // it is advanced at each release that moved the map and keeps the state the last gesture
        // left.
        if (actionCode == MotionEvent.ACTION_DOWN) {
            if(xDown == 0) {
                refPoint = (GeoPoint) mapView.getProjection().fromPixels(1, 1);
                refZoom = mapView.getZoomLevel();
            }
            xDown = (int) ev.getX();
        }

        if(actionCode == MotionEvent.ACTION_UP) {
            // The content view's top offset is measured once and subtracted from the touch y
            // before it is projected to map coordinates.
            if (titleBarHeight == 0) {
                View WindowView = MapActivity.this.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
                titleBarHeight = WindowView.getTop();
            }
            int X = (int) ev.getX();
            int Y = (int) ev.getY() - titleBarHeight;
            geoPoint = (GeoPoint) mapView.getProjection().fromPixels(X, Y);
            GeoPoint refPoint2 = (GeoPoint) mapView.getProjection().fromPixels(1, 1);
            String sMap = "";
            // true when the map was neither panned nor zoomed, i.e. a plain tap
            boolean bNothing = refPoint.getLatitudeE6() == refPoint2.getLatitudeE6() && refPoint.getLongitudeE6() == refPoint2.getLongitudeE6();
            if (!bNothing) {
                // A zoom change reports the visible width and height: the content view's left and
                // right edges are projected at y=1 and its top and bottom at x=1, and each
                // distance is formatted, e.g. 0.8 km as "800 m" and 3.25 km as "3.25 km".
                if (mapView.getZoomLevel() != refZoom) {
                    refZoom = mapView.getZoomLevel();

                    Window win = MapActivity.this.getWindow();
                    int iLeft = win.findViewById(Window.ID_ANDROID_CONTENT).getLeft();
                    int iRight = win.findViewById(Window.ID_ANDROID_CONTENT).getRight();
                    Log.e("left", Integer.toString(iLeft));
                    Log.e("right", Integer.toString(iRight));
                    GeoPoint leftPoint = (GeoPoint) mapView.getProjection().fromPixels(iLeft, 1);
                    GeoPoint rightPoint = (GeoPoint) mapView.getProjection().fromPixels(iRight, 1);
                    double ViewWith = calculateDistance(((double) leftPoint.getLatitudeE6()) / 1E6, ((double) leftPoint.getLongitudeE6()) / 1E6, ((double) rightPoint.getLatitudeE6()) / 1E6, ((double) rightPoint.getLongitudeE6()) / 1E6);

                    Log.e("ViewWith", Double.toString(ViewWith));
                    String sViewWh;
                    if (ViewWith < 1) sViewWh = nf_heading.format(ViewWith * 1000) + " m";
                    else sViewWh = nf_kmm.format(ViewWith) + " km";

                    int iTop = win.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                    int iBottom = win.findViewById(Window.ID_ANDROID_CONTENT).getBottom();
                    GeoPoint topPoint = (GeoPoint) mapView.getProjection().fromPixels(1, iTop);
                    GeoPoint bottomPoint = (GeoPoint) mapView.getProjection().fromPixels(1, iBottom);
                    double ViewHeight = calculateDistance(((double) topPoint.getLatitudeE6()) / 1E6, ((double) topPoint.getLongitudeE6()) / 1E6, ((double) bottomPoint.getLatitudeE6()) / 1E6, ((double) bottomPoint.getLongitudeE6()) / 1E6);
                    Log.e("ViewWith", Double.toString(ViewWith));
                    String sViewHe;
                    if (ViewHeight < 1) sViewHe = nf_heading.format(ViewHeight * 1000) + " m";
                    else sViewHe = nf_kmm.format(ViewHeight) + " km";

                    if (Settings.SayOnMapEvent) {
                        say(sViewWh + " " + sViewHe);
                    }
                    this.setTitle(sViewWh + " - " + sViewHe);
                }
                else {
                    // A pan reports how far and in which direction the reference corner moved.
                    double distance = calculateDistance(((double) refPoint.getLatitudeE6()) / 1E6, ((double) refPoint.getLongitudeE6()) / 1E6, ((double) refPoint2.getLatitudeE6()) / 1E6, ((double) refPoint2.getLongitudeE6()) / 1E6);

                    if (distance < 1) sMap = nf_heading.format(distance * 1000) + " m";
                    else sMap = nf_kmm.format(distance) + " km";

                    Location startPoint = new Location("");
                    startPoint.setLatitude(((double) refPoint.getLatitudeE6()) / 1E6);
                    startPoint.setLongitude(((double) refPoint.getLongitudeE6()) / 1E6);
                    Location endPoint = new Location("");
                    endPoint.setLatitude(((double) refPoint2.getLatitudeE6()) / 1E6);
                    endPoint.setLongitude(((double) refPoint2.getLongitudeE6()) / 1E6);

                    // bearingTo returns -180..180 degrees; adding 360 to negative values gives
                    // 0..360 for GetHeadingStep, e.g. -90 becomes 270, reported as west.
                    double heading = startPoint.bearingTo(endPoint);
                    if (heading < 0)
                        heading += 360;

                    String sBearing = GetHeadingStep((int)heading);
                    if (Settings.SayOnMapEvent) {
                        say(sMap + " " + sBearing);
                    }
                    this.setTitle(sMap + " " + sBearing);
                }
                refPoint = refPoint2;
            }

            // A tap is handled only when it lies more than 70 pixels above the content view's
            // bottom; e.g. with bottom 1800, y 1750 is ignored and y 1700 is handled.
            if (bNothing) {
                View WindowView = MapActivity.this.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
                int iBottom = WindowView.getBottom();
                if(iBottom - (int) ev.getY() > 70) {
                    if (Mode == 3 || Settings.SayOnMapEvent) {
                        GetPointAddress(geoPoint);
                        // The previous address marker is removed before the new one is added, so
                        // this path shows one at a time.
                        mapView.getOverlays().remove(AddressOverlay);
                        Drawable AddrMarker = getResources().getDrawable(R.drawable.addr_ptr);
                        int w = AddrMarker.getIntrinsicWidth();
                        AddrMarker.setBounds(0, AddrMarker.getIntrinsicHeight(), w, 0);

                        ArrayList<OverlayItem> AddrItemArray = new ArrayList<>();
                        OverlayItem myTargetMarkerItem = new OverlayItem("", "", geoPoint);
                        myTargetMarkerItem.setMarker(AddrMarker);
                        AddrItemArray.add(myTargetMarkerItem);
                        AddressOverlay = new MyOwnItemizedOverlay(this, AddrItemArray);

                        // The tapped point becomes the new target, and PointClicked reports this
                        // back when the activity is closed with Back or "save point".
                        int Lat = geoPoint.getLatitudeE6();
                        int Lng = geoPoint.getLongitudeE6();
                        PtTarget = new GeoPoint(Lat, Lng);
                        PointClicked = true;
                        mapView.getOverlays().add(AddressOverlay);
                        mapView.invalidate();
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Items are added in id order, so in Mode 1 positions and ids coincide for 0..5, which
     * onPrepareOptionsMenu relies on; Mode 3 has a single save item with id 0.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if(Mode == 1) {
            menu.add(0, 0, 0, getString(R.string.editpoint_currentpos));
            menu.getItem(0).setCheckable (true);
            menu.add(0, 1, 0, getString(R.string.main_menu_points));
            menu.getItem(1).setCheckable (true);
            menu.add(0, 2, 0, getString(R.string.app_mode_route));
            menu.getItem(2).setCheckable (true);
            menu.add(0, 3, 0, getString(R.string.menu_target_address));
            menu.add(0, 4, 0, getString(R.string.menu_current_address));
            menu.add(0, 5, 0, getString(R.string.menu_announce));
            menu.getItem(5).setCheckable (true);
        }
        else if(Mode == 3) {
            menu.add(0, 0, 0, getString(R.string.editpoint_menu_savepoint));
        }

        Settings.PrepareMenu(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Syncs check marks with the current flags each time the menu opens; items 3 and 4 are
        // plain actions.
        if(Mode == 1) {
            menu.getItem(0).setChecked(bLocationToTargetShown);
            menu.getItem(1).setChecked(bPointsShown);
            menu.getItem(2).setChecked(bRouteShown);
            menu.getItem(5).setChecked(Settings.SayOnMapEvent);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Id 0 means a different item per mode: in Mode 1 it toggles the position line, which
        // UpdateMap applies on its next tick; in Mode 3 it returns the target with result code 1.
        switch (id)
        {
            case 0:
                if(Mode == 1) {
                    bLocationToTargetShown = !bLocationToTargetShown;
                    item.setChecked(bLocationToTargetShown);
                    mapView.invalidate();
                }
                else if(Mode == 3) {
                    Intent resultIntent = new Intent();
                    // Lat and Lng are sent as doubles of the microdegree values, not as degrees,
                    // e.g. 50123456 is sent as 50123456.0.
                    resultIntent.putExtra("Lat", (double) PtTarget.getLatitudeE6());
                    resultIntent.putExtra("Lng", (double) PtTarget.getLongitudeE6());
                    resultIntent.putExtra("PointClicked", PointClicked);

                    setResult(1, resultIntent);
                    finish();
                }

            break;
            case 1:
            {
                bPointsShown = !bPointsShown;
                item.setChecked(bPointsShown);
                if (bPointsShown)
                    mapView.getOverlays().add(myPointsOverlay);
                else
                    mapView.getOverlays().remove(myPointsOverlay);
                mapView.invalidate();
            }
            break;
            case 2:
            {
                bRouteShown = !bRouteShown;
                item.setChecked(bRouteShown);
                // Re-adding the points overlay after the path keeps the markers drawn above the
                // line.
                if (bRouteShown) {
                    mapView.getOverlays().add(myPath);
                    if (mapView.getOverlays().contains(myPointsOverlay)) {
                        mapView.getOverlays().remove(myPointsOverlay);
                        mapView.getOverlays().add(myPointsOverlay);
                    }
                } else
                    mapView.getOverlays().remove(myPath);
                mapView.invalidate();
            }
            break;
            case 3:
            {
                // In Mode 1, PtTarget holds the destination UpdateMap last drew, or the intent's
                // target before that.
                GetPointAddress(PtTarget);
                break;
            }
            case 4:
            {
                // LocLat is the position passed in the intent; if none was passed, a no-location
                // message is announced even when Common has since supplied a fix.
                if (LocLat != 0) {
                    GetPointAddress(PtCurrent);
                } else
                    say(getString(R.string.app_no_location));
                break;
            }
            case 5:
            {
                // Flips the shared Settings flag that also decides whether dispatchTouchEvent
                // speaks its reports and handles taps; turning it off removes the address marker.
                Settings.SayOnMapEvent = !Settings.SayOnMapEvent;
                if(Settings.SayOnMapEvent)
                    this.setTitle(getString(R.string.editpoint_menu_address));
                else {
                    this.setTitle(getString(R.string.editpoint_menu_map));
                    mapView.getOverlays().remove(AddressOverlay);
                    mapView.invalidate();
                }
                item.setChecked(Settings.SayOnMapEvent);
            }
        }
        // Returns false for every item, so normal menu processing continues.
        return false;
    }

    /**
     * Back in Mode 3 returns the target like the save item, but only when both coordinates are
     * non-zero; the event then still goes to super, which handles Back as usual.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(Mode == 3) {
                if(PtTarget.getLatitudeE6() != 0 && PtTarget.getLongitudeE6() != 0) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("Lat", (double) PtTarget.getLatitudeE6());
                    resultIntent.putExtra("Lng", (double) PtTarget.getLongitudeE6());
                    resultIntent.putExtra("PointClicked", PointClicked);

                    setResult(1, resultIntent);
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Stops the timer so no further UpdateMap calls are posted once the activity is gone.
        if(myTimer != null) {
            myTimer.purge();
            myTimer.cancel();
            myTimer = null;
        }
        super.onDestroy();
    }

}
