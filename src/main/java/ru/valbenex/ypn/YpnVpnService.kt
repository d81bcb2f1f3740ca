package ru.valbenex.ypn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

class YpnVpnService : VpnService() {

    companion object {
        const val TAG = "YpnVpnService"
        const val NOTIFICATION_CHANNEL_ID = "ypn_vpn_channel"
        const val NOTIFICATION_ID = 1
        const val ACTION_CONNECT = "ru.valbenex.ypn.CONNECT"

        const val ACTION_DISCONNECT = "ru.valbenex.ypn.DISCONNECT"

        const val SESSION_LABEL = "VPN"

        /**
         * Set in onCreate and cleared in onDestroy, so it is non-null only while a service
         * instance is alive.
         */
        var instance: YpnVpnService? = null

        fun start(context: Context, configJson: String) {
            // A non-null result means user consent is still needed. Here it is only logged and the
            // start goes ahead.
            val prepareIntent = VpnService.prepare(context)
            if (prepareIntent != null) {
                Log.w(TAG, "VPN permission not yet granted — establish() may fail")
            }

            val intent = Intent(context, YpnVpnService::class.java).apply {
                action = ACTION_CONNECT
                putExtra("config_json", configJson)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, YpnVpnService::class.java).apply {
                action = ACTION_DISCONNECT
            }
            context.startService(intent)
        }

        const val PREFS_NAME = "ypn_vpn"
        const val KEY_AUTO_RECONNECT = "auto_reconnect"
        const val KEY_SESSION_WANTED = "session_wanted"

        fun setAutoReconnect(context: Context, enabled: Boolean) {
            val prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_AUTO_RECONNECT, enabled).apply()
            Log.i(TAG, "auto-reconnect preference persisted: $enabled")
        }

        /**
         * Persisted "the user wants VPN up" flag.
         * Set true when [connect] brings the tunnel up, and false when the
         * tunnel is torn down with an ended session. It lets
         * [onStartCommand] decide whether to reconnect after a service
         * restart, independently of the user-toggleable
         * [KEY_AUTO_RECONNECT] preference.
         */
        fun setSessionWanted(context: Context, wanted: Boolean) {
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit().putBoolean(KEY_SESSION_WANTED, wanted).apply()
            Log.i(TAG, "session_wanted=$wanted")
        }

        fun isSessionWanted(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(KEY_SESSION_WANTED, false)

        // Engine operations, deferred through VpnServiceStringSupplier / VpnServiceSupplier.
        @JvmStatic
        fun startWithConfig(service: YpnVpnService, config: String): Any = service.connect(config)

        @JvmStatic
        fun restartWithConfig(service: YpnVpnService, config: String): Any = service.connect(config)

        @JvmStatic
        fun stopVpn(service: YpnVpnService): Any = service.disconnect()

        @JvmStatic
        fun releaseResources(service: YpnVpnService): Any = service.teardownTunnel(false)

        // Kotlin reads YpnWidget.Companion as the nested class, so the Java static field is read here.
        @JvmStatic
        fun notifyStateChanged(service: YpnVpnService): Any =
            (YpnWidget::class.java.getField("Companion").get(null) as YpnWidget.Companion).notifyUpdate(service)

        /** The engine executor's thread, through VpnThreadFactory. */
        @JvmStatic
        fun createThread(runnable: Runnable): Thread = Thread(runnable, "ypn-engine").apply { isDaemon = true }
    }

    private var tunFd: ParcelFileDescriptor? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Set while a live engine restart is in progress in [connect];
     * cleared after every engine operation.
     */
    private val reconnectInProgress = AtomicBoolean(false)

    /**
     * Every blocking engine operation (connect/disconnect/teardown)
     * submitted from the service lifecycle runs through this
     * single-thread executor, so engine transitions never overlap and
     * [onStartCommand] returns without waiting for them.
     */
    private val engineExecutor: ExecutorService = Executors.newSingleThreadExecutor(VpnThreadFactory())

