package ixsaza.ticoviajes.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.fragments.FragmentInicio;

/** Hosts FragmentInicio, the trip screen. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores FragmentInicio itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.contenedor, new FragmentInicio(this)).commit();
        }
    }

    /**
     * FragmentInicio asks for CALL_PHONE through the activity, so the answer arrives here and is
     * handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contenedor);
        if (fragment != null) {
            // Only the fragment in contenedor gets the result; before it is added there is nothing
            // to forward to.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
