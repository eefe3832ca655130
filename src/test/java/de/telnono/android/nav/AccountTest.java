/*
 * Drives the share menu of OptionsListActivity against the local server set up by AppRun.useStub.
 * It does so through the NewRouteActivity form that the menu rows start for result. Each test
 * starts the app in a fresh temporary folder and empties the login kept in Settings with
 * signedInAs. It then clicks rows, fills the form with submit, and polls with AppRun.waitFor until
 * the background server call shows in the rows, the title, a toast or Settings. form must be
 * called after the click that starts a form, and submit returns that same form's result to the
 * parent.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J26: an account on the share server is registered, signed out, signed in and removed from OLA 22. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A new folder for each test serves as the app's data root, so route and settings files from
     * one test are not seen by the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The NewRouteActivity form that parent started. */
    static NewRouteActivity form(Activity parent) {
        // peekNextStartedActivityForResult leaves the started intent queued, so
        // AppRun.returnResult can still take it later. Building the form from that intent gives it
        // the extras the parent set.
        return Robolectric.buildActivity(NewRouteActivity.class, shadowOf(parent).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Types the texts into the form's fields (ids 11, 14, 17), presses OK and hands the result back. */
    static void submit(Activity parent, NewRouteActivity form, String... texts) {
        // texts[i] goes into the field ids[i], so at most three texts fit. Passing two, as sign-in
        // does, leaves the third field untouched.
        int[] ids = {11, 14, 17};
        for (int i = 0; i < texts.length; i++) ((EditText) form.findViewById(ids[i])).setText(texts[i]);
        // The form finishes only when it accepts its input, so the assertion stops a test whose
        // form refused the input before any result is handed back.
        form.findViewById(20).performClick();
        assertTrue(form.isFinishing());
        AppRun.returnResult(parent, form);
    }

    /**
     * Returns an empty string when no toast has been shown. Otherwise it reads the first child of
     * the toast's LinearLayout view, so it depends on toasts being built with that layout.
     */
    static String toast() {
        if (ShadowToast.getLatestToast() == null) return "";
        return ((TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    /**
     * Writes the static login fields straight into Settings. With empty strings the share menu
     * opens signed out. The watched peer is emptied too, so a value from an earlier test cannot
     * change what the menu shows.
     */
    static void signedInAs(String login, String password, String name) {
        Settings.LoginName = login;
        Settings.LoginPassword = password;
        Settings.TrackAccountName = name;
        Settings.WatchPeerName = "";
        Settings.WatchPeerFullName = "";
    }

    @Test
    public void registerSignOutSignInAndRemoveTheAccount() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        // Called after start but before the menu opens, so every share request made from the menu
        // goes to the local server.
        AppRun.useStub();
        signedInAs("", "", "");
        OptionsListActivity share = openFromMenu(main, 13);
        String signIn = main.getString(R.string.track_signin), signOut = main.getString(R.string.track_signout);

        click(share, main.getString(R.string.login_registration));
        // Registration takes the login, the full name and the password, in that order. This
        // password holds a space and a plus sign.
        submit(share, form(share), "jana@example.org", "Jana Nova", "jana 4+5");
        // The server answers on a background thread, so the test idles the looper until the menu
        // has switched to its signed-in rows.
        AppRun.waitFor(() -> rows(share).contains(signOut));
        // The title is the tracking label, a space, and the account name registered above.
        assertEquals(main.getString(R.string.tracking) + " Jana Nova", share.getTitle().toString());
        assertEquals("jana@example.org", Settings.LoginName);

        click(share, signOut);
        // Sign-out needs no server answer: the login is already empty straight after the click.
        assertEquals("", Settings.LoginName);
        assertTrue(rows(share).contains(signIn));

        click(share, signIn);
        submit(share, form(share), "jana@example.org", "jana 4+5");
        AppRun.waitFor(() -> rows(share).contains(signOut));
        assertEquals("Jana Nova", Settings.TrackAccountName);

        click(share, main.getString(R.string.account_remove));
        // Removal first asks for confirmation. Pressing Yes in that dialog is what starts the
        // server call.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        AppRun.waitFor(() -> rows(share).contains(signIn));
        assertEquals("account removed", toast());

        // The server no longer knows the account.
        click(share, signIn);
        submit(share, form(share), "jana@example.org", "jana 4+5");
        // The server refuses the removed account. The refusal shows as a toast starting with
        // ERROR, and the login is not kept.
        AppRun.waitFor(() -> toast().startsWith("ERROR"));
        assertEquals("", Settings.LoginName);
        assertFalse(rows(share).contains(signOut));
    }

    @Test
    public void aPasswordWithAnAmpersandAndASpaceServesEveryShareCall() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        signedInAs("", "", "");
        OptionsListActivity share = openFromMenu(main, 13);
        String signOut = main.getString(R.string.track_signout);
        // One back event is reused to leave each submenu and return to the share menu.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Registration and the account check after it.
        click(share, main.getString(R.string.login_registration));
        // The password a&b c holds an ampersand and a space. Each later share request must still
        // be accepted with it.
        submit(share, form(share), "jan@example.org", "Jan Kral", "a&b c");
        AppRun.waitFor(() -> rows(share).contains(signOut));
        assertEquals("Jan Kral", Settings.TrackAccountName);

        // Superpeers: Anna is added.
        click(share, main.getString(R.string.superpeers));
        // The superpeer list is loaded from the server. Its title appears once the list is shown.
        AppRun.waitFor(() -> share.getTitle().toString().equals(main.getString(R.string.superpeers)));
        // opt_f2 opens a form that takes only the superpeer's login.
        share.findViewById(R.id.opt_f2).performClick();
        submit(share, form(share), "anna@example.org");
        // The server turns the login into the full name, shown as the list's only row.
        AppRun.waitFor(() -> rows(share).equals(List.of("Anna Novakova")));
        share.onKeyDown(KeyEvent.KEYCODE_BACK, back);

        // Peers, then contacts and a message to one.
        click(share, main.getString(R.string.track_select));
        AppRun.waitFor(() -> share.getTitle().toString().equals(main.getString(R.string.track_select)));
        share.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        click(share, main.getString(R.string.track_message));
        // In the message screen the same button lists the contacts, which are fetched from the
        // server.
        share.findViewById(R.id.opt_f2).performClick();
        AppRun.waitFor(() -> rows(share).contains("Anna Novakova"));
        click(share, "Anna Novakova");
        // The one text given is the message body.
        submit(share, form(share), "Hello");
        AppRun.waitFor(() -> toast().equals(main.getString(R.string.track_messagesent)));

        // Removal.
        click(share, main.getString(R.string.account_remove));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonYes).performClick();
        AppRun.waitFor(() -> toast().equals("account removed"));
    }

    @Test
    public void incompleteOrCancelledFormsLeaveTheUserSignedOut() throws Exception {
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        AppRun.useStub();
        signedInAs("", "", "");
        OptionsListActivity share = openFromMenu(main, 13);

        // Registration needs all three fields.
        click(share, main.getString(R.string.login_registration));
        // Kept to drive by hand, because submit would fail its assertion on a form that stays
        // open.
        NewRouteActivity registration = form(share);
        ((EditText) registration.findViewById(11)).setText("karel@example.org");
        ((EditText) registration.findViewById(14)).setText("Karel");
        // With the password field empty, OK leaves the form open and shows the login_empty toast.
        registration.findViewById(20).performClick();
        assertFalse(registration.isFinishing());
        assertEquals(main.getString(R.string.login_empty), toast());

        // Back from the form returns to the share menu (its rows work again, below).
        registration.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Delivering the back result removes the registration intent from the parent's queue.
        // Without this, the next form(share) would peek this registration intent again instead of
        // the sign-in form.
        AppRun.returnResult(share, registration);
        assertFalse(share.isFinishing());

        // A wrong password is refused by the server and forgotten.
        click(share, main.getString(R.string.track_signin));
        // Sign-in with anna124, which the server rejects for this login.
        submit(share, form(share), "anna@example.org", "anna124");
        AppRun.waitFor(() -> toast().startsWith("ERROR"));
        assertEquals("", Settings.LoginName);
        // Both login fields stay empty after the refusal, so nothing half-signed-in is left in
        // Settings.
        assertEquals("", Settings.LoginPassword);
        assertTrue(rows(share).contains(main.getString(R.string.track_signin)));
    }
}
