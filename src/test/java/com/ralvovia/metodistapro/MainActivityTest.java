package com.ralvovia.metodistapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThePageAndTheBridge() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);

        assertEquals("file:///android_asset/index.html", shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getJavascriptInterface("Android") instanceof JSBridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(webView, WebViewManager.getInstance().getWebView());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("update_channel"));

        controller.destroy();
        assertNull(WebViewManager.getInstance().getWebView());
    }

    @Test
    public void eachPickerSendsThePickedImageToThePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        JSBridge bridge = (JSBridge) shadowOf((WebView) activity.findViewById(R.id.webview))
                .getJavascriptInterface("Android");
        ShadowActivity shadowActivity = shadowOf(activity);
        Runnable[] pickers = {bridge::selectIglesiaImage, bridge::selectMiembroImage,
                bridge::selectMisioneroImage, bridge::selectMisionImage};
        String[] tipos = {"iglesia", "miembro", "misionero", "mision"};
        Uri uri = Uri.parse("content://com.example.galeria/imagen/1");

        for (int i = 0; i < pickers.length; i++) {
            pickers[i].run();
            shadowOf(Looper.getMainLooper()).idle();
            Intent pick = shadowActivity.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());

            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
            shadowActivity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript();
            assertTrue(js, js.contains("onImageSelected('" + tipos[i] + "', 'data:image/*;base64,AQID')"));
        }
    }

    @Test
    public void aCancelledPickSendsNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.openImagePickerMiembro();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript());
    }
}
