package ru.valbenex.ypn;

/**
 * WebView work to run wherever it is posted. Kind 0 loads url, and any other kind evaluates url as
 * a script.
 */
public final class WebViewTask implements Runnable {
    public final int kind;
    public final RustWebView view;
    public final String url;

    public WebViewTask(RustWebView rustWebView, int kind, String str) {
        this.kind = kind;
        this.view = rustWebView;
        this.url = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                RustWebView.doLoadUrl(this.view, this.url);
                return;
            default:
                RustWebView.doEvalScript(this.view, this.url);
                return;
        }
    }
}
