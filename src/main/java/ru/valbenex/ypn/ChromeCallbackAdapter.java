package ru.valbenex.ypn;

import results.ConsoleMessage;
import results.ResultCallback;

import java.util.Map;

/**
 * One callback class for two results. Kind 0 receives a permissions Map and any other kind a
 * ConsoleMessage, and obj must match or the cast fails.
 */
public final class ChromeCallbackAdapter implements ResultCallback {
    public final RustWebChromeClient client;
    public final int kind;

    public ChromeCallbackAdapter(RustWebChromeClient rustWebChromeClient, int kind) {
        this.kind = kind;
        this.client = rustWebChromeClient;
    }

    @Override // results.ResultCallback
    public final void onResult(Object obj) {
        switch (this.kind) {
            case 0:
                RustWebChromeClient.onPermissionsResult(this.client, (Map) obj);
                return;
            default:
                RustWebChromeClient.onConsoleMessage(this.client, (ConsoleMessage) obj);
                return;
        }
    }
}
