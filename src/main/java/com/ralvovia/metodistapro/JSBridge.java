/*
 * Exposes methods that the page in a WebView calls through @JavascriptInterface, in four groups.
 * The first reads and writes a single-row session table through DBHelper. The second runs haptic
 * feedback and the image pickers of the hosting MainActivity. The third prints HTML through a
 * second, offscreen WebView. The fourth runs an update flow: it enqueues an APK with
 * DownloadManager, keeps its id and file name in SharedPreferences, registers a completion
 * receiver and starts DownloadProgressService. Once the download succeeds and the APK's package
 * name and signatures match the installed app, it posts an install notification. Results reach the
 * page as return values or through evaluateJavascript calls to optional window callbacks, posted
 * to the WebView's thread.
 */
package com.ralvovia.metodistapro;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * One instance is tied to one WebView, and the session, printing and update state below belong to
 * that instance. Bridge methods are invoked off the UI thread, so view work is posted to the main
 * thread.
 */
public class JSBridge {
    /**
     * Used for system services, the database, preferences and assets. The picker methods cast it
     * to MainActivity, so for those calls it must be that activity or they throw
     * ClassCastException.
     */
    Context context;
    private final WebView web;

    /**
     * Preference file shared by the version value and the update download bookkeeping.
     */
    private static final String PREFS_NAME = "app_prefs";
    /**
     * Holds the enqueued DownloadManager id, -1 when absent. The same string also serves as the
     * Intent extra key that carries the id to DownloadProgressService.
     */
    private static final String DOWNLOAD_ID_KEY = "download_id";
    /**
     * File name of the pending update, written by startDownload and removed by cancelDownload.
     */
    private static final String DOWNLOAD_FILE_NAME = "download_file_name";
    private SharedPreferences prefs;

    /**
     * Stores the version string the page saves, which getCurrentVersion weighs against the APK's
     * own versionName.
     */
    private final String VERSION_KEY = "current_version";

    /**
     * Every session method opens its database from this helper and closes it again before
     * returning.
     */
    DBHelper dbHelper;
    // Holds the PDF export's WebView, which nothing else references, until its page has loaded.
    private WebView printWebView;
    // The update's completion receiver, unregistered when the download is cancelled or replaced.
    private BroadcastReceiver downloadReceiver;

    /**
     * Builds the database helper and loads the preferences eagerly, so the update and version
     * methods can read prefs without a null check in the normal path.
     */
    public JSBridge(Context context, WebView webView){
        this.context = context;
        this.dbHelper = new DBHelper(context);
        this.web = webView;

        try {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Log.d("JSBridge", "SharedPreferences inicializado correctamente");
        } catch (Exception e) {
            Log.e("JSBridge", "Error al inicializar SharedPreferences", e);
            // Reintentar la obtención de las preferencias
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

    }

    /**
     * Returns the fcm_token column of the row with id 1. It returns null when that row is missing,
     * when the column is NULL or an empty string, or when the query throws.
     */
    @JavascriptInterface
    public String getFcmToken() {
        SQLiteDatabase database = null;
        String token = null;
        try {
            database = dbHelper.getReadableDatabase();
            String query = "SELECT fcm_token FROM session WHERE id = 1 LIMIT 1";
            Cursor cursor = database.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                // An empty stored token is treated like no token, so the page only ever sees a
                // non-empty string or null.
                if(!"".equals(cursor.getString(0))){
                    token = cursor.getString(0);
                }
            }

            cursor.close();

        } catch (Exception e) {
            Log.e("getFcmToken", "Error obteniendo FCM token", e);
        } finally {
            // The handle is closed in finally, so it is released on the error path too.
            if (database != null) database.close();
        }
        Log.d("Get Token: ", token != null ? "token obtenido" : "sin token");
        return token;
    }
    /**
     * Only an empty tag is replaced by the default. Any other tag, including one chosen by the
     * page, is passed straight to Log.d.
     */
    @JavascriptInterface
    public void logData(String message, String tag) {
        if ("".equals(tag)){
            tag = "Navegador LOG";
        }

        Log.d(tag, message);
    }


