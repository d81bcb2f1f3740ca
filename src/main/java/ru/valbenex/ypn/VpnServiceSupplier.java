/*
 * Defers a call on YpnVpnService until invoke, chosen by kind: 0 calls stopVpn, 1
 * releaseResources, and any other value notifyStateChanged, and the helper's return value becomes
 * invoke's result.
 */
package ru.valbenex.ypn;

import kotlin.jvm.functions.Function0;

public final class VpnServiceSupplier implements Function0<Object> {
    public final YpnVpnService service;
    public final int kind;

    public VpnServiceSupplier(YpnVpnService ypnVpnService, int kind) {
        this.kind = kind;
        this.service = ypnVpnService;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return YpnVpnService.stopVpn(this.service);
            case 1:
                return YpnVpnService.releaseResources(this.service);
            default:
                return YpnVpnService.notifyStateChanged(this.service);
        }
    }
}
