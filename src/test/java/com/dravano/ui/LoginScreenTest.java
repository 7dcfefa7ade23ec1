/*
 * Exercises the phone-number login screen with the SIM country set to gb, typing on the screen's
 * own keypad. type clicks one key per digit through KEYS; choose opens the country list and clicks
 * the row with the given code; register presses done and waits until either the SMS code field
 * shows or a toast appears. The tests read the code the server issued for the full international
 * number and type it. They then check the next screen, the stored access token and the self
 * contact, or, for bad input, the toast, the cleared field and that nothing was started.
 */
package com.dravano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravano.api.request.StubBackend;
import com.dravano.session.AppSessionPrefs;
import com.priberio.mirage.R;
import com.priberio.mirage.data.ContactRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    /**
     * Indexed by digit value, so KEYS[7] is the id of the 7 key.
     */
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    private LoginScreen login;

    @Before
    public void open() throws Exception {
        Screens.reset();
        // A gb SIM makes the screen open with the +44 dial code, which the first test checks
        // before changing country.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        login = Robolectric.buildActivity(LoginScreen.class).setup().get();
    }

    private void type(String digits) {
        for (char digit : digits.toCharArray()) {
            // Each key is clicked directly without idling the looper between digits. '7' - '0'
            // gives index 7, and any character that is not a digit falls outside the array.
            login.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    private TextView text(int id) {
        return (TextView) login.findViewById(id);
    }

    /** Picks the country in the list the country field opens. */
    private void choose(String code) throws Exception {
        text(R.id.login_screen_country_edittext).performClick();
        // The list view only exists while the picker is open, so its presence marks the picker as
        // ready.
        Screens.await(() -> login.findViewById(android.R.id.list) != null);
        ListView list = (ListView) login.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // There is no break after a match, so every row whose code matches is clicked.
            if (((Country) list.getItemAtPosition(i)).code.equals(code)) {
                list.performItemClick(null, i, i);
            }
        }
        // The result of this wait is ignored, so a picker that never closes shows up only in later
        // asserts.
        Screens.await(() -> login.findViewById(android.R.id.list) == null);
    }

    /** Types the number and presses done; true once the code step shows. */
    private boolean register(String number) throws Exception {
        type(number);
        login.findViewById(R.id.login_screen_phone_done).performClick();
        // Ending the wait on a toast as well keeps a refused number from stalling for the full 20
        // s.
        Screens.await(() -> text(R.id.login_screen_sms_code_edittext).getVisibility() == View.VISIBLE || Screens.toast() != null);
        return text(R.id.login_screen_sms_code_edittext).getVisibility() == View.VISIBLE;
    }

    @Test
    public void phoneNumberThenSmsCodeSignsUpAndOpensWelcomeProfile() throws Exception {
        assertEquals("+44 ", text(R.id.login_screen_phone_number_mcn).getText().toString());
        choose("US");
        assertEquals("+1 ", text(R.id.login_screen_phone_number_mcn).getText().toString());
        // 2015550123 with the +1 chosen above is the number +12015550123 whose code is read next.
        assertTrue(register("2015550123"));
        type(StubBackend.SERVER.smsCode("+12015550123"));
        Intent next = Screens.started(login);
        assertEquals(ProfileScreen.class.getName(), next.getComponent().getClassName());
        // The profile must open in its welcome mode, read from the "screen type" extra, with -1
        // when the extra is missing.
        assertEquals(ProfileScreen.SCREEN_TYPE_WELCOME, next.getIntExtra("screen type", -1));
        assertFalse(AppSessionPrefs.getInstance().getAccessToken().isEmpty());
        // The self contact keeps the full international number, dial code included.
        assertEquals("+12015550123", ContactRepository.getInstance().getSelfContact().getPath2());
    }

    @Test
    public void wrongCodeShowsTheInvalidCodeMessage() throws Exception {
        assertTrue(register("7700900301"));
        String code = StubBackend.SERVER.smsCode("+447700900301");
        // Typing 2222 when the real code is 1111, and 1111 otherwise, always gives a wrong code.
        type(code.equals("1111") ? "2222" : "1111");
        assertTrue(Screens.await(() -> login.getString(R.string.login_screen_invalid_code).equals(Screens.toast())));
        // After a wrong code the code field is emptied for a new try.
        assertEquals("", text(R.id.login_screen_sms_code_edittext).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void shortOrInvalidNumbersAreRefused() throws Exception {
        type("770");
        // Three digits, 770, are too few for the done button to be enabled.
        assertFalse(login.findViewById(R.id.login_screen_phone_done).isEnabled());
        // The extra digit makes 7700, enough for done; register is called with an empty string, so
        // it only presses done on that number.
        type("0");
        // a number with its dial code passes on the device; the server refuses it
        assertFalse(register(""));
        // The refusal arrives as the login-failed toast, which is what ended register's wait.
        assertEquals(login.getString(R.string.login_screen_login_failed), Screens.toast());
    }
}
