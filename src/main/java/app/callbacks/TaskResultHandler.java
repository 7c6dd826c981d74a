/*
 * Routes Task results for several screens by kind, casting owner and payload to whatever that kind
 * expects. Kind 0 finishes a content sync started by ContentsUpdateListener. Kinds 1 and 7 store a
 * newly activated license state, 2 and 6 acknowledge a redeemed purchase, and 4 and the default
 * branch store a fetched license state. Kinds 5 and 8 fill the Drive folder picker on the phone
 * and TV activities. onComplete acts only for kind 3, the in-app review request, and an owner or
 * payload of the wrong type for a kind fails with a ClassCastException when its branch runs.
 */
package app.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.Collections;

import helpers.ViewHelper;
import jp.alroria.cloudsignagepro.LicenseActivity;
import jp.alroria.cloudsignagepro.MainActivity;
import jp.alroria.cloudsignagepro.R;
import jp.alroria.cloudsignagepro.TvLicenseActivity;
import jp.alroria.cloudsignagepro.TvMainActivity;

public final class TaskResultHandler
        implements OnSuccessListener,
        OnCompleteListener {

    /**
     * Picks the branch in both callbacks. The value must match the types stored in owner and
     * payload.
     */
    public final int kind;
    /**
     * The object acted on: the ContentsManager for kind 0, otherwise the activity that the branch
     * casts to.
     */
    public final Object owner;
    /**
     * Extra input for each kind: the delete list, the new license state string, a Purchase,
     * SharedPreferences, or the list that receives DriveItems.
     */
    public final Object payload;

    public TaskResultHandler(int i, Object o1, Object o2) {
        kind = i;
        owner = o1;
        payload = o2;
    }

    @Override
    public void onComplete(Task task) {

        // Kind 3 handles the in-app review request.
        switch (kind) {

            case 3: {
                MainActivity activity = (MainActivity) owner;
                ReviewManager reviewManager = (ReviewManager) payload;
                // On success the review flow is launched and applyLicenseState is not called here.
                // On failure applyLicenseState runs right away, so the activity always continues.
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    Log.i("MainActivity", "checkAndCallInAppReview success");
                    ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    // CallbackDispatcher(3) receives the end of the review flow; the review
                    // outcome itself is not read here.
                    flow.addOnCompleteListener(new CallbackDispatcher(3));

                } else {
                    Log.i("MainActivity", "checkAndCallInAppReview failed");
                    // Only a ReviewException carries an error code; any other failure is just
                    // logged before the activity moves on.
                    if (task.getException() instanceof ReviewException) {
                        ReviewException re = (ReviewException) task.getException();
                        Log.e("MainActivity", "reviewErrorCode:" + re.getErrorCode());

                    } else {
                        Log.e("MainActivity", "not ReviewException");
                    }
                    activity.applyLicenseState();
                }
                break;
            }
        }
    }


    @Override
    public void onSuccess(Object o) {

        switch (kind) {

            case 0: {

                // The Integer from FileListTask is unboxed and compared with pendingFiles.size().
                // For example, 5 of 5 rebuilds the schedule and deletes files, while 4 of 5 leaves
                // the schedule unbuilt and keeps every queued cache file.
                Integer downloaded = (Integer) o;
                ContentsManager manager = (ContentsManager) owner;
                ArrayList<String> deleteFiles = (ArrayList<String>) payload;
                manager.downloadStatus = "";
                Log.d("ContentsManager", "download result:" + downloaded + "/" + manager.pendingFiles.size());
                if (downloaded == manager.pendingFiles.size()) {
                    manager.buildSchedule();
                    // While signage plays, the playback tick applies the new schedule at an item
                    // boundary; otherwise it is applied now.
                    if (!manager.playbackStarted) {
                        manager.applySchedule();
                    }

                    // 不要ファイルを削除
                    for (String deleteFile : deleteFiles) {
                        Log.d("ContentsManager", deleteFile + " deleted");
                        // Context.deleteFile removes the named file from app-private storage and
                        // returns false if it was absent; that result is ignored here.
                        manager.context.deleteFile(deleteFile);
                    }
                    // scheduledSyncTime moves only after a complete download. A partial download
                    // leaves it unchanged, while nextSyncTime still moves on below.
                    manager.scheduledSyncTime = manager.nextSyncTime;
                }
                // The sync ends on both outcomes, so a partial download waits for the next
                // scheduled pass instead of retrying at once.
                manager.syncInProgress = false;
                manager.nextSyncTime = manager.calcNextSyncTime(manager.nextSyncTime);
                break;
            }

            case 1: {

                ArrayList list = LicenseActivity.SKU_LIST;
                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) o;
                String newState = (String) payload;
                LicenseActivity activity = (LicenseActivity) owner;
                Log.i("LicenseActivity", "activateDevice ok");

                // newState comes from payload rather than from the callable result, so the stored
                // state is the one the caller asked to activate.
                activity.deviceLicenseState = newState;
                Context context = activity.getApplicationContext();
                SharedPreferences sharedPref = context.getSharedPreferences("firebase_config", Context.MODE_PRIVATE);
                SharedPreferences.Editor  editor = sharedPref.edit();
                editor.putString("device_license_state", activity.deviceLicenseState);
                // apply writes asynchronously. Kind 7 writes the same device_license_state key in
                // the same firebase_config file.
                editor.apply();
                // refreshLicenseState runs after deviceLicenseState is set, so the screen reads
                // the new value.
                activity.refreshLicenseState();
                Toast.makeText(activity, activity.getString(R.string.display_enabled), Toast.LENGTH_LONG).show();
                break;
            }

            case 2: {

                ArrayList list = LicenseActivity.SKU_LIST;
                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) o;
                Purchase purchase = (Purchase) payload;
                LicenseActivity activity = (LicenseActivity) owner;
                Log.i("LicenseActivity", "Success redeemLicense");

                // Without a token, the IllegalArgumentException escapes this listener and the
                // purchase is not acknowledged.
                String token = purchase.getPurchaseToken();
                if (token == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                AcknowledgePurchaseParams request = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();
                // The activity doubles as the acknowledgement listener and receives the billing
                // response. This branch runs only after redeemLicense succeeded.
                activity.billingClient.acknowledgePurchase(request, activity);
                break;
            }

            case 4: {

                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) o;
                SharedPreferences pref = (SharedPreferences) payload;

                MainActivity activity = (MainActivity) owner;
                Log.d("MainActivity", "getDeviceLicenseState ok");
                // The callable data is cast to String, so a non-string response fails here before
                // anything is stored. Unlike kind 1, no UI refresh follows.
                activity.deviceLicense = (String) httpsCallableResult.getData();
                Log.d("MainActivity", "deviceLicenseState: " + activity.deviceLicense);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("device_license_state", activity.deviceLicense);
                editor.apply();
                break;
            }


            case 5: {

                MainActivity activity = (MainActivity) owner;
                ArrayList items = (ArrayList) payload;
                // A null FileList or a null file list takes the error path below. An empty but
                // present list still rebuilds the picker, just with no items.
                FileList fileList = (FileList) o;
                if (fileList != null && fileList.getFiles() != null) {
                    for (File driveFile : fileList.getFiles()) {
                        // Each file has its own try, so a bad entry, such as a null Drive MIME or
                        // a null hasThumbnail being unboxed, is skipped while the rest are still
                        // listed.
                        try {
                            String id = driveFile.getId();
                            String name = driveFile.getName();
                            String driveMimeType = driveFile.getMimeType();
                            String nameMimeType = activity.contentsManager.getMimeType(name);
                            boolean thumbnail = driveFile.getHasThumbnail();
                            Uri thumbnailUri = thumbnail ? Uri.parse(driveFile.getThumbnailLink()) : null;
                            // Drive leaves out "shared" in shared drives, where all is shared.
                            boolean shared = !Boolean.FALSE.equals(driveFile.getShared());
                            // Logo mode lists folders plus files that both Drive and the name call
                            // images, e.g. photo.jpg stored as image/jpeg, so the user can browse
                            // down and pick an image.
                            if (activity.logoSelectMode) {
                                if (!driveMimeType.equals("application/vnd.google-apps.folder") && (!driveMimeType.startsWith("image/") || !nameMimeType.startsWith("image/"))) {
                                    continue;
                                } else {
                                    items.add(new DriveItem(id, name, driveMimeType, thumbnail, thumbnailUri, shared));
                                }
                            } else {
                                // Because && binds tighter than ||, the target MIME is checked
                                // only for shortcuts, and a shortcut to anything but a folder is
                                // dropped.
                                if (driveMimeType.equals("application/vnd.google-apps.folder")
                                        || (driveMimeType.startsWith("image/") && nameMimeType.startsWith("image/"))
                                        || (driveMimeType.startsWith("video/") && nameMimeType.startsWith("video/"))
                                        || nameMimeType.equals("text/x-url")
                                        || driveMimeType.equals("application/vnd.google-apps.shortcut")
                                        && driveFile.getShortcutDetails().getTargetMimeType().equals("application/vnd.google-apps.folder")) {
                                    if (driveMimeType.equals("application/vnd.google-apps.shortcut")) {
                                        // A folder shortcut keeps the shortcut MIME but takes the
                                        // target id, so opening it lists the real folder.
                                        items.add(new DriveItem(driveFile.getShortcutDetails().getTargetId(), name, driveMimeType, thumbnail, thumbnailUri, shared));
                                    } else if (nameMimeType.equals("text/x-url")) {
                                        // URL files take the name-based MIME as their type, so
                                        // they are marked text/x-url whatever Drive reports.
                                        items.add(new DriveItem(id, name, nameMimeType, thumbnail, thumbnailUri, shared));
                                    } else {
                                        items.add(new DriveItem(id, name, driveMimeType, thumbnail, thumbnailUri, shared));
                                    }
                                } else {
                                    continue;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Items are sorted before the adapter is built, and the adapter is replaced on
                    // every listing.
                    Collections.sort(items, new DriveItemComparator(1));
                    activity.folderAdapter = new DriveItemAdapter(activity, items, activity.logoSelectMode);
                    activity.folderPickerList.setAdapter(activity.folderAdapter);

                    // The title comes from the last folder stack entry. A stack deeper than one also shows the back arrow and the path.
                    DriveItem item = (DriveItem) ViewHelper.fromEnd(1, activity.folderStack);
                    String dirTitle = item.title;
                    ((TextView) activity.findViewById(R.id.folder_picker_title)).setText(dirTitle);
                    activity.findViewById(R.id.folder_picker_title).setVisibility(View.VISIBLE);
                    // Below the root, cancel is shown in place of the positive button. At the
                    // root, the path is cleared and the positive button returns.
                    if (activity.folderStack.size() > 1) {
                        activity.findViewById(R.id.folder_picker_back_arrow).setVisibility(View.VISIBLE);
                        TextView title = activity.findViewById(R.id.folder_picker_path);
                        title.setText(dirTitle);
                        activity.findViewById(R.id.folder_picker_path_box).setVisibility(View.VISIBLE);
                        ViewHelper.setVisibilities(activity, R.id.folder_picker_button_cancel, View.VISIBLE, R.id.folder_picker_button_positive, View.INVISIBLE);
                    } else {
                        TextView pathView = activity.findViewById(R.id.folder_picker_path);
                        pathView.setText("");
                        activity.findViewById(R.id.folder_picker_path_box).setVisibility(View.INVISIBLE);
                        ViewHelper.setVisibilities(activity, R.id.folder_picker_button_cancel, View.INVISIBLE, R.id.folder_picker_button_positive, View.VISIBLE);
                    }
                    activity.findViewById(R.id.loading_indicator_folder_picker).setVisibility(View.INVISIBLE);
                    // folderBusy is cleared and the animation stopped on both the success and the
                    // error path.
                    activity.folderBusy = false;
                    activity.loadingAnimation.stop();
                    if (activity.logoSelectMode) {
                        // Clears logoFileId and re-enables the select button, so no earlier logo
                        // choice carries over to the new listing.
                        activity.logoFileId = "";
                        activity.findViewById(R.id.folder_picker_select).setEnabled(true);
                    } else {
                        activity.findViewById(R.id.folder_picker_button_positive).setEnabled(true);
                        activity.findViewById(R.id.folder_picker_button_cancel).setEnabled(true);
                    }
                    // The return skips the base layout and error log below, which run only when
                    // the listing is missing.
                    return;

                } else {
                    // The error path leaves items and the adapter alone, so whatever list was set
                    // before stays in the view.
                    activity.findViewById(R.id.loading_indicator_folder_picker).setVisibility(View.INVISIBLE);
                    activity.folderBusy = false;
                    // folderListFailed is set only on the empty-result path.
                    activity.folderListFailed = true;
                    activity.loadingAnimation.stop();
                    if (!activity.logoSelectMode) {
                        ((TextView) activity.findViewById(R.id.folder_picker_path)).setText("");
                        activity.findViewById(R.id.folder_picker_button_positive).setEnabled(true);
                        activity.findViewById(R.id.folder_picker_button_cancel).setEnabled(true);
                        activity.findViewById(R.id.folder_picker_path_box).setVisibility(View.INVISIBLE);
                        ViewHelper.setVisibilities(activity, R.id.folder_picker_button_cancel, View.INVISIBLE, R.id.folder_picker_button_positive, View.VISIBLE);
                    } else {
                        activity.logoFileId = "";
                        activity.findViewById(R.id.folder_picker_select).setEnabled(true);
                    }
                }
                // base_layout_folder_picker is made visible only here, after a failed listing.
                activity.findViewById(R.id.base_layout_folder_picker).setVisibility(View.VISIBLE);
                Log.e("MainActivity", "fileList null");
                break;
            }

            case 6: {
                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) o;

                ArrayList list = TvLicenseActivity.LICENSE_TYPES;
                // TV counterpart of kind 2: the redeemed purchase is acknowledged with the
                // activity as listener, and a null token throws the same way.
                TvLicenseActivity activity = (TvLicenseActivity) owner;
                Log.i("LicenseActivity", "Success redeemLicense");

                Purchase purchase = (Purchase) payload;
                String token = purchase.getPurchaseToken();
                if (token == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                AcknowledgePurchaseParams request = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();
                activity.billingClient.acknowledgePurchase(request, activity);
                break;
            }

            case 7: {
                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) o;

                ArrayList list = TvLicenseActivity.LICENSE_TYPES;
                String newState = (String) payload;
                TvLicenseActivity activity = (TvLicenseActivity) owner;
                Log.i("LicenseActivity", "activateDevice ok");

                // TV counterpart of kind 1; updateLicenseUi runs after the state is stored.
                activity.deviceLicenseState = newState;
                Context context = activity.getApplicationContext();
                SharedPreferences sharedPref = context.getSharedPreferences("firebase_config", Context.MODE_PRIVATE);
                SharedPreferences.Editor  editor = sharedPref.edit();
                editor.putString("device_license_state", activity.deviceLicenseState);
                editor.apply();
                activity.updateLicenseUi();
                Toast.makeText(activity, activity.getString(R.string.display_enabled), Toast.LENGTH_LONG).show();
                break;
            }

            case 8: {

                // Same flow as kind 5 for the TV activity, with folderLoadPending in place of
                // folderBusy and folderListView as the list.
                TvMainActivity activity = (TvMainActivity) owner;
                ArrayList items = (ArrayList) payload;
                FileList fileList = (FileList) o;
                if (fileList != null && fileList.getFiles() != null) {
                    for (File driveFile : fileList.getFiles()) {
                        try {
                            boolean listable;
                            String id = driveFile.getId();
                            String name = driveFile.getName();
                            String mimeType = driveFile.getMimeType();
                            String nameMimeType = activity.contentsManager.getMimeType(name);
                            boolean thumbnail = driveFile.getHasThumbnail();
                            Uri thumbnailUri = thumbnail ? Uri.parse(driveFile.getThumbnailLink()) : null;
                            // Drive leaves out "shared" in shared drives, where all is shared.
                            boolean shared = !Boolean.FALSE.equals(driveFile.getShared());
                            if (activity.logoSelectMode) {
                                // ロゴ選択モードの場合
                                if (!mimeType.equals("application/vnd.google-apps.folder") && (!mimeType.startsWith("image/") || !nameMimeType.startsWith("image/"))) {
                                    continue;
                                } else {
                                    items.add(new DriveItem(id, name, mimeType, thumbnail, thumbnailUri, shared));

                                }
                            } else {
                                // フォルダ選択モードの場合
                                listable = mimeType.equals("application/vnd.google-apps.folder") || (mimeType.startsWith("image/") && nameMimeType.startsWith("image/")) || (mimeType.startsWith("video/") && nameMimeType.startsWith("video/")) || nameMimeType.equals("text/x-url");
                                // The shortcut test runs only when the plain tests fail, giving
                                // the same rule as kind 5: only shortcuts to folders are listed.
                                if (!listable) {
                                    // MIMEがショートカットのタグであれば、タグ経由でのMIMEを確認してサポートしている場合のみOKにする
                                    listable = mimeType.equals("application/vnd.google-apps.shortcut") && driveFile.getShortcutDetails().getTargetMimeType().equals("application/vnd.google-apps.folder");
                                    // ショートカットの場合は、ショートカットした先のIDをセットする
                                }

                                if (listable) {
                                    // アイテムが表示対象のものであれば
                                    if (mimeType.equals("application/vnd.google-apps.shortcut")) {
                                        // MIMEがショートカットの場合、ショートカット先のIDを取得し、アイテムを追加
                                        items.add(new DriveItem(driveFile.getShortcutDetails().getTargetId(), name, mimeType, thumbnail, thumbnailUri, shared));
                                    } else if (nameMimeType.equals("text/x-url")) {
                                        // ファイルMIMEが「ファイルタイプ取得」で得たMIMEの1つであれば、後述のファイルMIMEの取得はせずに、「ファイルタイプ取得」で得たMIMEのアイテムを追加
                                        items.add(new DriveItem(id, name, nameMimeType, thumbnail, thumbnailUri, shared));
                                    } else {
                                        // 上記以外の場合は、ファイルMIMEを取得し、ファイルMIMEのアイテムを追加
                                        items.add(new DriveItem(id, name, mimeType, thumbnail, thumbnailUri, shared));
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    Collections.sort(items, new DriveItemComparator(1));
                    activity.folderAdapter = new DriveItemAdapter(activity, items, activity.logoSelectMode);
                    activity.folderListView.setAdapter(activity.folderAdapter);

                    DriveItem item = (DriveItem) ViewHelper.fromEnd(1, activity.folderStack);
                    String dirTitle = item.title;
                    ((TextView) activity.findViewById(R.id.folder_picker_title)).setText(dirTitle);
                    activity.findViewById(R.id.folder_picker_title).setVisibility(View.VISIBLE);
                    if (activity.folderStack.size() > 1) {
                        activity.findViewById(R.id.folder_picker_back_arrow).setVisibility(View.VISIBLE);
                        TextView title = activity.findViewById(R.id.folder_picker_path);
                        title.setText(dirTitle);
                        activity.findViewById(R.id.folder_picker_path_box).setVisibility(View.VISIBLE);
                        ViewHelper.setVisibilities(activity, R.id.folder_picker_button_cancel, View.VISIBLE, R.id.folder_picker_button_positive, View.INVISIBLE);
                    } else {
                        TextView titleArea = activity.findViewById(R.id.folder_picker_path);
                        titleArea.setText("");
                        activity.findViewById(R.id.folder_picker_path_box).setVisibility(View.INVISIBLE);
                        ViewHelper.setVisibilities(activity, R.id.folder_picker_button_cancel, View.INVISIBLE, R.id.folder_picker_button_positive, View.VISIBLE);
                    }
                    activity.findViewById(R.id.loading_indicator_folder_picker).setVisibility(View.INVISIBLE);
                    activity.folderLoadPending = false;
                    activity.loadingAnimation.stop();
                    if (activity.logoSelectMode) {
                        activity.logoFileId = "";
                        activity.findViewById(R.id.folder_picker_select).setEnabled(true);
                    } else {
                        activity.findViewById(R.id.folder_picker_button_positive).setEnabled(true);
                        activity.findViewById(R.id.folder_picker_button_cancel).setEnabled(true);
                    }
                    return;

                } else {
                    activity.findViewById(R.id.loading_indicator_folder_picker).setVisibility(View.INVISIBLE);
                    activity.folderLoadPending = false;
                    activity.folderListFailed = true;
                    activity.loadingAnimation.stop();
                    if (!activity.logoSelectMode) {
                        ((TextView) activity.findViewById(R.id.folder_picker_path)).setText("");
                        // Unlike kind 5, the TV error path also hides touch_protected_overlay.
                        activity.findViewById(R.id.touch_protected_overlay).setVisibility(View.INVISIBLE);
                        activity.findViewById(R.id.folder_picker_button_positive).setEnabled(true);
                        activity.findViewById(R.id.folder_picker_button_cancel).setEnabled(true);
                        // This hides the path box and cancel and shows the positive button, the
                        // same end state as a root listing.
                        ViewHelper.setVisibilities(activity, R.id.folder_picker_path_box, View.INVISIBLE, R.id.folder_picker_button_cancel, View.INVISIBLE);
                        activity.findViewById(R.id.folder_picker_button_positive).setVisibility(View.VISIBLE);
                    } else {
                        activity.logoFileId = "";
                        activity.findViewById(R.id.folder_picker_select).setEnabled(true);
                    }
                }
                activity.findViewById(R.id.base_layout_folder_picker).setVisibility(View.VISIBLE);
                Log.e("TvMainActivity", "fileList null");
                break;
            }


            default:  {

                // Any kind not listed above lands here and is handled as the TV license-state
                // fetch, the counterpart of kind 4.
                HttpsCallableResult httpsCallableResult = (HttpsCallableResult) o;
                SharedPreferences pref = (SharedPreferences) payload;

                TvMainActivity activity = (TvMainActivity) owner;
                Log.d("TvMainActivity", "getDeviceLicenseState ok");
                // licenseState is set on the activity first and then saved to the
                // SharedPreferences passed as payload.
                activity.licenseState = (String) httpsCallableResult.getData();
                Log.d("TvMainActivity", "deviceLicenseState: " + activity.licenseState);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("device_license_state", activity.licenseState);
                editor.apply();

            }
        }
    }

}
