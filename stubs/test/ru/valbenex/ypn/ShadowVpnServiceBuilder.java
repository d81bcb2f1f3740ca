package ru.valbenex.ypn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's TUN under Robolectric, whose VpnService.Builder can't add addresses
 * and never establishes. Keeps the builder's calls and, once VPN consent is given, establishes a
 * real file descriptor. Packages are checked against the package manager as Android does, and
 * allowed and disallowed apps can't be mixed.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder that established the last tunnel. */
    public static ShadowVpnServiceBuilder lastEstablished;

    @RealObject private VpnService.Builder realBuilder;
    private VpnService service;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();

    @Implementation
    protected void __constructor__(VpnService service) {
        this.service = service;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Any value is kept, where Android's setMtu throws IllegalArgumentException for one that
        // isn't positive.
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Stored unchecked; Android's addAddress, addRoute and addDnsServer throw
        // IllegalArgumentException on an invalid address or prefix.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return addApplication(allowedApps, disallowedApps, packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return addApplication(disallowedApps, allowedApps, packageName);
    }

    private VpnService.Builder addApplication(List<String> apps, List<String> otherKind, String packageName)
            throws PackageManager.NameNotFoundException {
        if (!otherKind.isEmpty()) throw new UnsupportedOperationException("allowed and disallowed apps can't be mixed");
        service.getPackageManager().getApplicationInfo(packageName, 0);
        apps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(service) != null) return null;
        lastEstablished = this;
        // A plain file in the cache directory, not a TUN interface as on Android, so no traffic
        // passes through it.
        return ParcelFileDescriptor.open(new File(service.getCacheDir(), "tun"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
