/*
 * Drives a Quick Settings tile that shows and toggles the tunnel. When the tile becomes visible,
 * onStartListening reads ypnIsRunning and paints it active or inactive with a matching subtitle. A
 * tap stops the service when running; otherwise it starts it with the last_config string from the
 * ypn_vpn preferences, or opens the app's launch activity when nothing was saved. Every
 * ypnIsRunning call catches UnsatisfiedLinkError and then counts the tunnel as stopped.
 */
package ru.valbenex.ypn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

public final class YpnTileService extends TileService {

    public static final String TAG = "YpnTileService";
    public static final Companion Companion = new Companion();

    private final void updateTile() {
        Tile tile = getQsTile();
        // getQsTile may return null, in which case nothing is drawn.
        if (tile == null) return;

        boolean running = false;
        try {
            running = YpnBridge.INSTANCE.ypnIsRunning();
        } catch (UnsatisfiedLinkError ignored) {}

        tile.setState(running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("YPN");
        tile.setSubtitle(running ? "Connected" : "Disconnected");
        tile.updateTile();
    }

    @Override // android.service.quicksettings.TileService
    public void onClick() {
        super.onClick();

        boolean running = false;
        try {
            running = YpnBridge.INSTANCE.ypnIsRunning();
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Native library not loaded", e);
        }

        Log.i(TAG, "Tile clicked, currently running: " + running);

        if (running) {
            // Stop VPN
            YpnVpnService.Companion.stop(getApplicationContext());
        } else {
            // Start VPN with last used config, or open the app if there is none yet
            String savedConfig = getSharedPreferences("ypn_vpn", Context.MODE_PRIVATE).getString("last_config", null);
            // A null means the last_config key was never written to the ypn_vpn preferences.
            if (savedConfig != null) {
                YpnVpnService.Companion.start(getApplicationContext(), savedConfig);
            } else {
                Log.w(TAG, "No saved config, launching app");
                Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launch != null) {
                    // From API 34 startActivityAndCollapse needs a PendingIntent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // FLAG_IMMUTABLE is required for PendingIntents on recent Android, and
                        // request code 0 with FLAG_UPDATE_CURRENT reuses any matching
                        // PendingIntent while refreshing its extras.
                        startActivityAndCollapse(PendingIntent.getActivity(this, 0, launch,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    } else {
                        startActivityAndCollapse(launch);
                    }
                }
                // No tunnel was started, so the tile keeps its state.
                return;
            }
        }

        Tile tile = getQsTile();
        if (tile != null) {
            // The new state is the inverse of the one read before the tap, set without a second
            // ypnIsRunning call; onStartListening redraws from a fresh read the next time the tile
            // is shown. Example: running was false, so the tile turns active and reads Connected.
            tile.setState(running ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
            tile.setSubtitle(running ? "Disconnected" : "Connected");
            tile.updateTile();
        }
    }

    @Override // android.service.quicksettings.TileService
    public void onStartListening() {
        super.onStartListening();
        updateTile();
    }

    public static final class Companion {
        private Companion() {}
    }
}
