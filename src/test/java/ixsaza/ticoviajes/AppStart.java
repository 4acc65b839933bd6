package ixsaza.ticoviajes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import ixsaza.ticoviajes.push.MyFirebaseInstanceIDService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, with Robolectric as its host: Firebase's first-launch token
 * event, then the manifest's launcher activity; after its 3 s it prints the activity that shows and
 * saves that screen to target/pantalla.png. Run by the README's start command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Flags 0 and start id 1, as for the first start of the service.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        Activity launcher = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        long start = System.currentTimeMillis();
        // Waits up to 10 s for the launcher to finish itself after its 3 s. Idling runs its posted
        // callbacks, and the sleep lets real time pass.
        while (!launcher.isFinishing() && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the launcher started nothing in time, this is null and launch fails.
        Activity shown = launch(shadowOf(launcher).getNextStartedActivity());
        System.out.println("Showing: " + shown.getClass().getName());

        View screen = shown.getWindow().getDecorView();
        // The decor view has a size only because setup() laid it out; a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/pantalla.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/pantalla.png");
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the intent must name one explicitly.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
