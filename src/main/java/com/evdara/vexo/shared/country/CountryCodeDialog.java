package com.evdara.vexo.shared.country;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a list dialog of all countries from CountryCodeAdapter and passes the tapped country to
 * the callback.
 */
final class CountryCodeDialog {
	public interface CountrySelectCallback {
		public void selected(CountryInfo info);
	}
	
	public static void displayDialog(final Context context, CountryInfo info, final CountrySelectCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		final CountryCodeAdapter adapter = new CountryCodeAdapter(context);
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row position, so it indexes straight into the adapter's
				// list.
				CountryInfo info = (CountryInfo)adapter.getItem(which);
				callback.selected(info);
			}
		});
		
		builder.show();
	}
}
