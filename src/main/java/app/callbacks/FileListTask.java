package app.callbacks;

import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;

/**
 * Runs a Drive listing off the main thread and completes the given TaskCompletionSource; kind 0
 * lists one folder, kind 2 downloads the manager's pending files, any other kind lists
 * recursively.
 */
public final class FileListTask implements Runnable {
	
	public final int kind;

	public final ContentsManager manager;
    public final String folderId;
    public final TaskCompletionSource taskSource;

    public FileListTask(ContentsManager manager, String folderId, TaskCompletionSource taskSource, int kind) {
        this.kind = kind;
		this.manager = manager;
    	this.folderId = folderId;
		this.taskSource = taskSource;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				String folderId = this.folderId;
				ContentsManager manager = this.manager;
				TaskCompletionSource<FileList> taskSource = this.taskSource;

				FileList result = null;
				try {
					// "root" also merges items shared with the user, since those have no parent in
					// the user's tree.
					if (folderId.equals("root")) {
						result = ContentsManager.listAllPages(manager.driveService.files().list().
								setSupportsAllDrives(true).
								setIncludeItemsFromAllDrives(true).
								setSpaces("drive").
								setFields("nextPageToken, files(id, name, mimeType, hasThumbnail, thumbnailLink, modifiedTime, shared, shortcutDetails)").
								setQ("trashed=false and '" + folderId + "' in parents").
								setPageSize(1000));
						// 共有アイテムも結合する
						FileList result2 = ContentsManager.listAllPages(manager.driveService.files().list().
								setSupportsAllDrives(true).
								setIncludeItemsFromAllDrives(true).
								setSpaces("drive").
								setFields("nextPageToken, files(id, name, mimeType, hasThumbnail, thumbnailLink, modifiedTime, shared, shortcutDetails)").
								setQ("trashed=false and sharedWithMe").
								setPageSize(1000));
						// Both listings are read to their last page before they are merged.
						if (result != null && result2 != null) {
							result.getFiles().addAll(result2.getFiles());
						}
					} else {
						result = ContentsManager.listAllPages(manager.driveService.files().list().
								setSupportsAllDrives(true).
								setIncludeItemsFromAllDrives(true).
								setSpaces("drive").
								setFields("nextPageToken, files(id, name, mimeType, hasThumbnail, thumbnailLink, modifiedTime, shared, shortcutDetails)").
								setQ("trashed=false and '" + folderId + "' in parents").
								setPageSize(1000));
					}
				} catch (Exception ignored) {
					result = null;
				}
				// Any exception is swallowed, so the task completes with a null result, which the
				// caller shows as a failed listing, also when only the second call failed.
				taskSource.setResult(result);
				break;
			}
			case 2: {
				TaskCompletionSource taskSource = this.taskSource;
				ContentsManager manager = this.manager;

				try {
					Log.i("ContentsManager", "downloadFiles");
					int total = manager.pendingFiles.size();
					int done = 0;
					int ready = 0;
					for (CachedContent content : manager.pendingFiles.values()) {
						// Files left, this one included, out of all files of the listing.
						manager.downloadStatus = (total - done) + "/" + total;
						// Files already on disk count as ready without a download.
						if (content.downloaded || manager.downloadFile(content)) {
							ready++;
						}
						done++;
					}
					// TaskResultHandler kind 0 compares the count with pendingFiles.size().
					taskSource.setResult(ready);
				} catch (Exception e) {
					taskSource.setException(e);
				}
				break;
			}
			default: {
				String folderId = this.folderId;
				TaskCompletionSource taskSource = this.taskSource;
				ContentsManager manager = this.manager;

				try {
					Log.i("ContentsManager", "listFilesRecursively");

					ArrayList filesOfSubFolders = new ArrayList<>();
					manager.listDriveFiles(1, folderId, filesOfSubFolders);
					taskSource.setResult(filesOfSubFolders);
				} catch (Exception e) {
					// Unlike kind 0, the recursive listing reports errors through the task's
					// exception.
					taskSource.setException(e);
				}
			}
		}
	}
}
