/*
 * Checks RouteRecord's saving and deleting against the file system in a temporary folder. The
 * cases are a save into a folder that already exists, a save blocked by a plain file that has the
 * route's name, and recursive deletion of folders holding several files and a subfolder.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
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

    /**
     * Starts a fresh recording with two fixes; as the assertions show, only the second, titled fix
     * reaches route.dat.
     */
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
        // The folder exists before saving, so SaveRecord has to write into it rather than need a
        // new one.
        assertTrue(trip.mkdirs());
        record("Trip point");
        RouteRecord.SaveRecord("Trip");

        assertEquals(Collections.singletonList("pt;Trip point;49.2;16.6;;;;"), Files.readAllLines(new File(trip, "route.dat").toPath()));
        assertEquals(Collections.singletonList("pt;First point;49.2;16.6;;;;"), Files.readAllLines(new File(routes, "First/route.dat").toPath()));
        // Besides route.dat, the save writes route.txt.
        assertTrue(new File(trip, "route.txt").exists());
    }

    @Test
    public void aRouteThatCannotBeWrittenIsNotReportedSaved() throws Exception {
        AppRun.start(tmp.getRoot());
        // A plain file holds the route's name, so no route.dat can be written under it.
        File walk = new File(tmp.getRoot(), "DotWalker/_route/Walk");
        walk.getParentFile().mkdirs();
        // A plain file takes the folder's name, so SaveRecord must throw instead of reporting
        // success.
        assertTrue(walk.createNewFile());
        record("Walk point");
        assertThrows(IOException.class, () -> RouteRecord.SaveRecord("Walk"));
    }

    @Test
    public void foldersWithSeveralFilesAreDeletedWhole() throws Exception {
        AppRun.start(tmp.getRoot());
        File audio = new File(tmp.getRoot(), "DotWalker/_audiorecord");
        File old = new File(tmp.getRoot(), "DotWalker/_route/Old");
        audio.mkdirs();
        new File(old, "sub").mkdirs();
        for (String name : new String[] {"a.3gp", "b.3gp", "c.3gp"}) {
            assertTrue(new File(audio, name).createNewFile() && new File(old, name).createNewFile());
        }
        // The audio temp folder is removed as a whole, not just emptied.
        RouteRecord.FlushAudioTempFolder();
        // Old holds three files and an empty subfolder, all of which must go.
        RouteRecord.DeleteRecursive(old);
        assertFalse(audio.exists());
        assertFalse(old.exists());
    }
}
