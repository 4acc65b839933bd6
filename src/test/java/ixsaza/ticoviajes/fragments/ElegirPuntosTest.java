/*
 * Drives the trip screen's point selection through inicio, the fragment in main, with
 * GeocoderDelDispositivo answering every address lookup. Each test opens the screen and feeds
 * location fixes, place searches or picker results. It then checks the map's markers, camera
 * target and zoom, drawn polylines and which views show. Route drawing and measuring finish
 * asynchronously, so those checks go through Servidor.esperar, which idles the main looper until
 * the condition holds or 15 s pass.
 */
package ixsaza.ticoviajes.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.Servidor;
import ixsaza.ticoviajes.main.FijarDestino;
import ixsaza.ticoviajes.main.FijarSalida;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Where the trip starts and ends, its route, back, and the location settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderDelDispositivo.class)
public class ElegirPuntosTest extends PantallaDeViaje {

    /**
     * 1e-5 degrees is the resolution of the encoded polyline, so decoded points pass as equal.
     */
    private static void assertEn(double[] punto, LatLng posicion) {
        assertEquals(punto[0], posicion.latitude, 1e-5);
        assertEquals(punto[1], posicion.longitude, 1e-5);
    }

    /**
     * Markers are compared in the order the map returns them, and their number must match exactly.
     */
    private void assertMarcadores(double[]... puntos) {
        List<Marker> marcadores = inicio.mMap.getMarkers();
        assertEquals(puntos.length, marcadores.size());
        for (int i = 0; i < puntos.length; i++) {
            assertEn(puntos[i], marcadores.get(i).getPosition());
        }
    }

    @Test
    public void theFirstFixCentresTheMapAndFillsThePickup() {
        abrir();
        // No fix has arrived yet, so the map knows no location.
        assertNull(inicio.mMap.getMyLocation());
        fijarUbicacion(SAN_JOSE);

        assertEn(SAN_JOSE, inicio.mMap.getCameraPosition().target);
        // The first fix centres the map at zoom 14 and geocodes the pickup address.
        assertEquals(14, inicio.mMap.getCameraPosition().zoom, 0);
        assertMarcadores(SAN_JOSE);
        assertEquals("Avenida Central, San José", texto(R.id.source));

        // A second fix neither recentres the map nor replaces the pickup: only the first one
        // counts.
        fijarUbicacion(HEREDIA);
        assertEn(SAN_JOSE, inicio.mMap.getCameraPosition().target);
        assertEquals("Avenida Central, San José", texto(R.id.source));
    }

    @Test
    public void placeSearchSetsBothPointsAndRequestsTheRoute() throws Exception {
        abrir();
        buscar(R.id.frmSource, "heredia");
        assertEquals("Heredia centro", texto(R.id.source));
        // A pickup search alone places only the pickup marker.
        assertMarcadores(HEREDIA);

        buscar(R.id.frmDestination, "aeropuerto");
        assertEquals("Aeropuerto Juan Santamaría", texto(R.id.destination));
        // The destination marker comes first, then the pickup.
        assertMarcadores(AEROPUERTO, HEREDIA);
        assertEn(AEROPUERTO, inicio.mMap.getCameraPosition().target);
        // With both points set, the camera goes to the destination at zoom 10.
        assertEquals(10, inicio.mMap.getCameraPosition().zoom, 0);
        // The route comes back asynchronously, so the test waits for a polyline.
        Servidor.esperar(() -> !inicio.mMap.getPolylines().isEmpty());
    }

    @Test
    public void aSearchThatFindsNothingChangesNothing() {
        abrir();
        fijarUbicacion(SAN_JOSE);
        // No place contains "Cartago", so the search finds nothing and the pickup text and marker
        // stay.
        buscar(R.id.frmSource, "Cartago");
        assertEquals("Avenida Central, San José", texto(R.id.source));
        assertMarcadores(SAN_JOSE);
    }

    @Test
    public void theRouteIsDrawnFromTheDecodedStepsAndMeasured() throws Exception {
        conRuta();
        Polyline ruta = inicio.mMap.getPolylines().get(0);
        assertEquals(Color.BLUE, ruta.getColor());
        // two steps that meet half way, each: its start, its three decoded points, its end
        assertEquals(10, ruta.getPoints().size());
        assertEn(SAN_JOSE, ruta.getPoints().get(0));
        assertEn(SAN_JOSE, ruta.getPoints().get(1));
        assertEn(AEROPUERTO, ruta.getPoints().get(9));
        // Each step gives five points, at indices 0 to 4 and 5 to 9, so index 5 is the second
        // step's start, the half-way point.
        assertEn(new double[]{(SAN_JOSE[0] + AEROPUERTO[0]) / 2, (SAN_JOSE[1] + AEROPUERTO[1]) / 2}, ruta.getPoints().get(5));
        // the first leg's "15.7 km" and "31 mins"
        assertEquals(15.7, inicio.distance, 0);
        assertEquals("31", inicio.tiempo);
        assertTrue(visible(R.id.btnRequestRides));
        assertTrue(visible(R.id.rltback));
        assertFalse(visible(R.id.rtlStaticMarker));
    }

