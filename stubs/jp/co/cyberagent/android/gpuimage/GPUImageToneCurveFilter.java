// Stand-in for the GPU image library's tone curve filter: with no GL here, the curves are not drawn.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageToneCurveFilter extends GPUImageFilter {

    /**
     * The points are dropped, while the library builds a curve for each channel from them.
     */
    public void setRedControlPoints(PointF[] points) {
    }

    public void setGreenControlPoints(PointF[] points) {
    }

    public void setBlueControlPoints(PointF[] points) {
    }
}
