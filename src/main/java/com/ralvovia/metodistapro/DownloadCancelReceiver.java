/*
 * Handles taps on the download notifications' actions. A broadcast whose action extra is "dismiss"
 * only removes the install notification. Any other broadcast with a download_id removes that
 * download from DownloadManager, stops DownloadProgressService, deletes the stored id from
 * app_prefs, cancels the progress, install and permission notifications, and tells the web page
 * through updateDownloadProgress that the download was cancelled. The ids 1002, 1003 and 1004 are
 * the ones DownloadProgressService posts its notifications under.
 */
package com.ralvovia.metodistapro;

import static android.content.ContentValues.TAG;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class DownloadCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a missing extra; it is checked only after the dismiss test, so a dismiss intent
        // that carries a real id never cancels the download.
        long downloadId = intent.getLongExtra("download_id", -1);
        String action = intent.getStringExtra("action");

        // Manejar acción "dismiss"
        if (action != null && action.equals("dismiss")) {
            NotificationManager notificationManager = (NotificationManager) 
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // 1003 is the install-ready notification; the download and the service are left as
                // they are.
                notificationManager.cancel(1003);
            }
            Log.d(TAG, "Notificación de instalación descartada");
            return;
        }

        if (downloadId != -1) {
            try {
                Log.d(TAG, "Cancelando descarga desde notificación: " + downloadId);

                DownloadManager downloadManager = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);

                if (downloadManager != null) {
                    downloadManager.remove(downloadId);
                    Log.d(TAG, "Descarga removida del DownloadManager");
                }

                Intent stopIntent = new Intent(context, DownloadProgressService.class);
                // Stopping the service runs its onDestroy, which clears its running flag so the
                // polling thread ends.
                context.stopService(stopIntent);
                Log.d(TAG, "Servicio de progreso detenido");

                SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("download_id");
                editor.apply();
                Log.d(TAG, "Preferencias limpiadas");

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(1002); // Cancelar notificación de progreso
                    notificationManager.cancel(1003); // Cancelar notificación de instalación si existe
                    notificationManager.cancel(1004);//cancelar notificacion de permisos si existe
                    Log.d(TAG, "Todas las notificaciones eliminadas");
                }
                // The fourth argument 1 is the cancelled state, the same value the service sends
                // when the download row disappears; the service uses 2 for failure and 0 for
                // normal progress.
                WebViewManager.getInstance().executeJavaScript(
                    "if(typeof updateDownloadProgress === 'function') { " +
                    "updateDownloadProgress(0, 0, 0, 1); " +
                    "console.log('Descarga cancelada desde Android'); " +
                    "}"
                );
                Log.d(TAG, "Notificado a la web sobre cancelación");

            } catch (Exception e) {
                // A failing step skips every later one, so for example an exception from remove
                // leaves the service running and the notifications in place.
                Log.e(TAG, "Error al cancelar descarga", e);
            }
        } else {
            Log.e(TAG, "download_id no válido en intent");
        }
    }
}
