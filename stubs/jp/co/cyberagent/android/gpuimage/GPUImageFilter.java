// Stand-in for the GPU image library's filter base class (a GL renderer, not to be had here).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
