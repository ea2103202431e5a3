/*
 * Checks which fragment MainActivity places in R.id.container at launch, depending on the
 * code_validated flag stored through TinyDB. launch builds the activity, runs the main looper's
 * queued work and then reads the container, so each test sees the fragment after its transaction
 * has committed. No backend is started here, so only the app's local choice of first screen is
 * tested.
 */
package com.zalvalor.freestate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.EnterCodeFragment;
import com.zalvalor.freestate.fragments.OnboardingIntroFragment;
import com.zalvalor.freestate.helpers.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's first screen: the unlock code until one is validated, then the log-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Fragment launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without idling, the queued fragment transaction may not have run yet, and
        // findFragmentById could return null.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void freshInstallOpensOnTheUnlockCodeScreen() {
        Fragment shown = launch();
        assertEquals(EnterCodeFragment.class, shown.getClass());
        assertEquals(shown.getString(R.string.enter_code),
                ((TextView) shown.getView().findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void validatedCodeShowsTheLogInScreen() {
        // Written before launch so the activity reads it while it is being set up.
        new TinyDB(RuntimeEnvironment.getApplication()).putBoolean("code_validated", true);
        assertEquals(OnboardingIntroFragment.class, launch().getClass());
    }
}
