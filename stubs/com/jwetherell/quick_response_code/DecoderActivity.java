// Stand-in for the QR scanner library's camera DecoderActivity: with no camera here, it decodes with
// ZXing the picture given as the intent's data and hands the result to handleDecode.
package com.jwetherell.quick_response_code;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;

public abstract class DecoderActivity extends Activity {

    public abstract void handleDecode(Result rawResult, Bitmap barcode);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri picture = getIntent().getData();
        try (InputStream in = getContentResolver().openInputStream(picture)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            // The library's activity decodes frames from the camera preview; here one picture is
            // decoded once, with no retry.
            handleDecode(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))), bitmap);
        } catch (Exception e) {
            // No picture, or no code in it: the scan is cancelled
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
