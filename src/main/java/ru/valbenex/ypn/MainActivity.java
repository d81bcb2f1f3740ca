package ru.valbenex.ypn;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Main Activity for YPN tray app — extends TauriActivity. */
public final class MainActivity extends TauriActivity {
    public static final String TAG = "MainActivity";

    /**
     * Singleton reference to the current MainActivity instance.
     * Set in onCreate/onResume, cleared in onDestroy.
     * Use with caution — may be null once the activity is destroyed.
     */
    private static MainActivity instance;

    /** True when the host device presents a TV/leanback UI (D-pad interaction). */
    private static volatile boolean tvDevice = false;

    public static final Companion Companion = new Companion();

    /** Returns the current MainActivity instance, or null if there is none. */
    public static @Nullable MainActivity getInstance() {
        return instance;
    }

    /**
     * Static entry points that delegate to Companion.
     */
    public static boolean isSamsungAutoBlockerAvailable() {
        return Companion.isSamsungAutoBlockerAvailable();
    }

    public static boolean isTvDevice() {
        return Companion.isTvDevice();
    }

    public static boolean moveTaskToBackground() {
        return Companion.moveTaskToBackground();
    }

    public static boolean openSamsungAutoBlockerSettings() {
        return Companion.openSamsungAutoBlockerSettings();
    }

    /** Shortcut intent actions. */
    public static final String ACTION_SHORTCUT_CONNECT = "ru.valbenex.ypn.SHORTCUT_CONNECT";
    public static final String ACTION_SHORTCUT_DISCONNECT = "ru.valbenex.ypn.SHORTCUT_DISCONNECT";

    /** Launcher for VPN permission Intent. */
    private final ActivityResultLauncher<Intent> vpnPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            // Capture the deferred service start together with the
            // "minimize the task" flag. Quick connect sets
            // pendingMinimizeAfterGrant = true; requestVpnAndStart keeps it
            // false so the window stays open for the user.
            String config = pendingConfigJson;
            // Take both pending values and clear them before acting, so a later callback cannot
            // reuse a stale config or minimize flag.
            boolean doMinimize = pendingMinimizeAfterGrant;
            pendingConfigJson = null;
            pendingMinimizeAfterGrant = false;

