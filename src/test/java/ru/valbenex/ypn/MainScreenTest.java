/*
 * Drives MainActivity as the launcher starts it, together with the RustWebView that is the first
 * child of its content view. The tests cover the start URL, back handling, page IPC, posted tasks,
 * JavaScript dialogs, device permission requests and the file chooser. The test plays the page's
 * side through small JsResult, PermissionRequest and FileChooserParams implementations that record
 * how the app answered. It calls the app's WebChromeClient directly through Robolectric's
 * ShadowWebView. Each test gets a freshly set-up activity from launch().
 */
package ru.valbenex.ypn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valbenex.ypn.TestSupport.app;
import static ru.valbenex.ypn.TestSupport.idle;
import static ru.valbenex.ypn.TestSupport.stats;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2 and 15-18: the main screen and its WebView, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;
    private RustWebView webView;

    @Before
    public void launch() {
        // A touchscreen is declared so that the default device is not treated as a TV;
        // leanbackDeviceIsATv covers the other case.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The web view is taken from the content view's first child, so the layout must keep it at
        // index 0.
        webView = (RustWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private WebChromeClient chrome() {
        return web().getWebChromeClient();
    }

    @Test
    public void mainScreenLoadsTheUiAndSendsBackToThePage() {
        // Without the leanback feature the device is not a TV, and the launcher start loads
        // START_URL.
        assertFalse(MainActivity.isTvDevice());
        assertEquals(TauriActivity.START_URL, web().getLastLoadedUrl());

        // The back press is expected to become the ypn:native-back event for the page, and the
        // activity does not finish.
        activity.getOnBackPressedDispatcher().onBackPressed();

        assertEquals("window.dispatchEvent(new CustomEvent('ypn:native-back'))",
                web().getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leanbackDeviceIsATv() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // The feature is added before a new activity is set up, and the static check then reports
        // a TV.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.isTvDevice());
    }

    @Test
    public void pageMessagesReachTheCoreWithTheCurrentUrl() throws Exception {
        web().performSuccessfulPageLoadClientCallbacks(); // Robolectric's WebView then reports page loads
        // The loaded URL becomes the current URL that later IPC messages report.
        webView.postLoadUrl("https://ypn.localhost/servers");
        idle();
        // The object registered under IPC_NAME is what the page calls when it posts a message.
        Ipc ipc = (Ipc) web().getJavascriptInterface(TauriActivity.IPC_NAME);
        int before = stats().getInt("ipc_count");

        // A null message is ignored and does not change the core's ipc_count.
        ipc.postMessage(null);
        assertEquals(before, stats().getInt("ipc_count"));

        ipc.postMessage("{\"cmd\":\"status\"}");
        // A message raises the count by one and reaches the core unchanged, together with the URL
        // of the page loaded at that time.
        assertEquals(before + 1, stats().getInt("ipc_count"));
        assertEquals("{\"cmd\":\"status\"}", stats().getString("ipc_message"));
        assertEquals("https://ypn.localhost/servers", stats().getString("ipc_url"));
    }

    @Test
    public void postedTasksLoadUrlsAndEvaluateScripts() {
        // Both tasks are only queued; idle runs them, in order.
        webView.postLoadUrl("https://ypn.localhost/settings");
        webView.postEvalScript("window.refresh()");
        idle();

        assertEquals("https://ypn.localhost/settings", web().getLastLoadedUrl());
        assertEquals("window.refresh()", web().getLastEvaluatedJavascript());
    }

    /** The page's side of a dialog: how it was answered ("cancel", "confirm", "confirm:text"). */
    private static final class PageDialog implements JsResult.ResultReceiver {
        /**
         * Set by onJsResultComplete; stays null until the app confirms or cancels through the
         * completion path.
         */
        private String confirmed;
        final JsResult result;

        PageDialog(boolean prompt) {
            // Prompts get a JsPromptResult so that the typed text can be read back.
            result = prompt ? new JsPromptResult(this) : new JsResult(this);
        }

        @Override
        public void onJsResultComplete(JsResult result) {
            // A false result gives "cancel", a prompt gives "confirm:" plus its text, anything
            // else gives "confirm"; a prompt answered with "work" yields "confirm:work".
            confirmed = !result.getResult() ? "cancel" : result instanceof JsPromptResult
                    ? "confirm:" + ((JsPromptResult) result).getStringResult() : "confirm";
        }

        String answer() {
            // Robolectric's JsResult records a cancel instead of reporting it.
            return shadowOf(result).wasCancelled() ? "cancel" : confirmed;
        }
    }

    private static AlertDialog shownDialog() {
        // idle first, so that the dialog the chrome client posts is shown before it is looked up.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        shownDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void jsDialogsAreAnsweredByTheirButtonsAndByCancel() {
        PageDialog alert = new PageDialog(false);
        // onJsAlert returns true, meaning the app shows the dialog itself instead of the WebView's
        // default.
        assertTrue(chrome().onJsAlert(webView, "", "Saved", alert.result));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("confirm", alert.answer());

        PageDialog confirmCancel = new PageDialog(false);
        chrome().onJsConfirm(webView, "", "Delete?", confirmCancel.result);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel", confirmCancel.answer());

        PageDialog confirmOk = new PageDialog(false);
        chrome().onJsConfirm(webView, "", "Delete?", confirmOk.result);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("confirm", confirmOk.answer());

        PageDialog confirmBack = new PageDialog(false);
        chrome().onJsConfirm(webView, "", "Delete?", confirmBack.result);
        // Cancelling the dialog, as back does, must also answer the page with cancel.
        shownDialog().cancel();
        idle();
        assertEquals("cancel", confirmBack.answer());

        PageDialog prompt = new PageDialog(true);
        chrome().onJsPrompt(webView, "", "Name?", "home", (JsPromptResult) prompt.result);
        ((EditText) shadowOf(shownDialog()).getView()).setText("work");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("confirm:work", prompt.answer());

        PageDialog promptCancel = new PageDialog(true);
        chrome().onJsPrompt(webView, "", "Name?", "home", (JsPromptResult) promptCancel.result);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels a prompt, so no text is returned.
        assertEquals("cancel", promptCancel.answer());
    }

    /** A page's request for devices; remembers what it was granted. */
    private static final class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        /**
         * The request comes from the app's own start page.
         */
        @Override public Uri getOrigin() { return Uri.parse(TauriActivity.START_URL); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private void answerPermissions(int... results) {
        // Replies to the activity's last Android permission request; each result is matched by
        // position to the requested permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    @Test
    public void permissionRequestsGrantWhatAndroidGrants() {
        PageRequest cameraAndMic = new PageRequest(
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(cameraAndMic);
        // Video capture maps to CAMERA and audio capture to RECORD_AUDIO, in the order the page
        // asked.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // Camera granted and microphone denied: only the video resource is passed to grant.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, cameraAndMic.granted);

        PageRequest mic = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(mic);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // When nothing is granted, the request is denied and grant is never called.
        assertTrue(mic.denied);
        assertNull(mic.granted);
    }

    /** A page's file input; the chooser it asks for is the intent it was given. */
    private static final class PageFileInput extends WebChromeClient.FileChooserParams {
        /**
         * The same intent object is returned from createIntent, so receiveResult can match the
         * activity the app started.
         */
        final Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return chooser; }
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        List<Uri[]> received = new ArrayList<>();
        PageFileInput input = new PageFileInput();
        Uri file = Uri.parse("content://docs/config.json");
        // received::add records each value passed to the page's callback, null included.
        chrome().onShowFileChooser(webView, received::add, input);
        // A picked file comes back to the page as a one-element URI array.
        shadowOf(activity).receiveResult(input.chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, received.get(0));

        chrome().onShowFileChooser(webView, received::add, input);
        shadowOf(activity).receiveResult(input.chooser, Activity.RESULT_CANCELED, null);
        // A cancelled pick still calls the callback, with null, so the page's file input is
        // released.
        assertNull(received.get(1));
    }
}
