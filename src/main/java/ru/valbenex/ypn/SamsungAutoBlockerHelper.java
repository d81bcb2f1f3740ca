/*
 * Checks whether the Auto Blocker package is installed and opens its settings screen, falling back
 * to the system Security settings when that screen cannot be started. Nothing is stored, so the
 * shared instance's methods can be called in any order.
 */
package ru.valbenex.ypn;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

/** Samsung "Auto Blocker" (Rampart) settings entry point. */
public final class SamsungAutoBlockerHelper {
    private static final String TAG = "SamsungAutoBlocker";
    public static final String PACKAGE = "com.samsung.android.rampart";
    private static final String MAIN_ACTIVITY = "com.samsung.android.rampart.ui.MainSettingActivity";
    public static final SamsungAutoBlockerHelper INSTANCE = new SamsungAutoBlockerHelper();

    private SamsungAutoBlockerHelper() {}

    public final boolean isAvailable(Context context) {
        try {
            // Flags 0 asks for no extra details; a missing package throws NameNotFoundException,
            // which becomes false.
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /** Opens the Auto Blocker screen, falling back to the system Security settings. */
    public final boolean openSettings(Context context) {
        Intent primary = new Intent();
        primary.setComponent(new ComponentName(PACKAGE, MAIN_ACTIVITY));
        // NEW_TASK lets the intent start from a non-Activity context, such as the application
        // context, without an exception.
        primary.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent fallback = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Either caught failure falls through to the fallback intent.
        try {
            context.startActivity(primary);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "MainSettingActivity missing, opening Security settings", e);
        } catch (SecurityException e) {
            Log.w(TAG, "MainSettingActivity not exportable, opening Security settings", e);
        }
        try {
            context.startActivity(fallback);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open Security settings", e);
            return false;
        }
    }
}
