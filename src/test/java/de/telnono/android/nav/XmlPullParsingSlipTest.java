/*
 * Works on XmlPullParsing's static route state directly. A route file is written by hand and read
 * with ReadData_Async, then changed by delete, insert, save, reload and CopyTo, while each view
 * line must stay with the pt line above it. It also loads favourites and another route's points
 * into their own lists, checks that PointsSize of the open route does not change, compares equal
 * distances, and makes a new route with an empty name. The static fields set before each call are
 * the inputs that call reads, so they must be set first.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlPullParsingSlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, String... lines) throws Exception {
        // Creates the route folders first, since Files.write does not.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    @Test
    public void viewsStayWithTheirPointsRecordsAreFoundAndCountsKeep() throws Exception {
        AppRun.start(tmp.getRoot());
        File walk = new File(tmp.getRoot(), "DotWalker/_route/Walk");
        write(new File(walk, "route.dat"),
                "pt;A;50.0;14.0;;;ra;", "view;North;0;va;",
                "pt;B;50.1;14.1;;;;",
                "pt;C;50.2;14.2;;;;", "view;East;90;vc;");
        write(new File(walk, "ra.3gp"), "x");
        write(new File(walk, "va.3gp"), "x");
        Settings.MapTiles = false;
        XmlPullParsing.IsDatabase = false;
        XmlPullParsing.CurrentRoute = "Walk";
        // 0 is the success code, which the later reload, copy and read calls return too.
        assertEquals(0, XmlPullParsing.ReadData_Async());

        // Deleting A removes its views and its recordings inside the route folder; C keeps "East".
        XmlPullParsing.DeletePoint(0);
        assertFalse(new File(walk, "ra.3gp").exists());
        assertFalse(new File(walk, "va.3gp").exists());
        assertEquals(Collections.emptyList(), XmlPullParsing.arrayOfViewNames.get(0));
        assertEquals(Collections.singletonList("East"), XmlPullParsing.arrayOfViewNames.get(1));

        // Inserting Z in front keeps C's view at C's new index.
        XmlPullParsing.InsertPoint(0, "Z", "", 49.9f, 13.9f, "", "");
        assertEquals("C", XmlPullParsing.Point_Titles.get(2));
        assertEquals(Collections.singletonList("East"), XmlPullParsing.arrayOfViewNames.get(2));
        assertEquals(Collections.emptyList(), XmlPullParsing.arrayOfViewNames.get(0));

        // A saved view keeps its recording after a reload.
        XmlPullParsing.SaveData_Async();
        assertEquals(0, XmlPullParsing.ReadData_Async());
        assertEquals("C", XmlPullParsing.Point_Titles.get(2));
        assertEquals(Collections.singletonList("vc"), XmlPullParsing.arrayOfViewRecords.get(2));
        new File(tmp.getRoot(), "DotWalker/_route/Copy").mkdirs();
        XmlPullParsing.CopyToDest = "/DotWalker/_route/Copy";
        XmlPullParsing.CopyToTargetIndex = 2;
        // CopyToTargetIndex 2 is C, so the copied file holds C's line followed by its view line.
        assertEquals(0, XmlPullParsing.CopyTo());
        assertEquals(Arrays.asList("pt;C;50.2;14.2;;;;", "view;East;90;vc;"),
                Files.readAllLines(new File(tmp.getRoot(), "DotWalker/_route/Copy/route.dat").toPath()));

        // Loading favourites or another route's points leaves the open route's count alone.
        write(new File(tmp.getRoot(), "DotWalker/_fav/route.dat"), "pt;F1;50.3;14.3;;;;", "pt;F2;50.4;14.4;;;;");
        XmlPullParsing.FavPoints_Load();
        assertEquals(2, XmlPullParsing.Fav_Points.size());
        // 3 is Z, B and C. It stays the same after both loads.
        assertEquals(3, XmlPullParsing.PointsSize);
        XmlPullParsing.SelDataFolder = "/DotWalker/_route";
        XmlPullParsing.SelPointName = "Walk";
        assertEquals(0, XmlPullParsing.ReadSelData_Async());
        assertEquals(3, XmlPullParsing.Sel_Points.size());
        assertEquals(3, XmlPullParsing.PointsSize);

        // Equal distances compare as equal.
        XmlPullParsing.PointEntry p = new XmlPullParsing.PointEntry("P", "", "", 50f, 14f, 10.0, 0, "", "", "");
        XmlPullParsing.PointEntry q = new XmlPullParsing.PointEntry("Q", "", "", 50f, 14f, 10.0, 1, "", "", "");
        // Both have distance 10.0, so the comparator must return 0 even though their other fields
        // differ.
        assertEquals(0, new XmlPullParsing.DistComparator().compare(p, q));

        // A new route whose name is left empty (as typed, not a literal) gets the first free numbered folder.
        XmlPullParsing.NewRoute(new String(""), "", false, "Route", 0);
        // "Route 1" is the first free numbered name, and its folder is created as well.
        assertEquals("Route 1", XmlPullParsing.CurrentRoute);
        assertTrue(new File(tmp.getRoot(), "DotWalker/_route/Route 1").isDirectory());
    }
}
