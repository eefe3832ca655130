package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cz.telsaza.dotwalker.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RouterActivitySlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void modeAndAutorunExtrasAreUsed() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        Settings.RouteType = 0;
        Common.Lat = 49.1;
        Common.Lng = 16.5;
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
        assertEquals("google.navigation:q=49.200000,16.600000&mode=d", maps.getDataString());
        assertEquals(1, Common.RouteType_Saved);
        Common.Lat = 0;
        Common.Lng = 0;
    }

    @Test
    public void fromAndToRowsStayAfterASearchWithoutAFixedDestination() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        Common.Lat = 49.1;
        Common.Lng = 16.5;
        Common.bGoogleMapIntent = true;
        Intent intent = new Intent(main, RouterActivity.class).putExtra("point", "").putExtra("address", "");
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class, intent).setup().get();
        RouterTest.row(router, 1);
        shadowOf(router).receiveResult(shadowOf(router).getNextStartedActivityForResult().intent, 9,
                new Intent().putExtra("Lat", "49.2").putExtra("Lng", "16.6").putExtra("SourceDescription", "Church"));
        // The search hands over to the maps app and the router stays; then the type changes.
        RouterTest.row(router, 4);
        RouterTest.row(router, 2);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.OptionsListView)).performItemClick(1);
        ListView rows = router.findViewById(R.id.SelectListView);
        assertEquals(5, rows.getAdapter().getCount());
        assertTrue(((String) rows.getAdapter().getItem(1)).contains("Church"));
        Common.Lat = 0;
        Common.Lng = 0;
    }
}
