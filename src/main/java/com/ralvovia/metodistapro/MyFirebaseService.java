/*
 * Shows push notifications and keeps this device's Firebase Cloud Messaging token in step with the
 * local database and the server. The shared state is row id 1 of the SQLite "session" table, which
 * holds both the stored fcm_token and the session_token. onNewToken compares the new token with
 * the stored one, saves it, and, if a session exists, posts both tokens to the server
 * asynchronously. onMessageReceived takes a title and body from the data payload, falling back to
 * the notification payload, and shows them on a high-importance channel that opens MainActivity
 * when tapped. Each entry point opens and closes its own database handle.
 */
package com.ralvovia.metodistapro;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MyFirebaseService extends FirebaseMessagingService {

    private static final String TAG = "FCM";
    /**
     * Must match the channel created in crearCanalNotificacion. On Android 8+, once a channel
     * exists its importance, lights and vibration are fixed, so changing those settings later does
     * not affect devices that already have the channel.
     */
    private static final String CHANNEL_ID = "iglesia_channel";
    private static final String CHANNEL_NAME = "Notificaciones Iglesia";
    /**
     * A fixed id means each new notification replaces the previous one in the tray instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 100;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();

            // This is null when row 1 is missing or its fcm_token is NULL. token.equals(null) is
            // false, so a null stored value always counts as a change.
            String tokenGuardado = obtenerFcmTokenActual(db);
            boolean tieneSesion = existeSesionActiva(db);

            // When the token is unchanged, both the write and the network call are skipped, so
            // repeated callbacks with the same token do nothing.
            if (!token.equals(tokenGuardado)) {
                // Actualizar localmente siempre
                actualizarFcmTokenSQLite(db, token);

                // Solo enviar al servidor si ya hay sesión activa
                if (tieneSesion) {
                    // An empty-string session_token passes the IS NOT NULL check in
                    // existeSesionActiva but is rejected again inside enviarTokenAlServidor.
                    enviarTokenAlServidor(token);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error procesando nuevo token FCM", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "Mensaje recibido: " + message.getData());

        // 1. Notificaciones de datos (data payload)
        if (message.getData().size() > 0) {
            String title = message.getData().get("title");
            String body = message.getData().get("body");

            if (title == null && message.getNotification() != null) {
                title = message.getNotification().getTitle();
            }
            if (body == null && message.getNotification() != null) {
                body = message.getNotification().getBody();
            }

            if (title != null && body != null) {
                mostrarNotificacion(title, body);
            }
        }
        // 2. Notificaciones predefinidas (notification payload)
        else if (message.getNotification() != null) {
            mostrarNotificacion(
                    message.getNotification().getTitle(),
                    message.getNotification().getBody()
            );
        }
    }

    // Método para obtener el token actual de SQLite
    private String obtenerFcmTokenActual(SQLiteDatabase db) {
        String token = null;
        // Only row id 1 is read; the table is treated as a single-row session record.
        Cursor cursor = db.rawQuery("SELECT fcm_token FROM session WHERE id = 1 LIMIT 1", null);
        if (cursor.moveToFirst()) {
            token = cursor.getString(0);
        }
        cursor.close();
        return token;
    }

    // Método para verificar si hay session_token válido
    private boolean existeSesionActiva(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT 1 FROM session WHERE id = 1 AND session_token IS NOT NULL LIMIT 1", null);
        boolean existe = cursor.moveToFirst();
        cursor.close();
        return existe;
    }

    // Guardar token en SQLite
    private void actualizarFcmTokenSQLite(SQLiteDatabase db, String token) {
        ContentValues values = new ContentValues();
        values.put("fcm_token", token);

        // update never inserts. If row 1 does not exist, this returns 0 and nothing is stored, so
        // the next onNewToken again sees a null stored token.
        int rowsUpdated = db.update("session", values, "id = ?", new String[]{"1"});
        if (rowsUpdated > 0) {
            Log.d(TAG, "FCM token nuevo: " + token);
            Log.d(TAG, "FCM token actualizado en SQLite");
        } else {
            Log.w(TAG, "No se pudo actualizar FCM token en SQLite");
        }
    }

    // Enviar token al servidor solo si hay session_token
    private void enviarTokenAlServidor(String fcmToken) {
        Log.d("token: ", fcmToken);
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();
            // The session token is read again here rather than passed in, because this method
            // opens its own database handle.
            String sessionToken = obtenerSessionToken(db);

            if (sessionToken == null || sessionToken.isEmpty()) {
                Log.w(TAG, "No hay sesión activa. No se envía FCM token.");
                return;
            }

            OkHttpClient client = new OkHttpClient();
            JSONObject json = new JSONObject();
            json.put("fcm_token", fcmToken);
            json.put("session_token", sessionToken);

            RequestBody body = RequestBody.create(
                    json.toString(),
                    MediaType.parse("application/json; charset=utf-8")
            );
            // The path is appended directly to MainActivity.urlServidor, so that value must end
            // with "/" for the URL to be well formed.
            Request request = new Request.Builder()
                    .url(MainActivity.urlServidor + "index.php?action=update_fcm_token")
                    .post(body)
                    .build();
            // enqueue returns at once and the callbacks run on an OkHttp worker thread. The
            // finally block therefore closes the database before any response arrives, which is
            // fine because the callbacks never touch it. A failure is only logged. Because the
            // local fcm_token was already saved, a later onNewToken with the same token will not
            // resend it.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Error enviando FCM token al servidor", e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Error HTTP enviando FCM token: " + response.code());
                    } else {
                        Log.d(TAG, "FCM token sincronizado con el servidor");
                    }
                    // Closing the response releases its body and connection back to OkHttp's pool.
                    response.close();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error preparando envío de FCM token", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // Método auxiliar para obtener session_token
    private String obtenerSessionToken(SQLiteDatabase db) {
        String token = null;
        // Reads the same row 1 as existeSesionActiva. NULL and missing rows both yield null here.
        Cursor cursor = db.rawQuery("SELECT session_token FROM session WHERE id = 1 LIMIT 1", null);
        if (cursor.moveToFirst()) {
            token = cursor.getString(0);
        }
        cursor.close();
        return token;
    }

    // MÉTODO PARA MOSTRAR NOTIFICACIÓN
    private void mostrarNotificacion(String title, String body) {
        try {
            // 1. Crear canal si es necesario (Android 8.0+)
            crearCanalNotificacion();

            // 2. Intent para abrir la app al tocar la notificación
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP: if MainActivity is already in the task, the activities above it are
            // finished and that existing instance receives the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 means every notification shares one PendingIntent slot.
            // FLAG_IMMUTABLE is required when targeting Android 12 or later.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );

            // 3. Construir notificación
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(getLargeIcon())  // Icono grande mostrado junto al texto
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setColor(getResources().getColor(R.color.color_principal))
                    .setLights(Color.GREEN, 1000, 1000)  // LED verde (si el dispositivo lo tiene)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)  // Sonido predeterminado
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(body));

            // 4. Mostrar notificación (con verificación de permisos)
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            // Verificación de permisos (Android 13+)
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Si no hay permiso, no mostrar notificación
                return;
            }

            // Reached only when POST_NOTIFICATIONS is granted; otherwise the method returns
            // silently. Any exception thrown while building or posting the notification is caught
            // and logged below.
            notificationManager.notify(NOTIFICATION_ID, builder.build());

        } catch (Exception e) {
            Log.e(TAG, "Error al mostrar notificación", e);
        }
    }

    // Método para crear canal (Android 8.0+)
    private void crearCanalNotificacion() {
        // The channel is created on every notification. Calling createNotificationChannel with an
        // existing id leaves its importance unchanged and only refreshes its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Notificaciones de la aplicación Iglesia Metodista");
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            // Values alternate wait and vibrate durations in milliseconds: wait 100, vibrate 200,
            // wait 300, vibrate 400.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    // Método para obtener icono grande (opcional)
    private Bitmap getLargeIcon() {
        try {
            // A null result, whether decodeResource returns it or the catch below does, just
            // leaves the notification without a large icon.
            return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        } catch (Exception e) {
            Log.e(TAG, "Error al obtener large icon", e);
            return null;
        }
    }
}
