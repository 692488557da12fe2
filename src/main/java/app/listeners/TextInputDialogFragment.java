/*
 * Shows a dialog with one text field for editing a string and reports either a confirmed value or
 * a cancel to its Callback listener. onCreateDialog reads the title, the starting text and whether
 * empty input is refused from the arguments. It hands editor, show and key events to helper
 * listeners built on this fragment. The static confirm checks the trimmed text and delivers it.
 * tryClose cancels at once if nothing changed and otherwise asks before discarding.
 */
package app.listeners;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

import net.zaldatec.encircle_calendar_neo.R;

public class TextInputDialogFragment extends ListenerFragment<TextInputDialogFragment.Callback> {
    public FragmentActivity activity;
    public EditText editText;
    public String title;
    public String originalText;
    public boolean emptyCheck;

    public interface Callback {
        void onConfirm(String tag, String text);

        void onCancelled();
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = requireActivity();

        final Bundle args = getArguments();
        // Without arguments the fields keep their defaults: a null title and text, and no empty
        // check.
        if (args != null) {
            title = args.getString("dialog_title");
            originalText = args.getString("text");
            emptyCheck = args.getBoolean("empty_check");
        }

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        final View layout = inflater.inflate(R.layout.dialog_text, activity.findViewById(R.id.dialog_root));
        editText = layout.findViewById(R.id.ET_VALUE);
        // Puts the cursor after the starting text so typing continues at its end.
        editText.setText(originalText);
        if (originalText != null)
            editText.setSelection(originalText.length());
        editText.setOnEditorActionListener(new TextInputEditorActionListener(this));
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogAlert);
        builder.setView(layout);
        builder.setTitle(title);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        // Outside touches never close the dialog. Back presses go to TextInputBackKeyListener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new TextInputDialogShowListener(this, dialog));
        dialog.setOnKeyListener(new TextInputBackKeyListener(this));
        return dialog;
    }

    public static void confirm(final TextInputDialogFragment fragment) {
        // Input that trims to empty is refused only when emptyCheck is set. A toast then names the
        // field by its title, focus returns to the text, and the dialog stays open.
        if (fragment.emptyCheck && TextUtils.isEmpty(fragment.editText.getText().toString().trim())) {
            Toast.makeText(fragment.activity, fragment.title + fragment.getString(R.string.msg_is_empty), Toast.LENGTH_SHORT).show();
            fragment.editText.requestFocus();
        } else {
            if (fragment.listener != null) {
                // The listener receives the text with surrounding spaces trimmed.
                fragment.listener.onConfirm(fragment.getTag(), fragment.editText.getText().toString().trim());
            }
            fragment.dismiss();
        }
    }

    public static void tryClose(final TextInputDialogFragment fragment) {
        // The comparison uses the untrimmed text, so added spaces count as a change. A null
        // originalText never matches, so closing then always asks.
        if (fragment.editText.getText().toString().equals(fragment.originalText)) {
            Objects.requireNonNull(fragment.getDialog()).cancel();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
            builder.setMessage(R.string.msg_close);
            builder.setNegativeButton(android.R.string.cancel, null);
            // OK passes the input dialog to CancelClickListener; Cancel only closes this question.
            builder.setPositiveButton(android.R.string.ok, new CancelClickListener(fragment.getDialog()));
            builder.create().show();
        }
    }
}
