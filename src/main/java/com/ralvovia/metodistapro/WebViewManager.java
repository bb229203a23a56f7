package com.ralvovia.metodistapro;

import android.util.Log;
import android.webkit.WebView;

/**
 * Clase singleton para gestionar la instancia del WebView y ejecutar JavaScript
 * desde cualquier componente de la aplicación.
 */
public class WebViewManager {
    private static final String TAG = "WebViewManager";
    private static WebViewManager instance;
    private WebView webView;

    // Constructor privado (Singleton)
    private WebViewManager() {}

    // Obtener instancia singleton
    public static WebViewManager getInstance() {
        // The instance is created on the first call and kept in the static field from then on.
        if (instance == null) {
            instance = new WebViewManager();
            Log.d(TAG, "WebViewManager instanciado");
        }
        return instance;
    }

    // Configurar el WebView
    public void setWebView(WebView webView) {
        // The reference is held until it is replaced, for example by setWebView(null).
        this.webView = webView;
        if (webView != null) {
            Log.d(TAG, "WebView configurado en WebViewManager");
        } else {
            Log.d(TAG, "WebView limpiado de WebViewManager");
        }
    }

    // Obtener el WebView
    public WebView getWebView() {
        return webView;
    }

    // Ejecutar código JavaScript en el WebView
    public void executeJavaScript(final String javascript) {
        // The null check runs on the calling thread. The posted lambda reads the field again
        // later, when it runs on the UI thread.
        if (webView != null) {
            // Ejecutar en el hilo UI para evitar problemas de concurrencia
            webView.post(() -> {
                try {
                    // At most the first 100 characters are logged, followed by an ellipsis when
                    // the script is longer.
                    Log.d(TAG, "Ejecutando JavaScript: " + (javascript.length() > 100 ? javascript.substring(0, 100) + "..." : javascript));
                    // The null callback means the script's result is discarded.
                    webView.evaluateJavascript(javascript, null);
                } catch (Exception e) {
                    Log.e(TAG, "Error ejecutando JavaScript", e);
                }
            });
        } else {
            Log.w(TAG, "No hay WebView configurado para ejecutar JavaScript");
        }
    }
}
