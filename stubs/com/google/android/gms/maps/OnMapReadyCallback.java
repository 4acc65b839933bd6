// Stand-in for the Google Maps SDK (a map renderer that needs Google Play services): the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
