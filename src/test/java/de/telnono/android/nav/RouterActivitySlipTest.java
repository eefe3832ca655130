/*
 * Checks how RouterActivity reads its start extras and how its rows behave after a search is
 * handed to the maps app. It also checks how XMLRouteParser treats nested steps, signed
 * coordinates, a blocked save and a truncated answer. Router screens are built straight from
 * hand-made intents, with the static position and flags in Common set first and the position
 * cleared at the end.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RouterActivitySlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void modeAndAutorunExtrasAreUsed() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // The setting says walking, so a driving type on screen can only come from the mode extra.
        Settings.RouteType = 0;
        Common.Lat = 49.1;
        Common.Lng = 16.5;
        // Makes the search hand over to the maps app through an intent, which the ACTION_VIEW
        // check below confirms.
        Common.bGoogleMapIntent = true;

        Intent intent = new Intent(main, RouterActivity.class).putExtra("lat", 49.1).putExtra("lng", 16.5)
                .putExtra("lat_dest", 49.2).putExtra("lng_dest", 16.6).putExtra("point", "Church").putExtra("address", "")
                .putExtra("mode", 1).putExtra("autorun", true);
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class, intent).setup().get();

        // The router type row shows the type sent (driving), not the setting (walking).
        ListView rows = router.findViewById(R.id.SelectListView);
        String typeRow = (String) rows.getAdapter().getItem(1);
        assertTrue(typeRow, typeRow.endsWith(router.getString(R.string.router_driving)));

        // Autorun starts the search at once, by car.
        Intent maps = shadowOf(router).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The destination is written with six decimals, and mode=d requests driving.
        assertEquals("google.navigation:q=49.200000,16.600000&mode=d", maps.getDataString());
        // The type that was sent is also stored in RouteType_Saved.
        assertEquals(1, Common.RouteType_Saved);
        // Resets the shared position.
        Common.Lat = 0;
        Common.Lng = 0;
    }

    @Test
    public void fromAndToRowsStayAfterASearchWithoutAFixedDestination() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        Common.Lat = 49.1;
        Common.Lng = 16.5;
        Common.bGoogleMapIntent = true;
        // With an empty point and address there is no destination, so one is chosen through row 1.
        Intent intent = new Intent(main, RouterActivity.class).putExtra("point", "").putExtra("address", "");
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class, intent).setup().get();
        RouterTest.row(router, 1);
        // Returns a location as Lat and Lng strings with a description, using the code the router
        // expects from its picker.
        shadowOf(router).receiveResult(shadowOf(router).getNextStartedActivityForResult().intent, 9,
                new Intent().putExtra("Lat", "49.2").putExtra("Lng", "16.6").putExtra("SourceDescription", "Church"));
        // The search hands over to the maps app and the router stays; then the type changes.
        RouterTest.row(router, 4);
        RouterTest.row(router, 2);
        // Row 2 opens the type dialog, and its second item is picked.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.OptionsListView)).performItemClick(1);
        ListView rows = router.findViewById(R.id.SelectListView);
        // The router still has five rows and the to row still names Church, so neither the search
        // nor the type change cleared the destination.
        assertEquals(5, rows.getAdapter().getCount());
        assertTrue(((String) rows.getAdapter().getItem(1)).contains("Church"));
        Common.Lat = 0;
        Common.Lng = 0;
    }

    /** Parses a directions answer on its own thread, so a parse that never ends fails the test. */
    private static XMLRouteParser parse(String xml) throws Exception {
        FutureTask<XMLRouteParser> task = new FutureTask<>(() -> new XMLRouteParser(xml, "", RuntimeEnvironment.getApplication()));
        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM alive if a parse never ends; task.get gives up
        // after 20 seconds with a TimeoutException.
        thread.setDaemon(true);
        thread.start();
        return task.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void directionsAnswersKeepTheirPointsAndCoordinates() throws Exception {
        AppRun.start(tmp.getRoot());
        String start = "<start_location><lat>-33.8688</lat><lng>151.2093</lng></start_location>";
        String sub = "<step><travel_mode>WALKING</travel_mode>" + start + "<html_instructions>Turn left</html_instructions></step>";
        // One step holding two sub-steps is one point, and south-east coordinates stay as sent.
        XMLRouteParser parser = parse("<DirectionsResponse><route><leg><step><travel_mode>WALKING</travel_mode>" + start
                + "<html_instructions>Walk to the quay</html_instructions>" + sub + sub + "</step></leg>"
                + "<end_address>Quay</end_address></route></DirectionsResponse>");
        // There are two entries: the step's start, kept as the text sent including its minus sign,
        // and a second one with empty coordinates.
        assertEquals(Arrays.asList("-33.8688", ""), XMLRouteParser.Point_Lat);
        assertEquals(Arrays.asList("151.2093", ""), XMLRouteParser.Point_Lng);
        // A route that cannot be written under its name is not reported saved.
        File quay = new File(tmp.getRoot(), "DotWalker/_route/Quay");
        quay.getParentFile().mkdirs();
        assertTrue(quay.createNewFile());
        assertThrows(IOException.class, () -> parser.SaveRouteData("Quay"));
        // An answer cut off inside a tag ends the parse with what came before.
        assertEquals(1, parse("<DirectionsResponse><status>OK</status><route><leg><step><st").GetSize());
    }
}
