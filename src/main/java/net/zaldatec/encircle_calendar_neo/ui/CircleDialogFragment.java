/*
 * Edits one circle entry of a day: its time, alert, memo and, for a non-zero day, the chosen
 * circle mark. CircleDialog reads the day and a CircleDetail from the fragment arguments and
 * starts with an empty CircleDetail when none is given. It keeps a clone as originalData, so
 * confirmClose() can tell whether anything changed. Time changes arrive through the TimeDialog
 * callbacks tagged "DIALOG_TIME", and the pager adapter shows the circle choices on two grid
 * pages. Buttons, the key listener and grid clicks are handled by listener objects that get this
 * dialog or adapter and reach the fragment through its public fields.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import net.zaldatec.encircle_calendar_neo.R;

import app.almanac.ScheduleUtils;
import app.listeners.ActionClickListener;
import app.listeners.BackKeyListener;
import app.listeners.CircleListAdapter;
import app.listeners.DialogActionListener;
import app.listeners.ItemClickListener;
import app.listeners.ItemLongClickListener;
import app.listeners.ListenerFragment;
import app.listeners.MemoDialogClickListener;
import app.listeners.CircleDialogShowListener;
import app.model.CircleDetail;
import app.storage.SettingsStore;

public class CircleDialogFragment
        extends ListenerFragment<CircleDialogFragment.CircleListener>
        implements TimeDialog.OnTimeChangeListener
{
    // Parameters.
    public FragmentActivity activity;
    public int day;
    /**
     * The working copy that the time callbacks and the dialog's listeners edit. originalData is
     * the clone of it taken at the end of CircleDialog.onCreate().
     */
    public CircleDetail circleData;
    public CircleDetail originalData;

    // Views.
    public TextView timeView;
    public ImageView alertIcon;
    public EditText memoEdit;
    public TextView toastView;


    // Event listener of [TimeDialog.OnTimeChangeListener].
    @Override
    public final void onTimeSet(
            int hour,
            int minute,
            int alertIndex,
            String tag
    )
    {
        // Only callbacks tagged DIALOG_TIME change this entry. Any other tag leaves everything
        // untouched.
        if (tag.equals("DIALOG_TIME"))
        {
            circleData.hour = hour;
            circleData.minute = minute;
            circleData.alert = alertIndex;
            timeView.setText(ScheduleUtils.formatHourMinute(hour, minute));
            // The alert icon is shown only for a non-zero alert index.
            alertIcon.setVisibility(circleData.alert == 0 ? View.GONE : View.VISIBLE);
        }
    }

    // Event listener of [TimeDialog.OnTimeChangeListener].
    @Override
    public final void onTimeRemoved(
            String tag
    )
    {
        if (tag.equals("DIALOG_TIME"))
        {
            // -1/-1 marks no time. alert is reset to 0, which also hides the alert icon.
            circleData.hour = -1;
            circleData.minute = -1;
            circleData.alert = 0;
            timeView.setText(ScheduleUtils.formatHourMinute(-1, -1));
            alertIcon.setVisibility(circleData.alert == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        activity = requireActivity();
        Dialog dialog =
                new CircleDialog(activity);
        dialog.setCanceledOnTouchOutside(false);
        // Key events on the dialog go to a BackKeyListener that holds this fragment.
        dialog.setOnKeyListener(new BackKeyListener(this));
        return dialog;
    }

    public final void confirmClose()
    {
        // Check whether data was changed.
        if (memoEdit.getText().toString().equals(circleData.memo)
                && circleData.equals(originalData))
        {
            dismiss();
        }
        else
        {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity);
            builder.setMessage(R.string.msg_close);
            builder.setNegativeButton(android.R.string.cancel, null);
            // Only the OK button acts, through DialogActionListener with this fragment. Cancel
            // only closes the prompt, and the circle dialog stays open.
            builder.setPositiveButton(android.R.string.ok, new DialogActionListener(this, 1));
            builder.show();
        }
    }


    // [Class] Main Dialog //////////////////////////////////////////////////////////////////////

    public final class CircleDialog
            extends Dialog
    {
        public final CircleDialogFragment fragment = CircleDialogFragment.this;

        // Constructor.
        public CircleDialog(
                FragmentActivity activity
        )
        {
            super(activity, R.style.MyDialogAlertFullWidth);
        }

        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_circle);

            SettingsStore settings = new SettingsStore(activity);
            // The arguments belong to the fragment. Without them, day keeps its field value, which
            // is 0 on a fresh fragment.
            Bundle data = getArguments();
            boolean isNewRecord = false;
            if (data != null)
            {
                day = data.getInt("day");
                circleData = data.getParcelable("data_circle");
            }
            // With no stored circle, this is a new record: an empty CircleDetail is used, and the
            // delete button is hidden below.
            if (circleData == null)
            {
                isNewRecord = true;
                circleData = new CircleDetail();
            }

            // Make the title clickable when a day is set.
            if (day > 0)
            {
                findViewById(R.id.LL_TITLE).setOnClickListener(
                        new MemoDialogClickListener(this, 0)
                );
            }

            TextView dayNumView = findViewById(R.id.TV_DAY);
            dayNumView.setText(String.valueOf(day));
            // Day 0 hides the day number and its label and shows the TV_MEMO view instead. The
            // pager is hidden for day 0 as well.
            dayNumView.setVisibility(day == 0 ? View.GONE : View.VISIBLE);
            findViewById(R.id.TV_DAY_STR).setVisibility(day == 0 ? View.GONE : View.VISIBLE);
            findViewById(R.id.TV_MEMO).setVisibility(day == 0 ? View.VISIBLE : View.GONE);

            timeView = findViewById(R.id.TV_TIME);
            timeView.setText(
                    Html.fromHtml(
                            ScheduleUtils.formatHourMinute(circleData.hour, circleData.minute),
                            Html.FROM_HTML_MODE_LEGACY
                    )
            );
            alertIcon = findViewById(R.id.IV_ALERT);
            alertIcon.setVisibility(circleData.alert == 0 ? View.GONE : View.VISIBLE);

            memoEdit = findViewById(R.id.ET_MEMO);
            memoEdit.setText(circleData.memo);
            // Placing the cursor at the end calls memo.length(), so circleData.memo must not be
            // null here.
            memoEdit.setSelection(circleData.memo.length());

            // Initialize circle selecting pager.
            toastView = findViewById(R.id.TV_TOAST);
            ViewPager pager = findViewById(R.id.VP_MAIN);
            if (day == 0)
            {
                pager.setVisibility(View.GONE);
            }
            else
            {
                pager.setAdapter(new CirclePagerAdapter(activity));
                // The setting is a comma-separated list of circle values, with 1 to 11 as the
                // default.
                String[] circleValues = settings.getString("circle_list", "1,2,3,4,5,6,7,8,9,10,11").split(",");
                int pos = Arrays.asList(circleValues).indexOf(String.valueOf(circleData.circle));
                // A circle that is not in the list is replaced by the first listed value, but pos
                // stays -1, so page 0 is shown.
                if (pos == -1)
                {
                    circleData.circle = Integer.parseInt(circleValues[0]);
                }
                // Page 1 is chosen once the index reaches 5 for an 11-entry list, or 6 for a list
                // of any other length. With the default list, circle 6 has index 5 and opens page
                // 1, while circle 5 has index 4 and opens page 0.
                pager.setCurrentItem(pos >= (circleValues.length == 11 ? 5 : 6) ? 1 : 0);
            }
            // The clone is taken after the circle may have been reset above, so that reset alone
            // does not count as a change in confirmClose().
            originalData = circleData.clone();

            // Assign button press events.
            ImageButton deleteButton = findViewById(R.id.IB_DELETE);
            deleteButton.setVisibility(isNewRecord ? View.GONE : View.VISIBLE);
            deleteButton.setOnClickListener(
                    new ActionClickListener
                            (
                                    this,
                                    3,
                                    settings
                            )
            );
            findViewById(R.id.IB_SAVE).setOnClickListener(new MemoDialogClickListener(this, 1));
            findViewById(R.id.IB_CLOSE).setOnClickListener(new MemoDialogClickListener(this, 2));
            setOnShowListener(new CircleDialogShowListener(this));
        }
    }


    // [Class] Circle Pager Adapter /////////////////////////////////////////////////////////////

    public final class CirclePagerAdapter
            extends PagerAdapter
    {
        // Layout inflater.
        public final LayoutInflater inflater;

        // Context.
        public final Context context;

        public final CircleDialogFragment fragment = CircleDialogFragment.this;

        // Constructor.
        public CirclePagerAdapter(
                FragmentActivity activity
        )
        {
            inflater =
                    (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            context = activity;
        }

        @Override
        public final int getCount()
        {
            // There are always two pages. Page indexes 0 and 1 are passed to CircleListAdapter as
            // 1 and 2.
            return 2;
        }

        @Override
        public final Object instantiateItem(
                ViewGroup container,
                int position
        )
        {
            View view =
                    inflater.inflate(R.layout.pager_circle, container, false);

            GridView gridView = view.findViewById(R.id.GV_MAIN);
            gridView.setScrollingCacheEnabled(false);
            // The transparent_circle preference is read again each time a page is built.
            boolean hasTransparent = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("transparent_circle", false);
            // Page 0 gets 5 columns unless transparent_circle is on. Page 1 always gets 6.
            int columnSize = position == 0 && !hasTransparent ? 5 : 6;
            gridView.setNumColumns(columnSize);
            gridView.setAdapter(
                    new CircleListAdapter
                            (
                                    context,
                                    position + 1,
                                    circleData.circle
                            )
            );
            gridView.setOnItemClickListener(new ItemClickListener(2, this));
            gridView.setOnItemLongClickListener(new ItemLongClickListener(2, this));

            // The view must be added to the container and returned as the page object.
            // isViewFromObject() matches them with equals(), and destroyItem() removes the same view.
            container.addView(view);
            return view;
        }

        @Override
        public final void destroyItem(
                ViewGroup container,
                int position,
                Object object
        )
        {
            container.removeView((View) object);
        }

        @Override
        public final boolean isViewFromObject(
                View view,
                Object object
        )
        {
            return view.equals(object);
        }
    }


    // [Interface] Circle Listener //////////////////////////////////////////////////////////////

    public interface CircleListener
    {
        void onCircleSaved(CircleDetail circleData);

        void onCircleDeleted();
    }
}
