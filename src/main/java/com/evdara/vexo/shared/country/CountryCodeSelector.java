/*
 * A compact view showing the selected country's calling prefix, such as "+44"; tapping it opens
 * the country list dialog, and a choice updates the prefix and notifies the listener with the new
 * abbreviation. It starts on US, falls back to the first sorted entry for unknown abbreviations,
 * and fills its whole measured area with its single TextView.
 */
package com.evdara.vexo.shared.country;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CountryCodeSelector extends ViewGroup implements View.OnClickListener {
	private TextView mTextView;
	private CountryInfo mSelected;
	/**
	 * Gates only the click handler; setEnabled does not call super, so the base View's enabled
	 * state is untouched.
	 */
	private boolean mEnabled;
	private Context mContext;
	
	private OnCodeChangeListener mListener;
	
	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public void onClick(View v) {
		if (mEnabled) {
			CountryCodeDialog.displayDialog(mContext, mSelected, new CountryCodeDialog.CountrySelectCallback() {
				@Override
				public void selected(CountryInfo info) {
					mSelected = info;
					updateDisplay();
					
					if (mListener != null) {
						mListener.onCodeChange(CountryCodeSelector.this, mSelected.abbreviation());
					}
				}
			});
		}
	}
	
	public interface OnCodeChangeListener {
		public void onCodeChange(CountryCodeSelector selector, String countryAbbreviation);
	}
	
	public CountryCodeSelector(Context context) {
		super(context);
		setupViews(context);
	}

	public CountryCodeSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews(context);
	}
	
	private void setupViews(Context context) {
		// mContext must be set before setCountryAbbreviation, which loads country data through it.
		mContext = context;
		
		mTextView = new TextView(mContext);
		mTextView.setTextColor(Color.WHITE);
		
		addView(mTextView);
		
		setOnClickListener(this);
		setCountryAbbreviation("US");
		
		mEnabled = true;
	}
	
	public String countryAbbreviation() {
		return mSelected.abbreviation();
	}
	
	public void setCountryAbbreviation(String countryAbbreviation) {
		mSelected = CountryInfo.infoForCountryAbbreviation(mContext, countryAbbreviation);
		if (mSelected == null) {
			// Index 0 is US because compareTo sorts US first; if the country data failed to load,
			// the list is empty and get throws IndexOutOfBoundsException.
			mSelected = CountryInfo.load(mContext).get(CountryInfo.UNITED_STATES);
		}
		updateDisplay();
	}
	
	private void updateDisplay() {
		String display = String.format("+%d", mSelected.callPrefix());
		mTextView.setText(display);
		mTextView.setGravity(Gravity.CENTER);
	}
	
	public void setOnCodeChangeListener(OnCodeChangeListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec mode is ignored: the view takes the full spec size and forces the text to
		// exactly that size, so center gravity places the prefix in the middle.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		mTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = mTextView.getMeasuredWidth();
		int height = mTextView.getMeasuredHeight();
		
		mTextView.layout(0, 0, width, height);
	}
}