    /**
     * Obtener sesión completa
     */
    @JavascriptInterface
    public String getSession() {
        // Serialises the first session row into a JSON string with eleven fields. user_id and
        // role_id are read as ints and the rest as strings. It returns null when the table has no
        // row, and also when any of these columns is missing, because getColumnIndexOrThrow then
        // throws into the empty catch.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery("SELECT * FROM session LIMIT 1", null);

            if (cursor != null && cursor.moveToFirst()) {
                JSONObject session = new JSONObject();

                session.put("user_id", cursor.getInt(cursor.getColumnIndexOrThrow("user_id")));
                session.put("nombre", cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
                session.put("username", cursor.getString(cursor.getColumnIndexOrThrow("username")));
                session.put("imagen", cursor.getString(cursor.getColumnIndexOrThrow("imagen")));
                session.put("iglesia_id", cursor.getString(cursor.getColumnIndexOrThrow("iglesia_id")));
                session.put("role_id", cursor.getInt(cursor.getColumnIndexOrThrow("role_id")));
                session.put("role_name", cursor.getString(cursor.getColumnIndexOrThrow("role_name")));
                session.put("permisos", cursor.getString(cursor.getColumnIndexOrThrow("permisos")));
                session.put("activo", cursor.getString(cursor.getColumnIndexOrThrow("activo")));
                session.put("session_token", cursor.getString(cursor.getColumnIndexOrThrow("session_token")));
                session.put("fcm_token", cursor.getString(cursor.getColumnIndexOrThrow("fcm_token")));

                cursor.close();
                // Only the user id is logged, not tokens or permissions.
                Log.d("Sesion cargada", "user_id: " + session.optInt("user_id"));
                return session.toString();
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Updates the session row with id 1 inside a transaction, taking ten fields from the JSON.
     * fcm_token is never written here, so a stored push token survives a session save. It returns
     * false for null or empty input, unparsable JSON, or a missing row. Any absent key writes
     * NULL, except role_id, which writes 0. For example, {"nombre":"Ana"} sets nombre to Ana,
     * role_id to 0 and the other eight columns to NULL.
     */
    @JavascriptInterface
    public boolean saveSession(String sessionJson) {
        SQLiteDatabase db = null;
        Log.d("save Session", "Longitud del JSON: " + (sessionJson == null ? 0 : sessionJson.length()));
        try {
            if (sessionJson == null || sessionJson.isEmpty()) {
                Log.e("saveSession", "JSON vacío");
                return false;
            }

            JSONObject json = new JSONObject(sessionJson);
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("nombre",        json.optString("nombre", null));
            values.put("username",        json.optString("username", null));
            values.put("imagen",        json.optString("imagen", null));
            values.put("user_id",     json.optString("user_id", null));
            values.put("iglesia_id",     json.optString("iglesia_id", null));
            values.put("role_id",     json.optInt   ("role_id"));
            values.put("role_name",   json.optString("role_name", null));
            values.put("permisos",    json.optString("permisos", null));
            values.put("activo",      json.optString("activo", null));
            values.put("session_token", json.optString("session_token", null));

            // Only updates, never inserts, so row 1 must already exist in the table.
            int rows = db.update("session", values, "id = ?", new String[]{"1"});

            // Throwing here leaves the transaction unmarked, so endTransaction in finally rolls it
            // back and the catch returns false.
            if (rows == 0) {
                throw new Exception("No existe la fila session con id = 1");
            }

            // Marks the commit. The write itself is committed by endTransaction in finally, which
            // runs after the return value is chosen.
            db.setTransactionSuccessful();
            Log.d("saveSession", "Sesión actualizada correctamente");
            return true;

        } catch (Exception e) {
            Log.e("saveSession", "Error guardando sesión", e);
            return false;

        } finally {
            if (db != null) {
                try {
                    // Commits or rolls back depending on whether the transaction was marked. The
                    // guard lets close still run if ending it throws.
                    db.endTransaction();
                } catch (Exception ignored) {}
                db.close();
            }
        }
    }


    /**
     * Returns at once with nothing. The picker is opened on the UI thread because bridge calls
     * arrive on a background thread, and whatever it yields is left to MainActivity.
     */
    @JavascriptInterface
    public void selectIglesiaImage() {
        ((MainActivity) context).runOnUiThread(() -> {
            ((MainActivity) context).openImagePicker();
        });
    }
    /**
     * Tries the WebView's haptic feedback first, ignoring the user's global haptic setting. Only
     * when that reports it was not handled, or there is no WebView, does it use the Vibrator. The
     * requested duration matters only in that fallback path. All failures are swallowed.
     */
    @JavascriptInterface
    public void vibrar(int milliseconds) {
        try {
            // 1. Intentar con performHapticFeedback (haptic real, más suave)
            if (web != null) {
                boolean handled = web.performHapticFeedback(
                        android.view.HapticFeedbackConstants.VIRTUAL_KEY,
                        android.view.HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                );
                if (handled) {
                    return; // Haptic feedback del sistema fue exitoso
                }
            }

            // 2. Si no hay WebView o falló el haptic feedback, usar vibrator tradicional
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The fallback duration is clamped to 5 to 50 ms. For example, 200 becomes 50, while 0
            // and -10 both become 5.
            if (vibrator != null && vibrator.hasVibrator()) {
                // Limitar la duración (para evitar vibraciones muy largas)
                int duration = Math.max(5, Math.min(milliseconds, 50)); // Entre 5 y 50ms

                // From API 26 a one-shot VibrationEffect at default amplitude is used, and older
                // devices use the plain duration overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(duration);
                }
            }
        } catch (Exception e) {

        }
    }
    /**
     * Reads the key nombre_usuario but writes the nombre column of row 1. A JSON object without
     * that key stores NULL. The transaction, return values and rollback on a missing row follow
     * saveSession, and the log lines reuse its tag.
     */
    @JavascriptInterface
    public boolean updateUserName(String sessionJson) {
        SQLiteDatabase db = null;
        try {
            if (sessionJson == null || sessionJson.isEmpty()) {
                Log.e("saveSession", "JSON vacío");
                return false;
            }

            JSONObject json = new JSONObject(sessionJson);
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("nombre", json.optString("nombre_usuario", null));

            int rows = db.update("session", values, "id = ?", new String[]{"1"});

            if (rows == 0) {
                throw new Exception("No existe la fila session con id = 1");
            }

            db.setTransactionSuccessful();
            Log.d("saveSession", "Sesión actualizada correctamente");
            return true;

        } catch (Exception e) {
            Log.e("saveSession", "Error guardando sesión", e);
            return false;

        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {}
                db.close();
            }
        }
    }

    /**
     * Updates only the imagen column of row 1, storing NULL when the key is absent. It returns
     * false on null, empty or unparsable input, or when no row is updated.
     */
    @JavascriptInterface
    public boolean updateImagen(String sessionJson) {
        SQLiteDatabase db = null;
        try {
            if (sessionJson == null || sessionJson.isEmpty()) {
                Log.e("saveSession", "JSON vacío");
                return false;
            }

            JSONObject json = new JSONObject(sessionJson);
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("imagen", json.optString("imagen", null));

            int rows = db.update("session", values, "id = ?", new String[]{"1"});

            if (rows == 0) {
                throw new Exception("No existe la fila session con id = 1");
            }

            db.setTransactionSuccessful();
            Log.d("saveSession", "Sesión actualizada correctamente");
            return true;

        } catch (Exception e) {
            Log.e("saveSession", "Error guardando sesión", e);
            return false;

        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {}
                db.close();
            }
        }
    }
    /**
     * Opens MainActivity's member image picker on the UI thread and returns nothing to the page.
     */
    @JavascriptInterface
    public void selectMiembroImage() {
        ((MainActivity) context).runOnUiThread(() -> {
            ((MainActivity) context).openImagePickerMiembro();
        });
    }
    /**
     * Opens MainActivity's missionary image picker on the UI thread and returns nothing to the
     * page.
     */
    @JavascriptInterface
    public void selectMisioneroImage() {
        ((MainActivity) context).runOnUiThread(() -> {
            ((MainActivity) context).openImagePickerMisionero();
        });
    }
    /**
     * Opens MainActivity's mission image picker on the UI thread and returns nothing to the page.
     */
    @JavascriptInterface
    public void selectMisionImage() {
        ((MainActivity) context).runOnUiThread(() -> {
            ((MainActivity) context).openImagePickerMision();
        });
    }
    
