/*
 * Runs as a foreground service that follows one DownloadManager download and mirrors its progress
 * to a notification and to a web page shown through WebViewManager. onStartCommand stores the id,
 * posts the foreground notification and starts a background thread that queries the download every
 * two seconds. Each running poll updates notification 1002 and calls the page's
 * updateDownloadProgress. Success, failure, a missing row or an exception ends the loop, clears
 * the notification and stops the service. On success it posts an install notification (1003), a
 * request for permission to install apps (1004), or a fallback that opens Downloads. The
 * downloadId and isRunning fields are shared by the main thread, the polling thread and onDestroy.
 */
package com.ralvovia.metodistapro;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

public class DownloadProgressService extends Service {
    private static final String TAG = "DownloadProgressService";
    /**
     * Id of the followed download; each start command overwrites it, and the polling thread and
     * the PendingIntent builders read its current value.
     */
    private long downloadId;
    /**
     * Loop flag of the polling thread: set before the thread starts, cleared by every terminal
     * branch and by onDestroy.
     */
    private boolean isRunning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent; then nothing is set up and no
        // foreground notification is posted.
        if (intent != null) {
            downloadId = intent.getLongExtra("download_id", -1);
            if (downloadId != -1) {
                Log.d(TAG, "Servicio iniciado para downloadId: " + downloadId);
                createForegroundNotification();
                startProgressMonitoring();
            } else {
                Log.e(TAG, "downloadId inválido");
                // Without an id there is nothing to follow, so the service stops right away.
                stopSelf();
                clearNotification();
            }
        }
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    private void createForegroundNotification() {
        // Channels only exist from Android O on; this channel id is reused for every progress
        // update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "download_progress_channel", "Descargas",
                    NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setDescription("Progreso de descarga");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }

        // Intent para cancelar desde la notificación del servicio
        Intent cancelIntent = new Intent(this, DownloadCancelReceiver.class);
        cancelIntent.putExtra("download_id", downloadId);

