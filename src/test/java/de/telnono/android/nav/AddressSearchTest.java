/*
 * Starts OptionsListActivity directly from an intent with Mode 23 and an Address extra. It then
 * checks the list filled from the local server's geocoding answer. Tapping the first row must
 * finish the activity with result code 1 and that row's address in the Address extra.
 */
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

/** J30: an address is geocoded by the server and the picked result is handed back. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addressIsGeocodedAndTheTappedResultReturned() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        // The activity is built from this intent rather than reached through the main menu, so
        // only these two extras steer it.
        Intent intent = new Intent(main, OptionsListActivity.class).putExtra("Mode", 23).putExtra("Address", "Husova 12");
        OptionsListActivity ola = Robolectric.buildActivity(OptionsListActivity.class, intent).setup().get();
        ListView list = ola.findViewById(R.id.SelectListView);
        // The lookup runs in the background. The loop idles the looper until the adapter exists
        // and holds at least one row.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The row text is also the failure message, so a mismatch shows what the server returned.
        assertTrue(OptionsListActivityTest.rows(ola).get(0), OptionsListActivityTest.rows(ola).get(0).startsWith("Husova 12"));
        shadowOf(list).performItemClick(0);
        // Result code 1 together with the Address extra is what the caller receives for the picked
        // row.
        assertEquals(1, shadowOf(ola).getResultCode());
        assertTrue(shadowOf(ola).getResultIntent().getStringExtra("Address").startsWith("Husova 12"));
    }
}
