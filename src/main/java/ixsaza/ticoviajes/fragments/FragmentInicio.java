/*
 * Runs the passenger's main map screen: the user picks a pickup and a drop-off point, sees the
 * route and a fare from the backend, requests a ride, and then follows the trip through
 * acceptance, arrival, invoice, payment and rating. The current trip lives in a local SQLite
 * table, viajes. A Handler calls checkStatus every three seconds, which copies the server's trip
 * row into that table; get_status then maps the stored id_status_viaje onto flowValue, and
 * layoutChanges turns flowValue into which panels are visible. Button presses go through the inner
 * OnClick class to OkHttp requests whose callbacks hop to the UI thread, change or empty viajes,
 * and redraw via load_search, load_costos, load_init or load_feedback. Place picking uses Places
 * Autocomplete or the FijarSalida/FijarDestino activities; onActivityResult writes the result into
 * the shared source_* and dest_* strings, and getRoute then downloads and draws the route.
 */
package ixsaza.ticoviajes.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.skyfishjy.library.RippleBackground;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.database.Db;
import ixsaza.ticoviajes.main.FijarDestino;
import ixsaza.ticoviajes.main.FijarSalida;
import ixsaza.ticoviajes.main.MainActivity;
import ixsaza.ticoviajes.maps.Directions;
import ixsaza.ticoviajes.maps.GMapDirection;
import ixsaza.ticoviajes.maps.Leg;
import ixsaza.ticoviajes.maps.Route;
import ixsaza.ticoviajes.maps.Step;
import ixsaza.ticoviajes.utils.MGAsyncTask;
import ixsaza.ticoviajes.utils.MGJSONHelper;
import ixsaza.ticoviajes.utils.MGUtilities;
import ixsaza.ticoviajes.utils.MapAnimator;
import ixsaza.ticoviajes.utils.MyBoldTextView;
import ixsaza.ticoviajes.utils.MyButton;
import ixsaza.ticoviajes.utils.Utilities;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map readiness, camera moves, marker drags and permission results reach this class through the
 * interfaces it implements. View clicks do not go through its own onClick; init wires each view to
 * a separate OnClick instance.
 */
public class FragmentInicio extends Fragment implements OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMapLongClickListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {
    Handler handler;
    Activity activity;

    MyButton btnCalificar;
    MyButton btnCancelRide;
    MyButton btnDone;
    MyButton btnPayNow;
    MyButton btnRequest;
    Button btnRequestRides;
    MyButton btncancelarviaje;
    MyBoldTextView destination;
    GMapDirection directions;
    /**
     * Route length in kilometres with one decimal, written by drawRoute and shown by load_costos;
     * it stays 0 until a route has been parsed.
     */
    double distance;
    LinearLayout fijardestino;
    LinearLayout fijarmapa;
    LinearLayout fijarsalida;
    ImageView foto_conductor;
    ImageView foto_vehiculo;
    FrameLayout frmDestination;
    FrameLayout frmSource;
    Handler handleCheckStatus;
    ImageView imgBack;
    ImageView imgDestination;
    ImageView imgconductor;
    /**
     * Scratch JSON holders shared by drawRoute and every response handler; each parse overwrites
     * them, so their contents are only meaningful right after the assignment that filled them.
     */
    JSONArray jsonarray;
    JSONObject jsonobject;
    /**
     * Latest device position from the location listener, but the Places pickup branch of
     * onActivityResult also overwrites it with the chosen pickup until the next fix arrives.
     */
    double latitude;
    double longitude;
    MyBoldTextView lblPaymentTypeInvoice;
    MyBoldTextView lblStatus;
    MyBoldTextView lblcostoinicial;
    MyBoldTextView lblcostotal;
    MyBoldTextView lblcostoxkm;
    MyBoldTextView lbldestino;
    MyBoldTextView lbldistance;
    MyBoldTextView lbldistancia;
    MyBoldTextView lblnombreconductor;
    MyBoldTextView lblorigen;
    MyBoldTextView lbltiempo_estimado;
    MyBoldTextView lblvehiculo;
    LinearLayout lnrAfterAcceptedStatus;
    LinearLayout lnrApproximate;
    LinearLayout lnrInvoice;
    LinearLayout lnrProviderAccepted;
    LinearLayout lnrProviderPopup;
    LinearLayout lnrRateProvider;
    LinearLayout lnrRequestProviders;
    RelativeLayout lnrWaitingForProviders;
    GoogleApiClient mGoogleApiClient;
    GoogleMap mMap;
    SupportMapFragment mapFragment;
    /**
     * Holds only the marker most recently added; each addMarker call in this class replaces the
     * reference, and mMap.clear() removes the marker from the map without resetting this field.
     */
    Marker marker;
    ProgressBar progress;
    RatingBar rating_calificacion;
    RatingBar rating_conductor;
    RippleBackground rippleBackground;
    RelativeLayout rltback;
    RelativeLayout rtlStaticMarker;
    SharedPreferences sharedpreferences;
    MyBoldTextView source;
    Timer timer;
    /**
     * Estimated minutes as a whole-number string produced by drawRoute; it is null until a route
     * has been drawn, and metodo_buscaroperador URL-encodes it.
     */
    String tiempo;
    EditText txtComments;
    MyBoldTextView txtcostotal;
    /**
     * mensaje receives the server's "message" text for toasts, and respuesta the "response" flag
     * that every handler compares with the string "true".
     */
    String mensaje = "";
    String respuesta = "";
    /**
     * Counts location fixes that went through the first-fix branch of setupMap; only whether it is
     * zero matters.
     */
    int locationFixes = 0;
    /**
     * Name of the SharedPreferences file from which id_usuario and device_token are read when
     * building the status and ride request URLs.
     */
    String MyPREFERENCES = "TICOVIAJESUSR";
    String strPickLocation = "";
    String strPickType = "";
    /**
     * Last known position and pickup address as text; state 0 of layoutChanges copies them into
     * source_* to reset the pickup. current_address is set only on the first fix, while the
     * coordinates follow every fix.
     */
    String current_lat = "";
    String current_lng = "";
    String current_address = "";

    /**
     * The framework re-creates fragments through the public no-argument constructor below, so ctx
     * is left null in that case; everything else in this class uses the activity field set in
     * onAttach.
     */
    @SuppressLint("ValidFragment")
    public FragmentInicio(Context ctx) {
        this.ctx = ctx;
    }

    public FragmentInicio(){

    }

    Context ctx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is inflated once and reused, so later onCreateView calls return the same
        // views with whatever visibility they last had.
        if (viewInflate == null) {
            viewInflate = inflater.inflate(R.layout.layout_inicio, null, false);
        }

        // permitAll removes StrictMode penalties on this thread, so the Geocoder and SQLite work
        // done on the UI thread elsewhere in this class raises no StrictMode violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // onAttach runs before onCreateView, so activity is already set when the preferences are
        // opened here.
        sharedpreferences = activity.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // init binds the views that the map's location listener and layoutChanges write into, so
        // it must run before any map callback can arrive.
        init(viewInflate);

