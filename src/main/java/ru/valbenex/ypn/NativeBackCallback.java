/*
 * Sends each back press to the web page as a 'ypn:native-back' DOM event instead of using the
 * default back behaviour.
 */
package ru.valbenex.ypn;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

public final class NativeBackCallback extends OnBackPressedCallback {
    final WebView webView;

    public NativeBackCallback(WebView webView) {
        // Passing true enables the callback immediately.
        super(true);
        this.webView = webView;
    }

    @Override
    public void handleOnBackPressed() {
        this.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('ypn:native-back'))", null);
    }
}
