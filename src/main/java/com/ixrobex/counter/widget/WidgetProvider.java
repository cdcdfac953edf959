package com.ixrobex.counter.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixrobex.counter.R;
import com.ixrobex.counter.activities.HomeScreen;
import com.ixrobex.counter.controller.ListManager;
import com.ixrobex.counter.model.CounterV2;
import com.ixrobex.counter.util.Device;

/**
 * Home screen counter widget. Taps arrive back here as broadcasts tagged with the widget id.
 */
public class WidgetProvider extends AppWidgetProvider {
    public static String ACTION_TOGGLE = "toggle";
    public static String ACTION_COUNT = "count";
    public static String ACTION_RESET = "reset";
    public static String ACTION_VIEW = "view";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        System.out.println("WIDGET UPDATE CALLED");
        RemoteViews remoteViews;
        ListManager db = new ListManager(context);

        CounterV2 mappedCounter;
        for(int i=0; i < appWidgetIds.length; i++) {
            // Each widget gets its own RemoteViews, so an unmapped one shows no other widget's
            // fields.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_default);
            // Set all the button intents
            remoteViews.setOnClickPendingIntent(R.id.btn_w_value, PendingIntent.getBroadcast(context, appWidgetIds[i], new Intent(context, WidgetProvider.class).setAction(ACTION_COUNT).putExtra("widget_id", appWidgetIds[i]), 0));
            // All four intents share the widget id as request code and differ only by action,
            // which keeps their PendingIntents distinct.
            remoteViews.setOnClickPendingIntent(R.id.btn_w_reset, PendingIntent.getBroadcast(context, appWidgetIds[i], new Intent(context, WidgetProvider.class).setAction(ACTION_RESET).putExtra("widget_id", appWidgetIds[i]), 0));
            remoteViews.setOnClickPendingIntent(R.id.btn_w_direction, PendingIntent.getBroadcast(context, appWidgetIds[i], new Intent(context, WidgetProvider.class).setAction(ACTION_TOGGLE).putExtra("widget_id", appWidgetIds[i]), 0));
            remoteViews.setOnClickPendingIntent(R.id.tv_w_counter_name, PendingIntent.getBroadcast(context, appWidgetIds[i], new Intent(context, WidgetProvider.class).setAction(ACTION_VIEW).putExtra("widget_id", appWidgetIds[i]), 0));

            // Update the views
            mappedCounter = db.getCounterForWidget(appWidgetIds[i]);
            setWidgetFields(mappedCounter, remoteViews, db);
            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
        }
    }

    /**
     * Set all UI elements with the counter information.
     *
     * @param counter to get the data from.
     * @param cachedView to set all the UI fields.
     * @param db to look up the group name.
     */
    private void setWidgetFields(CounterV2 counter, RemoteViews cachedView, ListManager db) {
        // With no mapped counter, the fields are left untouched.
        if(counter != null) {
            cachedView.setTextViewText(R.id.tv_w_counter_name, counter.name);
            cachedView.setTextViewText(R.id.tv_w_group_name, db.getGroupName(counter.groupID));
            cachedView.setTextViewText(R.id.btn_w_value, ""+counter.value);
            // Any direction other than 1 shows the decrease icon.
            if(counter.widgetTickDirection == 1) {
                cachedView.setImageViewResource(R.id.btn_w_direction, R.drawable.ic_indicator_increase);
            } else {
                cachedView.setImageViewResource(R.id.btn_w_direction, R.drawable.ic_indicator_decrease);
            }
            cachedView.setInt(R.id.root_widget, "setBackgroundColor", counter.widgetBackgroundColor);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass routes the standard widget broadcasts to onUpdate. Those broadcasts also
        // reach the code below.
        super.onReceive(context, intent);
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ListManager db = new ListManager(context);

        // A broadcast without "widget_id" looks up widget -1.
        int widgetID = intent.getIntExtra("widget_id", -1);
        CounterV2 counter = db.getCounterForWidget(widgetID);

        // Ignore widgets that have no counter mapped to them. After a tap the whole widget is
        // rebuilt by onUpdate, as the launcher keeps only the last RemoteViews it was given.
        if(counter != null) {
            // The user has tapped the counter name - open the counter in the app.
            if (intent.getAction().equals(ACTION_VIEW)) {
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context has no task to start
                // the activity in.
                context.startActivity(new Intent(context, HomeScreen.class).putExtra("counter_id", counter.id).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            // This is for the count button
            if (intent.getAction().equals(ACTION_COUNT)) {
                Device.vibrate(context, 0);
                count(counter, db);
                onUpdate(context, awm, new int[]{widgetID});
            }

            // This is for the reset button
            if (intent.getAction().equals(ACTION_RESET)) {
                reset(counter, db);
                onUpdate(context, awm, new int[]{widgetID});
            }

            // For tick direction toggle
            if (intent.getAction().equals(ACTION_TOGGLE)) {
                toggleTickDirection(counter, db);
                onUpdate(context, awm, new int[]{widgetID});
            }
        }
    }

    private int count(CounterV2 counter, ListManager db) {
        // The direction is multiplied by the step. For example, with a value of 12, an increment
        // of 5 and a direction of -1, the result is 7.
        counter.value += (counter.widgetTickDirection * counter.increment);
        // Java's remainder keeps the sign, so the value stays within -999999..999999 and wraps
        // toward zero. For example, 999998 + 5 = 1000003 becomes 3, and -999999 - 1 becomes 0.
        counter.value = counter.value%CounterV2.COUNTER_LIMIT;
        // The new value is persisted so the next onUpdate shows it.
        db.setCounterValue(counter.id, counter.value);
        return counter.value;
    }

    private int reset(CounterV2 counter, ListManager db) {
        counter.value = 0;
        db.setCounterValue(counter.id, counter.value);
        return counter.value;
    }

    private int toggleTickDirection(CounterV2 counter, ListManager db) {
        // Negating flips 1 and -1. A stored 0 would stay 0.
        counter.widgetTickDirection *= -1;
        db.setWidgetTickDirection(counter.id, counter.widgetTickDirection);
        return counter.widgetTickDirection;
    }
}
