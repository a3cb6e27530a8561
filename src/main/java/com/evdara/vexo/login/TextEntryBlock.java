/*
 * Lays out a grey block with two text fields separated by a white line, plus an optional
 * country-code selector to the left of the bottom field. `onMeasure` sizes each child as a fixed
 * fraction of this view's size: each field gets 80% of the width and 45% of the height, and the
 * line gets 70% of the width and a fixed 20dp height. `onLayout` centers the children
 * horizontally, puts the top field at the top edge and the bottom field at the bottom edge, and
 * centers the line vertically. Both passes read the selector's visibility, so the selector is
 * measured and placed only when it is not `GONE`.
 */
package com.evdara.vexo.login;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evdara.vexo.shared.country.CountryCodeSelector;

public class TextEntryBlock extends ViewGroup {


    // percentages
    private final double TEXT_WIDTH = 0.8;
    private final double TEXT_HEIGHT = 0.45;
    /**
     * A fraction of the field width, not of this view's width. For a 1000px view, the field is
     * 800px and the selector is 160px.
     */
    private final double SELECTOR_WIDTH = 0.2;
    private final double LINE_WIDTH = 0.7;

    // dps
    private final double LINE_HEIGHTDP = 20;

    private EditText mTopText;
    private EditText mBottomText;
    private CountryCodeSelector mBottomSelector;
    private View mLine;

    /**
     * Read once from the display metrics in `addLoginViews`. It converts the line's dp height to
     * pixels; at density 2.0 the 20dp line is 40px tall.
     */
    private double mDensity;


    public TextEntryBlock(Context context) {
        super(context);
        addLoginViews(context);
    }

    public TextEntryBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        addLoginViews(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);


        // TODO: we should also limit these guys to be within our bounds
        // text 1 top
        int text1Width = (int)(width * TEXT_WIDTH);
        // The specs' sizes are used whatever their mode. For example, a 500x200 spec gives each
        // field 400x90.
        int text1Height = (int)(height * TEXT_HEIGHT);
        mTopText.measure(MeasureSpec.makeMeasureSpec(text1Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(text1Height, MeasureSpec.EXACTLY));

        // line
        int lineWidth = (int)(width * LINE_WIDTH);
        int lineHeight = (int)dpToPx(LINE_HEIGHTDP);
        mLine.measure(MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY));

        // text 2 bottom
        int text2Width = (int)(width * TEXT_WIDTH);
        int text2Height = (int)(height * TEXT_HEIGHT);
        // When the selector is `GONE` it is not measured here and not placed in `onLayout`.
        if (codeSelectorVisible()) {
            int text2SelectorWidth = (int) (text2Width * SELECTOR_WIDTH);
            int text2SelectorHeight = text2Height;
            mBottomSelector.measure(MeasureSpec.makeMeasureSpec(text2SelectorWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(text2SelectorHeight, MeasureSpec.EXACTLY));
        }
        // The bottom field keeps its full 80% width even beside the selector, so the pair spans
        // 96% of the width: 800 + 160 = 960 in a 1000px view.
        mBottomText.measure(MeasureSpec.makeMeasureSpec(text2Width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(text2Height, MeasureSpec.EXACTLY));



        // This view's size is the spec sizes, whatever its children measured.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int thisWidth = getMeasuredWidth();
        int thisHeight = getMeasuredHeight();


        int text1Width = mTopText.getMeasuredWidth();
        int text1Height = mTopText.getMeasuredHeight();
        // Children are placed in this view's own coordinates, so the parent offset has no effect.
        int text1l = (thisWidth - text1Width)/2;
        int text1t = 0;
        int text1r = text1l + text1Width;
        int text1b = text1t + text1Height;
        mTopText.layout(text1l, text1t, text1r, text1b);

        int lineWidth = mLine.getMeasuredWidth();
        int lineHeight = mLine.getMeasuredHeight();
        int linel = (thisWidth - lineWidth)/2;
        int linet = (thisHeight - lineHeight)/2;
        int liner = linel + lineWidth;
        int lineb = linet + lineHeight;
        mLine.layout(linel, linet, liner, lineb);

        int text2Width = mBottomText.getMeasuredWidth();
        int text2Height = mBottomText.getMeasuredHeight();
        int text2l = (thisWidth - text2Width)/2;
        // Since b - t is this view's height, the bottom text sits against the bottom edge.
        int text2t = b - text2Height - t;
        if (codeSelectorVisible()) {
            int text2SelectorWidth = mBottomSelector.getMeasuredWidth();
            int text2SelectorHeight = mBottomSelector.getMeasuredHeight();
            // The selector and the text are centered as one pair, the text right after the
            // selector.
            int text2Selectorl = (thisWidth - (text2Width + text2SelectorWidth))/2;
            int text2Selectort = text2t;
            int text2Selectorr = text2Selectorl + text2SelectorWidth;
            int text2Selectorb = text2Selectort + text2SelectorHeight;
            mBottomSelector.layout(text2Selectorl, text2Selectort, text2Selectorr, text2Selectorb);
            text2l = text2Selectorr;
        }
        int text2r = text2l + text2Width;
        int text2b = text2t + text2Height;
        mBottomText.layout(text2l, text2t, text2r, text2b);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false shows a child's pressed state at once instead of after a delay.
        return false;
    }


    public EditText topText() {
        return mTopText;
    }

    public EditText bottomText() {
        return mBottomText;
    }

    public boolean codeSelectorVisible() {
        // Only `GONE` counts as hidden; an `INVISIBLE` selector is still measured and laid out.
        return mBottomSelector.getVisibility() != View.GONE;
    }

    public void setCodeSelectorVisible(boolean visible) {
        mBottomSelector.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public CountryCodeSelector codeSelector() {
        return mBottomSelector;
    }


    private void addLoginViews(Context context) {
        mTopText = new EditText(context);

        mLine = new View(context);
        mLine.setBackgroundColor(Color.WHITE);

        mBottomText = new EditText(context);
        mBottomSelector = new CountryCodeSelector(context);

        addView(mTopText);
        addView(mLine);
        addView(mBottomText);
        // The children are added in the order top field, line, bottom field, selector. The
        // selector starts `VISIBLE`, the default for a new view, until
        // `setCodeSelectorVisible(false)` is called.
        addView(mBottomSelector);

        // Transparent field backgrounds let this view's light grey background show behind both
        // fields.
        mTopText.setBackgroundColor(Color.TRANSPARENT);
        mBottomText.setBackgroundColor(Color.TRANSPARENT);

        mDensity = context.getResources().getDisplayMetrics().density;

        setBackgroundColor(Color.LTGRAY);
    }

    private double dpToPx(double dp) {
        return dp * mDensity;
    }

}
