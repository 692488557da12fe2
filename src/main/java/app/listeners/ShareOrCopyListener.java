/*
 * Acts on the option picked for a circle on the main screen: position 0 shares its text, 1 copies
 * it and 2 deletes the circle, while any other position does nothing. For sharing and copying, the
 * text is only the memo when the day field is 0; otherwise it is a localized date line with the
 * weekday, followed by the memo. Copying also keeps a clone of the day's circle on the activity
 * and shows the paste button. Deleting asks first unless the delete_msg setting is off.
 */
package app.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.model.CalendarDay;
import app.model.CircleDetail;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;

public final class ShareOrCopyListener implements DialogInterface.OnClickListener {
    public final CalendarDay shareData;
    public final CircleDetail shareContent;
    public final ActivityMain.MainFragment mainFragment;
    public final ActivityMain activity;

    public ShareOrCopyListener(final ActivityMain.MainFragment fragment, final CalendarDay date, final CircleDetail contents, final ActivityMain activityMain) {
        mainFragment = fragment;
        shareData = date;
        shareContent = contents;
        activity = activityMain;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final ActivityMain.MainFragment fragment = mainFragment;
        final ActivityMain act = activity;

        if (which == 0 || which == 1) {
            String shareString = "";
            final CalendarDay day = shareData;
            final CircleDetail circle = shareContent;
            if (day.day == 0) {
                shareString = circle.memo;
            } else {
                final StringBuilder shareText = new StringBuilder();
                final Context context = act.getApplicationContext();
                final int year = day.year;
                final int month = day.month;
                final int date = day.day;
                final int weekDay = day.dayOfWeek;
                final String[] weekTitles = context.getResources().getStringArray(R.array.arr_week);
                // Move the first weekday title to the end of the list
                final ArrayList<String> weekList = new ArrayList<>(Arrays.asList(weekTitles));
                // Rotates the titles so that weekDay 1 maps to the second entry of arr_week and
                // the last weekDay maps to the first. For titles A to G, the list becomes B, C, D,
                // E, F, G, A.
                weekList.remove(weekTitles[0]);
                weekList.add(weekTitles[0]);
                final StringBuilder dateText = new StringBuilder();
                // weekDay minus one indexes the rotated list, so weekDay must fall between 1 and
                // the list's length.
                if (date > 0) {
                    dateText.append(year)
                            .append(context.getString(R.string.str_year))
                            .append(month)
                            .append(context.getString(R.string.str_month))
                            .append(date)
                            .append(context.getString(R.string.str_day))
                            .append("(")
                            .append(weekList.get(weekDay - 1))
                            .append(")");
                }
                shareText.append(dateText.toString())
                        .append("\n")
                        .append(circle.memo);
                shareString = shareText.toString();
            }
            // Any exception while building or starting the chooser is printed and otherwise
            // ignored.
            if (which == 0) try {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);

                final Intent chooser = Intent.createChooser(intent, act.getString(R.string.str_share));
                // The chooser starts in a new task, and any task already holding it is cleared.
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                act.startActivity(chooser);
                // Passing 0 and 0 turns off the transition animation.
                act.overridePendingTransition(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            } else {
                // Stored before the clipboard step, so it is set even when no clipboard service is
                // available.
                act.copiedCircle = day.circleDetail.clone();

                final Context ctx = act.getApplicationContext();
                ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("", shareString);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(ctx, R.string.msg_clipboard_copy, Toast.LENGTH_SHORT).show();
                }

                // The paste button appears whether or not the clipboard received the text.
                fragment.pasteButton.setVisibility(View.VISIBLE);
            }
        } else if (which == 2) {
            // delete_msg defaults to true, so confirmation is asked unless the setting is off. Its
            // OK runs DialogActionListener code 0, which makes the same deleteCircle call.
            if (fragment.settings.getBoolean("delete_msg", true)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setMessage(R.string.msg_delete);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, new DialogActionListener(fragment, 0));
                builder.show();
            } else {
                fragment.deleteCircle();
            }
        }
    }
}
