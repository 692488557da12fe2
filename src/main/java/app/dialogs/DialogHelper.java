package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import net.zaldatec.encircle_calendar_neo.R;

import app.almanac.HolidayFetcher;
import app.listeners.ListenerFragment;
import app.storage.CalendarDatabaseHelper;
import app.result.OperationResult;

/**
 * Shows the app's dialogs with their listener, and dismisses the progress dialog.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Shows a dialog under a tag. ListenerFragment finds the listener by the "listener_type"
     * argument: the host activity, or the target fragment.
     */
    public static void showDialog(FragmentManager fragmentManager, DialogFragment dialog, String tag, Object listener) {
        Bundle args = dialog.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        ListenerFragment.ListenerType type;
        if (listener instanceof Activity) {
            type = ListenerFragment.ListenerType.ACTIVITY;
        } else if (listener instanceof Fragment) {
            type = ListenerFragment.ListenerType.FRAGMENT;
            dialog.setTargetFragment((Fragment) listener, 0);
        } else {
            type = ListenerFragment.ListenerType.OTHER;
        }
        args.putSerializable("listener_type", type);
        dialog.setArguments(args);
        fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    /**
     * Loads this year's and next year's holidays into T_HOLIDAY; call it on the IO executor.
     */
    public static OperationResult fetchHolidays(Context context) {
        return HolidayFetcher.fetch(context);
    }

    /**
     * The summary line of the holiday setting: the years whose holidays are stored in T_HOLIDAY.
     */
    public static String getHolidaySummary(Context context) {
        List<String> years = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = CalendarDatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.rawQuery("SELECT year FROM T_HOLIDAY GROUP BY year ORDER BY year", null);
            while (cursor.moveToNext()) {
                years.add(cursor.getInt(0) + context.getString(R.string.str_year));
            }
        } catch (Exception e) {
            CalendarDatabaseHelper.showError(context, e);
        } finally {
            CalendarDatabaseHelper.closeCursor(cursor);
        }
        if (years.isEmpty()) {
            return context.getString(R.string.str_holiday_not_registered);
        }
        return TextUtils.join(", ", years);
    }

    /**
     * Dismisses the progress dialog shown under "DIALOG_PROGRESS_WAIT".
     */
    public static void dismissProgress(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag("DIALOG_PROGRESS_WAIT");
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }
}
