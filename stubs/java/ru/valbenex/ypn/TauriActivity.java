package ru.valbenex.ypn;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

/**
 * Stand-in for the WebView framework's activity: creates the RustWebView with its clients,
 * registers the page's message channel, shows the view and loads the UI.
 */
public abstract class TauriActivity extends ComponentActivity {
    /** Where the UI is served from. */
    public static final String START_URL = "https://ypn.localhost/";
    /** The name the page posts its messages to. */
    public static final String IPC_NAME = "ipc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebView webView = new RustWebView(this);
        RustWebViewClient webViewClient = new RustWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new RustWebChromeClient(this));
        webView.addJavascriptInterface(new Ipc(webViewClient), IPC_NAME);
        setContentView(webView);
        onWebViewCreate(webView);
        webView.postLoadUrl(START_URL);
    }

    public void onWebViewCreate(WebView webView) {
    }
}
