/*
 * Presents a settings screen for backing up and restoring app data, either through a user-picked
 * local document location or through Google Drive under a chosen Google account. The activity
 * handles the options menu for manual backup and restore: it launches the system document picker,
 * keeps the returned URI in backupUri, and hands the work to an I/O executor while a progress
 * dialog is shown. The nested preference fragment stores the chosen account name and runs Google
 * sign-in with the drive.file scope. Once an account is signed in, it builds a Drive client and
 * starts a background task, and updateDriveState enables or clears the preferences to match.
 * Results from the pickers and from sign-in come back through each class's onActivityResult and
 * are dispatched by request code.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.almanac.ScheduleUtils;
import app.auth.TokenCredential;
import app.dialogs.DialogHelper;
import app.listeners.BackupDialogClickListener;
import app.listeners.BackupTask;
import app.listeners.DialogClickListener;
import app.listeners.SignOutSuccessListener;
import app.storage.SettingsStore;
import app.storage.TaskExecutors;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInCommon;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.api.internal.SupportLifecycleFragmentImpl;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnSuccessCompletionListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskOnStopCallback;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import app.tasks.BackgroundTask;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.zaldatec.encircle_calendar_neo.R;

/**
 * Receives the name typed into FileNameDialog through OnFileNameListener. backupUri is set here
 * before any background work is started with this activity as an argument.
 */
public class ActivityBackupRestore extends AppCompatActivity implements FileNameDialog.OnFileNameListener {
    /**
     * Last URI chosen in a picker: a directory tree after a backup pick (request 90) or a single
     * document after a restore pick (request 91). It stays null until a pick succeeds.
     */
    public Uri backupUri;

