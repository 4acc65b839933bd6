package ixsaza.ticoviajes.inicio;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.login.LoginActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends AppCompatActivity {

    private static final long SPLASH_SCREEN_DELAY = 3000;
    private Timer timer;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Ocultamos la barra de titulo y configuramos la orientación de la actividad
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must run before setContentView. Once content has been added, the
        // window throws instead of dropping the title bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_splashscreen);

        //Tarea mediante la cual inicia nuestra actividad principal y finaliza con el SplashScreen
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own background thread, not the UI thread, and it opens
                // LoginActivity from there.
                Intent mainIntent = new Intent().setClass(SplashScreen.this, LoginActivity.class);
                startActivity(mainIntent);
                finish();
            }
        };

        //Iniciamos una nueva tarea luego de 3 segundos para que muestre el SplashScreen
        timer = new Timer();
        // This is a one-shot schedule: the task runs once, 3000 ms (3 s) after onCreate.
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    //Al salir antes de tiempo no se abre el login, y el hilo del temporizador termina
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
