package com.ralvovia.metodistapro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {
    private Application app;
    private JSBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        bridge = (JSBridge) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
    }

    @Test
    public void sessionIsSavedReadAndUpdated() throws Exception {
        assertNull(bridge.getFcmToken());
        assertTrue(bridge.saveSession("{\"user_id\":\"7\",\"nombre\":\"Ana\",\"username\":\"ana\","
                + "\"role_id\":2,\"role_name\":\"Pastor\",\"session_token\":\"s-7\"}"));
        assertTrue(bridge.updateUserName("{\"nombre_usuario\":\"Ana María\"}"));
        assertTrue(bridge.updateImagen("{\"imagen\":\"ana.png\"}"));

        JSONObject session = new JSONObject(bridge.getSession());
        assertEquals(7, session.getInt("user_id"));
        assertEquals("Ana María", session.getString("nombre"));
        assertEquals("ana.png", session.getString("imagen"));
        assertEquals(2, session.getInt("role_id"));
        assertEquals("s-7", session.getString("session_token"));
        assertEquals("ana", new DBHelper(app).getUsername());
    }

    @Test
    public void emptyJsonIsRefused() {
        assertFalse(bridge.saveSession(""));
        assertFalse(bridge.updateUserName(null));
        assertFalse(bridge.updateImagen(""));
    }

    @Test
    public void databaseOfVersion1UpgradesAndKeepsItsSession() throws Exception {
        SQLiteOpenHelper version1 = new SQLiteOpenHelper(app, "database.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE session (id INTEGER PRIMARY KEY, nombre TEXT, username TEXT,"
                        + " password TEXT, user_id TEXT, iglesia_id TEXT, role_id INTEGER, role_name TEXT,"
                        + " permisos TEXT, activo INTEGER DEFAULT 0, session_token TEXT, fcm_token TEXT)");
                db.execSQL("INSERT INTO session (id, username) VALUES (1, 'luis')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        version1.getWritableDatabase().close();

        assertEquals("luis", new DBHelper(app).getUsername());
        assertTrue(bridge.updateImagen("{\"imagen\":\"luis.png\"}"));
        assertEquals("luis.png", new JSONObject(bridge.getSession()).getString("imagen"));
    }

    @Test
    public void currentVersionIsTheNewerOfTheInstalledAndTheSavedOne() {
        assertEquals("1.0.0", bridge.getCurrentVersion());
        bridge.saveCurrentVersion("1.10.0");
        assertEquals("1.10.0", bridge.getCurrentVersion());
        bridge.saveCurrentVersion("0.9.9");
        assertEquals("1.0.0", bridge.getCurrentVersion());
        // Missing parts count as 0, and a part that is not a number never wins.
        bridge.saveCurrentVersion("1.0.0.0");
        assertEquals("1.0.0", bridge.getCurrentVersion());
        bridge.saveCurrentVersion("2-beta");
        assertEquals("1.0.0", bridge.getCurrentVersion());
    }

    @Test
    @Config(shadows = {RecordingWebView.class, RecordingPrintManager.class})
    public void tableIsPrintedAsA4WithTheLogo() throws Exception {
        RecordingPrintManager.attributes = null;
        bridge.exportarTablaPDF("<table><tr><td><img src=\"img/logometodista.png\"></td></tr></table>");
        shadowOf(Looper.getMainLooper()).idle();

        // The page may load after a collection, and the export still prints it.
        System.gc();
        WebView printView = RecordingWebView.last.get();
        assertNotNull("collected before its page loaded", printView);
        shadowOf(printView).getWebViewClient().onPageFinished(printView, "about:blank");

        File logo = new File(app.getFilesDir(), "pdf_images/logometodista.png");
        try (InputStream asset = app.getAssets().open("img/logometodista.png")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(logo.toPath()));
        }
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(printView).getLastLoadDataWithBaseURL();
        assertTrue(load.data, load.data.contains("src=\"file://" + logo.getAbsolutePath() + "\""));
        assertEquals(PrintAttributes.MediaSize.ISO_A4, RecordingPrintManager.attributes.getMediaSize());
    }

    @Test
    @Config(shadows = {RecordingWebView.class})
    public void emptyTableIsNotPrinted() {
        RecordingWebView.last = null;
        bridge.exportarTablaPDF("");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(RecordingWebView.last);
    }

    @Test
    public void logDataUsesTheTagOrTheBrowserOne() {
        bridge.logData("hola", "");
        bridge.logData("adiós", "Pagina");
        assertEquals("hola", ShadowLog.getLogsForTag("Navegador LOG").get(0).msg);
        assertEquals("adiós", ShadowLog.getLogsForTag("Pagina").get(0).msg);
    }

    @Test
    public void vibrarGivesHapticFeedbackOrVibratesForABoundedTime() {
        // The page's WebView answers with haptic feedback, so the vibrator stays still.
        bridge.vibrar(30);
        assertEquals(0, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        JSBridge withoutWebView = new JSBridge(app, null);
        withoutWebView.vibrar(500);
        assertEquals(50, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        withoutWebView.vibrar(1);
        assertEquals(5, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    /** Points weakly at the last WebView that loaded HTML, as the PDF export makes its own. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static WeakReference<WebView> last;
        @RealObject private WebView realWebView;

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            last = new WeakReference<>(realWebView);
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /** Keeps what the print service was asked for. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attrs) {
            attributes = attrs;
            return null;
        }
    }
}
