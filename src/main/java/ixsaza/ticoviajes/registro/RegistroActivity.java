/*
 * Registration screen that collects name, email, password, phone and a profile photo, then submits
 * them to the backend. The register button validates input and starts registro_cuenta. Its
 * background step, crear_cuenta, shrinks the photo and writes it to a temp file, then POSTs it
 * with the password as a multipart body while the other fields travel in the query string.
 * crear_cuenta leaves its outcome in the respuesta and mensaje fields. onPostExecute reads them on
 * the UI thread and either clears the local trips table and opens MainActivity or shows the
 * server's message. Photo picking is gated by camera and storage permission checks.
 */
package ixsaza.ticoviajes.registro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.database.Db;
import ixsaza.ticoviajes.main.MainActivity;
import ixsaza.ticoviajes.utils.MGUtilities;

import gun0912.tedbottompicker.TedBottomPicker;
import gun0912.tedbottompicker.TedBottomSheetDialogFragment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistroActivity extends AppCompatActivity {
    /**
     * Local database helper, opened only after a successful registration to clear the viajes
     * table.
     */
    Db usdbh;
    SQLiteDatabase db;
    ImageView foto;
    private EditText edtnombre, edtemail, edtpassword, edtcelular;
    Button btnregistro;
    /**
     * Outcome of the last submission: respuesta holds the server's "response" value and mensaje
     * the text to show on failure; both are written on the background thread, read in
     * onPostExecute, and not reset between attempts.
     */
    String respuesta = "", mensaje = "";
    private int REQUEST_FEATURED_PICKER = 2000;
    JSONObject jsonobject;
    /**
     * Same preferences file the Firebase token service writes, so the device_token saved there is
     * visible here.
     */
    String MyPREFERENCES = "TICOVIAJESUSR";
    SharedPreferences sharedpreferences;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_registro);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        edtnombre = findViewById(R.id.edtnombre);
        edtemail = findViewById(R.id.edtemail);
        edtpassword = findViewById(R.id.edtpassword);
        edtcelular = findViewById(R.id.edtcelular);
        progress = findViewById(R.id.progress);

        foto = findViewById(R.id.foto);
        btnregistro = findViewById(R.id.btnregistro);

        // The schema version comes from a string resource, so that resource must parse as an
        // integer or Integer.parseInt throws here.
        usdbh = new Db(this, "BD_TICOVIAJESUSR", null, Integer.parseInt(getResources().getString(R.string.version_database)));


        foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 22 and below the click does nothing, since the whole picker path sits
                // inside this check.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The picker opens when either permission is granted; a request is made only
                    // when both are denied.
                    if (checkCameraPermission() == true || checkStoragePermission() == true) {
                        TedBottomPicker.with(RegistroActivity.this).show(new TedBottomSheetDialogFragment.OnImageSelectedListener() {
                            @Override
                            public void onImageSelected(Uri uri) {
                                // Rebuilds a file URI from the picked URI's path before loading
                                // it.
                                Uri url_picture = Uri.fromFile(new File(uri.getPath()));

                                // Picasso scales the image to 300x300 into the ImageView;
                                // crear_cuenta later reads the bitmap back from this view's
                                // drawable, so the upload is whatever is shown here.
                                Picasso.get()
                                        .load(url_picture)
                                        .resize(300, 300)
                                        .into(foto, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                displayMessage("La foto del perfil no fue cargada, intente nuevamente ");
                                            }
                                        });
                            }

                            public void onImageError(String message) {
                                displayMessage("Intente nuevamente");
                            }
                        });

                    } else {

                        requestPermission();
                    }
                }
            }
        });

        btnregistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any empty field blocks submission, and each empty field gets its own toast.
                if (edtcelular.getText().toString().equals("") || edtnombre.getText().toString().equals("") || edtemail.getText().toString().equals("") || edtpassword.getText().toString().equals("") || edtcelular.getText().toString().equals("")) {
                    if (edtcelular.getText().toString().equals("")) {
                        Toast.makeText(RegistroActivity.this, "Capture su celular", Toast.LENGTH_LONG).show();

                    }

                    if (edtnombre.getText().toString().equals("")) {
                        Toast.makeText(RegistroActivity.this, "Capture su nombre completo", Toast.LENGTH_LONG).show();
                    }

                    if (edtemail.getText().toString().equals("")) {
                        Toast.makeText(RegistroActivity.this, "Capture su e-mail", Toast.LENGTH_LONG).show();
                    }

                    if (edtpassword.getText().toString().equals("")) {
                        Toast.makeText(RegistroActivity.this, "Capture su contraseña", Toast.LENGTH_LONG).show();
                    }


                    if (edtcelular.getText().toString().equals("")) {
                        Toast.makeText(RegistroActivity.this, "Capture su celular", Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Checks run in order: connectivity first, then email format; only when both
                    // pass is a new registro_cuenta started, and a fresh instance is needed each
                    // time because an AsyncTask can execute only once.
                    if (MGUtilities.hasConnection(RegistroActivity.this) == true) {
                        if (Patterns.EMAIL_ADDRESS.matcher(edtemail.getText().toString()).matches()) {
                            new registro_cuenta().execute();
                        } else {
                            Toast.makeText(RegistroActivity.this, "capture un formato de e-mail valido", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(RegistroActivity.this, getResources().getString(R.string.text23), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    public void load_main() {
        // Reads the name that crear_cuenta has just committed to preferences.
        Toast.makeText(this, getResources().getString(R.string.text38) + " " + sharedpreferences.getString("nombre_usuario", ""), Toast.LENGTH_LONG).show();
        // finish() removes this screen from the back stack so Back from MainActivity does not
        // return to registration.
        finish();
        Intent ac = new Intent(this, MainActivity.class);
        startActivity(ac);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FEATURED_PICKER && resultCode == RESULT_OK && data != null) {

        }
    }

    public void chooseFeaturedImage() {

    }

    /**
     * Runs on the registro_cuenta worker thread. The cast assumes the ImageView holds a
     * BitmapDrawable. The bitmap is shrunk by resizeImage and JPEG-encoded at quality 70 in
     * memory. It is then copied to a temp file because FileBody needs a File.
     */
    public void crear_cuenta() throws IOException {
        MultipartEntity mpEntity = new MultipartEntity();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap mImagend = resizeImage(((BitmapDrawable) foto.getDrawable()).getBitmap());
        mImagend.compress(Bitmap.CompressFormat.JPEG, 70, bos);

        InputStream in = new ByteArrayInputStream(bos.toByteArray());
        ContentBody pic_foto = new FileBody(createTempFileExample(in), "image/jpeg");

        mpEntity.addPart("foto", pic_foto);
        // The password goes in the multipart body, not in the URL like the other fields.
        mpEntity.addPart("password", new StringBody(edtpassword.getText().toString(), Charset.forName("UTF-8")));

        try {
            try {
                // Name, email, phone and the stored device token are URL-encoded into the query
                // string; the token defaults to an empty string when none has been saved.
                jsonobject = getJsonFromUrlImage("https://backend.example/dashboard/controllers/API_USUARIOS.php?action=registro&nombre_usuario=" + URLEncoder.encode(edtnombre.getText().toString(), "UTF-8") + "&email=" + URLEncoder.encode(edtemail.getText().toString(), "UTF-8") + "&celular=" + URLEncoder.encode(edtcelular.getText().toString(), "UTF-8") + "&id_tipo_dispositivo=1&device_token=" + URLEncoder.encode(sharedpreferences.getString("device_token", ""), "UTF-8"), mpEntity);

                // A null result means the request or the JSON parse failed inside
                // getJsonFromUrlImage.
                if (jsonobject != null) {
                    System.out.println("VALORES RETORNADOS " + jsonobject);
                    respuesta = jsonobject.getString("response");
                    // Success is signalled by the string "true" in "response", compared as text.
                    if (respuesta.equals("true")) {

                        SharedPreferences.Editor edit = sharedpreferences.edit();
                        edit.putString("id_usuario", jsonobject.getString("id_usuario"));
                        edit.putString("nombre_usuario", edtnombre.getText().toString());
                        edit.putString("email", edtemail.getText().toString());
                        // Clears any stored password so none is kept locally after sign-up.
                        edit.remove("password");
                        edit.putString("celular", edtcelular.getText().toString());
                        edit.putString("session", "logged");
                        edit.putString("registro_completo", "1"); //1 es que todo el registro se completo

                        edit.putString("foto", jsonobject.getString("foto"));
                        // commit writes synchronously, so the values are saved before
                        // onPostExecute runs load_main.
                        edit.commit();
                    } else {
                        // On rejection the server's "message" becomes the text shown by
                        // onPostExecute.
                        mensaje = jsonobject.getString("message");
                    }
                } else {
                    mensaje = "Intente nuevamente";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            // A missing key such as "response" or "message" ends the method here, leaving any
            // field not yet assigned at its previous value.
            e.printStackTrace();
        }
    }

    /**
     * Both sides are multiplied by the same factor, so the aspect ratio is kept. The factor starts
     * at 1.0 and drops by 0.1 each pass until the width is below 200. Example: 1000x800 is
     * multiplied by 1.0, 0.9, 0.8, 0.7, 0.6 and 0.5, giving 151.2x120.96, so the height loop is
     * skipped.
     */
    private Bitmap resizeImage(Bitmap originalImage) {
        double newWidth = originalImage.getWidth();
        double newHeight = originalImage.getHeight();

        double reduceSize = 1.0;
        while (newWidth >= 200) {
            newWidth *= reduceSize;
            newHeight *= reduceSize;
            reduceSize -= .1;
        }
        reduceSize = 1.0;
        // Restarts the factor at 1.0 for images still at least 200 tall; e.g. 150x400 skips the
        // width pass, then goes through 1.0, 0.9, 0.8, 0.7 and 0.6 to about 45x121.
        while (newHeight >= 200) {
            newWidth *= reduceSize;
            newHeight *= reduceSize;
            reduceSize -= .1;
        }

        // The int casts truncate the fractional size; images already under 200 on both sides keep
        // their size.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalImage, (int) newWidth, (int) newHeight, false);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return resizedBitmap;
    }

    /**
     * Builds a new DefaultHttpClient per call and POSTs the multipart entity over HTTP/1.1. It
     * returns the parsed JSON. On any IOException, or a body that is not a JSON object, it returns
     * null, so callers must check for null. The local respuesta shadows the field of the same
     * name, leaving the field untouched.
     */
    public JSONObject getJsonFromUrlImage(String url, MultipartEntity multipartEntity) {
        String respuesta = "";
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(url);
        httppost.setEntity(multipartEntity);
        try {
            HttpResponse response = httpclient.execute(httppost);
            InputStream is = response.getEntity().getContent();

            BufferedInputStream bis = new BufferedInputStream(is);
            // 20 is only the initial capacity; the buffer grows as bytes are appended.
            ByteArrayBuffer baf = new ByteArrayBuffer(20);

            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
            // Decodes the body with the platform default charset.
            respuesta = new String(baf.toByteArray());
            System.out.println("RESPUESTA "+respuesta);
            return new JSONObject(respuesta);


        } catch (IOException ee) {
            ee.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the stream into a temp .jpg in the default temp directory and returns null if
     * creating or copying fails; deleteOnExit removes it only when the VM exits.
     */
    public File createTempFileExample(InputStream in) {
        File file = null;
        try {
            file = File.createTempFile(
                    "temp-file-name", ".jpg");
            file.deleteOnExit();
            FileOutputStream out = new FileOutputStream(file);
            IOUtils.copy(in, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Runs the registration off the UI thread, since Android rejects network calls on the main
     * thread.
     */
    public class registro_cuenta extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            // Disabling the button keeps a second submission from starting while this one is in
            // flight; onPostExecute re-enables it.
            btnregistro.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                crear_cuenta();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progress.setVisibility(View.GONE);
            btnregistro.setEnabled(true);

            // Runs on the UI thread after crear_cuenta has finished, so respuesta holds this
            // attempt's result.
            if (respuesta.equals("true")) {
                try {
                    db = usdbh.getWritableDatabase();
                    if (db != null) {
                        // Removes every stored trip row before entering the main screen; load_main
                        // runs only if the database opened and the delete succeeded, otherwise the
                        // SQLException is swallowed and the user stays here.
                        db.execSQL("delete from viajes");
                        db.close();
                        load_main();
                    }
                } catch (SQLException e) {

                }
            } else {
                // mensaje stays empty if no failure path assigned it, e.g. a JSONException on the
                // first attempt.
                Toast.makeText(RegistroActivity.this, mensaje, Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 101 is the request code used by requestPermission.
        switch (requestCode) {
            case 101:
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the
                // requested array; the camera result is not looked at here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TedBottomPicker.with(this).setOnImageSelectedListener(new TedBottomSheetDialogFragment.OnImageSelectedListener() {
                        @Override
                        public void onImageSelected(Uri uri) {
                            // Unlike the click path, the picked image is set straight on the view
                            // without the 300x300 Picasso resize.
                            foto.setImageURI(uri);
                        }
                    }).
                            setOnErrorListener(new TedBottomSheetDialogFragment.OnErrorListener() {
                                @Override
                                public void onError(String message) {
                                    displayMessage("Intente nuevamente");
                                }
                            }).showTitle(false).create().show(getSupportFragmentManager(), null);
                }


        }
    }


    /**
     * Asks for storage and camera together under code 101. If the system wants a rationale shown
     * for the camera, a message appears first and the request goes through ActivityCompat.
     * Otherwise the request is made directly on API 23 and above, and below that nothing is
     * requested.
     */
    protected void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            System.out.println("ENTRO 6");
            displayMessage("Permita el acceso a la cámara y al almacenamiento para elegir su foto");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
            System.out.println("ENTRO 7");
        }
    }

    /**
     * Returns true only when camera permission is currently granted.
     */
    protected boolean checkCameraPermission() {
        boolean admitido = false;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            admitido = true;
        } else {
            admitido = false;
            System.out.println("ENTRO 11");
        }

        return admitido;
    }

    protected boolean checkStoragePermission() {
        boolean admitido = false;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            admitido = true;
        } else {
            admitido = false;
            System.out.println("ENTRO 11");
        }
        return admitido;
    }

    /**
     * Tries a Snackbar anchored to the focused view; if Snackbar.make throws, for instance when
     * getCurrentFocus returns null because nothing has focus, it falls back to a short Toast.
     */
    public void displayMessage(String toastString) {
        try {
            Snackbar.make(getCurrentFocus(), toastString, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(RegistroActivity.this, toastString, Toast.LENGTH_SHORT).show();
        }
    }


}
