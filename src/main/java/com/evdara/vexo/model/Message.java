/*
 * Builds a message either from a Parse server row or from files in the current user's private
 * storage, keeps its images and taglines encrypted, and decrypts them in the background when
 * asked. fromServer counts the image rows, downloads each encrypted image and tagline, then starts
 * decryption. saveWithContext writes each encrypted image to its own file and everything else to a
 * JSON metadata file, and loadWithContext reads both back. attemptDecryption queues callers while
 * a single decryption runs on a shared worker thread, then reports on the main thread, where the
 * encrypted flag is cleared on success. Marking the message viewed or shortening its timer is also
 * sent to cloud functions.
 */
package com.evdara.vexo.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.evdara.vexo.model.crypto.CryptoHelper;
import com.evdara.vexo.model.crypto.CryptoMethods;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.evdara.vexo.model.ParseNetwork.*;

public class Message {
    private final static String MESSAGE_DIR = "message";
    /**
     * Formatted with the image index, so index 2 gives the file name "image2".
     */
    private final static String IMAGE_FILENAME = "image%d";
    /**
     * Name of the JSON metadata file, which sits in the same per-message directory as the image
     * files.
     */
    private final static String IMAGE_METADATA_FILENAME = "metadata";

    /**
     * saveWithContext stores the ordinal and loadWithContext indexes values() with it, so
     * reordering these constants changes how existing saved files are read.
     */
    public enum MessageType {
        Calendar,
        Timer
    }

    /**
     * Runs on the main thread once a background decryption ends, or at once inside
     * attemptDecryption when the outcome is already known (already decrypted, or no private key).
     */
    public interface DecryptCallback {
        void done(boolean success);
    }

    /**
     * Callbacks waiting for the decryption now running; attemptDecryption adds to it, and Finisher
     * copies and clears it on the main thread.
     */
    private List<DecryptCallback> mDecryptWaitings;
    /**
     * True from the moment a decryption task is submitted until Finisher runs; while set, further
     * calls only queue their callback instead of starting a second task.
     */
    private boolean mDecrypting;

    /**
     * Keys of the locally saved metadata JSON, separate from the server field names in
     * ParseNetwork.
     */
    private final static String JSON_OBJECT_ID = "objectId";
    private final static String JSON_CREATION_DATE = "creationDate";
    private final static String JSON_EVER_VIEWED = "everViewed";
    private final static String JSON_SENDER_NAME = "senderName";
    private final static String JSON_SENDER_ID = "senderID";
    private final static String JSON_IMAGE_COUNT = "imageCount";
    private final static String JSON_IMAGES = "images";
    private final static String JSON_IMAGE_TAGLINE = "imageTagline";
    private final static String JSON_INIT_VECTORS = "initVectors";
    private final static String JSON_MESSAGE_TYPE = "messageType";
    private final static String JSON_START_TIME = "startTime";
    private final static String JSON_END_TIME = "endTime";
    private final static String JSON_DURATION = "duration";

    /**
     * Charset used to turn decrypted tagline bytes into a String.
     */
    private final static String TAGLINE_ENCODING = "UTF-8";

    /**
     * Used to post decryption results to the main thread, so the flags and callbacks are changed
     * there.
     */
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread shared by every message, so decryptions run one at a time in the order
     * they were submitted.
     */
    private static final ExecutorService mRunService = Executors.newSingleThreadExecutor();

    private String mMessageId;
    /**
     * One entry per image, index-aligned with mEncryptedTaglines; in fromServer an empty array
     * fills the slot of a download that failed.
     */
    private ArrayList<byte[]> mEncryptedImages;
    private ArrayList<byte[]> mEncryptedTaglines;
    private byte[] mEncryptedSymmetricKey;
    /**
     * Either a single AES block used for every image and tagline, or two blocks per image (image
     * IV, then tagline IV); see the split in attemptDecryption.
     */
    private byte[] mInitVectors;
    private Date mCreationDate;
    private boolean mEverViewed;
    private String mSenderName;
    private String mSenderID;
    private int mImageCount;
    /**
     * Stays true until a decryption succeeds; while it is true, imageForIndex and taglineForIndex
     * return null.
     */
    private boolean mEncrypted;
    /**
     * Filled by the worker thread; null or partly filled until decryption finishes, and read only
     * once mEncrypted is false.
     */
    private ArrayList<Bitmap> mImages;
    private ArrayList<String> mTaglines;
    private MessageType mMessageType;
    private Date mStartTime;
    private Date mEndTime;
    private int mDuration;

