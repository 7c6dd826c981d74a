/*
 * Lets the user see, buy and activate a device license. On creation it measures the screen,
 * connects the Play Billing client, shows the license state stored in shared preferences and loads
 * the user's Firestore profile. Billing callbacks fill in product prices and pass owned purchases
 * to handlePurchases, which either redeems them through a Firebase callable function or
 * acknowledges them with the billing client. Activation, key entry, device-code and confirmation
 * requests each call a named callable function, and their results go to listener objects built
 * with this activity and an integer. The loading overlay is shown while any of userLoading,
 * requestInProgress or pendingRequests is set, and loadUserProfile waits until pendingRequests is
 * back to zero.
 */
package jp.alroria.cloudsignagepro;

import util.DeviceIdProvider;

import app.callbacks.ActionClickListener;
import app.callbacks.CallbackDispatcher;
import app.callbacks.ChoiceClickListener;
import app.callbacks.ChoiceSelectListener;
import app.callbacks.DialogActionListener;
import app.callbacks.LicenseTaskListener;
import app.callbacks.ListItemProvider;
import app.callbacks.PasscodeDialogFragment;
import app.callbacks.TaskResultHandler;

import com.shawnlin.numberpicker.NumberPicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.functions.FirebaseFunctions;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the billing listener interfaces itself, so the one BillingClient built in onCreate
 * delivers setup, product, purchase and acknowledge callbacks straight to this activity.
 */
