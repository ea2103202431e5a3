/*
 * Drives the log-in form of MainActivity under Robolectric and checks what the app shows once the
 * backend that AppHarness starts before each test answers. Setup stores the validated-code flag
 * before the activity is built, so the launcher opens on the log-in rather than the code entry.
 * Each test types credentials through logIn, clicks log in, then polls with AppHarness.waitUntil,
 * because the reply arrives asynchronously.
 */
package com.zalvalor.freestate;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log-in on the launcher's screen against the running replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    MainActivity main;

    @Before
    public void launch() throws Exception {
        AppHarness.start();
        // Must come before buildActivity, since the launcher picks its first screen from this flag
        // when it starts, as StartTest shows.
        new TinyDB(RuntimeEnvironment.getApplication()).putBoolean("code_validated", true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        AppHarness.stop();
    }

    private void logIn(String email, String password) {
        ((EditText) main.findViewById(R.id.email)).setText(email);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.login).performClick();
    }

    @Test
    public void logInReachesHomeWithTheRealtimeConnectionUp() throws Exception {
        logIn("doctor@example.com", "Welcome2024");
        // Both conditions are polled together, so the test only goes on once the home fragment is
        // shown and the realtime flag is set.
        AppHarness.waitUntil("home and realtime", () -> main.mFragment instanceof AppFragment
                && dataSingleton.getInstance().isAblyConnected);
        assertEquals("Alice Morgan", dataSingleton.getInstance().currentHCP.name);
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        logIn("doctor@example.com", "Wrong-password1");
        // Waits for any dialog first; the exact wording is then compared, so a different message
        // fails the assertion instead of hanging.
        AppHarness.waitUntil("the refusal", () -> AppHarness.dialogText() != null);
        assertEquals("The e-mail address or password is incorrect.", AppHarness.dialogText());
    }
}