    /**
     * Only fromServer and loadWithContext create messages; each starts encrypted with empty
     * encrypted-data lists.
     */
    private Message() {
        mDecryptWaitings = new ArrayList<>();
        mEncryptedImages = new ArrayList<>();
        mEncryptedTaglines = new ArrayList<>();
        mEncrypted = true;
    }

    // Mark: - Loading messages
    static Message fromServer(final Context context, final ParseObject message) {
        // fetchIfNeeded below is a synchronous Parse call, so this should not run on the main
        // thread; returns null for a calendar message that lacks a start or end date.
        Message m = new Message();

        m.mMessageId = message.getObjectId();
        m.mCreationDate = message.getCreatedAt();
        m.mEverViewed = message.getBoolean(MESSAGE_VIEWED);
        m.mSenderID = message.getString(MESSAGE_SENDER_ID);
        User user = User.wrapParseUser(User.userForId(m.mSenderID), true);
        m.mSenderName = user.fullName();
        m.mEncryptedSymmetricKey = message.getBytes(MESSAGE_ENCRYPTED_SYMMETRIC_KEY);

        // Image rows are expected under image0, image1, ... with no gaps: counting stops at the
        // first missing key, so rows under image0 and image2 count as one image.
        m.mImageCount = 0;
        for (int i = 0; i < MESSAGE_MAX_IMAGES; ++i) {
            ParseObject imageRow = message.getParseObject(imageKey(i));
            if (imageRow == null) {
                break;
            } else {
                ++m.mImageCount;
            }
        }

        m.mInitVectors = message.getBytes(MESSAGE_IV);
        // A type string that matches neither constant leaves mMessageType null, so neither branch
        // below runs.
        String messageType = message.getString(MESSAGE_TYPE);
        if (messageType.equals(CREATE_MESSAGE_MESSAGE_TYPE_TIMED)) {
            m.mMessageType = MessageType.Timer;
        } else if (messageType.equals(CREATE_MESSAGE_MESSAGE_TYPE_CALENDAR)) {
            m.mMessageType = MessageType.Calendar;
        }

        if (m.mMessageType == MessageType.Calendar) {
            m.mStartTime = message.getDate(MESSAGE_START_TIME);
            m.mEndTime = message.getDate(MESSAGE_END_TIME);

            if (m.mStartTime == null || m.mEndTime == null) {
                return null;
            }
        } else if (m.mMessageType == MessageType.Timer) {
            m.mDuration = message.getInt(MESSAGE_DURATION);
        }

        // A failed fetch or a malformed URL is only logged; the slot still gets an empty array so
        // both lists keep exactly mImageCount entries and stay index-aligned.
        for (int i = 0; i < m.mImageCount; ++i) {
            ParseObject imageRow = message.getParseObject(imageKey(i));
            byte[] encryptedImage = null;
            byte[] tagline = null;
            try {
                imageRow.fetchIfNeeded();
                String imageUrl = imageRow.getString(IMAGE_IMAGE_URL);
                URL url = new URL(imageUrl);
                encryptedImage = FileHelper.readBytesFromURL(url);
                tagline = imageRow.getBytes(IMAGE_TAGLINE);
            } catch (ParseException e) {
                Log.d("vexo", "Error: couldn't download image data");
            } catch (MalformedURLException e) {
                Log.d("vexo", "Error: bad image URL in database");
            }

            m.mEncryptedImages.add(encryptedImage == null ? new byte[0] : encryptedImage);
            m.mEncryptedTaglines.add(tagline == null ? new byte[0] : tagline);
        }

        // Starts decryption without a callback and returns the message still encrypted; a later
        // attemptDecryption call with a callback joins the running task through mDecryptWaitings.
        m.attemptDecryption(context, null);

        return m;
    }

