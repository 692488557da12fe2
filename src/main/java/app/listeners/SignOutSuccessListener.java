package app.listeners;

import com.google.android.gms.tasks.OnSuccessListener;

import net.zaldatec.encircle_calendar_neo.ui.ActivityBackupRestore.BackupRestoreFragment;

/**
 * The sign-out's success listener: with the old sign-in gone, starts the sign-in for the chosen
 * account name.
 */
public final class SignOutSuccessListener implements OnSuccessListener<Void> {
    public final BackupRestoreFragment fragment;

    public SignOutSuccessListener(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Void unused) {
        fragment.startSignIn();
    }
}
