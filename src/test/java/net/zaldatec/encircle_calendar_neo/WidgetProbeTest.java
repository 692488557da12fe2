package net.zaldatec.encircle_calendar_neo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProbeTest {
    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-")
            + " vis=" + v.getVisibility() + " tag=" + v.getTag();
        if (v instanceof TextView) s += " text=" + ((TextView) v).getText();
        System.out.println(s);
        if (v instanceof ListView) {
            ListView lv = (ListView) v;
            System.out.println(ind + " adapter=" + lv.getAdapter() + " count=" + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()));
            if (lv.getAdapter() != null && lv.getAdapter().getCount() > 0) dump(lv.getAdapter().getView(0, null, lv), ind + "  ROW ");
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount() && i < 12; i++) dump(g.getChildAt(i), ind + "  ");
        }
    }

    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(app));
        int id = m.createWidget(WidgetList.class, R.layout.widget_list);
        shadowOf(Looper.getMainLooper()).idle();
        dump(m.getViewFor(id), "");
        int id2 = m.createWidget(WidgetMiniMainCurrentMonth.class, R.layout.widget_mini);
        dump(m.getViewFor(id2), "");
    }
}
