/*
 * Checks Common.CreateNavigURL with a route of one point and no title or address. With target
 * index -1 it returns an empty string. With the target at index 0 it builds a walking link to that
 * point's coordinates.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonSlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void navigUrlWithoutTitleAddressOrTargetIsEmptyAndWithTargetUsesIt() {
        AppRun.start(tmp.getRoot());
        // Empties any route first, so the point added next sits at index 0 and matches the target
        // index set below.
        XmlPullParsing.CloseRoute();
        XmlPullParsing.AddPoint("Church", "", "", 49.2f, 16.6f, "", "");

        XmlPullParsing.CurrentTargetIndex = -1;
        assertEquals("", Common.CreateNavigURL(0, "", "", 49.1, 16.5, 0, 0, "", ""));

        XmlPullParsing.CurrentTargetIndex = 0;
        String url = Common.CreateNavigURL(0, "", "", 49.1, 16.5, 0, 0, "", "");
        assertTrue(url, url.contains("&destination=49.2") && url.contains("16.6") && url.contains("mode=walking"));
    }
}
