/*
 * Provides a home-screen widget that shows the tunnel's status and toggles it on tap. onUpdate
 * rebuilds the RemoteViews for each placed widget from one ypnIsRunning read per widget and wires
 * the root view to broadcast ACTION_TOGGLE back to this provider. onReceive handles that action
 * the same way as the Quick Settings tile: stop when running, else start with last_config from the
 * ypn_vpn preferences, else open the app. It then calls notifyUpdate, which sends APPWIDGET_UPDATE
 * so every widget redraws from fresh state.
 */
package ru.valbenex.ypn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public final class YpnWidget extends AppWidgetProvider {

    /**
     * onReceive matches this exact string against the tapped intent's action, so both must stay
     * identical.
     */
    public static final String ACTION_TOGGLE = "ru.valbenex.ypn.WIDGET_TOGGLE";
    public static final String TAG = "YpnWidget";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Sends APPWIDGET_UPDATE to this provider with every placed widget id, so onUpdate redraws
         * each one.
         */
        public final void notifyUpdate(Context context) {
            Intent intent = new Intent(context, YpnWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // With no widgets placed, the id array is empty and onUpdate draws nothing.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, YpnWidget.class)));
            context.sendBroadcast(intent);
        }
    }

    private final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        boolean running = false;
        // A native library that failed to load is shown as Disconnected instead of crashing the
        // receiver.
        try {
            running = YpnBridge.INSTANCE.ypnIsRunning();
        } catch (UnsatisfiedLinkError ignored) {
        }

        // The widget_vpn layout must contain the widget_status and widget_root ids, or the
        // RemoteViews calls fail when the host applies them.
        RemoteViews rv = new RemoteViews(context.getPackageName(), AppResources.layout.widget_vpn);
        rv.setTextViewText(AppResources.id.widget_status, running ? "Connected" : "Disconnected");

        Intent intent = new Intent(context, YpnWidget.class);
        intent.setAction(ACTION_TOGGLE);
        // The request code and intent are the same for every widget id, so all instances share one
        // PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(AppResources.id.widget_root, pi);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    @Override // android.appwidget.AppWidgetProvider
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches standard widget broadcasts, such as APPWIDGET_UPDATE, to
        // onUpdate; the custom toggle action is not one of them and is handled below.
        super.onReceive(context, intent);
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            Log.i(TAG, "Widget toggle tapped");
            boolean isRunning = false;
            try {
                isRunning = YpnBridge.INSTANCE.ypnIsRunning();
            } catch (UnsatisfiedLinkError ignored) {
            }
            if (isRunning) {
                YpnVpnService.Companion.stop(context);
            } else {
                String savedConfig = context.getSharedPreferences("ypn_vpn", Context.MODE_PRIVATE).getString("last_config", null);
                if (savedConfig != null) {
                    YpnVpnService.Companion.start(context, savedConfig);
                } else {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    // A receiver context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to
                    // start the launcher activity.
                    if (launchIntent != null) launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (launchIntent != null) context.startActivity(launchIntent);
                }
            }
            // Runs after each branch, including the launch-app case, so every widget redraws from
            // a new ypnIsRunning read.
            Companion.notifyUpdate(context);
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets an identical view, and all of them share the one toggle PendingIntent.
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }
}
