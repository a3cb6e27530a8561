/*
 * Tracks whether the device has a connected network and reports each change to a single listener.
 * A singleton is built lazily, and only after registerContext has stored the application context.
 * It registers a receiver for connectivity broadcasts that re-reads the state. setConnected passes
 * a new value on only when it differs from the last one.
 */
package com.evdara.vexo.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

	private static Context mContext = null;
	private static Connectivity mInstance = null;
	private static Object mLock = new Object();

	/**
	 * Starts true, so a first reading of no network counts as a change and is reported.
	 */
	private boolean mConnected = true;

	public interface ConnectivityChangeListener {
		void connectivityChanged(boolean connected);
	}

	private ConnectivityChangeListener mListener;

	private Connectivity() {
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				setConnected(isDataConnected());
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		setConnected(isDataConnected());
	}

	public static void registerContext(Context context) {
		synchronized (mLock) {
			mContext = context.getApplicationContext();
		}
	}

	public static Connectivity sharedConnectivity() {
		synchronized (mLock) {
			// Returns null until registerContext has run, because the constructor and
			// isDataConnected both need the stored context.
			if (mContext == null) {
				return null;
			} else if (mInstance != null) {
				return mInstance;
			} else {
				mInstance = new Connectivity();
				return mInstance;
			}
		}
	}

	public boolean isDataConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	public void setConnectivityChangeListener(
			ConnectivityChangeListener listener) {
		// A new listener is told the current state at once; setting the same listener again does
		// nothing.
		if (mListener != listener) {
			mListener = listener;
			triggerListener();
		}
	}

	private void setConnected(boolean connected) {
		if (mConnected != connected) {
			mConnected = connected;
			triggerListener();
		}
	}

	private void triggerListener() {
		if (mListener != null)
			mListener.connectivityChanged(mConnected);
	}

}