    // Mark: - Message saving
    private static File fileForMessageDirectoryWithId(Context context, String messageId) {
        // Layout is <user dir>/message/<messageId>/, holding image0 to imageN-1 plus the metadata
        // file.
        File privateDir = FileHelper.directoryForCurrentUser(context);
        File messagesDir = new File(privateDir, MESSAGE_DIR);
        File messageDir = new File(messagesDir, messageId);
        return messageDir;
    }

    private static File fileForFilenameWithId(Context context, String messageId, String filename) {
        File file = new File(fileForMessageDirectoryWithId(context, messageId), filename);
        return file;
    }

    private File fileForMessageDirectory(Context context) {
        return fileForMessageDirectoryWithId(context, mMessageId);
    }

    private File fileForFilename(Context context, String filename) {
        return fileForFilenameWithId(context, mMessageId, filename);
    }

    /**
     * Returns the message id on success and null otherwise. The encrypted symmetric key is not
     * saved, so a reloaded message fetches it again in symmetricKey.
     */
    String saveWithContext(Context context) {
        String toRet = null;

        JSONObject topLevel = new JSONObject();
        try {
            topLevel.put(JSON_OBJECT_ID, mMessageId);
            // Dates are stored as decimal millisecond strings; a value of 1500 is written as
            // "1500" and read back with Long.decode.
            topLevel.put(JSON_CREATION_DATE, String.format(Locale.US, "%d", mCreationDate.getTime()));
            topLevel.put(JSON_EVER_VIEWED, mEverViewed);
            topLevel.put(JSON_SENDER_NAME, mSenderName);
            topLevel.put(JSON_SENDER_ID, mSenderID);
            topLevel.put(JSON_IMAGE_COUNT, mImageCount);
            String iv64 = Base64.encodeToString(mInitVectors, Base64.DEFAULT);
            topLevel.put(JSON_INIT_VECTORS, iv64);
            // Stores the enum ordinal; loadWithContext maps it back through MessageType.values().
            topLevel.put(JSON_MESSAGE_TYPE, mMessageType.ordinal());

            if (mMessageType == MessageType.Calendar) {
                if (mStartTime == null || mEndTime == null) {
                    Log.d("vexo", "calendar message doesn't have start or end time!");
                    return null;
                }

                topLevel.put(JSON_START_TIME, String.format(Locale.US, "%d", mStartTime.getTime()));
                topLevel.put(JSON_END_TIME, String.format(Locale.US, "%d", mEndTime.getTime()));
            } else {
                topLevel.put(JSON_DURATION, mDuration);
            }

            JSONArray images = new JSONArray();
            for (int i = 0; i < mImageCount; ++i) {
                JSONObject image = new JSONObject();

                String imageFilename = String.format(Locale.US, IMAGE_FILENAME, i);
                // Images are written before the metadata file, so metadata is only written once
                // every image write has succeeded.
                boolean success = FileHelper.writeBytesToFile(fileForFilename(context, imageFilename),mEncryptedImages.get(i));
                if (!success) {
                    return null;
                }

                // Base64.DEFAULT is used here and in loadWithContext, so the tagline bytes
                // round-trip unchanged.
                String tagline64 = Base64.encodeToString(mEncryptedTaglines.get(i), Base64.DEFAULT);
                image.put(JSON_IMAGE_TAGLINE, tagline64);

                images.put(image);
            }

            topLevel.put(JSON_IMAGES, images);
            String msgJson = topLevel.toString();

            boolean success = FileHelper.writeStringToFile(fileForFilename(context, IMAGE_METADATA_FILENAME), msgJson);
            if (!success) {
                return null;
            }

            toRet = mMessageId;
        } catch (JSONException e) {
            assert false : "No exceptions should happen here";
        }

        // toRet is still null here only after a JSONException; in that case the whole message
        // directory is deleted.
        if (toRet == null) {
            String logMsg = String.format("Error saving message %s", mMessageId);
            Log.d("vexo", logMsg);
            FileHelper.deleteRecursive(fileForMessageDirectory(context));
        }

        return toRet;
    }

