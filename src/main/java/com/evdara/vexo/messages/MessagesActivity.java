/*
 * Runs the inbox screen: a list of messages backed by a MessageAdapter, plus buttons for taking or
 * picking a picture, refreshing the inbox and opening other screens. On creation it fetches the
 * user's public key data point and generates keys if the point is missing or empty. It then runs a
 * key pair check on a background executor and posts the result back to the main thread. The camera
 * and library buttons go through keyPairIsValid, which queues them until any running check ends. A
 * KEY_PAIR_CHANGED broadcast restarts the check. Images from the camera or the library are handed
 * to PictureEditActivity, and tapping a message decrypts it and opens it.
 */
package com.evdara.vexo.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.evdara.vexo.R;
import com.evdara.vexo.model.Message;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.model.User;
import com.evdara.vexo.model.crypto.CryptoHelper;
import com.evdara.vexo.model.crypto.CryptoMethods;
import com.evdara.vexo.people.PeopleActivity;
import com.evdara.vexo.pictureedit.PictureEditActivity;
import com.evdara.vexo.settings.EncryptionActivity;
import com.evdara.vexo.settings.SettingsActivity;
import com.evdara.vexo.shared.AlertHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessagesActivity extends Activity {

	public static final String MESSAGE_ID = "com.evdara.vexo.MESSAGE_ID";
	/**
	 * The request codes tell onActivityResult which started activity is returning.
	 */
	private static final int CAMERA_REQUEST_CODE = 64;
	private static final int LIBRARY_REQUEST_CODE = 256;
	private static final int VIEW_MESSAGE_REQUEST_CODE = 2020;
    /**
     * Both are static, so every instance shares one main-thread handler and one worker thread; key
     * checks therefore run one at a time, in the order they are submitted.
     */
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService mRunService = Executors.newSingleThreadExecutor();

	private MessageAdapter mAdapter;
	private boolean mUpdating;
    /**
     * Holds the result of the most recent finished key check and is false until a check finishes.
     */
    private boolean mKeyPairValid;
    /**
     * Runnables waiting for the current key check; endCalculating runs and clears them on the main
     * thread.
     */
    private List<Runnable> mKeysValidCallbacks;
    private ProgressDialog mProgress;
    /**
     * Non-null while a key check is pending; it is also the identity used to ignore results from
     * checks that have been replaced.
     */
    private Runnable mCalculator;
    private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);

        mKeyPairValid = false;
        mKeysValidCallbacks = new ArrayList<Runnable>();

		mUpdating = false;

        // The dialog covers the asynchronous fetch of the stored public key point and is dismissed
        // in its callback.
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.checking_keys), true);

        SharedModel.sharedModel().currentUser().publicKeyDataPoint(new User.DataCallback<byte[]>() {
            @Override
            public void done(byte[] point) {
                dialog.dismiss();

                // A missing or empty point means this user has no published key, so keys are
                // generated before the check starts; the check is started when generation reports
                // back, whether or not it passed an exception.
                if (point == null || point.length == 0) {
                    final ProgressDialog progress = ProgressDialog.show(MessagesActivity.this, "", getString(R.string.generating_keys), true);

                    CryptoHelper.generateKeys(MessagesActivity.this, new CryptoHelper.GenerationCallback() {
                        @Override
                        public void run(ParseException e) {
                            progress.dismiss();

                            createKeyPairCalculation();
                        }
                    });
                } else {
                    createKeyPairCalculation();
                }
            }
        });

        // Any change to the key pair starts a fresh check, which replaces whatever check is
        // pending.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                createKeyPairCalculation();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(CryptoHelper.KEY_PAIR_CHANGED));

		final ListView messageList = (ListView) findViewById(R.id.message_list);
		mAdapter = new MessageAdapter(this);

		messageList.setAdapter(mAdapter);

        registerForContextMenu(messageList);

		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Message message = (Message) messageList.getAdapter().getItem(position);

                final ProgressDialog progress = ProgressDialog.show(MessagesActivity.this,
                                                                    "",
                                                                    getString(R.string.decrypting_message),
                                                                    true);

                // Only a successful decryption marks the message viewed and opens it; a failure
                // shows an alert and leaves the message unread.
                message.attemptDecryption(MessagesActivity.this, new Message.DecryptCallback() {
                    @Override
                    public void done(boolean isDecrypted) {
                        progress.dismiss();

                        if (!isDecrypted) {
                            AlertHelper.alertWithMessage(MessagesActivity.this, R.string.decrypt_failed);
                        } else {
                            String msgId = message.id();
                            message.setViewed(true);
                            Intent intent = new Intent(MessagesActivity.this, ViewMessageActivity.class);

                            // Only the id travels in the intent, so ViewMessageActivity must look
                            // the message up itself.
                            intent.putExtra(MESSAGE_ID, msgId);

                            startActivityForResult(intent, VIEW_MESSAGE_REQUEST_CODE);

                            // Refreshing right after setViewed lets the row switch to the regular
                            // typeface before the viewer returns.
                            updateMessagesView();
                        }
                    }
                });
			}
		});

		Typeface pandoTypefaceBold = Typeface.createFromAsset(getAssets(), "fonts/UpperNumberOnlyKlinicSlabBold.otf");

		TextView header = (TextView) findViewById(R.id.messages_title);
		header.setTypeface(pandoTypefaceBold);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registrations in onCreate, so a destroyed inbox no longer reacts to key
        // pair or inbox changes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mAdapter.unregister();
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back opens the home screen instead of finishing, so this activity stays in its task.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);

			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(homeIntent);

			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Uri imageUri = null;
			Intent intent = new Intent(this, PictureEditActivity.class);

			// The camera wrote to the same external file path that cameraButtonPressed passed as
			// EXTRA_OUTPUT, so the edit screen is told to delete that file after loading it; a
			// library image is only referenced by its URI and is kept.
			if (requestCode == CAMERA_REQUEST_CODE) {
				File originalFile = new File(Environment.getExternalStorageDirectory(), "original.jpg");

				imageUri = Uri.fromFile(originalFile);
				intent.putExtra(PictureEditActivity.DELETE_IMAGE_AFTER_LOAD, true);
			} else if (requestCode == LIBRARY_REQUEST_CODE && data != null) {
				imageUri = data.getData();
				intent.putExtra(PictureEditActivity.DELETE_IMAGE_AFTER_LOAD, false);
			} else {
				assert false : "Bad activity result request code";
			}

			intent.putExtra(PictureEditActivity.ORIGINAL_IMAGE_URI_KEY, imageUri);
			startActivity(intent);
		} else if (requestCode == VIEW_MESSAGE_REQUEST_CODE) {
			updateMessagesView();
		}
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message_actions, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The long-pressed row's position comes from the menu info and is looked up in the
        // adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Message message = (Message) mAdapter.getItem(info.position);

        switch (item.getItemId()) {
        case R.id.context_delete_message:
            SharedModel.sharedModel().removeMessage(message);
            break;
        case R.id.context_block_sender:
            final String senderId = message.senderID();
            SharedModel.sharedModel().addBlock(senderId);
            break;
        }

        // Returns true for every item, so the menu event goes no further.
        return true;
    }

	private void updateMessagesView() {
		// Only tells the list to redraw from the adapter's current data; it fetches nothing new.
		mAdapter.notifyDataSetChanged();
	}

	public void friendsButtonPressed(View friendsButton) {
		Intent intent = new Intent(this, PeopleActivity.class);

		startActivity(intent);
	}

	public void cameraButtonPressed(View cameraButton) {
        // Before the first check has been started, mCalculator is still null, so this runs at once
        // and sees mKeyPairValid as false, which shows the key alert.
        keyPairIsValid(new Runnable() {
            @Override
            public void run() {
                if (!mKeyPairValid) {
                    presentKeyManagementAlert();
                } else {
                    File originalFile = new File(Environment.getExternalStorageDirectory(), "original.jpg");
                    Intent captureImageIntent = new Intent();

                    captureImageIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(originalFile));

                    startActivityForResult(captureImageIntent, CAMERA_REQUEST_CODE);
                }
            }
        });
	}

	public void libraryButtonPressed(View libraryButton) {
        keyPairIsValid(new Runnable() {
            @Override
            public void run() {
                if (!mKeyPairValid) {
                    presentKeyManagementAlert();
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_picture)), LIBRARY_REQUEST_CODE);
                }
            }
        });
	}

	public void updateButtonPressed(View updateButton) {
		// mUpdating blocks repeated taps from starting overlapping inbox fetches; the callback
		// clears it whether or not the fetch failed.
		if (!mUpdating) {
			mUpdating = true;

			String title = getString(R.string.messages_updating);
			final ProgressDialog progress = ProgressDialog.show(this, "", title, true);

			SharedModel.sharedModel().updateInbox(new SharedModel.ModelUpdateCallback() {
				@Override
				public void done(ParseException exception) {
					progress.dismiss();

					if (exception != null) {
						String messageFormat = getString(R.string.messages_update_error);
						// The format string receives the exception's localized message as its one
						// argument.
						String message = String.format(messageFormat, exception.getLocalizedMessage());

						AlertHelper.alertWithMessage(MessagesActivity.this, message);
					}

					updateMessagesView();

					mUpdating = false;
				}
			});
		}
	}

	public void settingsButtonPressed(View button) {
		Intent intent = new Intent(this, SettingsActivity.class);

		startActivity(intent);
	}

	public void securityButtonPressed(View button) {
		Intent intent = new Intent(this, EncryptionActivity.class);

		startActivity(intent);
	}

	public void presentKeyManagementAlert() {
		AlertHelper.promptWithMessage(this, R.string.key_message, new int[] { R.string.key_accept, R.string.key_cancel }, new AlertHelper.AlertCallback() {
			@Override
			public void done(AlertDialog alertDialog, int choice) {
				// Choice 0 is the first button, key_accept; any other choice just closes the
				// prompt.
				if (choice == 0) {
					Intent intent = new Intent(MessagesActivity.this, EncryptionActivity.class);

					startActivity(intent);
				}
			}
		});
	}

    private void createKeyPairCalculation() {
        mCalculator = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread: the key parsed from the stored point must equal the
                // locally held public key, and CryptoHelper must also accept the local pair.
                byte[] point = SharedModel.sharedModel().currentUser().publicKeyDataPoint();
                byte[] publicParsedKey = CryptoMethods.loadPublicKeyFromPublicPoint(point);
                byte[] myPublicKey = CryptoHelper.publicKey(MessagesActivity.this);
                final boolean valid = Arrays.equals(publicParsedKey, myPublicKey) && CryptoHelper.keyPairIsValid(MessagesActivity.this);
                // Captures this runnable so the posted result can check whether a newer check has
                // replaced it since.
                final Runnable calculation = this;

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the most recently started calculation may publish its result
                        if (calculation == mCalculator) {
                            mKeyPairValid = valid;
                            endCalculating();
                        }
                    }
                });
            }
        };

        // Assigning mCalculator before submitting marks a check as pending, so keyPairIsValid
        // calls made from now on queue rather than run at once.
        mRunService.submit(mCalculator);
    }

    private void endCalculating() {
        // Clearing mCalculator first means callbacks run below, and any later keyPairIsValid call,
        // see no pending check and run at once with the new result.
        mCalculator = null;

        if (mProgress != null) {
            mProgress.dismiss();
        }

        mProgress = null;

        // The list is copied and cleared before running, so each queued callback runs once even if
        // a callback changes the list.
        List<Runnable> callbacks = new ArrayList<Runnable>(mKeysValidCallbacks);
        mKeysValidCallbacks.clear();

        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    /**
     * Runs the callback at once when no check is pending; otherwise it queues the callback and
     * shows a single progress dialog however many callbacks wait.
     */
    private void keyPairIsValid(Runnable callback) {
        if (mCalculator == null) {
            callback.run();
        } else {
            if (mProgress == null) {
                mProgress = ProgressDialog.show(this, "", getString(R.string.checking_keys), true);
            }

            mKeysValidCallbacks.add(callback);
        }
    }

}