        initMap();
        return viewInflate;
    }

    /**
     * Looks up the SupportMapFragment nested in this fragment's layout and asks for the map
     * asynchronously; the map arrives later in onMapReady, which stores it and calls setupMap.
     */
    void initMap() {

        // On first creation mMap is null, so the map is set up through onMapReady rather than the
        // branch just below.
        if (mMap == null) {
            mapFragment =
                    ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.provider_map));
            mapFragment.getMapAsync(this);
        }


        if (mMap != null) {
            setupMap();
        } else {
            System.out.println("map null");
        }

        timer = new Timer();

        timer.schedule(new TimerTask() {
                       @Override
                       public void run() {
                           timer.cancel();
                           try {
                               activity.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {

                                   }
                               });
                           } catch (Exception e) {
                           }
                       }
                   },
                100);

    }

    /**
     * Enables the my-location layer and installs the location listener. The first fix
     * (locationFixes == 0) centres the camera at zoom 14 and geocodes the pickup address. It also
     * fills source_* and places the pickup marker. Every fix, including the first, refreshes
     * latitude, longitude and current_lat/current_lng, which state 0 later uses to reset the pickup
     * point.
     */
    void setupMap() {
        // The maps library throws SecurityException from setMyLocationEnabled when location
        // permission has not been granted, so the permission must already be held when the map
        // becomes ready.
        mMap.setMyLocationEnabled(true);
        mMap.setBuildingsEnabled(true);
        // Registering this fragment lets onCameraChange record cmPosition, which the Done button
        // later uses to recentre the camera.
        mMap.setOnMarkerDragListener(this);
        mMap.setOnCameraChangeListener(this);
        // This anonymous listener is the one the map calls; the fragment's own onMyLocationChange
        // method is not registered anywhere and stays unused.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // locationFixes is only incremented here, so this block runs once per fragment
                // instance. It does not run again when layoutChanges() calls setupMap() a second time.
                if (locationFixes == 0) {
                    LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(myLocation).zoom(14).build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    mMap.setPadding(0, 0, 0, 0);
                    mMap.getUiSettings().setZoomControlsEnabled(false);
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    mMap.getUiSettings().setMapToolbarEnabled(false);
                    mMap.getUiSettings().setCompassEnabled(false);

                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                    System.out.println("latitud " + latitude);
                    System.out.println("longitud " + longitude);

                    // The resolved address becomes the visible pickup text, the source_address
                    // sent with a ride request, and current_address, which state 0 restores when
                    // it resets the screen.
                    direccion_origen = utils.getCompleteAddressString(getContext(), latitude, longitude);
                    source_lat = "" + latitude;
                    source_lng = "" + longitude;
                    source_address = direccion_origen;
                    System.out.println("direccion_origen " + direccion_origen);
                    current_address = direccion_origen;
                    source.setText(direccion_origen);
                    // Incremented before the marker is added, so a later fix skips this branch
                    // even if adding the marker fails.
                    locationFixes++;

                    LatLng location_recogida = new LatLng(latitude, longitude);
                    // The pickup marker is titled with the pickup text just written to the source
                    // view, so its info window shows the same address.
                    MarkerOptions markerOptions = new MarkerOptions().position(location_recogida).title(source.getText().toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador));
                    marker = mMap.addMarker(markerOptions);

                }

                latitude = location.getLatitude();
                longitude = location.getLongitude();

                current_lat = Double.toString(location.getLatitude());
                current_lng = Double.toString(location.getLongitude());

            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for preferences, resources, Toasts, Glide, the database helper and
        // runOnUiThread; the network callbacks test it for null before posting back.
        this.activity = activity;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onMapLongClick(LatLng latLng) {

    }

    /**
     * Returning false lets the map apply its default marker-click behaviour, which centres the
     * camera on the marker and opens its info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        // setupMap dereferences mMap right away, so the map has to be stored before the call.
        mMap = googleMap;
        setupMap();
        System.out.println("marcando error 1");
    }

    @Override
    public void onMyLocationChange(Location location) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("llama a metodo ondetach");
        // Each request method assigns a fresh OkHttpClient to client, so this walks the dispatcher
        // of the most recently created client. Calls in both its waiting queue and its running
        // list are cancelled when they carry this fragment's tag.
        if (client != null) {

            for (Call call : client.dispatcher().queuedCalls()) {

                // Every OkHttp request in this class is built with .tag(tag), so equality with
                // "inicio" picks out this fragment's calls.
                if (call.request().tag().equals(tag)) call.cancel();

            }

            for (Call call : client.dispatcher().runningCalls()) {

                if (call.request().tag().equals(tag)) call.cancel();
            }
            System.out.println("cancelo todo 2");
        } else {
            System.out.println("no hay peticiones que cancelar 2");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("se reactivo");

        try {
            // Each resume empties the local trip table without redrawing. The panels keep their
            // state until the next poll either re-inserts the server's trip and redraws, or, when
            // the server reports no trip, finds no rows to act on.
            db = usdbh.getWritableDatabase();
            db.execSQL("delete from viajes");
            db.close();
        } catch (SQLException e) {

        }

    }

    /**
     * Cached root view reused by onCreateView; it stays null until the first inflation.
     */
    private View viewInflate = null;

    private void init(View rootView) {

        // Places must be initialised before the Autocomplete intents that OnClick builds for the
        // pickup and destination fields.
        Places.initialize(activity, getString(R.string.places_api));

        handler = new Handler();

        // The database version is read from a string resource and parsed as an int, so a
        // non-numeric value throws NumberFormatException here and aborts init.
        usdbh = new Db(activity, "BD_TICOVIAJESUSR", null, Integer.parseInt(activity.getResources().getString(R.string.version_database)));

        // Runs at creation and may show the system dialog that asks the user to turn location on.
        statusCheck();

        frmDestination = rootView.findViewById(R.id.frmDestination);
        directions = new GMapDirection();

        fijarmapa = rootView.findViewById(R.id.fijarmapa);

        frmSource = rootView.findViewById(R.id.frmSource);

        lnrRequestProviders = rootView.findViewById(R.id.lnrRequestProviders);
        lnrProviderAccepted = rootView.findViewById(R.id.lnrProviderAccepted);

        source = rootView.findViewById(R.id.source);
        imgBack = rootView.findViewById(R.id.imgBack);
        btnRequestRides = rootView.findViewById(R.id.btnRequestRides);
        lnrApproximate = rootView.findViewById(R.id.lnrApproximate);

        lnrProviderPopup = rootView.findViewById(R.id.lnrProviderPopup);

        fijardestino = rootView.findViewById(R.id.fijardestino);

        fijarsalida = rootView.findViewById(R.id.fijarsalida);

        destination = rootView.findViewById(R.id.destination);
        lnrWaitingForProviders = rootView.findViewById(R.id.lnrWaitingForProviders);
        rippleBackground = rootView.findViewById(R.id.content);
        rltback = rootView.findViewById(R.id.rltback);
        lbldistance = rootView.findViewById(R.id.lbldistance);
        lbltiempo_estimado = rootView.findViewById(R.id.lbltiempo_estimado);
        lblcostoinicial = rootView.findViewById(R.id.lblcostoinicial);
        btnCancelRide = rootView.findViewById(R.id.btnCancelRide);
        lblcostoxkm = rootView.findViewById(R.id.lblcostoxkm);
        lblcostotal = rootView.findViewById(R.id.lblcostotal);
        lblStatus = rootView.findViewById(R.id.lblStatus);
        btnRequest = rootView.findViewById(R.id.btnRequest);
        foto_conductor = rootView.findViewById(R.id.foto_conductor);
        foto_vehiculo = rootView.findViewById(R.id.foto_vehiculo);

        lblnombreconductor = rootView.findViewById(R.id.lblnombreconductor);

        lblvehiculo = rootView.findViewById(R.id.lblvehiculo);

        rating_conductor = rootView.findViewById(R.id.rating_conductor);

        lnrAfterAcceptedStatus = rootView.findViewById(R.id.lnrAfterAcceptedStatus);
        btnCall = rootView.findViewById(R.id.btnCall);

        btncancelarviaje = rootView.findViewById(R.id.btncancelarviaje);

        imgconductor = rootView.findViewById(R.id.imgconductor);

        rating_calificacion = rootView.findViewById(R.id.rating_calificacion);

        txtComments = rootView.findViewById(R.id.txtComments);

        btnCalificar = rootView.findViewById(R.id.btnCalificar);

        lnrRateProvider = rootView.findViewById(R.id.lnrRateProvider);

        lnrInvoice = rootView.findViewById(R.id.lnrInvoice);

        txtcostotal = rootView.findViewById(R.id.txtcostotal);

        lbldistancia = rootView.findViewById(R.id.lbldistancia);

        lbldestino = rootView.findViewById(R.id.lbldestino);

        lblorigen = rootView.findViewById(R.id.lblorigen);

        lblPaymentTypeInvoice = rootView.findViewById(R.id.lblPaymentTypeInvoice);

        btnPayNow = rootView.findViewById(R.id.btnPayNow);

        rtlStaticMarker = rootView.findViewById(R.id.rtlStaticMarker);

        imgDestination = rootView.findViewById(R.id.imgDestination);

        btnDone = rootView.findViewById(R.id.btnDone);

        progress = rootView.findViewById(R.id.progress);

        // Every clickable view gets its own OnClick instance; the instances hold no state, and the
        // handler tells views apart by their id.
        imgBack.setOnClickListener(new OnClick());
        btnRequest.setOnClickListener(new OnClick());
        frmDestination.setOnClickListener(new OnClick());
        frmSource.setOnClickListener(new OnClick());
        btnRequestRides.setOnClickListener(new OnClick());
        btnCancelRide.setOnClickListener(new OnClick());
        btncancelarviaje.setOnClickListener(new OnClick());
        btnCall.setOnClickListener(new OnClick());
        lblPaymentTypeInvoice.setOnClickListener(new OnClick());
        btnPayNow.setOnClickListener(new OnClick());
        btnDone.setOnClickListener(new OnClick());
        btnCalificar.setOnClickListener(new OnClick());
        fijardestino.setOnClickListener(new OnClick());
        fijarsalida.setOnClickListener(new OnClick());

        // calificacion keeps the last rating the user picked; btnCalificar refuses to send while
        // it is still 0.
        rating_calificacion.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                calificacion = rating;
            }
        });


        // Makes the root view focusable in touch mode and gives it focus, so key events are
        // delivered to this view tree.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        handleCheckStatus = new Handler();

        // Polls the trip status every 3 seconds
        handleCheckStatus.postDelayed(new Runnable() {
            @Override
            public void run() {

                // With no connection this round is skipped, but the runnable still re-posts itself
                // below, so polling resumes once the connection returns.
                if (MGUtilities.hasConnection(activity)) {

                    try {
                        // checkStatus only throws IOException from URL encoding; failures of the
                        // request itself arrive in its onFailure callback.
                        checkStatus();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }

                }

                // Re-posting from inside run keeps a fixed three-second cycle, and it goes on
                // until onDestroy removes the handler's callbacks.
                handleCheckStatus.postDelayed(this, 3000);

            }
        }, 3000);

    }

    /**
     * Camera position from the latest onCameraChange; it is null until the camera first moves, and
     * the Done button reads its target.
     */
    CameraPosition cmPosition;
    /**
     * One-shot flag: set by the Done button and cleared by the next onCameraChange, which then
     * reverse geocodes the camera target once.
     */
    boolean pick_first;

    /**
     * Polls the backend for this user's current trip, sending id_usuario as it is and the device
     * token URL-encoded. The reply is handled on the UI thread: a "true" response is written into
     * viajes and the screen is redrawn from it, and a false one may clear a local accepted trip.
     */
    void checkStatus() throws IOException {

        System.out.println("URL CONSULTADA https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=checkstatus&id_usuario=" + sharedpreferences.getString("id_usuario", ""));
        // Replacing client on each poll means onDetach sees only the client of the latest request.
        client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=checkstatus&id_usuario=" + sharedpreferences.getString("id_usuario", "") + "&device_token=" + URLEncoder.encode(sharedpreferences.getString("device_token", ""), "UTF-8"))

                .tag(tag)
                .build();

        // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks below run off
        // the UI thread until they post to it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went wrong

                if (activity != null) {
                    call.cancel();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread, because reading it blocks, and only the
                // resulting string is handed to the UI thread.
                String myResponse = response.body().string();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any reply hides the shared progress bar, including one that a user
                            // action had just shown for its own request.
                            progress.setVisibility(View.GONE);
                            System.out.println("valor de response ejecutando" + myResponse);

                            try {
                                // getString throws JSONException for any missing key, which
                                // abandons the whole update; the insert and update below need all
                                // thirteen fields present.
                                jsonobject = new JSONObject(myResponse);

                                if (jsonobject != null) {
                                    respuesta = jsonobject.getString("response");
                                    if (respuesta.equals("true")) {

                                        try {
                                            db = usdbh.getWritableDatabase();

                                            if (db != null) {
                                                try {
                                                    // The thirteen placeholders follow the column list
                                                    // in order; the server field celular_conductor is
                                                    // stored in the telefono column, which get_status
                                                    // reads back for the call button.
                                                    db.execSQL("Insert into viajes(folio,rating,id_status_viaje,foto_conductor,nombre_conductor,datos_vehiculo,latitud_conductor,longitud_conductor,telefono,origen,destino,distancia,total) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                                            new Object[]{jsonobject.getString("folio"), jsonobject.getString("rating"), jsonobject.getString("id_status_viaje"), jsonobject.getString("foto_conductor"), jsonobject.getString("nombre_conductor"), jsonobject.getString("datos_vehiculo"), jsonobject.getString("latitud_conductor"), jsonobject.getString("longitud_conductor"), jsonobject.getString("celular_conductor"), jsonobject.getString("origen"), jsonobject.getString("destino"), jsonobject.getString("distancia"), jsonobject.getString("total")});

                                                    db.close();

                                                    // The layout is driven by reading the stored row
                                                    // back through get_status rather than from the JSON
                                                    // directly, so the poller and the button handlers
                                                    // share one source of truth.
                                                    flowValue = get_status();
                                                    layoutChanges();

                                                } catch (SQLException e) {

                                                    // The trip is already stored, update it instead
                                                    try {
                                                        // Any SQLException from the insert lands here; the
                                                        // same values are then written with an update that
                                                        // matches on folio, the thirteenth argument.
                                                        db.execSQL("update viajes set rating = ?,id_status_viaje = ?,foto_conductor = ?,nombre_conductor = ?,datos_vehiculo = ?,latitud_conductor = ?,longitud_conductor = ?,telefono = ?,origen = ?,destino = ?,distancia = ?,total = ? where folio = ?",
                                                                new Object[]{jsonobject.getString("rating"), jsonobject.getString("id_status_viaje"), jsonobject.getString("foto_conductor"), jsonobject.getString("nombre_conductor"), jsonobject.getString("datos_vehiculo"), jsonobject.getString("latitud_conductor"), jsonobject.getString("longitud_conductor"), jsonobject.getString("celular_conductor"), jsonobject.getString("origen"), jsonobject.getString("destino"), jsonobject.getString("distancia"), jsonobject.getString("total"), jsonobject.getString("folio")});

                                                        db.close();

                                                        flowValue = get_status();
                                                        layoutChanges();

                                                    } catch (SQLException e1) {
                                                    }

                                                }
                                            }
                                        } catch (SQLException e) {
                                        }


                                    } else {

                                        // The server reported no active trip, so the local row
                                        // decides what happens next.
                                        flowValue = get_status();
                                        System.out.println("flowvalue valor " + flowValue);

                                        // Only a local row in state 4 (id_status_viaje 2) or state
                                        // 5 (ids 3 or 8) is dropped here, which brings the screen
                                        // back to state 0. Rows in states 3, 6 or 7 stay in place.
                                        if (flowValue == 5 || flowValue == 4) {
                                            try {
                                                db = usdbh.getWritableDatabase();
                                                db.execSQL("delete from viajes");
                                                db.close();
                                                flowValue = get_status();
                                                layoutChanges();
                                            } catch (SQLException e) {
                                            }
                                        }


                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }


            }
        });
    }

    /**
     * Redraws from whatever viajes holds now; load_feedback below does the same.
     */
    public void update_ui() {
        flowValue = get_status();
        layoutChanges();
    }

    /**
     * Forces the idle state without reading the table, which layoutChanges case 0 uses to clear
     * the destination and reset the pickup.
     */
    public void load_init() {
        flowValue = 0;
        layoutChanges();
    }

    public void load_feedback() {
        flowValue = get_status();
        layoutChanges();

    }

    /**
     * Four distinct request codes tell onActivityResult which picker returned. The
     * PLACE_AUTOCOMPLETE ones come from Places Autocomplete, and the FIJAR ones come from the
     * FijarSalida and FijarDestino map pickers.
     */
    int PLACE_AUTOCOMPLETE_REQUEST_CODE_SALIDA = 18947;
    int PLACE_AUTOCOMPLETE_REQUEST_CODE_DESTINO = 18948;
    int REQUEST_CODE_FIJAR_SALIDA = 18949;
    int REQUEST_CODE_FIJAR_DESTINO = 18950;

    Place dest_place;
    Place source_place;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Destination chosen in Places Autocomplete. The fragment started the picker with its own
        // startActivityForResult, so the result is delivered to this method.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE_DESTINO) {

            System.out.println("entro a DESTIno");

            if (resultCode == Activity.RESULT_OK) {

                dest_place = Autocomplete.getPlaceFromIntent(data);




                // Clearing the map removes all markers and any old route, so both markers are
                // added again below before the new route is requested.
                mMap.clear();
                dest_lat = "" + dest_place.getLatLng().latitude;
                dest_lng = "" + dest_place.getLatLng().longitude;
                dest_address = dest_place.getAddress();

                direccion_destino = dest_address;

                destination.setText(direccion_destino);

                // Whether a pickup exists is judged from the visible pickup text, while the
                // coordinates come from source_lat and source_lng.
                direccion_salida = source.getText().toString();


                try {
                    double latitude = Double.parseDouble(dest_lat);
                    double longitude = Double.parseDouble(dest_lng);

                    LatLng location_destino = new LatLng(latitude, longitude);
                    MarkerOptions markerOptions_destino = new MarkerOptions().position(location_destino).title(destination.getText().toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador));
                    marker = mMap.addMarker(markerOptions_destino);


                    if (!direccion_salida.equals("")) {

                        double latitude_salida = 0;
                        double longitude_salida = 0;

                        try {

                            // If the pickup coordinates do not parse, the inner catch leaves them
                            // at 0,0, and the pickup marker and route request then use that point.
                            latitude_salida = Double.parseDouble(source_lat);
                            longitude_salida = Double.parseDouble(source_lng);

                        } catch (Exception e) {

                        }

                        LatLng location_salida = new LatLng(latitude_salida, longitude_salida);
                        MarkerOptions markerOptions = new MarkerOptions().position(location_salida).title(source.getText().toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador));
                        marker = mMap.addMarker(markerOptions);

                        // The route is fetched in the background; once it is drawn, drawRoute sets
                        // state 1 and shows the request button.
                        getRoute();

                        // With both ends known the camera pulls back to zoom 10 on the
                        // destination; with only a destination it zooms in to 16.
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(location_destino).zoom(10).build();
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    } else {

                        CameraPosition cameraPosition = new CameraPosition.Builder().target(location_destino).zoom(16).build();
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    }

                } catch (Exception e) {

                }



            }

        }

        // Destination chosen in the FijarDestino map picker, which returns coordinates and address
        // as string extras.
        if (requestCode == REQUEST_CODE_FIJAR_DESTINO) {

            System.out.println("entro a DESTIno");

            if (resultCode == Activity.RESULT_OK) {

                System.out.println("latitud destino " + data.getExtras().getString("latitud_destino"));
                System.out.println("longitud destino " + data.getExtras().getString("longitud_destino"));
                System.out.println("direccion destino " + data.getExtras().getString("direccion_destino"));


                mMap.clear();
                // A missing extra becomes the text "null", which then fails parseDouble and leaves
                // the map cleared without a destination marker.
                dest_lat = "" + data.getExtras().getString("latitud_destino");
                dest_lng = "" + data.getExtras().getString("longitud_destino");
                dest_address = data.getExtras().getString("direccion_destino");

                direccion_destino = dest_address;

                destination.setText(direccion_destino);

                direccion_salida = source.getText().toString();


                try {
                    double latitude = Double.parseDouble(dest_lat);
                    double longitude = Double.parseDouble(dest_lng);

                    LatLng location_destino = new LatLng(latitude, longitude);
                    MarkerOptions markerOptions_destino = new MarkerOptions().position(location_destino).title(destination.getText().toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador));
                    marker = mMap.addMarker(markerOptions_destino);


                    if (!direccion_salida.equals("")) {

                        // Unlike the Autocomplete branch there is no inner try here, so a pickup
                        // that does not parse jumps to the outer catch and neither the pickup
                        // marker nor a route is added.
                        double latitude_salida = Double.parseDouble(source_lat);
                        double longitude_salida = Double.parseDouble(source_lng);

                        LatLng location_salida = new LatLng(latitude_salida, longitude_salida);
                        MarkerOptions markerOptions = new MarkerOptions().position(location_salida).title(source.getText().toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador));
                        marker = mMap.addMarker(markerOptions);

                        getRoute();

                        CameraPosition cameraPosition = new CameraPosition.Builder().target(location_destino).zoom(10).build();
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    } else {

                        CameraPosition cameraPosition = new CameraPosition.Builder().target(location_destino).zoom(16).build();
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    }

                } catch (Exception e) {

                }



            }

        }

        // Pickup chosen in the FijarSalida map picker; it mirrors the destination branches with
        // the two roles swapped.
        if (requestCode == REQUEST_CODE_FIJAR_SALIDA) {
            System.out.println("entro a salida");
            if (resultCode == Activity.RESULT_OK) {
                source_lat = "" + data.getExtras().getString("latitud_salida");
                source_lng = "" + data.getExtras().getString("longitud_salida");
                source_address = data.getExtras().getString("direccion_salida");

                direccion_salida = source_address;
                source.setText(direccion_salida);

                try {
                    double latitude = Double.parseDouble(source_lat);
                    double longitude = Double.parseDouble(source_lng);

                    LatLng location = new LatLng(latitude, longitude);
                    mMap.clear();
                    MarkerOptions markerOptions = new MarkerOptions().position(location).title(source.getText().toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador));
                    marker = mMap.addMarker(markerOptions);


                    // direccion_destino is set only by the two destination branches and emptied by
                    // state 0, so an empty value means no destination has been chosen yet.
                    if (!direccion_destino.equals("")) {

                        double latitude_destino = Double.parseDouble(dest_lat);
                        double longitude_destino = Double.parseDouble(dest_lng);

                        LatLng location_destino = new LatLng(latitude_destino, longitude_destino);
                        MarkerOptions markerOptions_destino = new MarkerOptions().position(location_destino).title(destination.getText().toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador));
                        marker = mMap.addMarker(markerOptions_destino);

                        getRoute();

                        CameraPosition cameraPosition = new CameraPosition.Builder().target(location_destino).zoom(10).build();
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    } else {

                        CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(16).build();
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    }

                } catch (Exception e) {

                }

            }


        }



        // Pickup chosen in Places Autocomplete. Its coordinates are stored both as text in
        // source_* and as doubles in the latitude and longitude fields.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE_SALIDA) {

            if (resultCode == Activity.RESULT_OK) {

                source_place = Autocomplete.getPlaceFromIntent(data);

                source_lat = Double.toString(source_place.getLatLng().latitude);
                source_lng = Double.toString(source_place.getLatLng().longitude);
                source_address = source_place.getAddress();

                direccion_salida = source_address;
                source.setText(direccion_salida);

                try {
                    latitude = Double.parseDouble(source_lat);
                    longitude = Double.parseDouble(source_lng);
                } catch (Exception e) {

                }

                // If parsing failed, the previous latitude and longitude, usually the last
                // location fix, place the marker.
                LatLng location = new LatLng(latitude, longitude);
                mMap.clear();
                MarkerOptions markerOptions = new MarkerOptions().position(location).title(source.getText().toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador));
                marker = mMap.addMarker(markerOptions);

                if (!direccion_destino.equals("")) {

                    double latitude_destino = 0;
                    double longitude_destino = 0;

                    try {

                        // A destination that fails to parse leaves 0,0, as in the destination
                        // branch.
                        latitude_destino = Double.parseDouble(dest_lat);
                        longitude_destino = Double.parseDouble(dest_lng);

                    } catch (Exception e) {

                    }

                    LatLng location_destino = new LatLng(latitude_destino, longitude_destino);
                    MarkerOptions markerOptions_destino = new MarkerOptions().position(location_destino).title(destination.getText().toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador));
                    marker = mMap.addMarker(markerOptions_destino);

                    getRoute();

                    CameraPosition cameraPosition = new CameraPosition.Builder().target(location_destino).zoom(10).build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                } else {

                    CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(16).build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                }

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {

                Autocomplete.getStatusFromIntent(data);

            }

        }


    }

    /**
     * Only the network location provider is checked, so a disabled GPS provider alone does not
     * start the settings prompt.
     */
    public void statusCheck() {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            enableLoc();
        }
    }

    /**
     * Connects a GoogleApiClient and asks the location settings service whether a high-accuracy
     * request can be met. When a resolution is needed, the system dialog is started on the
     * activity.
     */
    private void enableLoc() {
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {

                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // On suspension the client reconnects immediately, with no back-off.
                        mGoogleApiClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.d("Location error", "Location error " + connectionResult.getErrorCode());
                    }
                }).build();
        mGoogleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // These intervals only describe the request being checked against the device settings; no
        // location updates are requested with it.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // setAlwaysShow makes the settings dialog appear without the option to never ask again.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {

                            // The resolution is started on the activity, so its result goes to the
                            // activity's onActivityResult, not to this fragment's.
                            status.startResolutionForResult(activity, REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {

                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Every camera move is recorded, so cmPosition holds the latest camera target whether or
        // not a pick is pending.
        cmPosition = cameraPosition;

        if (pick_first) {
            System.out.println("moviendo camara");
            pick_first = false;

            // Reads the target from the map rather than the callback argument, so the coordinates
            // are the same in either case.
            LatLng latLng = mMap.getCameraPosition().target;
            Geocoder geocoder = new Geocoder(activity);

            try {
                // Geocoder runs synchronously here on the UI thread and asks for one result at
                // most; an IOException only logs.
                List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    String locality = addressList.get(0).getAddressLine(0);
                    String country = addressList.get(0).getCountryName();
                    if (!locality.isEmpty() && !country.isEmpty()) {
                        System.out.println("ciudad " + locality + "  " + country);
                    }

                }
            } catch (IOException e1) {
                e1.printStackTrace();

            }

        } else {
            System.out.print("error al mover");
        }

    }

    private static final int REQUEST_LOCATION = 1450;

    /**
     * The animator is a shared singleton, so stopping it is skipped until a map exists.
     */
    private void stopAnim() {
        if (mMap != null) {
            MapAnimator.getInstance().stopAnim();
        }
    }

    /**
     * Builds the URL from the source_* and dest_* fields. The two LatLng arguments are not used.
     * The route itself is fetched through GMapDirection in downloadRoute().
     */
    private String getDirectionsUrl(LatLng sourceLatLng, LatLng destLatLng) {

        // Origin of route
        String str_origin = "origin=" + source_lat + "," + source_lng;

        // Destination of route
        String str_dest = "destination=" + dest_lat + "," + dest_lng;

        String sensor = "sensor=false";

        // Waypoints
        String waypoints = "";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor + "&" + waypoints;

        // Output format
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
        utils.print("url", url.toString());
        return url;
    }

    /**
     * Address texts for pickup and destination plus the trip folio. folio is re-read from viajes
     * before each cancel, payment or feedback request.
     */
    String direccion_origen = "";
    String direccion_destino = "";
    String folio = "";
    String direccion_salida = "";


    /**
     * Maps flowValue to the visible panels: 0 idle, 1 route ready, 2 fare popup, 3 waiting for a
     * driver, 4 driver accepted, 5 driver arrived or en route, 6 invoice, 7 rating. Each case
     * changes only the views it names, so a panel shown by an earlier state stays visible unless
     * the new case hides it; values outside 0 to 7 change nothing.
     */
    public void layoutChanges() {
        switch (flowValue) {
            case 0:
                // Clearing the destination strings makes the pickup branches of onActivityResult
                // treat the next pickup as having no destination.
                direccion_destino = "";
                dest_lat = "";
                dest_lng = "";

                System.out.println("entro aca");

                if (mMap != null) {
                    // Clearing removes every marker and polyline. setupMap() reinstalls the
                    // listeners but does not re-add the pickup marker, because locationFixes is
                    // already non-zero.
                    mMap.clear();
                    setupMap();
                }

                btnRequestRides.setVisibility(View.GONE);
                rtlStaticMarker.setVisibility(View.VISIBLE);
                frmDestination.setVisibility(View.VISIBLE);
                fijarmapa.setVisibility(View.VISIBLE);


                rltback.setVisibility(View.GONE);
                frmSource.setVisibility(View.VISIBLE);

                lnrProviderAccepted.setVisibility(View.GONE);
                System.out.println("limpia la pantalla");

                lnrRequestProviders.setVisibility(View.GONE);
                lnrProviderPopup.setVisibility(View.GONE);
                lnrWaitingForProviders.setVisibility(View.GONE);
                lnrProviderAccepted.setVisibility(View.GONE);
                lnrInvoice.setVisibility(View.GONE);
                lnrRateProvider.setVisibility(View.GONE);
                lnrAfterAcceptedStatus.setVisibility(View.GONE);
                stopAnim();
                frmSource.setVisibility(View.VISIBLE);
                frmDestination.setVisibility(View.VISIBLE);

                destination.setText("");

                // Shows the cached address first; the reverse geocode below replaces it whenever
                // coordinates are known.
                source.setText("" + current_address);

                dest_address = "";
                dest_lat = "";
                dest_lng = "";

                // current_lat stays empty until the first fix, so source_lat is empty too and the
                // geocoding below is skipped.
                source_lat = "" + current_lat;
                source_lng = "" + current_lng;
                source_address = "" + current_address;


                if (!source_lat.equals("")) {

                    try {

                        // Reverse geocodes the latest fix again, because current_address only
                        // reflects the first fix.
                        direccion_origen = utils.getCompleteAddressString(activity, Double.parseDouble(source_lat), Double.parseDouble(source_lng));
                        source.setText(direccion_origen);

                    } catch (Exception e) {

                    }


                }


                break;
            // Route drawn: the request button and panel appear, the static centre marker is
            // hidden, and the route and markers stay on the map.
            case 1:
                frmSource.setVisibility(View.VISIBLE);
                frmDestination.setVisibility(View.VISIBLE);
                rltback.setVisibility(View.VISIBLE);
                btnRequestRides.setVisibility(View.VISIBLE);
                rtlStaticMarker.setVisibility(View.GONE);
                lnrRequestProviders.setVisibility(View.VISIBLE);

                break;
            // Fare known: the fare popup filled by load_costos replaces the request panel.
            case 2:

                rtlStaticMarker.setVisibility(View.GONE);
                frmDestination.setVisibility(View.GONE);
                frmSource.setVisibility(View.GONE);

                lnrRequestProviders.setVisibility(View.GONE);
                lnrProviderPopup.setVisibility(View.VISIBLE);

                break;
            // Request sent: every input and popup is hidden, and the ripple animation runs behind
            // the waiting panel.
            case 3:
                frmDestination.setVisibility(View.GONE);
                frmSource.setVisibility(View.GONE);
                rltback.setVisibility(View.GONE);
                rtlStaticMarker.setVisibility(View.GONE);
                lnrRequestProviders.setVisibility(View.GONE);
                lnrProviderPopup.setVisibility(View.GONE);
                lnrWaitingForProviders.setVisibility(View.VISIBLE);
                rippleBackground.startRippleAnimation();
                break;


            case 4:

                frmDestination.setVisibility(View.GONE);
                frmSource.setVisibility(View.GONE);
                rltback.setVisibility(View.GONE);
                lnrRequestProviders.setVisibility(View.GONE);
                lnrProviderPopup.setVisibility(View.GONE);
                lnrWaitingForProviders.setVisibility(View.GONE);
                rtlStaticMarker.setVisibility(View.GONE);

                // The driver's photos, name, vehicle and rating come from fields that get_status
                // filled from the stored row.
                lnrProviderAccepted.setVisibility(View.VISIBLE);


                Glide
                        .with(activity)
                        .load(fotoconductor)
                        .into(foto_conductor);


                Glide
                        .with(activity)
                        .load(fotovehiculo)
                        .into(foto_vehiculo);

                lblnombreconductor.setText(nombre_conductor);

                lblvehiculo.setText(datos_vehiculo);

                // get_status stores the rating as an integer string, such as "4", so parsing it
                // gives 4.0; a null ratingconductor makes parseFloat throw.
                rating_conductor.setRating(Float.parseFloat(ratingconductor));

                // Redraws the map around the driver's stored position, so each poll in this state
                // re-centres on the driver.
                load_position_driver();
                break;

            case 5:

                frmDestination.setVisibility(View.GONE);
                frmSource.setVisibility(View.GONE);
                rltback.setVisibility(View.GONE);
                lnrRequestProviders.setVisibility(View.GONE);
                lnrProviderPopup.setVisibility(View.GONE);
                lnrWaitingForProviders.setVisibility(View.GONE);
                rtlStaticMarker.setVisibility(View.GONE);

                lnrProviderAccepted.setVisibility(View.VISIBLE);

                // Compared with state 4 this adds the trip cancel button and the status line whose
                // text get_status chose.
                btncancelarviaje.setVisibility(View.VISIBLE);

                lnrAfterAcceptedStatus.setVisibility(View.VISIBLE);

                Glide
                        .with(activity)
                        .load(fotoconductor)
                        .into(foto_conductor);


                Glide
                        .with(activity)
                        .load(fotovehiculo)
                        .into(foto_vehiculo);

                lblnombreconductor.setText(nombre_conductor);

                lblvehiculo.setText(datos_vehiculo);

                rating_conductor.setRating(Float.parseFloat(ratingconductor));

                load_position_driver();
                break;

            case 6:

                frmDestination.setVisibility(View.GONE);
                frmSource.setVisibility(View.GONE);
                rltback.setVisibility(View.GONE);
                lnrRequestProviders.setVisibility(View.GONE);
                lnrProviderPopup.setVisibility(View.GONE);
                lnrWaitingForProviders.setVisibility(View.GONE);
                rtlStaticMarker.setVisibility(View.GONE);

                lnrProviderAccepted.setVisibility(View.GONE);

                lnrAfterAcceptedStatus.setVisibility(View.GONE);

                lnrInvoice.setVisibility(View.VISIBLE);

                // total, distancia, destino and origen come from columns 12, 11, 10 and 9 of the
                // row get_status read with id_status_viaje 7.
                txtcostotal.setText(total + " Colones");

                lbldistancia.setText(distancia + " Km");

                lbldestino.setText(destino);

                lblorigen.setText(origen);

                load_position_driver();

                break;

            case 7:

                frmDestination.setVisibility(View.GONE);
                frmSource.setVisibility(View.GONE);
                rltback.setVisibility(View.GONE);
                lnrRequestProviders.setVisibility(View.GONE);
                lnrProviderPopup.setVisibility(View.GONE);
                lnrWaitingForProviders.setVisibility(View.GONE);
                rtlStaticMarker.setVisibility(View.GONE);

                lnrProviderAccepted.setVisibility(View.GONE);

                lnrAfterAcceptedStatus.setVisibility(View.GONE);

                lnrInvoice.setVisibility(View.GONE);

                // Rating panel: only the driver photo is reloaded, because get_status fills only
                // fotoconductor for this state.
                lnrRateProvider.setVisibility(View.VISIBLE);

                System.out.println("valor " + fotoconductor);
                Glide
                        .with(activity)
                        .load(fotoconductor)
                        .into(foto_conductor);

                load_position_driver();

                break;


        }

    }

    private static final int MY_PERMISSION_REQUEST_CODE = 123;

    /**
     * From API 23 on, this calls directly when CALL_PHONE is granted; otherwise it shows a
     * rationale dialog when the system asks for one, or requests the permission straight away. On
     * older versions it does nothing, so the btnCall handler calls CallContact itself there.
     */
    protected void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Permiso para LLamada");
                    builder.setTitle("Permiso");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The permission is requested on the activity, so its result is
                            // delivered to the activity's onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSION_REQUEST_CODE);
                        }
                    });
                    builder.setNeutralButton("Cancelar", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSION_REQUEST_CODE);
                }
            } else {
                CallContact();
            }
        }
    }

    public void CallContact() {
        // ACTION_CALL dials straight away and needs CALL_PHONE; telefono is the driver number that
        // get_status stored for states 4 and 5.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + "" + telefono));

        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_CODE:
                // An empty grantResults, which happens when the request is interrupted, is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CallContact();

                }

                break;
        }
    }


    /**
     * Reads the driver's stored coordinates and redraws the map with a single draggable driver
     * marker at zoom 16. With several rows the last row's values win, and with no rows the map is
     * left untouched.
     */
    public void load_position_driver() {
        try {

            db = usdbh.getWritableDatabase();

            if (db != null) {

                Cursor c = db.rawQuery("select latitud_conductor,longitud_conductor from viajes", null);

                if (c.getCount() > 0) {

                    System.out.println("si hay registros");
                    if (c.moveToFirst()) {
                        do {
                            latitud_conductor = c.getString(0);
                            longitud_conductor = c.getString(1);

                        } while (c.moveToNext());

                        System.out.println("VALOR DE LATITUD " + latitud_conductor);
                        System.out.println("VALOR DE Longitud " + longitud_conductor);

                        try {
                            // Clearing first removes any route and earlier driver marker, so
                            // repeated polls never stack markers.
                            mMap.clear();

                            coor_cond = new LatLng(Double.parseDouble(latitud_conductor), Double.parseDouble(longitud_conductor));
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(coor_cond).zoom(16).build();
                            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                            MarkerOptions markerOptions = new MarkerOptions().position(coor_cond).title("Conductor").draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.provider_location_icon));

                            mMap.addMarker(markerOptions);

                            try {

                                coor_cond = new LatLng(Double.parseDouble(latitud_conductor), Double.parseDouble(longitud_conductor));

                            } catch (Exception e) {
                                System.out.println("error 3 " + e.getMessage());
                            }


                        } catch (Exception e) {

                            System.out.println("error 2 " + e.getMessage());

                        }


                    }
                } else {
                    System.out.println("no hay registros");
                }
                // The cursor and database are closed only on this path, inside the db null check.
                if (c != null) {
                    c.close();
                    db.close();
                }

            }
        } catch (SQLException e) {
        }
    }

    /**
     * Derives the screen state from the stored trip: id_status_viaje 1 gives 3, 2 gives 4, 3 and 8
     * give 5, 7 gives 6 and 9 gives 7. It also copies the driver or invoice fields that state
     * needs. An empty table or an unknown id yields 0. With several rows the last row that matched
     * an id decides.
     */
    public int get_status() {

        int status = 0;
        try {

            db = usdbh.getWritableDatabase();

            if (db != null) {
                Cursor c = db.rawQuery("select " +
                        "id_status_viaje, " +
                        "rating, " +
                        "foto_conductor, " +
                        "foto_vehiculo, " +
                        "nombre_conductor, " +
                        "datos_vehiculo, " +
                        "latitud_conductor, " +
                        "longitud_conductor, " +
                        "telefono" +
                        ",origen" +
                        ",destino" +
                        ",distancia" +
                        ",total" +
                        " from viajes", null);

                if (c.getCount() > 0) {

                    if (c.moveToFirst()) {
                        do {

                            // Column 0 is id_status_viaje; for example a freshly requested trip,
                            // stored by metodo_buscaroperador with id 1, maps to the waiting state
                            // 3.
                            if (c.getInt(0) == 1) {
                                status = 3;
                            }

                            if (c.getInt(0) == 2) {
                                status = 4;
                                // getInt(1) turns the rating column into an integer and then into
                                // text, the form layoutChanges later parses as a float.
                                ratingconductor = Integer.toString(c.getInt(1));
                                fotoconductor = c.getString(2);
                                fotovehiculo = c.getString(3);
                                nombre_conductor = c.getString(4);
                                datos_vehiculo = c.getString(5);
                                telefono = c.getString(8);

                            }

                            // Ids 8 and 3 both lead to state 5 and differ only in the status text
                            // set on lblStatus.
                            if (c.getInt(0) == 8) {
                                status = 5;
                                ratingconductor = Integer.toString(c.getInt(1));
                                fotoconductor = c.getString(2);
                                fotovehiculo = c.getString(3);
                                nombre_conductor = c.getString(4);
                                datos_vehiculo = c.getString(5);
                                telefono = c.getString(8);

                                lblStatus.setText("El Conductor ha llegado");

                            }

                            if (c.getInt(0) == 3) {
                                status = 5;
                                ratingconductor = Integer.toString(c.getInt(1));
                                fotoconductor = c.getString(2);
                                fotovehiculo = c.getString(3);
                                nombre_conductor = c.getString(4);
                                datos_vehiculo = c.getString(5);
                                telefono = c.getString(8);

                                lblStatus.setText("Viajando hacia su Destino, !Feliz Viaje! ");
                            }

                            // Invoice state: origin, destination, distance and total are read from
                            // columns 9 to 12.
                            if (c.getInt(0) == 7) {
                                status = 6;
                                origen = c.getString(9);
                                destino = c.getString(10);
                                distancia = c.getString(11);
                                total = c.getString(12);
                            }

                            // Paid trip awaiting rating, the id metodo_pagarviaje writes locally;
                            // only the driver photo is needed for this state.
                            if (c.getInt(0) == 9) {
                                status = 7;
                                fotoconductor = c.getString(2);
                            }

                        } while (c.moveToNext());

                    }
                } else {
                    status = 0;
                }
                if (c != null) {
                    c.close();
                    db.close();
                }

            }
        } catch (SQLException e) {
        }


        return status;
    }

    public void load_search() {
        // Clearing the map removes the route and markers before the waiting panel appears.
        mMap.clear();
        flowValue = 3;
        layoutChanges();
    }

    /**
     * Shows the route figures next to the server's three fare strings and keeps costototal in
     * total, which metodo_buscaroperador sends with the ride request.
     */
    public void load_costos(String costo_inicial, String costoxkm, String costototal) {

        lbldistance.setText(distance + " Km");
        lbltiempo_estimado.setText(tiempo + " mins");
        lblcostoinicial.setText(costo_inicial + " Colones");
        lblcostoxkm.setText(costoxkm + " Colones ");
        lblcostotal.setText(costototal + " Colones ");
        total = costototal;
        flowValue = 2;
        layoutChanges();

    }

    /**
     * The helper opens a writable database for each operation and most paths close it again, so db
     * holds whatever connection the latest operation opened.
     */
    Db usdbh;
    SQLiteDatabase db;

    int flowValue = 0;
    MyButton btnCall;

    String telefono;

    /**
     * Returns the folio of the last row in viajes, or "" when the table is empty or a SQLException
     * occurs.
     */
    public String get_folio() {

        String f = "";

        try {

            db = usdbh.getWritableDatabase();

            if (db != null) {
                Cursor c = db.rawQuery("select folio from viajes", null);

                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {
                            f = c.getString(0);
                        } while (c.moveToNext());

                        c.close();
                    }
                }

                if (c != null) {
                    c.close();
                    db.close();
                }

            }
        } catch (SQLException e) {
        }


        return f;
    }

    /**
     * Label attached to every OkHttp request here, so onDetach can find and cancel them.
     */
    String tag = "inicio";

    Float calificacion = 0f;

    OkHttpClient client;

    /**
     * Sends the folio, the star rating and the URL-encoded comments. On "true" it empties viajes,
     * finishes the host activity and starts a new MainActivity; otherwise the server's message is
     * shown.
     */
    void metodo_feedbackviaje() throws IOException {

        client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=feedback_viaje&folio=" + URLEncoder.encode(folio, "UTF-8") + "&calificacion_viaje=" + calificacion + "&observaciones_viaje=" + URLEncoder.encode(txtComments.getText().toString(), "UTF-8"))
                .tag(tag)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went wrong

                call.cancel();

                // The failure path re-enables the button and hides the progress bar so the user
                // can retry.
                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Intente nuevamente", Toast.LENGTH_LONG).show();
                            progress.setVisibility(View.GONE);
                            btnCalificar.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            System.out.println("valor de response " + myResponse);

                            try {
                                jsonobject = new JSONObject(myResponse);

                                if (jsonobject != null) {
                                    respuesta = jsonobject.getString("response");
                                    if (respuesta.equals("true")) {

                                        try {
                                            db = usdbh.getWritableDatabase();

                                            if (db != null) {
                                                try {

                                                    db.execSQL("delete from viajes");

                                                    db.close();

                                                    Toast.makeText(activity, activity.getResources().getString(R.string.text80), Toast.LENGTH_LONG).show();

                                                    // Finishing the activity and starting a fresh
                                                    // MainActivity rebuilds the whole screen from an
                                                    // empty trip table.
                                                    activity.finish();

                                                    Intent act = new Intent(activity, MainActivity.class);
                                                    activity.startActivity(act);

                                                } catch (SQLException e) {
                                                    System.out.println("excepcion " + e);
                                                }
                                            }
                                        } catch (SQLException e) {
                                        }


                                    } else {
                                        mensaje = jsonobject.getString("message");
                                        Toast.makeText(activity, mensaje, Toast.LENGTH_LONG).show();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Reached after success, a refusal or a JSON error alike, so the
                            // button is usable again in all three cases.
                            btnCalificar.setEnabled(true);

                        }
                    });
                }


            }
        });
    }

    /**
     * Asks the backend to mark the trip as paid. On "true" the local row gets id_status_viaje 9,
     * which get_status maps to the rating state 7 through load_feedback.
     */
    void metodo_pagarviaje() throws IOException {


        System.out.println("PAGAR https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=pagar_viaje&folio=" + URLEncoder.encode(folio, "UTF-8"));

        client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=pagar_viaje&folio=" + URLEncoder.encode(folio, "UTF-8"))
                .tag(tag)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went wrong

                call.cancel();

                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Intente nuevamente", Toast.LENGTH_LONG).show();
                            progress.setVisibility(View.GONE);
                            btnPayNow.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            System.out.println("valor de response " + myResponse);

                            try {
                                jsonobject = new JSONObject(myResponse);

                                if (jsonobject != null) {
                                    respuesta = jsonobject.getString("response");
                                    if (respuesta.equals("true")) {

                                        try {
                                            db = usdbh.getWritableDatabase();

                                            if (db != null) {
                                                try {

                                                    // Only the row whose folio was read by the click
                                                    // handler is updated.
                                                    db.execSQL("update viajes set id_status_viaje = 9 where folio = ?", new Object[]{folio});

                                                    db.close();

                                                    Toast.makeText(activity, activity.getResources().getString(R.string.text79), Toast.LENGTH_LONG).show();

                                                    load_feedback();

                                                } catch (SQLException e) {
                                                    System.out.println("excepcion " + e);
                                                }
                                            }
                                        } catch (SQLException e) {
                                        }


                                    } else {
                                        mensaje = jsonobject.getString("message");
                                        Toast.makeText(activity, mensaje, Toast.LENGTH_LONG).show();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            btnPayNow.setEnabled(true);

                        }
                    });
                }


            }
        });
    }

    /**
     * Cancels a trip a driver has already accepted; the button appears in state 5. On "true" the
     * local trip is deleted and the screen returns to state 0.
     */
    void metodo_cancelarviaje() throws IOException {

        client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=cancelar_viaje&folio=" + URLEncoder.encode(folio, "UTF-8"))
                .tag(tag)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went wrong

                call.cancel();

                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Intente nuevamente", Toast.LENGTH_LONG).show();
                            progress.setVisibility(View.GONE);
                            btncancelarviaje.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            System.out.println("valor de response " + myResponse);

                            try {
                                jsonobject = new JSONObject(myResponse);

                                if (jsonobject != null) {
                                    respuesta = jsonobject.getString("response");
                                    if (respuesta.equals("true")) {

                                        try {
                                            db = usdbh.getWritableDatabase();

                                            if (db != null) {
                                                try {

                                                    db.execSQL("delete from viajes");

                                                    db.close();

                                                    load_init();

                                                } catch (SQLException e) {
                                                    System.out.println("excepcion " + e);
                                                }
                                            }
                                        } catch (SQLException e) {
                                        }


                                    } else {
                                        mensaje = jsonobject.getString("message");
                                        Toast.makeText(activity, mensaje, Toast.LENGTH_LONG).show();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            btncancelarviaje.setEnabled(true);

                        }
                    });
                }


            }
        });
    }

    /**
     * Cancels the pending request identified by folio; on "true" it deletes the local trip, shows
     * a confirmation and resets to state 0.
     */
    void metodo_cancelarsolicitud() throws IOException {

        System.out.println("CANCELACION https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=cancelar_solicitud&folio=" + URLEncoder.encode(folio, "UTF-8"));

        client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=cancelar_solicitud&folio=" + URLEncoder.encode(folio, "UTF-8"))
                .tag(tag)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went wrong

                call.cancel();

                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Intente nuevamente", Toast.LENGTH_LONG).show();
                            progress.setVisibility(View.GONE);
                            btnCancelRide.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            System.out.println("valor de response " + myResponse);

                            try {
                                jsonobject = new JSONObject(myResponse);

                                if (jsonobject != null) {
                                    respuesta = jsonobject.getString("response");
                                    if (respuesta.equals("true")) {

                                        try {
                                            db = usdbh.getWritableDatabase();

                                            if (db != null) {
                                                try {

                                                    db.execSQL("delete from viajes");

                                                    db.close();

                                                    Toast.makeText(activity, "Su Solicitud ha sido Cancelada", Toast.LENGTH_LONG).show();

                                                    load_init();

                                                } catch (SQLException e) {
                                                    System.out.println("excepcion " + e);
                                                }
                                            }
                                        } catch (SQLException e) {
                                        }


                                    } else {
                                        mensaje = jsonobject.getString("message");
                                        Toast.makeText(activity, mensaje, Toast.LENGTH_LONG).show();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            btnCancelRide.setEnabled(true);

                        }
                    });
                }


            }
        });
    }

    /**
     * Creates the trip on the backend from the pickup and destination coordinates, user id, fare,
     * distance, minutes and both address texts; only the minutes and address texts are
     * URL-encoded. On "true" the returned folio is stored locally and the waiting state begins.
     */
    void metodo_buscaroperador() throws IOException {

        System.out.println("valor de url https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=set_viaje&latitud_inicio=" + source_lat + "&longitud_inicio=" + source_lng + "&id_usuario=" + sharedpreferences.getString("id_usuario", "") + "&total=" + total + "&distancia=" + distance + "&latitud_fin=" + dest_lat + "&longitud_fin=" + dest_lng + "&tiempo_estimado=" + URLEncoder.encode(tiempo, "UTF-8") + "&origen=" + URLEncoder.encode(source.getText().toString(), "UTF-8") + "&destino=" + URLEncoder.encode(destination.getText().toString(), "UTF-8"));


        client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=set_viaje&latitud_inicio=" + source_lat + "&longitud_inicio=" + source_lng + "&id_usuario=" + sharedpreferences.getString("id_usuario", "") + "&total=" + total + "&distancia=" + distance + "&latitud_fin=" + dest_lat + "&longitud_fin=" + dest_lng + "&tiempo_estimado=" + URLEncoder.encode(tiempo, "UTF-8") + "&origen=" + URLEncoder.encode(source.getText().toString(), "UTF-8") + "&destino=" + URLEncoder.encode(destination.getText().toString(), "UTF-8"))
                .tag(tag)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went wrong

                call.cancel();

                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Intente nuevamente", Toast.LENGTH_LONG).show();
                            progress.setVisibility(View.GONE);
                            btnRequest.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            System.out.println("valor de response " + myResponse);

                            try {
                                jsonobject = new JSONObject(myResponse);

                                if (jsonobject != null) {
                                    respuesta = jsonobject.getString("response");
                                    if (respuesta.equals("true")) {

                                        try {
                                            db = usdbh.getWritableDatabase();

                                            if (db != null) {

                                                System.out.println("conexion abierata");


                                                try {

                                                    // The row starts with id_status_viaje 1, the id
                                                    // get_status maps to state 3, until the poller
                                                    // overwrites it with the server's values.
                                                    db.execSQL("Insert into viajes(folio,id_status_viaje,origen,destino,distancia,total) values (?,1,?,?,?,?)",
                                                            new Object[]{jsonobject.getString("folio"), source.getText().toString(), destination.getText().toString(), String.valueOf(distance), String.valueOf(total)});

                                                    db.close();

                                                    Toast.makeText(activity, "La APP, esta buscando al Conductor mas Cercano y Disponible", Toast.LENGTH_LONG).show();
                                                    // load_search sets state 3 directly, which matches
                                                    // what get_status would derive from the row just
                                                    // inserted.
                                                    load_search();

                                                } catch (SQLException e) {
                                                    System.out.println("excepcion " + e);
                                                }
                                            } else {

                                                System.out.println("conexion NO abierta");

                                            }
                                        } catch (SQLException e) {
                                        }


                                    } else {
                                        mensaje = jsonobject.getString("message");
                                        Toast.makeText(activity, mensaje, Toast.LENGTH_LONG).show();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            btnRequest.setEnabled(true);

                        }
                    });
                }


            }
        });
    }

    /**
     * All four coordinate strings must parse; if any is empty or malformed the exception is
     * swallowed and no route is requested.
     */
    public void getRoute() {
        System.out.println("llama el trazado de ruta");
        try {
            downloadRoute(new LatLng(Double.parseDouble(source_lat), Double.parseDouble(source_lng)), new LatLng(Double.parseDouble(dest_lat), Double.parseDouble(dest_lng)));
        } catch (Exception e) {
        }

    }

    ArrayList<LatLng> points = new ArrayList<>();

    private void downloadRoute(final LatLng origin, final LatLng destination) {
        // Without a connection only a Toast appears; no route is downloaded and the state does not
        // change.
        if (!MGUtilities.hasConnection(activity)) {
            Toast.makeText(activity, "No Tienes Conexión de Internet.", Toast.LENGTH_SHORT).show();
        } else {
            MGAsyncTask asyncTask = new MGAsyncTask(activity);
            asyncTask.setMGAsyncTaskListener(new MGAsyncTask.OnMGAsyncTaskListener() {
                String json = null;

                @Override
                public void onAsyncTaskProgressUpdate(MGAsyncTask asyncTask) {

                }

                @Override
                public void onAsyncTaskPreExecute(MGAsyncTask asyncTask) {

                }

                @Override
                public void onAsyncTaskPostExecute(MGAsyncTask asyncTask) {
                    // json stays null when the download fails, and then nothing is drawn and the
                    // state stays as it was.
                    if (json != null) {
                        drawRoute(json);
                    }

                }

                @Override
                public void onAsyncTaskDoInBackground(MGAsyncTask asyncTask) {
                    // Builds a driving-mode directions URL through GMapDirection and fetches it
                    // inside the background hook of MGAsyncTask.
                    json = MGJSONHelper
                            .getJSONFromUrl(directions.getUrl(origin, destination, "driving", false));
                }
            });
            asyncTask.execute();


        }
    }

    /**
     * Draws each parsed route as a blue polyline six pixels wide, adding every step's start point,
     * decoded points and end point in order. It then reads the first leg's distance and duration
     * and moves to state 1.
     */
    private void drawRoute(String json) {
        if (json != null) {
            System.out.println("valor de json " + json);

            Directions directions = new Directions(activity);

            try {
                List<Route> routes = directions.parse(json);

                for (Route route : routes) {
                    // One PolylineOptions is built per route and added to the map after each leg,
                    // so a route with several legs is drawn as growing copies of the same line.
                    PolylineOptions rectLine = new PolylineOptions().width(6).color(Color.BLUE);


                    for (Leg leg : route.getLegs()) {

                        for (Step step : leg.getSteps()) {
                            rectLine.add(step.getStartLocation());

                            for (LatLng latlng : step.getPoints()) {

                                rectLine.add(latlng);

                            }

                            rectLine.add(step.getEndLocation());

                        }
                        mMap.addPolyline(rectLine);
                    }

                }
                // An empty routes array produces this Toast, and the read of routes[0] below then
                // throws as well, which adds the second error Toast.
                if (routes != null && routes.size() == 0) {
                    Toast.makeText(activity, "Estas demasiado lejos de este sitio no podemos trazar la ruta.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        // The route JSON is read again here for the first leg's distance and duration. Their
        // values are in metres and seconds: 12345 m gives distance 12.3 (km, one decimal) and
        // 1500 s gives tiempo "25" (minutes), whatever units their texts use ("850 m",
        // "1 hour 5 mins").
        try {

            JSONObject obj = new JSONObject(json);
            // Only the first route and its first leg are read, so distance and time ignore any
            // later legs or alternative routes.
            jsonarray = obj.getJSONArray("routes");

            jsonobject = jsonarray.getJSONObject(0);

            jsonarray = jsonobject.getJSONArray("legs");

            jsonobject = jsonarray.getJSONObject(0);

            JSONObject distOb = jsonobject.getJSONObject("distance");
            JSONObject timeOb = jsonobject.getJSONObject("duration");

            System.out.println("DISTANCIA " + distOb.getString("text"));

            System.out.println("TIEMPO " + timeOb.getString("text"));

            // Both this value and tiempo are sent to get_costo_viaje and set_viaje, and they are
            // shown with " Km" and " mins" appended.
            distance = Math.round(distOb.getDouble("value") / 100) / 10.0;
            tiempo = String.valueOf(Math.round(timeOb.getDouble("value") / 60));
            System.out.println("VALOR DE distance " + distance);
            System.out.println("VALOR DE TIEMPO 2 " + tiempo);

            // State 1 is set only when both values were read; a JSON error leaves the previous
            // state.
            flowValue = 1;

            layoutChanges();


        } catch (JSONException e) {

            Toast.makeText(activity, "ocurrio un error al obtener tiempo y distancia estimada", Toast.LENGTH_LONG).show();
            e.printStackTrace();

        }


    }

    /**
     * Requests the fare for the current distance and minutes, neither URL-encoded. On "true" the
     * fare strings go to load_costos, which opens the fare popup in state 2.
     */
    void metodo_getcostoviaje() throws IOException {

        System.out.println("URL COSTO https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=get_costo_viaje&distance=" + distance + "&tiempo_estimado=" + tiempo);

        client = new OkHttpClient();

        Request request = new Request.Builder()
                .url("https://rides-backend.example/dashboard/controllers/API_USUARIOS.php?action=get_costo_viaje&distance=" + distance + "&tiempo_estimado=" + tiempo)
                .tag(tag)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went wrong

                call.cancel();

                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Intente nuevamente", Toast.LENGTH_LONG).show();
                            progress.setVisibility(View.GONE);
                            btnRequestRides.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            System.out.println("valor de response " + myResponse);

                            try {
                                jsonobject = new JSONObject(myResponse);

                                if (jsonobject != null) {
                                    respuesta = jsonobject.getString("response");
                                    if (respuesta.equals("true")) {

                                        load_costos(jsonobject.getString("costo_inicial"), jsonobject.getString("precio_xkm"), jsonobject.getString("costo_total"));


                                    } else {
                                        mensaje = jsonobject.getString("message");
                                        Toast.makeText(activity, mensaje, Toast.LENGTH_LONG).show();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            btnRequestRides.setEnabled(true);

                        }
                    });
                }


            }
        });

    }

    /**
     * Pickup and destination as strings; an empty string means not chosen, and getRoute parses
     * these four coordinates.
     */
    String source_lat = "", source_lng = "", source_address = "";
    String dest_lat = "", dest_lng = "", dest_address = "";
    LatLng coor_cond;
    String latitud_conductor, longitud_conductor;
    /**
     * Only total starts as ""; the other strings stay null until get_status or drawRoute fills
     * them.
     */
    String ratingconductor, fotoconductor, fotovehiculo, nombre_conductor, datos_vehiculo, origen, destino, distancia, total = "";


    /**
     * Stops the 3-second status poller and ends the location settings client. Without this they
     * would keep running after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("entro a destruir");
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        try {
            // Removes the pending poll runnable so that no further status checks are posted after
            // destruction.
            handleCheckStatus.removeCallbacksAndMessages(null);
        } catch (Exception e) {

        }
    }


    /**
     * Central click dispatcher; each button checks connectivity, disables itself and shows the
     * progress bar before its request, and the request's callbacks undo that.
     */
    class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack:
                    // In any state where both address views are visible, for example state 1, Back
                    // returns to idle; from the fare popup in state 2 it also returns to idle.
                    // Otherwise it only redraws the current state.
                    if (source.getVisibility() == View.VISIBLE && destination.getVisibility() == View.VISIBLE) {
                        flowValue = 0;
                    }

                    if (flowValue == 2) {
                        flowValue = 0;
                    }
                    layoutChanges();
                    break;

                case R.id.btnRequestRides:
                    // Checks the visible texts rather than the coordinate fields, so a typed-in
                    // address without coordinates passes the check.
                    if (source.getText().toString().equalsIgnoreCase("") || destination.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(activity, "Please enter both pickup and drop locations", Toast.LENGTH_SHORT).show();
                    } else {
                        System.out.println("vdistania " + distance);
                        if (MGUtilities.hasConnection(activity)) {

                            try {
                                // Disabled until the fare request's success or failure callback
                                // re-enables it, which blocks double submission.
                                btnRequestRides.setEnabled(false);
                                progress.setVisibility(View.VISIBLE);
                                metodo_getcostoviaje();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.text23), Toast.LENGTH_LONG).show();
                        }

                    }
                    break;
                case R.id.frmSource:

                    // The place fields asked for include address and coordinates, the two values
                    // onActivityResult reads from the returned Place.
                    List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

                    Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(activity);

                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE_SALIDA);

                    break;

                case R.id.frmDestination:

                    List<Place.Field> fields1 = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

                    Intent intent1 = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields1).build(activity);

                    startActivityForResult(intent1, PLACE_AUTOCOMPLETE_REQUEST_CODE_DESTINO);
                    break;
                case R.id.btnCancelRide:

                    if (MGUtilities.hasConnection(activity)) {
                        // folio comes from the stored trip row, so cancelling requires a row in
                        // viajes; with none, an empty folio is sent.
                        folio = get_folio();
                        try {
                            btnCancelRide.setEnabled(false);
                            progress.setVisibility(View.VISIBLE);
                            metodo_cancelarsolicitud();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.text23), Toast.LENGTH_LONG).show();
                    }

                    break;


                case R.id.btnRequest:
                    if (MGUtilities.hasConnection(activity)) {

                        try {
                            btnRequest.setEnabled(false);
                            progress.setVisibility(View.VISIBLE);
                            metodo_buscaroperador();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.text23), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.lblPaymentTypeInvoice:
                    break;

                case R.id.btnPayNow:

                    if (MGUtilities.hasConnection(activity)) {

                        folio = get_folio();

                        try {
                            btnPayNow.setEnabled(false);
                            progress.setVisibility(View.VISIBLE);
                            metodo_pagarviaje();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.text23), Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.btnDone:

                    // Arms onCameraChange so that the next camera move, caused by the moves at the
                    // end of this case, reverse geocodes its target once.
                    pick_first = true;

                    try {

                        Geocoder geocoder0 = new Geocoder(activity, Locale.getDefault());

                        try {
                            // Pickup is taken from the map's own location; when getMyLocation
                            // returns null the exception reaches the outer catch and this case
                            // stops there.
                            List<Address> addressList = geocoder0.getFromLocation(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude(), 1);
                            if (addressList != null && addressList.size() > 0) {
                                String locality = addressList.get(0).getAddressLine(0);
                                String country = addressList.get(0).getCountryName();
                                // source_* and dest_* change only when both the address line and
                                // the country are non-empty; otherwise the old values stay.
                                if (!locality.isEmpty() && !country.isEmpty()) {

                                    System.out.println("ciudad origen" + locality + "  " + country);

                                    source_address = locality + "  " + country;

                                    source_lat = "" + mMap.getMyLocation().getLatitude();
                                    source_lng = "" + mMap.getMyLocation().getLongitude();

                                    System.out.println("origen marcado " + mMap.getMyLocation().getLongitude());
                                    System.out.println("origen marcado " + mMap.getMyLocation().getLatitude());

                                }

                            }
                        } catch (IOException e1) {

                            System.out.println("error al obtener " + e1.getMessage());
                            e1.printStackTrace();

                        }


                        LatLng latLng = mMap.getCameraPosition().target;
                        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());

                        try {
                            // The destination is whatever point the camera is centred on, which
                            // the visible static centre marker indicates.
                            List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                            if (addressList != null && addressList.size() > 0) {
                                String locality = addressList.get(0).getAddressLine(0);
                                String country = addressList.get(0).getCountryName();
                                if (!locality.isEmpty() && !country.isEmpty()) {

                                    System.out.println("ciudad " + locality + "  " + country);

                                    dest_address = locality + "  " + country;

                                    dest_lat = "" + latLng.latitude;
                                    dest_lng = "" + latLng.longitude;

                                    System.out.println("destino marcado " + latLng.latitude);
                                    System.out.println("destino marcado " + latLng.longitude);

                                }

                            }
                        } catch (IOException e) {
                            e.printStackTrace();

                        }


                        mMap.clear();

                        // Moves to state 1 without calling getRoute, so distance and tiempo keep
                        // any earlier values.
                        flowValue = 1;

                        layoutChanges();

                        strPickLocation = "";
                        strPickType = "";

                        // cmPosition must already be set by a camera move; if it is null the
                        // exception is caught and only logged.
                        CameraUpdate center =
                                CameraUpdateFactory.newLatLng(new LatLng(cmPosition.target.latitude,
                                        cmPosition.target.longitude));
                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

                        mMap.moveCamera(center);
                        mMap.moveCamera(zoom);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case R.id.btnCall:
                    // On API 23 and above the permission path decides whether to call; below that
                    // the call starts straight away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission();
                    } else {
                        CallContact();
                    }

                    break;
                case R.id.btncancelarviaje:

                    if (MGUtilities.hasConnection(activity)) {
                        folio = get_folio();
                        try {
                            btncancelarviaje.setEnabled(false);
                            progress.setVisibility(View.VISIBLE);
                            metodo_cancelarviaje();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.text23), Toast.LENGTH_LONG).show();
                    }


                    break;

                case R.id.btnCalificar:

                    // A rating of 0, the value before any star is chosen, shows a prompt instead
                    // of sending.
                    if (calificacion != 0) {

                        if (MGUtilities.hasConnection(activity)) {

                            folio = get_folio();

                            try {
                                btnCalificar.setEnabled(false);
                                progress.setVisibility(View.VISIBLE);
                                metodo_feedbackviaje();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }


                        } else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.text23), Toast.LENGTH_LONG).show();
                        }

                    } else {

                        Toast.makeText(activity, activity.getResources().getString(R.string.text77), Toast.LENGTH_LONG).show();

                    }


                    break;

                case R.id.fijardestino:

                    Intent act_fijdest = new Intent(activity, FijarDestino.class);
                    // The picker receives the current destination text and coordinates and returns
                    // its result to the REQUEST_CODE_FIJAR_DESTINO branch of onActivityResult.
                    act_fijdest.putExtra("direccion_destino", destination.getText().toString());
                    act_fijdest.putExtra("latitud_destino", dest_lat);
                    act_fijdest.putExtra("longitud_destino", dest_lng);
                    startActivityForResult(act_fijdest, REQUEST_CODE_FIJAR_DESTINO);


                    break;

                case R.id.fijarsalida:

                    Intent act_fijsal = new Intent(activity, FijarSalida.class);
                    // The pickup picker gets the current pickup text and coordinates; its result
                    // lands in the REQUEST_CODE_FIJAR_SALIDA branch.
                    act_fijsal.putExtra("direccion_salida", source.getText().toString());
                    act_fijsal.putExtra("latitud_salida", source_lat);
                    act_fijsal.putExtra("longitud_salida", source_lng);
                    startActivityForResult(act_fijsal, REQUEST_CODE_FIJAR_SALIDA);

                    break;
            }
        }
    }


    /**
     * Helper used for reverse geocoding in the location listener and in state 0, and for logging
     * the directions URL.
     */
    Utilities utils = new Utilities();

}