    /**
     * Returns null when the metadata file is missing or unreadable, when any image file can't be
     * read, or when a required key is missing.
     */
    static Message loadWithContext(Context context, String messageId) {
        File metadataFile = fileForFilenameWithId(context, messageId, IMAGE_METADATA_FILENAME);
        JSONObject jsonObject = FileHelper.readJSONObjectFromFile(metadataFile);
        if (jsonObject == null) {
            return null;
        }

        try {
            Message message = new Message();
            message.mMessageId = jsonObject.getString(JSON_OBJECT_ID);

            String creationDateTimestamp = jsonObject.getString(JSON_CREATION_DATE);
            // Parses the decimal millisecond string written by saveWithContext.
            long ts = Long.decode(creationDateTimestamp);
            message.mCreationDate = new Date(ts);

            message.mEverViewed = jsonObject.getBoolean(JSON_EVER_VIEWED);
            message.mSenderName = jsonObject.getString(JSON_SENDER_NAME);
            message.mSenderID = jsonObject.getString(JSON_SENDER_ID);
            message.mImageCount = jsonObject.getInt(JSON_IMAGE_COUNT);
            String iv64 = jsonObject.getString(JSON_INIT_VECTORS);
            message.mInitVectors = Base64.decode(iv64, Base64.DEFAULT);

            int messageTypeIndex = jsonObject.getInt(JSON_MESSAGE_TYPE);
            message.mMessageType = MessageType.values()[messageTypeIndex];

            if (message.mMessageType == MessageType.Calendar) {
                String startTimestamp = jsonObject.getString(JSON_START_TIME);
                long startTime = Long.decode(startTimestamp);
                message.mStartTime = new Date(startTime);

                String endTimestamp = jsonObject.getString(JSON_END_TIME);
                long endTime = Long.decode(endTimestamp);
                message.mEndTime = new Date(endTime);
            } else {
                message.mDuration = jsonObject.getInt(JSON_DURATION);
            }

            JSONArray images = jsonObject.getJSONArray(JSON_IMAGES);
            // The encrypted lists are built from the length of the images array, while mImageCount
            // comes from the separate count key.
            for (int i = 0; i < images.length(); ++i) {
                JSONObject image = images.getJSONObject(i);
                String imageFilename = String.format(Locale.US, IMAGE_FILENAME, i);
                // File paths use the messageId argument, while mMessageId was taken from the JSON.
                File imageFile = fileForFilenameWithId(context, messageId, imageFilename);
                byte[] encryptedImage = FileHelper.readBytesFromFile(imageFile);
                if (encryptedImage == null) {
                    return null;
                }

                String tagline64 = image.getString(JSON_IMAGE_TAGLINE);
                byte[] tagline = Base64.decode(tagline64, Base64.DEFAULT);

                message.mEncryptedImages.add(encryptedImage);
                message.mEncryptedTaglines.add(tagline);
            }

            return message;
        } catch (JSONException e) {
            Log.d("vexo", "Error loading Message");
            return null;
        }
    }

    // Make sure this matches code on the server
    private static String imageKey(int index) {
        // Locale.US keeps the digits ASCII, so index 1 gives "image1" regardless of the device
        // locale.
        return String.format(Locale.US, MESSAGE_IMAGE_FORMAT, index);
    }

    // Mark: - Message fields
    public Date creationDate() {
        return mCreationDate;
    }

    public boolean everViewed() {
        return mEverViewed;
    }