    @Test
    public void aRouteUnderAKilometreOrOverAnHourIsMeasuredInKilometresAndMinutes() throws Exception {
        GeocoderDelDispositivo.agregar("Teatro Nacional", new double[]{9.9337, -84.0771});
        GeocoderDelDispositivo.agregar("Puntarenas", new double[]{9.9763, -84.8384});
        abrir();
        fijarUbicacion(SAN_JOSE);
        buscar(R.id.frmDestination, "teatro");
        // "305 m" and "1 min"
        Servidor.esperar(() -> visible(R.id.btnRequestRides));
        // 305 m is stored as 0.3 in kilometres.
        assertEquals(0.3, inicio.distance, 0);
        assertEquals("1", inicio.tiempo);

        buscar(R.id.frmDestination, "puntarenas");
        // "83.2 km" and "2 hours 46 mins"
        Servidor.esperar(() -> inicio.distance > 1);
        assertEquals(83.2, inicio.distance, 0);
        // 2 hours 46 mins adds up to 2 × 60 + 46 = 166 minutes.
        assertEquals("166", inicio.tiempo);
    }

    /**
     * getMapAsync answers only once the main looper runs, so the looper is idled before the map is
     * read; the array lets the lambda store it.
     */
    private GoogleMap mapaDe(FijarSalida selector) {
        GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) selector.getSupportFragmentManager().findFragmentById(R.id.mapa)).getMapAsync(m -> mapa[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return mapa[0];
    }

    @Test
    public void theMapPickersReturnTheCentreOfTheirMap() throws Exception {
        abrir();
        fijarUbicacion(SAN_JOSE);

        tocar(R.id.fijarsalida);
        // The pickup picker is started with the current pickup address as an extra.
        Intent pedido = shadowOf(main).getNextStartedActivity();
        assertEquals(FijarSalida.class.getName(), pedido.getComponent().getClassName());
        assertEquals("Avenida Central, San José", pedido.getStringExtra("direccion_salida"));
        FijarSalida salida = Robolectric.buildActivity(FijarSalida.class, pedido).setup().get();
        GoogleMap mapa = mapaDe(salida);
        assertEn(SAN_JOSE, mapa.getCameraPosition().target);
        // Moving the picker's camera sets its centre, which confirm returns.
        mapa.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(HEREDIA[0], HEREDIA[1])));
        salida.findViewById(R.id.btnConfirmar).performClick();
        // The picker's result is handed to main by hand, as if the picker had finished in front of
        // it.
        shadowOf(main).receiveResult(pedido, shadowOf(salida).getResultCode(), shadowOf(salida).getResultIntent());
        assertEquals("Heredia centro", texto(R.id.source));
        assertMarcadores(HEREDIA);

        tocar(R.id.fijardestino);
        pedido = shadowOf(main).getNextStartedActivity();
        // With no drop-off chosen, the picker gets an empty latitude, so its map waits for a
        // location fix.
        assertEquals("", pedido.getStringExtra("latitud_destino"));
        FijarDestino destino = Robolectric.buildActivity(FijarDestino.class, pedido).setup().get();
        mapa = mapaDe(destino);
        // That fix is what centres the drop-off picker's map.
        fijarUbicacion(SAN_JOSE);
        assertEn(SAN_JOSE, mapa.getCameraPosition().target);
        mapa.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(AEROPUERTO[0], AEROPUERTO[1])));
        destino.findViewById(R.id.btnConfirmar).performClick();
        shadowOf(main).receiveResult(pedido, shadowOf(destino).getResultCode(), shadowOf(destino).getResultIntent());
        assertEquals("Aeropuerto Juan Santamaría", texto(R.id.destination));
        assertMarcadores(AEROPUERTO, HEREDIA);
        // Both points set from pickers also lead to a route and the request button.
        Servidor.esperar(() -> !inicio.mMap.getPolylines().isEmpty() && visible(R.id.btnRequestRides));
    }

    @Test
    public void doneTakesThePickupAtTheDeviceAndTheDropOffAtTheMapCentre() {
        abrir();
        fijarUbicacion(SAN_JOSE);
        // The map centre now lies on the airport while the device stays at San José.
        inicio.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(AEROPUERTO[0], AEROPUERTO[1])));
        tocar(R.id.btnDone);

        // Done keeps the device's place as pickup and geocodes the map centre as drop-off; both
        // addresses end with the country after two spaces.
        assertEquals("Avenida Central, San José  Costa Rica", inicio.source_address);
        assertEquals("Aeropuerto Juan Santamaría  Costa Rica", inicio.dest_address);
        // dest_lat holds the centre's latitude as a string.
        assertEquals("" + AEROPUERTO[0], inicio.dest_lat);
        assertEn(AEROPUERTO, inicio.mMap.getCameraPosition().target);
        // The camera then sits on the drop-off at zoom 15.
        assertEquals(15, inicio.mMap.getCameraPosition().zoom, 0);
        assertTrue(visible(R.id.btnRequestRides));
        assertFalse(visible(R.id.rtlStaticMarker));
    }

    @Test
    public void backReturnsToChoosingPoints() throws Exception {
        conRuta();
        tocar(R.id.btnRequestRides);
        // Requesting rides opens the provider popup asynchronously, hence the wait.
        Servidor.esperar(() -> visible(R.id.lnrProviderPopup));
        tocar(R.id.imgBack);

        // Back closes the popup, clears the drop-off and the route, keeps the pickup and shows the
        // point choosers again.
        assertFalse(visible(R.id.lnrProviderPopup));
        assertFalse(visible(R.id.btnRequestRides));
        assertTrue(visible(R.id.rtlStaticMarker));
        assertTrue(visible(R.id.frmSource));
        assertEquals("", texto(R.id.destination));
        assertEquals("Avenida Central, San José", texto(R.id.source));
        assertTrue(inicio.mMap.getPolylines().isEmpty());
    }

    @Test
    public void theLocationSettingsAreAskedForOnlyWhenTheNetworkProviderIsOff() {
        abrir();
        // With the network provider on, opening the screen starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(ubicacion).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        abrir();
        // With the network provider off, opening the screen asks for the location settings,
        // started for a result.
        Intent ajustes = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.getAction());
        assertEquals(1450, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
