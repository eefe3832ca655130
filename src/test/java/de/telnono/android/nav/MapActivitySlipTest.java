package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import cz.telsaza.dotwalker.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MapActivitySlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void touch(MapActivity map, int action) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, 150, 0));
    }

    /** Zooms between a finger down and up, as a pinch does, and returns the title's width and height texts. */
    private static Matcher zoom(MapActivity map, MapView view, double zoom) {
        touch(map, MotionEvent.ACTION_DOWN);
        view.getController().setZoom(zoom);
        touch(map, MotionEvent.ACTION_UP);
        Matcher m = Pattern.compile("(.+) - ([0-9.]+) (k?m)").matcher(map.getTitle());
        assertTrue(map.getTitle().toString(), m.matches());
        return m;
    }

    @Test
    public void pickModeDrawsTargetMarksTheTapSpeaksHeightAndSavesThePick() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // Offline, so the address look-ups send nothing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(main, MapActivity.class).putExtra("Mode", 3).putExtra("GpX", 49200000).putExtra("GpY", 16600000)
                .putExtra("GpX0", 49190000).putExtra("GpY0", 16590000);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        MapView view = map.findViewById(R.id.mapview);

        // Once the timer has ticked, the target overlay holds the target marker to draw.
        for (int i = 0; i < 200 && map.myTargetItemArray.get(0).getPoint().getLatitude() != 49.2; i++) {
            Thread.sleep(20);
            AppRun.idle();
        }
        assertEquals(49.2, map.myTargetOverlay.getItem(0).getPoint().getLatitude(), 1e-9);

        // A tap puts the address marker where the finger was, which is the new target.
        touch(map, MotionEvent.ACTION_DOWN);
        touch(map, MotionEvent.ACTION_UP);
        IGeoPoint marker = map.AddressOverlay.getItem(0).getPoint();
        assertNotEquals(49.2, marker.getLatitude(), 1e-4);
        assertEquals(map.PtTarget.getLatitude(), marker.getLatitude(), 1e-6);
        assertEquals(map.PtTarget.getLongitude(), marker.getLongitude(), 1e-6);

        // Zooming out speaks the north-south extent of the screen as its height.
        Matcher far = zoom(map, view, 4.0);
        View content = map.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        IGeoPoint top = view.getProjection().fromPixels(1, content.getTop());
        IGeoPoint bottom = view.getProjection().fromPixels(1, content.getBottom());
        float[] km = new float[1];
        Location.distanceBetween(top.getLatitude(), top.getLongitude(), bottom.getLatitude(), bottom.getLongitude(), km);
        km[0] /= 1000;
        assertEquals("km", far.group(3));
        assertEquals(far.group(0), km[0], Double.parseDouble(far.group(2)), km[0] * 0.02);
        // Zoomed in so that the width is under 1 km and the height over it: the height is in km.
        Matcher near = zoom(map, view, 15.2);
        assertTrue(far.group(0) + " / " + near.group(0), near.group(1).endsWith(" m") && near.group(3).equals("km"));

        // "Save point" returns the tapped point as picked.
        ShadowActivity shadow = shadowOf(map);
        shadow.clickMenuItem(0);
        assertEquals(1, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("PointClicked", false));
        assertEquals(map.PtTarget.getLatitudeE6(), shadow.getResultIntent().getDoubleExtra("Lat", 0), 0);
    }
}
