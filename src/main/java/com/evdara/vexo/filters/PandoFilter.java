/*
 * Loads a GPUImage tone curve from a text resource. The constructor reads the whole resource and
 * takes its first three lines as the red, green and blue curves. controlPoints turns each line
 * into points scaled into the 0 to 1 range that the filter expects.
 */
package com.evdara.vexo.filters;

import android.content.Context;
import android.graphics.PointF;

import com.evdara.vexo.model.StreamHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * A tone curve filter read from a raw resource: three lines, red, green and blue, each a list of
 * "x,y" control points from 0 to 255, such as "0,0 128,150 255,255".
 */
public class PandoFilter extends GPUImageToneCurveFilter {
    private static final float CHANNEL_MAX = 255f;

    public PandoFilter(Context context, int rawResId) {
        String curves = StreamHelper.readStringFromStream(context.getResources().openRawResource(rawResId));
        // A resource with fewer than three lines throws ArrayIndexOutOfBoundsException, and any
        // lines after the third are ignored. A trailing "\r" from CRLF line endings is removed by
        // the trim in controlPoints.
        String[] channels = curves.trim().split("\n");
        setRedControlPoints(controlPoints(channels[0]));
        setGreenControlPoints(controlPoints(channels[1]));
        setBlueControlPoints(controlPoints(channels[2]));
    }

    private static PointF[] controlPoints(String channel) {
        String[] pairs = channel.trim().split("\\s+");
        PointF[] points = new PointF[pairs.length];
        for (int i = 0; i < pairs.length; ++i) {
            String[] xy = pairs[i].split(",");
            // Each coordinate is divided by 255, so "128,150" becomes (0.502, 0.588). A pair
            // without a comma throws ArrayIndexOutOfBoundsException, and non-numeric text throws
            // NumberFormatException.
            points[i] = new PointF(Float.parseFloat(xy[0]) / CHANNEL_MAX, Float.parseFloat(xy[1]) / CHANNEL_MAX);
        }
        return points;
    }
}
