/*
 * Finds or creates the app's Google Drive folder, looked up by the app_name string, and prunes
 * older database backups inside it. deleteDatabaseBackups relies on findFolder and does nothing
 * when no folder exists, so getOrCreateFolder must have run first. Drive calls run synchronously
 * through execute(), so these methods block the calling thread.
 */
package app.almanac;

import androidx.fragment.app.FragmentActivity;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zaldatec.encircle_calendar_neo.R;

public final class DriveFolderHelper {

    /**
     * Returns the first existing folder with the app's name; otherwise creates one with that name
     * and a description, with no parent set.
     */
    public static File getOrCreateFolder(FragmentActivity activity, Drive drive) throws IOException {
        File folder = findFolder(activity, drive);
        if (folder != null) {
            return folder;
        }

        File file = new File();
        file.setName(activity.getString(R.string.app_name));
        file.setMimeType("application/vnd.google-apps.folder");
        file.setDescription(activity.getString(R.string.app_name) + " " + activity.getString(R.string.str_android_app));

        return drive.files().create(file).execute();
    }

    /**
     * Deletes every database backup in the app's folder except the one with the id keepId.
     */
    public static void deleteDatabaseBackups(FragmentActivity activity, Drive drive, String keepId) {
        try {
            File folder = findFolder(activity, drive); // このメソッドはnullを返す可能性があります
            if (folder != null) {
                String query = "'" + folder.getId() + "' in parents and trashed = false and mimeType = 'application/octet-stream' and name = 'encircle_calendar_neo.db'";
                // Only ids and the next page's token are fetched, as deletion needs nothing else.
                ArrayList<File> files = new ArrayList<>();
                Drive.Files.List request = drive.files().list().setQ(query).setFields("nextPageToken,files(id)");
                do {
                    FileList page = request.execute();
                    files.addAll(page.getFiles());
                    request.setPageToken(page.getNextPageToken());
                } while (request.getPageToken() != null && request.getPageToken().length() > 0);

                for (File file : files) {
                    // A null keepId matches nothing, so every backup is deleted.
                    if (!file.getId().equals(keepId)) {
                        drive.files().delete(file.getId()).execute();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by name only and returns the first folder Drive lists, or null when none exists;
     * same-named folders beyond the first are ignored.
     */
    public static File findFolder(FragmentActivity activity, Drive drive) throws IOException {
        FileList result = drive.files().list()
                .setQ("trashed = false and mimeType = 'application/vnd.google-apps.folder' and name = '" + activity.getString(R.string.app_name) + "'")
                .execute();

        if (result != null) {
            List<File> files = result.getFiles();
            if (files != null && files.size() > 0) {
                return files.get(0);
            }
        }
        return null;
    }
}
