// Stand-in for the GPU image library's GPUImage (a GL renderer, not to be had here): it hands the
// picture back unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        // The same Bitmap instance comes back, and the filter set above is ignored, where the
        // library renders a new bitmap.
        return bitmap;
    }
}
