/*
 * Covers the ways the VPN is started or stopped outside the web UI: the UI's consent flow,
 * launcher shortcuts and ypn links handled by MainActivity, the boot receiver, the quick settings
 * tile and the home screen widget. It also covers static MainActivity helpers that the core calls.
 * Starts are observed as service intents recorded by Robolectric and checked by their action and
 * config_json extra. Consent is driven through ShadowVpnService.setPrepareResult, where null means
 * consent was already given and an intent means the consent screen must be shown.
 */
package ru.valbenex.ypn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valbenex.ypn.TestSupport.app;
import static ru.valbenex.ypn.TestSupport.idle;
import static ru.valbenex.ypn.TestSupport.prefs;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

/** Jobs 3, 4, 10, 11, 12 and 14: how users and the system reach the VPN. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    /**
     * The consent screen intent; answerConsent compares only its action.
     */
    private static final Intent CONSENT = new Intent("android.net.vpn.PREPARE");

    @Before
    public void freshProcess() throws Exception {
        TestSupport.resetProcess();
        // With a null prepare result, consent counts as given unless a test sets CONSENT.
        ShadowVpnService.setPrepareResult(null);
    }

    private static Intent startedService() {
        // Each call removes the next recorded service start, so null means nothing more was
        // started since the last read.
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * Consumes exactly one recorded start; a disconnect is checked with a null config because it
     * carries no config_json extra.
     */
    private static void assertStarted(String action, String config) {
        Intent started = startedService();
        assertEquals(action, started.getAction());
        assertEquals(config, started.getStringExtra("config_json"));
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup runs the activity through create, start and resume, so any intent it was launched
        // with has been handled when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static void answerConsent(Activity activity, int resultCode) {
        // Checks that the activity asked for the consent screen, then hands back the user's answer
        // as that request's result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CONSENT.getAction(), asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, resultCode, null);
    }

    @Test
    public void connectFromTheUiAsksConsentAndStartsOnlyOnGrant() {
        MainActivity activity = launch(null).get();
        // Consent is already given here, so the config goes straight into the service's
        // config_json extra.
        activity.requestVpnAndStart("{\"a\":1}");
        idle();
        assertStarted(YpnVpnService.ACTION_CONNECT, "{\"a\":1}");

        ShadowVpnService.setPrepareResult(CONSENT);
        activity.requestVpnAndStart("{\"b\":2}");
        idle();
        // A refused consent starts nothing, and the pending config {"b":2} is not kept for later.
        answerConsent(activity, Activity.RESULT_CANCELED);
        assertNull(startedService());

        activity.requestVpnAndStart("{\"c\":3}");
        idle();
        // After a grant, only this latest request's config is started, and the UI path leaves the
        // task in front.
        answerConsent(activity, Activity.RESULT_OK);
        assertStarted(YpnVpnService.ACTION_CONNECT, "{\"c\":3}");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void launcherShortcutsAreDeclaredForBothQuickActions() throws Exception {
        List<String> declared = new ArrayList<>();
        // Walks shortcuts.xml and collects, in document order, each shortcut's short label and
        // each intent's action and target class.
        XmlResourceParser xml = app().getResources().getXml(AppResources.xml.shortcuts);
        for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlResourceParser.START_TAG) continue;
            String ns = "http://schemas.android.com/apk/res/android";
            if (xml.getName().equals("shortcut")) {
                // The label attribute is a string resource reference, so it is resolved to text; 0
                // is the fallback id when the attribute is absent.
                declared.add(app().getString(xml.getAttributeResourceValue(ns, "shortcutShortLabel", 0)));
            } else if (xml.getName().equals("intent")) {
                declared.add(xml.getAttributeValue(ns, "action") + " " + xml.getAttributeValue(ns, "targetClass"));
            }
        }
        // Expected order: the Connect shortcut, then its intent, then Disconnect and its intent,
        // both intents aimed at MainActivity.
        assertEquals(List.of("Connect", MainActivity.ACTION_SHORTCUT_CONNECT + " " + MainActivity.class.getName(),
                "Disconnect", MainActivity.ACTION_SHORTCUT_DISCONNECT + " " + MainActivity.class.getName()),
                declared);
    }

    @Test
    public void quickConnectStartsWithTheLastConfigThenMinimizes() {
        // With no saved last_config, the connect shortcut starts nothing and leaves the activity
        // in front.
        MainActivity noConfig = launch(new Intent(MainActivity.ACTION_SHORTCUT_CONNECT)).get();
        assertNull(startedService());
        assertFalse(shadowOf(noConfig).isTaskMovedToBack());

        prefs().edit().putString("last_config", "{\"saved\":1}").commit();
        // With a saved config and consent already given, the shortcut starts the service with that
        // config and sends the task to the back.
        MainActivity granted = launch(new Intent(MainActivity.ACTION_SHORTCUT_CONNECT)).get();
        assertStarted(YpnVpnService.ACTION_CONNECT, "{\"saved\":1}");
        assertTrue(shadowOf(granted).isTaskMovedToBack());

        ShadowVpnService.setPrepareResult(CONSENT);
        MainActivity asking = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ypn://connect"))).get();
        assertFalse(shadowOf(asking).isTaskMovedToBack());
        answerConsent(asking, Activity.RESULT_OK);
        assertStarted(YpnVpnService.ACTION_CONNECT, "{\"saved\":1}");
        assertTrue(shadowOf(asking).isTaskMovedToBack());

        // Starting the core directly makes the VPN count as running. A connect shortcut delivered
        // through onNewIntent then starts no service, but it still minimizes the app.
        YpnBridge.INSTANCE.ypnStart("{}", 5, 1500);
        ActivityController<MainActivity> running = launch(null);
        running.newIntent(new Intent(MainActivity.ACTION_SHORTCUT_CONNECT));
        assertNull(startedService());
        assertTrue(shadowOf(running.get()).isTaskMovedToBack());
    }

    @Test
    public void quickDisconnectStopsAndMinimizesAlsoWhileRunning() {
        ActivityController<MainActivity> running = launch(null);
        // The triple-slash link form carries the action in the path; disconnect is sent even while
        // the VPN runs, with no config extra.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ypn:///disconnect")));
        assertStarted(YpnVpnService.ACTION_DISCONNECT, null);
        assertTrue(shadowOf(running.get()).isTaskMovedToBack());
    }

    @Test
    public void quickActionLinkForms() {
        // quickActionFromUri is a companion member, so Java reaches it through the Companion
        // object.
        MainActivity.Companion links = MainActivity.Companion;
        // The action may be the host or the first path segment; scheme and action match
        // case-insensitively, and a trailing slash is allowed.
        assertEquals("connect", links.quickActionFromUri(Uri.parse("ypn://connect")));
        assertEquals("disconnect", links.quickActionFromUri(Uri.parse("YPN://Disconnect")));
        assertEquals("connect", links.quickActionFromUri(Uri.parse("ypn:///connect/")));
        // Another scheme, an unknown action, the opaque form ypn:connect with no host or path, and
        // a null URI all give null.
        assertNull(links.quickActionFromUri(Uri.parse("https://connect")));
        assertNull(links.quickActionFromUri(Uri.parse("ypn://reconnect")));
        assertNull(links.quickActionFromUri(Uri.parse("ypn:connect")));
        assertNull(links.quickActionFromUri(null));
    }

    @Test
    public void bootStartsTheVpnOnlyWhenAutoConnectAndAConfigAreStored() {
        // Without auto_connect_on_boot, a boot broadcast starts nothing.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(startedService());

        prefs().edit().putBoolean("auto_connect_on_boot", true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Auto connect alone is not enough; a saved last_config is also required.
        assertNull(startedService());

        prefs().edit().putString("last_config", "{\"boot\":1}").commit();
        // The receiver is called directly, and a package-replaced broadcast starts nothing even
        // with both prefs stored.
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(startedService());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With both prefs present, boot starts the service with the saved config.
        assertStarted(YpnVpnService.ACTION_CONNECT, "{\"boot\":1}");

        prefs().edit().putBoolean("auto_connect_on_boot", false).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Turning auto connect off again stops the boot start, although last_config is still
        // stored.
        assertNull(startedService());
    }

    @Test
    public void tileShowsTheStateAndToggles() {
        YpnTileService service = Robolectric.buildService(YpnTileService.class).create().get();
        Tile tile = service.getQsTile();
        service.onStartListening();
        // With the core stopped, the tile is inactive and its subtitle reads Disconnected.
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("Disconnected", tile.getSubtitle());

        // Without a saved config, a click opens the app's launch activity instead of starting the
        // VPN.
        service.onClick();
        assertEquals(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).getComponent(),
                shadowOf(app()).getNextStartedActivity().getComponent());

        prefs().edit().putString("last_config", "{\"tile\":1}").commit();
        service.onClick();
        // With a config saved, a click sends a connect, and the subtitle reads Connected before
        // the core itself runs.
        assertStarted(YpnVpnService.ACTION_CONNECT, "{\"tile\":1}");
        assertEquals("Connected", tile.getSubtitle());

        // With the core running, onStartListening makes the tile active; a click then sends a
        // disconnect and sets the tile inactive at once.
        YpnBridge.INSTANCE.ypnStart("{}", 5, 1500);
        service.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        service.onClick();
        assertStarted(YpnVpnService.ACTION_DISCONNECT, null);
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
    }

    private static String widgetStatus(ShadowAppWidgetManager widgets, int id) {
        // Reads the status text from the widget view that Robolectric inflated for that id.
        return ((TextView) widgets.getViewFor(id).findViewById(AppResources.id.widget_status)).getText().toString();
    }

    @Test
    public void widgetShowsTheStatusOnEveryWidgetAndToggles() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Two instances of the widget, so the test can check that one update reaches both.
        int[] ids = widgets.createWidgets(YpnWidget.class, AppResources.layout.widget_vpn, 2);
        YpnBridge.INSTANCE.ypnStart("{}", 5, 1500);
        // The update runs after the core starts; idle then runs what the update queued on the main
        // thread.
        YpnWidget.Companion.notifyUpdate(app());
        idle();
        assertEquals("Connected", widgetStatus(widgets, ids[0]));
        assertEquals("Connected", widgetStatus(widgets, ids[1]));

        // Clicking the second widget while the core runs sends a disconnect.
        widgets.getViewFor(ids[1]).findViewById(AppResources.id.widget_root).performClick();
        idle();
        assertStarted(YpnVpnService.ACTION_DISCONNECT, null);

        YpnBridge.INSTANCE.ypnStop();
        prefs().edit().putString("last_config", "{\"widget\":1}").commit();
        // The core is stopped and a config is saved, so clicking the first widget sends a connect
        // with that config.
        widgets.getViewFor(ids[0]).findViewById(AppResources.id.widget_root).performClick();
        idle();
        assertStarted(YpnVpnService.ACTION_CONNECT, "{\"widget\":1}");
        // Unlike the tile's subtitle above, the other widget is expected to read Disconnected
        // after this click.
        assertEquals("Disconnected", widgetStatus(widgets, ids[1]));
    }

    @Test
    public void activityHelpersForTheCore() {
        // With no activity instance, each static helper returns false: there is no task to move,
        // the auto blocker package is absent, and no settings screen is opened.
        assertFalse(MainActivity.moveTaskToBackground());
        assertFalse(MainActivity.isSamsungAutoBlockerAvailable());
        assertFalse(MainActivity.openSamsungAutoBlockerSettings());

        MainActivity activity = launch(null).get();
        // Once an activity exists, moving the task to the back works through it.
        assertTrue(MainActivity.moveTaskToBackground());
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // checkActivities(true) makes starting an unresolvable activity fail, so each settings
        // screen used below must be registered first.
        shadowOf(app()).checkActivities(true);
        ComponentName security = new ComponentName("com.android.settings", "SecuritySettings");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(security);
        IntentFilter securitySettings = new IntentFilter(Settings.ACTION_SECURITY_SETTINGS);
        securitySettings.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(security, securitySettings);
        // Without the auto blocker package, opening its settings falls back to the security
        // settings screen.
        assertTrue(MainActivity.openSamsungAutoBlockerSettings());
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        PackageInfo rampart = new PackageInfo();
        rampart.packageName = SamsungAutoBlockerHelper.PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(rampart);
        // Once the package is installed, it counts as available, and its own settings activity is
        // opened instead of the fallback.
        assertTrue(MainActivity.isSamsungAutoBlockerAvailable());
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(SamsungAutoBlockerHelper.PACKAGE,
                "com.samsung.android.rampart.ui.MainSettingActivity"));
        assertTrue(MainActivity.openSamsungAutoBlockerSettings());
        assertEquals(SamsungAutoBlockerHelper.PACKAGE, shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
    }
}
