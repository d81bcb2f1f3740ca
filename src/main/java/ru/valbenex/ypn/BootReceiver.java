/*
 * Starts the VPN service after the device finishes booting, using the last saved config. It does
 * this only when the private "ypn_vpn" preferences have auto-connect enabled and hold a stored
 * config.
 */
package ru.valbenex.ypn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/** Auto-starts the VPN when the device boots, auto-connect is enabled and a last config exists. */
public final class BootReceiver extends BroadcastReceiver {

    public static final String TAG = "YpnBootReceiver";
    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast other than boot-completed is ignored before preferences are read.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        SharedPreferences prefs =
                context.getSharedPreferences("ypn_vpn", Context.MODE_PRIVATE);
        boolean autoConnect = prefs.getBoolean("auto_connect_on_boot", false);
        // This is null when no config has ever been stored.
        String lastConfig = prefs.getString("last_config", null);

        // Both conditions are required, so enabling auto-connect without a saved config does
        // nothing.
        if (!autoConnect || lastConfig == null) {
            return;
        }

        Log.i(TAG, "Boot completed, auto-starting VPN");
        YpnVpnService.Companion.start(context, lastConfig);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
