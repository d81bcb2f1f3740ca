package ru.valbenex.ypn;

/**
 * WebView work to run wherever it is posted. Kind 0 loads urlOrScript as a URL, and any other kind
 * evaluates it as a script.
 */
public final class WebViewTask implements Runnable {
    public final int kind;
    public final RustWebView view;
    public final String urlOrScript;

    public WebViewTask(RustWebView rustWebView, int kind, String urlOrScript) {
        this.kind = kind;
        this.view = rustWebView;
        this.urlOrScript = urlOrScript;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                RustWebView.doLoadUrl(this.view, this.urlOrScript);
                return;
            default:
                RustWebView.doEvalScript(this.view, this.urlOrScript);
                return;
        }
    }
}
