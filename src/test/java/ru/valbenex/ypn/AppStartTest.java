/*
 * Checks that application start-up reports the device's launchable apps to the core. Launcher
 * entries are registered in Robolectric's package manager and YpnApplication.onCreate is called.
 * The test then polls the core's stats until the installed_apps JSON appears and checks its
 * contents. The list is expected to hold one entry per package, to leave out the app's own
 * package, and to carry an installer only where install source info exists.
 */
package ru.valbenex.ypn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.valbenex.ypn.TestSupport.app;
import static ru.valbenex.ypn.TestSupport.stats;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 1: the application's start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The activity name is built from the package, so two entries for one package differ only in
     * their label.
     */
    private static ResolveInfo launcherEntry(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void startPushesLaunchableAppsOncePerPackageWithoutItself() throws Exception {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addResolveInfoForIntent(launcher, launcherEntry("com.example.mail", "Mail"));
        // A second launcher entry for the mail package; the expected result keeps only the first
        // label, "Mail".
        pm.addResolveInfoForIntent(launcher, launcherEntry("com.example.mail", "Mail compose"));
        pm.addResolveInfoForIntent(launcher, launcherEntry("com.example.maps", "Maps"));
        pm.addResolveInfoForIntent(launcher, launcherEntry(app().getPackageName(), "YPN"));
        pm.setInstallSourceInfo("com.example.mail", "com.android.vending", "com.android.vending");

        ((YpnApplication) app()).onCreate();
        // The list is polled rather than read at once. await gives up after 100 tries of 50 ms,
        // about 5 s, without throwing, so a list that never arrives shows up as a failure in the
        // assertions below.
        TestSupport.await(() -> {
            try {
                return stats().optString("installed_apps").contains("com.example.maps");
            } catch (Exception e) {
                // A stats read that fails, for example because the JSON is not ready, counts as
                // not yet done.
                return false;
            }
        });

        JSONArray apps = new JSONArray(stats().getString("installed_apps"));
        // Four entries were registered and two remain: the duplicate mail entry and the app's own
        // entry are dropped, and the rest keep their registration order.
        assertEquals(2, apps.length());
        JSONObject mail = apps.getJSONObject(0);
        assertEquals("com.example.mail", mail.getString("package"));
        assertEquals("Mail", mail.getString("label"));
        assertEquals("com.android.vending", mail.getString("installer"));
        JSONObject maps = apps.getJSONObject(1);
        assertEquals("Maps", maps.getString("label"));
        // Maps has no install source info, so its object is expected to have no installer key at
        // all.
        assertFalse(maps.has("installer"));
    }
}
