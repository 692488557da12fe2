/*
 * Drives ActivityCircle as an outside start would, with extras naming calendar 1 and a fixed day,
 * then checks the T_CIRCLE row for that day directly in the database. start() builds and resumes
 * the activity. row() reads the stored circle and memo. mark() stores a circle beforehand through
 * ScheduleUtils.saveCircle. confirm() checks that the newest dialog shows a given message. The
 * tests cover saving by tapping a circle, saving a time with an alert, the delete confirmation and
 * its preference switch, and the prompt on closing with unsaved edits.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.almanac.ScheduleUtils;
import app.model.CalendarDay;
import app.model.CircleDetail;
import app.storage.CalendarDatabaseHelper;
import net.zaldatec.encircle_calendar_neo.R;

/** ActivityCircle as the list widget's double tap starts it: extras calendar_id, year, month, day. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCircleTest {
    private Context ctx;
    /**
     * The 10th of next month lies after today's clock, so the 18:55 alert built for it is a future
     * trigger time; every month has a 10th.
     */
    private final LocalDate day = LocalDate.now().plusMonths(1).withDayOfMonth(10);

    @Before
    public void setUp() {
        // Clearing the singleton makes getInstance open a helper on this test's application, so
        // rows left by an earlier test are not read.
        CalendarDatabaseHelper.instance = null;
        ctx = RuntimeEnvironment.getApplication();
    }

    private ActivityCircle start() {
        Intent intent = new Intent(ctx, ActivityCircle.class);
        // NEW_TASK matches a start from outside an activity, such as the widget named in the class
        // comment.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("calendar_id", 1);
        intent.putExtra("year", day.getYear());
        intent.putExtra("month", day.getMonthValue());
        intent.putExtra("day", day.getDayOfMonth());
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards runs any work it posted while starting.
        ActivityCircle activity = Robolectric.buildActivity(ActivityCircle.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Cursor row() {
        // The row is matched on calendar 1 and the three date parts, bound as string arguments.
        Cursor c = CalendarDatabaseHelper.getInstance(ctx).getReadableDatabase().rawQuery(
                "SELECT circle, memo FROM T_CIRCLE WHERE calendar_id = 1 AND year = ? AND month = ? AND day = ?",
                new String[]{String.valueOf(day.getYear()), String.valueOf(day.getMonthValue()), String.valueOf(day.getDayOfMonth())});
        // Returns the cursor on its first row, or null when the day has no row; callers that get a
        // cursor close it.
        return c.moveToFirst() ? c : null;
    }

    private void mark() {
        CalendarDay d = new CalendarDay();
        d.year = day.getYear();
        d.month = day.getMonthValue();
        d.day = day.getDayOfMonth();
        CircleDetail detail = new CircleDetail();
        // A known circle and memo let later asserts show that the screen prefills the memo and
        // that saving keeps circle 6.
        detail.circle = 6;
        detail.memo = "gym";
        ScheduleUtils.saveCircle(ctx, 1, d, detail, null);
    }

    private AlertDialog confirm(int id) {
        // Takes the newest dialog Robolectric has seen, asserts it is showing and that its message
        // equals the given string resource.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ctx.getString(id), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void tappingACircleSavesTheDay() {
        ActivityCircle activity = start();
        // A day with no stored row offers nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.IB_DELETE).getVisibility());
        // The leading and trailing spaces are there to show that the stored memo is trimmed to
        // "swim".
        activity.memoEdit.setText(" swim ");
        ViewPager pager = activity.findViewById(R.id.VP_MAIN);
        ((GridView) pager.getChildAt(0)).performItemClick(null, 2, 0);

        // Clicking grid position 2 on the first page is expected to store circle 3, which is the
        // 0-based position plus one under the default circle order.
        Cursor c = row();
        assertEquals(3, c.getInt(0));
        assertEquals("swim", c.getString(1));
        c.close();
        // Saving by a tap also finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savingATimeOnAMarkedDayAddsItsAlert() {
        mark();
        ActivityCircle activity = start();
        // The memo field is filled from the row that mark() stored.
        assertEquals("gym", activity.memoEdit.getText().toString());
        // The title tap opens the TimeDialog fragment; idling lets its transaction commit so the
        // tag lookup below finds it.
        activity.findViewById(R.id.LL_TITLE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimeDialog time = (TimeDialog) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TIME");
        time.timeView.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to 19:00 and confirmed; the alert list then supplies the offset from
        // that time.
        picker.updateTime(19, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Alert choice 2 leads to the 18:55 trigger asserted below, which is 19:00 minus five
        // minutes.
        time.alertView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        ((AlertDialog) time.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted result of the time dialog's OK before the memo is edited and saved.
        shadowOf(Looper.getMainLooper()).idle();
        activity.memoEdit.setText("gym 7pm");
        activity.findViewById(R.id.IB_SAVE).performClick();

        Cursor c = row();
        // Only the time and memo changed, so the circle stays 6.
        assertEquals(6, c.getInt(0));
        assertEquals("gym 7pm", c.getString(1));
        c.close();
        // The expected trigger is 18:55 on the test day in the device's default zone, as epoch
        // milliseconds.
        long at = day.atTime(18, 55).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Reading getNextAlarmClock means the alert must have been registered as an alarm clock.
        assertEquals(at, alarms.getNextAlarmClock().getTriggerTime());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteAsksFirst() {
        mark();
        ActivityCircle activity = start();
        activity.findViewById(R.id.IB_DELETE).performClick();
        AlertDialog dialog = confirm(R.string.msg_delete);
        // While the confirmation is showing, the row is still stored.
        assertNotNull(row());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row());
        assertTrue(activity.isFinishing());

        // with delete_msg off the day goes at once
        mark();
        // commit() writes synchronously, so the activity started next reads delete_msg as false.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("delete_msg", false).commit();
        activity = start();
        // Keeping the newest dialog before the click shows, by equality afterwards, that the
        // delete opened no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.IB_DELETE).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertNull(row());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingWithChangesAsksFirst() {
        ActivityCircle activity = start();
        // Any memo edit counts as a change that needs confirming before the screen closes.
        activity.memoEdit.setText("draft");
        activity.findViewById(R.id.IB_CLOSE).performClick();
        AlertDialog dialog = confirm(R.string.msg_close);
        // The screen stays open until the confirmation is accepted.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Closing through the confirmation discards the draft, so no row is written.
        assertNull(row());

        ActivityCircle unchanged = start();
        // With nothing edited, back finishes at once and no prompt is shown.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
    }
}
