package com.brarovex.dmssetupwizard;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR code scanner screen AddByBDIDActivity hands to IntentIntegrator: zxing's capture screen.
 */
public class AddByQrCodeActivity extends CaptureActivity {
}
