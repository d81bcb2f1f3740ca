package ru.valbenex.ypn;

import android.content.Context;
import android.webkit.WebView;

/**
 * Stand-in for the WebView framework's view. Loads and scripts are posted to the view's thread
 * as WebViewTasks, so the core may ask for them from any thread.
 */
public class RustWebView extends WebView {
    public RustWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public final void postLoadUrl(String url) {
        post(new WebViewTask(this, 0, url));
    }

    public final void postEvalScript(String script) {
        post(new WebViewTask(this, 1, script));
    }

    static void doLoadUrl(RustWebView view, String url) {
        view.loadUrl(url);
    }

    static void doEvalScript(RustWebView view, String script) {
        view.evaluateJavascript(script, null);
    }
}
