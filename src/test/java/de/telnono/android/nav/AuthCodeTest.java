/*
 * Builds AuthActivity twice from an intent carrying an IMEI extra, types a code and presses each
 * of its two buttons. Both buttons finish with result code 99. button1 returns the typed code in
 * AuthRet, while button2 returns an empty string. A caller therefore tells the two outcomes apart
 * only by the extra, never by the result code.
 */
package de.telnono.android.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J32: the code screen, started by an intent, shows the IMEI it is given and returns the typed code as result 99. */
@RunWith(RobolectricTestRunner.class)
public class AuthCodeTest {
    /**
     * Each test case needs a new screen, because the first one is finishing after its button
     * press.
     */
    private static AuthActivity codeScreen() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class).putExtra("IMEI", "356938035643809");
        return Robolectric.buildActivity(AuthActivity.class, start).setup().get();
    }

    @Test
    public void showsTheImeiAndReturnsTheTypedCodeOrNothingOnCancel() {
        AuthActivity auth = codeScreen();
        assertEquals("356938035643809", ((TextView) auth.findViewById(R.id.textViewIMEI)).getText().toString());
        ((EditText) auth.findViewById(R.id.editTextAuth)).setText("7F3-K9");
        auth.findViewById(R.id.button1).performClick();
        assertTrue(auth.isFinishing());
        assertEquals(99, shadowOf(auth).getResultCode());
        assertEquals("7F3-K9", shadowOf(auth).getResultIntent().getStringExtra("AuthRet"));

        auth = codeScreen();
        ((EditText) auth.findViewById(R.id.editTextAuth)).setText("7F3-K9");
        // The typed code is ignored here: the result still has code 99, but AuthRet is empty.
        auth.findViewById(R.id.button2).performClick();
        assertEquals(99, shadowOf(auth).getResultCode());
        assertEquals("", shadowOf(auth).getResultIntent().getStringExtra("AuthRet"));
    }
}
