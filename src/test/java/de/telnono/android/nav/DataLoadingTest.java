/*
 * Checks that when the app hears a finished download it reloads the open route from disk and
 * reports the result: the new point count on the status line, or a failure code in a toast. The
 * helper drives the chain by hand: broadcast, idle the looper, find the started loading service,
 * run its intent, then idle again, because Robolectric only records started services and does not
 * run them. Both loads read one route file that is appended to in between, so the second load sees
 * every earlier line plus the bad one.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J34: DataIntentService loads the open route and broadcasts "load" with its code, which main handles. */
@RunWith(RobolectricTestRunner.class)
public class DataLoadingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String[] ROUTE = {"pt;Church;49.2000;16.6000;Old church;;;", "pt;Square;49.2010;16.6020;;;;"};

    /** Main hears that a download finished, starts the loading service, and the service runs. */
    private static void downloadFinished(MainActivity main) {
        // Result -1 with an empty message is what this helper sends as the finished-download
        // notice.
        main.sendBroadcast(new Intent(Common.NOTIFICATION).setPackage(main.getPackageName()).putExtra("message", "").putExtra("result", -1));
        AppRun.idle();
        Intent load = shadowOf(main).getNextStartedService();
        while (!load.getComponent().getClassName().equals(DataIntentService.class.getName())) load = shadowOf(main).getNextStartedService();
        // handleIntent runs the service's work on the test thread, so the load is done before the
        // next idle delivers its broadcast to main.
        Robolectric.buildIntentService(DataIntentService.class, load).create().handleIntent();
        AppRun.idle();
    }

    private static void appendToRoute(File root, String line) throws Exception {
        // The true flag opens the file for appending, so each call adds one line after the lines
        // startWithRoute wrote.
        try (FileWriter w = new FileWriter(new File(root, "DotWalker/_route/Walk/route.dat"), true)) {
            w.write(line + "\n");
        }
    }

    @Test
    public void routeIsReloadedAndMainShowsItOrTellsTheErrorCode() throws Exception {
        MainActivity main = AppRun.startWithRoute(tmp.getRoot(), "Walk", ROUTE).get();
        appendToRoute(tmp.getRoot(), "pt;Gate;49.2030;16.6060;;;;");
        downloadFinished(main);
        // The two route points plus the appended Gate give 3.
        assertEquals(3, XmlPullParsing.GetSize());
        String status = ((TextView) main.findViewById(R.id.main_status)).getText().toString();
        assertTrue(status, status.startsWith("Walk\n" + main.getString(R.string.main_menu_points) + ": 3"));

        // A coordinate that is no number fails the load with code 3, which main shows.
        appendToRoute(tmp.getRoot(), "pt;Well;north;16.6080;;;;");
        // The route now also holds a line whose latitude is the word north.
        downloadFinished(main);
        // The text is read from the first child of the toast's view, so this depends on the layout
        // main gives its toasts.
        TextView toast = (TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(main.getString(R.string.app_connectionerr) + " 3", toast.getText().toString());
    }
}
