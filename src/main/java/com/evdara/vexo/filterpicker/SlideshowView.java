/*
 * Builds a horizontal row of three equal-width image views, created once by whichever constructor
 * runs, and keeps them in a list in the order they were added. Callers use that order to fetch a
 * slot by index or to map a tapped view back to its slot number.
 */
package com.evdara.vexo.filterpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of three thumbnails, one per photo slot of the message being edited.
 */
public class SlideshowView extends LinearLayout {
    private static final int SLOT_COUNT = 3;

    private List<ImageView> mImageViews;

    public SlideshowView(Context context) {
        super(context);
        addImageViews(context);
    }

    public SlideshowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addImageViews(context);
    }

    private void addImageViews(Context context) {
        setOrientation(HORIZONTAL);
        mImageViews = new ArrayList<ImageView>();
        for (int i = 0; i < SLOT_COUNT; ++i) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A width of 0 with weight 1 splits the row's width equally among the three slots, and
            // CENTER_CROP lets each photo fill its slot without stretching.
            addView(imageView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            mImageViews.add(imageView);
        }
    }

    public ImageView getImageViewAtIndex(int index) {
        // Valid indexes are 0 to 2; any other index makes List.get throw
        // IndexOutOfBoundsException.
        return mImageViews.get(index);
    }

    /**
     * -1 for a view that is not one of the slots.
     */
    public int indexOfImageView(ImageView imageView) {
        return mImageViews.indexOf(imageView);
    }
}
