package de.telnono.android.nav;

import static de.telnono.android.nav.AccountTest.form;
import static de.telnono.android.nav.AccountTest.signedInAs;
import static de.telnono.android.nav.AccountTest.submit;
import static de.telnono.android.nav.AccountTest.toast;
import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;

import cz.telsaza.dotwalker.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J27: peers from the share server are listed, watched (address spoken), routed to; sharing and superpeers. */
@RunWith(RobolectricTestRunner.class)
public class PeersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void peerIsWatchedAndRoutedToAndSuperpeersChange() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        AppRun.fix(main, 49.1950, 16.6000);
        signedInAs("anna@example.org", "anna123", "Anna Novakova");
        Settings.WatchPeer = false;
        Settings.ShareLocation = false;
        OptionsListActivity share = openFromMenu(main, 13);

        click(share, main.getString(R.string.track_select));
        AppRun.waitFor(() -> rows(share).contains("Petr Svoboda"));
        click(share, "Petr Svoboda");
        // Petr stands at Bar Kotva, Nadrazni 1.
        AppRun.waitFor(() -> AppRun.spoken() != null && AppRun.spoken().contains("Nadrazni 1"));
        assertTrue(AppRun.spoken(), AppRun.spoken().startsWith("Petr Svoboda"));
        assertTrue(rows(share).get(0), rows(share).get(0).startsWith("Petr Svoboda\n"));

        click(share, main.getString(R.string.track_announce));
        AppRun.idle();
        assertTrue(Settings.WatchPeer);
        assertEquals(main.getString(R.string.track_announce) + ": " + main.getString(R.string.app_yes), AppRun.spoken());

        // Share location switches the setting; main then sends the position once a minute.
        click(share, main.getString(R.string.track_sendloc));
        assertTrue(Settings.ShareLocation);
        click(share, main.getString(R.string.track_sendloc));
        assertFalse(Settings.ShareLocation);
        AppRun.idle();
        assertEquals(main.getString(R.string.track_sendloc) + ": " + main.getString(R.string.app_no), AppRun.spoken());

        click(share, main.getString(R.string.superpeers));
        AppRun.waitFor(() -> rows(share).equals(Arrays.asList("Petr Svoboda", "Eva Dvorakova")));
        click(share, "Eva Dvorakova");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        AppRun.waitFor(() -> rows(share).equals(Arrays.asList("Petr Svoboda")));
        share.findViewById(R.id.opt_f2).performClick();
        submit(share, form(share), "eva@example.org");
        AppRun.waitFor(() -> rows(share).equals(Arrays.asList("Petr Svoboda", "Eva Dvorakova")));
        assertEquals(main.getString(R.string.superpeers), share.getTitle().toString());
        share.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        click(share, main.getString(R.string.selpoint_navigate));
        Intent router = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(RouterActivity.class.getName(), router.getComponent().getClassName());
        assertEquals(49.1982, router.getDoubleExtra("lat_dest", 0), 1e-4);
        assertEquals(16.6046, router.getDoubleExtra("lng_dest", 0), 1e-4);
        assertEquals("Petr Svoboda", router.getStringExtra("point"));
    }

    @Test
    public void peerWithoutPositionUnknownSuperpeerAndClearedWatch() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        signedInAs("anna@example.org", "anna123", "Anna Novakova");
        OptionsListActivity share = openFromMenu(main, 13);

        // Eva never sent a position: that is said, and no route to her is offered.
        click(share, main.getString(R.string.track_select));
        AppRun.waitFor(() -> rows(share).contains("Eva Dvorakova"));
        click(share, "Eva Dvorakova");
        AppRun.waitFor(() -> main.getString(R.string.app_no_location).equals(AppRun.spoken()));
        assertEquals("eva@example.org", Settings.WatchPeerName);
        assertFalse(rows(share).contains(main.getString(R.string.selpoint_navigate)));

        // The last row of the peer list stops watching.
        click(share, main.getString(R.string.track_select));
        AppRun.waitFor(() -> rows(share).contains(main.getString(R.string.selpoint_del)));
        click(share, main.getString(R.string.selpoint_del));
        assertEquals("", Settings.WatchPeerName);
        assertFalse(rows(share).get(0).startsWith("Eva"));

        // An address the server does not know is not added.
        click(share, main.getString(R.string.superpeers));
        AppRun.waitFor(() -> rows(share).contains("Petr Svoboda"));
        share.findViewById(R.id.opt_f2).performClick();
        submit(share, form(share), "nobody@example.org");
        AppRun.waitFor(() -> toast().equals("user not found"));
        assertEquals(Arrays.asList("Petr Svoboda", "Eva Dvorakova"), rows(share));
        // The list behind the rows is kept: tapping a listed superpeer asks about that one.
        click(share, "Eva Dvorakova");
        assertTrue(PickLocationTest.dialogText(), PickLocationTest.dialogText().endsWith("Eva Dvorakova?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonNo).performClick();
    }

    private static String get(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void watchedPeerWithAPositionIsSaidOncePerMoveAndTheSharedPositionReachesThePeers() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // A server of its own: the positions sent here move no other test's peers. It is left running:
        // a share request may still be on its way.
        stubs.StubServer own = stubs.StubServer.start(0);
        String server = "http://127.0.0.1:" + own.port() + "/share/";
        Settings.ShareURL = server;
        signedInAs("anna@example.org", "anna123", "Anna Novakova");
        Settings.WatchPeer = Settings.ShareLocation = Settings.VibMessage = true;
        Settings.WatchPeerName = "petr@example.org";
        Settings.WatchPeerFullName = "Petr Svoboda";
        AppRun.fix(main, 49.1950, 16.6000, 0);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppRun.waitFor(() -> AppRun.spoken() != null && AppRun.spoken().startsWith("Petr Svoboda"));
        // The reply brought Petr's message to Anna.
        assertArrayEquals(new long[]{0, 100, 100, 200}, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // Petr, whom Anna lets see her, gets her position.
        AppRun.waitFor(() -> get(server + "requestloc.php?u=petr%40example.org&p=petr123").contains("lat=\"49.195"));

        // A minute with no move says nothing; after Petr moves 556 m north of Anna, he is said again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        get(server + "sendloc.php?u=petr%40example.org&p=petr123&lat=49.2000&lng=16.6000");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppRun.waitFor(() -> AppRun.spoken().contains("556"));
        List<String> said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        assertEquals(2, said.stream().filter(t -> t.startsWith("Petr Svoboda")).count());
        // The router goes where Petr was said last.
        assertEquals(49.2000, Settings.PeerLat, 1e-4);

        // Eva never sent a position: the minute's poll says nothing of her.
        Settings.WatchPeerName = "eva@example.org";
        Settings.WatchPeerFullName = "Eva Dvorakova";
        XmlPullParsing.Peer_Name.clear();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppRun.waitFor(() -> XmlPullParsing.Peer_Name.contains("eva@example.org"));
        assertTrue(AppRun.spoken(), AppRun.spoken().startsWith("Petr Svoboda"));
    }
}