    override fun onCreate() {
        super.onCreate()
        instance = this
        createNotificationChannel()
        Log.i(TAG, "VPN service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promote to the foreground first, then push the blocking engine
        // work onto the serial engine executor.
        val t0 = android.os.SystemClock.elapsedRealtime()
        when (intent?.action) {
            ACTION_CONNECT -> {
                // A missing extra gives "{}". That config has no split-tunnel lists and skips
                // IPv6; whether the core accepts it is decided by ypnStart.
                val configJson = intent.getStringExtra("config_json") ?: "{}"
                // If the platform refuses the foreground start, no engine
                // work is dispatched and the service stops itself.
                if (startForegroundSafely(buildNotification("Connecting..."))) {
                    submitEngine("connect", VpnServiceStringSupplier(this, configJson, 0))
                    submitEngine("state-changed", VpnServiceSupplier(this, 2))
                } else {
                    degradeAfterForegroundRefused()
                }
            }
            ACTION_DISCONNECT -> {
                submitEngine("disconnect", VpnServiceSupplier(this, 0))
                submitEngine("state-changed", VpnServiceSupplier(this, 2))
            }
            else -> {
                // Null intent or unknown action — service restarted by
                // START_STICKY. Reconnect with the last config when the
                // session is wanted, auto-reconnect is on, or the system
                // Always-on VPN is set.
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                val lastConfig = prefs.getString("last_config", null)
                // isAlwaysOn exists only from API 29 (Q), and the short-circuit keeps it from
                // being called on older releases. Any failure counts as not always-on.
                val systemAlwaysOn = try {
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && isAlwaysOn
                } catch (e: Exception) {
                    Log.w(TAG, "isAlwaysOn check failed, falling back to user pref: $e")
                    false
                }
                val userAutoReconnect = prefs.getBoolean(KEY_AUTO_RECONNECT, false)
                val sessionWanted = prefs.getBoolean(KEY_SESSION_WANTED, false)
                val shouldReconnect = sessionWanted || userAutoReconnect || systemAlwaysOn
                // All three triggers still require a saved config. Without last_config the service
                // stays down even with always-on set.
                if (lastConfig != null && shouldReconnect) {
                    Log.i(
                        TAG,
                        "Service restarted — reconnecting (sessionWanted=$sessionWanted, " +
                            "autoReconnect=$userAutoReconnect, systemAlwaysOn=$systemAlwaysOn)",
                    )
                    if (startForegroundSafely(buildNotification("Connecting..."))) {
                        submitEngine("connect-sticky", VpnServiceStringSupplier(this, lastConfig, 1))
                        submitEngine("state-changed", VpnServiceSupplier(this, 2))
                    } else {
                        degradeAfterForegroundRefused() // never connect without a foreground service
                    }
                } else {
                    Log.i(
                        TAG,
                        "Service restarted with no wanted session " +
                            "(autoReconnect=$userAutoReconnect, systemAlwaysOn=$systemAlwaysOn) — staying down",
                    )
                    // Keep this instance inert: show a minimal state and do
                    // NOT start ypncore / claim the TUN.
                    startForegroundSafely(buildNotification("Disconnected"))
                    // The service may have been started with startForegroundService, which obliges
                    // it to call startForeground promptly. The notification is shown and then
                    // removed, which meets that obligation without leaving a visible notification.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    } else {
                        @Suppress("DEPRECATION")
                        stopForeground(true)
                    }
                    stopSelf()
                }
            }
        }
        // START_STICKY so the OS restarts the service (with null intent)
        // after process death.
        val dtMs = android.os.SystemClock.elapsedRealtime() - t0
        Log.i(TAG, "onStartCommand(${intent?.action}) returned in ${dtMs} ms (engine work offloaded)")
        // Returned on every path, including the ones that called stopSelf.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val sessionWanted = prefs.getBoolean(KEY_SESSION_WANTED, false)
        val lastConfig = prefs.getString("last_config", null)
        if (sessionWanted && lastConfig != null) {
            // The tunnel counts as up only when a TUN descriptor is held and the core reports
            // running.
            if (tunFd != null && YpnBridge.INSTANCE.ypnIsRunning()) {
                Log.i(TAG, "onTaskRemoved: tunnel up — re-asserting FGS notification")
                startForegroundSafely(buildNotification("Connected"))
            } else {
                Log.i(TAG, "onTaskRemoved: wanted but tunnel down — scheduling CONNECT")
                val restartIntent = Intent(this, YpnVpnService::class.java).apply {
                    action = ACTION_CONNECT
                    putExtra("config_json", lastConfig)
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(restartIntent)
                    } else {
                        startService(restartIntent)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "onTaskRemoved: failed to re-start service: $e")
                }
            }
            super.onTaskRemoved(rootIntent)
            return
        }
        Log.i(TAG, "onTaskRemoved: no wanted session — nothing to keep")
        super.onTaskRemoved(rootIntent)
    }

    override fun onRevoke() {
        Log.i(TAG, "VPN permission revoked by user")
        // Tear down on the engine executor and end the session.
        submitEngine("disconnect-onRevoke", VpnServiceSupplier(this, 0))
        submitEngine("state-changed", VpnServiceSupplier(this, 2))
        super.onRevoke()
    }

    override fun onDestroy() {
        // Tear down on the engine executor (keeping the session-wanted
        // flag), then wait briefly for it to drain.
        submitEngine("teardown-onDestroy", VpnServiceSupplier(this, 1))
        engineExecutor.shutdown()
        try {
            // On timeout onDestroy carries on, and the teardown keeps running on the daemon engine
            // thread.
            if (!engineExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                Log.w(
                    TAG,
                    "onDestroy: engine teardown did not finish within 2s — possible in-flight connect; tunFd cleanup may lag",
                )
            }
        } catch (e: InterruptedException) {
            // The interrupt status is restored so the caller can still see it.
            Thread.currentThread().interrupt()
        }
        instance = null
        Log.i(TAG, "VPN service destroyed")
        super.onDestroy()
    }

    private fun connect(configJson: String) {
        // If already running, tear down first and then start with the new
        // config.
        if (YpnBridge.INSTANCE.ypnIsRunning()) {
            // The flag is cleared in the finally of submitEngine after every operation, so each
            // connect run on the engine executor starts with it false. Only the caller that wins
            // the compare-and-set does the teardown; a caller that loses still goes on to build a
            // new tunnel.
            if (!reconnectInProgress.compareAndSet(false, true)) {
                Log.w(TAG, "VPN reconnect already in progress — skipping duplicate teardown")
            } else {
                Log.i(TAG, "VPN already running — performing live engine restart (new config: ${configJson.length} bytes)")
                updateNotification("Reconnecting…")
                // Order: the network callback goes first, so no network change is pushed into a
                // core that is stopping, and the core stops before the TUN descriptor it was given
                // is closed.
                unregisterNetworkCallback()
                YpnBridge.INSTANCE.ypnStop()
                tunFd?.close()
                tunFd = null
                // Brief pause before rebuilding the TUN.
                Thread.sleep(200)
            }
        }

        Log.i(TAG, "Starting VPN connection...")

        // Persist config for auto-reconnect after service restart
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString("last_config", configJson)
            .apply()

        val splitTunnel = parseSplitTunnelConfig(configJson)
        val ignoreIpv6 = parseIgnoreIpv6(configJson)

        // Build TUN interface. The IPv6 default route (::/0) is added only
        // when the tun inbound declares a non-empty inet6_address.
        val builder = Builder()
            .setSession(SESSION_LABEL)
            .setMtu(1500)
            .addAddress("172.19.0.1", 30)
            .addRoute("0.0.0.0", 0)

        // ignoreIpv6 is false only when the first tun inbound has a non-empty inet6_address.
        // Otherwise IPv6 traffic gets no route into the TUN.
        if (!ignoreIpv6) {
            builder.addRoute("::", 0)
        }

        // DNS: announce 8.8.8.8; ypncore intercepts DNS via TUN UDP/53.
        builder.addDnsServer("8.8.8.8")
        Log.i(TAG, if (ignoreIpv6) "IPv6 routing: skipped (ignore_ipv6=true)" else "IPv6 routing: added (::, 0)")
        Log.i(TAG, "DNS server announced as 8.8.8.8 (intercepted by ypncore via TUN UDP/53)")

        val appliedAllowed = mutableListOf<String>()
        val appliedDisallowed = mutableListOf<String>()
        val rejected = mutableListOf<String>()

        for (packageName in splitTunnel.allowedApps) {
            try {
                builder.addAllowedApplication(packageName)
                appliedAllowed.add(packageName)
            } catch (e: Exception) {
                rejected.add(packageName)
                Log.w(TAG, "Failed to add allowed app: $packageName", e)
            }
        }

        for (packageName in splitTunnel.disallowedApps) {
            try {
                builder.addDisallowedApplication(packageName)
                appliedDisallowed.add(packageName)
            } catch (e: Exception) {
                rejected.add(packageName)
                Log.w(TAG, "Failed to add disallowed app: $packageName", e)
            }
        }

        // Never establish a selective tunnel that includes none of the
        // selected apps: refuse the connection and tell the user why.
        if (splitTunnel.allowedApps.isNotEmpty() && appliedAllowed.isEmpty()) {
            Log.e(TAG, "Selective VPN refused: the system accepted none of the requested applications")
            // Posted after disconnect, whose stopForeground would remove it.
            disconnect()
            updateNotification("Selected VPN apps are not installed")
            return
        }

        Log.i(TAG, "Split tunnel applied: ${appliedAllowed.size} allowed, ${appliedDisallowed.size} disallowed (bypass VPN), ${rejected.size} rejected by the system")
        if (appliedDisallowed.isNotEmpty()) {
            Log.i(TAG, "Disallowed apps (bypass VPN): ${appliedDisallowed.joinToString()}")
        }
        if (rejected.isNotEmpty()) {
            Log.w(TAG, "Declared but NOT applied (rejected by the system): ${rejected.joinToString()}")
        }

        // establish() returns null while the user has not granted VPN consent. Android also throws
        // when allowed and disallowed apps are mixed on one builder. If both lists are given,
        // every disallowed package therefore lands in rejected.
        // A descriptor still held from a core that stopped on its own is closed before the new one
        // replaces it.
        tunFd?.close()
        tunFd = builder.establish()

        if (tunFd == null) {
            Log.e(TAG, "Failed to establish VPN — no permission?")
            disconnect()
            updateNotification("VPN permission denied")
            return
        }

        val fd = tunFd!!.fd
        Log.i(TAG, "TUN established (fd=$fd)")

        // Report what was actually applied (not what was requested) to the
        // native engine before the core starts.
        val effectiveArm =
            if (splitTunnel.allowedApps.isNotEmpty()) "allowed" else "disallowed"
        val appliedPackages = when (effectiveArm) {
            "allowed" -> appliedAllowed
            else -> appliedDisallowed
        }
        pushAppliedSplitTunnel(effectiveArm, appliedPackages, rejected)

        // Start YPN core.
        val startResult = YpnBridge.INSTANCE.ypnStart(configJson, fd, 1500)
        if (startResult != 0) {
            Log.e(TAG, "YPN Core start failed: $startResult")
            disconnect()
            return
        }

        // The tunnel is up — the session should survive process death.
        setSessionWanted(this, true)

        Log.i(TAG, "VPN connected")

        updateNotification("Connected")

        // Register network callback for switching
        registerNetworkCallback()
    }

    /**
     * Runs on the engine thread. It tears down first, then leaves the foreground and stops the
     * service.
     */
    private fun disconnect(endSession: Boolean = true) {
        Log.i(TAG, "Disconnecting VPN (endSession=$endSession)...")

        teardownTunnel(endSession)

        // stopForeground first, stopSelf after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        stopSelf()

        Log.i(TAG, "VPN disconnected")
    }

    /**
     * Teardown shared by [disconnect] and [onDestroy].
     *
     * [endSession] clears the persisted session-wanted flag, so a
     * START_STICKY restart will not bring the tunnel back.
     */
    private fun teardownTunnel(endSession: Boolean) {
        // The flag is cleared before any step that can throw, so even a failed teardown does not
        // lead to a reconnect on restart.
        if (endSession) {
            setSessionWanted(this, false)
        }

        // Unregister network callback
        unregisterNetworkCallback()

        // Stop core
        if (YpnBridge.INSTANCE.ypnIsRunning()) {
            YpnBridge.INSTANCE.ypnStop()
        }

        // Clear the applied split-tunnel set in the native engine.
        pushAppliedSplitTunnel(null, emptyList(), emptyList())

        // Close TUN
        tunFd?.close()
        // A null descriptor is what onTaskRemoved reads as "tunnel down".
        tunFd = null
    }

    private fun parseDnsServers(configJson: String): List<String> {
        val servers = mutableListOf<String>()
        try {
            val config = org.json.JSONObject(configJson)
            val dns = config.optJSONObject("dns")
            val serversArray = dns?.optJSONArray("servers")
            if (serversArray != null) {
                for (i in 0 until serversArray.length()) {
                    val server = serversArray.getJSONObject(i)
                    val addr = server.optString("address", "")
                    // Accept plain IPv4 addresses only
                    val pattern = Pattern.compile("^\\d+\\.\\d+\\.\\d+\\.\\d+$")
                    if (pattern.matcher(addr).matches()) {
                        servers.add(addr)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse DNS servers from config", e)
        }

        // Fallback: if config has no valid IPv4 DNS, read system DNS
        if (servers.isEmpty()) {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork
            val linkProperties = network?.let { cm.getLinkProperties(it) }
            val systemDns = linkProperties?.dnsServers?.mapNotNull { it.hostAddress }
            if (!systemDns.isNullOrEmpty()) {
                Log.i(TAG, "Using system DNS: $systemDns")
                servers.addAll(systemDns)
            } else {
                Log.w(TAG, "No DNS servers in config or system, using 8.8.8.8")
                servers.add("8.8.8.8")
            }
        }

        Log.i(TAG, "DNS servers for VPN: $servers")
        return servers
    }

    /**
     * Decide from the core config JSON whether IPv6 is skipped.
     *
     * Returns `false` only when the first `inbounds` entry of type `tun`
     * has a non-empty `inet6_address`; otherwise (absent, null, empty,
     * no tun inbound, or a parse error) returns `true`.
     */
    private fun parseIgnoreIpv6(configJson: String): Boolean {
        return try {
            val config = org.json.JSONObject(configJson)
            val inbounds = config.optJSONArray("inbounds") ?: return true
            for (i in 0 until inbounds.length()) {
                val inbound = inbounds.optJSONObject(i) ?: continue
                if (inbound.optString("type") == "tun") {
                    // isNull is true both when the key is absent and when it holds JSON null. Only
                    // the first tun inbound decides the result.
                    if (inbound.isNull("inet6_address")) return true
                    return inbound.optString("inet6_address", "").isEmpty()
                }
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse ignore_ipv6 from config — defaulting to true (skip ::/0)", e)
            true
        }
    }

    private fun parseSplitTunnelConfig(configJson: String): SplitTunnelConfig {
        // Any parse error yields empty lists, so a malformed config produces a tunnel with no
        // per-app selection.
        return try {
            val config = org.json.JSONObject(configJson)
            val allowedApps = config.optJSONArray("allowed_apps")?.let { array ->
                (0 until array.length()).map { array.getString(it) }
            } ?: emptyList()
            val disallowedApps = config.optJSONArray("disallowed_apps")?.let { array ->
                (0 until array.length()).map { array.getString(it) }
            } ?: emptyList()
            SplitTunnelConfig(allowedApps, disallowedApps)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse split tunnel config", e)
            SplitTunnelConfig()
        }
    }

    /** Report the applied package set to the native engine over the bridge.
     *  [mode] "allowed"/"disallowed" when apps were applied, null for the
     *  reset (sends an empty payload). Failures are non-fatal. */
    private fun pushAppliedSplitTunnel(mode: String?, applied: List<String>, rejected: List<String>) {
        try {
            // A null mode sends an empty string, which resets the applied set in the native
            // engine.
            val payload = if (mode == null) {
                ""
            } else {
                org.json.JSONObject()
                    .put("mode", mode)
                    .put("applied", org.json.JSONArray(applied))
                    .put("rejected", org.json.JSONArray(rejected))
                    .toString()
            }
            YpnBridge.INSTANCE.ypnSetAppliedSplitTunnel(payload)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to report the applied split-tunnel set", e)
        }
    }

    /**
     * Listen for network changes and push the transport type into
     * YPN Core.
     */
    private fun registerNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            // The networks seen as available and not yet lost, newest last.
            private val available = LinkedHashSet<Network>()

            override fun onAvailable(network: Network) {
                available.add(network)
                // Without capabilities nothing is pushed, so the core keeps its previous transport
                // type.
                val caps = cm.getNetworkCapabilities(network) ?: return
                val type = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "unknown"
                }
                Log.i(TAG, "Network changed: $type")
                YpnBridge.INSTANCE.ypnOnNetworkChange(type)
            }

            // Fires for the loss of any network that has INTERNET; "none" is pushed only when no
            // other such network remains, else the newest remaining one is pushed.
            override fun onLost(network: Network) {
                Log.i(TAG, "Network lost")
                available.remove(network)
                available.lastOrNull()?.let { onAvailable(it); return }
                YpnBridge.INSTANCE.ypnOnNetworkChange("none")
            }
        }

        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback
        )
        networkCallback = callback
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                // Unregistering a callback the system no longer knows throws; that is logged and
                // ignored.
                cm.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to unregister network callback", e)
            }
        }
        // Always nulled, so a second call is a no-op.
        networkCallback = null
    }

    /**
     * The foreground-promotion attempt. Returns whether the platform
     * accepted it; a refusal is logged instead of crashing the process.
     *
     * @return true when the service is in the foreground. Callers treat
     *         `false` as "never dispatch engine work".
     */
    private fun startForegroundSafely(notification: Notification): Boolean =
        try {
            startForeground(NOTIFICATION_ID, notification)
            true
        } catch (e: Exception) {
            // Compared by class name, so no reference to the API 31+
            // exception class is needed.
            val type = e.javaClass.simpleName
            // The class name only changes the log line; any exception from startForeground returns
            // false.
            val fgsRefused = type == "ForegroundServiceStartNotAllowedException"
            Log.e(TAG, "startForeground refused (fgsNotAllowed=$fgsRefused) — degrading, not crashing: $e")
            false
        }

    /** Degrade epilogue when [startForegroundSafely] refused: surface a
     *  user-visible instruction instead of crashing. */
    private fun degradeAfterForegroundRefused() {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm != null) {
                // Reuses NOTIFICATION_ID, so it replaces the foreground notification rather than
                // adding a second one.
                nm.notify(NOTIFICATION_ID, buildNotification("Tap to open YPN and connect"))
            }
        } catch (e: Exception) {
            Log.w(TAG, "degrade notification failed: $e")
        }
        // Stop regardless of the notification outcome.
        stopSelf()
    }

    // --- async dispatch ---------------------------------------------------

    /**
     * Submit a blocking engine operation to the serial engine executor.
     * Single-thread ⇒ engine transitions never overlap. A failed
     * operation is logged and followed by a disconnect; operations
     * submitted after shutdown are dropped with a warning.
     */
    private fun submitEngine(name: String, op: () -> Any) {
        // After shutdown, execute() would throw RejectedExecutionException; this check drops the
        // operation instead.
        if (engineExecutor.isShutdown) {
            Log.w(TAG, "engine executor shut down — dropping op '$name'")
            return
        }
        engineExecutor.execute(
            Runnable {
                try {
                    op()
                } catch (t: Throwable) {
                    Log.e(TAG, "engine op '$name' failed — cleaning up", t)
                    try { disconnect() } catch (cleanupError: Throwable) {
                        Log.e(TAG, "cleanup after '$name' also failed", cleanupError)
                    }
                } finally {
                    reconnectInProgress.set(false)
                }
            },
        )
    }

    data class SplitTunnelConfig(
        val allowedApps: List<String> = emptyList(),
        val disallowedApps: List<String> = emptyList(),
    )

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "YPN VPN",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "YPN VPN connection status"
                setShowBadge(false)
            }
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(text: String): Notification {
        // Request codes 0 and 1 keep the two PendingIntents distinct. FLAG_IMMUTABLE is required
        // from API 31.
        val tapIntent = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val disconnectIntent = PendingIntent.getService(
            this, 1,
            Intent(this, YpnVpnService::class.java).apply {
                action = ACTION_DISCONNECT
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("YPN")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setContentIntent(tapIntent)
            .addAction(android.R.drawable.ic_delete, "Disconnect", disconnectIntent)
            .build()
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }
}
