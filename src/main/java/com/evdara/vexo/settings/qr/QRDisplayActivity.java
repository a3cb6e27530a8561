/*
 * Shows the stored private key's private exponent as a QR code: the exponent bytes are decoded as
 * UTF-8 text and passed to the QR view.
 */
package com.evdara.vexo.settings.qr;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.evdara.vexo.R;
import com.evdara.vexo.model.crypto.CryptoHelper;
import com.evdara.vexo.model.crypto.CryptoMethods;

import java.io.UnsupportedEncodingException;

public class QRDisplayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_display);

        QRDisplayView qrDisplayView = (QRDisplayView) findViewById(R.id.private_qr_display);
        byte[] privateExponent = CryptoMethods.privateExponentForPrivateKey(CryptoHelper.privateKey(this));
        try {
            // The catch handles only an unknown charset name. UTF-8 is a standard charset, so that
            // case is just logged.
            String data = new String(privateExponent, "UTF-8");
            qrDisplayView.setQRData(this, data);
        } catch (UnsupportedEncodingException e) {
            Log.d("vexo", "UTF-8 should be supported...");
        }
    }
}
