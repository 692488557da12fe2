/*
 * Builds a modal dialog that asks for a file name, prefilled from the "file_name" argument, and
 * reports the name with the "ext" argument appended. onCreateDialog must run first, because it
 * stores the activity, extension and text field that the static submit later reads. submit rejects
 * blank input with a toast. Otherwise it trims the name, adds the extension if needed, passes the
 * name with the fragment tag to the listener and dismisses the dialog.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

import app.listeners.DialogShowListener;
import app.listeners.EditorActionListener;
import app.listeners.ListenerFragment;
import net.zaldatec.encircle_calendar_neo.R;

public class FileNameDialog extends ListenerFragment<FileNameDialog.OnFileNameListener> {
    /**
     * These three fields are set in onCreateDialog and read by submit. They stay null until the
     * dialog has been created.
     */
    public FragmentActivity activity;
    public String extension;
    public EditText fileNameEdit;

    // ファイル名確定時のリスナー
    public interface OnFileNameListener {
        void onFileNameEntered(String title, String fileName);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = requireActivity();
        final View view;
        extension = requireArguments().getString("ext");
        // まずレイアウトを展開しビューを得る
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        view = inflater.inflate(R.layout.dialog_file_name, activity.findViewById(R.id.dialog_root));
        fileNameEdit = view.findViewById(R.id.ET_VALUE);
        fileNameEdit.setText(requireArguments().getString("file_name"));
        // Selecting the whole prefilled name lets typing replace it at once.
        fileNameEdit.selectAll();
        fileNameEdit.setOnEditorActionListener(new EditorActionListener(this));

        // ダイアログを生成
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogAlert);
        builder.setView(view);
        builder.setTitle(R.string.dialog_title_file_name);
        // The buttons get no click handler here. Instead, the built dialog is handed to
        // DialogShowListener when it is shown.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        // ダイアログの生成
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogShowListener(this, alertDialog));
        
        return alertDialog;
    }

    public static void submit(final FileNameDialog dialog) {
        // Whitespace alone counts as blank, because the text is trimmed before the check. Focus
        // goes back to the field so the user can retype.
        if (TextUtils.isEmpty(dialog.fileNameEdit.getText().toString().trim())) {
            Toast.makeText(dialog.activity, dialog.getString(R.string.msg_file_name_blank), Toast.LENGTH_SHORT).show();
            dialog.fileNameEdit.requestFocus();
        }
        else {
            String fileName = dialog.fileNameEdit.getText().toString().trim();
            // The extension is appended only when it is missing. For example, with ".csv", "plan"
            // becomes "plan.csv" and "plan.csv" stays as it is. The match is case-sensitive.
            if (!fileName.endsWith(dialog.extension)) {
                fileName += dialog.extension;
            }
            if (dialog.listener != null) {
                // The fragment tag tells the listener which request this name answers. With no
                // listener the name is dropped, but the dialog still closes.
                dialog.listener.onFileNameEntered(dialog.getTag(), fileName);
            }
            dialog.dismiss();
        }
    }
}
