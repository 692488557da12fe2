package net.zaldatec.encircle_calendar_neo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import app.almanac.ActivityLaunchCallback;
import app.almanac.DelayedHandlerThread;
import app.almanac.ScheduleUtils;
import app.almanac.WidgetUpdater;

/**
 * The day-list widget. A second tap on a day within the wait opens that day's editor.
 */
public class WidgetList extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if ("net.zaldatec.encircle_calendar_neo.ACTION_WIDGET_DAY".equals(intent.getAction())) {
            final Bundle extras = intent.getExtras();
            // One count per day of the shown month
            final int cellIndex = extras.getInt("day");
            final MyApplication application = MyApplication.instance;
            if (application.launchCounts == null) {
                application.launchCounts = new SparseIntArray();
            }
            final int count = application.launchCounts.get(cellIndex, 0) + 1;
            application.launchCounts.put(cellIndex, count);
            // The first tap starts the wait; ActivityLaunchCallback opens the editor if a second
            // tap came meanwhile.
            if (count == 1) {
                new DelayedHandlerThread(new Handler(Looper.getMainLooper(),
                        new ActivityLaunchCallback(cellIndex, context, extras))).start();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetUpdater.initWidgetState(context, 1);
    }

    @Override
    public void onEnabled(Context context) {
        ScheduleUtils.scheduleDateAlarm(context);
    }
}
