/*
 * Turns Firebase data messages into system notifications that open MainActivity. onMessageReceived
 * first wakes the device if the screen is off. It then takes the raw string under the data key
 * "m", rewrites escaped character sequences in it with reemplazar_texto, parses it as JSON and
 * reads the first element of its "Data" array. The "action" string of that element selects one of
 * nine branches, and each branch builds a notification on channel "notify_001" with id 0, using a
 * "mensaje" or "texto" field or fixed text. The fields jsonobject, jsonarray and texto are
 * overwritten on every message; isAppIsInBackground separately asks ActivityManager whether this
 * package is in the foreground.
 */
package ixsaza.ticoviajes.push;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ixsaza.ticoviaje.pasajero.R;
import ixsaza.ticoviajes.main.MainActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase creates this service through the public no-argument constructor and hands each incoming
 * message to onMessageReceived; all notification building happens inside that one call.
 */
public class notificationService extends FirebaseMessagingService {

    public static final String TAG = "FIREBASE";
    /**
     * Holds the whole parsed payload only briefly, then the first element of "Data"; every branch
     * reads its "action", "mensaje" and "texto" values from that element.
     */
    JSONObject jsonobject;
    /**
     * The "Data" array of the most recent message; only its element at index 0 is ever read.
     */
    JSONArray jsonarray;
    /**
     * Used as the label of the extra action button in every branch; nothing in this class assigns
     * it another value, so the button shows the empty string.
     */
    String ticker="";
    int notificationID =9003;
    /**
     * Keeps the payload after escape replacement, so the last processed text stays here until the
     * next message overwrites it.
     */
    String texto ="";


