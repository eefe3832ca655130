package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteRecordSlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void record(String title) {
        RouteRecord.Init();
        RouteRecord.AddLoc(0.0, 0.0, "", "", "");
        RouteRecord.AddLoc(49.2, 16.6, "", "", title);
    }

    @Test
    public void savingIntoAnExistingRouteFolderWritesThere() throws Exception {
        AppRun.start(tmp.getRoot());
        File routes = new File(tmp.getRoot(), "DotWalker/_route");
        record("First point");
        RouteRecord.SaveRecord("First");

        File trip = new File(routes, "Trip");
        assertTrue(trip.mkdirs());
        record("Trip point");
        RouteRecord.SaveRecord("Trip");

        assertEquals(Collections.singletonList("pt;Trip point;49.2;16.6;;;;"), Files.readAllLines(new File(trip, "route.dat").toPath()));
        assertEquals(Collections.singletonList("pt;First point;49.2;16.6;;;;"), Files.readAllLines(new File(routes, "First/route.dat").toPath()));
        assertTrue(new File(trip, "route.txt").exists());
    }
}
