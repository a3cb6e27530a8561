// Stand-in for the GPU image library's tone curve filter: it keeps the curves; no GL draws them.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageToneCurveFilter extends GPUImageFilter {
    private PointF[] mRedControlPoints;
    private PointF[] mGreenControlPoints;
    private PointF[] mBlueControlPoints;

    public void setRedControlPoints(PointF[] points) {
        mRedControlPoints = points;
    }

    public void setGreenControlPoints(PointF[] points) {
        mGreenControlPoints = points;
    }

    public void setBlueControlPoints(PointF[] points) {
        mBlueControlPoints = points;
    }
}
