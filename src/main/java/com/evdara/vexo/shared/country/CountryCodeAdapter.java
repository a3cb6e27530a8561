/*
 * Backs a list with the shared, sorted country list, rendering each row as one TextView showing
 * the calling prefix and name.
 */
package com.evdara.vexo.shared.country;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class CountryCodeAdapter extends BaseAdapter {
	private Context mContext;
	private List<CountryInfo> mCountries;
	
	public CountryCodeAdapter(Context context) {
		mContext = context;
		
		// If the country asset failed to load this list is empty and no rows are shown.
		mCountries = CountryInfo.load(context);
	}

	@Override
	public int getCount() {
		return mCountries.size();
	}

	@Override
	public Object getItem(int position) {
		return mCountries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryInfo info = mCountries.get(position);
		
		// A country with prefix 44 is shown as "+44 (" followed by its name and ")".
		String disp = String.format("+%d (%s)", 
				info.callPrefix(),
				info.name());
		
		TextView text = null;
		if (convertView != null) {
			// Recycled views are taken to be TextViews, since this adapter creates only those.
			text = (TextView)convertView;
		} else {
			text = new TextView(mContext);
		}
		text.setText(disp);
		text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
		
		text.setTextSize(18f);
		return text;
	}
}
