package ru.valbenex.ypn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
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

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static JSONObject stats() throws Exception {
        return new JSONObject(YpnBridge.INSTANCE.ypnGetStats());
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("ypn_vpn", Context.MODE_PRIVATE);
    }

    /** Puts the core and the static instances back where a fresh process has them. */
    static void resetProcess() throws Exception {
        YpnBridge.INSTANCE.ypnStop();
        YpnVpnService.Companion.setInstance(null);
        Field activity = MainActivity.class.getDeclaredField("instance");
        activity.setAccessible(true);
        activity.set(null, null);
    }

    static YpnVpnService createService() {
        return Robolectric.buildService(YpnVpnService.class).create().get();
    }

    /** Delivers the intent that the app last started for the service, as Android does. */
    static Intent deliverTo(YpnVpnService service) throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        service.onStartCommand(intent, 0, 1);
        drainEngine(service);
        return intent;
    }

    static String notificationText() {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(nm).getNotification(YpnVpnService.NOTIFICATION_ID);
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Waits until the service's engine thread has run everything submitted so far. */
    static void drainEngine(YpnVpnService service) throws Exception {
        Field field = YpnVpnService.class.getDeclaredField("engineExecutor");
        field.setAccessible(true);
        ExecutorService engine = (ExecutorService) field.get(service);
        if (!engine.isShutdown()) engine.submit(() -> { }).get(5, TimeUnit.SECONDS);
        idle();
    }

    /** Runs what is queued on the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    }
}
