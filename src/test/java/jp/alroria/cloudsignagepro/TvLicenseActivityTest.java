package jp.alroria.cloudsignagepro;

import static jp.alroria.cloudsignagepro.LicenseActivityTest.clickText;
import static jp.alroria.cloudsignagepro.LicenseActivityTest.idle;
import static jp.alroria.cloudsignagepro.LicenseActivityTest.logged;
import static jp.alroria.cloudsignagepro.LicenseActivityTest.ownedPurchases;
import static jp.alroria.cloudsignagepro.LicenseActivityTest.shownBitmap;
import static jp.alroria.cloudsignagepro.LicenseActivityTest.signIn;
import static jp.alroria.cloudsignagepro.LicenseActivityTest.storedState;
import static jp.alroria.cloudsignagepro.LicenseActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The TV licence screen's own code paths, and the QR scanner it starts. */
@RunWith(RobolectricTestRunner.class)
public class TvLicenseActivityTest {
    static final int[] PURCHASE_BUTTONS = {R.id.id_purchase_permanent_price, R.id.id_purchase_enterprise_price,
            R.id.id_purchase_enterprise5_price, R.id.id_purchase_enterprise20_price};

    @Before
    public void setUp() {
        Host.startProcess();
        BillingClient.clearTestPurchases();
        FirebaseAuth.getInstance().signOut();
    }

    static TvLicenseActivity start(Intent intent) {
        TvLicenseActivity activity = Robolectric.buildActivity(TvLicenseActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void assertIdle(TvLicenseActivity activity) {
        assertEquals(0, activity.pendingRequests);
        assertFalse(activity.qrRequestInProgress);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_container).getVisibility());
    }

