/*
 * Shows Android alert dialogs in two forms: a message-only alert that closes itself after a fixed
 * delay, and a prompt of up to three buttons whose taps reach a callback as a position index. The
 * resource-id overloads resolve strings through the context and delegate to the String versions.
 */
package com.evdara.vexo.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public final class AlertHelper {
	private static final int ALERT_DISMISS_TIME = 1500;

	public static void alertWithMessage(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		
		final AlertDialog alert = builder.create();
		alert.show();
		
		// The handler is bound to the calling thread's looper, so the dismissal runs there 1500 ms
		// after show.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				alert.dismiss();
			}
		}, ALERT_DISMISS_TIME);
	}

	public static void alertWithMessage(Context context, int id) {
		String message = context.getString(id);
		alertWithMessage(context, message);
	}

	/**
	 * Array index is the button position: positive is 0, negative 1, neutral 2; it both places
	 * labels and turns click constants back into positions.
	 */
	private static final int[] map = new int[] {
		AlertDialog.BUTTON_POSITIVE,
		AlertDialog.BUTTON_NEGATIVE,
		AlertDialog.BUTTON_NEUTRAL
	};
	
	public interface AlertCallback {
		public void done(AlertDialog dialog, int which);
	}
	
	public static void promptWithMessage(Context context, String message, String[] buttons, final AlertCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		
		final AlertDialog alert = builder.create();
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// translate internal constant
				int realWhich = 0;
				boolean found = false;
				for (int i = 0; i < map.length; i++) {
					if (map[i] == which) {
						realWhich = i;
						found = true;
						break;
					}
				}
				assert found : "No button translation";
				
				// For buttons {"OK", "Cancel"}, tapping Cancel arrives as BUTTON_NEGATIVE and is
				// reported as 1.
				callback.done(alert, realWhich);
			}
		};
		// map button string to button id
		for (int i = 0; i < map.length && i < buttons.length; i++) {
			alert.setButton(map[i], buttons[i], listener);
		}
		
		alert.show();
	}
	
	public static void promptWithMessage(Context context, int message, int[] buttons, AlertCallback callback) {
		String messageStr = context.getString(message);
		// Caps the resolved labels at three, the number of slots.
		int buttonLen = buttons.length > map.length ? map.length : buttons.length;
		String[] buttonStrs = new String[buttonLen];
		for (int i = 0; i < buttonLen; i++) {
			buttonStrs[i] = context.getString(buttons[i]);
		}
		promptWithMessage(context, messageStr, buttonStrs, callback);
	}
}
