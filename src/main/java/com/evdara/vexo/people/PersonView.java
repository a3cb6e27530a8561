/*
 * Shows one contact's full name as a single bold text row sized to its text.
 */
package com.evdara.vexo.people;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdara.vexo.R;
import com.evdara.vexo.model.Contact;

public class PersonView extends ViewGroup {
  private TextView mName;

  PersonView(Context context) {
    super(context);
    addPersonViews(context);
  }

  PersonView(Context context, AttributeSet attrs) {
    super(context, attrs);
    addPersonViews(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The parent's size limits go straight to the text view, and the row takes on exactly the
    // text's measured size.
    mName.measure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(mName.getMeasuredWidth(), mName.getMeasuredHeight());
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int width = mName.getMeasuredWidth();
    int height = mName.getMeasuredHeight();

    // The only child sits at the top-left corner at its measured size.
    mName.layout(0, 0, width, height);
  }

  @Override
  public boolean shouldDelayChildPressedState() {
    // False lets a press show at once; the row does not scroll its own contents.
    return false;
  }

  private void addPersonViews(Context context) {
    mName = new TextView(context);
    Typeface pandoTypefaceBold = Typeface.
            createFromAsset(context.getAssets(), getResources().getString(R.string.pando_typeface));
    mName.setTypeface(pandoTypefaceBold);
    mName.setTextSize(24);
    mName.setGravity(Gravity.CENTER_VERTICAL);
    // These padding values are raw pixels, not dp.
    mName.setPadding(30, 10, 0, 10);
    addView(mName);
  }

  public void setPerson(Contact person) {
    // Only the full name is shown; the username used for sections and search is not displayed.
    mName.setText(person.fullName());
  }
}
