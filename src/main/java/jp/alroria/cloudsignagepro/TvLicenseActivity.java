package jp.alroria.cloudsignagepro;

import app.tasks.TaskRunnable;

import app.callbacks.ActionClickListener;
import app.callbacks.CallbackDispatcher;
import app.callbacks.ChoiceClickListener;
import app.callbacks.ChoiceSelectListener;
import app.callbacks.DialogActionListener;
import app.callbacks.ListItemProvider;
import app.callbacks.LicenseCallback;
import app.callbacks.PasscodeDialogFragment;
import app.callbacks.TaskResultHandler;

import util.DeviceIdProvider;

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
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.functions.FirebaseFunctions;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Screen for viewing, buying, activating and deactivating device licenses. It passes itself as the
 * billing listener, so the callbacks logged as onBillingSetupFinished, onSkuDetailsResponse,
 * onPurchasesUpdated and onQueryPurchasesResponse all arrive on this instance.
 */
public class TvLicenseActivity extends AppCompatActivity implements
        ProductDetailsResponseListener,
        PurchasesUpdatedListener,
        PurchasesResponseListener,
        BillingClientStateListener,
        AcknowledgePurchaseResponseListener{

    final private static String TAG = "LicenseActivity";

	public BillingClient billingClient;

	public FirebaseFirestore firestore;
    public FirebaseUser firebaseUser;
    public PasscodeDialogFragment licenseKeyDialog;
    public int screenWidth;
    public int screenHeight;
    public int qrCodeSize;

    /**
     * True while the users document read is in flight; it blocks a second, overlapping fetch.
     */
    public boolean firestoreLoading;
    /**
     * Count of activation, redeem and acknowledge requests still outstanding. fetchUserDocument
     * refuses to run while it is non-zero, and the spinner stays up while it is positive.
     */
    public int pendingRequests;
    public AnimationDrawable loadingAnimation;
    /**
     * Shared by the createDeviceCode and confirmDeviceLicense calls, so only one of them runs at a
     * time and repeat taps return early.
     */
    public boolean qrRequestInProgress;
    /**
     * Read from preferences in updateLicenseUi. It is "" when nothing is stored, which selects the
     * unlicensed layout.
     */
    public String deviceLicenseState;

    public ProductDetails permanentProduct;
    public ProductDetails enterpriseProduct;
    public ProductDetails enterprise5Product;
    public ProductDetails enterprise20Product;

    public int permanentLicenseCount;
    public int enterpriseLicenseCount;

    /**
     * Each entry is sent as an in-app product id in the product details query made after billing
     * setup succeeds.
     */
    public final static ArrayList<String> LICENSE_TYPES =
            new ArrayList<>(Arrays.asList("permanent", "enterprise", "enterprise5", "enterprise20"));

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires. onClickScanQRCode can then launch it at any later time.
     */
    public final ActivityResultLauncher<ScanOptions> qrScanLauncher = registerForActivityResult(
            new ScanContract(), new ScanResultCallback(this, 1));

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.i(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        // Only an OK setup result triggers the queries; any other code just leaves the log
        // line.
        if (responseCode == BillingResponseCode.OK) {
            BillingClient client = billingClient;

            // 今回のトランザクション記録を取得
            QueryPurchasesParams pparams = QueryPurchasesParams.newBuilder()
                    .setProductType("inapp")
                    .build();
            // Existing purchases are requested before product details, so unfinished purchases
            // from earlier sessions reach processPurchases.
            client.queryPurchasesAsync(pparams, this);

            // 商品情報を問い合わせ
            ArrayList<QueryProductDetailsParams.Product> productQuerys = new ArrayList<>();
            for(String licenseType: LICENSE_TYPES) {
                productQuerys.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(licenseType)
                        .setProductType("inapp")
                        .build());
            }
            QueryProductDetailsParams params2 = QueryProductDetailsParams.newBuilder()
                    .setProductList(productQuerys)
                    .build();
            billingClient.queryProductDetailsAsync(params2, this);
        }
    }

    @Override
    public final void onBillingServiceDisconnected() {
        Log.i(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // The list is posted to the main looper so its handling runs on the UI thread,
                // whatever thread this callback came in on.
                new Handler(Looper.getMainLooper()).post(new TaskRunnable(8, this, list));
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // Handle any other error responses.
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingResponseCode.DEVELOPER_ERROR:
            case BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                // なんかよくわからない
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        Log.i(TAG, "onPurchasesUpdated: " + responseCode + " " + billingResult.getDebugMessage());
        switch (responseCode) {
            case BillingResponseCode.OK:
                // A success result can still carry a null list; it is logged and ignored.
                if (list == null) {
                    Log.i(TAG, "onPurchasesUpdated: null purchase list");
                } else {
                    Log.i(TAG, "onPurchasesUpdated");
                    processPurchases(list);
                }
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            // Only logged; nothing is redeemed or acknowledged for this code.
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error");
                break;
        }
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Runs for every result code. Releasing the request first lets fetchUserDocument go ahead
        // once this was the last one outstanding.
        --pendingRequests;
        fetchUserDocument();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_ts_license);
        // API 30+ reads the full window bounds; older versions use getRealMetrics, which also
        // includes the system bar areas.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            screenWidth = windowMetrics.getBounds().width();
            screenHeight = windowMetrics.getBounds().height();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
        // QR code size is the smaller of 30% of height and 80% of width. For example, 1920x1080
        // gives min(324, 1536) = 324.
        qrCodeSize = Math.min((int) (screenHeight * 0.3), (int) (screenWidth * 0.8));
        TextView urlTextView = (TextView)findViewById(R.id.scan_url);
        urlTextView.setText(DeviceIdProvider.fromHtml("<u><font color=\"#B6D7EB\">" + getString(R.string.scan_url) + "</font></u>"));
        loadingAnimation = (AnimationDrawable)((ImageView)findViewById(R.id.progress_animation)).getDrawable();
        firestoreLoading = false;
        pendingRequests = 0;
        Context applicationContext = getApplicationContext();
        // Checked before the billing client is built. If this throws, billingClient stays null,
        // which onDestroy allows for.
        if (applicationContext == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = BillingClient.newBuilder(applicationContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection is started only when isReady() reports false; the setup outcome arrives
        // in onBillingSetupFinished.
        if (!billingClient.isReady()) {
            Log.i(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
        // Sets deviceLicenseState from the cached preference before any handler can read it, then
        // starts the server refresh.
        updateLicenseUi();
        fetchUserDocument();
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Null when onCreate threw before creating the client.
        if(billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    public final void onBackPressed() {
        final View progressContainer = findViewById(R.id.progress_container);
        final View licenseQRCodePanel = findViewById(R.id.license_qrcode_panel);
        if(licenseKeyDialog == null) {
            Log.i(TAG, "KeyInputDialogFragment null");
        } else {
            Log.i(TAG, "KeyInputDialogFragment not null");
        }
        // Back is swallowed while a request is running or the QR panel is open. The panel closes
        // only through onClickHideQRCode.
        if(progressContainer.getVisibility() == View.VISIBLE || licenseQRCodePanel.getVisibility() == View.VISIBLE) {
            return;
        }
        super.onBackPressed();
    }

    // type code のボタンを押したとき
    public void onClickCodeInputButton(View view) {
        // licenseKeyDialog is set only by onClickOpenLicenseActivationByKeyDialog, so these keypad
        // handlers expect that dialog to have been opened. Labels longer than one character are
        // ignored.
        String code = ((Button)view).getText().toString();
        if(code.length() == 1) {
            licenseKeyDialog.appendDigit(code);
        }
    }

    // type code のバックボタンを押したとき
    public void onClickCodeInputBackButton(View view) {
        licenseKeyDialog.deleteDigit();
    }

    // type code のOKボタンを押したとき
    public void onClickCodeInputOKButton(View view) {
        // The passcode is read before the dialog is dismissed on either path below.
        String passcode = licenseKeyDialog.getPasscode();
        // Firebase Functions：activateDeviceByKey実行
        ++pendingRequests;
        // The counter is raised before the call, so the spinner shows and fetchUserDocument stays
        // blocked while it runs.
        updateProgressVisibility();
        String deviceId = DeviceIdProvider.getDeviceId();
        // With an empty device id nothing is sent; the dialog just closes.
        if(deviceId.equals("")) {
            licenseKeyDialog.dismiss();
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("device_id", deviceId);
        param.put("device_model", Build.MODEL);
        param.put("license_key", passcode);
        FirebaseFunctions.getInstance().getHttpsCallable("activateDeviceByKey")
                .call(param)
                .addOnSuccessListener(new LicenseCallback(this, 0))
                .addOnFailureListener(new CallbackDispatcher(4))
                .addOnCompleteListener(new LicenseCallback(this, 11));
        licenseKeyDialog.dismiss();
    }

    // unlicensed のヘルプのQR認証ボタンを押した下とき
    public void onClickShowQRCode(View view) {
        if(qrRequestInProgress) {
            return;
        }
        qrRequestInProgress = true;
        updateProgressVisibility();
        // Firebase Functions：createDeviceCode実行
        String deviceId = DeviceIdProvider.getDeviceId();
        // No device id: clear the flag again so the spinner hides and the button works next time.
        if(deviceId.equals("")) {
            qrRequestInProgress = false;
            updateProgressVisibility();
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("device_id", deviceId);
        // QRコードを読みだす。
        FirebaseFunctions.getInstance()
                .getHttpsCallable("createDeviceCode")
                .call(param)
                .addOnSuccessListener(new LicenseCallback(this, 4))
                .addOnFailureListener(new LicenseCallback(this, 5))
                .addOnCompleteListener(new LicenseCallback(this, 6));
    }

    // unlicensed のヘルプを閉じる
    public void onClickHideQRCode(View view) {
        findViewById(R.id.license_qrcode_panel).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.license_qrcode)).setImageBitmap(null);
    }

    // unlicensed.licensed　のスキャンQRボタンを押したとき
    public void onClickScanQRCode(View view) {
        // Devices without a camera get no scanner and no message.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            ScanOptions options = new ScanOptions();
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
            options.setPrompt(getString(R.string.scan_qr_prompt));
            options.setBeepEnabled(false);
            options.setBarcodeImageEnabled(false);
            options.setCaptureActivity(QRCodeScannerActivity.class);
            qrScanLauncher.launch(options);
        }
    }

    // unlicensed.licensedのQR確認ボタンを押した下とき
    public void onClickConfirmDeviceLicenseState(View view) {
        if (qrRequestInProgress) {
            return;
        }
        qrRequestInProgress = true;
        updateProgressVisibility();
        // Firebase Functions：confirmDeviceLicense 実行
        String deviceId = DeviceIdProvider.getDeviceId();
        HashMap<String, String> param = new HashMap<>();
        param.put("device_id", deviceId);
        FirebaseFunctions.getInstance()
                .getHttpsCallable("confirmDeviceLicense")
                .call(param)
                .addOnSuccessListener(new LicenseCallback(this, 12))
                .addOnFailureListener(new LicenseCallback(this, 13))
                .addOnCompleteListener(new LicenseCallback(this, 14));
    }

    // ライセンスキー入力ダイアログを開く
    public void onClickOpenLicenseActivationByKeyDialog(View view) {
        licenseKeyDialog = new PasscodeDialogFragment();
        licenseKeyDialog.show(getSupportFragmentManager(), PasscodeDialogFragment.class.getSimpleName());
    }

    // unlicensed/licensedのTVライセンス選択ボタンを押したとき
    public void onClickTvOpenLicenseActivationDialog(View view) {
        ArrayList<String> licenseTypes = new ArrayList<>();
        ArrayList<String> licenseItems = new ArrayList<>();
        // Only license types with a positive count are offered, enterprise first. Both lists are
        // filled in pairs, so the same index names the same license in each.
        if(enterpriseLicenseCount > 0) {
            licenseTypes.add("enterprise");
            licenseItems.add(getString(R.string.enterprise_license));
        }
        if(permanentLicenseCount > 0) {
            licenseTypes.add("permanent");
            licenseItems.add(getString(R.string.permanent_license));
        }
        // When both counts are zero, no dialog opens.
        if(licenseTypes.size() > 0) {
            // A one-element array lets the listeners share and change the choice. It stays ""
            // until an item is picked, since -1 preselects nothing.
            final String[] selected = {""};
            String[] items = licenseItems.toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.activation_title));
            builder.setSingleChoiceItems(items, -1, new ChoiceClickListener(selected, licenseTypes, 1));
            builder.setPositiveButton(getString(android.R.string.ok), new DialogActionListener(this, selected, 2));
            builder.setNeutralButton(getString(android.R.string.cancel), null);
            builder.show();
        }
    }

    public void onClickOpenLicenseActivationDialog(View view) {
        ArrayList<String> licenseTypes = new ArrayList<>();
        ArrayList<String> licenseItems = new ArrayList<>();
        if(enterpriseLicenseCount > 0) {
            licenseTypes.add("enterprise");
            licenseItems.add(getString(R.string.enterprise_license));
        }
        if(permanentLicenseCount > 0) {
            licenseTypes.add("permanent");
            licenseItems.add(getString(R.string.permanent_license));
        }
        if(licenseTypes.size() > 0) {
            NumberPicker picker = new NumberPicker(this);
            picker.setMinValue(0);
            // The picker index runs from 0 to size-1 over licenseTypes; for example, two types
            // give 0..1.
            picker.setMaxValue(licenseTypes.size() - 1);
            picker.setValue(0);
            picker.setBackgroundColor(Color.WHITE);
            picker.setDividerColor(Color.LTGRAY);
            picker.setTextColor(Color.BLACK);
            picker.setWrapSelectorWheel(true);
            // The formatter gets licenseItems so each index can be shown by its label rather than
            // its number.
            picker.setFormatter(new ListItemProvider(1, licenseItems));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.activation_title));
            builder.setView(picker);
            builder.setPositiveButton(getString(android.R.string.ok), new ChoiceSelectListener(this, licenseTypes, picker, 2));
            builder.setNeutralButton(getString(android.R.string.cancel), null);
            builder.show();
        }
    }

    public void onClickOpenLicenseDeactivationDialog(View view) {
        String licenseType = "";
        // Only the permanent and enterprise states open the dialog; any other state leaves
        // licenseType empty and nothing is shown.
        if(deviceLicenseState.equals("permanent")) {
            licenseType = getString(R.string.permanent_license);
        } else
        if(deviceLicenseState.equals("enterprise")) {
            licenseType = getString(R.string.enterprise_license);
        }
        if(!licenseType.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.deactivation_title));
            builder.setMessage(getString(R.string.deactivation_text));
            builder.setPositiveButton(getString(android.R.string.ok), new ActionClickListener(this, 3));
            builder.setNeutralButton(getString(android.R.string.cancel), null);
            builder.show();
        }
    }

    /**
     * Starts the purchase flow for the one permanent product. The launch result is only logged;
     * the purchase outcome is reported to onPurchasesUpdated.
     */
    public void onClickOpenPurchasePermanent(View view) {
        if(permanentProduct == null) {
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        productDetailsParamsBuilder.setProductDetails(permanentProduct);

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                productDetailsParamsBuilder.build());

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

        BillingResult billingResult = billingClient.launchBillingFlow(TvLicenseActivity.this, billingFlowParams);
        Log.i(TAG, "launchBillingFlow: BillingResponse " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    /**
     * Same flow as onClickOpenPurchasePermanent, for enterpriseProduct.
     */
    public void onClickOpenPurchaseEnterprise(View view) {
        if(enterpriseProduct == null) {
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        productDetailsParamsBuilder.setProductDetails(enterpriseProduct);

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                productDetailsParamsBuilder.build());

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

        BillingResult billingResult = billingClient.launchBillingFlow(TvLicenseActivity.this, billingFlowParams);
        Log.i(TAG, "launchBillingFlow: BillingResponse " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    /**
     * Same flow as onClickOpenPurchasePermanent, for enterprise5Product.
     */
    public void onClickOpenPurchaseEnterprise5(View view) {
        if(enterprise5Product == null) {
            Log.i(TAG, "enterprise5Product null");
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        productDetailsParamsBuilder.setProductDetails(enterprise5Product);

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                productDetailsParamsBuilder.build());

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

        BillingResult billingResult = billingClient.launchBillingFlow(TvLicenseActivity.this, billingFlowParams);
        Log.i(TAG, "launchBillingFlow: BillingResponse " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    /**
     * Same flow as onClickOpenPurchasePermanent, for enterprise20Product.
     */
    public void onClickOpenPurchaseEnterprise20(View view) {
        if(enterprise20Product == null) {
            Log.i(TAG, "enterprise20Product null");
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        productDetailsParamsBuilder.setProductDetails(enterprise20Product);

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                productDetailsParamsBuilder.build());

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

        BillingResult billingResult = billingClient.launchBillingFlow(TvLicenseActivity.this, billingFlowParams);
        Log.i(TAG, "launchBillingFlow: BillingResponse " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    public void onClickBackButton(View view) {
        finishAndRemoveTask();
    }

    /**
     * Asks the server to bind the given license type to this device.
     */
    public final void activateLicense(String license) {
        // ライセンス有効化リクエスト(Firebase Functions：activateDevice)
        ++pendingRequests;
        // Counted before the call so fetchUserDocument waits for it.
        updateProgressVisibility();
        String deviceId = DeviceIdProvider.getDeviceId();
        if(deviceId.equals("")) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("device_id", deviceId);
        param.put("device_model", Build.MODEL);
        param.put("license", license);
        FirebaseFunctions.getInstance()
                .getHttpsCallable("activateDevice")
                .call(param)
                .addOnSuccessListener(new TaskResultHandler(7, this, license))
                .addOnFailureListener(new CallbackDispatcher(5))
                .addOnCompleteListener(new LicenseCallback(this, 9));
    }

    /**
     * Rebuilds the screen from the cached license state only, with no server call. Unknown or
     * empty states fall through to the unlicensed layout.
     */
    public final void updateLicenseUi() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("firebase_config", MODE_PRIVATE);
        deviceLicenseState = prefs.getString("device_license_state", "");
        // In every branch, focus goes to the action button that stays visible.
        if(deviceLicenseState.equals("enterprise")) {
            // 企業ライセンスがある
            ((TextView)findViewById(R.id.license_type)).setText(getString(R.string.enterprise_license));
            ((TextView)findViewById(R.id.license_type_appendix)).setText(getString(R.string.activated_license_expiration));
            ((Button)findViewById(R.id.license_add)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.scan_url)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.license_qrcode_button)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.license_deactivation_button)).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.license_deactivation_button)).requestFocus();
        } else
        if(deviceLicenseState.equals("permanent")) {
            ((TextView)findViewById(R.id.license_type)).setText(getString(R.string.permanent_license));
            ((TextView)findViewById(R.id.license_type_appendix)).setText(getString(R.string.activated_license_expiration_permanent));
            ((Button)findViewById(R.id.license_add)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.scan_url)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.license_qrcode_button)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.license_deactivation_button)).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.license_deactivation_button)).requestFocus();
        } else {
            ((TextView)findViewById(R.id.license_type)).setText(getString(R.string.unlicensed));
            ((TextView)findViewById(R.id.license_type_appendix)).setText(getString(R.string.add_license));
            ((Button)findViewById(R.id.license_add)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.scan_url)).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.license_qrcode_button)).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.license_deactivation_button)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.license_add)).requestFocus();
        }
    }

    /**
     * Reads users/<uid>. It is skipped while a read is in flight or any counted request is
     * outstanding, so callers run it again once a request finishes, as
     * onAcknowledgePurchaseResponse does.
     */
    public final void fetchUserDocument() {
        if(firestoreLoading || pendingRequests != 0) {
            return;
        }
        // ユーザー情報の読み込み
        firestoreLoading = true;
        updateProgressVisibility();
        // Settings are applied once, right after getInstance and before the first query. With
        // persistence off, no on-disk cache is kept.
        if(firestore == null) {
            firestore = FirebaseFirestore.getInstance();
            FirebaseFirestoreSettings firestoreSettings = new FirebaseFirestoreSettings.Builder()
                    .setPersistenceEnabled(false)
                    .build();
            firestore.setFirestoreSettings(firestoreSettings);
        }
        if(firebaseUser == null) {
            firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        }
        // If there is no signed-in user, getUid throws. The catch then shows "?" counts and an
        // auth error toast, and clears firestoreLoading so a later call can retry.
        try {
            String uid = firebaseUser.getUid();
            Log.i(TAG, "firebaseUser: " + uid);
            firestore
                    .collection("users")
                    .document(uid)
                    .get()
                    .addOnSuccessListener(new LicenseCallback(this, 15))
                    .addOnFailureListener(new LicenseCallback(this, 1))
                    .addOnCompleteListener(new LicenseCallback(this, 2));
        } catch (Exception e) {
            Log.w(TAG, "get uiu error?");
            Log.w(TAG, e);
            ((TextView)findViewById(R.id.permanent_license_count)).setText("?");
            ((TextView)findViewById(R.id.enterprise_license_count)).setText("?");
            Toast.makeText(TvLicenseActivity.this, getString(R.string.error_authentication_error), Toast.LENGTH_LONG).show();
            firestoreLoading = false;
            updateProgressVisibility();
            return;
        }
    }

    /**
     * Handles both queried and newly updated purchases. Only completed purchases are acted on, and
     * each one raises pendingRequests before its acknowledge or redeem call.
     */
    public final void processPurchases(List<Purchase> purchases) {
        if(purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped.
            int purchaseState = purchase.getPurchaseState();
            if(purchaseState == Purchase.PurchaseState.PURCHASED) {
                ++pendingRequests;
                updateProgressVisibility();
                // Already acknowledged purchases are acknowledged again rather than redeemed.
                if(purchase.isAcknowledged()) {
                    Log.i(TAG, "Acknowledged but not consumed");
                    String token = purchase.getPurchaseToken();
                    final AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();
                    // The reply lands in onAcknowledgePurchaseResponse, which releases the count.
                    this.billingClient.acknowledgePurchase(acknowledgeParams, this);
                } else {
                    // ライセンス付与リクエスト(Firebase Functions：redeemLicense)
                    HashMap<String, String> param = new HashMap<>();
                    // Only the first product id of the purchase is sent.
                    param.put("sku", purchase.getProducts().get(0));
                    param.put("token", purchase.getPurchaseToken());
                    FirebaseFunctions.getInstance()
                            .getHttpsCallable("redeemLicense")
                            .call(param)
                            .addOnSuccessListener(new TaskResultHandler(6, this, purchase))
                            .addOnFailureListener(new LicenseCallback(this, 3));
                }
            }
        }
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        Log.i(TAG, "onQueryPurchasesResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        Log.i(TAG, "purchases: " + list.size());
        processPurchases(list);
    }

    /**
     * The single place that decides spinner visibility from all three busy flags; call it after
     * changing any of them.
     */
    public final void updateProgressVisibility() {
        if(firestoreLoading || qrRequestInProgress || pendingRequests > 0) {
            //プログレスバー（くるくる）
            findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
            loadingAnimation.start();
            // Focus moves onto the animation, away from the buttons behind it.
            findViewById(R.id.progress_animation).requestFocus();
        } else {
            // INVISIBLE rather than GONE keeps the layout from shifting.
            findViewById(R.id.progress_container).setVisibility(View.INVISIBLE);
            loadingAnimation.stop();
        }
    }
}