        // Request code 0 with FLAG_UPDATE_CURRENT makes this and the cancel intent in
        // updateNotificationProgress the same PendingIntent, so the newest downloadId replaces the
        // extra.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                this, 0, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, "download_progress_channel")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Descargando actualización")
                .setContentText("La descarga está en progreso")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_delete, "Cancelar", cancelPendingIntent)
                .build();
        // Id 1002 is shared with updateNotificationProgress and clearNotification, so later
        // progress posts replace this notification and cancelling 1002 removes it.
        startForeground(1002, notification);
    }

    private void startProgressMonitoring() {
        // A thread that is still polling goes on with the new downloadId, so no second one starts.
        if (isRunning) {
            return;
        }
        isRunning = true;
        Log.d(TAG, "Iniciando hilo de monitoreo...");
        new Thread(() -> {
            // Looked up inside the thread; without it there is nothing to poll, so the service
            // stops.
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                Log.e(TAG, "DownloadManager es null");
                stopSelf();
                return;
            }
            Log.d(TAG, "Monitoreo de descarga iniciado para ID: " + downloadId);
            while (isRunning) {
                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Filtering by one id returns at most one row.
                    query.setFilterById(downloadId);
                    Cursor cursor = null;
                    try {
                        cursor = downloadManager.query(query);
                        // An empty cursor means DownloadManager no longer knows the download; the
                        // else branch below handles that.
                        if (cursor != null && cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            Log.d(TAG, "Estado de descarga: " + getStatusString(status));
                            if (status == DownloadManager.STATUS_RUNNING) {
                                long bytesDownloaded = cursor.getLong(
                                        cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                long bytesTotal = cursor.getLong(
                                        cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                // Multiplying before dividing keeps integer precision, e.g.
                                // 5,242,880 of 20,971,520 bytes gives 524,288,000 / 20,971,520 =
                                // 25; a total of zero or less, as while the size is still unknown,
                                // yields 0 instead of a division by zero.
                                int progress = (bytesTotal > 0) ? (int)((bytesDownloaded * 100) / bytesTotal) : 0;

                                // Bytes are divided by 1,048,576 for megabytes, e.g. 5,242,880
                                // prints as 5.00.
                                Log.d(TAG, String.format(Locale.US, "Progreso: %d%% (%.2f/%.2f MB)",
                                        progress, bytesDownloaded / (1024f * 1024f), bytesTotal / (1024f * 1024f)));

                                updateWebProgress(progress, bytesDownloaded, bytesTotal);
                                updateNotificationProgress(progress);
                            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                Log.d(TAG, "Descarga completada exitosamente");
                                // The page gets 100 here and again from notifyDownloadComplete,
                                // which also posts the install notification before the flag is
                                // cleared and the service stops; stopping ends the foreground
                                // state, but notification 1003 stays because it has its own id.
                                updateWebProgress(100, 0, 0);
                                updateNotificationProgress(100);
                                notifyDownloadComplete();
                                isRunning = false;
                                clearNotification();
                                stopSelf();
                                break;
                            } else if (status == DownloadManager.STATUS_FAILED) {
                                // The reason code is only logged.
                                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                Log.d(TAG, "Descarga fallida. Razón: " + getErrorString(reason));
                                // The fourth argument 2 tells the page the download failed.
                                String js = "if(typeof updateDownloadProgress === 'function') { " +
                                        "updateDownloadProgress(0, 0, 0, 2); " +
                                        "console.log('Descarga fallida desde Android'); " +
                                        "}";
                                WebViewManager.getInstance().executeJavaScript(js);
                                isRunning = false;
                                clearNotification();
                                stopSelf();
                                break;
                            } else if (status == DownloadManager.STATUS_PAUSED) {
                                // Paused and pending downloads are polled again without any update
                                // to the page or the notification.
                                Log.d(TAG, "Descarga pausada");
                            } else if (status == DownloadManager.STATUS_PENDING) {
                                Log.d(TAG, "Descarga pendiente");
                            }
                        } else {
                            // Treated as a cancellation (state 1), which is the state after
                            // DownloadCancelReceiver removes the download.
                            Log.d(TAG, "No se encontró información de la descarga - posiblemente cancelada");
                            String js = "if(typeof updateDownloadProgress === 'function') { " +
                                    "updateDownloadProgress(0, 0, 0, 1); " +
                                    "console.log('Descarga no encontrada - cancelada'); " +
                                    "}";
                            WebViewManager.getInstance().executeJavaScript(js);
                            isRunning = false;
                            clearNotification();
                            stopSelf();
                            break;
                        }
                    } finally {
                        // Runs on every path, including each break, so every poll's cursor is
                        // closed.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Sets the poll interval; isRunning is checked again only after this sleep, so
                    // a stop can take up to two seconds to be noticed.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    // Any exception, an interrupt during the sleep included, ends monitoring and
                    // stops the service.
                    Log.e(TAG, "Error monitoreando descarga", e);
                    isRunning = false;
                    clearNotification();
                    stopSelf();
                    break;
                }
            }
            Log.d(TAG, "Monitoreo de descarga finalizado");
        }).start();
    }

    /**
     * Converts bytes to megabytes and calls the page with state 0, e.g. 25% of
     * 5,242,880/20,971,520 bytes becomes updateDownloadProgress(25, 5.00, 20.00, 0); Locale.US
     * keeps a dot, so each number stays one JavaScript argument instead of being split at a
     * decimal comma.
     */
    private void updateWebProgress(int progress, long bytesSoFar, long totalBytes) {
        float mbSoFar = bytesSoFar / (1024f * 1024f);
        float mbTotal = totalBytes / (1024f * 1024f);
        String js = String.format(Locale.US,
                "if(typeof updateDownloadProgress === 'function') { " +
                        "updateDownloadProgress(%d, %.2f, %.2f, 0); " +
                        "console.log('Progreso desde Android: %d%%'); " +
                        "}",
                progress, mbSoFar, mbTotal, progress);
        Log.d(TAG, "Enviando JavaScript al WebView: " + progress + "%");
        WebViewManager.getInstance().executeJavaScript(js);
    }

    private void notifyDownloadComplete() {
        // Final success call with 100%; the megabyte figures are sent as 0.
        String js = "if(typeof updateDownloadProgress === 'function') { " +
                "updateDownloadProgress(100, 0, 0, 0); " +
                "console.log('Descarga completada desde Android'); " +
                "}";
        Log.d(TAG, "Notificando descarga completada al WebView");
        WebViewManager.getInstance().executeJavaScript(js);
        createInstallNotification();
    }

    /**
     * Looks up the finished file, builds an install intent for it, and posts either the install
     * notification or, on Android O and later without install permission, the permission
     * notification. Any exception falls back to the notification that opens Downloads. If the row
     * or its local URI is missing, nothing is posted.
     */
    private void createInstallNotification() {
        Cursor cursor = null;
        try {
            // Limpiar la notificación de progreso
            clearNotification();

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                // COLUMN_LOCAL_URI holds a file URI whose path is turned into a File below.
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                if (localUri != null) {
                    Uri fileUri = Uri.parse(localUri);
                    File file = new File(fileUri.getPath());
                    // FileProvider wraps the file in a content URI under the authority package
                    // name + ".fileprovider"; a path outside the provider's configured paths
                    // throws and lands in the catch.
                    Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

                    Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    installIntent.setData(apkUri);
                    // NEW_TASK is needed to start an activity from a non-activity context; the
                    // read grant lets the installer open the content URI.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        installIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, getPackageName());

                        // Without permission to install packages, the settings page for granting
                        // it is offered instead of the installer.
                        if (!getPackageManager().canRequestPackageInstalls()) {
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            createPermissionNotification(settingsIntent);
                            // The cursor is closed in finally.
                            return;
                        }
                    }

                    // Activity and broadcast PendingIntents are kept apart, so request code 0 here
                    // does not clash with the cancel broadcast.
                    PendingIntent installPendingIntent = PendingIntent.getActivity(
                            this, 0, installIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

                    createInstallNotificationUI(installPendingIntent, file.getName());
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error creando notificación de instalación", e);
            createSimpleInstallNotification();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Posts under id 1003, the same id as the fallback notification and the one
     * DownloadCancelReceiver cancels; tapping the body and the install action fire the same
     * PendingIntent, while the later action sends the dismiss broadcast.
     */
    private void createInstallNotificationUI(PendingIntent installIntent, String fileName) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "update_channel")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Actualización lista para instalar")
                    .setContentText("Toque para instalar " + fileName)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(installIntent)
                    .addAction(android.R.drawable.ic_menu_upload, "Instalar ahora", installIntent)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Más tarde",
                            createLaterPendingIntent());

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(1003, builder.build());
            }

        } catch (Exception e) {
            Log.e(TAG, "Error creando notificación UI", e);
        }
    }

    private void createPermissionNotification(Intent settingsIntent) {
        try {
            // Posted under 1004, which DownloadCancelReceiver cancels on its cancel path.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "update_channel")
                    .setSmallIcon(android.R.drawable.stat_sys_warning) // Icono de advertencia
                    .setContentTitle("Permiso requerido")
                    .setContentText("Habilite 'Fuentes desconocidas' para instalar actualizaciones")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .addAction(android.R.drawable.ic_menu_manage, "Configurar", pendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(1004, builder.build());
            }

        } catch (Exception e) {
            Log.e(TAG, "Error creando notificación de permiso", e);
        }
    }

    private void createSimpleInstallNotification() {
        try {
            // Fallback that only opens the system Downloads screen, so the user can install the
            // file by hand.
            Intent downloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            downloadsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, downloadsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "update_channel")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done) // Icono de descarga completada
                    .setContentTitle("Actualización descargada")
                    .setContentText("Abra Descargas para instalar manualmente")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .addAction(android.R.drawable.ic_menu_compass, "Abrir Descargas", pendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(1003, builder.build());
            }

        } catch (Exception e) {
            Log.e(TAG, "Error creando notificación simple", e);
        }
    }

    // PendingIntent para la acción "más tarde"
    private PendingIntent createLaterPendingIntent() {
        Intent dismissIntent = new Intent(this, DownloadCancelReceiver.class);
        dismissIntent.putExtra("download_id", downloadId);
        dismissIntent.putExtra("action", "dismiss"); // Diferenciar de cancelar descarga

        // Request code 1 keeps this apart from the cancel PendingIntent (code 0), which targets
        // the same receiver with different extras; extras alone do not tell PendingIntents apart,
        // so with one code FLAG_UPDATE_CURRENT would overwrite one with the other.
        return PendingIntent.getBroadcast(
                this, 1, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Rebuilds the whole progress notification on each poll with a determinate bar out of 100 and
     * posts it under 1002, replacing the foreground notification.
     */
    private void updateNotificationProgress(int progress) {
        try {
            // Intent para cancelar
            Intent cancelIntent = new Intent(this, DownloadCancelReceiver.class);
            cancelIntent.putExtra("download_id", downloadId);

            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                    this, 0, cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_progress_channel")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("Descargando actualización")
                    .setContentText(progress + "% completado")
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .setProgress(100, progress, false)
                    .addAction(android.R.drawable.ic_delete, "Cancelar", cancelPendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(1002, builder.build());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error actualizando notificación", e);
        }
    }

    /**
     * Only removes the progress notification 1002; the install and permission notifications stay.
     */
    private void clearNotification() {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1002);
                Log.d(TAG, "Notificación de progreso eliminada");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error limpiando notificación", e);
        }
    }

    /**
     * Labels used only for log output.
     */
    private String getStatusString(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING: return "PENDING";
            case DownloadManager.STATUS_RUNNING: return "RUNNING";
            case DownloadManager.STATUS_PAUSED: return "PAUSED";
            case DownloadManager.STATUS_SUCCESSFUL: return "SUCCESSFUL";
            case DownloadManager.STATUS_FAILED: return "FAILED";
            default: return "UNKNOWN";
        }
    }

    /**
     * Maps DownloadManager failure reasons to names for the log; codes outside the listed
     * constants give UNKNOWN_ERROR_CODE.
     */
    private String getErrorString(int error) {
        switch (error) {
            case DownloadManager.ERROR_CANNOT_RESUME: return "CANNOT_RESUME";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: return "DEVICE_NOT_FOUND";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: return "FILE_ALREADY_EXISTS";
            case DownloadManager.ERROR_FILE_ERROR: return "FILE_ERROR";
            case DownloadManager.ERROR_HTTP_DATA_ERROR: return "HTTP_DATA_ERROR";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: return "INSUFFICIENT_SPACE";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: return "TOO_MANY_REDIRECTS";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: return "UNHANDLED_HTTP_CODE";
            case DownloadManager.ERROR_UNKNOWN: return "UNKNOWN";
            default: return "UNKNOWN_ERROR_CODE";
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets the polling thread leave its loop after the current sleep;
        // stopForeground(true) removes the foreground notification.
        isRunning = false;
        stopForeground(true);
        clearNotification();
        Log.d(TAG, "Servicio destruido");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started with intents.
        return null;
    }
}
