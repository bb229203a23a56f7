package com.ralvovia.metodistapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final Path STORAGE = Paths.get("target", "storage").toAbsolutePath();
    private Application app;
    private DownloadManager downloadManager;
    private NotificationManager notificationManager;
    private WebView webView;
    private JSBridge bridge;
    private ServiceController<DownloadProgressService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As on a phone, the public Downloads folder lies inside external storage. All tests share one
        // folder, as FileProvider keeps the roots that it first saw for the process.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        downloadManager = app.getSystemService(DownloadManager.class);
        notificationManager = app.getSystemService(NotificationManager.class);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webview);
        bridge = (JSBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts the update as the page does and returns the id that the bridge stored. */
    private long startDownload(int status) {
        bridge.startDownload("http://localhost:8080/app.apk", "app.apk");
        long id = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getLong("download_id", -1);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloadManager).getRequest(id));
        request.setStatus(status);
        request.setBytesSoFar(5L << 20);
        request.setTotalSize(20L << 20);
        return id;
    }

    /** Runs the progress service with the intent that startDownload started it with. */
    private void runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadProgressService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(DownloadProgressService.class, intent).create().startCommand(0, 1);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runServiceToItsEnd() throws InterruptedException {
        runService();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
    }

    private String page() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private Intent contentIntentOf(int notificationId) {
        return shadowOf(shadowOf(notificationManager).getNotification(notificationId).contentIntent).getSavedIntent();
    }

    private Notification.Action action(int notificationId, String title) {
        for (Notification.Action action : shadowOf(notificationManager).getNotification(notificationId).actions) {
            if (title.contentEquals(action.title)) {
                return action;
            }
        }
        throw new AssertionError("no action " + title);
    }

    @Test
    public void startDownloadQueuesTheFileAndTellsThePage() {
        long id = startDownload(0);
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager.Request request = shadowOf(downloadManager).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        assertEquals("http://localhost:8080/app.apk", shadowRequest.getUri().toString());
        assertTrue(shadowRequest.getDestination().getPath().endsWith("/Download/app.apk"));
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(id, serviceIntent.getLongExtra("download_id", -1));
        assertTrue(page(), page().contains("downloadStarted()"));
    }

    @Test
    public void progressReachesThePageAndNotification1002() throws InterruptedException {
        startDownload(DownloadManager.STATUS_RUNNING);
        runService();

        waitFor(() -> {
            Notification n = shadowOf(notificationManager).getNotification(1002);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == 25;
        });

        assertTrue(page(), page().contains("updateDownloadProgress(25, 5.00, 20.00, 0)"));
    }

    @Test
    public void successPostsTheSettingsNotificationOrTheInstallOneThatOutlivesTheService() throws Exception {
        startDownload(DownloadManager.STATUS_SUCCESSFUL);
        runServiceToItsEnd();

        assertNull(shadowOf(notificationManager).getNotification(1003));
        Intent settings = contentIntentOf(1004);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.ralvovia.metodistapro", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        startDownload(DownloadManager.STATUS_SUCCESSFUL);
        runServiceToItsEnd();

        assertNull(shadowOf(notificationManager).getNotification(1002));
        Intent installIntent = contentIntentOf(1003);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installIntent.getAction());
        assertEquals("content://com.ralvovia.metodistapro.fileprovider/downloads/app.apk",
                installIntent.getData().toString());
        assertTrue(page(), page().contains("updateDownloadProgress(100, 0, 0, 0)"));

        // "Más tarde" drops the install notification.
        action(1003, "Más tarde").actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notificationManager).getNotification(1003));
    }

    @Test
    public void failureAndARemovedDownloadReachThePageWithTheirStates() throws Exception {
        startDownload(DownloadManager.STATUS_FAILED);
        runServiceToItsEnd();
        assertTrue(page(), page().contains("updateDownloadProgress(0, 0, 0, 2)"));

        long id = startDownload(DownloadManager.STATUS_RUNNING);
        downloadManager.remove(id);
        runServiceToItsEnd();
        assertTrue(page(), page().contains("updateDownloadProgress(0, 0, 0, 1)"));
    }

    @Test
    public void cancelDownloadRemovesItStopsTheServiceAndTellsThePage() {
        long id = startDownload(DownloadManager.STATUS_RUNNING);
        notificationManager.notify(1003, new Notification());

        bridge.cancelDownload();

        assertCancelled(id);
    }

    @Test
    public void cancelButtonOfTheProgressNotificationCancelsTheDownload() throws Exception {
        long id = startDownload(DownloadManager.STATUS_RUNNING);
        runService();
        waitFor(() -> shadowOf(notificationManager).getNotification(1002) != null);

        action(1002, "Cancelar").actionIntent.send();

        assertCancelled(id);
    }

    /** The download is gone, its service stopped, its id forgotten, its notifications dropped and the page told. */
    private void assertCancelled(long id) {
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor row = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
            assertFalse(row.moveToFirst());
        }
        assertEquals(DownloadProgressService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(-1, app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getLong("download_id", -1));
        assertNull(shadowOf(notificationManager).getNotification(1002));
        assertNull(shadowOf(notificationManager).getNotification(1003));
        assertTrue(page(), page().contains("updateDownloadProgress(0, 0, 0, 1)"));
    }

    @Test
    public void completionPostsInstallNotification1001OnlyForThisAppsSignedArchive() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Signature signature = new Signature("0102");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{signature};
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk");
        try (FileOutputStream out = new FileOutputStream(download)) {
            out.write(new byte[]{1, 2, 3});
        }
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[]{signature};
        String copy = new File(app.getCacheDir(), "update_check.apk").getAbsolutePath();

        archive.packageName = "com.otra.app";
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(copy, archive);
        completeDownload();
        assertNull(shadowOf(notificationManager).getNotification(1001));

        archive.packageName = app.getPackageName();
        completeDownload();
        Intent install = contentIntentOf(1001);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.ralvovia.metodistapro.fileprovider/downloads/app.apk", install.getDataString());
    }

    private void completeDownload() {
        long id = startDownload(DownloadManager.STATUS_SUCCESSFUL);
        // The system's download provider runs as another app, so only an exported receiver hears it.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(receiver ->
                receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        && (receiver.flags & Context.RECEIVER_EXPORTED) != 0));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the downloaded file, as the system's download provider does. */
    public static class DownloadsProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk");
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
