/*
 * Hosts the ZXing barcode scanner that LicenseActivity launches through its scan launcher.
 * onCreate binds a CaptureManager to the layout's DecoratedBarcodeView, reads the scan options
 * from the launching intent and starts decoding, and the manager returns the scan result to the
 * caller. Every later lifecycle, state-saving and permission callback is forwarded to the same
 * manager so the camera opens, pauses and closes with the activity.
 */
package jp.alroria.cloudsignagepro;

import app.callbacks.FinishTaskClickListener;

import android.app.Activity;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QRCodeScannerActivity extends Activity {

    public static final int REQUEST_CODE = 0;

    /**
     * Created in onCreate; every other override dereferences it, so it must exist before any of
     * them runs.
     */
    public CaptureManager captureManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_capture);

        DecoratedBarcodeView barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);

        captureManager = new CaptureManager(this, barcodeScannerView);
        // Reads the options set in LicenseActivity, such as QR-only format and the prompt, from
        // the launching intent and restores state after recreation.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // No dialog is shown when camera permission is missing.
        captureManager.setShowMissingCameraPermissionDialog(false);
        captureManager.decode();

        // The cancel button is wired to a listener built with this activity and 0.
        findViewById(R.id.id_cancel_qr_reader_button).setOnClickListener(new FinishTaskClickListener(QRCodeScannerActivity.this, 0));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The camera preview is resumed and paused together with the activity.
        captureManager.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the permission result so the manager can open the camera once access is
        // granted.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
