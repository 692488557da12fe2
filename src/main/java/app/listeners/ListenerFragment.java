package app.listeners;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A parent fragment for attaching listeners from a parent fragment
 * and/or an activity.
 *
 * @param <Interface> an interface which must be implemented by
 *                    the host activity/fragment and will be notified
 *                    when the user actions take place in this dialog/fragment.
 */
public abstract class ListenerFragment<Interface> extends DialogFragment {

	public Interface listener;

	/**
	 * Defines listener types
	 */
	public enum ListenerType {
		ACTIVITY,
		FRAGMENT,
		OTHER;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void onAttach(Context context) {
		super.onAttach(context);
		final Bundle args = getArguments();

		if (args != null) {
			// A missing type or OTHER leaves listener null.
			ListenerType type = (ListenerType) args.getSerializable("listener_type");
			// The cast to a type variable is unchecked, so a host that lacks the interface fails
			// only where listener is later used, not here.
			if (type == ListenerType.ACTIVITY) {
				// Expect the host activity to implement the listener interface
				// to see user actions happened in this fragment
				listener = ((Interface) context);
			} else if (type == ListenerType.FRAGMENT) {
				// Expect the parent fragment to implement the listener interface
				// to see user actions happened in this fragment
				listener = ((Interface) getTargetFragment());
				// If the parent yields no listener, the dialog is dismissed.
				if(listener == null) dismiss();
			}
		}
	}
}
