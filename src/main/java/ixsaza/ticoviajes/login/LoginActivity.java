/*
 * Signs a passenger in, either with phone number and password or through Facebook, against a
 * remote users API, and also offers a password-reset request. onStart loads the preferences file
 * and skips straight to MainActivity when a session is already stored. Otherwise onClick validates
 * input and starts one of the asynchronous OkHttp requests; their callbacks parse the JSON reply
 * on the UI thread, write the session fields to SharedPreferences and call load_main. The Facebook
 * path runs LoginButton, then onActivityResult, getUserDetails and metodo_registrofb. The client
 * field is replaced on every request, and onDestroy cancels that client's calls by their tag.
 */
package ixsaza.ticoviajes.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.database.Db;
import ixsaza.ticoviajes.main.MainActivity;
import ixsaza.ticoviajes.registro.RegistroActivity;
import ixsaza.ticoviajes.utils.MGUtilities;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Assigned in onStart, which always runs before any click or network callback can read it.
     */
    SharedPreferences sharedpreferences;
    SQLiteDatabase db;
    /**
     * Helper for the local SQLite database, whose schema version comes from a string resource.
     */
    Db usdbh;
    EditText edtcelular, edtpassword, edtrcelular;
    /**
     * Every request built here carries this tag so onDestroy can find and cancel it.
     */
    String tag = "login";
    /**
     * Shared by all response callbacks; holds the reply's "response" value, which is compared with
     * the string "true".
     */
    String respuesta = "";
    String mensaje = "";
    /**
     * Facebook user id, used to build the profile photo URL saved after Facebook registration.
     */
    String id = "";
    JSONObject jsonobject;
    ProgressBar pb;
    Handler handler;
    OkHttpClient client;
    Button btnaccesar;
    TextView btnrecordar;
    AlertDialog alert_password;
    /**
     * Name of the private preferences file that holds the session, user data and device_token.
     */
    String MyPREFERENCES = "TICOVIAJESUSR";
    /**
     * Only metodo_registrofb assigns this field; the other request methods use local variables.
     */
    Request request;

    // Elementos del login con Facebook
    CallbackManager callbackManager;
    LoginButton loginButton;
    String nombre_usuario = "";
    String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);

        // parseInt throws NumberFormatException if the version_database resource is not an
        // integer.
        usdbh = new Db(this, "BD_TICOVIAJESUSR", null, Integer.parseInt(getResources().getString(R.string.version_database)));
        init_items();
    }

    public void init_items()
    {

        // Inicializacion del login con facebook
        Fabric.with(this, new Crashlytics());
        // Facebook results come back through onActivityResult, which must forward them to this
        // manager for the callback below to run.
        callbackManager = CallbackManager.Factory.create();
        loginButton = findViewById( R.id.login_button );
        // Email must be granted for getUserDetails to read the "email" field; without it getString
        // throws and the error toast shows.
        loginButton.setReadPermissions("email", "public_profile", "user_friends");

        // Callback registration

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Toast.makeText(LoginActivity.this,"Espere un momento, estamos creando su cuenta en TicoViajes, no salga de la App",Toast.LENGTH_LONG).show();
                // Hidden while the account is created; metodo_registrofb shows it again when its
                // request ends.
                loginButton.setVisibility(View.GONE);
                getUserDetails(loginResult);

            }

            @Override
            public void onCancel() {
                System.out.println("llego a oncancel");
            }

            @Override
            public void onError(FacebookException exception) {
                System.out.println("llego a onerror "+exception.getMessage());
                System.out.println("llego a onerror "+exception.toString());
            }
        });

        edtcelular = findViewById(R.id.edtcelular);
        edtpassword = findViewById(R.id.edtpassword);
        btnrecordar = findViewById(R.id.btnrecordar);
        pb = findViewById(R.id.progress);
        handler = new Handler();
        btnaccesar = findViewById(R.id.btnaccesar);

        // One listener, this activity's onClick, serves all three buttons and tells them apart by
        // view id.
        findViewById(R.id.btnaccesar).setOnClickListener(this);
        findViewById(R.id.btnRegistro).setOnClickListener(this);
        findViewById(R.id.btnrecordar).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnrecordar:
                // v is the tapped button; its window token is used to hide the soft keyboard.
                if(v != null)
                {
                    InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Builds a fresh dialog on every tap, so edtrcelular and alert_password always
                // point at the latest one.
                LayoutInflater li = LayoutInflater.from(this);
                View promptView = li.inflate(R.layout.remember_password, null);

                edtrcelular = promptView.findViewById(R.id.edtrcelular);
                TextView cerrar = promptView.findViewById(R.id.cerrar);
                Button btnsolicitar = promptView.findViewById(R.id.btnsolicitar);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(promptView);
                alert_password = alertDialogBuilder.create();
                alert_password.show();

                // Outside taps do not dismiss the dialog; only the cerrar text or the back key
                // closes it.
                alert_password.setCanceledOnTouchOutside(false);
                cerrar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        alert_password.cancel();
                    }
                });

                btnsolicitar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        // An empty phone number only shows the text100 toast and leaves the dialog
                        // open.
                        if(!edtrcelular.getText().toString().equals(""))
                        {
                            if(v != null)
                            {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }

                            // The dialog is closed before the request, and both buttons stay
                            // disabled until the request's callback enables them again.
                            alert_password.cancel();
                            try
                            {
                                btnaccesar.setEnabled(false);
                                btnrecordar.setEnabled(false);
                                pb.setVisibility(View.VISIBLE);
                                metodo_recordarpassword();
                            } catch (IOException e)
                            { e.printStackTrace();}
                        }
                        else
                        {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.text100), Toast.LENGTH_LONG).show();
                        }

                    }
                });

                break;
            case R.id.btnaccesar:
                // Checks run in a fixed order, and the first failure picks the toast: an empty
                // field shows text24, no connection shows text23, and a missing device_token shows
                // text0. For example, an empty password shows text24 even while offline.
                if (!edtcelular.getText().toString().equals("") && !edtpassword.getText().toString().equals(""))
                {
                    if(MGUtilities.hasConnection(this))
                    {
                        // device_token is sent with the login request; this class never writes it,
                        // it only reads it from preferences.
                        if(!sharedpreferences.getString("device_token","").equals(""))
                        {
                            if(v != null)
                            {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }

                            try
                            {
                                // Disabled until the login callback enables it again, which blocks
                                // a second request while one is in flight.
                                btnaccesar.setEnabled(false);
                                pb.setVisibility(View.VISIBLE);
                                metodo_login();
                            } catch (IOException e)
                            { e.printStackTrace();}
                        }
                        else
                        {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.text0), Toast.LENGTH_LONG).show();
                        }
                    }
                    else Toast.makeText(LoginActivity.this, getResources().getString(R.string.text23), Toast.LENGTH_LONG).show();
                }else Toast.makeText(LoginActivity.this, getResources().getString(R.string.text24), Toast.LENGTH_LONG).show();
                break;
            case R.id.btnRegistro:
                Intent act = new Intent(this, RegistroActivity.class);
                startActivity(act);
                break;
        }
    }

    /**
     * Sends the URL-encoded phone number as a GET query. The server's "response" decides the
     * toast: "true" reports that a new password was emailed, anything else shows the server's
     * "message".
     */
    void metodo_recordarpassword() throws IOException
    {
        System.out.println("url conectada https://servidor.example/dashboard/controllers/API_USUARIOS.php?action=recordar_password&celular="+edtrcelular.getText().toString());
        client = new OkHttpClient();
        // URL encoding keeps characters such as '+' or spaces in the number from breaking the
        // query string.
        Request request = new Request.Builder().url("https://servidor.example/dashboard/controllers/API_USUARIOS.php?action=recordar_password&celular="+URLEncoder.encode(edtrcelular.getText().toString(),"UTF-8")).tag(tag).build();
        // enqueue runs the call on an OkHttp background thread, so every view change below goes
        // through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                if (getApplicationContext() != null)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "Intente nuevamente", Toast.LENGTH_LONG).show();
                            btnaccesar.setEnabled(true);
                            btnrecordar.setEnabled(true);
                            pb.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
                // The body is read here, on the background thread, because string() blocks and may
                // only be consumed once.
                final String myResponse = response.body().string();
                if (getApplicationContext() != null)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // HTTP error statuses also arrive in onResponse, so the outcome comes
                            // only from the JSON, not from the status code.
                            pb.setVisibility(View.GONE);
                            System.out.println("valor de response "+myResponse);

                            try
                            {
                                jsonobject = new JSONObject(myResponse);

                                if(jsonobject!=null)
                                {
                                    // Android's JSONObject.getString converts a boolean true to
                                    // the string "true", so either form matches below.
                                    respuesta = jsonobject.getString("response");

                                    if(respuesta.equals("true"))
                                    {
                                        Toast.makeText(LoginActivity.this, "Se ha reestablecido su contraseña y le ha sido enviada al e-mail que registro,verifique su e-mail",Toast.LENGTH_LONG).show();
                                    }else
                                    {
                                        mensaje = jsonobject.getString("message");
                                        Toast.makeText(LoginActivity.this,mensaje,Toast.LENGTH_LONG).show();
                                    }
                                }

                            }
                            catch (JSONException e) {e.printStackTrace();}

                            // These run after the try/catch, so the buttons come back even when
                            // the reply is not valid JSON.
                            btnrecordar.setEnabled(true);
                            btnaccesar.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Called only after a successful login or Facebook registration, once the session fields are
     * committed; the greeting reads the name just stored.
     */
    public void load_main()
    {
        Toast.makeText(this, getResources().getString(R.string.text38)+" "+sharedpreferences.getString("nombre_usuario", ""), Toast.LENGTH_LONG).show();
        // Finishing this screen takes it off the back stack, so back from MainActivity does not
        // return to the login.
        this.finish();
        Intent ac = new Intent(this, MainActivity.class);
        startActivity(ac);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Loaded in onStart rather than onCreate, so the session check below repeats each time the
        // activity becomes visible.
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // A stored "logged" session skips the login screen entirely.
        if(sharedpreferences.getString("session","").equals("logged"))
        {
            this.finish();
            Intent ac = new Intent(this, MainActivity.class);
            startActivity(ac);
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        System.out.println("llama a metodo ondetach");

        // client is null until a request method has run, for example when the user leaves without
        // tapping anything.
        if(client != null)
        {
            // Both queued and running calls are checked, so a request is cancelled whether or not
            // it has started.
            for (Call call : client.dispatcher().queuedCalls())
            {
                if (call.request().tag().equals(tag)) call.cancel();
            }

            for (Call call : client.dispatcher().runningCalls())
            {
                if (call.request().tag().equals(tag)) call.cancel();
            }
            System.out.println("cancelo todo 2");

        }else System.out.println("no hay peticiones que cancelar 2");
    }

    /**
     * The phone number, device_token and device type 1 travel in the query string, while the
     * password is sent as a form field in the POST body.
     */
    void metodo_login() throws IOException
    {

        client = new OkHttpClient();
        Request request = new Request.Builder().url("https://servidor.example/dashboard/controllers/API_USUARIOS.php?action=login" +
                "&celular=" + URLEncoder.encode(edtcelular.getText().toString(),"UTF-8") +
                "&device_token="+URLEncoder.encode(sharedpreferences.getString("device_token",""),"UTF-8")+
                "&id_tipo_dispositivo=1").post(new FormBody.Builder().add("password", edtpassword.getText().toString()).build()).tag(tag).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                if (getApplicationContext() != null)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "Intente nuevamente", Toast.LENGTH_LONG).show();
                            btnaccesar.setEnabled(true);
                            pb.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
                final String myResponse = response.body().string();
                if (getApplicationContext() != null)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb.setVisibility(View.GONE);
                            System.out.println("valor de response "+myResponse);

                            try
                            {
                                jsonobject = new JSONObject(myResponse);

                                // getString throws JSONException when "response" is missing; the
                                // catch below then only re-enables the button.
                                respuesta = jsonobject.getString("response");

                                if(respuesta.equals("true"))
                                {
                                    // On success the user fields come from the reply, except
                                    // celular, which is taken from the input field.
                                    SharedPreferences.Editor sharedprefeditor = sharedpreferences.edit();
                                    sharedprefeditor.putString("id_usuario", jsonobject.getString("id_usuario"));
                                    sharedprefeditor.putString("email", jsonobject.getString("email"));
                                    // Removes any stored password, so the session never keeps one
                                    // in preferences.
                                    sharedprefeditor.remove("password");
                                    sharedprefeditor.putString("celular", edtcelular.getText().toString());
                                    // This "logged" value is what onStart checks to bypass the
                                    // login next time.
                                    sharedprefeditor.putString("session","logged");
                                    sharedprefeditor.putString("nombre_usuario", jsonobject.getString("nombre_usuario"));
                                    sharedprefeditor.putString("registro_completo", jsonobject.getString("registro_completo"));
                                    sharedprefeditor.putString("foto", jsonobject.getString("foto"));
                                    // commit writes synchronously, so MainActivity reads the new
                                    // values once load_main starts it.
                                    sharedprefeditor.commit();

                                    try {
                                        db = usdbh.getWritableDatabase();

                                        if(db!=null) {
                                            // Clears locally stored trips left over from a
                                            // previous account before the main screen opens.
                                            db.execSQL("delete from viajes");
                                            // Cerramos la base de datos y vamos al main
                                            db.close();
                                            // load_main runs only if the database opened and the
                                            // delete succeeded; on SQLException the user stays on
                                            // this screen with the button enabled again.
                                            load_main();
                                        }
                                    } catch (SQLException e) {

                                    }

                                }else
                                {
                                    mensaje = jsonobject.getString("message");
                                    Toast.makeText(LoginActivity.this,mensaje,Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (JSONException e) {e.printStackTrace();}
                            // Runs on both the success and error paths; on success the activity is
                            // already finishing.
                            btnaccesar.setEnabled(true);
                        }
                    });
                }
            }
        });
    }


    /**
     * Asks the Graph API for the logged-in user's id, name, email and a 120x120 picture, then
     * passes name and email to metodo_registrofb. A reply without name, email or id throws
     * JSONException, which shows "hay un error" and skips registration.
     */
    protected void getUserDetails(LoginResult loginResult)
    {
        System.out.println("entro aqui");
        GraphRequest data_request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject json_object, GraphResponse response) {
                        Toast.makeText(LoginActivity.this,"Respuesta de facebook: "+response.toString(),Toast.LENGTH_LONG).show();
                        Toast.makeText(LoginActivity.this,"Respuesta de facebook JSON: "+json_object.toString(),Toast.LENGTH_LONG).show();

                        try {
                            System.out.println("datos name "+json_object.getString("name"));
                            System.out.println("datos email"+json_object.getString("email"));
                            // Stored in fields because metodo_registrofb reads them rather than
                            // taking parameters.
                            nombre_usuario = json_object.getString("name");
                            email = json_object.getString("email");
                            id = json_object.getString("id");
                            // Disables the phone login while the Facebook registration request is
                            // pending.
                            btnaccesar.setEnabled(false);
                            pb.setVisibility(View.VISIBLE);

                            try
                            {
                                metodo_registrofb();
                            } catch (IOException e) {
                                e.printStackTrace();

                            }

                            loginButton.setVisibility(View.GONE);
                            // Logs out of the Facebook SDK right after reading the profile, so the
                            // app session depends only on the server reply stored in preferences.
                            LoginManager.getInstance().logOut();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this,"hay un error",Toast.LENGTH_LONG).show();
                        }

                        System.out.println("datos "+ json_object.toString() );

                    }
                });
        Bundle permission_param = new Bundle();
        // The "fields" parameter limits the Graph reply to these attributes.
        permission_param.putString("fields", "id,name,email,picture.width(120).height(120)");
        data_request.setParameters(permission_param);
        data_request.executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the FacebookCallback registered in init_items would never get
        // the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Registers or signs in the Facebook user by sending name, email and device_token as GET
     * parameters with registro_completo=0. On success the session is stored like a phone login,
     * but the name comes from Facebook and email is not saved.
     */
    void metodo_registrofb() throws IOException
    {

        client = new OkHttpClient();
        try {
            // A failing encode is caught here and only shows a toast; the call below then uses
            // whatever request holds.
            request = new Request.Builder().url("https://servidor.example/dashboard/controllers/API_USUARIOS.php?action=registro_fb" +
                    "&nombre_usuario=" + URLEncoder.encode(nombre_usuario,"UTF-8") +
                    "&email=" + URLEncoder.encode(email,"UTF-8") +
                    "&device_token="+ URLEncoder.encode(sharedpreferences.getString("device_token",""),"UTF-8")+
                    "&registro_completo=0").tag(tag).build();
        }catch (Exception e)
        {
            Toast.makeText(this,"Hay un error en el fb",Toast.LENGTH_LONG).show();
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                if (getApplicationContext() != null)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "Intente nuevamente", Toast.LENGTH_LONG).show();
                            btnaccesar.setEnabled(true);
                            pb.setVisibility(View.GONE);
                            // Shows the Facebook button again so the user can retry after a
                            // network failure.
                            loginButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
                final String myResponse = response.body().string();
                if (getApplicationContext() != null)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb.setVisibility(View.GONE);
                            System.out.println("valor de response "+myResponse);

                            try
                            {
                                jsonobject = new JSONObject(myResponse);

                                respuesta = jsonobject.getString("response");

                                if(respuesta.equals("true"))
                                {
                                    SharedPreferences.Editor sharedprefeditor = sharedpreferences.edit();
                                    sharedprefeditor.putString("id_usuario", jsonobject.getString("id_usuario"));
                                    sharedprefeditor.putString("nombre_usuario", nombre_usuario);
                                    // The photo is the Facebook Graph picture URL built from the
                                    // stored Facebook id, not a value from the server reply.
                                    sharedprefeditor.putString("foto", "https://graph.facebook.com/" + id + "/picture?type=large");
                                    sharedprefeditor.putString("registro_completo", jsonobject.getString("registro_completo"));
                                    // Marks the session so onStart skips this screen next time,
                                    // the same as a phone login.
                                    sharedprefeditor.putString("session","logged");
                                    sharedprefeditor.commit();
                                    load_main();

                                }else
                                {
                                    mensaje = jsonobject.getString("message");
                                    Toast.makeText(LoginActivity.this,mensaje,Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (JSONException e) {e.printStackTrace();}
                            btnaccesar.setEnabled(true);
                            // The button is shown again on every reply; after a success the
                            // activity is already finishing through load_main.
                            loginButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Implementando nuestro propio servicio que extiende de FirebaseInstanceIdService para tener
     * el control del Token.
     */
    public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

        /**
         * Called when the Firebase instance token changes; the new token is read and handed to
         * registerToken.
         */
        @Override
        public void onTokenRefresh() {
            //Obtenemos el token
            String token = FirebaseInstanceId.getInstance().getToken();
            registerToken(token);
        }

        // Sin implementar: el token no se guarda en ningun lado
        private void registerToken(String token) {

        }
    }
}
