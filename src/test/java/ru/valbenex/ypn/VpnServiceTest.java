/*
 * Runs YpnVpnService through connect, reconnect, disconnect and lifecycle callbacks. The tests
 * check the tunnel handed to the system, the core's stats, the saved prefs, the foreground
 * notification and the widget. Starts go through Companion.start or stop. deliverTo hands the
 * recorded intent to onStartCommand and then waits for the engine executor, so each assertion runs
 * after the service's queued work. Tunnel settings are read from
 * ShadowVpnServiceBuilder.lastEstablished. Each test begins with consent given, the core stopped,
 * static instances cleared and one browser package installed for split tunnelling.
 */
package ru.valbenex.ypn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valbenex.ypn.TestSupport.app;
import static ru.valbenex.ypn.TestSupport.createService;
import static ru.valbenex.ypn.TestSupport.deliverTo;
import static ru.valbenex.ypn.TestSupport.drainEngine;
import static ru.valbenex.ypn.TestSupport.notificationText;
import static ru.valbenex.ypn.TestSupport.prefs;
import static ru.valbenex.ypn.TestSupport.stats;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

/** Jobs 5-9 and 19: the VPN service as the app starts and stops it. */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private static final String BROWSER = "com.example.browser";
    /**
     * An unclosed config with a tun inbound that has an IPv6 address; each use appends the rest of
     * the object and the closing brace.
     */
    private static final String TUN_V6 =
            "{\"inbounds\":[{\"type\":\"tun\",\"inet6_address\":\"fdfe:dcba:9876::1/126\"}]";

    @Before
    public void freshProcess() throws Exception {
        ShadowVpnService.setPrepareResult(null); // VPN consent given
        TestSupport.resetProcess();
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        // Only this package is installed, so com.example.gone always counts as missing.
        shadowOf(app().getPackageManager()).installPackage(browser);
    }

    /**
     * Creates the service first and then sends the start, so deliverTo has an instance to run the
     * intent on.
     */
    private static YpnVpnService connect(String config) throws Exception {
        YpnVpnService service = createService();
        YpnVpnService.Companion.start(app(), config);
        deliverTo(service);
        return service;
    }

    private static JSONObject appliedSplitTunnel() throws Exception {
        // The applied_split_tunnel stat is itself a JSON string, so it is parsed a second time.
        return new JSONObject(stats().getString("applied_split_tunnel"));
    }

    /**
     * Registers a network with a single transport type in the shadow ConnectivityManager; the
     * caller picks the id.
     */
    private static Network network(ConnectivityManager cm, int id, int transport) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        return network;
    }

    @Test
    public void connectBuildsTheTunnelStartsTheCoreAndPushesNetworkChanges() throws Exception {
        // One installed and one missing app in allowed_apps, so both the applied and the rejected
        // lists are filled.
        String config = TUN_V6 + ",\"allowed_apps\":[\"" + BROWSER + "\",\"com.example.gone\"]}";
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int widget = widgets.createWidget(YpnWidget.class, AppResources.layout.widget_vpn);
        connect(config);

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;
        // The expected tunnel uses a fixed IPv4 address and DNS server, and routes both IPv4 and
        // IPv6 because the config has an IPv6 address.
        assertEquals(List.of("172.19.0.1/30"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(List.of("8.8.8.8"), tun.dnsServers);
        assertEquals(List.of(BROWSER), tun.allowedApps);
        assertEquals("{\"mode\":\"allowed\",\"applied\":[\"" + BROWSER + "\"],\"rejected\":[\"com.example.gone\"]}",
                stats().getString("applied_split_tunnel"));
        JSONObject core = stats();
        assertTrue(core.getBoolean("running"));
        assertEquals(config, core.getString("config"));
        assertEquals(1500, core.getInt("mtu"));
        // A descriptor of 0 or above shows that the core was given the tunnel's file descriptor.
        assertTrue(core.getInt("fd") >= 0);
        // The config and session_wanted are saved so that a later restart can reconnect.
        assertEquals(config, prefs().getString("last_config", null));
        assertTrue(prefs().getBoolean("session_wanted", false));
        assertEquals("Connected", notificationText());
        Notification.Action disconnect = shadowOf(app().getSystemService(android.app.NotificationManager.class))
                .getNotification(YpnVpnService.NOTIFICATION_ID).actions[0];
        assertEquals("Disconnect", disconnect.title.toString());
        TextView status = widgets.getViewFor(widget).findViewById(AppResources.id.widget_status);
        assertEquals("Connected", status.getText().toString());
        // The engine work runs on a daemon thread named ypn-engine, and a daemon thread does not
        // keep the JVM alive.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("ypn-engine") && t.isDaemon()));

        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        Network wifi = network(cm, 7, NetworkCapabilities.TRANSPORT_WIFI);
        Network mobile = network(cm, 8, NetworkCapabilities.TRANSPORT_CELLULAR);
        // Replays each callback; the network label follows the newest available network, so losing
        // wifi after mobile came up leaves "mobile", and losing both leaves "none".
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
            assertEquals("wifi", stats().getString("network"));
            callback.onAvailable(mobile); // handover: the new network comes up before the old one goes
            callback.onLost(wifi);
            assertEquals("mobile", stats().getString("network"));
            callback.onLost(mobile);
            assertEquals("none", stats().getString("network"));
        }
        // Exactly one network callback is registered for the connection.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void connectWhileRunningRestartsWithTheNewConfig() throws Exception {
        YpnVpnService service = connect("{\"allowed_apps\":[\"" + BROWSER + "\"]}");
        // A second start on the same service without a disconnect in between.
        YpnVpnService.Companion.start(app(), "{\"log\":{}}");
        deliverTo(service);

        assertTrue(YpnBridge.INSTANCE.ypnIsRunning());
        assertEquals("{\"log\":{}}", stats().getString("config"));
        // The new config has no allowed_apps, so the split tunnel switches to disallowed mode.
        assertEquals("disallowed", appliedSplitTunnel().getString("mode"));
        assertEquals("Connected", notificationText());
    }

    @Test
    public void disconnectTearsDownAndEndsTheSession() throws Exception {
        YpnVpnService service = connect("{}");
        YpnVpnService.Companion.stop(app());
        deliverTo(service);

        assertFalse(YpnBridge.INSTANCE.ypnIsRunning());
        // A disconnect clears applied_split_tunnel to an empty string.
        assertEquals("", stats().getString("applied_split_tunnel"));
        assertFalse(prefs().getBoolean("session_wanted", true));
        assertNull(notificationText());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Starts a service as Android does after the process died: with no intent. */
    private static YpnVpnService restart() throws Exception {
        YpnVpnService service = createService();
        // A null intent stands for Android restarting the service after the process died.
        service.onStartCommand(null, 0, 1);
        drainEngine(service);
        return service;
    }

    @Test
    public void restartReconnectsOnlyWhenWantedAndAConfigIsSaved() throws Exception {
        // session_wanted together with a saved config is enough to reconnect.
        prefs().edit().putString("last_config", "{\"a\":1}").putBoolean("session_wanted", true).commit();
        restart();
        assertEquals("{\"a\":1}", stats().getString("config"));
        assertTrue(YpnBridge.INSTANCE.ypnIsRunning());

        YpnBridge.INSTANCE.ypnStop();
        prefs().edit().putBoolean("session_wanted", false).commit();
        // With auto reconnect on, the restart reconnects even though session_wanted is false.
        YpnVpnService.Companion.setAutoReconnect(app(), true);
        restart();
        assertTrue(YpnBridge.INSTANCE.ypnIsRunning());

        YpnBridge.INSTANCE.ypnStop();
        YpnVpnService.Companion.setAutoReconnect(app(), false);
        YpnVpnService.Companion.setSessionWanted(app(), false); // the reconnect above set it
        // With neither flag set, the restart leaves the core down and the service stops itself.
        YpnVpnService down = restart();
        assertFalse(YpnBridge.INSTANCE.ypnIsRunning());
        assertTrue(shadowOf(down).isStoppedBySelf());

        // Wanted but with no saved config, nothing can start.
        prefs().edit().remove("last_config").putBoolean("session_wanted", true).commit();
        restart();
        assertFalse(YpnBridge.INSTANCE.ypnIsRunning());
    }

    @Test
    public void lifecycleEdges() throws Exception {
        YpnVpnService service = connect("{}");
        // Removing the task keeps the foreground notification at Connected.
        service.onTaskRemoved(null);
        assertEquals("Connected", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));

        // onDestroy stops the core but keeps session_wanted set, and it clears the static
        // instance.
        service.onDestroy();
        assertFalse(YpnBridge.INSTANCE.ypnIsRunning());
        assertTrue(prefs().getBoolean("session_wanted", false));
        assertNull(YpnVpnService.Companion.getInstance());

        YpnVpnService wanted = createService();
        // With the session still wanted, task removal on a new service sends a connect with the
        // saved config "{}".
        wanted.onTaskRemoved(null);
        Intent reconnect = shadowOf(app()).getNextStartedService();
        assertEquals(YpnVpnService.ACTION_CONNECT, reconnect.getAction());
        assertEquals("{}", reconnect.getStringExtra("config_json"));

        YpnVpnService revoked = connect("{}");
        // A revoke ends the session, so session_wanted becomes false and a restart will not
        // reconnect.
        revoked.onRevoke();
        drainEngine(revoked);
        assertFalse(YpnBridge.INSTANCE.ypnIsRunning());
        assertFalse(prefs().getBoolean("session_wanted", true));

        YpnVpnService refused = createService();
        // startForeground throws, so the core does not start, the notification asks the user to
        // open the app, and the service stops itself.
        shadowOf(refused).setThrowInStartForeground(new IllegalStateException("not allowed"));
        YpnVpnService.Companion.start(app(), "{}");
        deliverTo(refused);
        assertFalse(YpnBridge.INSTANCE.ypnIsRunning());
        assertEquals("Tap to open YPN and connect", notificationText());
        assertTrue(shadowOf(refused).isStoppedBySelf());
    }

    @Test
    public void connectIsRefusedWhenNoTunnelOrCoreCanRun() throws Exception {
        // When every allowed app is missing, the tunnel is refused and the reason is shown in the
        // notification.
        connect("{\"allowed_apps\":[\"com.example.gone\"]}");
        assertEquals("Selected VPN apps are not installed", notificationText());
        assertFalse(YpnBridge.INSTANCE.ypnIsRunning());

        // An empty config leaves the core stopped.
        connect("");
        assertFalse(YpnBridge.INSTANCE.ypnIsRunning());

        // When consent is missing, the notification reports it and session_wanted is cleared.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        connect("{}");
        assertEquals("VPN permission denied", notificationText());
        assertFalse(YpnBridge.INSTANCE.ypnIsRunning());
        assertFalse(prefs().getBoolean("session_wanted", true));
    }

    @Test
    public void splitTunnelAndIpv6Rules() throws Exception {
        // With both lists set, allowed mode wins, and the same package in disallowed_apps is
        // listed as rejected.
        connect("{\"allowed_apps\":[\"" + BROWSER + "\"],\"disallowed_apps\":[\"" + BROWSER + "\"]}");
        assertEquals("{\"mode\":\"allowed\",\"applied\":[\"" + BROWSER + "\"],\"rejected\":[\"" + BROWSER + "\"]}",
                stats().getString("applied_split_tunnel"));

        // Disallowed mode applies the installed package; with no IPv6 address in the config, only
        // the IPv4 route is added.
        connect("{\"disallowed_apps\":[\"" + BROWSER + "\",\"com.example.gone\"]}");
        assertEquals("{\"mode\":\"disallowed\",\"applied\":[\"" + BROWSER + "\"],\"rejected\":[\"com.example.gone\"]}",
                stats().getString("applied_split_tunnel"));
        assertEquals(List.of("0.0.0.0/0"), ShadowVpnServiceBuilder.lastEstablished.routes);

        // parseIgnoreIpv6 is private and is reached through reflection; true means the tunnel
        // skips IPv6.
        Method ignoreIpv6 = YpnVpnService.class.getDeclaredMethod("parseIgnoreIpv6", String.class);
        ignoreIpv6.setAccessible(true);
        YpnVpnService service = createService();
        assertEquals(false, ignoreIpv6.invoke(service, TUN_V6 + "}"));
        // Non-tun inbounds are skipped, so the mixed inbound before the tun one does not matter.
        assertEquals(false, ignoreIpv6.invoke(service,
                "{\"inbounds\":[{\"type\":\"mixed\"},{\"type\":\"tun\",\"inet6_address\":\"fd00::1/64\"}]}"));
        for (String skipsIpv6 : new String[] {
                "{}", "not json", "{\"inbounds\":[{\"type\":\"tun\",\"inet6_address\":\"\"}]}",
                "{\"inbounds\":[{\"type\":\"tun\",\"inet6_address\":null}]}",
                "{\"inbounds\":[{\"type\":\"tun\"},{\"type\":\"tun\",\"inet6_address\":\"fd00::1/64\"}]}"}) {
            // IPv6 is skipped when there are no inbounds, when the JSON is invalid, when the
            // address is empty or null, or when the first tun inbound has no address even though a
            // later one does.
            assertEquals(skipsIpv6, true, ignoreIpv6.invoke(service, skipsIpv6));
        }
    }
}
