/*
 * Scrolls every placed list widget to the row for today's day of month, plus a user-set
 * correction, using a partial update that changes only the scroll position; with no widgets placed
 * nothing happens.
 */
package app.almanac;

import androidx.preference.PreferenceManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import java.time.LocalDate;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.WidgetList;

public final class WidgetRefreshTask implements Runnable {

    public final Context context;

    public WidgetRefreshTask(final Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetList.class));

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_list);
            // The preference is stored as a string and defaults to "0"; a non-numeric value makes
            // parseInt throw NumberFormatException.
            final int scrollCorrection = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("scroll_correction", "0"));
            // Zero-based, so on the 15th with a correction of 2 the list scrolls to position 16.
            final int currentDay = LocalDate.now().getDayOfMonth() - 1;
            remoteViews.setScrollPosition(R.id.LV_MAIN, currentDay + scrollCorrection);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
        }
    }
}
