/*
 * Drives RegistroActivity against the server with native graphics, so bitmaps hold real pixels.
 * One test picks a photo written to the public Pictures folder through the bottom picker,
 * registers, and then checks the saved session and name, the uploaded photo's colour and a login
 * with the new password. Other tests cover the permission request the photo makes, the checks on
 * each field and the refusal of a number already registered.
 */
package ixsaza.ticoviajes.registro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.PicassoProvider;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.Servidor;
import ixsaza.ticoviajes.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistroActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so no session is saved at the start of a
     * test.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("TICOVIAJESUSR", Context.MODE_PRIVATE);

    private RegistroActivity abrir() {
        return Robolectric.buildActivity(RegistroActivity.class).setup().get();
    }

    private void llenar(RegistroActivity registro, String nombre, String email, String password, String celular) {
        ((EditText) registro.findViewById(R.id.edtnombre)).setText(nombre);
        ((EditText) registro.findViewById(R.id.edtemail)).setText(email);
        ((EditText) registro.findViewById(R.id.edtpassword)).setText(password);
        ((EditText) registro.findViewById(R.id.edtcelular)).setText(celular);
    }

    @Test
    public void registersWithThePickedPhotoAndOpensMain() throws Exception {
        // Android creates the manifest's providers when the app starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "ixsaza.ticoviaje.pasajero.com.squareup.picasso");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A red 400×400 PNG written here is the image the picker lists for the test to pick.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap rojo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        rojo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        rojo.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "perfil.png"))) {
            out.write(png.toByteArray());
        }

        RegistroActivity registro = abrir();
        ImageView foto = registro.findViewById(R.id.foto);
        // The drawable before the pick, so the wait below can tell when a new image is shown.
        Drawable antes = foto.getDrawable();
        foto.performClick();
        // Idling shows the picker dialog so it can be found by its tag; its first child is the
        // picked image.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) registro.getSupportFragmentManager().findFragmentByTag("TedBottomPicker");
        ((ViewGroup) picker.getView()).getChildAt(0).performClick();
        // Picasso hands its results over in batches, after a delay on its dispatcher's clock.
        Servidor.esperar(() -> {
            // Each check moves the main looper on 50 ms, so Picasso's delayed batch is delivered;
            // the wait ends when a new, non-null drawable is shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return foto.getDrawable() != null && foto.getDrawable() != antes;
        });

        String celular = Servidor.nuevoCelular();
        llenar(registro, "Elena Castro", "elena@correo.example", "clave9", celular);
        registro.findViewById(R.id.btnregistro).performClick();
        Servidor.esperar(registro::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(registro).getNextStartedActivity().getComponent().getClassName());
        assertEquals("logged", prefs.getString("session", ""));
        assertEquals("Elena Castro", prefs.getString("nombre_usuario", ""));
        assertEquals(app.getString(R.string.text38) + " Elena Castro", ShadowToast.getTextOfLatestToast());
        // Downloads the uploaded photo from the address the app saved in the preferences.
        byte[] enviada = Servidor.descargar(prefs.getString("foto", ""));
        Bitmap recibida = BitmapFactory.decodeByteArray(enviada, 0, enviada.length);
        int centro = recibida.getPixel(recibida.getWidth() / 2, recibida.getHeight() / 2);
        // The centre pixel must be near red; ranges are used rather than an exact colour.
        assertTrue(Color.red(centro) > 200 && Color.green(centro) < 60 && Color.blue(centro) < 60);
        assertFalse(prefs.contains("password"));
        // Logging in with the new number and "clave9" succeeds, so the account was created with
        // the password typed in.
        assertEquals("true", Servidor.accion("action=login&celular=" + celular, "clave9").getString("response"));
    }

    @Test
    public void withoutPermissionsThePhotoAsksForThemAgainAfterADenial() {
        RegistroActivity registro = abrir();
        registro.findViewById(R.id.foto).performClick();
        // The photo asks for WRITE_EXTERNAL_STORAGE then CAMERA, with request code 101.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                shadowOf(registro).getLastRequestedPermission().requestedPermissions);
        assertEquals(101, shadowOf(registro).getLastRequestedPermission().requestCode);

        // denied once: Android now wants the reason shown, and the photo asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // A new activity with the rationale flag set still asks again with code 101.
        RegistroActivity otra = abrir();
        otra.findViewById(R.id.foto).performClick();
        assertEquals(101, shadowOf(otra).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusesEachEmptyFieldAMalformedEmailAndARegisteredNumber() throws Exception {
        RegistroActivity registro = abrir();
        // Each row holds name, email, password and phone, then the toast expected; each row has
        // exactly one empty or malformed field.
        String[][] casos = {
                {"", "f@correo.example", "clave", "88001", "Capture su nombre completo"},
                {"Fabio", "", "clave", "88001", "Capture su e-mail"},
                {"Fabio", "f@correo.example", "", "88001", "Capture su contraseña"},
                {"Fabio", "f@correo.example", "clave", "", "Capture su celular"},
                {"Fabio", "f-correo", "clave", "88001", "capture un formato de e-mail valido"}};
        for (String[] caso : casos) {
            llenar(registro, caso[0], caso[1], caso[2], caso[3]);
            registro.findViewById(R.id.btnregistro).performClick();
            assertEquals(caso[4], ShadowToast.getTextOfLatestToast());
        }

        String celular = Servidor.nuevoCelular();
        Servidor.registrar(celular, "clave", "Otro");
        llenar(registro, "Fabio", "f@correo.example", "clave", celular);
        // A valid form with a registered number reaches the server, whose refusal arrives
        // asynchronously.
        registro.findViewById(R.id.btnregistro).performClick();
        Servidor.esperar(() -> "El celular ya está registrado".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the activity stays open and no session is saved.
        assertFalse(registro.isFinishing());
        assertEquals("", prefs.getString("session", ""));
    }
}
