// Stand-in for the app's server, which is not part of this project. It answers on this machine,
// where MainActivity.urlServidor points (http://localhost:8080/), the one call that the app makes:
// POST index.php?action=update_fcm_token with the JSON fields fcm_token and session_token.
// It keeps the FCM token of each session in memory and prints what it kept.
// Start: java stubs/ServidorStub.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorStub {
    private static final Map<String, String> tokensPorSesion = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/index.php", ServidorStub::atender);
        server.start();
        System.out.println("Servidor de prueba en http://localhost:8080/");
    }

    private static void atender(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())
                || !"action=update_fcm_token".equals(exchange.getRequestURI().getQuery())) {
            responder(exchange, 404, "{\"success\":false,\"message\":\"Acción no encontrada\"}");
            return;
        }
        String sessionToken = campo(body, "session_token");
        String fcmToken = campo(body, "fcm_token");
        if (sessionToken == null || sessionToken.isEmpty() || fcmToken == null || fcmToken.isEmpty()) {
            responder(exchange, 401, "{\"success\":false,\"message\":\"Sesión no válida\"}");
            return;
        }
        tokensPorSesion.put(sessionToken, fcmToken);
        System.out.println("Token FCM guardado para la sesión " + sessionToken + ": " + fcmToken);
        responder(exchange, 200, "{\"success\":true}");
    }

    /** Reads a string field of a flat JSON object, undoing its escapes. */
    private static String campo(String json, String nombre) {
        Matcher m = Pattern.compile("\"" + nombre + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        StringBuilder valor = new StringBuilder();
        String texto = m.group(1);
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (c != '\\') {
                valor.append(c);
                continue;
            }
            char e = texto.charAt(++i);
            switch (e) {
                case 'n': valor.append('\n'); break;
                case 't': valor.append('\t'); break;
                case 'r': valor.append('\r'); break;
                case 'b': valor.append('\b'); break;
                case 'f': valor.append('\f'); break;
                case 'u': valor.append((char) Integer.parseInt(texto.substring(i + 1, i + 5), 16)); i += 4; break;
                default: valor.append(e);
            }
        }
        return valor.toString();
    }

    private static void responder(HttpExchange exchange, int codigo, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
