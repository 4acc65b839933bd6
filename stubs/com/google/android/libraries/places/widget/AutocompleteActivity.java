// Stand-in for Google Places (Google's place search server, not reachable here): a search field whose
// text the device's Geocoder turns into a place, returned as RESULT_OK; RESULT_ERROR when none is found.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.List;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    /** The status code of a search that found nothing. */
    static final int NOT_FOUND = 9011;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText search = new EditText(this);
        search.setHint("Buscar lugar");
        Button find = new Button(this);
        find.setText("Buscar");
        layout.addView(search);
        layout.addView(find);
        setContentView(layout);

        find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                find(search.getText().toString());
            }
        });
    }

    private void find(String text) {
        Intent data = new Intent();
        try {
            List<Address> found = new Geocoder(this).getFromLocationName(text, 1);
            if (found != null && !found.isEmpty()) {
                Address address = found.get(0);
                data.putExtra(Autocomplete.ADDRESS, address.getAddressLine(0));
                data.putExtra(Autocomplete.LATITUDE, address.getLatitude());
                data.putExtra(Autocomplete.LONGITUDE, address.getLongitude());
                setResult(RESULT_OK, data);
                finish();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        data.putExtra(Autocomplete.STATUS, NOT_FOUND);
        setResult(RESULT_ERROR, data);
        finish();
    }
}
