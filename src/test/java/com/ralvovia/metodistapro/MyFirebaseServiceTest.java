package com.ralvovia.metodistapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseServiceTest {
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Application app;
    private MyFirebaseService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        MainActivity.urlServidor = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MyFirebaseService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void newTokenIsKeptAndSentOnceWithTheSession() throws Exception {
        new JSBridge(app, null).saveSession("{\"session_token\":\"sesion-1\"}");

        service.onNewToken("token-1");

        String post = posts.poll(10, TimeUnit.SECONDS);
        JSONObject body = new JSONObject(post.substring(post.indexOf(' ') + 1));
        assertEquals("/index.php?action=update_fcm_token", post.substring(0, post.indexOf(' ')));
        assertEquals("token-1", body.getString("fcm_token"));
        assertEquals("sesion-1", body.getString("session_token"));
        assertEquals("token-1", new JSBridge(app, null).getFcmToken());

        service.onNewToken("token-1");
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void newTokenWithoutSessionIsKeptAndNotSent() throws Exception {
        service.onNewToken("token-2");

        assertEquals("token-2", new JSBridge(app, null).getFcmToken());
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void messagesShowTheirTitleAndBodyWhenNotificationsAreAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("title", "Culto").addData("body", "Domingo 10:00").build());
        assertShown("Culto", "Domingo 10:00");

        Bundle notification = new Bundle();
        notification.putString("gcm.notification.title", "Aviso");
        notification.putString("gcm.notification.body", "Reunión de oración");
        notification.putString("gcm.n.e", "1");
        service.onMessageReceived(new RemoteMessage(notification));
        assertShown("Aviso", "Reunión de oración");

        // A data message without a body takes it from the notification payload.
        notification.putString("title", "Culto especial");
        service.onMessageReceived(new RemoteMessage(notification));
        assertShown("Culto especial", "Reunión de oración");
    }

    @Test
    public void messagesShowNothingWhenNotificationsAreNotAllowed() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);

        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("title", "Culto").addData("body", "Domingo 10:00").build());

        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100));
    }

    private void assertShown(String title, String body) {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        assertEquals("iglesia_channel", shown.getChannelId());
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
