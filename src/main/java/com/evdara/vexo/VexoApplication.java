package com.evdara.vexo;

import android.app.Application;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.PushService;
import com.evdara.vexo.conn.Connectivity;
import com.evdara.vexo.conn.Connectivity.ConnectivityChangeListener;
import com.evdara.vexo.messages.MessagesActivity;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.model.SharedModel.ExistenceCallback;
import com.evdara.vexo.model.crypto.PRNGFixes;
import com.evdara.vexo.model.stickers.StickerManager;

/**
 * Registers itself for connectivity changes and sets up Parse, push, and the shared model and
 * sticker contexts before any screen opens.
 */
public class VexoApplication extends Application implements ConnectivityChangeListener {

	@Override
	public void onCreate() {
		super.onCreate();

		// Apply the PRNG fixes before any crypto is used
		PRNGFixes.apply();

		// Register for connectivity changes
		Connectivity.registerContext(this);
		// Must follow registerContext, because sharedConnectivity() returns null until a context
		// is registered. Setting the listener reports the current state at once.
		Connectivity.sharedConnectivity().setConnectivityChangeListener(this);

		// Init Parse
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
				"YOUR_PARSE_CLIENT_KEY");

		// Register ParseInstallation
		ParseInstallation currentInstallation = ParseInstallation
				.getCurrentInstallation();
		// Runs in the background, so start-up does not wait for the installation to be stored.
		currentInstallation.saveInBackground();

		// Set up push notifications
		PushService.setDefaultPushCallback(this, MessagesActivity.class);
		
		// Register context for SharedModel and StickerManager
		SharedModel.registerContext(this);
		// Both contexts are registered before the existence check below uses SharedModel.
		StickerManager.registerContext(this);
		

		// Make sure user still exists, and that friends/messages are up to date
		SharedModel.sharedModel().userExists(new ExistenceCallback() {
			@Override
			public void done(boolean exist) {
				if (exist) {
					// Sync friends, redownload friends and blocked users, and
					// decrypt inbox
					SharedModel.sharedModel().syncFriends();
					SharedModel.sharedModel().redownloadFriends(null);
					SharedModel.sharedModel().redownloadBlocks(null);
					SharedModel.sharedModel().tryToDecryptInbox(null);
				} else {
					// User no longer exists - log out
					ParseUser.logOut();
				}
			}
		});
	}

	@Override
	public void connectivityChanged(boolean connected) {
		// Called once when the listener is set, then only when the connected state actually flips.
		Log.d("vexo", "connection status: "
				+ (connected ? "CONNECTED" : "NOT CONNECTED"));
	}

}
