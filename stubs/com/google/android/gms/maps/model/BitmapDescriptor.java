// Stand-in for the Google Maps SDK (a map renderer that needs Google Play services): a marker's image.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
