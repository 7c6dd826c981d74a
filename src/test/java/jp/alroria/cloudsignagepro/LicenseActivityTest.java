package jp.alroria.cloudsignagepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The phone licence screen, as the settings screen opens it, against the stand-ins of Play and Firebase. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    @Before
    public void setUp() {
        Host.startProcess();
        BillingClient.clearTestPurchases();
        FirebaseAuth.getInstance().signOut();
    }

    /** Signs the account in to Firebase (as MainActivity does after Google sign-in) with these licence counts. */
    static void signIn(String email, Map<String, Object> counts) {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(Host.idToken(email), null));
        if (counts != null) {
            FirebaseFirestore.getInstance().collection("users").document("id-" + email).set(counts);
        }
    }

    static String storedState() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("firebase_config", Context.MODE_PRIVATE)
                .getString("device_license_state", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("LicenseActivity").stream().anyMatch(log -> log.msg.equals(message));
    }

    /** The purchases Play still holds, with whether each is acknowledged. */
    static List<String> ownedPurchases() {
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build();
        List<String> owned = new ArrayList<>();
        client.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {}

            @Override
            public void onBillingServiceDisconnected() {}
        });
        client.queryPurchasesAsync(com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                (result, purchases) -> purchases.forEach(p -> owned.add(p.getPurchaseToken() + (p.isAcknowledged() ? " acknowledged" : ""))));
        idle();
        return owned;
    }

    static LicenseActivity start(Intent intent) {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void opensFromSettingsUnregisteredWithCountsAndPrices() {
        signIn("new@example.com", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onClickShowLicensePage(null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());

        LicenseActivity activity = start(started);
        assertEquals("Trial (unregistered)", text(activity, R.id.current_license_text_view));
        assertEquals(View.GONE, activity.findViewById(R.id.button5).getVisibility());
        // No document for the account yet: no licences owned, nothing to activate with.
        assertEquals("0", text(activity, R.id.max_pc_text_view));
        assertEquals("0", text(activity, R.id.remaining_pc_text_view));
        assertFalse(activity.findViewById(R.id.activateByKeyButton).isEnabled());
        // Billing connected; every product shows the price Play lists; nothing owned, nothing pending.
        for (int id : new int[] {R.id.id_purchase_permanent_price, R.id.id_purchase_enterprise_price,
                R.id.id_purchase_enterprise5_price, R.id.id_purchase_enterprise20_price}) {
            assertEquals("n/a", text(activity, id));
        }
        assertEquals(0, activity.pendingRequests);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activation_progress_view).getVisibility());
    }

    @Test
    public void unregisteredDeviceOffersTheDeviceCodeAndWarnsWithoutAccount() {
        LicenseActivity activity = start(null);
        assertEquals("Trial (unregistered)", text(activity, R.id.current_license_text_view));
        assertEquals("Activate with device code (QR)", text(activity, R.id.lcc));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lcc).getVisibility());
        // Nobody signed in to Firebase: counts unknown, the overlay does not stay.
        assertEquals("?", text(activity, R.id.max_pc_text_view));
        assertEquals("Could not load account information", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activation_progress_view).getVisibility());
    }

    @Test
    public void buyingEndsUnpaidAndARecordedPurchaseIsNotAcknowledgedWhenRedeemFails() {
        signIn("buyer@example.com", Map.of());
        BillingClient.recordTestPurchase("enterprise5", "token-1", false);
        LicenseActivity activity = start(null);
        assertTrue(logged("Error redeemLicense"));
        assertEquals(List.of("token-1"), ownedPurchases());
        assertEquals(0, activity.pendingRequests);

        for (int id : new int[] {R.id.id_purchase_permanent_price, R.id.id_purchase_enterprise_price,
                R.id.id_purchase_enterprise5_price, R.id.id_purchase_enterprise20_price}) {
            ShadowLog.clear();
            activity.findViewById(id).performClick();
            idle();
            assertTrue(logged("launchBillingFlow: BillingResponse 4 Nothing can be bought on this device"));
            assertTrue(logged("onPurchasesUpdated: 4 Nothing can be bought on this device"));
        }
        assertNull(storedState());
        assertEquals("Trial (unregistered)", text(activity, R.id.current_license_text_view));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activation_progress_view).getVisibility());
    }

    @Test
    public void activatingFromAnOwnedLicenseIsRefused() {
        signIn("owner@example.com", Map.of("permanent", 1L, "enterprise", 2L));
        LicenseActivity activity = start(null);
        assertEquals("1", text(activity, R.id.max_pc_text_view));
        assertEquals("2", text(activity, R.id.remaining_pc_text_view));
        Button fromAccount = activity.findViewById(R.id.activateByKeyButton);
        assertTrue(fromAccount.isEnabled());
        fromAccount.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(logged("activateDevice error"));
        assertEquals("Activation failed", ShadowToast.getTextOfLatestToast());
        assertNull(storedState());
        assertEquals(0, activity.pendingRequests);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activation_progress_view).getVisibility());
    }

    @Test
    public void licenseKeyPad() {
        signIn("key@example.com", Map.of());
        LicenseActivity activity = start(null);
        activity.findViewById(R.id.button4).performClick();
        idle();
        Dialog pad = ShadowDialog.getLatestDialog();
        Button ok = pad.findViewById(R.id.buttonOK);
        Button one = pad.findViewById(R.id.button1);
        for (int i = 0; i < 24; i++) {
            one.performClick();
        }
        assertEquals("11111", ((TextView) pad.findViewById(R.id.pinVieW4)).getText().toString());
        assertEquals("1111", ((TextView) pad.findViewById(R.id.pinVieW5)).getText().toString());
        // 24 digits: the key is incomplete and OK cannot be pressed.
        assertFalse(ok.isEnabled());
        one.performClick();
        assertTrue(ok.isEnabled());
        pad.findViewById(R.id.buttonDel).performClick();
        assertFalse(ok.isEnabled());
        // The back key deletes one digit too.
        pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("111", ((TextView) pad.findViewById(R.id.pinVieW5)).getText().toString());
        pad.findViewById(R.id.button1).performClick();
        pad.findViewById(R.id.button1).performClick();
        assertTrue(ok.isEnabled());
        assertEquals("1111111111111111111111111", activity.licenseKeyDialog.getPasscode());

        ok.performClick();
        idle();
        assertFalse(pad.isShowing());
        assertTrue(logged("activateDeviceByKey error"));
        assertEquals("Activation failed", ShadowToast.getTextOfLatestToast());
        assertNull(storedState());
        assertEquals(0, activity.pendingRequests);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activation_progress_view).getVisibility());
    }

    @Test
    public void scanningAnotherDevicesCodeIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        signIn("scanner@example.com", Map.of("enterprise", 1L));
        LicenseActivity activity = start(null);
        Button scan = activity.findViewById(R.id.activateByCodeButton);
        assertTrue(scan.isEnabled());
        scan.performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scanner.getComponent().getClassName());

        String code = "{\"device_code\":\"123456\",\"device_model\":\"TV\"}";
        Intent result = CaptureManager.resultIntent(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null), null);
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, result);
        idle();
        assertTrue(logged("activateDeviceByCode error"));
        assertEquals("License check failed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.requestInProgress);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activation_progress_view).getVisibility());
    }

    @Test
    public void unregisteredDeviceHasNothingToDeactivateAndTheRefusedConfirmationKeepsIt() {
        signIn("licensed@example.com", Map.of());
        LicenseActivity activity = start(null);
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onClickOpenLicenseDeactivationDialog(activity.findViewById(R.id.button5));
        assertEquals(before, ShadowDialog.getLatestDialog());

        // The button sits on the device code panel, open as a shown code leaves it.
        activity.findViewById(R.id.device_code_wrapper_view).setVisibility(View.VISIBLE);
        clickText(activity, "Check license state");
        idle();
        assertTrue(logged("getDeviceLicenseState error"));
        assertEquals("License check failed", ShadowToast.getTextOfLatestToast());
        assertNull(storedState());
        assertEquals("Trial (unregistered)", text(activity, R.id.current_license_text_view));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activation_progress_view).getVisibility());
    }

    @Test
    public void deviceCodeIsRefusedSoNoCodeShowsAndThePanelHides() {
        signIn("code@example.com", Map.of());
        LicenseActivity activity = start(null);
        activity.findViewById(R.id.lcc).performClick();
        idle();
        assertTrue(logged("createDeviceCode error"));
        assertEquals(View.GONE, activity.findViewById(R.id.device_code_wrapper_view).getVisibility());
        assertNull(shownBitmap(activity.findViewById(R.id.lccv)));
        assertFalse(activity.requestInProgress);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activation_progress_view).getVisibility());

        activity.findViewById(R.id.device_code_wrapper_view).setVisibility(View.VISIBLE);
        ((ImageView) activity.findViewById(R.id.lccv)).setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        clickText(activity, "Close");
        assertEquals(View.GONE, activity.findViewById(R.id.device_code_wrapper_view).getVisibility());
        assertNull(shownBitmap(activity.findViewById(R.id.lccv)));
    }

    static Bitmap shownBitmap(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
    }
}
