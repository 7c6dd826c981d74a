/*
 * Reconciles a Drive folder listing against the files already cached and starts a download when
 * anything changed. onSuccess filters the listing to images, videos and URL files, rebuilds
 * manager.pendingFiles from it, and collects cache names to delete. If any file is new, changed or
 * gone, it runs FileListTask and hands the result and the delete list to TaskResultHandler kind 0;
 * otherwise it closes the sync itself. Each path clears syncInProgress and moves nextSyncTime
 * forward, and onFailure does the same for a failed task.
 */
package app.callbacks;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentsUpdateListener
        implements OnSuccessListener,
        OnFailureListener {
    /**
     * Selects the onFailure branch: 1 only ends the sync, and any other value also clears
     * downloadStatus. The listener that watches the download task is built with 2.
     */
    public final int mode;
    public final ContentsManager manager;

    public ContentsUpdateListener(ContentsManager contentsManager, int mode) {
        this.mode = mode;
        manager = contentsManager;
    }

    @Override
    public void onSuccess(Object o) {
        List<File> driveFileList = (List<File>) o;
        // pendingFiles is rebuilt from scratch on each pass, so a cached file missing from this
        // listing stays out of it and is caught by the loop over activeFiles.
        manager.pendingFiles = new TreeMap<>();
        boolean needSyncFiles = false;
        ArrayList<String> deleteFiles = new ArrayList<>();
        try {
            for (File driveFile : driveFileList) {
                String name = driveFile.getName();
                String driveMimeType = driveFile.getMimeType();
                String nameMimeType = ContentsManager.getMimeType(name);
                // A file is kept only if Drive and the name-based MIME both say image, or both say
                // video, or the name maps to text/x-url. A null Drive MIME throws here and lands
                // in the catch below.
                if (!driveMimeType.startsWith("image/") || !nameMimeType.startsWith("image/")) {
                    if (!driveMimeType.startsWith("video/") || !nameMimeType.startsWith("video/")) {
                        if (!nameMimeType.equals("text/x-url")) {
                            continue;
                        }
                    }
                }
                String id = driveFile.getId();
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(driveFile.getModifiedTime().getValue());
                // The cache name is the formatted modified time joined to the Drive name, so a
                // newer upload under the same name gets a different cache name and is treated as
                // updated.
                String modifiedStamp = manager.fileNameDateFormat.format(c.getTimeInMillis());
                String newFileName = modifiedStamp + "." + name;
                // activeFiles is keyed by the Drive name, not the cache file name. Two Drive files
                // with the same name collapse into one entry, and the last one listed wins.
                // A key mapped to null is handled as a new file, so it is downloaded again.
                if (manager.activeFiles.get(name) != null) {
                    // filename exists
                    CachedContent content = manager.activeFiles.get(name);
                    String existingName = content.fileName;
                    if (existingName.equals(newFileName)) {
                        // filename exists
                        // unchanged
                        Log.d("ContentsManager", name + " exists");
                        manager.pendingFiles.put(name, manager.activeFiles.get(name));
                        continue;

                    } else {
                        // filename exists
                        // but date changed
                        Log.d("ContentsManager", name + " updated");
                        // The old cache file is only queued here; TaskResultHandler kind 0 deletes
                        // it only after every pending file has downloaded.
                        deleteFiles.add(existingName);
                        content = new CachedContent(manager.context, id, name, newFileName, nameMimeType, false);
                        manager.pendingFiles.put(name, content);
                        needSyncFiles = true;
                    }

                } else {
                    // not exists in active files
                    Log.d("ContentsManager", name + " is new");
                    CachedContent content = new CachedContent(manager.context, id, name, newFileName, nameMimeType, false);
                    manager.pendingFiles.put(name, content);
                    needSyncFiles = true;
                }
            }
            // Any cached name absent from this listing is queued for deletion. A name updated
            // above is already in pendingFiles, so its old file is not queued twice.
            for (Map.Entry<String, CachedContent> item : manager.activeFiles.entrySet()) {
                if (!manager.pendingFiles.containsKey(item.getKey())) {
                    Log.d("ContentsManager", item.getKey() + " is no longer needed");
                    deleteFiles.add(item.getValue().fileName);
                    needSyncFiles = true;
                }
            }
            if (needSyncFiles) {

                TaskCompletionSource<Integer> taskCompletionSource = new TaskCompletionSource<>();

                // One thread runs FileListTask, and shutdown lets it finish before the pool stops.
                // The outcome comes back through taskCompletionSource.
                int parallels = 1;
                ExecutorService executor = Executors.newFixedThreadPool(parallels);
                Runnable runnable = new FileListTask(manager, manager.folderId, taskCompletionSource, 2);
                executor.execute(runnable);
                executor.shutdown();

                taskCompletionSource.getTask()
                        .addOnSuccessListener(
                                new TaskResultHandler(0, manager, deleteFiles))
                        .addOnFailureListener(new ContentsUpdateListener(manager, 2));

            } else {
                // Nothing changed, so the current slot counts as done: scheduledSyncTime takes
                // nextSyncTime before the next time is computed from it.
                manager.scheduledSyncTime = manager.nextSyncTime;
                manager.syncInProgress = false;
                manager.nextSyncTime = manager.calcNextSyncTime(manager.nextSyncTime);
            }

        } catch (Exception e) {
            // An exception during the scan ends this sync without a download and without advancing
            // scheduledSyncTime, but the next attempt is still scheduled.
            manager.syncInProgress = false;
            manager.nextSyncTime = manager.calcNextSyncTime(manager.nextSyncTime);
        }
    }

    @Override
    public void onFailure(Exception e) {
        switch (mode) {

            case 1: {
                manager.syncInProgress = false;
                manager.nextSyncTime = manager.calcNextSyncTime(manager.nextSyncTime);
                break;
            }

            default:  {
                manager.downloadStatus = "";
                manager.syncInProgress = false;
                manager.nextSyncTime = manager.calcNextSyncTime(manager.nextSyncTime);
                break;
            }
        }
    }
}
