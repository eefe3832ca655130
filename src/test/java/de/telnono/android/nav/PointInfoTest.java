/*
 * Checks three menus opened over main: point info, the route-point context and the nearest-point
 * context. After AppRun.returnResult, main acts on the chosen row, showing a dialog or starting a
 * call, the details screen, the recording player or the places search, or setting a simulated
 * position. Routes come from AppRun.startWithRoute, and start() then clears the position and the
 * tracked-point flag as PointListTest.startWalk does. Dialog text is read from the latest dialog's
 * R.id.text view.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AppRun.fix;
import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static de.telnono.android.nav.PointListTest.child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J06: point info (OLA 3), route point context (OLA 31) and nearest-point context (OLA 18) act through main. */
@RunWith(RobolectricTestRunner.class)
public class PointInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The description holds a phone number with spaces and a web address; the call check expects
     * the number in a tel URI with the spaces removed.
     */
    private static final String CAFE_DESC = "Coffee, +420 541 210 312, http://cafe-lipa.example";

    private MainActivity start(String... route) throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", route).get();
        // Zeroing the position and clearing bTrackedPoint after start keeps any fix or tracked
        // point from the app start out of the test.
        Common.Lat = Common.Lng = 0;
        XmlPullParsing.bTrackedPoint = false;
        return main;
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void pointInfoShowsAboutCallsAndFetchesFoursquareDetails() throws Exception {
        // The sixth field of the route line holds the venue data used when details are fetched;
        // the stub answers the fetch.
        MainActivity main = start("pt;Cafe Lipa;49.2003;16.6035;" + CAFE_DESC + ";venues/5e1d0b0c0a00000000000001;;");
        AppRun.useStub();
        OptionsListActivity info = openFromMenu(main, 1);
        assertEquals("Cafe Lipa", info.getTitle().toString());
        assertTrue(rows(info).toString(), rows(info).containsAll(Arrays.asList(main.getString(R.string.selpoint_GPS),
                main.getString(R.string.main_menu_sms), main.getString(R.string.pt_web), main.getString(R.string.app_simulation))));
        click(info, main.getString(R.string.selpoint_aboutpoint));
        AppRun.returnResult(main, info);
        // The about dialog shows the title, a line break, then the description.
        assertEquals("Cafe Lipa\n" + CAFE_DESC, dialogText());

        info = openFromMenu(main, 1);
        click(info, main.getString(R.string.pt_makecall));
        AppRun.returnResult(main, info);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+420541210312", call.getDataString());

        info = openFromMenu(main, 1);
        click(info, main.getString(R.string.foursquare));
        AppRun.returnResult(main, info);
        // Polls by peeking, which leaves the intent queued, until AboutActivity is the next
        // started activity; getNextStartedActivity then takes it.
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity().getComponent() != null
                && shadowOf(main).peekNextStartedActivity().getComponent().getClassName().equals(AboutActivity.class.getName()));
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("Foursquare", about.getStringExtra("Title"));
        assertTrue(about.getStringExtra("Content"), about.getStringExtra("Content").startsWith("Cafe Lipa\n"));
    }

    @Test
    public void simulatedPositionIsSetFromTypedCoordinatesAndStopped() throws Exception {
        // A typed simulated position holds against real fixes: after it, a fix at 49.1 leaves
        // Common.Lat at 49.2003, and after stopping it the same fix sets 49.1.
        MainActivity main = PointListTest.startWalk(tmp);
        OptionsListActivity info = openFromMenu(main, 1);
        click(info, main.getString(R.string.app_simulation));
        PointLocationActivity location = child(info, PointLocationActivity.class);
        OptionsListActivity source = child(location, OptionsListActivity.class);
        click(source, main.getString(R.string.ptloc_fromLatLng));
        AppRun.returnResult(location, source);
        ((EditText) location.findViewById(R.id.edit_Lat)).setText("49.2003");
        ((EditText) location.findViewById(R.id.edit_Lng)).setText("16.6035");
        location.finish();
        AppRun.returnResult(info, location);
        AppRun.returnResult(main, info);
        // Setting the simulation is announced as the simulation label, a comma and the chosen
        // method.
        assertEquals(main.getString(R.string.app_simulation) + ", " + main.getString(R.string.ptloc_fromLatLng), AppRun.spoken());
        fix(main, 49.1, 16.1);
        assertEquals(49.2003, Common.Lat, 1e-9);

        info = openFromMenu(main, 1);
        click(info, main.getString(R.string.app_simulation_stop));
        AppRun.returnResult(main, info);
        assertEquals(main.getString(R.string.app_simulation_stop), AppRun.spoken());
        fix(main, 49.1, 16.1);
        assertEquals(49.1, Common.Lat, 1e-9);
    }


    @Test
    public void routePointContextFromTheMenuShowsTheDescriptionAndPlaysTheRecord() throws Exception {
        // The seventh field names the recording; the play intent expects it in the route's own
        // folder with .3gp added.
        MainActivity main = start("pt;Church;49.2000;16.6000;Old church;;bells;");
        OptionsListActivity context = openFromMenu(main, 27);
        assertEquals("Church", context.getTitle().toString());
        click(context, main.getString(R.string.editpoint_description));
        AppRun.returnResult(main, context);
        assertEquals("Church\nOld church", dialogText());

        context = openFromMenu(main, 27);
        click(context, main.getString(R.string.selpoint_record));
        AppRun.returnResult(main, context);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(TextInfo.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("Data"), play.getStringExtra("Data").endsWith("/_route/Walk/bells.3gp"));
        // The player is started with the Type extra set to 12.
        assertEquals(12, play.getIntExtra("Type", 0));
    }

    @Test
    public void placesFromTheNearestPointContextSearchAroundThatPoint() throws Exception {
        // With one point in the route, the nearest list's first row is Church, and choosing places
        // from its context starts GooglePOIActivity with Ref 0, Church's index.
        MainActivity main = start("pt;Church;49.2000;16.6000;Old church;;;");
        main.findViewById(R.id.main_button_nearest).performClick();
        NearestListActivity nearest = child(main, NearestListActivity.class);
        shadowOf((ListView) nearest.findViewById(R.id.SelectListView)).performItemClick(0);
        OptionsListActivity context = child(nearest, OptionsListActivity.class);
        click(context, main.getString(R.string.app_google_places_nearest));
        AppRun.returnResult(nearest, context);
        AppRun.returnResult(main, nearest);
        Intent places = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GooglePOIActivity.class.getName(), places.getComponent().getClassName());
        assertEquals(0, places.getIntExtra("Ref", -1));
    }
}
