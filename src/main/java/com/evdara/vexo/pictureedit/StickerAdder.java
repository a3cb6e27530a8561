/*
 * Shows a full-screen background image with RotatorView stickers layered on it, routes multi-touch
 * pointers to them, and flattens the result into one bitmap. onTouchEvent sends down, move and up
 * events to startTouch, updateTouch and finishTouch, which shift coordinates into the sticker's
 * own layout frame. mFocused and mTouching record which sticker owns the current gesture. mViews
 * is kept topmost-first, so hit testing finds the front sticker and compositing draws it last.
 * composite builds each sticker's matrix on the calling thread, then draws on an AsyncTask and
 * passes the bitmap to a callback.
 */
package com.evdara.vexo.pictureedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdara.vexo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View which allows movement of RotatorViews.
 * 
 * This takes a full screen image. All input coordinates
 * are in prepared-view space.
 * 
 */
class StickerAdder extends RelativeLayout {
    private Context mContext;

    // The background image view and its bitmap;
    // the bitmap is null until a full image is set.
    private ImageView mBackground;
    private Bitmap mBackgroundBitmap;

    /**
     * Ordered topmost first: setFocus moves the focused sticker to index 0, in step with
     * bringToFront.
     */
    private List<RotatorView> mViews;
    private RotatorView mFocused;
    /**
     * True while the focused sticker holds at least one captured pointer; new pointers then go
     * only to that sticker.
     */
    private boolean mTouching;

    public StickerAdder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public StickerAdder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public StickerAdder(Context context) {
        super(context);
        initialize(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        int id = event.getPointerId(index);

        int action = event.getActionMasked();

        boolean result = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Returning false for ACTION_DOWN means Android stops sending the rest of this
                // gesture to this view.
                result = startTouch(id, event.getX(index), event.getY(index));
                break;

            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    boolean subResult = updateTouch(event.getPointerId(i), event.getX(i),
                            event.getY(i));

                    // Every pointer is updated before the transformation runs once, so a
                    // two-finger rotation sees both new positions together.
                    result = result || subResult;
                }

                if (result) updateTransformation();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                result = finishTouch(id);
        }

