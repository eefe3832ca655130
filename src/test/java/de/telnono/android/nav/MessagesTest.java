/*
 * Drives the messaging screens through two signed-in accounts that share one static inbox. Anna
 * writes to Petr, Petr reads the message and answers, and Anna's fetched inbox must then end with
 * Petr's reply carrying his name and mail. Each step switches account, reaches a screen by
 * clicking labelled rows, and waits for the confirming toast or title before it goes on. The
 * second test seeds the inbox with one message and checks that an empty reply and a refused
 * contact fetch both leave the count at one.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.AccountTest.form;
import static de.telnono.android.nav.AccountTest.signedInAs;
import static de.telnono.android.nav.AccountTest.submit;
import static de.telnono.android.nav.AccountTest.toast;
import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import cz.telsaza.dotwalker.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J28: a message is written to a contact, read in the recipient's inbox and answered. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Each test gets a fresh folder as the app's storage root, so files from one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Fetches the peer list (which brings the inbox) and goes back to the share menu. */
    private static void fetchInbox(OptionsListActivity share) {
        // Opening the peer list is what fetches the inbox; waiting for its title makes sure that
        // screen is up before Back is sent.
        click(share, share.getString(R.string.track_select));
        AppRun.waitFor(() -> share.getTitle().toString().equals(share.getString(R.string.track_select)));
        share.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void messageToAContactIsReadAndAnswered() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        // Inbox is static and outlives a single test, so it is emptied before any message is
        // counted.
        XmlPullParsing.Inbox.clear();
        signedInAs("anna@example.org", "anna123", "Anna Novakova");
        OptionsListActivity share = openFromMenu(main, 13);

        click(share, main.getString(R.string.track_message));
        share.findViewById(R.id.opt_f2).performClick();
        AppRun.waitFor(() -> rows(share).contains("Petr Svoboda"));
        assertEquals(main.getString(R.string.track_messagefor), share.getTitle().toString());
        click(share, "Petr Svoboda");
        // Cleared so that the wait below can only be met by a toast raised by this send.
        ShadowToast.reset();
        submit(share, form(share), "Bring the map");
        AppRun.waitFor(() -> toast().equals(main.getString(R.string.track_messagesent)));

        // The same share screen is reused as the recipient; no new activity is opened.
        signedInAs("petr@example.org", "petr123", "Petr Svoboda");
        fetchInbox(share);
        click(share, main.getString(R.string.track_message));
        click(share, "Bring the map");
        NewRouteActivity reply = form(share);
        // The reply form's title names the original sender, here Anna.
        assertEquals(main.getString(R.string.track_messagefor) + " Anna Novakova", reply.getTitle().toString());
        ShadowToast.reset();
        submit(share, reply, "On my way");
        AppRun.waitFor(() -> toast().equals(main.getString(R.string.track_messagesent)));

        signedInAs("anna@example.org", "anna123", "Anna Novakova");
        share.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fetchInbox(share);
        click(share, main.getString(R.string.track_message));
        assertTrue(rows(share).toString(), rows(share).contains("On my way"));
        // The newest entry is the last one added, so it must be Petr's reply with his address.
        XmlPullParsing.MessageEntry last = XmlPullParsing.Inbox.get(XmlPullParsing.Inbox.size() - 1);
        assertEquals("Petr Svoboda", last.from);
        assertEquals("petr@example.org", last.fromMail);
    }

    @Test
    public void emptyReplyAndRefusedContactListSendNothing() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        XmlPullParsing.Inbox.clear();
        // One seeded message makes the title end in " (1)"; both checks below rely on that count
        // staying at one.
        XmlPullParsing.Inbox.add(new XmlPullParsing.MessageEntry("Hello", "Petr Svoboda", "petr@example.org", "", false));
        // This password differs from the one Anna uses in the other test, which is what makes the
        // contact fetch at the end fail.
        signedInAs("anna@example.org", "anna124", "Anna Novakova");
        OptionsListActivity share = openFromMenu(main, 13);
        click(share, main.getString(R.string.track_message));
        assertEquals(main.getString(R.string.track_message) + " (1)", share.getTitle().toString());

        // A reply needs text.
        click(share, "Hello");
        NewRouteActivity reply = form(share);
        ((EditText) reply.findViewById(11)).setText("");
        // With the text emptied, the form must stay open and report "empty value" instead of
        // sending.
        reply.findViewById(20).performClick();
        assertFalse(reply.isFinishing());
        assertEquals("empty value", toast());

        // With a wrong password the server gives no contacts: its answer is shown, the inbox stays.
        share.findViewById(R.id.opt_f2).performClick();
        AppRun.waitFor(() -> toast().equals("wrong login or password"));
        assertEquals(main.getString(R.string.track_message) + " (1)", share.getTitle().toString());
    }
}
