/*
 * Shows a full-width dialog listing the circles in a horizontal row, where the user can drag them
 * to reorder or tap one to rename it. Reordering is saved straight away as a comma-joined
 * "circle_list" setting. Tapping opens a TextInputDialogFragment, and the name comes back through
 * onConfirm, which stores it for the tapped circle. The fields carry state between these steps:
 * onCreateDialog sets activity before the inner dialog's onCreate uses it, that onCreate creates
 * settings, and each tap sets circleId for the later onConfirm.
 */
package app.listeners;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import net.zaldatec.encircle_calendar_neo.R;
import app.dialogs.DialogHelper;
import app.storage.SettingsStore;

public class SortCircleDialogFragment extends ListenerFragment implements TextInputDialogFragment.Callback {

    public FragmentActivity activity;
    public SettingsStore settings;
    public int circleId;

    @Override
    public final void onConfirm(String tag, String name) {
        // Other tags are ignored. The key joins "circle_name" directly to the id, so circle 4 is
        // stored under "circle_name4".
        if (tag.equals("DIALOG_NAME")) {
            settings.putString("circle_name" + circleId, name);
        }
    }

    @Override
    public final void onCancelled() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = requireActivity();
        SortDialog dialog = new SortDialog(activity);
        // Touches outside do not close the dialog, so it closes only through the close button or
        // Back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public final class SortDialog extends Dialog {
        public SortDialog(FragmentActivity activity) {
            super(activity, R.style.MyDialogAlertFullWidth);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_circle_sort);

            settings = new SettingsStore(activity);

            findViewById(R.id.IB_CLOSE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });

            RecyclerView recyclerView = findViewById(R.id.RV_MAIN);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            final CircleSortAdapter adapter = new CircleSortAdapter(activity);
            recyclerView.setAdapter(adapter);
            adapter.listener = new CircleSortAdapter.OnCircleClickListener() {
                @Override
                public void onCircleClicked(int position) {
                    // The name of the tapped circle is edited; onConfirm stores it for circleId.
                    circleId = Integer.parseInt(adapter.circles.get(position));
                    TextInputDialogFragment fragment = new TextInputDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("dialog_title", getString(R.string.str_circle_name));
                    args.putString("text", settings.getCircleName(circleId));
                    // The input dialog gets the current name as its starting text, and its
                    // "empty_check" flag is set.
                    args.putBoolean("empty_check", true);
                    fragment.setArguments(args);
                    // The callback target is this fragment, so the name comes back to onConfirm
                    // under the "DIALOG_NAME" tag.
                    DialogHelper.showDialog(getParentFragmentManager(), fragment, "DIALOG_NAME", SortCircleDialogFragment.this);
                }
            };
            ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
                @Override
                public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                    // The dragged circle takes the new place, and the new order is stored at once.
                    int fromPosition = from.getAdapterPosition();
                    int toPosition = to.getAdapterPosition();
                    // Swaps the two entries. For example, the list 1,2,3 with a move from 0 to 1
                    // becomes 2,1,3, stored as "2,1,3". Returning true tells the helper the move
                    // was applied.
                    Collections.swap(adapter.circles, fromPosition, toPosition);
                    adapter.notifyItemMoved(fromPosition, toPosition);
                    settings.putString("circle_list", TextUtils.join(",", adapter.circles));
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                }
            };
            // Attach the touch helper to the list, detaching it from any previous one first
            new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
        }
    }
}
