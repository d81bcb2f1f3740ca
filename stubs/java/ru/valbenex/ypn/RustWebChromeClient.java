/*
 * Answers the page's JS alerts, confirms and prompts with native dialogs, and turns camera and
 * microphone requests and file inputs into activity-result launches. The pending request or file
 * callback is stored before its launcher starts and is cleared by the static result handler. That
 * handler then grants or denies the request, or hands over one picked URI or null.
 */
package ru.valbenex.ypn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the WebView framework's chrome client: answers the page's JS dialogs with native
 * dialogs, asks Android for the runtime permissions a page requests, and lets the page's file
 * inputs pick a file through the system chooser.
 */
public class RustWebChromeClient extends WebChromeClient {
    private final ComponentActivity activity;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<Intent> activityLauncher;
    private PermissionRequest pendingRequest;
    private ValueCallback<Uri[]> pendingFiles;

    public RustWebChromeClient(ComponentActivity activity) {
        this.activity = activity;
        this.permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ChromeCallbackAdapter(this, 0));
        this.activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ChromeCallbackAdapter(this, 1));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 2))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
            JsPromptResult result) {
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> result.confirm(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }

    static void onAlertOkClick(JsResult result, DialogInterface dialog, int which) {
        result.confirm();
    }

    static void onConfirmOkClick(JsResult result, DialogInterface dialog, int which) {
        result.confirm();
    }

    static void onConfirmCancelClick(JsResult result, DialogInterface dialog, int which) {
        result.cancel();
    }

    static void onPromptCancelClick(JsPromptResult result, DialogInterface dialog, int which) {
        result.cancel();
    }

    static void onAlertCancelled(JsResult result, DialogInterface dialog) {
        result.cancel();
    }

    static void onConfirmCancelled(JsResult result, DialogInterface dialog) {
        result.cancel();
    }

    static void onPromptCancelled(JsPromptResult result, DialogInterface dialog) {
        result.cancel();
    }

    /** Asks Android for the permissions behind the page's camera and microphone requests. */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        List<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = permissionFor(resource);
            if (permission != null) permissions.add(permission);
        }
        if (permissions.isEmpty()) {
            request.deny();
            return;
        }
        pendingRequest = request;
        permissionLauncher.launch(permissions.toArray(new String[0]));
    }

    private static String permissionFor(String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
        return null;
    }

    /** Grants the pending request's resources whose permissions were given; denies it if none were. */
    static void onPermissionsResult(RustWebChromeClient client, Map<String, Boolean> granted) {
        PermissionRequest request = client.pendingRequest;
        client.pendingRequest = null;
        if (request == null) return;
        List<String> resources = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (Boolean.TRUE.equals(granted.get(permissionFor(resource)))) resources.add(resource);
        }
        if (resources.isEmpty()) {
            request.deny();
        } else {
            request.grant(resources.toArray(new String[0]));
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams params) {
        pendingFiles = filePathCallback;
        activityLauncher.launch(params.createIntent());
        return true;
    }

    /** Hands the picked file to the page's file input, or nothing when the chooser was closed. */
    static void onActivityResult(RustWebChromeClient client, ActivityResult result) {
        ValueCallback<Uri[]> callback = client.pendingFiles;
        client.pendingFiles = null;
        if (callback == null) return;
        Intent data = result.getData();
        boolean picked = result.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null;
        callback.onReceiveValue(picked ? new Uri[] {data.getData()} : null);
    }
}
