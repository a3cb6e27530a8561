/*
 * Lets the user pick one of four durations from a horizontal row of radio buttons and reports the
 * picked value. `init` builds a single `RadioGroup` child with buttons labelled by
 * `getDurationForIndex`, so the position of a button in the group is also its duration index. Each
 * click scans the group for the checked button and stores that position in
 * `mSelectedDurationIndex`. `getDuration` maps the stored index back through the same table, so
 * the labels and the returned values always agree.
 */
package com.evdara.vexo.duration;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class DurationView extends ViewGroup {

    /**
     * Callback shape that receives the selector, the chosen index and that index's duration value.
     */
    public interface DurationViewDelegate {
        public void selectedDuration(DurationView selector, int index, int duration);
    }


    /**
     * The only child of this view. Its child order matches the index passed to
     * `getDurationForIndex`, and the click listener relies on that.
     */
    RadioGroup durationTimeGroup = null;
    /**
     * Starts at 1 to match the button checked at the end of `init`, so `getDuration` returns 10
     * before any click.
     */
    private int mSelectedDurationIndex = 1;
    private DurationViewDelegate mDelegate;


    public DurationView(Context context) {
        super(context);
        init(context);
    }

    public DurationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DurationView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child, the RadioGroup, is laid out. It is given the whole rectangle this
        // view received, in this view's own coordinates.
        if (getChildCount() > 0 && getChildAt(0) != null) {
            getChildAt(0).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken straight from the spec. The height is the smaller of the spec size
        // and each child's measured height. For example, a 200px spec with a `RadioGroup` that
        // measures 60px gives 60px.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) {
                child.measure(widthMeasureSpec, heightMeasureSpec);
                height = Math.min(height, child.getMeasuredHeight());
            }
        }
        setMeasuredDimension(width, height);
    }

    public int getSelectedDurationIndex() {
        return mSelectedDurationIndex;
    }

    /**
     * Only the stored index changes; the checked button does not move, and the next click
     * overwrites this value.
     */
    public void setSelectedDurationIndex(int index) {
        mSelectedDurationIndex = index;
    }

    public int getDuration() {
        return getDurationForIndex(mSelectedDurationIndex);
    }

    /**
     * Index 0 falls to the default and gives 5; 1, 2 and 3 give 10, 15 and 30. Any other index,
     * such as -1 or 7, also gives 5.
     */
    private int getDurationForIndex(int index) {
        int duration = 5;
        switch (index) {
            case 1: duration = 10; break;
            case 2: duration = 15; break;
            case 3: duration = 30; break;
            default: break;
        }
        return duration;
    }

    public DurationViewDelegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(DurationViewDelegate delegate) {
        mDelegate = delegate;
    }

    private void init(Context context) {
        durationTimeGroup = new RadioGroup(context);
        durationTimeGroup.setOrientation(RadioGroup.HORIZONTAL);
        addView(durationTimeGroup);
        // Four buttons for indexes 0 to 3, labelled 5, 10, 15 and 30. Each has weight 25, so they
        // share the row equally.
        for (int i = 0; i < 4; i++) {
            RadioButton timeButton = new RadioButton(context);
            timeButton.setText("" + getDurationForIndex(i));
            timeButton.setTextColor(Color.WHITE);
            timeButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT, 25.0f));
            durationTimeGroup.addView(timeButton);
            timeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked button's checked state is already toggled before `onClick` runs,
                    // so the scan finds it and its position becomes the index.
                    int buttonCount = durationTimeGroup.getChildCount();
                    for (int i = 0; i < buttonCount; i++) {
                        RadioButton radio = (RadioButton)durationTimeGroup.getChildAt(i);
                        if (radio != null && radio.isChecked()) {
                            mSelectedDurationIndex = i;
                            break;
                        }
                    }
                }
            });
        }
        ((RadioButton)durationTimeGroup.getChildAt(1)).setChecked(true);

    }
}
