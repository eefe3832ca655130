/*
 * Checks the donate list opened from main's menu: its rows, the result it returns, and the page
 * main opens for a chosen amount. After a pick the list finishes with result code 132 and the row
 * index as extra Sel. AppRun.returnResult hands that to main, which starts a view intent for the
 * donation address. A second pass shows that picking the caption row starts nothing after the list
 * itself.
 */
package de.telnono.android.nav;

import static de.telnono.android.nav.OptionsListActivityTest.click;
import static de.telnono.android.nav.OptionsListActivityTest.openFromMenu;
import static de.telnono.android.nav.OptionsListActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cz.telsaza.dotwalker.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J33: the donate list (OLA 132) returns the chosen row to main, which opens that donation page. */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void chosenAmountOpensItsDonationPage() throws Exception {
        AppRun.useStub();
        MainActivity main = AppRun.start(tmp.getRoot()).get();
        OptionsListActivity donate = openFromMenu(main, 17);
        assertEquals(main.getString(R.string.donate), donate.getTitle().toString());
        assertEquals(Arrays.asList("Thank you for your support.", "PayPal 10 Euro", "PayPal 20 Euro", "PayPal 30 Euro",
                "PayPal 40 Euro", "PayPal 50 Euro", "PayPal"), rows(donate));
        click(donate, "PayPal 20 Euro");
        assertEquals(132, shadowOf(donate).getResultCode());
        // Index 0 is the caption row, so the 20 Euro row is index 2.
        assertEquals(2, shadowOf(donate).getResultIntent().getIntExtra("Sel", -1));
        AppRun.returnResult(main, donate);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Row index 2 becomes amount 20 in the query, with the currency fixed to EUR.
        assertEquals(Settings.DonateURL + "?currency_code=EUR&amount=20", page.getDataString());
        assertEquals(main.getString(R.string.donate), AppRun.spoken());

        // The caption row opens no page: the last screen started is still the donate list.
        donate = openFromMenu(main, 17);
        click(donate, "Thank you for your support.");
        AppRun.returnResult(main, donate);
        // The last activity started is the donate list that openFromMenu opened, so main started
        // no page for index 0.
        assertEquals(OptionsListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
