/*
 * Walks a real trip on the server through the passenger screens: the fare popup, the request,
 * cancelling before and after acceptance, the driver's steps brought in by the status poll,
 * calling the driver, paying and rating. Each test checks the views as well as the two stores of
 * the trip: the local table, as "folio:status" from filas, and the server's checkstatus answer.
 * aceptado and finalizado leave the trip's folio in the field for later steps.
 */
package ixsaza.ticoviajes.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RatingBar;

import com.google.android.gms.maps.model.Marker;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.Servidor;
import ixsaza.ticoviajes.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The fare, the request and the trip, from the search for a driver to the rating. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderDelDispositivo.class)
public class ViajeTest extends PantallaDeViaje {

    /**
     * Set by aceptado and finalizado, so a test can act on the same trip afterwards.
     */
    private String folio;

    private boolean servidorSinViaje() throws Exception {
        // A "false" response from checkstatus means the server holds no active trip for this user.
        return "false".equals(Servidor.accion("action=checkstatus&id_usuario=" + prefs.getString("id_usuario", "")).getString("response"));
    }

    private void aceptado() throws Exception {
        folio = solicitado();
        conductor(folio, "aceptar", () -> visible(R.id.lnrProviderAccepted));
    }

    private void finalizado() throws Exception {
        folio = solicitado();
        // These steps are sent without driver data and without a poll, so the app sees only the
        // finished state after the poll that conductor runs next.
        for (String paso : new String[]{"aceptar", "llegar", "viajar"}) {
            Servidor.accion("action=conductor&folio=" + folio + "&paso=" + paso);
        }
        conductor(folio, "finalizar", () -> visible(R.id.lnrInvoice));
    }

    @Test
    public void theFareComesFromTheServerInThePopup() throws Exception {
        conRuta();
        tocar(R.id.btnRequestRides);
        Servidor.esperar(() -> visible(R.id.lnrProviderPopup));

        // Asks the server for the fare of the same 15.7 km and 31 minutes the popup shows, so the
        // expected text follows the server's current rates instead of fixed amounts.
        JSONObject tarifa = Servidor.accion("action=get_costo_viaje&distance=15.7&tiempo_estimado=31");
        assertEquals("15.7 Km", texto(R.id.lbldistance));
        assertEquals("31 mins", texto(R.id.lbltiempo_estimado));
        assertEquals(tarifa.getString("costo_inicial") + " Colones", texto(R.id.lblcostoinicial));
        // The per-km and total labels end in a space and the initial cost label does not; the
        // assertions match that exactly.
        assertEquals(tarifa.getString("precio_xkm") + " Colones ", texto(R.id.lblcostoxkm));
        assertEquals(tarifa.getString("costo_total") + " Colones ", texto(R.id.lblcostotal));
        assertFalse(visible(R.id.frmSource));
        assertTrue(vista(R.id.btnRequestRides).isEnabled());
    }

    @Test
    public void theFareNeedsBothPoints() {
        abrir();
        tocar(R.id.btnRequestRides);
        // With no route set, the request button only shows this toast and opens no popup.
        assertEquals("Please enter both pickup and drop locations", ShadowToast.getTextOfLatestToast());
        assertFalse(visible(R.id.lnrProviderPopup));
    }

    @Test
    public void aRequestIsStoredAsSearching() throws Exception {
        String folio = solicitado();
        // The only local row is the new trip, in status 1.
        assertEquals(folio + ":1", filas());
        assertFalse(visible(R.id.lnrProviderPopup));
        // The drawn route is removed while the app waits for drivers.
        assertTrue(inicio.mMap.getPolylines().isEmpty());
    }

    @Test
    public void cancellingTheSearchEmptiesTheTrip() throws Exception {
        solicitado();
        tocar(R.id.btnCancelRide);
        // Cancelling goes through the server, so the test waits for the waiting panel to close
        // before checking.
        Servidor.esperar(() -> !visible(R.id.lnrWaitingForProviders));

        assertEquals("Su Solicitud ha sido Cancelada", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(R.id.rtlStaticMarker));
        // Both stores are emptied: the local table and the server's record of the trip.
        assertEquals("", filas());
        assertTrue(servidorSinViaje());
    }

