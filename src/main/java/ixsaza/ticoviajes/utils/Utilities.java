/*
 * Helpers for reverse geocoding through the platform Geocoder and for debug logging.
 */
package ixsaza.ticoviajes.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Utilities {

    /** The address of a point, its lines joined, or "" when the geocoder finds none. */
    public String getCompleteAddressString(Context context, double latitude, double longitude) {
        String direccion = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Only the first, best match is asked for.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                StringBuilder lineas = new StringBuilder();
                // getMaxAddressLineIndex is the last index, hence <=; it is -1 when the address
                // has no lines, which leaves the text empty.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0) lineas.append(", ");
                    lineas.append(address.getAddressLine(i));
                }
                direccion = lineas.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return direccion;
    }

    public void print(String tag, String text) {
        Log.d(tag, text);
    }
}
