/*
 * Checks that in SelectDataPoint a row ticked while a search filter hides other rows is recorded
 * and drawn ticked. The test taps the only database, Shops, to load its three points, filters to
 * Bakery, switches on selection and ticks the single remaining row.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectDataPointSlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh row view is built from the adapter and its checkbox read, so the result shows what
     * the adapter would draw now, not what an old child view holds.
     */
    private static boolean ticked(ListView list, int row) {
        return ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.CheckBox01)).isChecked();
    }

    @Test
    public void aTickedRowStaysTickedWhileAFilterHidesOtherRows() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // Shops is a database folder whose route.dat holds three points.
        File shops = new File(tmp.getRoot(), "DotWalker/_database/Shops");
        shops.mkdirs();
        Files.write(new File(shops, "route.dat").toPath(),
                Arrays.asList("pt;Apple;49.1;16.1;;;;", "pt;Bakery;49.2;16.2;;;;", "pt;Cafe;49.3;16.3;;;;"), StandardCharsets.UTF_8);

        Intent intent = new Intent(main, SelectDataPoint.class).putExtra("DataTypeIndex", 1).putExtra("ClientRequest", "importpoints");
        SelectDataPoint pick = Robolectric.buildActivity(SelectDataPoint.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(pick);
        ListView list = pick.findViewById(R.id.SelectListView);
        // Tapping row 0, the Shops database, loads its points in the background.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The test polls up to 200 times at 20 ms, about 4 s, running pending tasks each round
        // until the three points are listed.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != 3; i++) {
            Thread.sleep(20);
            AppRun.idle();
        }
        assertEquals(3, list.getAdapter().getCount());

        // Search "bakery": one row left, the second point.
        shadow.clickMenuItem(0);
        // Menu item 0 opens a filter form; its answer is given straight back with request code 13
        // and the filter "Bakery".
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 13,
                new Intent().putExtra("filter", "Bakery").putExtra("filterdesc", ""));
        assertEquals(1, list.getAdapter().getCount());

        // Selection mode, tick that row: it is drawn ticked.
        shadow.clickMenuItem(1);
        AppRun.idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Sel_Points.get(1) is Bakery, the second point in the file, even though it is row 0 of
        // the filtered list.
        assertEquals("Bakery", XmlPullParsing.Sel_Points.get(1).Title);
        assertTrue(ticked(list, 0));
    }
}