    /**
     * Android instantiates services by reflection, so a public constructor with no arguments must
     * exist.
     */
    public notificationService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // System.out output on Android goes to logcat, so this line marks each creation of the
        // service there.
        System.out.println("entro primero a oncreate para llamar");
    }

    /**
     * Runs once per received message. Any JSONException from parsing or from a missing key ends
     * the call with nothing shown, because the catch block below is empty. An action that matches
     * none of the branches also shows nothing.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The power service supplies both the screen-state check and the wake locks below.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive only exists from API 20 (KITKAT_WATCH), so older devices fall back to
        // isScreenOn, which reports the same state there.
        boolean isScreenOn = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn());


        // Wake the screen and CPU briefly so the notification is seen
        if (!isScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquiring instead of only
            // keeping it on. ON_AFTER_RELEASE keeps it lit a little longer once the lock ends.
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "MH24_SCREENLOCK");
            // The 10000 ms timeout releases the lock by itself after 10 seconds, so no release
            // call is needed later in this method.
            wl.acquire(10000);
            // A partial lock keeps the CPU running even if the screen lock ends, so parsing and
            // posting can finish within the same 10 seconds.
            PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK");
            wl_cpu.acquire(10000);
        }


        // getFrom gives the sender ID or topic the message came through, logged for tracing only.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // The full data map is logged only when it has at least one entry.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Logs the raw "m" value before any replacement; it prints null when the key is absent.
        Log.d(TAG, "Message Notification Body: " + remoteMessage.getData().get("m"));
        // Everything that parses the payload sits in this try, so a malformed message cannot
        // escape the service as an exception.
        try {

            // The escape sequences are replaced in the raw text before it is parsed. They appear
            // as literal backslash-u text, so the replacement has to happen here, while they are
            // still plain characters. After parsing, the JSON reader would already have turned
            // them into other characters. A message whose data has no "m" key shows nothing.
            if (remoteMessage.getData().get("m") == null) return;
            // reemplazar_texto must run before the JSONObject constructor below, and it needs a
            // non-null argument, which the check just above guarantees.
            texto = reemplazar_texto(remoteMessage.getData().get("m"));


            // Text that is not a JSON object throws JSONException here, and the message is
            // dropped.
            jsonobject = new JSONObject(texto);
            // getJSONArray throws if "Data" is missing or is not an array, which also drops the
            // message.
            jsonarray = jsonobject.getJSONArray("Data");
            // Only index 0 is used. Further elements are ignored, and an empty array throws an
            // index-out-of-range JSONException.
            jsonobject = jsonarray.getJSONObject(0);

            System.out.println("JSON_OBJECT " + jsonobject);

            // Dispatch is an exact, case-sensitive string match on "action", and every branch
            // compares against a different constant, so at most one branch runs per message. A
            // missing "action" throws here, before any branch. Example: m =
            // {"Data":[{"action":"viaje_aceptado","mensaje":"Hola"}]} reaches this branch and
            // shows "Hola" as body, expanded text and summary.
            if (jsonobject.getString("action").equals("viaje_aceptado")) {


                // Intent used for the action button; it opens MainActivity with a cleared task.
                final Intent resultIntent = new Intent(this, MainActivity.class);
                // NEW_TASK is required to start an activity from a service context. CLEAR_TASK
                // finishes any activities already in that task, so MainActivity starts as the only
                // one.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


                // FLAG_ONE_SHOT lets the button's PendingIntent be sent only once.
                int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
                // Request code 0 is used for both PendingIntents in every branch.
                PendingIntent pendingIntent1 = PendingIntent.getActivity( this,  0,resultIntent, pendingFlags);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                // The channel ID passed here must equal the one registered below; on API 26 and
                // above, a notification on an unregistered channel is not shown.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(),"notify_001");
                // This plain intent without flags is the content intent, sent when the
                // notification body is tapped.
                Intent ii = new Intent(this, MainActivity.class);
                // Flags 0 means no update, cancel or one-shot behaviour is requested for this
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ii, 0);


                // Big-text style lets a long "mensaje" show in full when the notification is
                // expanded, while the collapsed view shows the content text on one line.
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(jsonobject.getString("mensaje"));
                bigText.setBigContentTitle("Aviso de TICO VIAJES");
                // The summary line repeats the message under the expanded text.
                bigText.setSummaryText(jsonobject.getString("mensaje"));

                // Tapping the body sends the plain MainActivity intent; the button added below
                // sends the one-shot intent.
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("Aviso de TICO VIAJES");
                mBuilder.setSound(Uri.parse("android.resource://ixsaza.ticoviaje.pasajero/" + R.raw.sonido_notificacion));
                mBuilder.setContentText(jsonobject.getString("mensaje"));
                // Below API 26, PRIORITY_MAX together with sound or vibration lets the system show
                // the notification as a heads-up banner.
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setStyle(bigText);
                // Auto-cancel removes the notification as soon as the user taps its body.
                mBuilder.setAutoCancel(true);
                // Adds a single button with the launcher icon and the ticker text as its label.
                mBuilder.addAction(R.drawable.ic_launcher,ticker,pendingIntent1);
                // Times are in milliseconds, starting with a delay: wait 100, vibrate 250, pause
                // 100, vibrate 500, 950 ms in all. It plays once, because no repeat index is
                // given.
                mBuilder.setVibrate(new long[] { 100, 250, 100, 500});

                // From API 26 the channel's settings replace the builder's priority, sound and
                // vibration, so on those devices the channel below decides how the alert behaves.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "notify_001";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
                    // Registering an ID that already exists leaves its importance unchanged, so
                    // running this on every message is harmless and the channel keeps
                    // IMPORTANCE_DEFAULT unless the user changes it.
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                // Every branch posts with id 0 and no tag, so each new notification replaces the
                // one this service showed before instead of stacking.
                mNotificationManager.notify(0, mBuilder.build());

            }
            // Unlike the other branches, this one reads the "texto" field, not "mensaje"; the
            // payload must contain it or getString throws.
            if (jsonobject.getString("action").equals("mensaje_general")) {
                final Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
                PendingIntent pendingIntent1 = PendingIntent.getActivity( this,  0,resultIntent, pendingFlags);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(),"notify_001");
                Intent ii = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ii, 0);


                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(jsonobject.getString("texto"));
                // Here the message text also becomes the expanded title, so the expanded view
                // shows it as title, body and summary.
                bigText.setBigContentTitle(jsonobject.getString("texto"));
                bigText.setSummaryText(jsonobject.getString("texto"));

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("Aviso de TICO VIAJES");
                mBuilder.setSound(Uri.parse("android.resource://ixsaza.ticoviaje.pasajero/" + R.raw.sonido_notificacion));
                mBuilder.setAutoCancel(true);
                mBuilder.addAction(R.drawable.ic_launcher,ticker,pendingIntent1);
                mBuilder.setVibrate(new long[] { 100, 250, 100, 500});
                // Content text uses the same "texto" value, so the collapsed and expanded views
                // show the same message.
                mBuilder.setContentText(jsonobject.getString("texto"));
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setStyle(bigText);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "notify_001";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                mNotificationManager.notify(0, mBuilder.build());

            }

            // Same layout as the first branch, with body, expanded text and summary all taken from
            // "mensaje".
            if (jsonobject.getString("action").equals("conductor_llego")) {
                final Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
                PendingIntent pendingIntent1 = PendingIntent.getActivity( this,  0,resultIntent, pendingFlags);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(),"notify_001");
                Intent ii = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ii, 0);


                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(jsonobject.getString("mensaje"));
                bigText.setBigContentTitle("Aviso de TICO VIAJES");
                bigText.setSummaryText(jsonobject.getString("mensaje"));

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("Aviso de TICO VIAJES");
                mBuilder.setSound(Uri.parse("android.resource://ixsaza.ticoviaje.pasajero/" + R.raw.sonido_notificacion));
                mBuilder.setAutoCancel(true);
                mBuilder.addAction(R.drawable.ic_launcher,ticker,pendingIntent1);
                mBuilder.setVibrate(new long[] { 100, 250, 100, 500});
                mBuilder.setContentText(jsonobject.getString("mensaje"));
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setStyle(bigText);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "notify_001";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                mNotificationManager.notify(0, mBuilder.build());

            }

            // This branch reads no field besides "action"; its body, expanded text and summary are
            // fixed, so a payload with only "action" is enough.
            if (jsonobject.getString("action").equals("liberar_usuario")) {
                final Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
                PendingIntent pendingIntent1 = PendingIntent.getActivity( this,  0,resultIntent, pendingFlags);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(),"notify_001");

                Intent ii = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ii, 0);


                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                // The fixed sentence appears three times: expanded text here, summary below and
                // collapsed content text.
                bigText.bigText("Su cuenta ha sido liberada");
                bigText.setBigContentTitle("Aviso de TICO VIAJES");
                bigText.setSummaryText("Su cuenta ha sido liberada");

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("Aviso de TICO VIAJES");
                mBuilder.setSound(Uri.parse("android.resource://ixsaza.ticoviaje.pasajero/" + R.raw.sonido_notificacion));
                mBuilder.setContentText("Su cuenta ha sido liberada");
                mBuilder.setAutoCancel(true);
                mBuilder.addAction(R.drawable.ic_launcher,ticker,pendingIntent1);
                mBuilder.setVibrate(new long[] { 100, 250, 100, 500});
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setStyle(bigText);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "notify_001";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                mNotificationManager.notify(0, mBuilder.build());


            }

            // Same layout as the first branch, reading "mensaje" for every text slot.
            if (jsonobject.getString("action").equals("viaje_rechazado")) {

                final Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
                PendingIntent pendingIntent1 = PendingIntent.getActivity( this,  0,resultIntent, pendingFlags);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(),"notify_001");
                Intent ii = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ii, 0);


                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(jsonobject.getString("mensaje"));
                bigText.setBigContentTitle("Aviso de TICO VIAJES");
                bigText.setSummaryText(jsonobject.getString("mensaje"));

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("Aviso de TICO VIAJES");
                mBuilder.setSound(Uri.parse("android.resource://ixsaza.ticoviaje.pasajero/" + R.raw.sonido_notificacion));
                mBuilder.setContentText(jsonobject.getString("mensaje"));
                mBuilder.setAutoCancel(true);
                mBuilder.addAction(R.drawable.ic_launcher,ticker,pendingIntent1);
                mBuilder.setVibrate(new long[] { 100, 250, 100, 500});
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setStyle(bigText);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "notify_001";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                mNotificationManager.notify(0, mBuilder.build());

            }
            // Also shows only fixed text and reads no field besides "action".
            if (jsonobject.getString("action").equals("viaje_cancelado")) {

                final Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
                PendingIntent pendingIntent1 = PendingIntent.getActivity( this,  0,resultIntent, pendingFlags);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(),"notify_001");
                Intent ii = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ii, 0);


                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText("El conductor ha cancelado el viaje");
                bigText.setBigContentTitle("Aviso de TICO VIAJES");
                // These builder calls sit between the style setup steps, but order does not
                // matter: the builder keeps each setting and only combines them when build() is
                // called.
                mBuilder.setAutoCancel(true);
                mBuilder.addAction(R.drawable.ic_launcher,ticker,pendingIntent1);
                mBuilder.setVibrate(new long[] { 100, 250, 100, 500});

                bigText.setSummaryText("El conductor ha cancelado el viaje");

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("Aviso de TICO VIAJES");
                mBuilder.setSound(Uri.parse("android.resource://ixsaza.ticoviaje.pasajero/" + R.raw.sonido_notificacion));
                mBuilder.setContentText("El conductor ha cancelado el viaje");
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setStyle(bigText);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "notify_001";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                mNotificationManager.notify(0, mBuilder.build());

            }

            // Reads "mensaje" like the first branch; the builder and style calls are only
            // interleaved differently, with the same result.
            if (jsonobject.getString("action").equals("cliente_abordo")) {
                final Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
                PendingIntent pendingIntent1 = PendingIntent.getActivity( this,  0,resultIntent, pendingFlags);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(),"notify_001");
                Intent ii = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ii, 0);


                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(jsonobject.getString("mensaje"));
                bigText.setBigContentTitle("Aviso de TICO VIAJES");
                mBuilder.setAutoCancel(true);
                mBuilder.addAction(R.drawable.ic_launcher,ticker,pendingIntent1);
                mBuilder.setVibrate(new long[] { 100, 250, 100, 500});

                bigText.setSummaryText(jsonobject.getString("mensaje"));

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("Aviso de TICO VIAJES");
                mBuilder.setSound(Uri.parse("android.resource://ixsaza.ticoviaje.pasajero/" + R.raw.sonido_notificacion));
                mBuilder.setContentText(jsonobject.getString("mensaje"));
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setStyle(bigText);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "notify_001";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                mNotificationManager.notify(0, mBuilder.build());

            }

            // Same layout as the first branch, driven by "mensaje".
            if (jsonobject.getString("action").equals("rechazar_viaje")) {
                final Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
                PendingIntent pendingIntent1 = PendingIntent.getActivity( this,  0,resultIntent, pendingFlags);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(),"notify_001");
                Intent ii = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ii, 0);


                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(jsonobject.getString("mensaje"));
                bigText.setBigContentTitle("Aviso de TICO VIAJES");
                bigText.setSummaryText(jsonobject.getString("mensaje"));

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("Aviso de TICO VIAJES");
                mBuilder.setSound(Uri.parse("android.resource://ixsaza.ticoviaje.pasajero/" + R.raw.sonido_notificacion));
                mBuilder.setAutoCancel(true);
                mBuilder.addAction(R.drawable.ic_launcher,ticker,pendingIntent1);
                mBuilder.setVibrate(new long[] { 100, 250, 100, 500});
                mBuilder.setContentText(jsonobject.getString("mensaje"));
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setStyle(bigText);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "notify_001";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                mNotificationManager.notify(0, mBuilder.build());

            }
            // Last branch; it also reads "mensaje" for body, expanded text and summary.
            if (jsonobject.getString("action").equals("viaje_finalizado")) {
                final Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
                PendingIntent pendingIntent1 = PendingIntent.getActivity( this,  0,resultIntent, pendingFlags);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getApplicationContext(),"notify_001");
                Intent ii = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ii, 0);


                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(jsonobject.getString("mensaje"));
                bigText.setBigContentTitle("Aviso de TICO VIAJES");
                bigText.setSummaryText(jsonobject.getString("mensaje"));

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                mBuilder.setContentTitle("Aviso de TICO VIAJES");
                mBuilder.setSound(Uri.parse("android.resource://ixsaza.ticoviaje.pasajero/" + R.raw.sonido_notificacion));
                mBuilder.setContentText(jsonobject.getString("mensaje"));
                mBuilder.setAutoCancel(true);
                mBuilder.addAction(R.drawable.ic_launcher,ticker,pendingIntent1);
                mBuilder.setVibrate(new long[] { 100, 250, 100, 500});
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setStyle(bigText);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "notify_001";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", importance);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                mNotificationManager.notify(0, mBuilder.build());

            }

        } catch (JSONException e) {
        }

    }



    /**
     * Starts from true and switches to false only when a check finds this package in the
     * foreground. With several matching processes the result stays false, because nothing resets
     * it to true.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The check uses strictly greater than, so API 21 and up scan running processes, while API
        // 20 and below ask for the top task.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                // Only processes at IMPORTANCE_FOREGROUND count; visible or service-level
                // importance leaves the result at true.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // pkgList names every package running in that process, so a match on this
                    // app's package name marks it as in the foreground.
                    for(String activeProcess : processInfo.pkgList) {
                        if(activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // getRunningTasks(1) returns at most the single most recent task, and its topActivity
            // is the activity the user currently sees.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            // If the top activity belongs to this package, the app counts as in the foreground.
            if(componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }




    // Replaces escaped, mis-encoded character sequences in the payload with the accented characters they stand for
    public String reemplazar_texto(String frase) {
        // f starts as the input, so text that matches no pattern comes back unchanged.
        String f="";

        // Debug print of the raw input before any change.
        System.out.println("contiene frase " + frase);
        f = frase;

        // In Java source "\\" is one backslash, so each pattern is plain text made of a backslash,
        // a 'u' and hex digits, not an already-decoded character. Each pattern in this guard has
        // its own replacement step below. If none appears, the else branch only logs. frase must
        // not be null, since contains would then throw; the caller returns early for a missing
        // "m".
        if (frase.contains("\\u00a8\\u00a6") || frase.contains("\\u00810\\u008a9") || frase.contains("\\u00810\\u00843") || frase.contains("\\u00a8\\u00a2") || frase.contains("\\u00a8\\u00aa") || frase.contains("\\u00a8\\u00ae") || frase.contains("\\u00a8\\u00b2") || frase.contains("\\u00810\\u00869") || frase.contains("\\u00810\\u00877") || frase.contains("\\u00810\\u00881") || frase.contains("\\u00810\\u00887") || frase.contains("\\u00810\\u00893") || frase.contains("\\u00810\\u00885") || frase.contains("\\u00810\\u00867")
                || frase.contains("\\u00a1\\u00e3") || frase.contains("\\u00c3\\u00a9") || frase.contains("\\u00c3\\u00b1")|| frase.contains("\\u00c3\\u00a1") || frase.contains("\\u00c3\\u00ad") || frase.contains("\\u00c3\\u00b3") || frase.contains("\\u00c3\\u00ba") || frase.contains("\\u00c3\\u0081") || frase.contains("\\u00c3\\u0089") || frase.contains("\\u00c3\\u008d") || frase.contains("\\u00c3\\u0093") || frase.contains("\\u00c3\\u009a") || frase.contains("\\u00c3\\u0091") || frase.contains("\\u00c2\\u00a1") || frase.contains("\\u00c2\\u00bf") || frase.contains("\\u00c2\\u00b0")) {

            System.out.println("entro si existen coincidencias");

            // Each step tests the original frase but edits f, and String.replace replaces every
            // occurrence. For example, two copies of one pattern in a message both become the
            // accented character in a single call.
            if (frase.contains("\\u00a8\\u00a2")) {
                f = f.replace("\\u00a8\\u00a2", "á");
            }

            // Every output character has exactly two source spellings, handled by a pair of
            // neighbouring steps like this one and the one above.
            if (frase.contains("\\u00c3\\u00a1")) {
                f = f.replace("\\u00c3\\u00a1", "á");
            }

            if (frase.contains("\\u00a8\\u00a6")) {
                f = f.replace("\\u00a8\\u00a6", "é");
            }

            if (frase.contains("\\u00c3\\u00a9")) {
                f = f.replace("\\u00c3\\u00a9", "é");
            }

            if (frase.contains("\\u00a8\\u00aa")) {
                f = f.replace("\\u00a8\\u00aa", "í");
            }

            if (frase.contains("\\u00c3\\u00ad")) {
                f = f.replace("\\u00c3\\u00ad", "í");
            }

            if (frase.contains("\\u00a8\\u00ae")) {
                f = f.replace("\\u00a8\\u00ae", "ó");
            }

            if (frase.contains("\\u00c3\\u00b3")) {
                f = f.replace("\\u00c3\\u00b3", "ó");
            }

            if (frase.contains("\\u00a8\\u00b2")) {
                f = f.replace("\\u00a8\\u00b2", "ú");
            }

            if (frase.contains("\\u00c3\\u00ba")) {
                f = f.replace("\\u00c3\\u00ba", "ú");
            }

            if (frase.contains("\\u00810\\u00869")) {
                f = f.replace("\\u00810\\u00869", "Á");
            }

            if (frase.contains("\\u00c3\\u0081")) {
                f = f.replace("\\u00c3\\u0081", "Á");
            }





            if (frase.contains("\\u00810\\u00877")) {
                f = f.replace("\\u00810\\u00877", "É");
            }

            if (frase.contains("\\u00c3\\u0089")) {
                f = f.replace("\\u00c3\\u0089", "É");
            }






            // For Í the two spellings are checked in the opposite order to the other capitals;
            // since neither pattern overlaps the other, the result is the same.
            if (frase.contains("\\u00c3\\u008d")) {
                f = f.replace("\\u00c3\\u008d", "Í");
            }

            if (frase.contains("\\u00810\\u00881")) {
                f = f.replace("\\u00810\\u00881", "Í");
            }





            if (frase.contains("\\u00810\\u00887")) {
                f = f.replace("\\u00810\\u00887", "Ó");
            }

            if (frase.contains("\\u00c3\\u0093")) {
                f = f.replace("\\u00c3\\u0093", "Ó");
            }




            if (frase.contains("\\u00810\\u00893")) {
                f = f.replace("\\u00810\\u00893", "Ú");
            }

            if (frase.contains("\\u00c3\\u009a")) {
                f = f.replace("\\u00c3\\u009a", "Ú");
            }

            // Replacements yield single non-ASCII characters, so no step can create a new
            // backslash pattern for a later step to match.
            if (frase.contains("\\u00810\\u00867")) {
                f = f.replace("\\u00810\\u00867", "¿");
            }

            if (frase.contains("\\u00c2\\u00bf")) {
                f = f.replace("\\u00c2\\u00bf", "¿");
            }


            if (frase.contains("\\u00a1\\u00e3")) {
                f = f.replace("\\u00a1\\u00e3", "°");
            }

            if (frase.contains("\\u00c2\\u00b0")) {
                f = f.replace("\\u00c2\\u00b0", "°");
            }

            if (frase.contains("\\u00c3\\u00b1")) {
                f = f.replace("\\u00c3\\u00b1", "ñ");
            }

            if (frase.contains("\\u00810\\u008a9")) {
                // The debug print that follows shows f after this replacement, including any
                // earlier ones.
                f = f.replace("\\u00810\\u008a9", "ñ");
                System.out.println("valor nuevo 2 " + f);
            }


            // Capital Ñ has the same two-spelling pair as its lowercase form, handled in two
            // steps.
            if (frase.contains("\\u00810\\u00885")) {
                f = f.replace("\\u00810\\u00885", "Ñ");
            }
            if (frase.contains("\\u00c3\\u0091")) {
                f = f.replace("\\u00c3\\u0091", "Ñ");
            }

            // The ¡ steps come last, so their debug prints show the fully replaced text.
            if (frase.contains("\\u00810\\u00843")) {
                f = f.replace("\\u00810\\u00843", "¡");
                System.out.println("valor nuevo 3 " + f);
            }
            if (frase.contains("\\u00c2\\u00a1")) {
                f = f.replace("\\u00c2\\u00a1", "¡");
                System.out.println("valor nuevo 3 " + f);
            }

        } else {
            // Input with none of the patterns is only logged and returned exactly as received.
            System.out.println("NO existen coincidencias");
        }
        // The caller parses the returned text as JSON, so each replacement must keep the
        // surrounding JSON structure intact; each one only swaps characters inside string values.
        return f;
    }

}
