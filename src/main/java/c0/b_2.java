package c0;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;

import net.zaldatec.encircle_calendar_neo.ui.ActivityBackupRestore.BackupRestoreFragment;

/**
 * The silent sign-in's success listener: keeps the account and refreshes the Drive state.
 */
public final class b_2 implements OnSuccessListener<GoogleSignInAccount> {
    public final BackupRestoreFragment fragment;

    public b_2(BackupRestoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(GoogleSignInAccount account) {
        fragment.signedInAccount = account;
        fragment.updateDriveState();
    }
}