    @Test
    public void opensFromSettingsUnregisteredWithCountsAndPricedButtons() {
        signIn("tv-new@example.com", null);
        TvMainActivity main = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        main.onClickShowLicensePage(null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TvLicenseActivity.class.getName(), started.getComponent().getClassName());

        TvLicenseActivity activity = start(started);
        assertEquals("Trial (unregistered)", text(activity, R.id.license_type));
        assertEquals(View.GONE, activity.findViewById(R.id.license_deactivation_button).getVisibility());
        assertEquals("0", text(activity, R.id.permanent_license_count));
        assertEquals("0", text(activity, R.id.enterprise_license_count));
        assertFalse(activity.findViewById(R.id.permanentPurchase).isEnabled());
        String[] labels = {"Purchase (n/a / 1 device)", "Purchase (n/a / 1 device)", "Purchase (n/a / 5 devices)",
                "Purchase (n/a / 20 devices)"};
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], text(activity, PURCHASE_BUTTONS[i]));
            assertTrue(activity.findViewById(PURCHASE_BUTTONS[i]).isEnabled());
        }
        // Each product's name stands above its button.
        assertTrue(Host.visibleTexts(activity.getWindow().getDecorView()).contains("Enterprise (5 devices)\nPurchase (n/a / 5 devices)\n"));
        assertIdle(activity);
    }

    @Test
    public void buyingEndsUnpaidAndARecordedPurchaseIsNotAcknowledgedWhenRedeemFails() {
        signIn("tv-buyer@example.com", Map.of());
        BillingClient.recordTestPurchase("enterprise20", "token-tv", false);
        TvLicenseActivity activity = start(null);
        assertTrue(logged("Error redeemLicense"));
        assertEquals(List.of("token-tv"), ownedPurchases());
        for (int id : PURCHASE_BUTTONS) {
            ShadowLog.clear();
            activity.findViewById(id).performClick();
            idle();
            assertTrue(logged("onPurchasesUpdated: 4 Nothing can be bought on this device"));
        }
        assertNull(storedState());
        assertEquals("Trial (unregistered)", text(activity, R.id.license_type));
        assertIdle(activity);
    }

    @Test
    public void activatingFromTheListOfOwnedLicensesIsRefused() {
        signIn("tv-owner@example.com", Map.of("permanent", 3L));
        TvLicenseActivity activity = start(null);
        assertEquals("3", text(activity, R.id.permanent_license_count));
        // Permanent licences only: nothing to scan another device with.
        assertFalse(activity.findViewById(R.id.enterprisePurchase).isEnabled());
        activity.findViewById(R.id.permanentPurchase).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK with nothing chosen sends nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(logged("activateDevice error"));

        activity.findViewById(R.id.permanentPurchase).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(logged("activateDevice error"));
        assertEquals("Activation failed", ShadowToast.getTextOfLatestToast());
        assertNull(storedState());
        assertIdle(activity);
    }

    @Test
    public void licenseKeyIsRefused() {
        signIn("tv-key@example.com", Map.of());
        TvLicenseActivity activity = start(null);
        activity.findViewById(R.id.license_add).performClick();
        idle();
        Dialog pad = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 25; i++) {
            pad.findViewById(R.id.button1).performClick();
        }
        Button ok = pad.findViewById(R.id.buttonOK);
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
        assertFalse(pad.isShowing());
        assertTrue(logged("activateDeviceByKey error"));
        assertEquals("Activation failed", ShadowToast.getTextOfLatestToast());
        assertNull(storedState());
        assertIdle(activity);
    }

    @Test
    public void scannerStartsWithItsCaptureViewAndTheScannedCodeIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        signIn("tv-scanner@example.com", Map.of("enterprise", 1L));
        TvLicenseActivity activity = start(null);
        activity.findViewById(R.id.enterprisePurchase).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<QRCodeScannerActivity> controller = Robolectric.buildActivity(QRCodeScannerActivity.class, intent).setup();
        QRCodeScannerActivity scanner = controller.get();
        assertTrue(scanner.findViewById(R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
        scanner.findViewById(R.id.id_cancel_qr_reader_button).performClick();
        assertTrue(scanner.isFinishing());
        controller.pause().stop().destroy();

        // A cancelled scan and a code that is not a device code send nothing.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        scan(activity, scanned("https://example.com"));
        assertEquals("Activation failed", ShadowToast.getTextOfLatestToast());
        assertFalse(logged("activateDeviceByCode error"));

        scan(activity, scanned("{\"device_code\":\"654321\",\"device_model\":\"Phone\"}"));
        assertTrue(logged("activateDeviceByCode error"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertIdle(activity);
    }

    static void scan(TvLicenseActivity activity, Intent result) {
        activity.findViewById(R.id.enterprisePurchase).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        idle();
    }

    /** The result the scanner hands back for a decoded QR code. */
    static Intent scanned(String text) {
        return CaptureManager.resultIntent(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null), null);
    }

    @Test
    public void unregisteredDeviceHasNothingToDeactivateAndTheRefusedConfirmationKeepsIt() {
        signIn("tv-licensed@example.com", Map.of());
        TvLicenseActivity activity = start(null);
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onClickOpenLicenseDeactivationDialog(activity.findViewById(R.id.license_deactivation_button));
        assertEquals(before, ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.license_qrcode_panel).setVisibility(View.VISIBLE);
        clickText(activity, "Check license state");
        idle();
        assertTrue(logged("getDeviceLicenseState error"));
        assertEquals("Activation failed", ShadowToast.getTextOfLatestToast());
        assertNull(storedState());
        assertEquals("Trial (unregistered)", text(activity, R.id.license_type));
        assertIdle(activity);
    }

    @Test
    public void deviceCodeIsRefusedAndBackWaitsForTheOpenPanel() {
        signIn("tv-code@example.com", Map.of());
        TvLicenseActivity activity = start(null);
        activity.findViewById(R.id.license_qrcode_button).performClick();
        idle();
        assertTrue(logged("createDeviceCode error"));
        assertEquals("Failed to read account", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.license_qrcode_panel).getVisibility());
        assertNull(shownBitmap(activity.findViewById(R.id.license_qrcode)));
        assertIdle(activity);

        // With a code on screen, the back key leaves it open; Close hides it, then back leaves.
        activity.findViewById(R.id.license_qrcode_panel).setVisibility(View.VISIBLE);
        ((ImageView) activity.findViewById(R.id.license_qrcode)).setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        pressBack(activity);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.qrCodeCancel).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.license_qrcode_panel).getVisibility());
        assertNull(shownBitmap(activity.findViewById(R.id.license_qrcode)));
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