public class LicenseActivity
        extends AppCompatActivity
        implements ProductDetailsResponseListener, PurchasesUpdatedListener, PurchasesResponseListener,
        BillingClientStateListener, AcknowledgePurchaseResponseListener {

    /**
     * True while a profile load started by loadUserProfile is under way; a second call is ignored
     * while it is set, and the exception path clears it.
     */
    public boolean userLoading;
    /**
     * Guards the single-shot requests: the confirm and show-QR-code handlers do nothing while it
     * is true, so a double tap sends only one call.
     */
    public boolean requestInProgress;
    /**
     * Counts outstanding purchase, key and activation work; it is raised in handlePurchases,
     * onClickCodeInputOKButton and activateLicense and lowered in onAcknowledgePurchaseResponse,
     * and loadUserProfile only runs when it is zero.
     */
    public int pendingRequests;

    public FirebaseFirestore firestore;
    public FirebaseUser firebaseUser;

    /**
     * Read from shared preferences by refreshLicenseState; "enterprise" and "permanent" are the
     * recognised values and anything else, including the empty default, is shown as the temporary
     * license.
     */
    public String deviceLicenseState;
    /**
     * Set only by onClickOpenLicenseActivationByKeyDialog; the key-pad handlers below dereference
     * it, so they rely on that dialog having been opened first.
     */
    public PasscodeDialogFragment licenseKeyDialog;

    public AnimationDrawable loadingAnimation;

    /**
     * Full window width in pixels, measured once in onCreate.
     */
    public int screenWidth;

    public int screenHeight;

    /**
     * Side length for the device QR code, derived from both screen dimensions in onCreate.
     */
    public int qrCodeSize;

    public BillingClient billingClient;

    /**
     * Null until onProductDetailsResponse fills it; while null the matching purchase button does
     * nothing.
     */
    public ProductDetails permanentProduct = null;

    /**
     * The activation dialogs offer the permanent option only when this is above zero.
     */
    public int permanentLicenseCount = 0;

    public ProductDetails enterpriseProduct = null;

    public ProductDetails enterprise5Product = null;

    public ProductDetails enterprise20Product = null;

    /**
     * The activation dialogs offer the enterprise option only when this is above zero.
     */
    public int enterpriseLicenseCount = 0;

    /**
     * Product ids queried in onBillingSetupFinished; they must match the ids compared in
     * onProductDetailsResponse or the price views stay empty.
     */
    public static final ArrayList<String> SKU_LIST =
            new ArrayList<>(Arrays.asList("permanent", "enterprise", "enterprise5", "enterprise20"));

    /**
     * The scan launcher is registered in the constructor because activity-result registration has
     * to happen before the activity reaches the started state.
     */
    public LicenseActivity() {
        scanLauncher = registerForActivityResult(new ScanContract(), new ScanResultCallback(this, 0));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("LicenseActivity", "onCreate");

        setContentView(R.layout.activity_license);

        // From API 30 the window bounds come from WindowMetrics; older versions read the real
        // display metrics, so both branches yield pixel sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            screenWidth = windowMetrics.getBounds().width();
            screenHeight = windowMetrics.getBounds().height();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }

        // Example: a 1080x1920 screen gives min(576, 864) = 576 pixels, so the QR code fits 30% of
        // the height and 80% of the width.
        qrCodeSize = Math.min((int) (screenHeight * 0.3), (int) (screenWidth * 0.8));


        TextView mDeviceCodeOpenTextView = findViewById(R.id.lcc);
        // The device-code link text is underlined and coloured through HTML markup converted by
        // DeviceIdProvider.fromHtml.
        mDeviceCodeOpenTextView.setText(DeviceIdProvider.fromHtml(
                "<u><font color=\"#B6D7EB\">"
                        + getString(R.string.license_activation_use_device_code)
                        + "</font></u>"));

        // The progress image's drawable must be an AnimationDrawable, otherwise this cast throws;
        // updateLoadingIndicator starts and stops it.
        loadingAnimation =
                (AnimationDrawable) ((ImageView) findViewById(R.id.id_progress_img)).getDrawable();

        // Both counters are reset before the first load so loadUserProfile's guard lets it run.
        userLoading = false;

        pendingRequests = 0;

        // Initialize Billing client
        Context context = getApplicationContext();
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }

        // setListener(this) routes purchase results to onPurchasesUpdated, and the billing library
        // refuses to build a client unless pending purchases are enabled.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // A freshly built client is not ready, so the connection normally starts here and the work
        // continues in onBillingSetupFinished.
        if (!billingClient.isReady()) {
            Log.i("LicenseActivity", "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }

        // The stored license state is shown first so the screen has content while loadUserProfile
        // shows the overlay.
        refreshLicenseState();

        loadUserProfile();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i("LicenseActivity", "onDestroy");
        // Releases the billing service connection opened in onCreate.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.i("LicenseActivity", "onResume");
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.i("LicenseActivity", "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Only a successful setup triggers the purchase and product queries; other codes are just
        // logged.
        if (responseCode == BillingResponseCode.OK) {
            // The BillingClient is ready. You can query purchases here.
            QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
            // "inapp" is the billing library's one-time product type, the same type used for the
            // product query below.
            params.setProductType("inapp");
            billingClient.queryPurchasesAsync(params.build(), this);

            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // Each id in SKU_LIST becomes one product entry of the single details query.
            for (String s : SKU_LIST) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType("inapp").build());
            }

            QueryProductDetailsParams.Builder productDetailsQuery = QueryProductDetailsParams.newBuilder();
            productDetailsQuery.setProductList(productList);
            QueryProductDetailsParams params1 = productDetailsQuery.build();
            billingClient.queryProductDetailsAsync(params1, this);
        }
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Lowers the counter raised in handlePurchases for an already-acknowledged purchase,
        // whatever the result code, then retries loadUserProfile, which proceeds only once the
        // counter reaches zero.
        pendingRequests--;
        loadUserProfile();
    }

    @Override
    public final void onBillingServiceDisconnected() {
        Log.i("LicenseActivity", "onBillingServiceDisconnected");
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.i("LicenseActivity", "onQueryPurchasesResponse: " + responseCode + " " + debugMessage);
        // The purchase list is dereferenced here, so this callback expects a non-null list.
        Log.i("LicenseActivity", "purchases: " + purchases.size());

        // Purchases found on startup go through the same path as new ones from onPurchasesUpdated.
        handlePurchases(purchases);
    }

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult,
                                               List<ProductDetails> productDetails) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingResponseCode.OK:
                Log.i("LicenseActivity",
                        "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // The price views are updated inside a Handler post to the main looper, since
                // views may only be touched on the main thread and the listener may run elsewhere.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    for (ProductDetails productDetail : productDetails) {
                        // Each returned product is matched by id and stored in its field with its
                        // formatted one-time price shown; ids not listed here are ignored.
                        if (productDetail.getProductId().equals("permanent")) {
                            permanentProduct = productDetail;
                            ((TextView) LicenseActivity.this.findViewById(
                                    R.id.id_purchase_permanent_price)).setText(
                                    permanentProduct
                                            .getOneTimePurchaseOfferDetails().getFormattedPrice()
                            );
                        } else if (productDetail.getProductId().equals("enterprise")) {
                            enterpriseProduct = productDetail;
                            ((TextView) LicenseActivity.this.findViewById(
                                    R.id.id_purchase_enterprise_price)).setText(
                                    enterpriseProduct.getOneTimePurchaseOfferDetails()
                                            .getFormattedPrice()
                            );
                        } else if (productDetail.getProductId().equals("enterprise5")) {
                            enterprise5Product = productDetail;
                            ((TextView) LicenseActivity.this.findViewById(
                                    R.id.id_purchase_enterprise5_price)).setText(
                                    enterprise5Product.getOneTimePurchaseOfferDetails()
                                            .getFormattedPrice()
                            );
                        } else if (productDetail.getProductId().equals("enterprise20")) {
                            enterprise20Product = productDetail;
                            ((TextView) LicenseActivity.this.findViewById(
                                    R.id.id_purchase_enterprise20_price)).setText(
                                    enterprise20Product.getOneTimePurchaseOfferDetails()
                                            .getFormattedPrice()
                            );
                        }
                    }
                });
                break;
            // A cancel is logged at info level, the listed failure codes at error level, and any
            // other code as a "what a terrible failure" log.
            case BillingResponseCode.USER_CANCELED:
                Log.i("LicenseActivity",
                        "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingResponseCode.ERROR:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingResponseCode.DEVELOPER_ERROR:
            case BillingResponseCode.SERVICE_DISCONNECTED:
                Log.e("LicenseActivity", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf("LicenseActivity", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult,
                                         List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.i("LicenseActivity", "onPurchasesUpdated: " + responseCode + " " + debugMessage);
        switch (responseCode) {
            case BillingResponseCode.OK:
                // An OK result can still carry a null list, which is only logged.
                if (purchases == null) {
                    Log.i("LicenseActivity", "onPurchasesUpdated: null purchase list");
                } else {
                    Log.i("LicenseActivity", "onPurchasesUpdated");
                    // Codes not listed in this switch are ignored without logging beyond the line
                    // above.
                    handlePurchases(purchases);
                }
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i("LicenseActivity", "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i("LicenseActivity", "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                Log.e("LicenseActivity", "onPurchasesUpdated: Developer error");
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // Back is swallowed while the loading overlay or the device-code view is visible;
        // otherwise the normal back handling runs.
        if (findViewById(R.id.activation_progress_view).getVisibility() == View.VISIBLE) {
            // do nothing
        } else if (findViewById(R.id.device_code_wrapper_view).getVisibility() == View.VISIBLE) {
            // do nothing
        } else {
            super.onBackPressed();
        }
    }

    public void onClickBackButton(View v) {
        // finishAndRemoveTask also removes the task from the recent-apps list.
        finishAndRemoveTask();
    }

    public void onClickCodeInputButton(View v) {
        Button button = (Button) v;
        String buttonText = button.getText().toString();
        // Only one-character button labels are appended as digits; longer labels are ignored.
        if (buttonText.length() == 1) {
            licenseKeyDialog.appendDigit(buttonText);
        }
    }

    public void onClickCodeInputBackButton(View v) {
        licenseKeyDialog.deleteDigit();
    }

    public void onClickCodeInputOKButton(View v) {
        // The passcode is read before the dialog is dismissed at the end of this method.
        String passcode = licenseKeyDialog.getPasscode();

        // The counter is raised before the device id is checked, so the overlay appears even if no
        // call is made.
        pendingRequests++;
        updateLoadingIndicator();

        String deviceId = DeviceIdProvider.getDeviceId();

        // An empty device id skips the activateDeviceByKey call; the dialog is dismissed either
        // way.
        if (!deviceId.equals("")) {
            FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
            Map<String, Object> data = new HashMap<>();
            data.put("device_id", deviceId);
            data.put("device_model", Build.MODEL);
            data.put("license_key", passcode);
            mFunctions.getHttpsCallable("activateDeviceByKey")
                    .call(data)
                    .addOnSuccessListener(new LicenseTaskListener(this, 6)) // onSuccess
                    .addOnFailureListener(new CallbackDispatcher(1))       // onFailure
                    .addOnCompleteListener(new LicenseTaskListener(this, 12));   // onComplete
        }

        licenseKeyDialog.dismiss();
    }

    public void onClickConfirmDeviceLicenseState(View v) {
        // The flag is set before the call and is not cleared in this method, so a second tap is
        // ignored until a result listener clears it.
        if (!requestInProgress) {
            requestInProgress = true;
            updateLoadingIndicator();

            String deviceId = DeviceIdProvider.getDeviceId();

            FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
            Map<String, Object> data = new HashMap<>();
            data.put("device_id", deviceId);
            mFunctions.getHttpsCallable("confirmDeviceLicense")
                    .call(data)
                    .addOnSuccessListener(new LicenseTaskListener(this, 1)) // onSuccess
                    .addOnFailureListener(new LicenseTaskListener(this, 2)) // onFailure
                    .addOnCompleteListener(new LicenseTaskListener(this, 3)); // onComplete
        }
    }


    /**
     * Builds parallel lists of product ids and display names, enterprise first; e.g.
     * enterpriseLicenseCount 0 and permanentLicenseCount 2 give ["permanent"], so the picker spans
     * 0..0, and with both counts zero no dialog opens.
     */
    public void onClickOpenLicenseActivationDialog(View v) {
        List<String> skuList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        if (enterpriseLicenseCount > 0) {
            skuList.add("enterprise");
            nameList.add(getString(R.string.enterprise_name));
        }
        if (permanentLicenseCount > 0) {
            skuList.add("permanent");
            nameList.add(getString(R.string.permanent_name));
        }
        int listSize = skuList.size();
        if (listSize > 0) {
            NumberPicker picker = new NumberPicker(LicenseActivity.this);
            picker.setMinValue(0);
            picker.setMaxValue(listSize - 1);
            picker.setValue(0);
            picker.setBackgroundColor(Color.WHITE);
            picker.setDividerColor(Color.LTGRAY);
            picker.setTextColor(Color.BLACK);
            picker.setWrapSelectorWheel(true);
            // The positive button receives the id list and the picker, so the chosen picker value
            // indexes skuList.
            picker.setFormatter(new ListItemProvider(0, nameList));
            new AlertDialog.Builder(LicenseActivity.this)
                    .setTitle(getString(R.string.settings_item_license_activation))
                    .setView(picker)
                    .setPositiveButton(getString(android.R.string.ok), new ChoiceSelectListener(LicenseActivity.this, skuList, picker, 0))
                    .setNeutralButton(getString(android.R.string.cancel), null)
                    .show();
        }
    }

    /**
     * A single-choice list variant of the activation dialog, built from the same two parallel
     * lists.
     */
    public void onClickTvOpenLicenseActivationDialog(View v) {
        List<String> skuList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        if (enterpriseLicenseCount > 0) {
            skuList.add("enterprise");
            nameList.add(getString(R.string.enterprise_name));
        }
        if (permanentLicenseCount > 0) {
            skuList.add("permanent");
            nameList.add(getString(R.string.permanent_name));
        }
        int listSize = skuList.size();

        if (listSize > 0) {
            // A one-element array lets the choice listener and the OK listener share the
            // selection; it starts empty and no item is preselected (-1).
            final String[] mSelected = {""};
            String[] datas = nameList.toArray(new String[0]);

            new AlertDialog.Builder(LicenseActivity.this)
                    .setTitle(getString(R.string.settings_item_license_activation))
                    .setSingleChoiceItems(datas, -1, new ChoiceClickListener(mSelected, skuList, 0))
                    .setPositiveButton(getString(android.R.string.ok), new DialogActionListener(this, mSelected, 0))
                    .setNeutralButton(getString(android.R.string.cancel), null)
                    .show();
        }
    }

    /**
     * Wraps the one ProductDetails in BillingFlowParams and opens the Play purchase screen; the
     * returned result only reports the launch, and the purchase outcome arrives later in
     * onPurchasesUpdated.
     */
    public void onClickOpenPurchasePermanent(View v) {
        if (permanentProduct != null) {
            BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder();
            params.setProductDetails(permanentProduct);
            ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of(params.build());
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setProductDetailsParamsList(productList);
            BillingFlowParams billingFlowParams = builder.build();
            BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);

            Log.i("LicenseActivity",
                    "launchBillingFlow: BillingResponse " + responseCode.getResponseCode() + " " + responseCode.getDebugMessage());
        }
    }

    /**
     * Same purchase flow as above for the enterprise product.
     */
    public void onClickOpenPurchaseEnterprise(View v) {
        if (enterpriseProduct != null) {
            BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder();
            params.setProductDetails(enterpriseProduct);
            ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of(params.build());
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setProductDetailsParamsList(productList);
            BillingFlowParams billingFlowParams = builder.build();
            BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);

            Log.i("LicenseActivity",
                    "launchBillingFlow: BillingResponse " + responseCode.getResponseCode() + " " + responseCode.getDebugMessage());
        }
    }

    /**
     * Same purchase flow for the enterprise5 product, logging when its details have not arrived
     * yet.
     */
    public void onClickOpenPurchaseEnterprise5(View v) {
        if (enterprise5Product != null) {
            BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder();
            params.setProductDetails(enterprise5Product);
            ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of(params.build());
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setProductDetailsParamsList(productList);
            BillingFlowParams billingFlowParams = builder.build();
            BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);

            Log.i("LicenseActivity",
                    "launchBillingFlow: BillingResponse " + responseCode.getResponseCode() + " " + responseCode.getDebugMessage());
        } else {
            Log.i("LicenseActivity", "enterprise5Product null");
        }
    }

    /**
     * Same purchase flow for the enterprise20 product, logging when its details have not arrived
     * yet.
     */
    public void onClickOpenPurchaseEnterprise20(View v) {
        if (enterprise20Product != null) {
            BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder();
            params.setProductDetails(enterprise20Product);
            ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of(params.build());
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setProductDetailsParamsList(productList);
            BillingFlowParams billingFlowParams = builder.build();
            BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);

            Log.i("LicenseActivity",
                    "launchBillingFlow: BillingResponse " + responseCode.getResponseCode() + " " + responseCode.getDebugMessage());
        } else {
            Log.i("LicenseActivity", "enterprise20Product null");
        }
    }

    /**
     * deviceLicenseState is set by refreshLicenseState in onCreate and dereferenced here; the name
     * lookup only decides whether the dialog is shown, which is only for an enterprise or
     * permanent license.
     */
    public void onClickOpenLicenseDeactivationDialog(View v) {
        String licenseName = "";

        if (deviceLicenseState.equals("enterprise")) {
            licenseName = getString(R.string.enterprise_name);
        } else if (deviceLicenseState.equals("permanent")) {
            licenseName = getString(R.string.permanent_name);
        }
        if (!licenseName.equals("")) {
            new AlertDialog.Builder(LicenseActivity.this)
                    .setTitle(getString(R.string.settings_item_license_deactivation))
                    .setMessage(getString(R.string.license_deactivation_message))
                    .setPositiveButton(getString(android.R.string.ok), new ActionClickListener(this, 0))
                    .setNeutralButton(getString(android.R.string.cancel), null)
                    .show();
        }
    }

    public void onClickOpenLicenseActivationByKeyDialog(View v) {
        // A new dialog fragment replaces the previous reference each time, so the key-pad handlers
        // always act on the latest dialog.
        licenseKeyDialog = new PasscodeDialogFragment();
        licenseKeyDialog.show(getSupportFragmentManager(), PasscodeDialogFragment.class.getSimpleName());
    }

    /**
     * Hides the device-code view and clears its bitmap so the image is not kept after hiding.
     */
    public void onClickHideQRCode(View v) {
        findViewById(R.id.device_code_wrapper_view).setVisibility(View.GONE);

        ((ImageView) findViewById(R.id.lccv)).setImageBitmap(null);
    }


    public void onClickShowQRCode(View v) {
        if (!requestInProgress) {
            requestInProgress = true;
            updateLoadingIndicator();

            String deviceId = DeviceIdProvider.getDeviceId();
            // With an empty device id no createDeviceCode call is made, so the flag is cleared at
            // once and the overlay hidden again.
            if (!deviceId.equals("")) {
                FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                Map<String, Object> data = new HashMap<>();
                data.put("device_id", deviceId);
                mFunctions.getHttpsCallable("createDeviceCode")
                        .call(data)
                        .addOnSuccessListener(new LicenseTaskListener(this, 13)) // onSuccess
                        .addOnFailureListener(new LicenseTaskListener(this, 14)) // onFailure
                        .addOnCompleteListener(new LicenseTaskListener(this, 15)); // onComplete
            } else {
                requestInProgress = false;
                updateLoadingIndicator();
            }
        }
    }

    /**
     * Assigned in the constructor; its results go to the ScanResultCallback registered there.
     */
    public final ActivityResultLauncher<ScanOptions> scanLauncher;

    public void onClickScanQRCode(View v) {
        PackageManager packageManager = getPackageManager();
        // Scanning starts only if the device reports a camera; otherwise the tap does nothing.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            ScanOptions options = new ScanOptions();
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
            options.setPrompt(getString(R.string.scan_code_prompt));
            options.setBeepEnabled(false);
            options.setBarcodeImageEnabled(false);
            // QR codes only, with no beep and no saved barcode image, in QRCodeScannerActivity
            // instead of the library's default capture screen.
            options.setCaptureActivity(QRCodeScannerActivity.class);
            scanLauncher.launch(options);
        }
    }

    public final void refreshLicenseState() {
        // The license state lives in the private "firebase_config" preferences under
        // "device_license_state", defaulting to an empty string.
        SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("firebase_config", MODE_PRIVATE);
        deviceLicenseState = mSharedPreferences.getString("device_license_state", "");

        // Each branch sets the license name and description and toggles button4, lcc and subs
        // against button5, then focuses the visible button; e.g. an empty state shows the
        // temporary name with button4 visible and focused.
        if (deviceLicenseState.equals("enterprise")) {
            ((TextView) findViewById(R.id.current_license_text_view)).setText(getString(R.string.enterprise_name));
            ((TextView) findViewById(R.id.description5)).setText(getString(R.string.license_description_when_using));
            findViewById(R.id.button4).setVisibility(View.GONE);
            findViewById(R.id.lcc).setVisibility(View.GONE);
            findViewById(R.id.subs).setVisibility(View.GONE);
            findViewById(R.id.button5).setVisibility(View.VISIBLE);
            findViewById(R.id.button5).requestFocus();
        } else if (deviceLicenseState.equals("permanent")) {
            ((TextView) findViewById(R.id.current_license_text_view)).setText(getString(R.string.permanent_name));
            ((TextView) findViewById(R.id.description5)).setText(getString(R.string.license_description_anytime));
            findViewById(R.id.button4).setVisibility(View.GONE);
            findViewById(R.id.lcc).setVisibility(View.GONE);
            findViewById(R.id.subs).setVisibility(View.GONE);
            findViewById(R.id.button5).setVisibility(View.VISIBLE);
            findViewById(R.id.button5).requestFocus();
        } else {
            ((TextView) findViewById(R.id.current_license_text_view)).setText(getString(R.string.temporary_name));
            ((TextView) findViewById(R.id.description5)).setText(getString(R.string.unregistered_description));

            findViewById(R.id.button4).setVisibility(View.VISIBLE);
            findViewById(R.id.lcc).setVisibility(View.VISIBLE);
            findViewById(R.id.subs).setVisibility(View.VISIBLE);
            findViewById(R.id.button5).setVisibility(View.GONE);
            findViewById(R.id.button4).requestFocus();
        }
    }

    public final void loadUserProfile() {
        // Skipped while a load is running or any purchase or activation request is pending; the
        // pending work triggers a retry through onAcknowledgePurchaseResponse.
        if (!userLoading && pendingRequests == 0) {
            userLoading = true;
            updateLoadingIndicator();

            // Firestore settings have to be applied before the instance is used, so they are set
            // right after the first getInstance; disabling persistence turns off the local cache.
            if (firestore == null) {
                firestore = FirebaseFirestore.getInstance();
                FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                        .setPersistenceEnabled(false)
                        .build();
                firestore.setFirestoreSettings(settings);
            }

            // getCurrentUser returns null when nobody is signed in; getUid then throws inside the
            // try, and the catch shows "?" counts and a toast.
            if (firebaseUser == null) {
                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                firebaseUser = mAuth.getCurrentUser();
            }

            try {
                Log.i("LicenseActivity", "firebaseUser: " + firebaseUser.getUid());

                // The profile is the document users/{uid}; its result listeners receive this
                // activity.
                DocumentReference docRef = firestore.collection("users").document(firebaseUser.getUid());
                docRef.get()
                        .addOnSuccessListener(new LicenseTaskListener(this, 4)) // onSuccess
                        .addOnFailureListener(new LicenseTaskListener(this, 5)) // onFailure
                        .addOnCompleteListener(new LicenseTaskListener(this, 7)); // onComplete
            } catch (Exception e) {
                Log.w("LicenseActivity", "get uiu error?");
                Log.w("LicenseActivity", e);
                ((TextView) findViewById(R.id.max_pc_text_view)).setText("?");
                ((TextView) findViewById(R.id.remaining_pc_text_view)).setText("?");
                Toast.makeText(LicenseActivity.this, getString(R.string.missing_information_going_back), Toast.LENGTH_LONG).show();
                userLoading = false;
                updateLoadingIndicator();
            }
        }
    }

    /**
     * Only purchases in the PURCHASED state are handled, so pending purchases are skipped; each
     * handled purchase raises pendingRequests once before its request is sent.
     */
    public final void handlePurchases(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                int _purchaseState = purchase.getPurchaseState();
                if (_purchaseState == Purchase.PurchaseState.PURCHASED) {
                    pendingRequests++;
                    updateLoadingIndicator();

                    if (!purchase.isAcknowledged()) {
                        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                        Map<String, Object> data = new HashMap<>();
                        // The redeem call sends only the first product id of the purchase together
                        // with its token.
                        data.put("sku", purchase.getProducts().get(0));
                        data.put("token", purchase.getPurchaseToken());
                        mFunctions.getHttpsCallable("redeemLicense")
                                .call(data)
                                .addOnSuccessListener(new TaskResultHandler(2, this, purchase)) // onSuccess
                                .addOnFailureListener(new LicenseTaskListener(this, 0)); // onFailure
                    } else {
                        Log.i("LicenseActivity", "Acknowledged but not consumed");

                        // An already-acknowledged purchase is acknowledged again, and
                        // onAcknowledgePurchaseResponse lowers the counter and reloads the
                        // profile.
                        String purchaseToken = purchase.getPurchaseToken();

                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                        billingClient.acknowledgePurchase(params, this);

                    }
                }
            }
        }
    }

    /**
     * Shows the overlay and runs the animation while any of the three busy markers is set, moving
     * focus to the progress image; otherwise the overlay is made invisible, keeping its layout
     * space, and the animation stops.
     */
    public final void updateLoadingIndicator() {

        if (userLoading || requestInProgress || pendingRequests > 0) {
            findViewById(R.id.activation_progress_view).setVisibility(View.VISIBLE);
            loadingAnimation.start();
            findViewById(R.id.id_progress_img).requestFocus();
        } else {
            findViewById(R.id.activation_progress_view).setVisibility(View.INVISIBLE);
            loadingAnimation.stop();
        }
    }

    /**
     * Sends the device id, model and chosen license to activateDevice; the counter is raised
     * before the device id check, and an empty id skips the call.
     */
    public final void activateLicense(String licenseInfo) {
        pendingRequests++;
        updateLoadingIndicator();

        String deviceId = DeviceIdProvider.getDeviceId();

        if (!deviceId.equals("")) {
            FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
            Map<String, Object> data = new HashMap<>();
            data.put("device_id", deviceId);
            data.put("device_model", Build.MODEL);
            data.put("license", licenseInfo);
            mFunctions.getHttpsCallable("activateDevice")
                    .call(data)
                    .addOnSuccessListener(new TaskResultHandler(1, this, licenseInfo)) // onSuccess
                    .addOnFailureListener(new CallbackDispatcher(0))       // onFailure
                    .addOnCompleteListener(new LicenseTaskListener(this, 11));   // onComplete

        }
    }
}
