/*
 * Starts the Firebase token and messaging services with hand-built intents and reads what they
 * post through the NotificationManager shadow. recibir wraps an action and extra fields in the "m"
 * extra as {"Data":[{...}]}, clears earlier notifications, runs notificationService once and
 * returns notification 0. The tests check the title, text, channel, sound and tap target, the text
 * for each action, and that an unknown action or a message without "m" posts nothing.
 */
package ixsaza.ticoviajes.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;

import ixsaza.ticoviajes.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private Notification recibir(String action, String campos) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("from", "123456");
        // campos must begin with a comma because it follows the action field directly;
        // recibir("x", ",\"mensaje\":\"m\"") sends {"Data":[{"action":"x","mensaje":"m"}]}, and ""
        // sends the action alone.
        push.putExtra("m", "{\"Data\":[{\"action\":\"" + action + "\"" + campos + "}]}");
        // Clearing first means notification 0 and the emptiness checks reflect only this message.
        notifications.cancelAll();
        Robolectric.buildService(notificationService.class, push).create().startCommand(0, 1);
        return shadowOf(notifications).getNotification(0);
    }

    private String texto(Notification notification) {
        // Reads EXTRA_TEXT; a notification without text would throw a NullPointerException here.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void theTokenEventStoresTheDeviceToken() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        String token = app.getSharedPreferences("TICOVIAJESUSR", Context.MODE_PRIVATE).getString("device_token", "");
        assertFalse(token.isEmpty());
        // The stored token equals the one FirebaseInstanceId reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }

    @Test
    public void anAcceptedTripPostsItsMessageThatOpensMain() {
        Notification n = recibir("viaje_aceptado", ",\"mensaje\":\"Su conductor va en camino\"");
        assertEquals("Aviso de TICO VIAJES", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Su conductor va en camino", texto(n));
        assertEquals("notify_001", n.getChannelId());
        // The sound is a raw resource URI; the next assertion ties that numeric id to the
        // sonido_notificacion entry, so both lines must change together if the resource id
        // changes.
        assertEquals(Uri.parse("android.resource://ixsaza.ticoviaje.pasajero/2131558400"), n.sound);
        assertEquals("sonido_notificacion", app.getResources().getResourceEntryName(2131558400));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachActionPostsItsOwnTextAndAnUnknownOneOrNoTextNothing() {
        for (String action : new String[]{"conductor_llego", "viaje_rechazado", "cliente_abordo", "rechazar_viaje", "viaje_finalizado"}) {
            // Each of these actions shows its own mensaje field; the action name labels any
            // failure.
            assertEquals(action, "Mensaje de " + action, texto(recibir(action, ",\"mensaje\":\"Mensaje de " + action + "\"")));
        }
        // mensaje_general takes its text from the "texto" field, while liberar_usuario and
        // viaje_cancelado show fixed texts with no payload fields.
        assertEquals("Aviso general", texto(recibir("mensaje_general", ",\"texto\":\"Aviso general\"")));
        assertEquals("Su cuenta ha sido liberada", texto(recibir("liberar_usuario", "")));
        assertEquals("El conductor ha cancelado el viaje", texto(recibir("viaje_cancelado", "")));

        recibir("accion_desconocida", ",\"mensaje\":\"nada\"");
        // An unknown action posts no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Intent sinTexto = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "123456").putExtra("tipo", "aviso");
        // An intent without the "m" extra posts nothing.
        Robolectric.buildService(notificationService.class, sinTexto).create().startCommand(0, 1);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void escapedAccentsInThePayloadShowAsLetters() {
        Notification n = recibir("conductor_llego", ",\"mensaje\":\"El conductor lleg\\u00c3\\u00b3, \\u00c2\\u00a1bienvenido!\"");
        assertEquals("El conductor llegó, ¡bienvenido!", texto(n));
    }
}
