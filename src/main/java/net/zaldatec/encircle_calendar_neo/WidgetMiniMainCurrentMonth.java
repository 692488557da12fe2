/*
 * Redraws the main calendar's current-month mini widget through
 * WidgetUpdater.updateMiniMainCurrent on each update. When the first one is placed, it schedules
 * the shared date alarm.
 */
package net.zaldatec.encircle_calendar_neo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.almanac.ScheduleUtils;
import app.almanac.WidgetUpdater;

/**
 * The main calendar's current-month mini widget.
 */
public class WidgetMiniMainCurrentMonth extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // appWidgetIds is not read here; the updater is called with the context only.
        WidgetUpdater.updateMiniMainCurrent(context);
    }

    @Override
    public void onEnabled(Context context) {
        ScheduleUtils.scheduleDateAlarm(context);
    }
}
