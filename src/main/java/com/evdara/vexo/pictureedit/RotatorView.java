package com.evdara.vexo.pictureedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdara.vexo.R;

/**
 * View which can be rotated and resized with two fingers.
 * 
 * Has a given image which is visualized
 * 
 */
class RotatorView extends FrameLayout {
    /**
     * Touch-slot markers. Both are negative, so neither can equal a MotionEvent pointer ID, which
     * is never negative.
     */
    private static final int ID_NONE = -1;
    /**
     * Marks slot 2 as held by a fixed image corner instead of a finger during a resize drag. Real
     * pointer IDs never match it in updateTouch or finishTouch.
     */
    private static final int ID_ANCHOR = -2;

    private Drawable mImageBackground;

    private ImageView mClose;
    private ImageView mResize;
    private ImageView mImage;
    private Bitmap mImageBitmap;
    private int mImageWidth;
    private int mImageHeight;

    // The bounding box of the view is defined by the image, not by the size
    // of the canvas (which can be larger), so the measure specs are shrunk to fit the image.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        FrameLayout.LayoutParams imgParams = (FrameLayout.LayoutParams)mImage.getLayoutParams();

        widthSize -= imgParams.leftMargin + imgParams.rightMargin;
        heightSize -= imgParams.topMargin + imgParams.bottomMargin;

        // If no space is left after margins, the specs pass through unchanged.
        if (widthSize > 0 && heightSize > 0) {
            // Shrinks the image to fit while keeping its aspect ratio. Example: a 400x200 image in
            // 200x200 of space gives ratios 1.0 (height) and 0.5 (width), so it becomes 200x100
            // plus margins. The original spec modes are kept.
            if (widthSize < mImageWidth || heightSize < mImageHeight) {
                double heightRatio = (double)heightSize / (double)mImageHeight;
                double widthRatio = (double)widthSize / (double)mImageWidth;

                double common = Math.min(heightRatio, widthRatio);

                int newWidth = (int)Math.floor(mImageWidth * common);
                int newHeight = (int)Math.floor(mImageHeight * common);

                newWidth += imgParams.leftMargin + imgParams.rightMargin;
                newHeight += imgParams.topMargin + imgParams.bottomMargin;

                int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.getMode(widthMeasureSpec));
                int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.getMode(heightMeasureSpec));

