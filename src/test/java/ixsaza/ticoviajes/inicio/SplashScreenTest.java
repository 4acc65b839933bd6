/*
 * Checks that the launcher intent opens SplashScreen, that the splash finishes no sooner than 3 s
 * of real time and then starts LoginActivity, and that this login screen shows its phone field and
 * a login button that has a click listener.
 */
package ixsaza.ticoviajes.inicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void launcherShowsSplashThenOpensLoginAfterThreeSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());

        long start = System.currentTimeMillis();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // The delay is measured on the wall clock, so the test sleeps and idles the main looper
        // every 50 ms. The 10 s cap makes a splash that never finishes fail the test instead of
        // hanging it.
        while (!splash.isFinishing() && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(splash.isFinishing());
        // At least 3000 ms of real time passed before the splash finished.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The login screen is built from the very intent the splash started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.edtcelular) instanceof EditText);
        assertTrue(login.findViewById(R.id.btnaccesar).hasOnClickListeners());
    }
}
