package ru.valbenex.ypn;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/**
 * One callback class for two results. Kind 0 receives a permissions Map and any other kind an
 * ActivityResult, and obj must match or the cast fails.
 */
public final class ChromeCallbackAdapter implements ActivityResultCallback {
    public final RustWebChromeClient client;
    public final int kind;

    public ChromeCallbackAdapter(RustWebChromeClient rustWebChromeClient, int kind) {
        this.kind = kind;
        this.client = rustWebChromeClient;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0:
                RustWebChromeClient.onPermissionsResult(this.client, (Map) obj);
                return;
            default:
                RustWebChromeClient.onActivityResult(this.client, (ActivityResult) obj);
                return;
        }
    }
}
