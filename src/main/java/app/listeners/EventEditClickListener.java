package app.listeners;

import android.app.TimePickerDialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.TimeDialog;

/**
 * action 0 opens the time picker, 1 the alert list, 2 reports the values, and 3 or any other value
 * asks before removing the time.
 */
public final class EventEditClickListener implements View.OnClickListener {
    public final TimeDialog fragment;
    public final int action;

    public EventEditClickListener(final TimeDialog f, final int num) {
        fragment = f;
        action = num;
    }

    @Override
    public void onClick(final View v) {
        TimeDialog f = fragment;
        switch (action) {
            case 0:
                // The picker uses 24-hour mode and starts at f.hour:f.minute. The picked time
                // reaches TimeSetListener.
                final TimePickerDialog dialog = new TimePickerDialog(f.activity, R.style.MyDialogAlertEmptyWidth, new TimeSetListener(f), f.hour, f.minute, true);
                dialog.show();
                break;
            case 1:
                final AlertDialog.Builder builder = new AlertDialog.Builder(f.activity);
                builder.f(R.string.str_set_alert);
                builder.c();
                builder.d(null);
                final String[] alertText = f.C().getStringArray(R.array.arr_alert);
                // The choices come from arr_alert. A tap goes to EventEditDialogListener action 0,
                // which stores the tapped index as alertIndex.
                builder.a.n = alertText;
                builder.a.p = new EventEditDialogListener(f, 0);
                builder.a.u = f.alertIndex;
                builder.a.t = true;
                builder.g();
                break;
            case 2:
                // Without a listener, the time is not reported but the dialog still closes.
                if (f.listener != null) {
                    f.listener.onTimeSet(f.hour, f.minute, f.alertIndex, f.A);
                }
                f.q0(false, false);
                break;
            case 3:
            default:
                final AlertDialog.Builder newBuilder = new AlertDialog.Builder(f.activity);
                newBuilder.b(R.string.msg_delete_time);
                newBuilder.c();
                newBuilder.d(new EventEditDialogListener(f, 1));
                newBuilder.g();
                break;
        }
    }
}