    public void setViewed(boolean viewed) {
        // Only a change from not viewed to viewed calls the server; setting true again, or setting
        // false, changes only the local flag.
        boolean wasnt = !mEverViewed && viewed;
        mEverViewed = viewed;
        if (wasnt) {
            triggerViewed();
        }
    }

    /**
     * Fire-and-forget cloud call; a failure is only logged and the local flag stays set.
     */
    private void triggerViewed() {
        HashMap<String, String> params = new HashMap<>();
        params.put(SET_VIEWED_MESSAGE_ID, mMessageId);
        ParseCloud.callFunctionInBackground(SET_VIEWED_FUNCTION, params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e != null) {
                    Log.d("vexo", "Error triggering 'viewed': " + e.getLocalizedMessage());
                }
            }
        });
    }

    public String senderName() {
        return mSenderName;
    }

    public String senderID() {
        return mSenderID;
    }

    public int imageCount() {
        return mImageCount;
    }

    public boolean encrypted() {
        return mEncrypted;
    }

    public Bitmap imageForIndex(int index) {
        // These asserts check anything only when assertions are enabled; otherwise a bad index
        // reaches the list lookup.
        assert index < imageCount() : "Index too high";
        assert index >= 0 : "Index too low";
        return mEncrypted ? null : mImages.get(index);
    }

    public String taglineForIndex(int index) {
        assert index < imageCount() : "Index too high";
        assert index >= 0 : "Index too low";
        return mEncrypted ? null : mTaglines.get(index);
    }

    public int duration() {
        return mDuration;
    }

    public void setDuration(int newDuration) {
        // The duration can only go down; with mDuration 10, setDuration(7) stores 7, sends it to
        // the server and marks the message viewed, while setDuration(12) does nothing.
        if (newDuration < mDuration) {
            mDuration = newDuration;
            saveDuration();
            setViewed(true);
        }
    }

    /**
     * Sends the current duration to the server in the background; errors are only logged.
     */
    private void saveDuration() {
        HashMap<String, Object> params = new HashMap<>();
        params.put(UPDATE_DURATION_MESSAGE_ID, mMessageId);
        params.put(UPDATE_DURATION_DURATION, mDuration);
        ParseCloud.callFunctionInBackground(UPDATE_DURATION_FUNCTION, params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e != null) {
                    Log.d("vexo", "Error setting message duration: " + e.getLocalizedMessage());
                }
            }
        });
    }

    public MessageType messageType() {
        return mMessageType;
    }

    public Date startTime() {
        return mStartTime;
    }

    public Date endTime() {
        return mEndTime;
    }

    public String id() {
        return mMessageId;
    }

    /**
     * Runs on the worker thread and fetches the key synchronously when it isn't held, as for
     * messages from loadWithContext; the fetched key is kept, and a failed fetch returns null,
     * which attemptDecryption treats as failure.
     */
    private byte[] symmetricKey() {
        if (mEncryptedSymmetricKey == null) {
            ParseObject message = ParseObject.createWithoutData(MESSAGE_CLASS, mMessageId);
            try {
                message.fetch();
                mEncryptedSymmetricKey = message.getBytes(MESSAGE_ENCRYPTED_SYMMETRIC_KEY);
            } catch (ParseException e) {
                Log.d("vexo", "Error getting symmetric key: " + e.getLocalizedMessage());
            }
        }
        return mEncryptedSymmetricKey;
    }

    /**
     * Finisher changes mDecrypting and mDecryptWaitings on the main thread, and this method reads
     * and writes them without a lock.
     */
    public void attemptDecryption(final Context context, DecryptCallback completion) {
        if (!mEncrypted) {
            if (completion != null) {
                completion.done(true);
            }
            return;
        }

        if (! CryptoHelper.privateKeyExists(context)) {
            if (completion != null) {
                completion.done(false);
            }
            return;
        }

        // The callback is queued before the mDecrypting check, so a caller that arrives during a
        // run still hears that run's result.
        if (completion != null) {
            mDecryptWaitings.add(completion);
        }

        if (mDecrypting) {
            return;
        }

        mDecrypting = true;
        // Moves the outcome to the main thread; the waiting list is copied and cleared before the
        // callbacks run, so a callback that calls attemptDecryption again adds to the empty list
        // rather than the one being iterated.
        class Finisher {
            public void done(final boolean success) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success clears the encrypted flag; failure leaves it set, so a later
                        // call starts a new attempt.
                        mEncrypted = !success;
                        mDecrypting = false;
                        List<DecryptCallback> callbacks = new ArrayList<>(mDecryptWaitings);
                        mDecryptWaitings.clear();
                        for (DecryptCallback dc : callbacks) {
                            dc.done(success);
                        }
                    }
                });
            }
        }
        final Finisher finish = new Finisher();
        mRunService.submit(new Runnable() {
            @Override
            public void run() {
                final byte[] encryptedSymmetricKey = symmetricKey();
                // A missing or empty key or sender ID fails before any decryption is tried.
                boolean haveKey = encryptedSymmetricKey != null && encryptedSymmetricKey.length > 0;
                boolean haveID = mSenderID != null && mSenderID.length() > 0;
                if (! haveKey || ! haveID) {
                    finish.done(false);
                    return;
                }

                byte[] privateKey = CryptoHelper.privateKey(context);
                byte[] symmetricKey = CryptoMethods.decryptDataAsymmetric(encryptedSymmetricKey, privateKey);
                if (symmetricKey == null) {
                    finish.done(false);
                    return;
                }

                mImages = new ArrayList<>();
                mTaglines = new ArrayList<>();
                for (int i = 0; i < mImageCount; ++i) {
                    byte[] imageIV;
                    byte[] taglineIV;
                    int blockSize = CryptoMethods.AESBlockSize();
                    // With block size b, image i uses bytes 2ib to 2ib+b-1 and tagline i the next
                    // b bytes; for b = 16 and i = 1 that is bytes 32–47 and 48–63. A single block
                    // is shared by every image and tagline.
                    int numIVs = mInitVectors.length / blockSize;
                    if (numIVs > 1) {
                        int imageIVIndex = 2 * i * blockSize;
                        int taglineIVIndex = (2 * i + 1) * blockSize;
                        imageIV = new byte[blockSize];
                        taglineIV = new byte[blockSize];
                        System.arraycopy(mInitVectors, imageIVIndex, imageIV, 0, blockSize);
                        System.arraycopy(mInitVectors, taglineIVIndex, taglineIV, 0, blockSize);
                    } else {
                        imageIV = mInitVectors;
                        taglineIV = mInitVectors;
                    }

                    // The sender ID bytes are passed to every decryptDataSymmetric call along with
                    // the key and IV.
                    byte[] senderIDBytes = null;
                    try {
                        senderIDBytes = mSenderID.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        assert false : "UTF-8 should always be supported";
                    }

                    final byte[] imageData = CryptoMethods.decryptDataSymmetric(mEncryptedImages.get(i), senderIDBytes, symmetricKey, imageIV);
                    final byte[] taglineData = CryptoMethods.decryptDataSymmetric(mEncryptedTaglines.get(i), senderIDBytes, symmetricKey,
                            taglineIV);

                    // The first image that fails to decrypt or decode stops the loop, and the size
                    // check below then fails the whole message.
                    if (imageData == null || taglineData == null) {
                        break;
                    }

                    Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    if (image == null) {
                        break;
                    }

                    mImages.add(image);

                    String tagline = null;
                    try {
                        tagline = new String(taglineData, TAGLINE_ENCODING);
                    } catch (UnsupportedEncodingException e) {
                        assert false : "UTF-8 should always be supported";
                    }

                    mTaglines.add(tagline);
                }

                // All or nothing: either every image and tagline decoded, or both lists go back to
                // null and failure is reported.
                if (mImages.size() == mImageCount && mTaglines.size() == mImageCount) {
                    finish.done(true);
                } else {
                    mImages = null;
                    mTaglines = null;
                    finish.done(false);
                }
            }
        });
    }
}
