/*
 * Checks that the database picker ties its ticks to folder names rather than row positions when a
 * search narrows the list, with the static Common.PoiDatabases as the stored selection. Three
 * folders are created and only Alpha is ticked. A search, two Back presses and a select-all are
 * then driven through the shadow activity.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenRouteActivitySlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void databaseTicksFollowTheirNamesAfterASearch() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        for (String db : new String[]{"Alpha", "Beta", "Gamma"})
            new File(tmp.getRoot(), "DotWalker/_database/" + db).mkdirs();
        // PoiDatabases is static, so it is reset to hold only Alpha before the screen reads it.
        Common.PoiDatabases.clear();
        Common.PoiDatabases.add("Alpha");

        Intent intent = new Intent(main, OpenRouteActivity.class).putExtra("Mode", 1).putExtra("data_list", true);
        OpenRouteActivity open = Robolectric.buildActivity(OpenRouteActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(open);
        ListView list = open.findViewById(R.id.SelectListView);

        // Search "gam": only Gamma is left, and it is not ticked though Alpha was.
        shadow.clickMenuItem(0);
        // The filter screen's answer is fed straight back; "gam" leaves only Gamma, so a tick kept
        // by row position rather than by name would show on it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 13, new Intent().putExtra("filter", "gam"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Gamma", list.getAdapter().getItem(0));
        assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.CheckBox01)).isChecked());

        // Back stores no tick for Gamma; ticking it first stores Gamma.
        open.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back with nothing ticked on screen must not add Gamma.
        assertFalse(Common.PoiDatabases.contains("Gamma"));
        AppRun.idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        open.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After ticking the only row and pressing Back, the stored list is exactly Gamma; Alpha,
        // hidden by the search, is not kept.
        assertEquals(Collections.singletonList("Gamma"), Common.PoiDatabases);

        // Select all ticks only the folders shown.
        shadow.clickMenuItem(1);
        // Only the one folder still shown is ticked and counted in the title.
        assertEquals(open.getString(R.string.main_menu_database) + " (1)", open.getTitle().toString());
    }
}
