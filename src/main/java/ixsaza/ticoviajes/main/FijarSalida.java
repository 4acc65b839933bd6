/*
 * Lets the user place a point by moving the map under a fixed centre. onCreate shows the address
 * passed in and waits for the map. onMapReady either jumps to the passed coordinates or asks for
 * location fixes. Every camera change stores the new centre in centro and geocodes it into
 * direccion, and the confirm button reads both back, so the result is whatever the map last
 * showed. Subclasses change only sufijo, which names every extra read and written.
 */
package ixsaza.ticoviajes.main;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.utils.MyBoldTextView;
import ixsaza.ticoviajes.utils.Utilities;

/**
 * Picks the pickup point on a map: the map starts on the point given in the extras (or on the
 * device's location when none is given), shows the address of its centre as it moves, and the
 * confirm button returns the centre as direccion_salida, latitud_salida and longitud_salida.
 */
public class FijarSalida extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationChangeListener {

    GoogleMap mMap;
    /**
     * The last camera target; it is null until the camera first reports a position, and confirming
     * does nothing while it is null.
     */
    LatLng centro;
    MyBoldTextView direccion;
    Utilities utils = new Utilities();

    /** The suffix of the extras: "_salida" here, "_destino" in FijarDestino. */
    protected String sufijo() {
        return "_salida";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fijar);

        direccion = findViewById(R.id.direccion);
        direccion.setText(getIntent().getStringExtra("direccion" + sufijo()));

        findViewById(R.id.btnConfirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (centro != null) {
                    Intent data = new Intent();
                    data.putExtra("direccion" + sufijo(), direccion.getText().toString());
                    // Coordinates travel as strings, the same form that onMapReady parses from the
                    // incoming extras.
                    data.putExtra("latitud" + sufijo(), "" + centro.latitude);
                    data.putExtra("longitud" + sufijo(), "" + centro.longitude);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapa)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnCameraChangeListener(this);

        String latitud = getIntent().getStringExtra("latitud" + sufijo());
        String longitud = getIntent().getStringExtra("longitud" + sufijo());
        // A missing or empty latitude or longitude means there is no starting point, so the map
        // waits for the device's location instead.
        if (latitud != null && !latitud.equals("") && longitud != null && !longitud.equals("")) {
            mover(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud)));
        } else {
            mMap.setOnMyLocationChangeListener(this);
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Moves the map only while no camera position has been stored; after the first move, later
        // fixes leave the map where the user puts it.
        if (centro == null) {
            mover(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        centro = cameraPosition.target;
        // Runs on every camera change; an empty string comes back when the geocoder finds nothing.
        direccion.setText(utils.getCompleteAddressString(this, centro.latitude, centro.longitude));
    }

    private void mover(LatLng punto) {
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(punto).zoom(16).build()));
    }
}
