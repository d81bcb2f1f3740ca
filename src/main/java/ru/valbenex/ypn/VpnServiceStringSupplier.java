/*
 * Defers a config call on YpnVpnService until invoke: kind 0 calls startWithConfig and any other
 * kind restartWithConfig, each with the stored service and config string, and the helper's return
 * value becomes invoke's result.
 */
package ru.valbenex.ypn;

import kotlin.jvm.functions.Function0;

public final class VpnServiceStringSupplier implements Function0<Object> {
    public final String config;
    public final YpnVpnService service;
    public final int kind;

    public VpnServiceStringSupplier(YpnVpnService ypnVpnService, String config, int kind) {
        this.kind = kind;
        this.service = ypnVpnService;
        this.config = config;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return YpnVpnService.startWithConfig(this.service, this.config);
            default:
                return YpnVpnService.restartWithConfig(this.service, this.config);
        }
    }
}