            if (result.getResultCode() == Activity.RESULT_OK) {
                Log.i(TAG, "VPN permission granted");
                if (config != null) {
                    // config is null when no request left one pending; then nothing is started.
                    YpnVpnService.Companion.start(this, config);
                }
                // The service has been started above, so the window can be hidden now.
                if (doMinimize) {
                    moveTaskToBack(true);
                }
            } else {
                // On denial the config has already been dropped and the window stays up.
                Log.w(TAG, "VPN permission denied by user");
            }
        }
    );

    /** Config to pass to VpnService after permission is granted. */
    private static String pendingConfigJson = null;
    /** True when the quick-connect flow waits on the system
     *  permission dialog. Cleared after the callback fires. */
    private static boolean pendingMinimizeAfterGrant = false;

  /**
   * The TV flag is set before super.onCreate, so it already holds when anything called from there
   * reads it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
        // Detect TV/leanback once at startup: television UI mode, the leanback
        // feature, or the absence of a touchscreen each mark a TV device.
        UiModeManager uiModeManager = getSystemService(UiModeManager.class);
        boolean isTv = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        android.content.pm.PackageManager pm = getPackageManager();
        // Either signal alone marks a TV. These checks only ever set the flag, never clear it.
        if (pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)) isTv = true;
        if (!pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)) isTv = true;
        tvDevice = isTv;

    super.onCreate(savedInstanceState);
    // Set after super.onCreate, so getInstance() stays null until the base setup has run.
    instance = this;
    // Quick action from the long-press menu / pinned icon.
    handleQuickActionIntent(getIntent());
  }

  @Override
  public void onDestroy() {
    // After this, the Companion helpers return false or null until another activity is created.
    instance = null;
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Makes getIntent() return the newest intent, not the one that first launched the activity.
    setIntent(intent);
    // Process shortcut intents that arrive while the app is
    // already running.
    handleQuickActionIntent(intent);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restored on resume so getInstance() points at the activity now in front.
    instance = this;
  }

  @Override
  public void onWebViewCreate(WebView webView) {
    super.onWebViewCreate(webView);
    // Forward the back button to the web UI as a 'ypn:native-back' event.
    getOnBackPressedDispatcher().addCallback(this, new NativeBackCallback(webView));
  }

  /**
   * Handle quick action intents:
   * - intent action from the manifest shortcuts
   * - OR the URI scheme ypn://connect / ypn://disconnect.
   */
  private void handleQuickActionIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    Uri data = intent.getData();

    // Shortcut action or ypn:// URI.
    String viaAction = Companion.quickActionFromUri(data);
    if (ACTION_SHORTCUT_CONNECT.equals(action) || "connect".equals(viaAction)) {
      Log.i(TAG, "Quick action: connect");
      quickConnectAndBackground();
      return;
    }
    if (ACTION_SHORTCUT_DISCONNECT.equals(action) || "disconnect".equals(viaAction)) {
      Log.i(TAG, "Quick action: disconnect");
      // Disconnect stops the service and hides the window, whether or not a VPN was running.
      YpnVpnService.Companion.stop(this);
      moveTaskToBack(true);
      return;
    }
  }

  /**
   * Quick-connect from the launcher. Read the last persisted
   * config (SharedPreferences `ypn_vpn/last_config`), ask VpnService for
   * user consent via prepare() and start the service.
   *
   * The activity is hidden via moveTaskToBack(true) only AFTER the service
   * has been started (synchronously should consent already be granted) or
   * the permission dialog has been answered (then the hide runs in the
   * launcher callback).
   */
  private void quickConnectAndBackground() {
    // Already running: just minimize.
    boolean running = false;
    // If the native library is missing, this counts as not running and the flow goes on to start
    // the service.
    try { running = YpnBridge.INSTANCE.ypnIsRunning(); } catch (UnsatisfiedLinkError ignored) {}
    if (running) {
      Log.i(TAG, "Quick connect: already running — minimize");
      moveTaskToBack(true);
      return;
    }

    SharedPreferences prefs = getSharedPreferences("ypn_vpn", Context.MODE_PRIVATE);
    String config = prefs.getString("last_config", null);
    // An empty string is treated the same as a missing config.
    if (config == null || config.length() == 0) {
      Log.w(TAG, "Quick connect: no last_config — leave UI up so user can connect once");
      // Leave the window open so the user understands what's missing.
      return;
    }
    // prepare() returns null when the user has already given consent.
    Intent prepareIntent = VpnService.prepare(this);
    if (prepareIntent != null) {
      // Permission not granted yet. Remember the config and the minimize
      // flag until the launcher callback fires; the activity is hidden there.
      Log.i(TAG, "Quick connect: requesting VPN permission");
      pendingConfigJson = config;
      // These are static. A second request made before the callback fires overwrites them.
      pendingMinimizeAfterGrant = true;
      vpnPermissionLauncher.launch(prepareIntent);
    } else {
      // Permission already granted — start the service and minimize the
      // window synchronously (no dialog intervention).
      YpnVpnService.Companion.start(this, config);
      moveTaskToBack(true);
    }
  }

  /**
   * Request VPN permission and then start the VPN service.
   * @param configJson JSON config
   */
  public final void requestVpnAndStart(String configJson) {
    // All the work runs on the UI thread, so this method can be called from any thread.
    runOnUiThread(() -> {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            Log.i(TAG, "Requesting VPN permission from user...");
            pendingConfigJson = configJson;
            // Explicitly false, so a flag left by quick connect cannot minimize this request.
            pendingMinimizeAfterGrant = false;
            vpnPermissionLauncher.launch(intent);
        } else {
            Log.i(TAG, "VPN permission already granted, starting service");
            YpnVpnService.Companion.start(this, configJson);
        }
    });
  }

    public static final class Companion {
        private Companion() {}

        public @Nullable MainActivity getInstance() {
            return MainActivity.instance;
        }

        public boolean isSamsungAutoBlockerAvailable() {
            MainActivity activity = getInstance();
            if (activity == null) {
                return false;
            }
            return SamsungAutoBlockerHelper.INSTANCE.isAvailable(activity);
        }

        public boolean isTvDevice() {
            return MainActivity.tvDevice;
        }

        /** Moves the task to the background on the UI thread, waiting up to 2 seconds for the result. */
        public boolean moveTaskToBackground() {
            Activity activity = getInstance();
            if (activity != null) {
                // The lambda cannot assign a local, so the result goes into a one-element array.
                boolean[] moved = new boolean[1];
                CountDownLatch latch = new CountDownLatch(1);
                activity.runOnUiThread(() -> {
                    try {
                        moved[0] = activity.moveTaskToBack(true);
                    } finally {
                        // Counting down in finally frees the waiting thread even if moveTaskToBack
                        // throws.
                        latch.countDown();
                    }
                });
                try {
                    // A timeout or an interrupt returns false, even if the move happens later.
                    // Called on the UI thread, runOnUiThread runs at once, so the wait does not
                    // block.
                    if (latch.await(2L, TimeUnit.SECONDS) && moved[0]) {
                        return true;
                    }
                } catch (InterruptedException ignored) {}
            }
            return false;
        }

        public boolean openSamsungAutoBlockerSettings() {
            MainActivity activity = getInstance();
            if (activity == null) {
                return false;
            }
            return SamsungAutoBlockerHelper.INSTANCE.openSettings(activity);
        }

        /**
         * Quick action check for a ypn:// URI. We support BOTH:
         * - natural deep-link form `ypn://connect` / `ypn://disconnect`;
         * - URI without host (e.g. `ypn:///connect`) — Android parses
         *   it with an empty host and the action in the path.
         * Leading and trailing '/' are trimmed from the path before
         * lower-casing. Unknown values return null so the dispatcher leaves
         * the Intent untouched.
         */
        public @Nullable String quickActionFromUri(@Nullable Uri uri) {
            if (uri == null) return null;
            String scheme = uri.getScheme();
            if (scheme == null || !scheme.equalsIgnoreCase("ypn")) return null;
            String host = uri.getHost();
            if (host == null || host.isEmpty()) {
                host = uri.getPath();
                if (host != null) {
                    int start = 0;
                    int end = host.length();
                    while (start < end && host.charAt(start) == '/') start++;
                    while (end > start && host.charAt(end - 1) == '/') end--;
                    host = host.substring(start, end);
                }
            }
            if (host != null) {
                host = host.toLowerCase(Locale.ROOT);
            }
            if ("connect".equals(host)) return "connect";
            if ("disconnect".equals(host)) return "disconnect";
            return null;
        }
    }
}
