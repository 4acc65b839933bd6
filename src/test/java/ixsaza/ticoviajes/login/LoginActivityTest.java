/*
 * Drives LoginActivity against the server: login with phone and password, the checks that refuse a
 * login, the shortcut taken with a saved session, the password reminder dialog and Facebook
 * sign-in. Each test registers a phone number not used before. The tests check what a login writes
 * to the shared preferences, that the password is never stored, and that the local trip table is
 * emptied.
 */
package ixsaza.ticoviajes.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.facebook.login.LoginManager;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.Servidor;
import ixsaza.ticoviajes.database.Db;
import ixsaza.ticoviajes.main.MainActivity;
import ixsaza.ticoviajes.push.MyFirebaseInstanceIDService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Robolectric gives each test a fresh application, so this store starts empty in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("TICOVIAJESUSR", Context.MODE_PRIVATE);

    private LoginActivity abrir() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void escribir(LoginActivity login, int id, String texto) {
        ((EditText) login.findViewById(id)).setText(texto);
    }

    private void assertOpensMain(LoginActivity login) {
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logsInWithCellAndPasswordAndTheDeviceToken() throws Exception {
        String celular = Servidor.nuevoCelular();
        String id = Servidor.registrar(celular, "clave1", "Ana Mora");
        // Runs the token service so a device token is in the preferences; without one the login is
        // refused with text0, as the next test shows.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        SQLiteDatabase db = new Db(app, "BD_TICOVIAJESUSR", null, 1).getWritableDatabase();
        // A leftover trip row, which a successful login must remove.
        db.execSQL("insert into viajes(folio, id_status_viaje) values ('77', 1)");

        LoginActivity login = abrir();
        escribir(login, R.id.edtcelular, celular);
        escribir(login, R.id.edtpassword, "clave1");
        login.findViewById(R.id.btnaccesar).performClick();
        // The server answers asynchronously, so the test waits for the activity to finish.
        Servidor.esperar(login::isFinishing);

        assertOpensMain(login);
        assertEquals(id, prefs.getString("id_usuario", ""));
        assertEquals("Ana Mora", prefs.getString("nombre_usuario", ""));
        assertEquals("logged", prefs.getString("session", ""));
        assertFalse(prefs.contains("password"));
        assertEquals(app.getString(R.string.text38) + " Ana Mora", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "viajes"));
    }

    @Test
    public void refusesAnEmptyFieldNoTokenAWrongPasswordAndNoConnection() throws Exception {
        String celular = Servidor.nuevoCelular();
        Servidor.registrar(celular, "clave1", "Beto Ruiz");
        LoginActivity login = abrir();
        escribir(login, R.id.edtcelular, celular);

        login.findViewById(R.id.btnaccesar).performClick();
        // The password is still empty, so the first click shows text24.
        assertEquals(app.getString(R.string.text24), ShadowToast.getTextOfLatestToast());

        escribir(login, R.id.edtpassword, "clave1");
        login.findViewById(R.id.btnaccesar).performClick();
        // Both fields are filled but no token service has run, so text0 is shown.
        assertEquals(app.getString(R.string.text0), ShadowToast.getTextOfLatestToast());

        // A token written directly lets the next click reach the server, this time with a wrong
        // password.
        prefs.edit().putString("device_token", "token-del-telefono").commit();
        escribir(login, R.id.edtpassword, "otra");
        login.findViewById(R.id.btnaccesar).performClick();
        Servidor.esperar(() -> "Celular o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.btnaccesar).isEnabled());

        // With no active network the click shows text23; the activity stays open and no session is
        // saved.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.btnaccesar).performClick();
        assertEquals(app.getString(R.string.text23), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals("", prefs.getString("session", ""));
    }

    @Test
    public void aSavedSessionGoesStraightToMain() {
        // The session flag alone makes the activity finish at start and open MainActivity.
        prefs.edit().putString("session", "logged").commit();
        LoginActivity login = abrir();
        assertTrue(login.isFinishing());
        assertOpensMain(login);
    }

    @Test
    public void remindsThePasswordOfARegisteredNumber() throws Exception {
        String celular = Servidor.nuevoCelular();
        Servidor.registrar(celular, "clave1", "Carmen Vega");
        LoginActivity login = abrir();
        login.findViewById(R.id.btnrecordar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        ((EditText) dialog.findViewById(R.id.edtrcelular)).setText(celular);
        dialog.findViewById(R.id.btnsolicitar).performClick();
        // The dialog closes as soon as the request is sent, before the server's answer arrives.
        assertFalse(dialog.isShowing());
        Servidor.esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Se ha reestablecido su contraseña"));
    }

    @Test
    public void reminderRefusesAnEmptyOrUnknownNumberAndCloses() throws Exception {
        LoginActivity login = abrir();
        login.findViewById(R.id.btnrecordar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnsolicitar).performClick();
        // An empty number shows text100 and leaves the dialog open.
        assertEquals(app.getString(R.string.text100), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.cerrar).performClick();
        assertFalse(dialog.isShowing());

        login.findViewById(R.id.btnrecordar).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtrcelular)).setText(Servidor.nuevoCelular());
        dialog.findViewById(R.id.btnsolicitar).performClick();
        Servidor.esperar(() -> "El celular no está registrado".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signsInWithTheDevicesFacebookAccount() throws Exception {
        String email = Servidor.nuevoCelular() + "@facebook.example";
        // The account set on LoginManager is the one the Facebook button signs in with; the
        // finally clears this static setting so other tests do not see it.
        LoginManager.setDeviceAccount(new JSONObject().put("id", "10001").put("name", "Dora Solís").put("email", email));
        try {
            LoginActivity login = abrir();
            login.findViewById(R.id.login_button).performClick();
            Servidor.esperar(login::isFinishing);

            assertOpensMain(login);
            assertEquals("Dora Solís", prefs.getString("nombre_usuario", ""));
            // The stored photo address is built from the account id.
            assertEquals("https://graph.facebook.com/10001/picture?type=large", prefs.getString("foto", ""));
            assertEquals("logged", prefs.getString("session", ""));
            // Calling registro_fb again with the same email returns the id stored at login; only
            // the email is meant to match here.
            assertEquals(Servidor.accion("action=registro_fb&nombre_usuario=x&email=" + email + "&device_token=&registro_completo=0")
                    .getString("id_usuario"), prefs.getString("id_usuario", ""));
        } finally {
            LoginManager.setDeviceAccount(null);
        }
    }
}
