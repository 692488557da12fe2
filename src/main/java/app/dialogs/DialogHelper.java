package app.dialogs;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.listeners.ListenerFragment;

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
     * Dismisses the progress dialog shown under "DIALOG_PROGRESS_WAIT".
     */
    public static void dismissProgress(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag("DIALOG_PROGRESS_WAIT");
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }
}
