/*
 * Hands every thread request to YpnVpnService.createThread, which alone decides how the thread is
 * built.
 */
package ru.valbenex.ypn;

import java.util.concurrent.ThreadFactory;

public final class VpnThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return YpnVpnService.createThread(runnable);
    }
}