    /**
     * Null or empty HTML is dropped silently. Otherwise the work is posted to the main looper,
     * because a WebView may only be created and driven on the UI thread.
     */
    @JavascriptInterface
    public void exportarTablaPDF(String htmlContent) {
        if (htmlContent == null || htmlContent.isEmpty()) {
            return;
        }

        // Ejecutar en el hilo principal
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // Runs later on the main thread, so the page's call returns before any printing
            // starts.
            generarPDFDesdeHTML(htmlContent);
        });
    }

    /**
     * Puts the logo file in place, points the HTML's logo reference at it, and loads the result
     * into a new offscreen WebView. When that page finishes loading, crearPDF is called. The base
     * URL is the pdf_images directory, so other relative references resolve against that
     * directory.
     */
    private void generarPDFDesdeHTML(String htmlContent) {

        // 1. Copiar el logo a appData
        copyLogoToAppData();
        
        // 2. Obtener la ruta del logo en appData
        File appDataDir = new File(context.getFilesDir(), "pdf_images");
        // Same directory and file name that copyLogoToAppData writes, so the two must change
        // together.
        File logoFile = new File(appDataDir, "logometodista.png");
        // Only the exact text src="img/logometodista.png" with double quotes is replaced by this
        // file URI. Other spellings stay as they are and resolve against the base URL.
        String logoUri = Uri.fromFile(logoFile).toString();
        // 3. Reemplazar en el HTML
        String htmlConImagen = htmlContent.replace(
                "src=\"img/logometodista.png\"",
                "src=\"" + logoUri + "\""
        );

        // 4. Verificar el HTML generado
        if (htmlConImagen.length() < 100) {
            // Only a warning: HTML shorter than 100 characters is still loaded and printed.
            Log.w("PDFGenerator", "\u00a1HTML muy corto! Posible error");
        }

        // 5. Crear WebView
        WebView webView = new WebView(context);
        // Each export overwrites this field, so only the most recent export's WebView is held
        // here.
        printWebView = webView;
        // Scripts and DOM storage are off for the printed page, while file access stays on so the
        // file: logo can load.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setAllowFileAccess(true);

        // 6. Configurar cliente
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires once the HTML has loaded, so the print adapter sees the rendered table and
                // logo.
                crearPDF(view);
            }
        });

        // 7. Cargar HTML
        webView.loadDataWithBaseURL(
                "file://" + appDataDir.getAbsolutePath() + "/",
                htmlConImagen,
                "text/html",
                "UTF-8",
                null
        );
    }

    /**
     * Copies the logo asset into filesDir/pdf_images once, and later calls return as soon as the
     * file exists. The existing file is not compared with the asset. Errors are logged, never
     * thrown, so an export continues even without a logo.
     */
    private void copyLogoToAppData() {
        Log.d("PDFGenerator", "=== INICIO copyLogoToAppData ===");
        try {
            // 1. Obtener directorio de datos
            File appDataDir = context.getFilesDir();
            File pdfImagesDir = new File(appDataDir, "pdf_images");
            // 2. Crear directorio pdf_images si no existe
            if (!pdfImagesDir.exists()) {
                // If the directory cannot be created, the FileOutputStream below fails and the
                // error is logged by the outer catches.
                pdfImagesDir.mkdirs();
            } else {
                Log.d("PDFGenerator", "Directorio ya existe");
            }
            // 3. Definir archivo destino
            File logoFile = new File(pdfImagesDir, "logometodista.png");
            // 4. Si ya existe, salir
            if (logoFile.exists()) {

                // A file from an earlier copy is reused as is, even if the asset has changed
                // since.
                return;
            }
            // 5. Listar assets para verificar
            try {
                // Diagnostic listing only. A failure here is logged and the copy is still
                // attempted.
                String[] assetFiles = context.getAssets().list("img");
                if (assetFiles != null) {
                    Log.d("PDFGenerator", "Assets encontrados en img/: " + Arrays.toString(assetFiles));
                }
            } catch (IOException e) {
                Log.e("PDFGenerator", "Error listando assets de img/", e);
            }
            // 6. Abrir archivo fuente
            // 7. Crear archivo de salida
            try (InputStream inputStream = context.getAssets().open("img/logometodista.png");
                 FileOutputStream outputStream = new FileOutputStream(logoFile)) {

                // 8. Copiar bytes
                byte[] buffer = new byte[1024];
                int length;

                // Copies in 1024-byte chunks until read reports no more data.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } catch (IOException e) {
                // A partial copy is removed, so the next export copies the logo again.
                logoFile.delete();
                // The exception is rethrown so the outer catches log it by type. A missing asset
                // makes open throw FileNotFoundException before the output file is created, so the
                // delete finds nothing and the first outer catch logs it.
                throw e;
            }
        } catch (FileNotFoundException e) {
            Log.e("PDFGenerator", "\u2717 Archivo no encontrado en assets: img/logometodista.png", e);
            Log.e("PDFGenerator", "Asegúrate de que el archivo está en: app/src/main/assets/img/logometodista.png");
        } catch (IOException e) {
            Log.e("PDFGenerator", "\u2717 Error de E/S al copiar el logo", e);
        } catch (Exception e) {
            Log.e("PDFGenerator", "\u2717 Error inesperado", e);
        }
    }

    /**
     * Hands the WebView's print adapter to the system PrintManager, which shows the print dialog.
     * The job is requested as A4 at 300 dpi with no minimum margins, under the job name
     * TablaEvento and the document name tabla_evento.
     */
    private void crearPDF(WebView webView) {
        try {

            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            // Without a print service the export ends here with nothing logged and nothing sent to
            // the page.
            if (printManager == null) {

                return;
            }

            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();

            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter("tabla_evento");

            printManager.print("TablaEvento", adapter, attributes);

        } catch (Exception e) {
            Log.e("PDFGenerator", "\u2717 Error en crearPDF", e);
        }
    }

    // Método para debug: Verificar estructura de assets
    private void debugAssetsStructure() {
        // Logs every asset path from the root of the assets tree, using listAssets.
        try {
            Log.d("PDFGenerator", "=== ESTRUCTURA DE ASSETS ===");
            listAssets("");
        } catch (IOException e) {
            Log.e("PDFGenerator", "Error listando assets", e);
        }
    }

    /**
     * Walks the assets tree depth first and logs each path. An entry whose own listing is
     * non-empty is treated as a directory and walked. For example, img logs img/logometodista.png,
     * whose listing is empty, so there is no deeper call. An error listing a child is ignored and
     * the walk goes on.
     */
    private void listAssets(String path) throws IOException {
        String[] list = context.getAssets().list(path);
        if (list != null) {
            for (String item : list) {
                String fullPath = path.isEmpty() ? item : path + "/" + item;
                Log.d("PDFGenerator", "Asset: " + fullPath);

                // Listar recursivamente subdirectorios
                try {
                    String[] subList = context.getAssets().list(fullPath);
                    if (subList != null && subList.length > 0) {
                        listAssets(fullPath);
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the higher of the stored version and the APK's versionName, as compared by
     * isNewerVersion. For example, with APK 1.2.0, a stored 1.3.0 is returned, while a stored
     * 1.1.9 yields 1.2.0. On any exception it returns 1.0.0.
     */
    @JavascriptInterface
    public String getCurrentVersion() {
        try {
            // 1. Obtener versión del archivo APK/package info (la REAL)
            String apkVersion = getAppVersionFromPackageManager();

            // 2. Obtener versión guardada en SharedPreferences (la ACTUALIZADA)
            String savedVersion = "1.0.0"; // default
            if (prefs != null) {
                // Defaulting to the APK version makes an unset key compare equal, so the APK
                // version is returned.
                savedVersion = prefs.getString(VERSION_KEY, apkVersion);
            }

            // 3. Si la versión guardada es MAYOR a la del APK, usarla
            if (isNewerVersion(savedVersion, apkVersion)) {
                Log.d("JSBridge", "Usando versión almacenada (más reciente): " + savedVersion);
                return savedVersion;
            } else {
                // 4. Si el APK es de igual o mayor versión, usar la del APK
                Log.d("JSBridge", "Usando versión del APK: " + apkVersion);
                return apkVersion;
            }

        } catch (Exception e) {
            Log.e("JSBridge", "Error en getCurrentVersion", e);
            return "1.0.0";
        }
    }

    /**
     * Obtiene versión desde PackageManager (versión REAL del APK)
     */
    private String getAppVersionFromPackageManager() {
        // Reads the installed package's versionName. If the package cannot be found it returns
        // 1.0.0.
        try {
            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("JSBridge", "No se pudo obtener información del paquete", e);
            return "1.0.0";
        }
    }

    /**
     * Compara dos versiones semánticas (x.y.z)
     * Retorna true si version1 > version2
     */
    private boolean isNewerVersion(String version1, String version2) {
        // Compares dot-separated numeric parts from left to right, treating missing parts as 0.
        // For example, 1.10 against 1.9.5 is true because 10 > 9, and 1.0 against 1.0.0 is false
        // because they are equal. A non-numeric part such as 2-beta throws NumberFormatException
        // and yields false.
        try {
            String[] v1Parts = version1.split("\\.");
            String[] v2Parts = version2.split("\\.");

            for (int i = 0; i < Math.max(v1Parts.length, v2Parts.length); i++) {
                int v1Part = i < v1Parts.length ? Integer.parseInt(v1Parts[i]) : 0;
                int v2Part = i < v2Parts.length ? Integer.parseInt(v2Parts[i]) : 0;

                if (v1Part > v2Part) return true;
                if (v1Part < v2Part) return false;
            }
            return false; // Son iguales
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Guarda la versión en SharedPreferences
     */
    @JavascriptInterface
    public void saveCurrentVersion(String version) {
        // The value is stored without validation. A stored version that isNewerVersion cannot
        // parse never wins, so getCurrentVersion then falls back to the APK version.
        try {
            if (prefs == null) {
                prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(VERSION_KEY, version);
            // apply writes asynchronously, so a read right after this call still sees the new
            // value through the in-memory preferences.
            editor.apply();
            Log.d("JSBridge", "Versión guardada: " + version);
        } catch (Exception e) {
            Log.e("JSBridge", "Error en saveCurrentVersion", e);
        }
    }

    /**
     * Enqueues an APK download into public Downloads under fileName, over Wi-Fi or mobile data but
     * not while roaming. It replaces any download recorded earlier and persists the new id and
     * name. It then registers the completion receiver, starts the progress service and tells the
     * page through downloadStarted. Any exception goes to downloadError instead.
     */
    @JavascriptInterface
    public void startDownload(String downloadUrl, String fileName) {
        try {
            // Registrar el WebView en el manager
            WebViewManager.getInstance().setWebView(web);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("Actualización - Iglesia Metodista");
            request.setDescription("Descargando...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
            );

            request.setMimeType("application/vnd.android.package-archive");
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // Removing the recorded download first keeps at most one update download per stored
            // id. DownloadManager.remove also deletes that download's file.
            long existingDownloadId = prefs.getLong(DOWNLOAD_ID_KEY, -1);
            if (existingDownloadId != -1) {
                downloadManager.remove(existingDownloadId);
            }

            long downloadId = downloadManager.enqueue(request);

            // cancelDownload and the completion receiver read the id back from here.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(DOWNLOAD_ID_KEY, downloadId);
            editor.putString(DOWNLOAD_FILE_NAME, fileName);
            editor.apply();

            Log.d("Updater", "Descarga iniciada con ID: " + downloadId);

            // Configurar receptor de descarga completada
            registerDownloadCompleteReceiver(downloadId);

            // Iniciar servicio de progreso
            startDownloadProgressService(downloadId);

            // Actualizar UI
            web.post(() -> {
                // The guard lets a page without this callback ignore the call instead of raising a
                // script error.
                web.evaluateJavascript("if(window.downloadStarted) downloadStarted();", null);
            });

        } catch (Exception e) {
            Log.e("Updater", "Error al iniciar descarga", e);
            // JSONObject.quote turns the exception message into a JavaScript string literal, so
            // quotes inside it cannot break the script.
            web.post(() -> {
                web.evaluateJavascript("if(window.downloadError) downloadError(" +
                        JSONObject.quote(e.getMessage()) + ");", null);
            });
        }
    }

    /**
     * Does nothing when no download id is stored. Otherwise it removes the download, drops the
     * receiver, stops the progress service, clears both stored keys and cancels notifications 1002
     * and 1003. Finally it calls updateDownloadProgress with a last argument of 1, where
     * completion sends 100, 0, 0, 0.
     */
    @JavascriptInterface
    public void cancelDownload() {
        try {
            long downloadId = prefs.getLong(DOWNLOAD_ID_KEY, -1);
            if (downloadId != -1) {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.remove(downloadId);

                unregisterDownloadReceiver();

                // Detener servicio de progreso
                Intent serviceIntent = new Intent(context, DownloadProgressService.class);
                context.stopService(serviceIntent);

                // Limpiar preferences
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(DOWNLOAD_ID_KEY);
                editor.remove(DOWNLOAD_FILE_NAME);
                editor.apply();

                // Cancelar las notificaciones
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1002);
                notificationManager.cancel(1003);

                Log.d("Updater", "Descarga cancelada: " + downloadId);

                // Actualizar UI
                web.post(() -> {
                    web.evaluateJavascript("if(window.updateDownloadProgress) " +
                            "updateDownloadProgress(0, 0, 0, 1)", null);
                });
            }
        } catch (Exception e) {
            Log.e("Updater", "Error al cancelar descarga", e);
        }
    }

    /**
     * Safe to call repeatedly. A failed unregister is logged, and the field is cleared either way
     * so a stale receiver is not unregistered twice.
     */
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            try {
                context.unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                Log.e("Updater", "Error al desregistrar receiver", e);
            }
            downloadReceiver = null;
        }
    }

    /**
     * Drops any earlier receiver first, so each bridge listens for only the latest download. The
     * lambda keeps downloadId, so a later download needs a new receiver.
     */
    private void registerDownloadCompleteReceiver(long downloadId) {
        unregisterDownloadReceiver();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE arrives for every download of this app. Other ids are
                // ignored, and the receiver stays registered until its own id arrives or the
                // download is cancelled or replaced.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The id comes from the broadcast extra and is -1 when absent, which never equals
                // an enqueued id.
                if (id == downloadId) {
                    Log.d("Updater", "Descarga completada: " + downloadId);

                    // Limpiar datos guardados
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(DOWNLOAD_ID_KEY);
                    editor.apply();

                    // Actualizar UI
                    web.post(() -> {
                        // Reports 100 to the page before the install notification is attempted,
                        // even if that attempt later fails.
                        web.evaluateJavascript("if(window.updateDownloadProgress) " +
                                "updateDownloadProgress(100, 0, 0, 0)", null);
                    });
                    // The package is only offered for install after its status and signer pass the
                    // checks inside.
                    createInstallNotification(downloadId);

                    // Desregistrar receiver
                    unregisterDownloadReceiver();
                }
            }
        };

        // Matches completion broadcasts for every download, and the id check above filters them.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Runtime receivers must declare whether they are exported on recent Android versions.
        // ContextCompat applies the flag where the platform supports it. The broadcast comes from
        // the system's download provider, another app, so the receiver has to be exported.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        // Kept so unregisterDownloadReceiver can find and remove it later.
        downloadReceiver = receiver;
    }

    /**
     * Posts notification 1001 only when the download's status is STATUS_SUCCESSFUL, it has a local
     * URI and matchesInstalledSigner returns true. Any other outcome posts nothing and the failure
     * is only logged. The tap on the notification and its Instalar action use the same
     * PendingIntent, request code 0.
     */
    private void createInstallNotification(long downloadId) {
        Cursor cursor = null;
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            cursor = downloadManager.query(query);

            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the column is absent, and getInt then throws into
                // the catch below.
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String uriString = cursor.getString(
                            cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                    );

                    // A null URI skips both branches, so no notification is posted and nothing is
                    // logged.
                    if (uriString != null && !matchesInstalledSigner(downloadManager, downloadId)) {
                        Log.e("Updater", "El paquete descargado no corresponde a esta aplicación");
                    } else if (uriString != null) {
                        // The file:// URI from DownloadManager can't leave the app, so the
                        // installer gets a content URI from the FileProvider.
                        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                                new File(Uri.parse(uriString).getPath()));

                        // Crear intento para instalar
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        // FileProvider resolves only files under paths declared for the
                        // packageName.fileprovider authority. A download outside them makes
                        // getUriForFile throw, and the catch below logs it.
                        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        // Required because the activity is started from a PendingIntent rather
                        // than from an activity.
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Lets the package installer read the content URI without holding storage
                        // permission.
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Crear notificación de instalación
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                context, "update_channel")
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle("Actualización descargada")
                                .setContentText("Toque para instalar la nueva versión")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(
                                        context, 0, installIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .addAction(R.drawable.ic_notification, "Instalar",
                                        PendingIntent.getActivity(
                                                context, 0, installIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                        // The notification uses channel update_channel, which is not created here.
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                        // Without the POST_NOTIFICATIONS grant the method returns here, and no
                        // install prompt is shown. The cursor is closed in finally.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Fixed id 1001, so a later successful download replaces the earlier
                        // install notification.
                        notificationManager.notify(1001, builder.build());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Updater", "Error al crear notificación de instalación", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies the downloaded file into the cache, parses it as a package archive and compares its
     * signatures with the installed app's. It returns false when the archive can't be parsed, has
     * a different package name or has no signatures, and also on any exception. The copy is
     * deleted in finally on every path.
     */
    private boolean matchesInstalledSigner(DownloadManager downloadManager, long downloadId) {
        File copy = new File(context.getCacheDir(), "update_check.apk");
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                     downloadManager.openDownloadedFile(downloadId));
             FileOutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8192-byte chunks until read reports no more data.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            PackageManager pm = context.getPackageManager();
            // GET_SIGNATURES fills signatures, which the checks below compare with the installed
            // package.
            PackageInfo archive = pm.getPackageArchiveInfo(copy.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so the lists must match in length and
            // order, not just as sets.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception e) {
            Log.e("Updater", "Error al verificar el paquete descargado", e);
            return false;
        } finally {
            // Runs after the streams close, so the temporary APK never stays in the cache.
            copy.delete();
        }
    }

    /**
     * Passes the download id to DownloadProgressService under the DOWNLOAD_ID_KEY extra. Failures
     * are logged and don't affect the download itself.
     */
    private void startDownloadProgressService(long downloadId) {
        try {
            Intent serviceIntent = new Intent(context, DownloadProgressService.class);
            serviceIntent.putExtra(DOWNLOAD_ID_KEY, downloadId);

            // From API 26 a background start must go through startForegroundService, which obliges
            // the service to enter the foreground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e("Updater", "Error al iniciar servicio de progreso", e);
        }
    }

}
