package ru.valbenex.ypn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the core stand-in's stats, the app's prefs, and waiting for work to end. */
final class TestSupport {
    private TestSupport() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static JSONObject stats() throws Exception {
        return new JSONObject(YpnBridge.INSTANCE.ypnGetStats());
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("ypn_vpn", Context.MODE_PRIVATE);
    }

    /** Puts the core and the static instances back where a fresh process has them. */
    static void resetProcess() {
        YpnBridge.INSTANCE.ypnStop();
        YpnVpnService.Companion.setInstance(null);
    }

    /** Delivers the intent that the app last started for the service, as Android does. */
    static YpnVpnService deliverStartedService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        YpnVpnService service = Robolectric.buildService(YpnVpnService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        drainEngine(service);
        return service;
    }

    /** Waits until the service's engine thread has run everything submitted so far. */
    static void drainEngine(YpnVpnService service) throws Exception {
        Field field = YpnVpnService.class.getDeclaredField("engineExecutor");
        field.setAccessible(true);
        ExecutorService engine = (ExecutorService) field.get(service);
        if (!engine.isShutdown()) engine.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    }
}