        return result;
    }

    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_sticker_adder, this, true);

        mBackground = (ImageView)findViewById(R.id.sticker_adder_background);
        mBackgroundBitmap = null;

        mContext = context;

        mViews = new ArrayList<RotatorView>();
        mFocused = null;

        mTouching = false;

        // Lets stickers draw outside their own bounds, since scaling the image and translating the
        // buttons can push content past the child's frame.
        setClipChildren(false);
    }

    public void addSticker(Bitmap sticker) {
        RotatorView rview = new RotatorView(mContext);
        rview.setImage(sticker);

        RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // New stickers start centred; setFocus then shows their buttons and moves them to the
        // front.
        layParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        rview.setLayoutParams(layParams);

        mViews.add(rview);
        addView(rview);

        setFocus(rview);
    }

    public void setFullImage(Bitmap fullImage) {
        mBackground.setImageBitmap(fullImage);
        mBackgroundBitmap = fullImage;
    }

    /** 
     * Generate a flattened image of this
     */
    public void composite(final CompositeCallback c) {
        if (mBackgroundBitmap == null) {
            if (c != null) c.done(null);
        } else {
            // Example: a 1080x1920 view over a 2000x3000 bitmap gives ratios 0.54 and 0.64.
            float xNativeToPrepared = (float)getWidth() / (float)mBackgroundBitmap.getWidth();
            float yNativeToPrepared = (float)getHeight() / (float)mBackgroundBitmap.getHeight();

            // We are cropping, not letterboxing
            float commonTransformRatio = Math.max(xNativeToPrepared, yNativeToPrepared);

            float scaledWidth = mBackgroundBitmap.getWidth() * commonTransformRatio;
            float scaledHeight = mBackgroundBitmap.getHeight() * commonTransformRatio;

            float preparedXAdjust = (scaledWidth - getWidth()) / 2.0f;
            float preparedYAdjust = (scaledHeight - getHeight()) / 2.0f;

            final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
            final ArrayList<Matrix> transforms = new ArrayList<Matrix>();

            // Geometry is read here on the UI thread; the background task only draws the collected
            // bitmaps and matrices.
            for (RotatorView view : mViews) {
                Bitmap sticker = view.getImage();
                bitmaps.add(sticker);

                RectF r = view.getCoveredArea();

                /*
                 * We have a matrix that transforms image space -> view space.
                 * 
                 * We now need to transform view space -> layout space (all these
                 * are prepared-space)
                 *  * divide by view size
                 *  * scale up by rect width
                 *  * translate origin to rect origin
                 */
                Matrix preTransform = new Matrix();
                // Maps sticker pixels onto the covered area. A 200 px wide bitmap in a 150 px wide
                // area is scaled by 1/200, then by 150.
                preTransform.postScale(1.0f / (float)sticker.getWidth(), 1.0f / (float)sticker.getHeight());
                preTransform.postScale(r.right - r.left, r.bottom - r.top);
                preTransform.postTranslate(r.left, r.top);

                Matrix m = view.getImageTransformation();
                // preConcat makes preTransform run first, before the sticker's scale, rotation and
                // translation.
                m.preConcat(preTransform);

                /*
                 *  * move the prepared view fully on screen
                 *  * divide by prepared view scale factors (dynamic image space now equals prepared space)
                 *  * multiply by background bitmap size
                 */
                m.postTranslate(preparedXAdjust, preparedYAdjust);
                // The adjust moves the point into the scaled image's frame. Dividing by the scaled
                // size gives a 0..1 fraction, and multiplying by the bitmap size gives bitmap
                // pixels. In the example, view x 0 becomes 100, then 100/1280, then 156.25.
                m.postScale(1.0f / scaledWidth, 1.0f / scaledHeight);
                m.postScale(mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight());

                transforms.add(m);
            }

            AsyncTask<Void, Void, Bitmap> compositingTask = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Paint bitmapPaint = new Paint();
                    bitmapPaint.setFilterBitmap(true);

                    // The output has the background's size and config, so the composite keeps full
                    // resolution.
                    Bitmap composed = Bitmap.createBitmap(mBackgroundBitmap.getWidth(),
                            mBackgroundBitmap.getHeight(), mBackgroundBitmap.getConfig());
                    Canvas comp = new Canvas(composed);

                    comp.drawBitmap(mBackgroundBitmap, new Matrix(), null);

                    for (int i = 0; i < bitmaps.size(); i++) {
                        // Reverse order draws index 0, the topmost sticker, last, so it lands on
                        // top.
                        Bitmap b = bitmaps.get(bitmaps.size() - i - 1);
                        Matrix t = transforms.get(bitmaps.size() - i - 1);

                        comp.drawBitmap(b, t, bitmapPaint);
                    }

                    return composed;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // onPostExecute runs on the UI thread, so the callback may touch views.
                    if (c != null) c.done(result);
                }
            };

            compositingTask.execute();
        }
    }

    public interface CompositeCallback {
        /**
         * Called when the composite is done.
         * 
         * @param composed the composed image, or null if no full image has been set
         */
        public void done(Bitmap composed);
    }

    private void setFocus(RotatorView selected) {
        // Reselecting the current sticker does nothing. Passing null hides every sticker's buttons
        // and clears mTouching.
        if (selected != mFocused) {
            for (RotatorView itr : mViews) {
                itr.setButtonsVisible(itr == selected);
            }

            mFocused = selected;

            if (mFocused != null) {
                selected.bringToFront();

                mViews.remove(selected);
                // The list is reordered to match bringToFront's draw order.
                mViews.add(0, selected);
            } else {
                mTouching = false;
            }
        }
    }

    private boolean startTouch(int id, float x, float y) {
        // While a gesture is active, only the focused sticker is offered new pointers, even if
        // another sticker lies under the finger.
        if (mTouching) {
            assert mFocused != null : "Touches activated on null view";

            // Only layout position is subtracted; the sticker's own matrices account for its
            // translation, rotation and scale.
            RotatorView.TouchResult res = mFocused.startTouch(id, x - mFocused.getLeft(),
                    y - mFocused.getTop());

            switch (res) {
                case Capture:
                    return true;
                case Close:
                    removeView(mFocused);
                    mViews.remove(mFocused);

                    // Clearing focus also resets mTouching, so the next down searches all stickers
                    // again.
                    setFocus(null);
                    return false;
                case Ignore:
                    return false;
            }

            assert false : "Got through exhaustive switch";
            return false;
        } else {
            // The loop runs over a copy because a Close result removes from mViews, and setFocus
            // reorders it.
            ArrayList<RotatorView> copy = new ArrayList<RotatorView>(mViews);

            for (RotatorView view : copy) {
                RotatorView.TouchResult res = view
                        .startTouch(id, x - view.getLeft(), y - view.getTop());

                switch (res) {
                    case Capture:
                        setFocus(view);
                        mTouching = true;
                        return true;

                    case Close:
                        removeView(view);
                        mViews.remove(view);

                        setFocus(null);
                        return true;
                }
            }

            // A touch that misses every sticker drops focus and hides its buttons.
            setFocus(null);

            return false;
        }
    }

    private boolean updateTouch(int id, float x, float y) {
        // Pointers the focused sticker did not capture return false, so no transformation is
        // applied for them.
        return mFocused != null && mFocused.updateTouch(id, x - mFocused.getLeft(), y - mFocused.getTop());
    }

    private boolean finishTouch(int id) {
        boolean ret = false;

        if (mFocused != null) {
            ret = mFocused.finishTouch(id);

            // touching() turns false once the sticker's primary pointer is gone; releasing a
            // resize pointer also clears its anchor.
            mTouching = mFocused.touching();
        } else {
            mTouching = false;
        }

        return ret;
    }

    private void updateTransformation() {
        assert mFocused != null : "Can't update transformation on null focused view";

        mFocused.updateTransformation();
    }

}
