/*
 * Hosts a preference screen for sharing and importing schedule data. The activity drops saved
 * fragment state, installs a new SettingsFragment each time and turns off window transitions. The
 * fragment offers two entries: one asks the user to confirm sending mail, the other opens the
 * system document picker. A file can arrive through an ACTION_VIEW intent or from the picker, and
 * it is accepted only if its display name ends in ".neo". Such a file is copied to a fixed file in
 * the app cache directory, and a confirmation dialog then hands the import to
 * ShareImportDialogListener.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Objects;

import net.zaldatec.encircle_calendar_neo.R;

import app.almanac.ScheduleUtils;
import app.listeners.ShareDialogListener;
import app.listeners.ShareImportDialogListener;
import app.storage.SettingsStore;

public class ActivityShare extends AppCompatActivity
{
    @Override
    public final void onCreate(
            Bundle savedInstanceState
    )
    {
        // Drop the saved fragment state.
        if (savedInstanceState != null)
        {
            // This key is removed before super.onCreate() so the fragment manager cannot restore
            // an old SettingsFragment. The replace() below then leaves one fresh instance.
            savedInstanceState.remove("android:support:fragments");
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        // Display setting fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.setting, new SettingsFragment()).commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public final void finish()
    {
        super.finish();
        // Passing 0 for both animations closes the activity without a transition. onResume() does
        // the same for the entering side.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        overridePendingTransition(0, 0);
    }

    // [Class] Settings Fragment /////////////////////////////////////////////////////////////////

    public static class SettingsFragment
            extends PreferenceFragmentCompat
            implements
            SharedPreferences.OnSharedPreferenceChangeListener,
            ProgressDialog.OnProgressCancelListener
    {
        // Static constants.
        private static final int DEFAULT_VALUE = 0;

        // Parameters.
        public FragmentActivity hostActivity;
        /**
         * Created in onCreatePreferences() from the host activity.
         */
        public SettingsStore dataHelper;

        // Views.
        public Preference sendMailPref;
        public Preference selectFilePref;


        @Override
        public final void onResume()
        {
            super.onResume();
            // onPause() undoes this registration. Keep the two paired so the listener is never left
            // attached.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onPause()
        {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public final void onCreatePreferences(
                Bundle savedInstanceState,
                String rootKey
        )
        {
            // Get preference xml.
            setPreferencesFromResource(R.xml.pref_share, rootKey);
            // hostActivity must be set before the ACTION_VIEW handling below and before any click
            // or activity result, because all of them read it.
            hostActivity = requireActivity();
            dataHelper = new SettingsStore(hostActivity);

            // Both preferences are looked up by key. requireNonNull makes a key missing from
            // pref_share fail here, at creation, rather than on the first click.
            sendMailPref = Objects.requireNonNull(findPreference("send_mail"));
            sendMailPref.setOnPreferenceClickListener(new PreferenceClickListener());
            selectFilePref = Objects.requireNonNull(findPreference("select_file"));
            selectFilePref.setOnPreferenceClickListener(new PreferenceClickListener());

            // Import the file passed by an ACTION_VIEW intent.
            if (Intent.ACTION_VIEW.equals(hostActivity.getIntent().getAction()))
            {
                Uri uri = hostActivity.getIntent().getData();
                if (uri != null)
                {
                    // Check extension.
                    String fileName = ScheduleUtils.getDisplayName(hostActivity, uri);
                    // Only names ending in ".neo" enter the copy. The test is case-sensitive, so a
                    // name ending in ".NEO" is not accepted.
                    if (fileName.endsWith(".neo"))
                    {
                        // Copy file.
                        // Both import paths write to the same cache file name, so each copy
                        // replaces the previous one.
                        try (InputStream inputStream =
                                    hostActivity.getContentResolver().openInputStream(uri))
                        {
                            if (inputStream != null)
                            {
                                try (OutputStream output =
                                        new FileOutputStream(
                                                hostActivity.getCacheDir().getAbsolutePath()
                                                        + "/\u4e38\u5370\u30ab\u30ec\u30f3\u30c0\u30fc.neo"
                                        ))
                                {
                                    byte[] buff = new byte[1024];
                                    int length;
                                    // read() returns -1 only at the end of the stream, so the loop
                                    // copies blocks of up to 1024 bytes until then. A 0-byte read
                                    // writes nothing and the loop continues.
                                    while ((length = inputStream.read(buff)) >= 0)
                                    {
                                        output.write(buff, 0, length);
                                    }
                                }
                                // The inner try has already closed the output stream here, so the
                                // cache file is complete before the user can confirm.
                                showImportConfirmDialog();
                            }
                            // Returning here keeps the screen open for the confirmation dialog. It
                            // also returns, with no dialog, when the resolver gives no stream.
                            return;
                        }
                        catch (Exception e)
                        {
                            try
                            {
                                if (!TextUtils.isEmpty(e.getMessage()))
                                {
                                    Toast.makeText(
                                            hostActivity, e.getMessage(), Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                            catch (Exception toastError)
                            {
                                // A failure while showing the toast is only printed, so execution
                                // still reaches finish() below.
                                toastError.printStackTrace();
                            }
                        }
                    }
                    // Reached for a name that is not ".neo" or after a failed copy. A view intent
                    // without data skips this whole block, and the screen stays open.
                    hostActivity.finish();
                }
            }
        }

        // Event listener of [SharedPreferenceChangeListener].
        @Override
        public final void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences,
                String key
        )
        {
        }

        // Event listener of [ProgressCancelListener].
        @Override
        public final void onProgressCancel()
        {
        }

        // Event listener.
        @Override
        public final void onActivityResult(
                int requestCode,
                int resultCode,
                Intent data
        )
        {
            super.onActivityResult(requestCode, resultCode, data);

            // Request code 1 is the code PreferenceClickListener passes with the document picker.
            // Other codes do nothing here beyond the super call.
            if (requestCode == 1)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data.getData() != null)
                    {
                        // Check extension.
                        String fileName = ScheduleUtils.getDisplayName(hostActivity, data.getData());
                        if (fileName.endsWith(".neo"))
                        {
                            // Copy file.
                            try
                            {
                                // Read file descriptor from given file.
                                ContentResolver resolver = hostActivity.getContentResolver();
                                // Persisting the read and write grants keeps access to the chosen
                                // document after this result. If the grant cannot be persisted,
                                // the call throws into the catch below, and no copy is made.
                                resolver.takePersistableUriPermission(
                                        data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                );
                                try (ParcelFileDescriptor fileDescriptor =
                                        resolver.openFileDescriptor(data.getData(), "r"))
                                {
                                    if (fileDescriptor != null)
                                    {
                                        try (FileInputStream input =
                                                     new FileInputStream(fileDescriptor.getFileDescriptor());
                                             FileChannel inputChannel = input.getChannel();
                                             FileOutputStream output =
                                                     new FileOutputStream(
                                                             hostActivity.getCacheDir().getAbsolutePath()
                                                                     + "/\u4e38\u5370\u30ab\u30ec\u30f3\u30c0\u30fc.neo"
                                                     );
                                             FileChannel outputChannel = output.getChannel())
                                        {
                                            // transferTo copies the channel's full size, from
                                            // position 0, into the same cache path the ACTION_VIEW
                                            // branch writes.
                                            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                                        }
                                        // Shown only after the try-with-resources has closed all
                                        // streams and channels, so the copy is complete when the
                                        // user confirms.
                                        showImportConfirmDialog();
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // As on the ACTION_VIEW path, the error is shown when it carries
                                // a message, and the screen stays open.
                                e.printStackTrace();
                                if (!TextUtils.isEmpty(e.getMessage()))
                                {
                                    Toast.makeText(
                                            hostActivity, e.getMessage(), Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Asks the user to confirm the import of the cache copy written just before. DEFAULT_VALUE
         * (0) is handed to ShareImportDialogListener.
         */
        public final void showImportConfirmDialog()
        {
            // The negative button has no listener, so Cancel only dismisses the dialog and the
            // cache copy stays in place.
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(hostActivity);
            builder.setMessage(getString(R.string.msg_import_data_check));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new ShareImportDialogListener(this, DEFAULT_VALUE));
            builder.show();
        }


        // [Class] Preference Click Listener ////////////////////////////////////////////////////

        public final class PreferenceClickListener
                implements Preference.OnPreferenceClickListener
        {
            // The fragment whose preferences this listener serves.
            public final SettingsFragment fragment = SettingsFragment.this;

            @Override
            public final boolean onPreferenceClick(
                    Preference preference
            )
            {
                // Compares by identity against the fields set in onCreatePreferences(), because one listener class
                // serves both preferences.
                if (preference == sendMailPref)
                {
                    // Sending mail is confirmed first. The OK button hands this listener object to
                    // ShareDialogListener, and the fragment can be reached through its fragment
                    // field.
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(hostActivity);
                    builder.setMessage(getString(R.string.msg_send_mail_check));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, new ShareDialogListener(this, DEFAULT_VALUE));
                    builder.show();
                }
                else if (preference == selectFilePref)
                {
                    // The picker offers only openable documents of type application/octet-stream.
                    // The ".neo" name check comes later, in onActivityResult().
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/octet-stream");
                    startActivityForResult(intent, 1);
                    hostActivity.overridePendingTransition(0, 0);
                }
                // Returning true marks the click as handled, whichever preference was clicked.
                return true;
            }
        }
    }
}
