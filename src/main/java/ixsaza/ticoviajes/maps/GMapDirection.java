package ixsaza.ticoviajes.maps;

import com.google.android.gms.maps.model.LatLng;

public class GMapDirection {

    /** The Google Directions JSON URL of a route from origin to destination. */
    public String getUrl(LatLng origin, LatLng destination, String mode, boolean sensor) {
        // Coordinates go in as Java's double text, unencoded. No key is added, and mode and sensor
        // are passed as given.
        return "https://maps.googleapis.com/maps/api/directions/json?"
                + "origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + destination.latitude + "," + destination.longitude
                + "&sensor=" + sensor
                + "&mode=" + mode;
    }
}
