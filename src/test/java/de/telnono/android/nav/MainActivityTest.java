package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import cz.telsaza.dotwalker.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startMakesFoldersAndSetFilesShowsMainScreenAndSpeaksBroadcasts() {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        File dw = new File(tmp.getRoot(), "DotWalker");
        for (String f : new String[]{"_route", "_database", "app.set", "_route/data.set", "_database/data.set", "point.set", "_map_tiles/tiles.set"})
            assertTrue(f, new File(dw, f).exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_button_points).getVisibility());
        assertTrue(main.findViewById(R.id.main_button_nearest).isShown());
        assertTrue(main.findViewById(R.id.main_button_route).isShown());

        Intent say = new Intent(Common.NOTIFICATION).setPackage(main.getPackageName());
        say.putExtra("message", "hello walker").putExtra("result", 40);
        main.sendBroadcast(say);
        AppRun.idle();
        assertEquals("hello walker", AppRun.spoken());
    }
}
