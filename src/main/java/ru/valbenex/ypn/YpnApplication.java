package ru.valbenex.ypn;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YpnApplication extends Application {
    public static final String TAG = "YpnApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "YPN Application starting");

        String filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
        Log.i(TAG, "App files dir: " + filesDir);
        // The paths go into the process environment before the native library loads, so they are
        // already set when native code first runs. A failure only logs, and startup continues.
        try {
            android.system.Os.setenv("YPN_ANDROID_FILES_DIR", filesDir, true);
            android.system.Os.setenv("YPN_ANDROID_NATIVE_LIBRARY_DIR",
                    getApplicationInfo().nativeLibraryDir, true);
        } catch (Exception e) {
            Log.w(TAG, "Failed to set YPN_ANDROID_FILES_DIR env: " + e);
        }
        try {
            System.loadLibrary("app_lib");
            Log.i(TAG, "libypncore.so loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load libypncore.so", e);
        }

        // Push the list of launchable apps to the native core. Runs off the main thread
        // because it walks the full launcher activity list.
        new Thread(() -> pushInstalledApps(YpnApplication.this)).start();
    }

    /**
     * Builds a JSON array of `{"package", "label", ["installer"]}` for every launchable app
     * (excluding this one) and hands it to the native core.
     *
     * <p>The `installer` field is the app's *installing* package (e.g. `com.android.vending`
     * for Play Store). On API 30+ it's read via {@link PackageManager#getInstallSourceInfo};
     * on older APIs the deprecated {@link PackageManager#getInstallerPackageName} is used.
     */
    private static void pushInstalledApps(YpnApplication app) {
        // Throwable is caught because this runs on a bare thread. An uncaught error there, such as
        // a link error from the bridge call, would end the process.
        try {
            PackageManager pm = app.getApplicationContext().getPackageManager();
            // One app may expose several launcher activities, so the same package can resolve more
            // than once.
            Intent launcher = new Intent(Intent.ACTION_MAIN, null);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolved = pm.queryIntentActivities(launcher, 0);

            HashSet<String> seen = new HashSet<>();
            JSONArray arr = new JSONArray();
            for (ResolveInfo ri : resolved) {
                ActivityInfo ai = ri.activityInfo;
                if (ai == null) continue;
                String pkg = ai.packageName;
                if (pkg == null || pkg.equals(app.getPackageName())) continue;
                // The first resolved activity wins. An app with two launcher entries yields one
                // object, labelled after the first.
                if (!seen.add(pkg)) continue;
                CharSequence cs = ri.loadLabel(pm);
                String label = cs != null ? cs.toString() : pkg;
                JSONObject o = new JSONObject().put("package", pkg).put("label", label);
                String installer = installerOf(pm, pkg);
                // The key is left out, not set to null, when the installer is unknown.
                if (installer != null) {
                    o.put("installer", installer);
                }
                arr.put(o);
            }
            // With no other launchable apps, "[]" is still pushed.
            YpnBridge.INSTANCE.ypnSetInstalledApps(arr.toString());
            Log.i(TAG, "Installed apps pushed to Rust: " + arr.length());
        } catch (Throwable e) {
            Log.w(TAG, "Failed to enumerate installed apps", e);
        }
    }

    /**
     * The package that installed {@code pkg} (e.g. {@code com.android.vending}), or {@code null}
     * if unknown or the lookup fails.
     */
    private static String installerOf(PackageManager pm, String pkg) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            }
            @SuppressWarnings("deprecation")
            String legacy = pm.getInstallerPackageName(pkg);
            return legacy;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
