/*
 * Checks that PointEditActivity opened with the "fav" extra acts on the favourite at Point_Index
 * and not on the route point with that index. The route holds one point and the favourites two, so
 * index 1 exists only among the favourites, and the compass intent, the recording name and the
 * re-record question must all come from the second favourite. Each button is pressed on the built
 * activity, and the started intents are taken in order from its shadow.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PointEditActivitySlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void favouriteUsesItsOwnEntryForViewsRecordNameAndRecordDialog() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        XmlPullParsing.CloseRoute();
        XmlPullParsing.AddPoint("Church", "", "", 49.2f, 16.6f, "", "");
        // Clearing the favourites first makes the two added ones get indices 0 and 1 whatever
        // earlier tests left behind.
        XmlPullParsing.Fav_Points.clear();
        XmlPullParsing.FavPoints_Add("Home", "", "", 49.3f, 16.7f, "", "", "");
        XmlPullParsing.FavPoints_Add("Office", "", "", 50.1234f, 14.5678f, "", "", "");

        // The Point_Lat and Point_Lng extras, 49.0 and 16.0, differ from the favourite's 50.1234
        // and 14.5678, so the recording name below shows where the position is taken from.
        Intent intent = new Intent(main, PointEditActivity.class).putExtra("fav", true).putExtra("Point_Index", 1)
                .putExtra("Point_Lat", 49.0).putExtra("Point_Lng", 16.0);
        PointEditActivity edit = Robolectric.buildActivity(PointEditActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(edit);

        // The views button opens the compass on favourite 1, though the route has only one point.
        edit.findViewById(R.id.imageButton_View).performClick();
        Intent compass = shadow.getNextStartedActivity();
        assertEquals(CompassActivity.class.getName(), compass.getComponent().getClassName());
        assertEquals(1, compass.getIntExtra("Point_Index", -1));
        assertEquals("favs", compass.getStringExtra("DataFile"));
        assertEquals("Office", compass.getStringExtra("Point_Name"));

        // The recording is named after the favourite's own position.
        edit.findViewById(R.id.imageButton_Record).performClick();
        Intent record = shadow.getNextStartedActivity();
        assertEquals(MediaRecordActivity.class.getName(), record.getComponent().getClassName());
        // The file name is the favourite's latitude and longitude joined by a dot, plus .3gp, in
        // the _fav folder: 50.1234 and 14.5678 give 50.1234.14.5678.3gp.
        assertTrue(record.getStringExtra("name"), record.getStringExtra("name").endsWith("/_fav/50.1234.14.5678.3gp"));

        // Recording again asks about the favourite's recording, by its title.
        edit.findViewById(R.id.imageButton_Record).performClick();
        // The question is the change-recording text, a line break and the favourite's title, read
        // from the latest dialog's text view.
        TextView question = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        assertEquals(edit.getString(R.string.editpoint_changerecquery) + "\nOffice", question.getText().toString());
    }
}
