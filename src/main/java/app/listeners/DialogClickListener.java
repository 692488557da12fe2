package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityBackupRestore;
import net.zaldatec.encircle_calendar_neo.ui.ActivitySetting;

/**
 * A generic {@link android.content.DialogInterface.OnClickListener}
 * which performs the chosen action on its owner activity.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

	/**
	 * 0 requires an ActivityBackupRestore owner and a MenuItem payload; any other value requires
	 * an ActivitySetting owner and a String[] payload. A mismatch throws ClassCastException.
	 */
	public final int index;

	/**
	 * The owner activity where the user action took place.
	 */
	public final AppCompatActivity owner;

	/**
	 * The object of which type depends on {@link #index}.
	 * <ul>
	 * <li>0: {@link MenuItem} that invoked restore/backup action</li>
	 * <li>other: Array of developer names, the chosen one is
	 * formatted into the market URL</li>
	 * </ul>
	 */
	public final Object payload;

	public DialogClickListener(AppCompatActivity owner, Object payload, int index) {
		this.index = index;
		this.owner = owner;
		this.payload = payload;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (index) {
			case 0:
				((ActivityBackupRestore) owner).launchFileIntent(((MenuItem) payload).getItemId());
				break;
			default:
				ActivitySetting activity = (ActivitySetting) owner;
				// which indexes the payload array, so the dialog items must be listed in the same
				// order.
				String developer = ((String[]) payload)[which];
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(String.format(activity.getString(R.string.url_market_developer), developer)));
					// Combined with NEW_TASK, CLEAR_TASK clears the target task before the
					// activity starts.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					activity.startActivity(intent);
					activity.overridePendingTransition(0, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}

	}
}
