/*
 * Keeps the app-wide model for the logged-in user: the inbox, the friend list and the block list.
 * Each is mirrored in files in a per-user directory and synchronised with Parse Cloud functions;
 * the class also sends new messages, either as plain web uploads or encrypted. registerContext
 * must run before sharedModel() returns an instance. List changes are applied on the main thread
 * through mMainHandler, while slow work (hashing, user lookups, conversion, encryption, uploads)
 * runs on a single worker thread and posts its results back. Changes are announced with local
 * broadcasts, saves are debounced, and concurrent refreshes share one request by queuing callbacks
 * behind a flag.
 */
package com.evdara.vexo.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.evdara.vexo.model.crypto.CryptoMethods;
import com.evdara.vexo.model.web.NetworkRequest;
import com.evdara.vexo.model.web.NetworkResponse;
import com.evdara.vexo.shared.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedModel {
    /**
     * Action strings broadcast through LocalBroadcastManager whenever the matching list changes,
     * locally or after a download. The intents carry no extras, so receivers re-read friends(),
     * blocks() or inboxMessages().
     */
    public static String FRIEND_CHANGE_INTENT = "FRIEND_CHANGE_INTENT";
    public static String BLOCK_CHANGE_INTENT = "BLOCK_CHANGE_INTENT";
    public static String INBOX_CHANGE_INTENT = "INBOX_CHANGE_INTENT";

    /**
     * Delay in milliseconds used to debounce the save methods: a new save request inside this
     * window cancels the pending write, so a burst of changes is written once, 500 ms after the
     * last request.
     */
    private static final int SAVE_DELAY = 500;

    /**
     * Quality argument for Bitmap.compress on its 0 to 100 scale; the web and encrypted send paths
     * both use it for their JPEG output.
     */
    private static final int JPEG_COMPRESSION_AMOUNT = 50;

    /**
     * Guards only mContext, mInstance and the creation of mMainHandler; the instance's lists are
     * not locked, and handler and callback code read and replace them.
     */
    private static final Object mLock = new Object();

    /**
     * A single worker thread, so submitted tasks run one at a time in submission order;
     * decryptWorker relies on this to walk the inbox strictly one message after another.
     */
    private static final ExecutorService mRunService = Executors.newSingleThreadExecutor();
    /**
     * Created in sharedModel() just before the constructor runs, because the constructor may
     * already call saveFriends or saveBlocks, which post to this handler.
     */
    private static Handler mMainHandler;

    private static SharedModel mInstance;
    private static Context mContext;

    /**
     * Stores the application context rather than the given one, so the singleton does not hold on
     * to an activity; a null argument is ignored and keeps any earlier context.
     */
    public static void registerContext(Context context) {
        if (context != null) {
            synchronized (mLock) {
                mContext = context.getApplicationContext();
            }
        }
    }

    /**
     * Returns null until registerContext has supplied a context. Otherwise it creates the instance
     * once, and that construction reads the inbox, friends and blocks files of the current user.
     */
    public static SharedModel sharedModel() {
        synchronized (mLock) {
            if (mContext == null) {
                return null;
            } else if (mInstance != null) {
                return mInstance;
            } else {
                mMainHandler = new Handler(Looper.getMainLooper());
                mInstance = new SharedModel();
                return mInstance;
            }
        }
    }

    /**
     * Inbox kept newest first by newMessageComparator. removeMessage and clearInbox mutate this
     * list in place, so views from inboxMessages() see those changes, while finishInboxSync swaps
     * in a new list object.
     */
    private List<Message> mInbox;
    /**
     * Pending debounced save task, or null when none is posted; the task sets it back to null when
     * it runs.
     */
    private Runnable mInboxSave;
    /**
     * True while an updateInbox round trip is in flight; later callers only add their callback to
     * mInboxUpdateCallbacks and are answered when that round trip finishes.
     */
    private boolean mInboxUpdating;
    private List<ModelUpdateCallback> mInboxUpdateCallbacks;

    /**
     * Friends sorted by Contact's natural order. Every change builds a new list and swaps it in,
     * so a view returned earlier by friends() keeps showing the old contents.
     */
    private List<Contact> mFriends;
    private Runnable mFriendsSave;
    /**
     * mFriendsSyncing guards syncFriends against overlapping contact-book discovery, and
     * mFriendsUpdating guards redownloadFriends separately, so the two can run at the same time.
     */
    private boolean mFriendsSyncing;
    private boolean mFriendsUpdating;
    private List<ModelUpdateCallback> mFriendUpdateCallbacks;

    /**
     * Block list with the same copy-on-write and sorting rules as mFriends; addFriend and addBlock
     * keep a contact out of one list when it enters the other.
     */
    private List<Contact> mBlocks;
    private Runnable mBlocksSave;
    private boolean mBlocksUpdating;
    private List<ModelUpdateCallback> mBlockUpdateCallbacks;

    /**
     * Download URLs of the encrypted images of the current send. uploadImages resets it at index 0
     * and createMessages reads it, with entry i belonging to image i.
     */
    private List<String> mUploadedImages;

    /**
     * Coalesces userExists calls like the update flags do: one doIExist call answers every
     * callback queued while it is pending.
     */
    private boolean mCheckingExistence;
    private List<ExistenceCallback> mToNotifyOfExistence;

    /**
     * Loads the three persisted lists from the per-user directory. A missing file (null array)
     * gives an empty list, and entries that fail to parse or load are skipped with a log line.
     */
    private SharedModel() {
        mInbox = new ArrayList<Message>();
        JSONArray inboxMessages = FileHelper.readJSONArrayFromFile(fileForFilename(INBOX_FILE));
        if (inboxMessages != null) {
            for (int i = 0; i < inboxMessages.length(); ++i) {
                try {
                    String id = inboxMessages.getString(i);
                    Message message = Message.loadWithContext(mContext, id);
                    if (message != null) {
                        mInbox.add(message);
                    }
                } catch (JSONException e) {
                    Log.d("Error getting Message id when loading inbox");
                }
            }
        }
        // Sorting here sets up the newest-first order that inboxMessages() callers and
        // inboxMessageForId's results follow.
        Collections.sort(mInbox, newMessageComparator());
        mInboxSave = null;
        mInboxUpdating = false;
        mInboxUpdateCallbacks = new ArrayList<ModelUpdateCallback>();

        mFriends = new ArrayList<Contact>();
        JSONArray friends = FileHelper.readJSONArrayFromFile(fileForFilename(FRIENDS_FILE));
        int friendsLength = 0;
        if (friends != null) {
            friendsLength = friends.length();
            for (int i = 0; i < friends.length(); ++i) {
                try {
                    JSONObject friendObj = friends.getJSONObject(i);
                    Contact friend = Contact.fromJSONObject(friendObj);
                    if (friend != null) {
                        // addFriendInternal skips contacts already present, so duplicates in the
                        // file are dropped along with unreadable entries.
                        addFriendInternal(friend);
                    }
                } catch (JSONException e) {
                    Log.d("Error retrieving friend object when loading friends");
                }
            }
        }
        // Rewrites the file when entries were dropped. For example, 10 stored objects where one
        // fails to parse and one duplicates another leave 8 friends, and the file is saved back
        // with those 8.
        if (mFriends.size() != friendsLength) {
            saveFriends();
        }
        mFriendsSave = null;
        mFriendsSyncing = false;
        mFriendsUpdating = false;
        mFriendUpdateCallbacks = new ArrayList<ModelUpdateCallback>();

        mBlocks = new ArrayList<Contact>();
        JSONArray blocks = FileHelper.readJSONArrayFromFile(fileForFilename(BLOCKS_FILE));
        int blocksLength = 0;
        if (blocks != null) {
            blocksLength = blocks.length();
            for (int i = 0; i < blocks.length(); ++i) {
                try {
                    JSONObject blockObj = blocks.getJSONObject(i);
                    Contact block = Contact.fromJSONObject(blockObj);
                    if (block != null) {
                        addBlockInternal(block);
                    }
                } catch (JSONException e) {
                    Log.d("Error retrieving block object when loading block list");
                }
            }
        }
        // Same clean-up as for friends: any skipped or duplicate block entry causes the blocks
        // file to be rewritten.
        if (mBlocks.size() != blocksLength) {
            saveBlocks();
        }
        mBlocksSave = null;
        mBlocksUpdating = false;
        mBlockUpdateCallbacks = new ArrayList<ModelUpdateCallback>();

        mCheckingExistence = false;
        mToNotifyOfExistence = new ArrayList<ExistenceCallback>();
    }

    /**
     * Only schedules the three debounced saves; the writes happen SAVE_DELAY ms later on the main
     * thread, not before this method returns.
     */
    public void save() {
        saveInbox();
        saveFriends();
        saveBlocks();
    }

    /**
     * Yields null when FileHelper gives no directory for the current user; callers pass the result
     * straight to FileHelper, so that null reaches it unchanged.
     */
    private File fileForFilename(String filename) {
        File privateDir = FileHelper.directoryForCurrentUser(mContext);
        return privateDir == null ? null : new File(privateDir, filename);
    }

    /**
     * Orders messages newest first by creation time. With creation times 2000 and 1000,
     * compare(the 1000 message, the 2000 message) returns 1, which places the 2000 message ahead.
     */
    private Comparator<Message> newMessageComparator() {
        return new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                long lhsMillis = lhs.creationDate().getTime();
                long rhsMillis = rhs.creationDate().getTime();
                return lhsMillis < rhsMillis ? 1 : (lhsMillis == rhsMillis ? 0 : -1);
            }
        };
    }

    private static final String INBOX_FILE = "inbox";
    /**
     * Debounced: the first call creates the task, and later calls inside SAVE_DELAY cancel it and
     * post it again. Three calls 100 ms apart therefore give one write, 500 ms after the third.
     * The task reads mInbox when it runs, so it writes the latest contents.
     */
    private void saveInbox() {
        if (mInboxSave == null) {
            mInboxSave = new Runnable() {
                public void run() {
                    // Each message is stored separately by saveWithContext, and the inbox file
                    // only lists the returned ids, which the constructor uses to reload them.
                    // Messages whose save returns null are left out of the file.
                    JSONArray inboxIds = new JSONArray();
                    for (Message message : mInbox) {
                        String id = message.saveWithContext(mContext);
                        if (id != null) {
                            inboxIds.put(id);
                        } else {
                            Log.d("Error saving inbox message");
                        }
                    }
                    boolean success = FileHelper.writeJSONArrayToFile(fileForFilename(INBOX_FILE), inboxIds);
                    if (!success) {
                        Log.d("Error saving inbox file");
                    }
                    // Clearing the field lets the next save build a fresh task instead of trying
                    // to cancel one that has already run.
                    mInboxSave = null;
                }
            };
        } else {
            mMainHandler.removeCallbacks(mInboxSave);
        }
        mMainHandler.postDelayed(mInboxSave, SAVE_DELAY);
    }

    private static final String FRIENDS_FILE = "friends";
    /**
     * Same debounce as saveInbox, but the friends file holds each contact's full JSON object
     * rather than an id.
     */
    private void saveFriends() {
        if (mFriendsSave == null) {
            mFriendsSave = new Runnable() {
                public void run() {
                    JSONArray friends = new JSONArray();
                    for (Contact friend : mFriends) {
                        JSONObject friendJSON = friend.toJSONObject();
                        if (friendJSON != null) {
                            friends.put(friendJSON);
                        } else {
                            Log.d("Error serializing friend");
                        }
                    }
                    boolean success = FileHelper.writeJSONArrayToFile(fileForFilename(FRIENDS_FILE), friends);
                    if (!success) {
                        Log.d("Error saving friends file");
                    }
                    mFriendsSave = null;
                }
            };
        } else {
            mMainHandler.removeCallbacks(mFriendsSave);
        }
        mMainHandler.postDelayed(mFriendsSave, SAVE_DELAY);
    }

    private static final String BLOCKS_FILE = "blocks";
    /**
     * Same debounce and JSON format as saveFriends, written to the blocks file.
     */
    private void saveBlocks() {
        if (mBlocksSave == null) {
            mBlocksSave = new Runnable() {
                public void run() {
                    JSONArray blocks = new JSONArray();
                    for (Contact block: mBlocks) {
                        JSONObject blockJSON = block.toJSONObject();
                        if (blockJSON != null) {
                            blocks.put(blockJSON);
                        } else {
                            Log.d("Error serializing friend");
                        }
                    }
                    boolean success = FileHelper.writeJSONArrayToFile(fileForFilename(BLOCKS_FILE), blocks);
                    if (!success) {
                        Log.d("Error saving block list file");
                    }
                    mBlocksSave = null;
                }
            };
        } else {
            mMainHandler.removeCallbacks(mBlocksSave);
        }
        mMainHandler.postDelayed(mBlocksSave, SAVE_DELAY);
    }

    /**
     * Reports the outcome of sendMessage: null on success, otherwise the error.
     */
    public interface SendMessageCallback {
        public void done(ParseException error);
    }

    /**
     * Signs up with username and password first. Full name, country and phone number are set and
     * saved with saveEventually only after a successful sign-up, so a failed sign-up stores none
     * of them. In both cases the callback receives the sign-up error or null.
     */
    public void createUser(final String username, final String password, String email, final String countryAbbreviation, final String phoneNumber, final SignUpCallback callback) {
        final User u = User.newUser();
        u.parseUser().setUsername(username);
        u.parseUser().setPassword(password);
        u.setEmail(email, false);
        u.parseUser().signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    u.setFullName(username);
                    u.setCountryAbbreviation(mContext, countryAbbreviation);
                    u.setPhoneNumber(mContext, phoneNumber);
                    u.parseUser().saveEventually();
                }
                callback.done(e);
            }
        });
    }

    /**
     * On success, stores the user's object id in the current installation under ownerId before
     * passing the result on. That installation save runs in the background, and its outcome does
     * not reach the callback.
     */
    public void loginAsUser(String username, String password, final LogInCallback callback) {
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (e == null) {
                    ParseInstallation install = ParseInstallation.getCurrentInstallation();
                    install.put("ownerId", parseUser.getObjectId());
                    install.saveInBackground();
                }
                callback.done(parseUser, e);
            }
        });
    }

    public User currentUser() {
        return User.wrapCurrentParseUser();
    }

    /**
     * Read-only view over the current list object; after finishInboxSync swaps in a new list, a
     * view returned earlier still shows the old one.
     */
    public List<Message> inboxMessages() {
        return Collections.unmodifiableList(mInbox);
    }

    /**
     * Linear search comparing each message's id() with the given id; returns null when no inbox
     * message matches.
     */
    public Message inboxMessageForId(String id) {
        Message message = null;
        for (Message currMessage : mInbox) {
            if (currMessage.id().equals(id)) {
                message = currMessage;
                break;
            }
        }
        return message;
    }

    /**
     * The listener is always queued, but only a caller arriving while no refresh runs starts
     * getMessages, which returns message object ids. Each id is then fetched on its own, and every
     * queued listener is called once when finishInboxSync runs.
     */
    public void updateInbox(ModelUpdateCallback listener) {
        if (listener != null) {
            mInboxUpdateCallbacks.add(listener);
        }
        if (!mInboxUpdating) {
            mInboxUpdating = true;

            ParseCloud.callFunctionInBackground("getMessages", new HashMap<String, String>(), new FunctionCallback<ArrayList<String>>() {
                @Override
                public void done(ArrayList<String> objectIds, ParseException e) {
                    if (e == null) {
                        final ArrayList<ParseObject> messages = new ArrayList<ParseObject>();
                        final ArrayList<Message> newInbox = new ArrayList<Message>();
                        final int size = objectIds.size();
                        // Shared by all fetches. mCounter starts at the number of ids and counts
                        // every completion, failed or not, so the conversion starts exactly once,
                        // after the last fetch. For 3 ids where one fetch fails, messages holds 2
                        // objects when the counter reaches 0.
                        GetCallback<ParseObject> getCallback = new GetCallback<ParseObject>() {
                            private int mCounter = size;
                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                --mCounter;
                                if (e == null) {
                                    messages.add(parseObject);
                                }
                                if (mCounter == 0) {
                                    // Turning server objects into Message instances runs on the
                                    // worker thread, and the result is applied on the main thread
                                    // through finishInboxSync.
                                    mRunService.submit(new Runnable() {
                                        public void run() {
                                            for (ParseObject msg : messages) {
                                                Message message = Message.fromServer(mContext, msg);
                                                if (message != null) {
                                                    newInbox.add(message);
                                                }
                                            }
                                            mMainHandler.post(new Runnable() {
                                                public void run() {
                                                    // The error passed here is the one from the fetch
                                                    // that completed last. When that fetch failed, the
                                                    // inbox is left as it was; a failure in an earlier
                                                    // fetch only drops its own message.
                                                    finishInboxSync(newInbox, e);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        };
                        // With no ids, no fetch callback would ever fire, so the empty result is
                        // applied directly, which clears the inbox.
                        if (objectIds.size() == 0) {
                            finishInboxSync(newInbox, null);
                        } else {
                            for (String id : objectIds) {
                                ParseObject obj = ParseObject.createWithoutData("Messages", id);
                                obj.fetchInBackground(getCallback);
                            }
                        }
                    } else {
                        // A null list keeps the current inbox, and every queued listener still
                        // receives the error.
                        finishInboxSync(null, e);
                        Log.d("Error getting messages " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }
    /**
     * On success replaces the whole inbox, so local messages the server no longer lists are
     * dropped, then broadcasts and schedules a save. The callbacks are copied and the queue
     * cleared before notifying, so a callback that calls updateInbox again is queued for a new
     * round.
     */
    private void finishInboxSync(List<Message> newInbox, ParseException e) {
        mInboxUpdating = false;
        if (newInbox != null && e == null) {
            mInbox = newInbox;
            Collections.sort(mInbox, newMessageComparator());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(INBOX_CHANGE_INTENT));
            saveInbox();
        }
        List<ModelUpdateCallback> callbacks = new ArrayList<ModelUpdateCallback>(mInboxUpdateCallbacks);
        mInboxUpdateCallbacks.clear();
        for (ModelUpdateCallback call : callbacks) {
            call.done(e);
        }
    }

    public void tryToDecryptInbox(Runnable callback) {
        // The worker goes through a copy, as the main thread changes or replaces mInbox meanwhile.
        decryptWorker(new ArrayList<Message>(mInbox), 0, callback);
    }

    /**
     * Handles one message per task and schedules the next one from the decryption completion, so
     * messages are processed in order, one at a time, even when attemptDecryption finishes
     * asynchronously. Reaching index == size posts the optional callback to the main thread.
     */
    private void decryptWorker(final List<Message> inbox, final int index, final Runnable callback) {
        mRunService.submit(new Runnable() {
            public void run() {
                if (inbox.size() == index) {
                    if (callback != null) mMainHandler.post(callback);
                }
                else {
                    Message.DecryptCallback completion = new Message.DecryptCallback() {
                        public void done(boolean success) {
                            decryptWorker(inbox, index + 1, callback);
                        }
                    };
                    Message msg = inbox.get(index);
                    // Unencrypted messages complete at once. The success flag is not checked, so a
                    // failed decryption still moves on to the next message.
                    if (msg.encrypted()) {
                        msg.attemptDecryption(mContext, completion);
                    }
                    else {
                        completion.done(true);
                    }
                }
            }
        });
    }

    /**
     * Removes the message locally and notifies listeners at once, then asks the server to delete
     * it. The inbox file is only rewritten after the server confirms, so after a server error the
     * file keeps the message until another save runs.
     */
    public void removeMessage(Message message) {
        mInbox.remove(message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(INBOX_CHANGE_INTENT));
        Map<String, String> params = new HashMap<String, String>();
        params.put("messageId", message.id());

        ParseCloud.callFunctionInBackground("deleteMessage", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object jsonObject, ParseException e) {
                if (e != null) {
                    Log.d("Error calling cloud messages: " + e.getLocalizedMessage());
                } else {
                    sharedModel().saveInbox();
                }
            }
        });
    }

    /**
     * Same order as removeMessage: the in-memory inbox is emptied and broadcast first, and the
     * file is only saved after deleteAllMyMessages succeeds.
     */
    public void clearInbox() {
        mInbox.clear();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(INBOX_CHANGE_INTENT));
        ParseCloud.callFunctionInBackground("deleteAllMyMessages", new HashMap<String, String>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object jsonObject, ParseException e) {
                if (e != null) {
                    Log.d("Error calling cloud (delete messages): " + e.getLocalizedMessage());
                } else {
                    sharedModel().saveInbox();
                }
            }
        });
    }

    /**
     * Read-only view; because mFriends is replaced on every change, callers re-read it after
     * FRIEND_CHANGE_INTENT.
     */
    public List<Contact> friends() {
        return Collections.unmodifiableList(mFriends);
    }

    /**
     * Discovers friends from the device contacts. Only phone numbers and emails not yet recorded
     * as synced are sent to discoverFriends, as bcrypt hashes with fixed salts. Nothing starts
     * when both lists are empty or a sync is already running.
     */
    public void syncFriends() {
        if (!mFriendsSyncing) {
            // The contacts provider is queried on the calling thread, before any work is handed to
            // the worker.
            final List<String> phoneNumbers = newPhoneNumbers();
            final List<String> emails = newEmails();
            if (phoneNumbers.size() != 0 || emails.size() != 0) {
                mFriendsSyncing = true;

                mRunService.submit(new Runnable() {
                    @Override
                    public void run () {
                        final List<String> phoneHashes = new ArrayList<String>();
                        final List<String> emailHashes = new ArrayList<String>();
                        // bcrypt hashing is deliberately slow, so it runs on the worker; the cloud
                        // call is issued from the main thread afterwards.
                        for (String phoneNumber : phoneNumbers) {
                            phoneHashes.add(CryptoMethods.bcryptHash(phoneNumber, PHONE_SALT));
                        }
                        for (String email : emails) {
                            emailHashes.add(CryptoMethods.bcryptHash(email, EMAIL_SALT));
                        }
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, List<String>> params = new HashMap<String, List<String>>();

                                params.put("phoneHashes", phoneHashes);
                                params.put("emailHashes", emailHashes);
                                ParseCloud.callFunctionInBackground("discoverFriends", params, new FunctionCallback<List<String>>() {
                                    @Override
                                    public void done(final List<String> newFriendIds, ParseException e) {
                                        if (e == null && newFriendIds != null) {
                                            // Numbers and emails are recorded as synced only after
                                            // the server accepted the request, so after a failed
                                            // call they are sent again next time.
                                            addSyncedPhoneNumbers(phoneNumbers);
                                            addSyncedEmails(emails);
                                            if (newFriendIds.size() > 0) {
                                                final ArrayList<Contact> toAdd = new ArrayList<Contact>();
                                                mRunService.submit(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // User.userForId runs on the worker for each
                                                        // returned id. The contacts are then added on the
                                                        // main thread, where addFriends also unblocks them
                                                        // and notifies the server.
                                                        for (String userId : newFriendIds) {
                                                            Contact contact = new Contact(User.userForId(userId));
                                                            toAdd.add(contact);
                                                        }
                                                        mMainHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                addFriends(toAdd);
                                                                mFriendsSyncing = false;
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                mFriendsSyncing = false;
                                            }

                                        } else if (e != null) {
                                            Log.d("Error syncing friends: " + e.getLocalizedMessage());
                                            mFriendsSyncing = false;
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Replaces the friend list with the getFriends result. Concurrent callers share one request
     * through mFriendsUpdating and the callback queue, and each queued callback receives the same
     * error or null.
     */
    public void redownloadFriends(ModelUpdateCallback callback) {
        if (callback != null) {
            mFriendUpdateCallbacks.add(callback);
        }
        if (!mFriendsUpdating) {
            mFriendsUpdating = true;
            ParseCloud.callFunctionInBackground("getFriends", new HashMap<String, String>(), new FunctionCallback<List<String>>() {
                @Override
                public void done(final List<String> friendIds, ParseException e) {
                    if (e != null) {
                        Log.d("Error downloading friends: " + e.getLocalizedMessage());
                        finishFriendsDownload(null, e);
                    } else {
                        mRunService.submit(new Runnable() {
                            @Override
                            public void run() {
                                final List<Contact> newFriends = new ArrayList<Contact>();
                                for (String id : friendIds) {
                                    newFriends.add(new Contact(User.userForId(id)));
                                }
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishFriendsDownload(newFriends, null);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * On success sorts and swaps in the downloaded list, schedules a save and broadcasts; on
     * failure the local list stays unchanged. The queue is copied and cleared before the callbacks
     * run, so calls made from inside them start a new round.
     */
    private void finishFriendsDownload(List<Contact> newFriends, ParseException e) {
        mFriendsUpdating = false;
        if (newFriends != null && e == null) {
            Collections.sort(newFriends);
            mFriends = newFriends;
            saveFriends();
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(FRIEND_CHANGE_INTENT));
        }
        List<ModelUpdateCallback> callbacks = new ArrayList<ModelUpdateCallback>(mFriendUpdateCallbacks);
        mFriendUpdateCallbacks.clear();
        for (ModelUpdateCallback call : callbacks) {
            call.done(e);
        }
    }

    /**
     * First removes the contact from the block list, which itself sends unblockUser when needed.
     * It then adds the friend and sends addFriend only when the contact was not already a friend.
     */
    public void addFriend(Contact newFriend) {
        removeBlock(newFriend);
        if (addFriendInternal(newFriend)) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(FRIEND_CHANGE_INTENT));
            userFunction("addFriend", "friend", newFriend.id());
            saveFriends();
        }
    }

    /**
     * Batch form used by syncFriends: one broadcast and one save for the whole batch, but one
     * addFriend cloud call per contact actually added.
     */
    private void addFriends(List<Contact> newFriends) {
        removeBlocks(newFriends);
        List<Contact> added = addFriendsInternal(newFriends);
        if (added.size() > 0) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(FRIEND_CHANGE_INTENT));
            for (Contact contact : added) {
                userFunction("addFriend", "friend", contact.id());
            }
            saveFriends();
        }
    }

    /**
     * Copies, adds, sorts and swaps instead of mutating, so views from friends() stay stable.
     * Returns false for a contact already present by Contact's equality.
     */
    private boolean addFriendInternal(Contact newFriend) {
        boolean changed = false;
        if (!mFriends.contains(newFriend)) {
            ArrayList<Contact> newFriends = new ArrayList<Contact>(mFriends);
            newFriends.add(newFriend);
            Collections.sort(newFriends);
            mFriends = newFriends;
            changed = true;
        }
        return changed;
    }

    /**
     * Copies mFriends only on the first new contact and then checks against the copy, so
     * duplicates inside newFriends are caught as well. With mFriends empty and input [A, A], only
     * the first A is added and returned.
     */
    private List<Contact> addFriendsInternal(List<Contact> newFriends) {
        ArrayList<Contact> newFriendList = null;
        ArrayList<Contact> added = new ArrayList<Contact>();
        List<Contact> inspect = mFriends;
        for (Contact con : newFriends) {
            if (!inspect.contains(con)) {
                if (newFriendList == null) {
                    newFriendList = new ArrayList<Contact>(mFriends);
                    inspect = newFriendList;
                }
                added.add(con);
                newFriendList.add(con);
            }
        }
        if (newFriendList != null) {
            Collections.sort(newFriendList);
            mFriends = newFriendList;
        }
        return added;
    }

    /**
     * Only a contact actually present triggers the broadcast, the deleteFriend cloud call and a
     * save.
     */
    public void removeFriend(Contact oldFriend) {
        if (removeFriendInternal(oldFriend)) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(FRIEND_CHANGE_INTENT));
            userFunction("deleteFriend", "friend", oldFriend.id());
            saveFriends();
        }
    }

    /**
     * Copy-on-write removal; the remaining order is unchanged, so no re-sort is needed.
     */
    private boolean removeFriendInternal(Contact oldFriend) {
        boolean changed = false;
        if (mFriends.contains(oldFriend)) {
            ArrayList<Contact> newFriends = new ArrayList<Contact>(mFriends);
            newFriends.remove(oldFriend);
            mFriends = newFriends;
            changed = true;
        }
        return changed;
    }

    /**
     * Reads every phone number from the contacts provider, normalises it to E.164 with the current
     * user's country as default region, and drops numbers already in the synced file. For example,
     * "(202) 555-0100" with region "US" becomes "+12025550100". Numbers that libphonenumber cannot
     * parse are skipped.
     */
    private List<String> newPhoneNumbers() {
        List<String> phoneNumbers = new ArrayList<String>();
        Cursor phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while (phones.moveToNext()) {
            int phoneIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phoneNumberRaw = phones.getString(phoneIdx);
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String countryCode = currentUser().countryAbbreviation(mContext);
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneNumberRaw, countryCode);
                phoneNumberRaw = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                phoneNumbers.add(phoneNumberRaw);
            } catch (NumberParseException e) {
                // numbers that cannot be parsed are skipped
            }
        }
        phones.close();
        List<String> synced = loadSyncedPhoneNumbers();
        if (synced != null) {
            List<String> newNumbers = new ArrayList<String>();
            for (String phoneNumber : phoneNumbers) {
                // Binary search needs synced sorted with the same case-insensitive comparator,
                // which loadSyncedPhoneNumbers provides; a negative index means the number is not
                // found, so it is new.
                int index = Collections.binarySearch(synced, phoneNumber, String.CASE_INSENSITIVE_ORDER);
                if (index < 0) {
                    newNumbers.add(phoneNumber);
                }
            }
            phoneNumbers = newNumbers;
        }
        return phoneNumbers;
    }

    private static final String PHONES_FILE = "phones";
    /**
     * Reads the synced file as one entry per line. A missing file gives an empty list, which
     * leaves every number counted as new.
     */
    private List<String> loadSyncedPhoneNumbers() {
        List<String> phoneNumbers = new ArrayList<String>();
        String phoneNumbersRaw = FileHelper.readStringFromFile(fileForFilename(PHONES_FILE));
        if (phoneNumbersRaw != null) {
            String[] phoneNumbersBasic = phoneNumbersRaw.split("\n");
            phoneNumbers.addAll(Arrays.asList(phoneNumbersBasic));
        }
        Collections.sort(phoneNumbers, String.CASE_INSENSITIVE_ORDER);
        return phoneNumbers;
    }

    /**
     * Appends rather than rewrites, so the file grows with each successful sync.
     */
    private void addSyncedPhoneNumbers(List<String> newPhoneNumbers) {
        FileHelper.appendStringsToFile(fileForFilename(PHONES_FILE), newPhoneNumbers);
    }

    /**
     * Works like newPhoneNumbers but for email addresses, which are taken as stored without
     * normalising. The case-insensitive search treats addresses that differ only in letter case as
     * already synced.
     */
    private List<String> newEmails() {
        List<String> emails = new ArrayList<String>();
        Cursor emailCur = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
        while (emailCur.moveToNext()) {
            int emailIdx = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            String email = emailCur.getString(emailIdx);
            emails.add(email);
        }
        emailCur.close();
        List<String> synced = loadSyncedEmails();
        if (synced != null) {
            List<String> newEmails = new ArrayList<String>();
            for (String email : emails) {
                int index = Collections.binarySearch(synced, email, String.CASE_INSENSITIVE_ORDER);
                if (index < 0) {
                    newEmails.add(email);
                }
            }
            emails = newEmails;
        }
        return emails;
    }

    private static final String EMAILS_FILE = "emails";
    /**
     * Same one-entry-per-line format and sorting as loadSyncedPhoneNumbers.
     */
    private List<String> loadSyncedEmails() {
        List<String> emails = new ArrayList<String>();
        String emailsRaw = FileHelper.readStringFromFile(fileForFilename(EMAILS_FILE));
        if (emailsRaw != null) {
            String[] emailsBasic = emailsRaw.split("\n");
            emails.addAll(Arrays.asList(emailsBasic));
        }
        Collections.sort(emails, String.CASE_INSENSITIVE_ORDER);
        return emails;
    }

    private void addSyncedEmails(List<String> newEmails) {
        FileHelper.appendStringsToFile(fileForFilename(EMAILS_FILE), newEmails);
    }

    /**
     * Fixed salts passed to bcryptHash, so equal phone numbers or emails always give equal hashes
     * from one call to the next.
     */
    static final String PHONE_SALT = "$2a$08$4QhxdkMh0BJww8b/LhO6be";
    static final String EMAIL_SALT = "$2a$08$X/VH7aalXMcrflwyl44kkO";

    /**
     * Receives search results; the list is never null and is empty when nothing matched or the
     * search failed.
     */
    public interface FriendQueryCallback {
        public void done(List<Contact> contacts);
    }

    /**
     * A null query, or one shorter than 3 characters, is answered at once on the calling thread
     * with an empty list. Otherwise the lowercased query goes to userSearch, the returned ids are
     * resolved into contacts on the worker, and the callback is posted to the main thread.
     */
    public void issueFriendQuery(String queryString, final FriendQueryCallback callback) {
        if (queryString == null || queryString.length() < 3) {
            callback.done(new ArrayList<Contact>());
        } else {
            String s = queryString.toLowerCase();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("searchString", s);

            ParseCloud.callFunctionInBackground("userSearch", params, new FunctionCallback<List<String>>() {
                @Override
                public void done(final List<String> results, ParseException e) {
                    if (e != null || results == null || results.size() == 0) {
                        callback.done(new ArrayList<Contact>());
                    } else {
                        mRunService.submit(new Runnable() {
                            @Override
                            public void run() {
                                final ArrayList<Contact> contacts = new ArrayList<Contact>();
                                for (String id : results) {
                                    // An id whose user cannot be resolved is skipped, so the
                                    // result may hold fewer contacts than ids.
                                    try {
                                        Contact contact = new Contact(User.userForId(id));
                                        contacts.add(contact);
                                    } catch (Exception e) {
                                    }
                                }
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.done(contacts);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Read-only view; re-read it after BLOCK_CHANGE_INTENT, because mBlocks is replaced on every
     * change.
     */
    public List<Contact> blocks() {
        return Collections.unmodifiableList(mBlocks);
    }

    /**
     * Same pattern as redownloadFriends, using getBlocked, mBlocksUpdating and the block callback
     * queue.
     */
    public void redownloadBlocks(ModelUpdateCallback callback) {
        if (callback != null) {
            mBlockUpdateCallbacks.add(callback);
        }
        if (!mBlocksUpdating) {
            mBlocksUpdating = true;
            ParseCloud.callFunctionInBackground("getBlocked", new HashMap<String, String>(), new FunctionCallback<List<String>>() {
                @Override
                public void done(final List<String> blockIds, ParseException e) {
                    if (e != null) {
                        Log.d("Error downloading blocks: " + e.getLocalizedMessage());
                        finishBlocksDownload(null, e);
                    } else {
                        mRunService.submit(new Runnable() {
                            @Override
                            public void run() {
                                final List<Contact> newBlocks = new ArrayList<Contact>();
                                for (String id : blockIds) {
                                    newBlocks.add(new Contact(User.userForId(id)));
                                }
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishBlocksDownload(newBlocks, null);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Mirror of finishFriendsDownload for the block list and BLOCK_CHANGE_INTENT.
     */
    private void finishBlocksDownload(List<Contact> newBlocks, ParseException e) {
        mBlocksUpdating = false;
        if (newBlocks != null && e == null) {
            Collections.sort(newBlocks);
            mBlocks = newBlocks;
            saveBlocks();
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BLOCK_CHANGE_INTENT));
        }
        List<ModelUpdateCallback> callbacks = new ArrayList<ModelUpdateCallback>(mBlockUpdateCallbacks);
        mBlockUpdateCallbacks.clear();
        for (ModelUpdateCallback call : callbacks) {
            call.done(e);
        }
    }

    /**
     * Resolves the user id on the worker, then continues on the main thread through
     * addBlock(Contact), so the list change happens on the main thread like the other changes.
     */
    public void addBlock(final String newBlockId) {
        mRunService.submit(new Runnable() {
            @Override
            public void run() {
                final ParseUser newBlock = User.userForId(newBlockId);
                final Contact newBlockCon = new Contact(newBlock);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addBlock(newBlockCon);
                    }
                });
            }
        });
    }

    /**
     * Unfriends first, which sends deleteFriend when needed, then adds the block and sends
     * blockUser only when the contact was not already blocked.
     */
    public void addBlock(Contact newBlock) {
        removeFriend(newBlock);
        if (addBlockInternal(newBlock)) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BLOCK_CHANGE_INTENT));
            userFunction("blockUser", "user", newBlock.id());
            saveBlocks();
        }
    }

    private boolean addBlockInternal(Contact newBlock) {
        boolean changed = false;
        if (!mBlocks.contains(newBlock)) {
            List<Contact> newBlocks = new ArrayList<Contact>(mBlocks);
            newBlocks.add(newBlock);
            Collections.sort(newBlocks);
            mBlocks = newBlocks;
            changed = true;
        }
        return changed;
    }

    /**
     * Only an existing block triggers the broadcast, the unblockUser call and a save.
     */
    public void removeBlock(Contact oldBlock) {
        if (removeBlockInternal(oldBlock)) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BLOCK_CHANGE_INTENT));
            userFunction("unblockUser", "user", oldBlock.id());
            saveBlocks();
        }
    }

    private boolean removeBlockInternal(Contact oldBlock) {
        boolean changed = false;
        if (mBlocks.contains(oldBlock)) {
            List<Contact> newBlocks = new ArrayList<Contact>(mBlocks);
            newBlocks.remove(oldBlock);
            mBlocks = newBlocks;
            changed = true;
        }
        return changed;
    }

    /**
     * Batch form: one broadcast and one save for all removed contacts, and one unblockUser call
     * for each.
     */
    public void removeBlocks(List<Contact> oldBlocks) {
        List<Contact> removed = removeBlocksInternal(oldBlocks);
        if (removed.size() > 0) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BLOCK_CHANGE_INTENT));
            for (Contact contact: removed) {
                userFunction("unblockUser", "user", contact.id());
            }
            saveBlocks();
        }
    }

    /**
     * Like addFriendsInternal, copies only once and then checks the copy, so a contact listed
     * twice in oldBlocks is removed and reported once.
     */
    private List<Contact> removeBlocksInternal(List<Contact> oldBlocks) {
        ArrayList<Contact> newBlockList = null;
        ArrayList<Contact> removed = new ArrayList<Contact>();
        List<Contact> inspect = mBlocks;
        for (Contact con : oldBlocks) {
            if (inspect.contains(con)) {
                if (newBlockList == null) {
                    newBlockList = new ArrayList<Contact>(mBlocks);
                    inspect = newBlockList;
                }
                removed.add(con);
                newBlockList.remove(con);
            }
        }
        if (newBlockList != null) {
            Collections.sort(newBlockList);
            mBlocks = newBlockList;
        }
        return removed;
    }

    /**
     * Answers false at once when nobody is logged in. Otherwise it queues the callback and, if no
     * check is pending, calls doIExist, treating any error as not existing. Every callback queued
     * while the call is pending gets the same answer.
     */
    public void userExists(ExistenceCallback call) {
        if (currentUser() == null) {
            call.done(false);
        } else {
            mToNotifyOfExistence.add(call);
            if (!mCheckingExistence) {
                mCheckingExistence = true;
                ParseCloud.callFunctionInBackground("doIExist", new HashMap<String, String>(), new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        mCheckingExistence = false;
                        List<ExistenceCallback> callbacks = new ArrayList<ExistenceCallback>(mToNotifyOfExistence);
                        mToNotifyOfExistence.clear();
                        for (ExistenceCallback call : callbacks) {
                            call.done(e == null);
                        }
                    }
                });
            }
        }
    }

    public interface ExistenceCallback {
        public void done(boolean exists);
    }

    /**
     * Fire-and-forget cloud call with one parameter. Failures are only logged, so local list
     * changes are not rolled back when the server rejects them.
     */
    private void userFunction(final String functionName, String userKey, String userId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(userKey, userId);

        ParseCloud.callFunctionInBackground(functionName, params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null) {
                    Log.d("Error calling user function (%s): %s", functionName, e.getMessage());
                }
            }
        });
    }

    /**
     * Runs the whole send on the worker thread. Web destinations upload plain JPEGs; every other
     * destination is encrypted and ends in createMessage.
     */
    public void sendMessage(final TempMessage message, final SendMessageCallback callback) {
        mRunService.submit(new Runnable() {
            @Override
            public void run() {
                if (message.getDestination() == TempMessage.Destination.Web) {
                    sendWebMessage(message, callback);
                } else {
                    encryptedMessageStart(message, callback);
                }
            }
        });
    }

    /**
     * Uploads each image with its tagline as a separate POST, compressed with
     * JPEG_COMPRESSION_AMOUNT. A failed image does not stop the others, and only the first error
     * text is kept: if image 1 gets a 500 and image 2 throws, the callback reports "bad response
     * code on web: 500".
     */
    private void sendWebMessage(TempMessage message, final SendMessageCallback callback) {
        StringBuilder errorBuilder = new StringBuilder();
        for (int i = 0; i < message.getImageCount(); ++i) {
            String tagline = message.getTagline(i);
            // Empty taglines are sent as a single space instead of an empty value.
            if (tagline.length() == 0) {
                tagline = " ";
            }
            BasicNameValuePair pair = new BasicNameValuePair("name", tagline);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(pair);
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            Bitmap bitmap = message.getFilteredBitmap(i, message.getFilterIndex(i));
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESSION_AMOUNT, byteArrayBitmapStream);
            byte[] imageData = byteArrayBitmapStream.toByteArray();
            NetworkRequest.MultipartParameter imageParam =
                    new NetworkRequest.MultipartParameter(imageData, "image", "image.jpg", "image/jpeg");
            List<NetworkRequest.MultipartParameter> multipartParams = new ArrayList<NetworkRequest.MultipartParameter>();
            multipartParams.add(imageParam);

            try {
                NetworkResponse response = NetworkRequest.makeNetworkRequest("POST", "http://imagehost.example/",
                        "api/v1/image/create", params, multipartParams);
                String error = null;
                if (response == null) {
                    error = "bad response from web";
                } else {
                    int code = response.getResponseCode();
                    if (code != 200) {
                        error = "bad response code on web: " + code;
                    }
                }

                if (error != null) {
                    if (errorBuilder.length() == 0) {
                        errorBuilder.append(error);
                    }
                    Log.d(error);
                }
            } catch (IOException e) {
                String error = "error uploading to web: " + e.getLocalizedMessage();
                if (errorBuilder.length() == 0) {
                    errorBuilder.append(error);
                }
                Log.d(error);
            }

        }
        // The callback always runs on the main thread, with null only when every upload succeeded.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorBuilder.length() == 0) {
                    callback.done(null);
                } else {
                    callback.done(new ParseException(new Exception(errorBuilder.toString())));
                }
            }
        });

    }

    /**
     * Encrypts every image and tagline with one random symmetric key, passing the sender's user id
     * as authData. It then uploads the encrypted images in order and creates the message, with the
     * key wrapped separately for each recipient.
     */
    private void encryptedMessageStart(TempMessage message, final SendMessageCallback callback) {
        byte[] authData = {0};
        try {
            authData = currentUser().id().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            assert false : "UTF-8 should be supported";
        }
        byte[] symmetricKey = CryptoMethods.generateRandomSymmetricKey();
        // Six vectors, two per image: image i uses ivData[2i] and its tagline ivData[2i+1], so the
        // third image uses indices 4 and 5.
        byte[][] ivData = new byte[6][];
        for (int i = 0; i < ivData.length; ++i) {
            ivData[i] = CryptoMethods.generateRandomInitializationVector();
        }
        List<byte[]> encryptedImages = new ArrayList<byte[]>();
        List<byte[]> encryptedTaglines = new ArrayList<byte[]>();
        for (int i = 0; i < message.getImageCount(); ++i) {
            try {
                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                Bitmap bitmap = message.getFinalBitmapAtIndex(i);
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESSION_AMOUNT, byteArrayBitmapStream);
                byte[] imageData = byteArrayBitmapStream.toByteArray();
                byte[] taglineData = message.getTagline(i).getBytes("UTF-8");
                encryptedImages.add(CryptoMethods.encryptDataSymmetric(imageData, authData, symmetricKey, ivData[i * 2 + 0]));
                encryptedTaglines.add(CryptoMethods.encryptDataSymmetric(taglineData, authData, symmetricKey, ivData[i * 2 + 1]));
            } catch (UnsupportedEncodingException e) {
                assert false: "UTF-8 is always supported";
            }
        }
        // All six vectors are joined whatever the image count, each at offset i times its length;
        // with vectors of length L, vector 3 starts at 3L and the result has 6L bytes.
        byte[] concatenatedIvData = new byte[ivData.length * ivData[0].length];
        for (int i = 0; i < ivData.length; ++i) {
            System.arraycopy(ivData[i], 0, concatenatedIvData, ivData[i].length * i, ivData[i].length);
        }
        // uploadImages blocks on each save, which works here because this code runs on the worker
        // thread.
        uploadImages(0, encryptedImages, new UploadedImageCallback() {
            @Override
            public void done(final ParseException error) {
                if (error != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.done(error);
                        }
                    });
                } else {
                    createMessages(message, encryptedTaglines, symmetricKey, concatenatedIvData, callback);
                }
            }
        });
    }

    public interface UploadedImageCallback {
        void done(ParseException error);
    }

    /**
     * Uploads the encrypted images one after another by recursion, blocking on each
     * ParseFile.save. Index 0 resets mUploadedImages, and each URL is appended in image order. The
     * first failing save stops the chain and reports its error; reaching the end reports null.
     */
    private void uploadImages(int imageIndex, List<byte[]> encryptedImages, UploadedImageCallback callback) {
        assert(encryptedImages != null) : "No images supplied";
        if (imageIndex == 0) {
            mUploadedImages = new ArrayList<String>();
        }
        if (imageIndex >= encryptedImages.size()) {
            if (callback != null) {
                callback.done(null);
            }
        } else {
            ParseFile image = new ParseFile(encryptedImages.get(imageIndex));
            try {
                image.save();
            } catch (ParseException e) {
                Log.d("Error saving image object");
                callback.done(e);
                return;
            }
            mUploadedImages.add(image.getUrl());
            uploadImages(imageIndex + 1, encryptedImages, callback);
        }
    }

    /**
     * Builds the createMessage parameters: for each recipient, a list of the user id and the
     * symmetric key encrypted to that recipient's latest public key. Recipients with no key point,
     * or whose key cannot be loaded or used, are left out without an error.
     */
    @SuppressWarnings("unchecked")
    private void createMessages(TempMessage message, List<byte[]> encryptedTaglines, byte[] symmetricKeyData, byte[] concatenatedIvData, final SendMessageCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        ArrayList<Object> recipientsParam = new ArrayList<Object>();
        for (Contact recipient : message.getRecipients()) {
            ArrayList<Object> recipientParam = new ArrayList<Object>();
            recipientParam.add(recipient.id());
            byte[] publicKeyDataPoint = recipient.latestPublicKeyDataPoint();
            if (publicKeyDataPoint != null) {
                byte[] publicKey = CryptoMethods.loadPublicKeyFromPublicPoint(publicKeyDataPoint);
                if (publicKey != null) {
                    byte[] encSymKey = CryptoMethods.encryptDataAsymmetric(symmetricKeyData, publicKey);
                    if (encSymKey != null) {
                        recipientParam.add(encSymKey);
                        recipientsParam.add(recipientParam);
                    }
                }
            }
        }
        params.put("recipients", recipientsParam);
        params.put("initVector", concatenatedIvData);
        // Each image entry pairs URL i with encrypted tagline i; when the counts differ, the send
        // fails on the main thread instead of calling the server.
        if (mUploadedImages.size() == encryptedTaglines.size()) {
            ArrayList<Object> imagesParam = new ArrayList<Object>();
            for (int i = 0; i < mUploadedImages.size(); ++i) {
                ArrayList<Object> imageParam = new ArrayList<Object>();
                imageParam.add(mUploadedImages.get(i));
                imageParam.add(encryptedTaglines.get(i));
                imagesParam.add(imageParam);
            }
            params.put("images", imagesParam);

            // Timed messages add a duration, and calendar messages add a start and an end date;
            // other destinations send no messageType.
            if (message.getDestination() == TempMessage.Destination.Timed) {
                params.put("messageType", "timer");
                params.put("duration", message.getDuration());

            } else if (message.getDestination() == TempMessage.Destination.Calendar) {
                params.put("messageType", "calendar");
                params.put("startDate", message.getStartTime());
                params.put("endDate", message.getEndTime());
            }
            ParseCloud.callFunctionInBackground("createMessage", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    if (e != null) {
                        Log.d("Error creating messages: " + e.getLocalizedMessage());
                    }
                    callback.done(e);
                }
            });
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(new ParseException(new Exception("uploaded images and taglines differ in number")));
                }
            });
        }
    }

    /**
     * Shared by the refresh methods: done(null) after success, otherwise the Parse error, called
     * once for each queued request.
     */
    public interface ModelUpdateCallback {
        public void done(ParseException error);
    }
}
