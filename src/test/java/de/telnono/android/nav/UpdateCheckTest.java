package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J31: UpdateService checks the version on the update host, downloads dw.zip and unzips it into the data root. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> replies = new ArrayList<>();

    /** Runs one command as a caller would and returns what its listener got. */
    private String run(MainActivity main, String cmd, String appVer, String url) {
        int before = replies.size();
        new UpdateService(main, cmd, appVer, new UpdateService.OnUpdateServiceResponseListener() {
            @Override
            public void onSuccess(String result) {
                replies.add(result);
            }

            @Override
            public void onFailure(String result) {
                replies.add("failure " + result);
            }
        }).execute(url);
        AppRun.waitFor(() -> replies.size() > before);
        return replies.get(before);
    }

    @Test
    public void newVersionIsFoundDownloadedAndUnzipReported() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        // The app is 1.52; the host offers dw 1.53.
        assertEquals("NewVer_OK", run(main, "checkver", Common.AppVer, Settings.UpdateURL + "/oko1/android/version.txt"));
        // An app at 1.5 is offered 1.53 too: its version must match whole, not as a part of 1.53.
        assertEquals("NewVer_OK", run(main, "checkver", "1.5", Settings.UpdateURL + "/oko1/android/version.txt"));

        assertEquals("Download_OK", run(main, "download", "1.53", Settings.UpdateURL));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "dw.zip"))) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        assertEquals(List.of("DotWalker/_route/Town Tour/route.dat", "readme.txt"), names);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Unzip extracts dw.zip into the data root: its route lands where the app reads routes.
        assertEquals("Unzip_OK", run(main, "unzip", "1.53", ""));
        assertTrue(new File(tmp.getRoot(), "readme.txt").exists());
        assertTrue(new File(tmp.getRoot(), "DotWalker/_route/Town Tour/route.dat").exists());
    }

    @Test
    public void sameVersionOrUnreachableHostOffersNothing() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        String version = Settings.UpdateURL + "/oko1/android/version.txt";
        assertEquals("", run(main, "checkver", "1.53", version));
        // A version text that cannot be read counts as no new version.
        assertEquals("", run(main, "checkver", "1.52", version.replace("version.txt", "missing.txt")));
        // A host that cannot be reached gives no "Download_OK" and writes no file.
        Settings.UpdateURL = "http://127.0.0.1:1/update";
        assertEquals("", run(main, "download", "1.53", Settings.UpdateURL));
        assertFalse(new File(tmp.getRoot(), "dw.zip").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Without dw.zip there is nothing to unzip: that is a failure.
        assertEquals("failure 400", run(main, "unzip", "1.53", ""));
        AppRun.useStub();
    }
}
