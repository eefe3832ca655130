/*
 * Runs OpenStreetService directly, without an activity, and checks its results through the
 * broadcasts it sends, the files it writes and the requests a local HttpServer receives in place
 * of the Overpass endpoint. The first test covers updating all tiles when no tile folder exists,
 * the tile grid and bounding box for a 1 km radius at 60 N, and houses whose way names a node of
 * an earlier tile. The second test feeds several intents to one service instance and checks that
 * the last one's message reflects only its own tiles.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import cz.telsaza.dotwalker.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class OpenStreetServiceSlipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** First tile: three plain nodes. */
    private static final String TILE_A = "<osm version=\"0.6\"><node id=\"1\" lat=\"60.001\" lon=\"14.501\"/>"
            + "<node id=\"2\" lat=\"60.002\" lon=\"14.502\"/><node id=\"3\" lat=\"60.003\" lon=\"14.503\"/></osm>";
    /** Later tiles: one node and a house way that also names node 3 of the first tile. */
    private static final String TILE_B = "<osm version=\"0.6\"><node id=\"11\" lat=\"60.004\" lon=\"14.504\"/>"
            + "<way id=\"100\"><nd ref=\"3\"/><nd ref=\"11\"/><tag k=\"addr:street\" v=\"Main\"/>"
            + "<tag k=\"addr:housenumber\" v=\"5\"/></way></osm>";

    /**
     * Builds a service for the one intent, handles it on the calling thread and destroys the
     * service even when handling throws.
     */
    private static void run(Intent intent) {
        IntentServiceController<OpenStreetService> service = Robolectric.buildIntentService(OpenStreetService.class, intent).create();
        try {
            service.get().onHandleIntent(intent);
        } finally {
            service.destroy();
        }
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty folder; listFiles is null for a
     * plain file or a missing path.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    @Test
    public void updateAllWithoutTilesEndsAndTilesSpanTheLatitudesLongitudeWithoutStaleNodes() throws Exception {
        AppRun.start(tmp.getRoot());
        File tiles = new File(tmp.getRoot(), "DotWalker/_map_tiles");

        // Updating all tiles with no tile folder at all finishes and reports done.
        delete(tiles);
        run(new Intent().putExtra("updateall", true).putExtra("tile", true).putExtra("title", ""));
        // The app's own broadcasts (main also sends its status to the notification).
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Common.NOTIFICATION.equals(i.getAction())).toList();
        // A "result" of -1 in the last notification broadcast marks the run as ended; the default
        // of 0 keeps a missing extra from passing.
        assertEquals(-1, sent.get(sent.size() - 1).getIntExtra("result", 0));

        AtomicInteger requests = new AtomicInteger();
        AtomicReference<String> query = new AtomicReference<>();
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Overwritten on each request, so after both runs it holds the body of the last one,
            // the area download.
            query.set(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            // Only the first request gets TILE_A; every later one gets TILE_B.
            byte[] body = (requests.getAndIncrement() == 0 ? TILE_A : TILE_B).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        String overpass = Settings.OverpassURL;
        // OverpassURL is static, so it points at the local server only here and is restored in the
        // finally block.
        Settings.OverpassURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // 1 km around 60 N: 2 tile rows of latitude, and 1 km / cos(60) = 2 km each way: 4 tile columns.
            run(new Intent().putExtra("lat", 60.0).putExtra("lng", 14.5).putExtra("rad", 1.0).putExtra("tile", true).putExtra("title", ""));
            // 2 rows times 4 columns gives 8 tile requests.
            assertEquals(8, requests.get());
            // An area download spans the same 2 km each way in longitude.
            run(new Intent().putExtra("lat", 60.0).putExtra("lng", 14.5).putExtra("rad", 1.0).putExtra("title", "Area"));
        } finally {
            Settings.OverpassURL = overpass;
            server.stop(0);
        }
        Matcher box = Pattern.compile("w=\"([-0-9.]+)\" n=\"[-0-9.]+\" e=\"([-0-9.]+)\"").matcher(query.get());
        assertTrue(query.get(), box.find());
        // 2 km at about 111.3 km per degree is 0.01797 degrees, so the box runs from about
        // 14.48203 to 14.51797.
        assertEquals(14.5 - 0.01797, Double.parseDouble(box.group(1)), 1e-4);
        assertEquals(14.5 + 0.01797, Double.parseDouble(box.group(2)), 1e-4);

        // Every tile after the first gets its house, though the way names a node of the first tile.
        int houses = 0;
        for (File tile : tiles.listFiles()) {
            File dat = new File(tile, "route.dat");
            if (dat.exists() && new String(Files.readAllBytes(dat.toPath()), StandardCharsets.UTF_8).contains(";Main 5;60.004;14.504;")) houses++;
        }
        // Of the tiles, only the first received TILE_A, which has no house, leaving 7 with the
        // Main 5 line at node 11's position.
        assertEquals(7, houses);
    }

    /** The dialog message of the app's last "done" broadcast. */
    private static String lastMessage() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Common.NOTIFICATION.equals(i.getAction()) && i.getIntExtra("result", 0) == -1).toList();
        // Throws if no done broadcast has been sent, so a run that never ends fails here instead
        // of giving null.
        return sent.get(sent.size() - 1).getStringExtra("dialogmessage");
    }

    @Test
    public void aQueuedRequestInTheSameServiceStartsAfresh() throws Exception {
        AppRun.start(tmp.getRoot());
        AppRun.useStub();
        Intent area = new Intent().putExtra("lat", 49.2).putExtra("lng", 16.604).putExtra("rad", 0.5).putExtra("title", "Area");
        Intent tiles = new Intent().putExtra("lat", 49.2).putExtra("lng", 16.604).putExtra("rad", 0.5).putExtra("tile", true).putExtra("title", "");
        // One service instance handles all four intents below, so anything it keeps from one call
        // would show in the next call's output.
        IntentServiceController<OpenStreetService> service = Robolectric.buildIntentService(OpenStreetService.class, area).create();
        try {
            // Re-parsing the downloaded osm.xml gives the same points as the download itself.
            service.get().onHandleIntent(area);
            // This intent carries no position; its output under Again must equal the Area file.
            service.get().onHandleIntent(new Intent().putExtra("rad", -1.0).putExtra("title", "Again"));
            File db = new File(tmp.getRoot(), "DotWalker/_database");
            assertEquals(OpenStreetDownloadTest.read(new File(db, "Area/route.dat")), OpenStreetDownloadTest.read(new File(db, "Again/route.dat")));

            // The 6 tiles around the position, then updating them all counts these 6 again.
            service.get().onHandleIntent(tiles);
            service.get().onHandleIntent(new Intent().putExtra("updateall", true).putExtra("title", ""));
        } finally {
            service.destroy();
        }
        Context app = RuntimeEnvironment.getApplication();
        // The final message must count the same 6 tiles the tile download wrote, so a count
        // carried over from the earlier calls would change it.
        assertEquals(app.getString(R.string.app_updated) + "\n(" + app.getResources().getQuantityString(R.plurals.tiles_count, 6, 6) + ")", lastMessage());
    }
}
