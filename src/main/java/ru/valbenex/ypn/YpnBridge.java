/*
 * Joins the app_lib native library, loaded when the class is first initialized, to Android
 * services through the single INSTANCE. The native methods are only declared here and run inside
 * that library. The Java helpers work from whichever context is live, read from the VPN service's
 * or MainActivity's Companion getInstance: one maps a connection to its owning package, one keeps
 * a socket out of the tunnel, and one opens a share sheet for a file. Each helper signals failure
 * with null or false.
 */
package ru.valbenex.ypn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class YpnBridge {

    public static final YpnBridge INSTANCE = new YpnBridge();

    static {
        // Runs once before INSTANCE or any native method can be used; if the library cannot be
        // found, UnsatisfiedLinkError is thrown on that first use of the class.
        System.loadLibrary("app_lib");
    }

    private YpnBridge() {}

    // First package name registered for the uid, or null
    private final String uidToLabel(Context ctx, int uid) {
        String[] packages = ctx.getPackageManager().getPackagesForUid(uid);
        // getPackagesForUid yields null for an unknown uid; a shared uid can map to several
        // packages, and only the first one is reported.
        if (packages == null || packages.length == 0) {
            return null;
        }
        return packages[0];
    }

    // Package owning the given connection (Android 10+), or null when it can't be resolved
    public final String connectionOwnerLabel(int protocol, String localIp, int localPort, String remoteIp, int remotePort) {
        // getConnectionOwnerUid exists only from API 29, so older devices always get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The running VPN service is preferred as context here, with the activity as fallback.
            Context ctx = YpnVpnService.Companion.getInstance();
            if (ctx == null) {
                ctx = MainActivity.Companion.getInstance();
                if (ctx == null) {
                    return null;
                }
            }
            // Any Throwable, such as a malformed address from getByName or an
            // IllegalArgumentException for an unsupported protocol, is swallowed and the method
            // returns null.
            try {
                ConnectivityManager manager = ctx.getSystemService(ConnectivityManager.class);
                if (manager != null) {
                    // The platform accepts only the TCP or UDP protocol numbers here, and both
                    // endpoints must describe the same connection as the local and remote side.
                    int ownerUid = manager.getConnectionOwnerUid(protocol,
                            new InetSocketAddress(InetAddress.getByName(localIp), localPort),
                            new InetSocketAddress(InetAddress.getByName(remoteIp), remotePort));
                    // INVALID_UID is returned when the system cannot match the connection to an
                    // app.
                    if (ownerUid != Process.INVALID_UID) {
                        return uidToLabel(ctx, ownerUid);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    // Excludes the socket from the VPN tunnel; false when the service isn't running
    public final boolean protectSocket(int fd) {
        VpnService service = YpnVpnService.Companion.getInstance();
        if (service != null) {
            // The result of VpnService.protect is passed through, so false can also mean the
            // system refused to protect the descriptor.
            return service.protect(fd);
        }
        return false;
    }

    // Opens the system share sheet for a log file through the app's FileProvider
    public final boolean shareFile(String path) {
        // The context order is the reverse of connectionOwnerLabel: activity first, then the
        // service.
        Context ctx = MainActivity.Companion.getInstance();
        if (ctx == null) {
            ctx = YpnVpnService.Companion.getInstance();
            if (ctx == null) {
                Log.e("YpnBridge", "shareFile: no Activity/Service context available");
                return false;
            }
        }
        try {
            File file = new File(path);
            if (!file.exists()) {
                Log.e("YpnBridge", "shareFile: file does not exist: " + path);
                return false;
            }
            // The authority is the package name plus .fileprovider.logs and must match a declared
            // provider; a file outside that provider's configured paths makes getUriForFile throw
            // IllegalArgumentException, which the catch turns into false.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider.logs", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "Share diagnostic log");
            // NEW_TASK is required when ctx is the service rather than an activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(chooser);
            // true means only that the chooser was started, not that the user completed a share.
            return true;
        } catch (Exception e) {
            Log.e("YpnBridge", "shareFile failed for path=" + path, e);
            return false;
        }
    }

    public final native String ypnGetStats();

    public final native boolean ypnIsRunning();

    public final native void ypnOnNetworkChange(String networkType);

    public final native void ypnSetAppliedSplitTunnel(String appliedJson);

    public final native void ypnSetInstalledApps(String appsJson);

    public final native int ypnStart(String configJson, int tunFd, int mtu);

    public final native int ypnStop();
}