    @Test
    public void thePollFollowsTheDriverFromAcceptanceToTheInvoice() throws Exception {
        folio = solicitado();
        conductor(folio, "aceptar", () -> visible(R.id.lnrProviderAccepted));
        assertFalse(visible(R.id.lnrWaitingForProviders));
        assertEquals("Luis Mora", texto(R.id.lblnombreconductor));
        assertEquals("Toyota Yaris ABC123", texto(R.id.lblvehiculo));
        // The rating bar shows the rating of 4 sent with the step, compared with no tolerance.
        assertEquals(4, ((RatingBar) vista(R.id.rating_conductor)).getRating(), 0);
        // The first marker is the driver's, placed at the latitude 9.9400 sent by conductor.
        Marker chofer = inicio.mMap.getMarkers().get(0);
        assertEquals("Conductor", chofer.getTitle());
        assertEquals(9.94, chofer.getPosition().latitude, 1e-9);
        // The local status follows the server: 2 after aceptar, 8 after llegar and 3 after viajar.
        assertEquals(folio + ":2", filas());

        conductor(folio, "llegar", () -> visible(R.id.lnrAfterAcceptedStatus));
        assertEquals("El Conductor ha llegado", texto(R.id.lblStatus));
        assertEquals(folio + ":8", filas());

        // The status panel is already visible after llegar, so this step waits on the table
        // reaching status 3 instead.
        conductor(folio, "viajar", () -> filas().equals(folio + ":3"));
        assertEquals("Viajando hacia su Destino, !Feliz Viaje! ", texto(R.id.lblStatus));

        conductor(folio, "finalizar", () -> visible(R.id.lnrInvoice));
        assertFalse(visible(R.id.lnrProviderAccepted));
        // The invoice total must match the total the server reports for the trip.
        JSONObject viaje = Servidor.accion("action=checkstatus&id_usuario=" + prefs.getString("id_usuario", ""));
        assertEquals(viaje.getString("total") + " Colones", texto(R.id.txtcostotal));
        assertEquals("15.7 Km", texto(R.id.lbldistancia));
        assertEquals("Avenida Central, San José", texto(R.id.lblorigen));
        assertEquals("Aeropuerto Juan Santamaría", texto(R.id.lbldestino));
    }

    @Test
    public void anAcceptedTripThatTheServerNoLongerReportsIsCleared() throws Exception {
        aceptado();
        // The trip is cancelled on the server only, so the app can learn of it only through its
        // next poll.
        Servidor.accion("action=cancelar_viaje&folio=" + folio);
        sondear(() -> !visible(R.id.lnrProviderAccepted));
        assertTrue(visible(R.id.rtlStaticMarker));
        assertEquals("", filas());
    }

    @Test
    public void callsTheDriverWithThePermission() throws Exception {
        aceptado();
        // With the permission held, the tap starts the call at once, to the driver phone sent by
        // conductor.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        tocar(R.id.btnCall);
        Intent llamada = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:70001111", llamada.getDataString());
    }

    @Test
    public void withoutThePermissionTheCallWaitsForTheGrant() throws Exception {
        aceptado();
        tocar(R.id.btnCall);
        // Without the permission, the tap asks for exactly CALL_PHONE and starts no call.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertFalse(Intent.ACTION_CALL.equals(shadowOf(main).getNextStartedActivity().getAction()));

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Replays the grant through the request code main last used; the pending call then goes
        // out.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:70001111", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancellingAnAcceptedTripReturnsToTheStart() throws Exception {
        aceptado();
        tocar(R.id.btncancelarviaje);
        Servidor.esperar(() -> !visible(R.id.lnrProviderAccepted));
        assertTrue(visible(R.id.rtlStaticMarker));
        assertEquals("", filas());
        assertTrue(servidorSinViaje());
    }

    @Test
    public void payingMarksTheTripPaidAndAsksForTheRating() throws Exception {
        finalizado();
        tocar(R.id.btnPayNow);
        Servidor.esperar(() -> visible(R.id.lnrRateProvider));
        assertEquals(app.getString(R.string.text79), ShadowToast.getTextOfLatestToast());
        assertFalse(visible(R.id.lnrInvoice));
        // Paying moves the local status to 9.
        assertEquals(folio + ":9", filas());
    }

    @Test
    public void ratingNeedsStarsThenSendsTheFeedbackAndStartsAnew() throws Exception {
        finalizado();
        tocar(R.id.btnPayNow);
        Servidor.esperar(() -> visible(R.id.lnrRateProvider));

        tocar(R.id.btnCalificar);
        // Rating with no stars shows text77 and does not move on.
        assertEquals(app.getString(R.string.text77), ShadowToast.getTextOfLatestToast());

        ((RatingBar) vista(R.id.rating_calificacion)).setRating(4);
        tocar(R.id.btnCalificar);
        // After the rating is sent, main finishes and starts a new MainActivity, and both the
        // local table and the server are left without a trip.
        Servidor.esperar(main::isFinishing);
        assertEquals(app.getString(R.string.text80), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", filas());
        assertTrue(servidorSinViaje());
    }
}
