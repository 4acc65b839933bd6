/*
 * Replaces Geocoder under Robolectric with lookups over a fixed list, so the address text in the
 * trip tests is predictable.
 */
package ixsaza.ticoviajes.fragments;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder in the trip tests: the places that the run gives it. A point gets the
 * nearest place; a name gets the places whose address contains it.
 */
@Implements(Geocoder.class)
public class GeocoderDelDispositivo {

    /**
     * Static, so it is shared by every Geocoder instance rather than held per instance.
     */
    static final List<Address> lugares = new ArrayList<>();

    static void agregar(String direccion, double[] punto) {
        Address lugar = new Address(Locale.getDefault());
        lugar.setAddressLine(0, direccion);
        lugar.setCountryName("Costa Rica");
        lugar.setLatitude(punto[0]);
        lugar.setLongitude(punto[1]);
        lugares.add(lugar);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> encontrados = new ArrayList<>();
        for (Address lugar : lugares) {
            // Keeps one nearest place and ignores maxResults. On a tie the earlier place stays,
            // and an empty list gives an empty result, which getCompleteAddressString turns into
            // an empty string.
            if (encontrados.isEmpty() || distancia(lugar, latitude, longitude) < distancia(encontrados.get(0), latitude, longitude)) {
                encontrados.clear();
                encontrados.add(lugar);
            }
        }
        return encontrados;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> encontrados = new ArrayList<>();
        for (Address lugar : lugares) {
            // A case-insensitive substring match on the first address line, capped at maxResults;
            // "Cartago" matches nothing unless such a place was added.
            if (lugar.getAddressLine(0).toLowerCase().contains(locationName.toLowerCase()) && encontrados.size() < maxResults) {
                encontrados.add(lugar);
            }
        }
        return encontrados;
    }

    private static double distancia(Address lugar, double latitude, double longitude) {
        // Straight-line distance in degrees, enough to rank places that lie close together.
        return Math.hypot(lugar.getLatitude() - latitude, lugar.getLongitude() - longitude);
    }
}
