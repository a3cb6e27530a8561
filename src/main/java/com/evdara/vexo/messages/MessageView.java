/*
 * Shows one inbox row for a message: an image column on the left, the sender name above a tagline
 * in the middle, and a date column on the right. setMessage stores the message and calls
 * updateFields, which fills the three texts and picks a bold typeface for unread messages and a
 * regular one for read ones. onMeasure splits the width into fixed shares and sizes each child.
 * onLayout then places the children using only those measured sizes, so it relies on the framework
 * running measurement first.
 */
package com.evdara.vexo.messages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdara.vexo.R;
import com.evdara.vexo.model.Message;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MessageView extends ViewGroup {

    /**
     * NAME_HEIGHT is the share of the row height given to the name; CIRCLE_WIDTH and DATE_WIDTH
     * are shares of the row width, and the middle column gets what is left (1.0 - 0.08 - 0.25 =
     * 0.67).
     */
    private static final double NAME_HEIGHT = 0.7;
    private static final double CIRCLE_WIDTH = 0.08;
    private static final double DATE_WIDTH = 0.25;

    /**
     * Messages older than this many whole days show a numeric date instead of a weekday name.
     */
    private static final int WEEK_LENGTH = 7;

    private TextView mName;
    private TextView mTagline;
    private TextView mDate;
    private ImageView mCircle;

    private Message mMessage;
    /**
     * Set in addMessageViews and used by updateFields to read string resources and font assets.
     */
    private Context mContext;

    MessageView(Context context) {
        super(context);

        addMessageViews(context);
    }

    MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        addMessageViews(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // For a width of 1000 px, the image column gets 80 px, the name and tagline get 670 px and
        // the date gets 250 px; the truncating casts can leave a pixel or two unassigned.
        int circleWidth = (int) (width * CIRCLE_WIDTH);
        int circleHeight = height;

        mCircle.measure(MeasureSpec.makeMeasureSpec(circleWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(circleHeight, mode));

        int nameWidth = (int) (width * (1.0 - CIRCLE_WIDTH - DATE_WIDTH));
        int nameHeight = (int) (height * NAME_HEIGHT);

        mName.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY),
                      MeasureSpec.makeMeasureSpec(nameHeight, mode));

        int taglineWidth = nameWidth;
        // The tagline is capped at 55% of the name's measured height, and AT_MOST lets shorter
        // text come out smaller; a 70 px name gives a cap of (int) 38.5 = 38 px.
        int taglineHeight = (int) (mName.getMeasuredHeight() * 0.55f);

        mTagline.measure(MeasureSpec.makeMeasureSpec(taglineWidth, MeasureSpec.EXACTLY),
                         MeasureSpec.makeMeasureSpec(taglineHeight, MeasureSpec.AT_MOST));

        int dateWidth = (int) (width * DATE_WIDTH);
        int dateHeight = height;

        mDate.measure(MeasureSpec.makeMeasureSpec(dateWidth, MeasureSpec.EXACTLY),
                      MeasureSpec.makeMeasureSpec(dateHeight, mode));

        // The children sit side by side, so the row is as tall as its tallest column, within what
        // the parent allows. The middle column also holds the gap under the name, a tenth of the row.
        int middleHeight = (mName.getMeasuredHeight() + mTagline.getMeasuredHeight()) * 10 / 9;
        // With a 70 px name and a 38 px tagline, middleHeight is 108 * 10 / 9 = 120, and
        // resolveSize keeps that unless the parent's spec limits it.
        height = resolveSize(Math.max(middleHeight, Math.max(mCircle.getMeasuredHeight(), mDate.getMeasuredHeight())), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The image and the date start at the top edge; only the tagline is moved down, below the
        // name.
        int childLeft = 0;
        int childTop = 0;
        int childWidth;
        int childHeight;

        childWidth = mCircle.getMeasuredWidth();
        childHeight = mCircle.getMeasuredHeight();

        mCircle.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        childWidth = mName.getMeasuredWidth();
        childHeight = mName.getMeasuredHeight();

        childLeft += mCircle.getMeasuredWidth();

        mName.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        childWidth = mTagline.getMeasuredWidth();
        childHeight = mTagline.getMeasuredHeight();

        // The gap is a tenth of this view's actual height, which matches the room the 10/9 factor
        // in onMeasure set aside.
        childTop += mName.getMeasuredHeight() + (b - t) / 10;

        mTagline.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        childWidth = mDate.getMeasuredWidth();
        childHeight = mDate.getMeasuredHeight();

        // The tagline has the same width as the name, so the date starts after the image and the
        // middle column, e.g. 80 + 670 = 750 px.
        childLeft += mTagline.getMeasuredWidth();
        childTop = 0;

        mDate.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false tells the framework to show a child's pressed state at once instead of
        // after the short delay used for scrolling containers.
        return false;
    }

    private void addMessageViews(Context context) {
        // Kept for updateFields, which needs it for resources and assets after construction.
        mContext = context;

        mName = new TextView(context);
        mTagline = new TextView(context);
        mDate = new TextView(context);

        mCircle = new ImageView(context);

        mName.setTextSize(24);
        mName.setGravity(Gravity.CENTER_VERTICAL);

        mTagline.setTextColor(Color.GRAY);
        mDate.setTextColor(Color.GRAY);

        // Children are added once here; the layout code refers to them through the fields, not by
        // index.
        addView(mName);
        addView(mTagline);
        addView(mDate);
        addView(mCircle);
    }

    public Message message() {
        return mMessage;
    }

    /**
     * Replacing the message refreshes the row at once; passing null blanks all three texts and
     * leaves the bold typeface.
     */
    public void setMessage(Message message) {
        mMessage = message;

        updateFields();
    }

    private void updateFields() {
        String name = "";
        String tagline = "";
        String date = "";

        if (mMessage != null) {
            name = mMessage.senderName();
            tagline = "";

            // Only the first image's tagline is shown, and a message without images shows an empty
            // tagline.
            if (mMessage.imageCount() > 0) {
                tagline = mMessage.taglineForIndex(0);
            }

            Date currentDate = new Date();
            Date creation = mMessage.creationDate();

            DateTime currentTime = new DateTime(currentDate);
            DateTime creationTime = new DateTime(creation);

            // A negative difference means the creation time is later than the device clock, so the
            // future label takes precedence over the day count.
            long diff = currentDate.getTime() - creation.getTime();
            // Joda counts whole days elapsed, so a message 20 hours old gives 0 and still shows
            // its time.
            int days = Days.daysBetween(creationTime, currentTime).getDays();

            if (diff < 0) {
                date = mContext.getString(R.string.date_future);
            } else if (days == 0) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("hh:mm aa");
                // For example, 15:05 prints as "03:05 PM" and is lowercased to "03:05 pm".
                date = formatter.print(creationTime).toLowerCase();
            } else if (days <= WEEK_LENGTH) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE");
                date = formatter.print(creationTime).toLowerCase();
            } else {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yy");
                date = formatter.print(creationTime).toLowerCase();
            }
        }

        // The typefaces are loaded from assets, using names held in string resources, each time
        // the fields update.
        Typeface pandoTypefaceBold = Typeface.createFromAsset(mContext.getAssets(), getResources().getString(R.string.pando_typeface));
        Typeface pandoTypeface = Typeface.createFromAsset(mContext.getAssets(), getResources().getString(R.string.pando_typeface_read));

        // A viewed message uses the regular face; an unread message, or no message, uses the bold
        // one.
        if (mMessage != null && mMessage.everViewed()) {
            mName.setTypeface(pandoTypeface);
            mTagline.setTypeface(pandoTypeface);
            mDate.setTypeface(pandoTypeface);
        } else {
            mName.setTypeface(pandoTypefaceBold);
            mTagline.setTypeface(pandoTypefaceBold);
            mDate.setTypeface(pandoTypefaceBold);
        }

        mName.setText(name);
        mTagline.setText(tagline);
        mDate.setText(date);
    }

}
