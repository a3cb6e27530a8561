/*
 * Lays out a fixed-height warning message above a square QR image, centering the pair vertically
 * within the view. Measuring gives both children exact sizes, and layout stacks them from a
 * computed top offset. setQRData renders the code as a bitmap sized to the display's shorter side
 * and hands it to the image view.
 */
package com.evdara.vexo.settings.qr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.jwetherell.quick_response_code.qrcode.QRCodeEncoder;
import com.evdara.vexo.R;

public class QRDisplayView extends ViewGroup {

    private TextView mTextView;
    private ImageView mImageView;

    /**
     * Display density in pixels per dp, read when the children are added so dpToPx works before
     * the first measure.
     */
    private double mDensity;

    private static final int MSG_HEIGHT = 200;

    public QRDisplayView(Context context) {
        super(context);
        addDisplayViews(context);
    }

    public QRDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDisplayViews(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec modes are ignored; the view takes whatever sizes the parent offers.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        int msgWidth = width;
        // 200 dp in pixels, so at density 2.0 the message is 400 px tall.
        int msgHeight = (int) dpToPx(MSG_HEIGHT);
        int msgWidthSpec = View.MeasureSpec.makeMeasureSpec(msgWidth, View.MeasureSpec.EXACTLY);
        int msgHeightSpec = View.MeasureSpec.makeMeasureSpec(msgHeight, View.MeasureSpec.EXACTLY);

        mTextView.measure(msgWidthSpec, msgHeightSpec);

        int imageWidth = width;
        // The image is square, as wide as the view.
        int imageHeight = imageWidth;
        int imageWidthSpec = View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.EXACTLY);
        int imageHeightSpec = View.MeasureSpec.makeMeasureSpec(imageHeight, View.MeasureSpec.EXACTLY);

        mImageView.measure(imageWidthSpec, imageHeightSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int thisWidth = getMeasuredWidth();
        int thisHeight = getMeasuredHeight();

        int msgWidth = mTextView.getMeasuredWidth();
        int msgHeight = mTextView.getMeasuredHeight();

        int imageWidth = mImageView.getMeasuredWidth();
        int imageHeight = mImageView.getMeasuredHeight();

        int childHeight = msgHeight + imageHeight;

        // Centers message and image as one block. On a 1080×1920 view at density 3, the message is
        // 600 px and the image 1080 px, so the block is 1680 px and starts at 120. A block taller
        // than the view makes this negative and overflows both ends equally.
        int beginning = (thisHeight - childHeight) / 2;

        // Message layout
        int msgLeft = 0;
        int msgTop = beginning;
        int msgRight = msgLeft + msgWidth;
        int msgBottom = msgTop + msgHeight;

        // Image layout
        int imageLeft = 0;
        int imageTop = msgTop + msgHeight;
        int imageRight = imageLeft + imageWidth;
        int imageBottom = imageTop + imageHeight;

        mTextView.layout(msgLeft, msgTop, msgRight, msgBottom);
        mImageView.layout(imageLeft, imageTop, imageRight, imageBottom);
    }

    // Loading

    public void addDisplayViews(Context context) {
        // Called from both constructors, so the children exist before any measure or layout.
        mTextView = new TextView(context);
        mTextView.setText(R.string.private_key_display_warning);

        mImageView = new ImageView(context);

        addView(mTextView);
        addView(mImageView);

        mDensity = context.getResources().getDisplayMetrics().density;
    }

    private double dpToPx(double dp) {
        return (dp * mDensity);
    }

    public void setQRData(Context context, String data) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        int smallerDimension;
        // Uses the shorter screen side so the bitmap fits either orientation; the ImageView then
        // scales it into its square bounds.
        if (width < height) {
            smallerDimension = width;
        } else {
            smallerDimension = height;
        }

        QRCodeEncoder encoder = new QRCodeEncoder(data, null, "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(), smallerDimension);

        try {
            Bitmap image = encoder.encodeAsBitmap();
            mImageView.setImageBitmap(image);
        } catch (WriterException e) {
            // TODO: This may need some UI feedback down the road, for better UX (this should not happen)
            Log.d("vexo", "Error generating private code QR");
        }
    }
}
