package ixsaza.ticoviajes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** The tests' side of the replacement servers, and waiting for the app's answers. */
public final class Servidor {

    private static final String API = "https://servidor.example/dashboard/controllers/API_USUARIOS.php?";
    /**
     * Seeded from the clock so separate runs start from different numbers; incrementAndGet keeps
     * them distinct within a run.
     */
    private static final AtomicInteger numero = new AtomicInteger((int) (System.nanoTime() % 1000000));

    /** A cell number that no test has registered yet. */
    public static String nuevoCelular() {
        // With a seed of 123456 the first number is "8123457".
        return "8" + numero.incrementAndGet();
    }

    /** Calls an action of the backend, as the driver app or a web page would. */
    public static JSONObject accion(String query) throws Exception {
        return new JSONObject(new String(descargar(API + query), "UTF-8"));
    }

    /** Calls an action with the password in a form body, as the app sends it. */
    public static JSONObject accion(String query, String password) throws Exception {
        // setDoOutput turns the request into a POST carrying the form body.
        HttpURLConnection connection = (HttpURLConnection) new URL(API + query).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The password is URL-encoded so a '&' or '=' in it cannot split the form.
            out.write(("password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        return new JSONObject(new String(leer(connection), "UTF-8"));
    }

    /** Registers a user on the server; answers its id_usuario. */
    public static String registrar(String celular, String password, String nombre) throws Exception {
        // nombre is encoded but celular goes in raw, which holds because nuevoCelular gives only
        // digits.
        return accion("action=registro&nombre_usuario=" + URLEncoder.encode(nombre, "UTF-8") + "&email=" + celular
                + "@correo.example&celular=" + celular + "&id_tipo_dispositivo=1&device_token=t", password)
                .getString("id_usuario");
    }

    public static byte[] descargar(String url) throws Exception {
        return leer((HttpURLConnection) new URL(url).openConnection());
    }

    private static byte[] leer(HttpURLConnection connection) throws Exception {
        // getInputStream throws on an HTTP error status, so a failing action fails the calling
        // test.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** Lets the main looper run until the condition holds (answers of OkHttp, AsyncTask, Picasso). */
    public static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // A 15 s budget shared by all answers the condition waits for.
        long fin = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < fin) {
            // Idles before checking, so callbacks already queued count; the sleep lets background
            // threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // Fails the test instead of returning, so callers need no check of their own.
        fail("the expected change did not come");
    }
}
