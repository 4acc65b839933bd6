/*
 * Sets up the device, the server and the signed-in user that every trip test starts from, and
 * offers steps that drive MainActivity through the trip screens. prepararDispositivo runs before
 * each test and leaves main and inicio null. A test must therefore call abrir, directly or through
 * conRuta or solicitado, before any view helper. conRuta and solicitado each build on the step
 * before, so a test can begin at the drawn route or at a pending request. conductor and sondear
 * then move the server's trip on and let one status poll bring the screen up to date. filas reads
 * the local trip table, so a test can compare it with the server.
 */
package ixsaza.ticoviajes.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.libraries.places.widget.AutocompleteActivity;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.Servidor;
import ixsaza.ticoviajes.database.Db;
import ixsaza.ticoviajes.main.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the trip tests share: a user registered on the server and logged in, the device's location
 * and places, and MainActivity with FragmentInicio, driven by its own views.
 */
public abstract class PantallaDeViaje {

    /**
     * Each point is {latitude, longitude}; fijarUbicacion reads index 0 as latitude and index 1 as
     * longitude. The geocoder registers the same points under place names, so a fix at SAN_JOSE
     * resolves to "Avenida Central, San José".
     */
    static final double[] SAN_JOSE = {9.9325, -84.0796};
    static final double[] HEREDIA = {10.0024, -84.1165};
    static final double[] AEROPUERTO = {9.9939, -84.2088};

    /**
     * app and prefs are set before each test; main and inicio stay null until abrir runs.
     */
    Application app;
    SharedPreferences prefs;
    LocationManager ubicacion;
    MainActivity main;
    FragmentInicio inicio;

    @Before
    public void prepararDispositivo() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The geocoder's place list is static, so it is cleared first; otherwise places from an
        // earlier test would pile up as duplicates.
        GeocoderDelDispositivo.lugares.clear();
        GeocoderDelDispositivo.agregar("Avenida Central, San José", SAN_JOSE);
        GeocoderDelDispositivo.agregar("Heredia centro", HEREDIA);
        GeocoderDelDispositivo.agregar("Aeropuerto Juan Santamaría", AEROPUERTO);
        ubicacion = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned on, and the fixes simulated below come from the GPS provider.
        shadowOf(ubicacion).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(ubicacion).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // A number not used before, so registering it cannot clash with an account made by another
        // test.
        String celular = Servidor.nuevoCelular();
        prefs = app.getSharedPreferences("TICOVIAJESUSR", Context.MODE_PRIVATE);
        // The server's new user id, the session flag and a device token are committed
        // synchronously before any activity is built, so MainActivity starts as this signed-in
        // user.
        prefs.edit().putString("id_usuario", Servidor.registrar(celular, "clave", "Pasajera"))
                .putString("session", "logged").putString("device_token", "token-" + celular).commit();
    }

    void abrir() {
        // setup takes the activity through create, start and resume; idling the main looper then
        // runs posted work, so the fragment is attached before it is looked up in the container.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        inicio = (FragmentInicio) main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
    }

    void fijarUbicacion(double[] punto) {
        // A 5 m accuracy and the current time make the fix fresh and precise; the idle afterwards
        // delivers it to the registered listeners.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(punto[0]);
        fix.setLongitude(punto[1]);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(ubicacion).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the whole activity, so ids from any view of the fragment work; it needs main set by
     * abrir.
     */
    View vista(int id) {
        return main.findViewById(id);
    }

    boolean visible(int id) {
        return vista(id).getVisibility() == View.VISIBLE;
    }

    String texto(int id) {
        // Casts to TextView, so an id of a view that is not a text view throws ClassCastException.
        return ((TextView) vista(id)).getText().toString();
    }

    void tocar(int id) {
        vista(id).performClick();
    }

    /** Taps a search field, types into the place search that opens, and hands its answer back. */
    void buscar(int campo, String lugar) {
        // The tap starts the place search; getNextStartedActivity consumes that intent, which is
        // then used to build the search activity.
        tocar(campo);
        Intent pedido = shadowOf(main).getNextStartedActivity();
        AutocompleteActivity busqueda = Robolectric.buildActivity(AutocompleteActivity.class, pedido).setup().get();
        // The form is the first child of the content root: its child 0 is the text box and child 1
        // the button. A change in that layout's order breaks these casts.
        ViewGroup formulario = (ViewGroup) ((ViewGroup) busqueda.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) formulario.getChildAt(0)).setText(lugar);
        formulario.getChildAt(1).performClick();
        // The search's result code and intent are handed to main for the request that started it,
        // as if the search activity had returned.
        shadowOf(main).receiveResult(pedido, shadowOf(busqueda).getResultCode(), shadowOf(busqueda).getResultIntent());
    }

    /** The device in San José, the drop-off searched, the route drawn: state 1. */
    void conRuta() throws InterruptedException {
        abrir();
        fijarUbicacion(SAN_JOSE);
        buscar(R.id.frmDestination, "aeropuerto");
        // The route arrives from a network request, so the step waits until a polyline is on the
        // map and the request button shows.
        Servidor.esperar(() -> !inicio.mMap.getPolylines().isEmpty() && visible(R.id.btnRequestRides));
    }

    /** A ride requested from the fare popup: state 3; answers its folio. */
    String solicitado() throws Exception {
        conRuta();
        tocar(R.id.btnRequestRides);
        Servidor.esperar(() -> visible(R.id.lnrProviderPopup));
        tocar(R.id.btnRequest);
        Servidor.esperar(() -> visible(R.id.lnrWaitingForProviders));
        // The folio comes from the server's checkstatus answer for this user, not from the screen.
        return Servidor.accion("action=checkstatus&id_usuario=" + prefs.getString("id_usuario", "")).getString("folio");
    }

    /** The driver app's step on the trip, then the next 3 s status poll and its answer. */
    void conductor(String folio, String paso, BooleanSupplier pantalla) throws Exception {
        // Every step sends the same driver name, vehicle, phone, rating and position. ViajeTest
        // checks the driver panel, the call number and the driver marker against these values.
        Servidor.accion("action=conductor&folio=" + folio + "&paso=" + paso + "&nombre_conductor=Luis%20Mora"
                + "&datos_vehiculo=Toyota%20Yaris%20ABC123&celular_conductor=70001111&rating=4"
                + "&latitud_conductor=9.9400&longitud_conductor=-84.0900");
        sondear(pantalla);
    }

    void sondear(BooleanSupplier pantalla) throws InterruptedException {
        // Moves the main looper's clock on by 3 s so one poll comes due, then waits until the
        // supplied screen condition holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Servidor.esperar(pantalla);
    }

    /** The rows of the local trip table: folio and id_status_viaje. */
    String filas() {
        StringBuilder filas = new StringBuilder();
        // try-with-resources closes both the cursor and the helper. An empty table gives ""; rows
        // with folio 77 in status 1 and folio 78 in status 2 give "77:1 78:2".
        try (Db db = new Db(app, "BD_TICOVIAJESUSR", null, 1);
             Cursor c = db.getReadableDatabase().rawQuery("select folio, id_status_viaje from viajes", null)) {
            while (c.moveToNext()) {
                filas.append(c.getString(0)).append(':').append(c.getInt(1)).append(' ');
            }
        }
        return filas.toString().trim();
    }
}
