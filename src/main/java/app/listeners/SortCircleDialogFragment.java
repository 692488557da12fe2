package app.listeners;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.zaldatec.encircle_calendar_neo.R;
import app.storage.SettingsStore;

/**
 * Dialog for reordering circles. Names entered through a text input dialog are stored here.
 */
public class SortCircleDialogFragment extends ListenerFragment implements TextInputDialogFragment.Callback {

    public androidx.fragment.app.q_2 activity;
    public SettingsStore settings;
    public int circleId;

    @Override
    public final void onConfirm(String tag, String name) {
        // Only the "DIALOG_NAME" tag is handled. The name is stored under "circle_name" followed
        // by the circle id.
        if (tag.equals("DIALOG_NAME")) {
            settings.putString("circle_name" + circleId, name);
        }
    }

    @Override
    public final void onCancelled() {
    }

    @Override
    public final Dialog r0() {
        activity = g0();
        SortDialog curDialog = new SortDialog(activity);
        // Touches outside do not close it; only the close button or back does.
        curDialog.setCanceledOnTouchOutside(false);
        return curDialog;
    }

    public final class SortDialog extends Dialog {
        public SortDialog(androidx.fragment.app.q_2 activity) {
            super(activity, R.style.MyDialogAlertFullWidth);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_circle_sort);

            // settings is created here, so onConfirm depends on the dialog having been created.
            settings = new SettingsStore(activity);

            findViewById(R.id.IB_CLOSE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });

            RecyclerView recyclerView = findViewById(R.id.RV_MAIN);
            // The list's size does not depend on its contents, which lets RecyclerView skip
            // relayout when items change.
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new androidx.recyclerview.widget.k_2());
            LinearLayoutManager layoutParams = new LinearLayoutManager();
            layoutParams.S0(0);
            recyclerView.setLayoutManager(layoutParams);
            final CircleSortAdapter adapter = new CircleSortAdapter(activity);
            recyclerView.setAdapter(adapter);
            adapter.listener = new CircleSortAdapter.OnCircleClickListener() {

            };
            androidx.recyclerview.widget.n_2.g_2 callback = new androidx.recyclerview.widget.n_2.g_2() {

            };
            // Attach the touch helper to the list, detaching it from any previous one first
            androidx.recyclerview.widget.n_2 helper = new androidx.recyclerview.widget.n_2(callback);
            RecyclerView current = helper.r;
            // Nothing happens when the helper is already attached to this list.
            if (current != recyclerView) {
                RecyclerView.q_2 e = helper.z;
                if (current != null) {
                    current.T(helper);
                    RecyclerView rc = helper.r;
                    rc.q.remove(e);
                    if (rc.r == e) {
                        rc.r = null;
                    }
                    ArrayList listeners = helper.r.C;
                    if (listeners != null) {
                        listeners.remove(helper);
                    }
                    ArrayList recover = helper.p;
                    int size = recover.size();
                    while (--size >= 0) {
                        androidx.recyclerview.widget.n_2.f_2 recoverAnimation = (androidx.recyclerview.widget.n_2.f_2) recover.get(0);
                        RecyclerView.a0_2 holder = recoverAnimation.e;
                        androidx.recyclerview.widget.n_2.d_2.a(holder);
                    }
                    recover.clear();
                    helper.w = null;
                    // A recycled VelocityTracker goes back to a shared pool and must not be used
                    // again, hence the field is cleared.
                    VelocityTracker vt = helper.t;
                    if (vt != null) {
                        vt.recycle();
                        helper.t = null;
                    }
                    androidx.recyclerview.widget.n_2.e_2 e_2 = helper.y;
                    if (e_2 != null) {
                        e_2.a = false;
                        helper.y = null;
                    }
                    if (helper.x != null) {
                        helper.x = null;
                    }
                }
                helper.r = recyclerView;
                // Swipe escape velocities come from dimension resources and the slop from the
                // list's ViewConfiguration, so all three scale with the device.
                final Resources resources = recyclerView.getResources();
                helper.f = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_velocity);
                helper.g = resources.getDimension(R.dimen.item_touch_helper_swipe_escape_max_velocity);
                helper.q = ViewConfiguration.get(helper.r.getContext()).getScaledTouchSlop();
                helper.r.f(helper);
                RecyclerView rc2 = helper.r;
                rc2.q.add(e);
                RecyclerView rc = helper.r;
                // The listener list is created on first use.
                if (rc.C == null) {
                    rc.C = new ArrayList();
                }
                rc.C.add(helper);
                helper.y = helper.new e_2();
                helper.x = new a0.g_2(helper.r.getContext(), helper.y);
            }
        }
    }
}
