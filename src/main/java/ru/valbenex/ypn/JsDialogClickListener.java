/*
 * Routes a dialog button click to one static RustWebChromeClient handler chosen by kind, passing
 * the stored JsResult, the dialog and the clicked button index: 0 calls onAlertOkClick, 1
 * onConfirmOkClick, 2 onConfirmCancelClick, and any other value onPromptCancelClick.
 */
package ru.valbenex.ypn;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult jsResult, int kind) {
        this.kind = kind;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                RustWebChromeClient.onAlertOkClick(this.result, dialogInterface, which);
                return;
            case 1:
                RustWebChromeClient.onConfirmOkClick(this.result, dialogInterface, which);
                return;
            case 2:
                RustWebChromeClient.onConfirmCancelClick(this.result, dialogInterface, which);
                return;
            default:
                // Kinds above 2 cast the result to JsPromptResult, so such a listener must be
                // built with one or the cast throws.
                RustWebChromeClient.onPromptCancelClick((JsPromptResult) this.result, dialogInterface, which);
                return;
        }
    }
}
