package ru.valbenex.ypn;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Stand-in for the WebView framework's client: remembers the page's current URL. */
public class RustWebViewClient extends WebViewClient {
    // Written on the UI thread, read on the WebView's JavaScript thread.
    private volatile String currentUrl;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }

    public String getCurrentUrl() {
        return currentUrl;
    }
}
