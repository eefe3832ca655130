/*
 * Shared helpers for OptionsListActivity tests, plus one check of settings mode. Other test
 * classes import open, rows, click and openFromMenu statically. open builds the screen straight
 * from a Mode extra, while openFromMenu takes the intent that MainActivity starts for a menu item.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cz.telsaza.dotwalker.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static OptionsListActivity open(MainActivity main, int mode) {
        // Mode selects the list the screen shows; 11 gives settings, as the test below checks.
        Intent intent = new Intent(main, OptionsListActivity.class).putExtra("Mode", mode);
        return Robolectric.buildActivity(OptionsListActivity.class, intent).setup().get();
    }

    static List<String> rows(OptionsListActivity ola) {
        ListView list = ola.findViewById(R.id.SelectListView);
        List<String> rows = new ArrayList<>();
        // Every adapter item is cast to String, so a list holding any other type fails here.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    /** Opens the OptionsListActivity that main started for the given menu item. */
    static OptionsListActivity openFromMenu(MainActivity main, int item) {
        shadowOf(main).clickMenuItem(item);
        // Peeking leaves the intent queued, so helpers that read the queue afterwards still find
        // it.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(OptionsListActivity.class, started).setup().get();
    }

    /** Taps the row with the given text. */
    static void click(OptionsListActivity ola, String row) {
        // indexOf gives the first row whose text matches exactly; -1 fails the assertion.
        int position = rows(ola).indexOf(row);
        assertTrue(row + " in " + rows(ola), position > -1);
        // Unlike the ListView call in OptionsListActivitySlipTest, this click goes through the
        // ListView's shadow.
        shadowOf((ListView) ola.findViewById(R.id.SelectListView)).performItemClick(position);
    }

    @Test
    public void settingsModeShowsItsRows() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        OptionsListActivity ola = open(main, 11);
        List<String> rows = rows(ola);
        assertTrue(rows.toString(), rows.contains(main.getString(R.string.setting_vibrations)));
        assertTrue(rows.contains(main.getString(R.string.menu_announce)));
        assertEquals(main.getString(R.string.main_menu_settings), ola.getTitle().toString());
    }
}
