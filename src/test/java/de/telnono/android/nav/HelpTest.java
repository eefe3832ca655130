/*
 * Drives the help menu opened from main: the web help list fetched from the share server, one of
 * its pages shown in AboutActivity, the privacy page in HelpActivity with larger and smaller text,
 * the about screen, a server error, and the offline menu. Robolectric only records the activities
 * main starts, so each screen is built by hand from the recorded intent. pick and next find the
 * intent for the wanted screen among all the recorded ones. Fetching the help list completes
 * later, so the waits go through AppRun.waitFor.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J29: the help menu (OLA 14) opens the privacy page with text size, the web help from the share server, and about. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Picks a row of the help menu and returns the screen main starts for it. */
    private static Intent pick(MainActivity main, String row, Class<? extends Activity> screen) {
        // Menu item 10 opens the help menu.
        OptionsListActivity help = openFromMenu(main, 10);
        click(help, row);
        AppRun.returnResult(main, help);
        return next(main, screen);
    }

    /** Waits for the given screen to be started, skipping other started intents. */
    private static Intent next(Activity a, Class<? extends Activity> screen) {
        // A one-element array lets the lambda store the match, because a lambda can only use
        // effectively final locals.
        Intent[] found = new Intent[1];
        AppRun.waitFor(() -> {
            // Reads started intents until the wanted class shows up or none are left, skipping
            // intents with no component. Intents read here are consumed, so a later call does not
            // see them again.
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens a web help page by its title and returns the AboutActivity that shows it. */
    private static AboutActivity webHelpPage(MainActivity main, String title) {
        // The list screen is built from the intent main started for the web help row.
        WebHelpActivity web = Robolectric.buildActivity(WebHelpActivity.class, pick(main, main.getString(R.string.menu_help_web), WebHelpActivity.class)).setup().get();
        ListView list = web.findViewById(R.id.WebOptListView);
        // The titles arrive after the list is fetched, so this waits until the adapter holds at
        // least one.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add((String) list.getAdapter().getItem(i));
        assertEquals(Arrays.asList("Getting started", "Routes and databases", "Sharing your position", "Privacy"), titles);
        // The row is clicked at the title's position among the four titles listed above.
        shadowOf(list).performItemClick(titles.indexOf(title));
        return Robolectric.buildActivity(AboutActivity.class, next(web, AboutActivity.class)).setup().get();
    }

    private static List<String> lines(Activity about) {
        // Each child of the info layout is one paragraph in its own TextView.
        LinearLayout info = about.findViewById(R.id.info);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < info.getChildCount(); i++) lines.add(((TextView) info.getChildAt(i)).getText().toString());
        return lines;
    }

    @Test
    public void privacyPageWithTextSizeWebHelpAndAbout() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // useStub is called after main starts and before any help is fetched.
        AppRun.useStub();

        AboutActivity page = webHelpPage(main, "Routes and databases");
        assertEquals("Routes and databases", page.getTitle().toString());
        // The Routes and databases page is split into three paragraphs.
        assertEquals(3, lines(page).size());
        assertTrue(lines(page).get(0), lines(page).get(0).startsWith("A route is an ordered list of points."));

        Intent privacy = pick(main, main.getString(R.string.menu_help_privacy_policy), HelpActivity.class);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, privacy).setup().get();
        WebView web = help.findViewById(R.id.webview);
        // The first load is the privacy page followed by Common.getHelpParams().
        assertEquals(Settings.ShareURL + "en/help/privacy.html" + Common.getHelpParams(), shadowOf(web).getLastLoadedUrl());
        shadowOf(help).clickMenuItem(R.id.action_larger);
        // Larger adds 5 to Settings.TextSize and the query carries tinv=1. With TextSize 20, the
        // clicks give 25, then 20, then 15, which is TextSize - 5.
        assertEquals(Settings.ShareURL + "en/help/privacy.html?tinv=1&tsize=" + (Settings.TextSize + 5), shadowOf(web).getLastLoadedUrl());
        shadowOf(help).clickMenuItem(R.id.action_smaller);
        shadowOf(help).clickMenuItem(R.id.action_smaller);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("tsize=" + (Settings.TextSize - 5)));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, pick(main, main.getString(R.string.main_menu_about), AboutActivity.class)).setup().get();
        assertEquals(main.getString(R.string.main_menu_about), about.getTitle().toString());
        // About shows a single line: the app name, a space and the version.
        assertEquals(Arrays.asList(main.getString(R.string.app_name) + " " + Common.AppVer), lines(about));
    }

    @Test
    public void onePartHelpTextOfflineMenuAndUnreachableHelp() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();

        // A page of one paragraph is shown as the whole block's text.
        AboutActivity page = webHelpPage(main, "Sharing your position");
        assertEquals(Arrays.asList("Register an account, then allow friends (superpeers) to see where you are. You can send them short messages."),
                lines(page));

        // A help folder that the server does not have reports the failure.
        Settings.ShareURL = Settings.ShareURL.replace("/share/", "/noshare/");
        // The screen is built directly from a fresh intent, so it reads the changed ShareURL when
        // it is created.
        Robolectric.buildActivity(WebHelpActivity.class, new Intent(main, WebHelpActivity.class)).setup();
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failure. Message: 400", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.useStub();

        // Offline, web help and privacy are left out; about keeps its id.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        OptionsListActivity help = openFromMenu(main, 10);
        assertEquals(Arrays.asList(main.getString(R.string.main_menu_help), main.getString(R.string.main_menu_about)), rows(help));
        click(help, main.getString(R.string.main_menu_about));
        // Rows are left out, not renumbered: about still returns Sel 3 even though it is only the
        // second row shown.
        assertEquals(27, shadowOf(help).getResultCode());
        assertEquals(3, shadowOf(help).getResultIntent().getIntExtra("Sel", -1));
    }
}
