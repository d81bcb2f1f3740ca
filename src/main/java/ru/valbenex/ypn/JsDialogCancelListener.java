/*
 * Routes a dialog cancel to one static RustWebChromeClient handler chosen by kind, passing the
 * stored JsResult and the dialog: 0 calls onAlertCancelled, 1 onConfirmCancelled, and any other
 * value onPromptCancelled.
 */
package ru.valbenex.ypn;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult jsResult, int kind) {
        this.kind = kind;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                RustWebChromeClient.onAlertCancelled(this.result, dialogInterface);
                return;
            case 1:
                RustWebChromeClient.onConfirmCancelled(this.result, dialogInterface);
                return;
            default:
                // Kinds other than 0 and 1 cast the result to JsPromptResult, so such a listener
                // must be built with one or the cast throws.
                RustWebChromeClient.onPromptCancelled((JsPromptResult) this.result, dialogInterface);
                return;
        }
    }
}
