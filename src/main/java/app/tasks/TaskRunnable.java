package app.tasks;

import android.util.Log;
import android.widget.Button;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.tasks.TaskCompletionSource;

import app.callbacks.ContentsManager;

import java.util.ArrayList;
import java.util.List;

import jp.alroria.cloudsignagepro.TvLicenseActivity;

/**
 * Runs one of several deferred actions, selected by kind, on the given target and argument.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Which branch run() takes is fixed by kind. Target and argument must have the types that
     * branch casts to, or run() throws ClassCastException. Kind 6 downloads the custom logo, kind 8
     * fills the TV purchase buttons; any other kind does nothing.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 6: {
                ContentsManager contentsManager = (ContentsManager) this.target;
                TaskCompletionSource completionSource = (TaskCompletionSource) this.argument;
                Log.d("ContentsManager", "logo download start");
                // The download runs synchronously on the thread executing this task, and its
                // Boolean result completes the source. setResult throws if the
                // TaskCompletionSource was already completed.
                Boolean downloaded = contentsManager.downloadFile(contentsManager.logoFile);
                completionSource.setResult(downloaded);
                break;
            }
            case 8: {
                ArrayList licenseTypes = TvLicenseActivity.LICENSE_TYPES;
                TvLicenseActivity activity = (TvLicenseActivity) this.target;
                // Each item fills the activity field and the button for its product id. Unrecognised
                // ids are skipped, and a repeated id overwrites the earlier item. Views are changed
                // directly, so this must run on the activity's UI thread, which the thread-name log
                // helps confirm. The label is a prefix, then " (", the price, a suffix and ")";
                // permanent and enterprise share one suffix, enterprise5 and enterprise20 each use
                // their own.
                for (ProductDetails skuItem : (List<ProductDetails>) this.argument) {
                    Log.i("LicenseActivity", "skuDetail: " + skuItem.getProductId());
                    Log.i("Checking thread", "Thread: " + Thread.currentThread().getName());
                    String skuType = skuItem.getProductId();
                    if (skuType.equals("permanent")) {
                        activity.permanentProduct = skuItem;
                        Button button = (Button) activity.findViewById(2131362200);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getOneTimePurchaseOfferDetails().getFormattedPrice() + activity.getString(2131886272) + ")");
                        button.setEnabled(true);
                        continue;
                    }
                    if (skuType.equals("enterprise")) {
                        activity.enterpriseProduct = skuItem;
                        Button button = (Button) activity.findViewById(2131362197);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getOneTimePurchaseOfferDetails().getFormattedPrice() + activity.getString(2131886272) + ")");
                        button.setEnabled(true);
                        continue;
                    }
                    if (skuType.equals("enterprise5")) {
                        activity.enterprise5Product = skuItem;
                        Button button = (Button) activity.findViewById(2131362199);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getOneTimePurchaseOfferDetails().getFormattedPrice() + activity.getString(2131886274) + ")");
                        button.setEnabled(true);
                        continue;
                    }
                    if (skuType.equals("enterprise20")) {
                        activity.enterprise20Product = skuItem;
                        Button button = (Button) activity.findViewById(2131362198);
                        button.setText(activity.getString(2131886271) + " (" + skuItem.getOneTimePurchaseOfferDetails().getFormattedPrice() + activity.getString(2131886273) + ")");
                        button.setEnabled(true);
                    }
                }
                break;
            }
        }
    }
}
