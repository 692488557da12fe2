package app.listeners;

import android.content.ContentResolver;
import android.net.Uri;

import app.almanac.DriveFolderHelper;
import app.result.OperationResult;
import app.storage.TaskExecutors;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityBackupRestore;

/**
 * A generic {@link Runnable} sent to threads
 * which backs up and restores cloud data.
 */
public final class BackupTask implements Runnable {

	/**
	 * The fragment which creates this task.
	 */
	public final ActivityBackupRestore.BackupRestoreFragment owner;

	/**
	 * The parameter which defines functionality of this task.
	 * <ul>
	 * <li>0: Looks up the backup data on Google Drive</li>
	 * <li>1: Restores the internal database from the backup on Google Drive</li>
	 * <li>other: Backs up the internal database to Google Drive</li>
	 * </ul>
	 */
	public final int index;

	public BackupTask(ActivityBackupRestore.BackupRestoreFragment owner, int index) {
		this.index = index;
		this.owner = owner;
	}

	@Override
	public void run() {
		OperationResult res;

		// Read the activity and the Drive service of the owner
		final androidx.fragment.app.FragmentActivity activityForThread;
		// Read once into locals so the whole run uses one activity and one Drive service even if
		// the owner's fields change meanwhile.
		activityForThread = owner.activity;
		final Drive driveServiceForThread;
		driveServiceForThread = owner.driveService;

		switch (index) {
			case 0:
				// Any exception becomes an error result carrying e.getMessage(), which may be
				// null. res is assigned on every path, so a result is always handed back.
				try {
					// Check the existence of the folder
					File folder = DriveFolderHelper.findFolder(activityForThread, driveServiceForThread);
					if (folder != null) {
						// Folder exists
						// Check the existence of the backup file
						final String query = "'" + folder.getId() + "' " +
								"in parents and trashed = false " +
								"and mimeType = 'application/octet-stream' " +
								"and name = 'encircle_calendar_neo.db'";

						// Matches only untrashed octet-stream files named encircle_calendar_neo.db
						// directly inside the folder. Only createdTime and size are requested, so
						// other fields of the returned Files, such as id, are null.
						FileList result = driveServiceForThread.files().list()
								.setQ(query)
								.setFields("files(createdTime,size)")
								.execute();

						ArrayList<File> resultList = new ArrayList<>();
						Drive.Files.List request = driveServiceForThread.files().list();

						do {
							resultList.addAll(result.getFiles());

							request.setPageToken(result.getNextPageToken());
						} while (request.getPageToken() != null &&
								request.getPageToken().length() > 0);

						// No matching file and no folder both give the same not-found message.
						if (resultList.size() != 0) {
							// Backup file exists
							res = OperationResult.of(resultList);
						} else {
							// Backup file doesn't exist
							res = OperationResult.failure(activityForThread.getString(R.string.msg_backup_not_found));
						}
					} else {
						// Folder doesn't exist
						res = OperationResult.failure(activityForThread.getString(R.string.msg_backup_not_found));
					}
				} catch (Exception e) {
					// Some error took place
					res = OperationResult.failure(e.getMessage());
				}
				break;
			case 1:
				try {
					// Check the existence of the folder
					File folder = DriveFolderHelper.findFolder(activityForThread, driveServiceForThread);
					if (folder != null) {
						// Folder exists
						// Check the existence of the backup file
						final String query = "'" + folder.getId() + "' " +
								"in parents and trashed = false " +
								"and mimeType = 'application/octet-stream' " +
								"and name = 'encircle_calendar_neo.db'";

						// Only id is requested here because the download needs nothing else.
						FileList result = driveServiceForThread.files().list()
								.setQ(query)
								.setFields("files(id)")
								.execute();

						ArrayList<File> resultList = new ArrayList<>();
						Drive.Files.List request = driveServiceForThread.files().list();

						do {
							resultList.addAll(result.getFiles());

							request.setPageToken(result.getNextPageToken());
						} while (request.getPageToken() != null &&
								request.getPageToken().length() > 0);

						if (resultList.size() != 0) {
							// With several matches the first is restored; no orderBy is set, so
							// Drive decides which comes first.
							final File restoreTarget = resultList.get(0);

							// alt=media fetches the file's content rather than its metadata.
							InputStream input = driveServiceForThread.files().get(restoreTarget.getId())
									.setAlt("media")
									.executeMedia()
									.getContent();

							// FileOutputStream truncates the existing database file and writes
							// over it in place. A failed read or write goes to the outer catch, so
							// it is reported as an error, not as a restore.
							java.io.File outputFile = new java.io.File(activityForThread.getDatabasePath("encircle_calendar_neo.db").getPath());

							FileOutputStream outputStream = null;
							try {
								outputStream = new FileOutputStream(outputFile);

								// read returns -1 at end of stream; only the first length bytes of
								// each 1024-byte chunk are written.
								byte[] buffer = new byte[1024];
								int length;
								while ((length = input.read(buffer)) != -1) {
									outputStream.write(buffer, 0, length);
								}
								outputStream.flush();
							} finally {
								// outputStream stays null if opening the file threw.
								if (outputStream != null) {
									try {
										outputStream.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							input.close();
							res = OperationResult.success(activityForThread.getString(R.string.msg_restore_successful));
						} else {
							res = OperationResult.failure(activityForThread.getString(R.string.msg_restore_error));
						}
					} else {
						// Folder doesn't exist, so the backup file cannot exist
						res = OperationResult.failure(activityForThread.getString(R.string.msg_restore_error));
					}
				} catch (Exception e) {
					// Some error took place
					res = OperationResult.failure(e.getMessage());
				}
				break;
			default:
				try {
					// Get the backup folder
					File folder = DriveFolderHelper.getOrCreateFolder(activityForThread, driveServiceForThread);
					if (folder != null) {
						File uploaded = null;

						String path = activityForThread.getDatabasePath("encircle_calendar_neo.db").getPath();
						Uri uri = Uri.fromFile(new java.io.File(path));
						String filePath = uri.getPath();
						if (filePath != null) {
							ContentResolver resolver = activityForThread.getContentResolver();
							String mimeType = resolver.getType(uri);
							java.io.File databaseFile = new java.io.File(filePath);
							FileContent content = new FileContent(mimeType, databaseFile);
							// The parent folder, the name (getName of the database path,
							// encircle_calendar_neo.db) and the octet-stream type are what the
							// lookup and restore queries match on.
							File metadata = new File().setParents(Collections.singletonList(folder.getId()))
									.setName(databaseFile.getName())
									.setMimeType("application/octet-stream")
									.setDescription(activityForThread.getString(R.string.str_database_backup));
							uploaded = driveServiceForThread.files().create(metadata, content).execute();
						}
						// uploaded stays null when filePath was null, which gives the backup error
						// message. The older backups are deleted only once the new one is kept.
						if (uploaded != null) {
							DriveFolderHelper.deleteDatabaseBackups(activityForThread, driveServiceForThread, uploaded.getId());
							res = OperationResult.success(activityForThread.getString(R.string.msg_backup_successful));
						} else {
							res = OperationResult.failure(activityForThread.getString(R.string.msg_backup_error));
						}
					} else {
						res = OperationResult.failure(activityForThread.getString(R.string.msg_backup_error));
					}
				} catch (Exception e) {
					// Some error took place
					res = OperationResult.failure(e.getMessage());
				}
				break;
		}

		// Hand the result back through the main executor
		TaskExecutors.getInstance()
				.mainExecutor.execute(new BackupRestoreRunnable(owner, res, index));
	}
}
