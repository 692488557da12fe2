/*
 * Shows a modal message with no buttons and reports cancellation to its listener. newInstance
 * stores the message and a cancelable flag of false in the arguments. onCreateDialog reads them
 * back, fills the message view and applies the flag to the fragment.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

import app.listeners.ListenerFragment;
import net.zaldatec.encircle_calendar_neo.R;

public class ProgressDialog extends ListenerFragment<ProgressDialog.OnProgressCancelListener> {
    public interface OnProgressCancelListener {
        void onProgressCancel();
    }

    /**
     * ProgressDialogの生成
     * 
     * @param message メッセージ
     * @return 生成されたダイアログのインスタンス
     */
    public static ProgressDialog newInstance(String message) {
        // A dialog made here is never cancelable, so Back does not close it and it stays until
        // code dismisses it.
        ProgressDialog progress = new ProgressDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("cancelable", false);
        progress.setArguments(args);
        return progress;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // This runs only when the dialog is cancelable, and newInstance always stores false. With
        // no listener the cancel is ignored.
        if (listener != null) {
            listener.onProgressCancel();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // These defaults apply when the fragment has no arguments: an empty message and no cancel.
        boolean cancelable = false;
        String message = "";
        final FragmentActivity activity = requireActivity();

        // まずレイアウトを展開しビューを得る
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        final View view = inflater.inflate(R.layout.dialog_progress, activity.findViewById(R.id.dialog_root));

        // 引数からデータを取得する
        BaseBundle args = getArguments();
        if (args != null) {
            // A missing key gives null for the message and false for the flag.
            message = args.getString("message");
            cancelable = args.getBoolean("cancelable");
        }
        // メッセージを設定
        TextView title = view.findViewById(R.id.TV_MESSAGE);
        title.setText(message);

        // ダイアログを生成
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogAlert);
        builder.setView(view);

        // ダイアログの生成
        AlertDialog alertDialog = builder.create();
        // Touches outside never cancel. Whether Back cancels is decided by the flag passed to the
        // fragment's setCancelable just below.
        alertDialog.setCanceledOnTouchOutside(false);
        // 得たキャンセルフラグを渡す
        setCancelable(cancelable);

        return alertDialog;
    }
}
