// Stand-in for the horizontal list library's AbsHListView: only the LayoutParams StickerAdapter makes.
package it.sephiroth.android.library.widget;

import android.view.ViewGroup;

/**
 * Extends nothing here, while the library's AbsHListView is a view class.
 */
public abstract class AbsHListView {
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
