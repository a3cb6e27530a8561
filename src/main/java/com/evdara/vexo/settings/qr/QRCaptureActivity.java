/*
 * Scanner screen that returns the decoded QR text to its caller in a result intent, under
 * EncryptionActivity.SCAN_QR_RESULT with RESULT_OK.
 */
package com.evdara.vexo.settings.qr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.jwetherell.quick_response_code.DecoderActivity;
import com.evdara.vexo.settings.EncryptionActivity;

public class QRCaptureActivity extends DecoderActivity {

    public QRCaptureActivity() {
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        String result = rawResult.getText();
        Intent returnData = new Intent();
        returnData.putExtra(EncryptionActivity.SCAN_QR_RESULT, result);
        setResult(Activity.RESULT_OK, returnData);
        // Closes right after the first decode, so one scan yields one result.
        finish();
    }

}
