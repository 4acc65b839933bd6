/*
 * Handles Firebase instance ID token refreshes: the new token is fetched, logged and stored under
 * device_token in the private TICOVIAJESUSR preferences, where RegistroActivity reads it to send
 * with the sign-up request.
 */
package ixsaza.ticoviajes.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    public static final String MyPREFERENCES = "TICOVIAJESUSR";
    SharedPreferences sharedpreferences;
    String device_token = "";
    String text = "";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sharedpreferences = getBaseContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        System.out.println("TOKEN " + refreshedToken);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Overwrites any earlier token, so only the latest one is kept; commit writes
        // synchronously before sendRegistrationToServer is called.
        editor.putString("device_token", refreshedToken);
        editor.commit();

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {

    }



}
