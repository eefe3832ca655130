/*
 * One Robolectric test for the POI mode of SearchListActivity. Tapping a row opens its options;
 * the "Sel" answer of 1 makes the list finish with result code 1029 and the tapped row index. The
 * open route's points must stay unchanged.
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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchListActivitySlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void poiModeTrackReturns1029AndLeavesTheOpenRouteAlone() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // The route starts empty and gets one point, so any copy of the POI into it would raise
        // the count above 1.
        XmlPullParsing.CloseRoute();
        XmlPullParsing.AddPoint("Church", "", "", 49.2f, 16.6f, "", "");
        // POI_Points is static and shared, so it is cleared to leave Cafe as the only row.
        XmlPullParsing.POI_Points.clear();
        XmlPullParsing.POI_Points.add(new XmlPullParsing.PointEntry("Cafe", "coffee", "", 49.21f, 16.61f, 0, 0, "", "", ""));

        Intent intent = new Intent(main, SearchListActivity.class).putExtra("poi", true).putExtra("Title", "Places")
                .putExtra("RefLat", 49.2).putExtra("RefLng", 16.6);
        SearchListActivity list = Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.SelectListView);
        // Tapping a row starts the options list for a result.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShadowActivity shadow = shadowOf(list);
        Intent options = shadow.getNextStartedActivityForResult().intent;
        assertEquals(OptionsListActivity.class.getName(), options.getComponent().getClassName());
        // The user picks "track point" (1) from the context options.
        shadow.receiveResult(options, 38, new Intent().putExtra("Sel", 1));

        assertTrue(list.isFinishing());
        assertEquals(1029, shadow.getResultCode());
        // "Sel" carries 0, the index of the tapped row.
        assertEquals(0, shadow.getResultIntent().getIntExtra("Sel", -1));
        // The route still holds only Church.
        assertEquals(1, XmlPullParsing.Point_Titles.size());
    }
}
