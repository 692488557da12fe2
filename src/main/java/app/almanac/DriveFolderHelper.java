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
     * Reuses the first folder named after the app. A new one is created only when none exists.
     */
    public static File getOrCreateFolder(FragmentActivity frag, Drive drive) throws IOException {
        File folder = findFolder(frag, drive);
        if (folder != null) {
            return folder;
        }

        File file = new File();
        file.setName(frag.getString(R.string.app_name));
        file.setMimeType("application/vnd.google-apps.folder");
        file.setDescription(frag.getString(R.string.app_name) + " " + frag.getString(R.string.str_android_app));

        return drive.files().create(file).execute();
    }

    /**
     * Deletes every database backup in the app's folder except the one with the id keepId.
     */
    public static void deleteDatabaseBackups(FragmentActivity frag, Drive drive, String keepId) {
        try {
            File folder = findFolder(frag, drive); // このメソッドはnullを返す可能性があります
            if (folder != null) {
                String q = "'" + folder.getId() + "' in parents and trashed = false and mimeType = 'application/octet-stream' and name = 'encircle_calendar_neo.db'";
                // Only ids and the next page's token are fetched, as deletion needs nothing else.
                ArrayList<File> files = new ArrayList<>();
                Drive.Files.List requests = drive.files().list().setQ(q).setFields("nextPageToken,files(id)");
                do {
                    FileList fileListObj = requests.execute();
                    files.addAll(fileListObj.getFiles());
                    requests.setPageToken(fileListObj.getNextPageToken());
                } while (requests.getPageToken() != null && requests.getPageToken().length() > 0);

                for (File file : files) {
                    // Drive's delete removes the file permanently, bypassing the trash.
                    if (!file.getId().equals(keepId)) {
                        drive.files().delete(file.getId()).execute();
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged. Files after the failing one stay in place.
            e.printStackTrace();
        }
    }

    public static File findFolder(FragmentActivity frag, Drive drive) throws IOException {
        // Matches by name and folder type anywhere in the Drive, not just the root, so the first
        // of several same-named folders wins.
        FileList result = drive.files().list()
                .setQ("trashed = false and mimeType = 'application/vnd.google-apps.folder' and name = '" + frag.getString(R.string.app_name) + "'")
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