                super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_rotator, this, true);

        mClose = (ImageView)findViewById(R.id.rotator_close);
        mResize = (ImageView)findViewById(R.id.rotator_resize);
        mImage = (ImageView)findViewById(R.id.rotator_image);

        mImageBackground = context.getResources().getDrawable(R.drawable.sticker_border);

        // Both touch slots start empty, so touching() is false until startTouch captures.
        mTouch2Id = ID_NONE;
        mTouch1Id = ID_NONE;
    }

    public RotatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RotatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public RotatorView(Context context) {
        super(context);
        initialize(context);
    }

    public Bitmap getImage() {
        return mImageBitmap;
    }

    /**
     * bitmap must be non-null. Its size is what onMeasure fits to.
     */
    public void setImage(Bitmap bitmap) {
        ImageView image = (ImageView)findViewById(R.id.rotator_image);
        image.setImageBitmap(bitmap);
        mImageBitmap = bitmap;

        mImageWidth = bitmap.getWidth();
        mImageHeight = bitmap.getHeight();
    }

    public void setButtonsVisible(boolean buttonsVisible) {
        mClose.setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
        mResize.setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);

        // The border and the buttons are shown or hidden together.
        mImage.setBackgroundDrawable(buttonsVisible ? mImageBackground : null);
    }

    /**
     * Hidden buttons are never hit-tested, so a view whose buttons are hidden cannot be closed or
     * resized by touch.
     */
    private boolean resizeVisible() {
        return mResize.getVisibility() == View.VISIBLE;
    }

    private boolean closeVisible() {
        return mClose.getVisibility() == View.VISIBLE;
    }

    public boolean touching() {
        // Invariant: slot 2 is only filled while slot 1 is.
        assert mTouch2Id == ID_NONE || mTouch1Id != ID_NONE : "Can't have second touch "
                + "activated without first touch activated";

        return mTouch1Id != ID_NONE;
    }

    /**
     * Result of starting a touch on this view
     */
    public enum TouchResult {
        /**
         * Should be handled by parent
         */
        Ignore,
        /**
         * Handled, so long as this continues to be handled
         */
        Capture,
        /**
         * Want to delete this view and stop handling touch events
         */
        Close
    }

    /**
     * Start tracking a touch point.
     * 
     * Will only start tracking it if it's in the bounds of the image
     * 
     * Registers touch if within the image or resize
     * 
     * @param id the ID of this touch
     * @param startX its starting X (in rotator space)
     * @param startY its starting Y (in rotator space)
     * @return Close if the close button was hit, Capture if the touch was
     *          within the image or resize button and captured, Ignore otherwise
     */
    public TouchResult startTouch(int id, float startX, float startY) {
        // Close is tested first, so it wins where it overlaps the image.
        boolean close = closeVisible() && hitTestSubview(startX, startY, mClose);

        if (close) {
            return TouchResult.Close;
        } else {
            boolean host = hitTest(startX, startY);
            boolean resize = resizeVisible() && hitTestSubview(startX, startY, mResize);

            if (host || resize) {
                // A third touch, or any second touch during a resize drag (slot 2 then holds
                // ID_ANCHOR), falls through to Ignore.
                if (mTouch1Id == ID_NONE) {
                    mTouch1Id = id;

                    // Image coordinates are kept in unit image space, so later frames can pin that
                    // same image point back under the finger.
                    if (!resize) {
                        // Registering translation pivot
                        mTouch1ImageCoords = invImageSpaceTransform(startX, startY);
                        mTouch1Cur = new PointF(startX, startY);
                        mTouch1Adjust = new PointF(0, 0);
                    } else {
                        // Registering resize pivot
                        mTouch1ImageCoords = new PointF(1, 1);
                        // Corner (1,1) follows the finger. mTouch1Adjust is the finger-to-corner
                        // offset, so the corner does not jump onto the finger when the drag
                        // starts.
                        mTouch1Cur = imageSpaceTransform(mTouch1ImageCoords.x, mTouch1ImageCoords.y);
                        mTouch1Adjust = new PointF(mTouch1Cur.x - startX, mTouch1Cur.y - startY);

                        // The opposite corner (0,0) acts as a stationary second touch, so the
                        // two-touch path rotates and scales about it. Its mTouch2Cur is never
                        // updated.
                        mTouch2Id = ID_ANCHOR;
                        mTouch2ImageCoords = new PointF(0, 0);
                        mTouch2Cur = imageSpaceTransform(mTouch2ImageCoords.x, mTouch2ImageCoords.y);
                    }

                    return TouchResult.Capture;
                } else if (mTouch2Id == ID_NONE) {
                    mTouch2Id = id;
                    mTouch2ImageCoords = invImageSpaceTransform(startX, startY);
                    mTouch2Cur = new PointF(startX, startY);

                    return TouchResult.Capture;
                }
            }
        }

        return TouchResult.Ignore;
    }

    /**
     * Update a touch point.
     * 
     * @param id the touch's ID
     * @param x the new X (in rotator space)
     * @param y the new Y (in rotator space)
     * @return whether the touch point is currently registered and
     *              captured by this view
     */
    public boolean updateTouch(int id, float x, float y) {
        if (mTouch1Id == id) {
            // Slot 1 keeps its offset from startTouch. Slot 2 follows the finger exactly.
            mTouch1Cur.x = mTouch1Adjust.x + x;
            mTouch1Cur.y = mTouch1Adjust.y + y;

            return true;
        } else if (mTouch2Id == id) {
            mTouch2Cur.x = x;
            mTouch2Cur.y = y;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Finish a touch point.
     * 
     * Will stop tracking it or do nothing, depending
     * on whether it is actually tracked.
     * 
     * @param id the ID of the touch
     * @return true if the touch was registered with this view
     */
    public boolean finishTouch(int id) {
        if (mTouch1Id == id) {
            // Lifting the resize finger also releases the anchor corner.
            if (mTouch2Id == ID_ANCHOR) {
                mTouch2Id = ID_NONE;
                mTouch1Id = ID_NONE;
            } else {
                // Slot 2 is promoted so the remaining finger continues as a single-touch drag. If
                // slot 2 was empty, this just empties slot 1. mTouch1Adjust is (0,0) here, because
                // a resize touch always pairs with the anchor and takes the branch above.
                mTouch1Id = mTouch2Id;
                mTouch1ImageCoords = mTouch2ImageCoords;
                mTouch1Cur = mTouch2Cur;

                mTouch2Id = ID_NONE;
            }

            return true;
        } else if (mTouch2Id == id) {
            mTouch2Id = ID_NONE;

            return true;
        } else {
            return false;
        }
    }

    public void updateTransformation() {
        if (mTouch1Id != ID_NONE || mTouch2Id != ID_NONE) {
            // Single touch: map the grabbed image point through the current matrix, then shift the
            // translation by the gap so that point sits under the finger again.
            if (mTouch2Id == ID_NONE) {
                // Single-touch translation
                PointF currentCoords = imageSpaceTransform(mTouch1ImageCoords.x, mTouch1ImageCoords.y);
                float xChange = mTouch1Cur.x - currentCoords.x;
                float yChange = mTouch1Cur.y - currentCoords.y;

                setTranslationX(getTranslationX() + xChange);
                setTranslationY(getTranslationY() + yChange);
            } else {
                assert mTouch1Id != ID_NONE : "Can't have second touch registered but not first";

                // Two-touch rotation/translation/scaling time!!!

                // Where do we think touch1 is, without taking into account current translations?
                float touch1X = mTouch1ImageCoords.x * mImage.getWidth() + mImage.getLeft();
                float touch1Y = mTouch1ImageCoords.y * mImage.getHeight() + mImage.getTop();

                // Where do we think touch2 is, without taking into account current translations?
                float touch2X = mTouch2ImageCoords.x * mImage.getWidth() + mImage.getLeft();
                float touch2Y = mTouch2ImageCoords.y * mImage.getHeight() + mImage.getTop();

                // Ok, we have vectors - where were the fingers when the user started touching
                // it, relative to each other?
                float dX = touch2X - touch1X;
                // Both vectors use unscaled, unrotated layout positions. The rotation and scale
                // below are therefore absolute values that replace the previous ones rather than
                // adding to them.
                float dY = touch2Y - touch1Y;

                // But where are they now?
                float currentDX = mTouch2Cur.x - mTouch1Cur.x;
                float currentDY = mTouch2Cur.y - mTouch1Cur.y;

                // Example: two image points side by side give a base of 0. If the fingers are now
                // one directly above the other, diff is 90 degrees, so the view is set to 90.
                double base = Math.atan2(dY, dX);
                double diff = Math.atan2(currentDY, currentDX);

                // Alright, so what do you change it by?
                double difference = Math.toDegrees(diff - base);

                // Positive values only
                while (difference < 0) difference += 360;
                while (difference >= 360) difference -= 360;

                setRotation((float)difference);

                double baseLength = Math.hypot(dX, dY);
                double diffLength = Math.hypot(currentDX, currentDY);

                // Example: image points 100 px apart at scale 1, with fingers now 150 px apart,
                // give a fake scale of 1.5.
                double ratio = diffLength / baseLength;

                // Scale only the image and shift the buttons, instead of scaling the whole view
                setFakeScale((float)ratio);

                // This must come after setRotation and setFakeScale, because the matrix reads
                // them. Since angle and length already match, re-pinning touch 1 also puts touch 2
                // under its finger.
                PointF currentCoords = imageSpaceTransform(mTouch1ImageCoords.x, mTouch1ImageCoords.y);

                float xChange = mTouch1Cur.x - currentCoords.x;
                float yChange = mTouch1Cur.y - currentCoords.y;

                setTranslationX(getTranslationX() + xChange);
                setTranslationY(getTranslationY() + yChange);
            }
        }
    }

    private float getFakeScale() {
        return mImage.getScaleX();
    }

    /**
     * Fake scaling changes the image but does not change the view dimensions.
     * 
     * @see #getFakeScale()
     */
    private void setFakeScale(float ratio) {
        mImage.setScaleX(ratio);
        mImage.setScaleY(ratio);

        // The buttons shift by half the size change on each axis, close by plus and resize by
        // minus, while the view bounds stay unchanged. Example: width 200 at ratio 0.5 gives 50.
        float bothShrunkX = mImage.getWidth() * (1 - ratio) * 0.5f;
        float bothShrunkY = mImage.getHeight() * (1 - ratio) * 0.5f;

        mClose.setTranslationX(bothShrunkX);
        mClose.setTranslationY(bothShrunkY);

        mResize.setTranslationX(-1 * bothShrunkX);
        mResize.setTranslationY(-1 * bothShrunkY);
    }

    /**
     * Uses the full image matrix, so rotation, fake scale and translation all count. Edges are
     * inclusive.
     */
    private boolean hitTest(float x, float y) {
        float[] coords = { x, y };

        invImageSpaceTransform(coords);

        return coords[0] >= 0 && coords[0] <= 1 && coords[1] >= 0 && coords[1] <= 1;
    }

    private boolean hitTestSubview(float x, float y, View subview) {
        float[] coords = { x, y };

        // A subview with zero width or height gives a singular matrix and is never hit.
        if (!invSubviewTransform(coords, subview)) return false;

        return coords[0] >= 0 && coords[0] <= 1 && coords[1] >= 0 && coords[1] <= 1;
    }

    /**
     * Maps unit image coordinates (0..1) to the rotator's coordinates in its parent, relative to
     * the rotator's left/top. The image pivot is in image-local pixels, so its scale must be
     * applied before the image's left/top offset.
     */
    private Matrix getImageSpaceMatrix() {
        Matrix composite = new Matrix();

        // Scale unit coordinates up to the image size
        composite.postScale(mImage.getWidth(), mImage.getHeight());

        // Then scale it:
        composite.postScale(mImage.getScaleX(), mImage.getScaleY(), mImage.getPivotX(),
                mImage.getPivotY());
        composite.postTranslate(mImage.getLeft(), mImage.getTop());

        composite.postRotate(getRotation(), getPivotX(), getPivotY());

        // And then move it around
        composite.postTranslate(getTranslationX(), getTranslationY());

        return composite;
    }

    private void imageSpaceTransform(float[] coords) {
        Matrix composite = getImageSpaceMatrix();

        composite.mapPoints(coords);
    }

    private PointF imageSpaceTransform(float x, float y) {
        float[] data = { x, y };
        imageSpaceTransform(data);

        return new PointF(data[0], data[1]);
    }

    private void invImageSpaceTransform(float[] coords) {
        Matrix dest = new Matrix();
        boolean inverted = getImageSpaceMatrix().invert(dest);
        assert inverted : "Matrix should be invertible";

        dest.mapPoints(coords);
    }

    private PointF invImageSpaceTransform(float x, float y) {
        float[] data = { x, y };
        invImageSpaceTransform(data);

        return new PointF(data[0], data[1]);
    }

    /**
     * Should always run on View, pivoted with rotator's pivot
     * 
     * @return false if the transformation could not be inverted
     */
    private boolean invSubviewTransform(float[] coords, View subview) {
        Matrix composite = new Matrix();

        // Scale unit coordinates up to the subview size
        composite.postScale(subview.getWidth(), subview.getHeight());

        // The subview's own translation, set by setFakeScale, is applied. Its scale and rotation
        // are not.
        composite.postTranslate(subview.getTranslationX(), subview.getTranslationY());

        composite.postTranslate(subview.getLeft(), subview.getTop());

        composite.postRotate(getRotation(), getPivotX(), getPivotY());
        composite.postTranslate(getTranslationX(), getTranslationY());

        Matrix dest = new Matrix();
        boolean success = composite.invert(dest);
        if (!success) return false;

        dest.mapPoints(coords);

        return true;
    }

    /**
     * This fully covers the original sticker.
     * 
     * @return the area of the sticker, in composite-layout space
     */
    public RectF getCoveredArea() {
        // Returns the image's unscaled, unrotated layout rect in parent coordinates. Rotation,
        // fake scale and translation come separately from getImageTransformation.
        RectF out = new RectF();

        out.left = mImage.getLeft() + getLeft();
        out.top = mImage.getTop() + getTop();
        out.right = mImage.getRight() + getLeft();
        out.bottom = mImage.getBottom() + getTop();

        return out;
    }

    public Matrix getImageTransformation() {
        // Maps points of getCoveredArea to where they are drawn. It converts them to image-local
        // pixels, applies the same steps as getImageSpaceMatrix, then adds the rotator's left/top
        // back.
        Matrix composite = new Matrix();

        // Move the picture back to the origin
        composite.postTranslate(-1 * (mImage.getLeft() + getLeft()), -1 * (mImage.getTop() + getTop()));

        // Then scale it:
        composite.postScale(mImage.getScaleX(), mImage.getScaleY(), mImage.getPivotX(),
                mImage.getPivotY());
        composite.postTranslate(mImage.getLeft(), mImage.getTop());

        composite.postRotate(getRotation(), getPivotX(), getPivotY());

        // And then move it around
        composite.postTranslate(getTranslationX(), getTranslationY());

        // And back where it needs to be for there
        composite.postTranslate(getLeft(), getTop());

        return composite;
    }

    /*
     * Important distinctions:
     * 
     * "Screen space" is where the discrete components are
     * "Image space" is where the image itself is
     * 
     * mTouch1Cur and mTouch2Cur represent locations in screen space.
     * mTouch1ImageCoords and mTouch2ImageCoords represent locations in image space, obtained by reversing
     * the current transformation on a point. 
     */

    private int mTouch1Id;
    private PointF mTouch1ImageCoords;
    private PointF mTouch1Cur;
    private PointF mTouch1Adjust;

    private int mTouch2Id;
    private PointF mTouch2ImageCoords;
    private PointF mTouch2Cur;
}
