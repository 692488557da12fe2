package net.zaldatec.encircle_calendar_neo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Objects;

import net.zaldatec.encircle_calendar_neo.R;

import app.listeners.ListenerFragment;

public class AboutDialogFragment
        extends ListenerFragment<AboutDialogFragment.AboutDismissListener>
{
    // [Overridden] Event listeners ///////////////////////////////////////////////////////////

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        FragmentActivity context = requireActivity();

        // Inflate the layout for this fragment
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = Objects.requireNonNull(inflater).inflate(
                R.layout.dialog_about,
                context.findViewById(R.id.dialog_root)
        );

        // Initialize view.
        TextView nameView = view.findViewById(R.id.TV_NAME);
        TextView versionView = view.findViewById(R.id.TV_VER);
        TextView copyrightView = view.findViewById(R.id.TV_COPYRIGHT);
        TextView descView = view.findViewById(R.id.TV_DESCRIPTION);

        // When the sub-name string is non-empty, the name is shown as the main name plus the
        // sub-name in parentheses: main "X" with sub "Y" gives "X (Y)". Otherwise the main name is
        // shown alone.
        String nameStrSub = getString(R.string.app_name_sub);
        if (TextUtils.isEmpty(nameStrSub))
        {
            nameView.setText(getString(R.string.app_name));
        }
        else
        {
            nameStrSub = new StringBuilder(getString(R.string.app_name)).append(" (").append(nameStrSub).append(")").toString();
            nameView.setText(nameStrSub);
        }
        copyrightView.setText(
                String.format(
                        getString(R.string.app_copyright),
                        Calendar.getInstance().get(Calendar.YEAR)
                )
        );
        // Version and description share one try block. If the package lookup throws, the
        // description is never read, and any failure is only printed, so those views keep what the
        // layout gives them.
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionView.setText(new StringBuilder("Ver ").append(packageInfo.versionName));

            // Get description from assets.
            InputStream input = getResources().getAssets().open("description.txt");
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(input));
            String buff;
            StringBuilder textBuilder = new StringBuilder();
            // Each line is joined back with "\n". The deleteCharAt below drops the last newline
            // appended here, so the text ends without a trailing line break.
            while ((buff = reader.readLine()) != null)
            {
                textBuilder.append(buff).append("\n");
            }
            textBuilder.deleteCharAt(textBuilder.length() - 1);
            reader.close();
            descView.setText(textBuilder.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogAlert);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        // The listener comes from ListenerFragment and may not be set, so it is checked for null
        // before it is notified.
        if (listener != null)
        {
            listener.onCancelled();
        }
    }


    // [Interface] About Dismiss Listener ///////////////////////////////////////////////////////

    public interface AboutDismissListener
    {
        void onCancelled();
    }
}