    /**
     * Opens the system picker for the given menu item: a directory tree for backup, or one
     * openable file of type application/octet-stream for restore. Any other id returns without
     * launching anything. The request code, 90 or 91, tells onActivityResult which branch to take.
     */
    public final void launchFileIntent(int itemId) {
        Intent intent;
        int requestCode;
        if (itemId == R.id.M_MANUAL_BACKUP) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            requestCode = 90;
        } else if (itemId == R.id.M_MANUAL_RESTORE) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            requestCode = 91;
        } else {
            return;
        }
        startActivityForResult(intent, requestCode);
        // Passing 0 for both animations suppresses the transition. The same call follows finish
        // and onResume, so this screen opens and closes without animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Runs after the user confirms the name dialog that onActivityResult shows with tag
     * DIALOG_BACKUP_NAME; other tags are ignored. The progress dialog is shown first, then the
     * entered name is passed to a BackgroundTask on the I/O executor, so the work runs off the UI
     * thread.
     */
    @Override
    public final void onFileNameEntered(String tag, String result) {
        if (tag.equals("DIALOG_BACKUP_NAME")) {
            DialogHelper.showDialog(getSupportFragmentManager(), ProgressDialog.newInstance(getString(R.string.msg_please_wait)), "DIALOG_PROGRESS_WAIT", this);
            TaskExecutors.getInstance().ioExecutor.execute(new BackgroundTask(this, 8, result));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 90) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                // Taking persistable read and write permission keeps the URI usable after this
                // activity finishes or the process restarts; without it, access lasts only as long
                // as the one-time grant.
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                backupUri = data.getData();
                // The app name sits inside single quotes so SimpleDateFormat copies it as literal
                // text. It is followed by an underscore, the date as year, month and day digits,
                // another underscore, and the local time as hour, minute and second digits.
                String fileName = new SimpleDateFormat("'" + getString(R.string.app_name) + "'_yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));

                FragmentManager fm = getSupportFragmentManager();
                FileNameDialog dialog = new FileNameDialog();
                Bundle args = new Bundle();
                args.putString("file_name", fileName);
                // The suggested name and the .db extension reach the dialog as separate arguments.
                args.putString("ext", ".db");
                dialog.setArguments(args);
                DialogHelper.showDialog(fm, dialog, "DIALOG_BACKUP_NAME", this);
            }
        } else if (requestCode == 91) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                backupUri = data.getData();
                // Restore needs no file name, so the progress dialog and the SmallTask start as
                // soon as the file is picked.
                DialogHelper.showDialog(getSupportFragmentManager(), ProgressDialog.newInstance(getString(R.string.msg_please_wait)), "DIALOG_PROGRESS_WAIT", this);
                TaskExecutors.getInstance().ioExecutor.execute(new app.tasks.SmallTask(6, this));
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Removing the saved fragment state before super.onCreate stops the FragmentManager from
        // restoring the old BackupRestoreFragment. The replace below then installs exactly one
        // fresh instance instead of adding to a restored one.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.setting, new BackupRestoreFragment());
        transaction.commit();

        ActionBar bar = getSupportActionBar();
        // The action bar may be absent with some themes, so it is checked for null before the up
        // button is turned off.
        if (bar != null) bar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_backup_restore, menu);
        return true;
    }

    /**
     * Backup launches the picker directly. Restore first asks for confirmation with
     * msg_restore_check, and only the OK button continues, through a DialogClickListener that
     * receives the selected item. Items not handled here fall through to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.M_MANUAL_BACKUP) {
            launchFileIntent(item.getItemId());
            return true;
        }
        if (itemId == R.id.M_MANUAL_RESTORE) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_restore_check);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener(this, item, 0));
            builder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
    }

    /**
     * Drive backup settings. The signed-in account, the sign-in client and the Drive service are
     * fields shared by the click listener, the sign-in flow and updateDriveState. The activity
     * captured in onCreatePreferences serves as the context throughout.
     */
    public static class BackupRestoreFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, ProgressDialog.OnProgressCancelListener {
        /**
         * Request codes for the account chooser and the sign-in screen; onActivityResult branches
         * on them.
         */
        private final int RC_CHOOSE_ACCOUNT = 1;
        private final int RC_SIGN_IN = 2;

        /**
         * Assigned in onCreatePreferences. Each key must exist in pref_backup_restore, or
         * requireNonNull throws there.
         */
        public Preference accountPref;
        public Preference backupPref;
        public Preference restorePref;

        /**
         * Holds the chosen account name under account_name. A non-empty name starts sign-in as
         * soon as the preferences are created.
         */
        public SettingsStore accountStore;

        public GoogleSignInClient signInClient;
        /**
         * Non-null only after a successful sign-in, or when the stored library account already has
         * every requested scope. updateDriveState enables backup based on this field.
         */
        public GoogleSignInAccount signedInAccount;
        /**
         * Rebuilt by updateDriveState each time an account is signed in.
         */
        public Drive driveService;

        public FragmentActivity activity;

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == RC_CHOOSE_ACCOUNT) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The new name is saved and shown first. The old account is dropped so
                        // backup stays disabled until sign-in for the new name finishes.
                        accountStore.putString("account_name", accountName);
                        accountPref.setSummary(accountName);
                        signedInAccount = null;
                        updateDriveState();
                        // Without a client yet, a full sign-in runs for the stored name. Otherwise
                        // the client's task gets a SignOutSuccessListener as its listener.
                        if (signInClient == null) {
                            startSignIn();
                        } else {
                            // Signing out of the previous client returns a task. The listener
                            // built next is run on the main-thread executor once that task
                            // succeeds.
                            Task task = signInClient.signOut();
                            final FragmentActivity activity = this.activity;
                            final SignOutSuccessListener onSuccessListener = new SignOutSuccessListener(this);

                            final OnSuccessCompletionListener listener = new OnSuccessCompletionListener(com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD, onSuccessListener);
                            task.listenerQueue.add(listener);

                            // The listener is also registered, through a weak reference, with a
                            // TaskOnStopCallback on the activity's lifecycle fragment, which ties
                            // it to the activity's lifecycle. A new callback is created when none
                            // is registered yet.
                            LifecycleFragment lifecycleFragment = LifecycleCallback.getFragment(activity);
                            TaskOnStopCallback stopCallback = ((SupportLifecycleFragmentImpl) lifecycleFragment).getCallbackOrNull(TaskOnStopCallback.class, "TaskOnStopCallback");
                            if (stopCallback == null) {
                                stopCallback = new TaskOnStopCallback(lifecycleFragment);
                            }
                            synchronized (stopCallback.listeners) {
                                stopCallback.listeners.add(new WeakReference<>(listener));
                            }

                            // If sign-out finished before the listener was queued, this delivers
                            // the result now; otherwise the listener waits in the queue.
                            task.flushIfComplete();
                        }
                    }
                }
            } else if (requestCode == RC_SIGN_IN) {
                // Only RESULT_OK is handled. A cancelled sign-in leaves signedInAccount null, as
                // startSignIn set it before launching, so backup stays disabled.
                if (resultCode == Activity.RESULT_OK) {
                    GoogleSignInResult result;
                    // No data gives RESULT_INTERNAL_ERROR. An account in the extras gives
                    // RESULT_SUCCESS, whatever status extra came with it. Without an account, the
                    // status extra is used, or RESULT_INTERNAL_ERROR when that is missing too.
                    if (data == null) {
                        result = new GoogleSignInResult(null, Status.RESULT_INTERNAL_ERROR);
                    } else {
                        Status status = (Status) data.getParcelableExtra("googleSignInStatus");
                        GoogleSignInAccount account = (GoogleSignInAccount) data.getParcelableExtra("googleSignInAccount");
                        if (account == null) {
                            result = new GoogleSignInResult(null, status == null ? Status.RESULT_INTERNAL_ERROR : status);
                        } else {
                            result = new GoogleSignInResult(account, Status.RESULT_SUCCESS);
                        }
                    }
                    Status resultStatus = result.status;
                    // The sign-in result is wrapped in a completed Task, so getResult either
                    // yields the account or throws ApiException.
                    Task task = new Task<>();
                    GoogleSignInAccount resultAccount;
                    // The task succeeds with the account only when statusCode is at most zero and
                    // an account exists. Every other case completes it with the exception made
                    // from the status.
                    if (resultStatus.statusCode <= 0 && (resultAccount = result.account) != null) {
                        // checkNotComplete guards against completing the task twice. The
                        // completion flag and value are written under the task lock, and queued
                        // listeners are flushed after the lock is released.
                        synchronized (task.lock) {
                            task.checkNotComplete();
                            task.complete = true;
                            task.result = resultAccount;
                        }
                        task.listenerQueue.flush(task);
                    } else {
                        ApiException exception = ApiExceptionUtil.fromStatus(resultStatus);
                        synchronized (task.lock) {
                            task.checkNotComplete();
                            task.complete = true;
                            task.exception = exception;
                        }
                        task.listenerQueue.flush(task);
                    }

                    try {
                        // getResult() throws the stored exception without declaring it
                        if (false) {
                            throw (ApiException) null;
                        }
                        signedInAccount = (GoogleSignInAccount) task.getResult();
                    } catch (ApiException e) {
                        signedInAccount = null;
                        // A failed sign-in shows only the numeric status code in a short toast.
                        Toast.makeText(activity, "signInResult:failed code=" + e.status.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    // Called for both outcomes so the preferences match signedInAccount.
                    updateDriveState();
                }
            }
        }

        /**
         * Intentionally empty. It is registered in onResume and unregistered in onPause, so it only receives
         * changes between those two calls.
         */
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        }

        @Override
        public final void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public final void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onProgressCancel() {
        }

        /**
         * Inflates the preference XML, captures the host activity and gives each of the three
         * preferences its own PreferenceClickListener. A stored account name is shown as the
         * summary and starts sign-in at once, so reopening the screen reconnects without picking
         * the account again.
         */
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_backup_restore, rootKey);
            activity = requireActivity();
            accountStore = new SettingsStore(activity);

            Preference accountItem = findPreference("account_name");
            Objects.requireNonNull(accountItem);
            accountPref = accountItem;
            accountItem.setOnPreferenceClickListener(new PreferenceClickListener());
            if (!TextUtils.isEmpty(accountStore.getAccountName())) {
                accountPref.setSummary(accountStore.getAccountName());
            }

            Preference backupItem = findPreference("backup");
            Objects.requireNonNull(backupItem);
            backupPref = backupItem;
            backupItem.setOnPreferenceClickListener(new PreferenceClickListener());
            Preference restoreItem = findPreference("restore");
            Objects.requireNonNull(restoreItem);
            restorePref = restoreItem;
            restoreItem.setOnPreferenceClickListener(new PreferenceClickListener());

            if (!TextUtils.isEmpty(accountStore.getAccountName())) {
                startSignIn();
            }
        }

        /**
         * Builds sign-in options for the stored account. It then either reuses the account already
         * saved by the sign-in library, when that account holds every requested scope, or launches
         * the interactive sign-in screen, whose result comes back under RC_SIGN_IN. Requires a
         * non-empty stored name, because checkNotEmpty throws otherwise.
         */
        public final void startSignIn() {
            GoogleSignInOptions defaults = GoogleSignInOptions.DEFAULT_SIGN_IN;
            Preconditions.checkNotNull(defaults);
            // Starts from the default options' scopes and adds email and drive.file access; the
            // set removes duplicates.
            HashSet scopes = new HashSet<>(defaults.scopes);
            scopes.add(GoogleSignInOptions.SCOPE_EMAIL);
            scopes.add(new Scope(1, "https://www.googleapis.com/auth/drive.file"));
            scopes.addAll(Arrays.asList(new Scope[0]));
            String accountName = accountStore.getAccountName();
            Preconditions.checkNotEmpty(accountName);
            Account account = new Account(accountName, "com.google");
            // When both games scopes are present, only the full one is kept.
            if (scopes.contains(GoogleSignInOptions.SCOPE_GAMES)) {
                if (scopes.contains(GoogleSignInOptions.SCOPE_GAMES_LITE)) {
                    scopes.remove(GoogleSignInOptions.SCOPE_GAMES_LITE);
                }
            }
            // Requesting an ID token with any scopes also adds the openid scope.
            if (defaults.idTokenRequested && !scopes.isEmpty()) {
                scopes.add(GoogleSignInOptions.SCOPE_OPEN_ID);
            }
            ArrayList scopeList = new ArrayList<>(scopes);
            GoogleSignInOptions signInOptions = new GoogleSignInOptions(3, scopeList, account,
                    defaults.idTokenRequested, defaults.serverAuthCodeRequested, defaults.forceCodeForRefreshToken, defaults.serverClientId, defaults.hostedDomain,
                    GoogleSignInOptions.extensionMap(defaults.extensions), defaults.logSessionId);

            signInClient = new GoogleSignInClient(activity, signInOptions);

            // The library's saved account is read while holding the Storage instance's monitor.
            Storage signInStore = Storage.getInstance(activity);
            GoogleSignInAccount storedAccount;
            synchronized (signInStore) {
                storedAccount = signInStore.savedAccount;
            }
            signedInAccount = storedAccount;
            if (signedInAccount != null) {
                // For example, if the saved account was granted email access but not drive.file,
                // containsAll fails and the interactive sign-in runs.
                Set<Scope> grantedSet = new HashSet<>(signedInAccount.grantedScopes);
                Set<Scope> accessSet = new HashSet<>(signInOptions.scopes);
                if (grantedSet.containsAll(accessSet)) {
                    updateDriveState();
                    return;
                }
            }

            // Clears a saved account that lacks scopes, so backup stays disabled while the sign-in
            // screen is shown.
            signedInAccount = null;
            updateDriveState();

            // the client's mode decides which sign-in intent is used
            GoogleSignInClient client = signInClient;
            // With mode = implementationMode() - 1: mode 2 uses the fallback intent with the APPAUTH_SIGN_IN
            // action, mode 3 uses the plain intent, and any other value uses the NO_IMPL action.
            int mode = client.implementationMode() - 1;
            Context clientContext = client.context;
            GoogleSignInOptions clientOptions = (GoogleSignInOptions) client.options;
            Intent signInIntent;
            if (mode == 2) {
                GoogleSignInCommon.LOGGER.debug("getFallbackSignInIntent()", new Object[0]);
                signInIntent = GoogleSignInCommon.getSignInIntent(clientContext, clientOptions);
                signInIntent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
            } else if (mode == 3) {
                signInIntent = GoogleSignInCommon.getSignInIntent(clientContext, clientOptions);
            } else {
                GoogleSignInCommon.LOGGER.debug("getNoImplementationSignInIntent()", new Object[0]);
                signInIntent = GoogleSignInCommon.getSignInIntent(clientContext, clientOptions);
                signInIntent.setAction("com.google.android.gms.auth.NO_IMPL");
            }
            // The result returns to this fragment's onActivityResult with RC_SIGN_IN.
            startActivityForResult(signInIntent, RC_SIGN_IN);
            activity.overridePendingTransition(0, 0);
        }

        /**
         * Makes the preferences match signedInAccount. With an account, it enables backup, builds
         * a Drive client authorized for the drive.file scope under the account's email, and starts
         * a BackupTask behind a progress dialog; restorePref is not enabled here. Without an
         * account, it disables backup and restore and clears the backup summary.
         */
        public final void updateDriveState() {
            boolean driveConnected = (signedInAccount != null);
            backupPref.setEnabled(driveConnected);
            if (driveConnected) {
                FragmentActivity context = activity;
                Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
                com.google.api.client.util.Preconditions.checkArgument(scopes != null && scopes.iterator().hasNext());
                // Scopes are joined with spaces after the oauth2: prefix, so the single scope here
                // gives the prefix followed by that one scope URL.
                String scope = "oauth2: " + TextUtils.join(String.valueOf(' '), scopes);
                TokenCredential credential = new TokenCredential(context, scope);
                String accountName = signedInAccount.email;
                Account account;
                // A signed-in account with no email yields a null account, and the credential's
                // token field is then set to null.
                if (accountName == null) {
                    account = null;
                } else {
                    account = new Account(accountName, "com.google");
                }
                credential.token = account != null ? account.name : null;
                // The root URL comes from ScheduleUtils, not from the client library's default.
                driveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setRootUrl(ScheduleUtils.getApiRootUrl(context)).setApplicationName(getString(R.string.app_name)).build();
                DialogHelper.showDialog(getParentFragmentManager(), ProgressDialog.newInstance(getString(R.string.msg_please_wait)), "DIALOG_PROGRESS_WAIT", this);
                // The progress dialog goes through the parent fragment manager before the task is
                // queued on the I/O executor.
                TaskExecutors.getInstance().ioExecutor.execute(new BackupTask(this, 0));
            } else {
                backupPref.setSummary("");
                restorePref.setEnabled(false);
            }
        }

        /**
         * Each click is dispatched by comparing the clicked object with the three stored
         * preferences. The method always returns true, which marks the click as handled.
         */
        public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
            public final BackupRestoreFragment fragment = BackupRestoreFragment.this;

            @Override
            public final boolean onPreferenceClick(Preference preference) {
                if (preference == BackupRestoreFragment.this.accountPref) {
                    // Builds the Google Play services account chooser intent by hand, limited to
                    // the com.google account type.
                    List<String> accountTypes = Collections.singletonList("com.google");
                    ArrayList<String> accountTypeList;
                    if (accountTypes == null) {
                        accountTypeList = null;
                    } else {
                        accountTypeList = new ArrayList<>(accountTypes);
                    }
                    Account selectedAccount = null;
                    // Preselects the stored account when it is still on the device. If it has been
                    // removed, selectedAccount stays null and nothing is preselected.
                    if (!TextUtils.isEmpty(BackupRestoreFragment.this.accountStore.getAccountName())) {
                        Account[] accounts = AccountManager.get(BackupRestoreFragment.this.activity).getAccountsByType("com.google");
                        for (Account candidate : accounts) {
                            if (candidate.name.equals(BackupRestoreFragment.this.accountStore.getAccountName())) {
                                selectedAccount = candidate;
                                break;
                            }
                        }
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
                    intent.setPackage("com.google.android.gms");
                    intent.putExtra("allowableAccounts", (Serializable)null);
                    if (accountTypeList != null) {
                        intent.putExtra("allowableAccountTypes", accountTypeList.toArray(new String[0]));
                    }
                    intent.putExtra("addAccountOptions", (Bundle)null);
                    intent.putExtra("selectedAccount", selectedAccount);
                    intent.putExtra("selectedAccountIsNotClickable", false);
                    intent.putExtra("alwaysPromptForAccount", false);
                    intent.putExtra("descriptionTextOverride", (String)null);
                    intent.putExtra("setGmsCoreAccount", false);
                    intent.putExtra("realClientPackage", (String)null);
                    intent.putExtra("overrideTheme", 0);
                    intent.putExtra("overrideCustomTheme", 0);
                    intent.putExtra("hostedDomainFilter", (String)null);
                    Bundle options = new Bundle();
                    if (!options.isEmpty()) {
                        intent.putExtra("first_party_options_bundle", options);
                    }

                    // The chosen name comes back to onActivityResult under RC_CHOOSE_ACCOUNT.
                    BackupRestoreFragment.this.startActivityForResult(intent, BackupRestoreFragment.this.RC_CHOOSE_ACCOUNT);
                    BackupRestoreFragment.this.activity.overridePendingTransition(0, 0);
                } else if (preference == BackupRestoreFragment.this.backupPref) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BackupRestoreFragment.this.activity);
                    String message = BackupRestoreFragment.this.getString(R.string.msg_backup_check);
                    builder.setMessage(message);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    // OK runs a BackupDialogClickListener given 0 here and 1 for restore; cancel
                    // only closes the dialog.
                    builder.setPositiveButton(android.R.string.ok, new BackupDialogClickListener(this, 0));
                    builder.show();
                } else if (preference == BackupRestoreFragment.this.restorePref) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BackupRestoreFragment.this.activity);
                    String message = BackupRestoreFragment.this.getString(R.string.msg_restore_check);
                    builder.setMessage(message);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, new BackupDialogClickListener(this, 1));
                    builder.show();
                }

                return true;
            }
        }
    }
}
