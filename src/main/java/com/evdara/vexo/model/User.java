/*
 * Wraps a Parse user and limits server refreshes to one per minute for each user id. Most getters
 * come in two forms: one blocks while it fetches, and one fetches in the background and then runs
 * a callback. startUpdating and endUpdating share a static map of per-id records. Through them,
 * each caller either fetches, reuses fresh data, or waits for a fetch already running. The email
 * and phone number are also published as salted bcrypt hashes. The phone number and country code
 * are kept in local shared preferences, keyed by user id.
 */
package com.evdara.vexo.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.evdara.vexo.model.crypto.CryptoMethods;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

/**
 * Keeps track of and does some caching of user data.
 */
public class User {
    /**
     * Receives a field value after the user data has been refreshed, or has been found fresh
     * enough.
     */
    public interface DataCallback<T> {
        void done(T data);
    }

    /**
     * Sync state for one user id. A null lastSyncTime means the user was never fetched. lock
     * guards updating and is the monitor that waiters block on.
     */
    private static class UpdateRecord {
        DateTime lastSyncTime;
        boolean updating;
        final Object lock;

        public UpdateRecord(DateTime lastSyncTime, boolean updating, Object lock) {
            this.lastSyncTime = lastSyncTime;
            this.updating = updating;
            this.lock = lock;
        }
    }

    /**
     * Use means the cached data is fresh. Update means this caller owns the fetch. Wait means
     * another caller's fetch is still running.
     */
    private enum UpdateAction {
        Use,
        Update,
        Wait
    }

    private class UpdateReturn {
        final UpdateAction action;
        /**
         * Set only for Wait; running it blocks until the fetch in progress ends.
         */
        final Runnable waiter;

        public UpdateReturn(UpdateAction action, Runnable waiter) {
            this.action = action;
            this.waiter = waiter;
        }
    }

    /**
     * Minimum gap in milliseconds between fetches of the same user, which is one minute.
     */
    private static final int UPDATE_SPACING = 60 * 1000;
    private static final String USER_PREFS = "userprefs";
    /**
     * Created from the first Context passed in and reused for every later call.
     */
    private static SharedPreferences mPrefs = null;
    /**
     * Keyed by object id. Nothing here removes records, so sync times last for the life of the
     * process.
     */
    private static final Map<String, UpdateRecord> mUpdateRecords = new HashMap<>();
    /**
     * Callback-form waits block on this single thread. When the wait ends, the callback is posted
     * to the main looper.
     */
    private static final ExecutorService mRunService = Executors.newSingleThreadExecutor();
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Keeps track of already constructed user objects for the user ids that are already known.
     */
    private static final Map<String, ParseUser> mUsers = new HashMap<>();

    private ParseUser mParseUser;

    private User() {}

    /**
     * Wraps a new, unsaved ParseUser without fetching anything.
     */
    static User newUser() {
        User user = new User();
        user.mParseUser = new ParseUser();
        return user;
    }

    /**
     * Returns null when no one is logged in. Otherwise it wraps the current user and starts a
     * background refresh.
     */
    static User wrapCurrentParseUser() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        return parseUser == null ? null : wrapParseUser(parseUser, false);
    }

    /**
     * Wraps the given parse user and refreshes its data if needed.
     * @param parseUser The user to wrap
     * @param sync Whether to refresh the data synchronously or in the background
     * @return The user object
     */
    static User wrapParseUser(ParseUser parseUser, boolean sync) {
        // With sync true, the calling thread may block on a fetch. Otherwise a refresh, if one is
        // due, runs in the background with no callback.
        User user = new User();
        user.mParseUser = parseUser;

        if (sync)
            user.updateIfNeeded();
        else
            user.updateIfNeeded(null);

        return user;
    }

    /**
     * Returns the logged-in ParseUser for its own id. For any other id it returns a pointer object
     * that holds only the id, created once and reused on later lookups. A current user must exist,
     * because getCurrentUser() is dereferenced without a check.
     */
    public static ParseUser userForId(String userId) {
        synchronized (mUsers) {
            ParseUser user;
            if (userId.equals(ParseUser.getCurrentUser().getObjectId())) {
                user = ParseUser.getCurrentUser();
            } else {
                user = mUsers.get(userId);
                if (user == null) {
                    user = ParseObject.createWithoutData(ParseUser.class, userId);
                    mUsers.put(userId, user);
                }
            }

            return user;
        }
    }

    public String username() {
        return mParseUser.getUsername();
    }

    public String id() {
        return mParseUser.getObjectId();
    }

    /**
     * Runs the callback after a refresh if one is due; updateIfNeeded(Runnable) decides which
     * thread runs it.
     */
    public void email(final DataCallback<String> callback) {
        updateIfNeeded(new Runnable() {
            @Override
            public void run() {
                callback.done(mParseUser.getEmail());
            }
        });
    }

    /**
     * May block on a server fetch, or on another thread's fetch, before reading.
     */
    String email() {
        updateIfNeeded();
        return mParseUser.getEmail();
    }

    public void setEmail(String email) {
        setEmail(email, true);
    }

    /**
     * Sets the plain email at once, then stores a salted bcrypt hash under emailHash when the hash
     * finishes. With save true, both steps save in the background, so the user can be saved twice.
     * With save false, the hash is put later and not saved.
     */
    void setEmail(final String email, final boolean save) {
        mParseUser.setEmail(email);
        if (save) mParseUser.saveInBackground();

        CryptoMethods.bcryptHash(email, SharedModel.EMAIL_SALT,
                new CryptoMethods.BcryptCallback() {
            @Override
            public void done(String hash) {
                mParseUser.put("emailHash", hash);
                if (save) mParseUser.saveInBackground();
            }
        });
    }

    public void fullName(final DataCallback<String> callback) {
        updateIfNeeded(new Runnable() {
            @Override
            public void run() {
                callback.done(mParseUser.getString("fullName"));
            }
        });
    }

    String fullName() {
        updateIfNeeded();
        return mParseUser.getString("fullName");
    }

    public void setFullName(String name) {
        mParseUser.put("fullName", name);
        mParseUser.saveInBackground();
    }

    public void publicKeyDataPoint(final DataCallback<byte[]> callback) {
        updateIfNeeded(new Runnable() {
            @Override
            public void run() {
                callback.done(mParseUser.getBytes("publicKeyDataPoint"));
            }
        });
    }

    /**
     * Blocking form: may fetch first, then returns the stored bytes, which can be null if the
     * field is unset.
     */
    public byte[] publicKeyDataPoint() {
        updateIfNeeded();
        return mParseUser.getBytes("publicKeyDataPoint");
    }

    public void setPublicKeyDataPoint(byte[] dataPoint) {
        mParseUser.put("publicKeyDataPoint", dataPoint);
        mParseUser.saveInBackground();
    }

    /**
     * Reports the save's completion or failure to the callback.
     */
    public void setPublicKeyDataPoint(byte[] dataPoint, SaveCallback callback) {
        mParseUser.put("publicKeyDataPoint", dataPoint);
        mParseUser.saveInBackground(callback);
    }

    ParseUser parseUser() {
        return mParseUser;
    }

    /**
     * Decides under the map lock and then the record lock. For example, a record synced 30,000 ms
     * ago gives Use. One synced 61,000 ms ago, or never synced, is marked updating, stamped with
     * the current time, and gives Update. While updating is set, other callers get Wait.
     */
    private UpdateReturn startUpdating() {
        synchronized (mUpdateRecords) {
            final String id = parseUser().getObjectId();
            UpdateRecord ur = mUpdateRecords.get(id);
            if (ur == null) {
                ur = new UpdateRecord(null, false, new Object());
                mUpdateRecords.put(id, ur);
            }

            final UpdateRecord recordCap = ur;
            synchronized (ur.lock) {
                if (ur.updating) {
                    // We need to wait for the other thread to finish.
                    return new UpdateReturn(UpdateAction.Wait, new Runnable() {
                        @Override
                        public void run() {
                            synchronized (recordCap.lock) {
                                while (recordCap.updating) {
                                    try {
                                        // Sleeps until endUpdating clears updating and calls
                                        // notifyAll. The loop rechecks after every wakeup, and an
                                        // interrupt just resumes waiting.
                                        recordCap.lock.wait();
                                    } catch (InterruptedException e) {
                                        continue;
                                    }
                                }
                            }
                        }
                    });
                } else {
                    DateTime lastSyncTime = ur.lastSyncTime;
                    DateTime currentTime = DateTime.now();
                    // A record that was never synced counts as one millisecond past the spacing,
                    // so the first call always fetches.
                    long millisSinceLastSync = lastSyncTime == null ? UPDATE_SPACING + 1 :
                            currentTime.getMillis() - lastSyncTime.getMillis();
                    if (millisSinceLastSync > UPDATE_SPACING) {
                        // We have waited long enough. We should update this time.
                        ur.updating = true;
                        // The sync time is stamped when the fetch starts and stays even if the
                        // fetch fails, so a failed fetch still blocks retries for a minute.
                        ur.lastSyncTime = currentTime;
                        return new UpdateReturn(UpdateAction.Update, null);
                    } else {
                        // The last time we updated was sufficiently recent.
                        return new UpdateReturn(UpdateAction.Use, null);
                    }
                }
            }
        }
    }

    /**
     * Must follow every Update result. If it does not, updating stays true and later callers wait
     * forever.
     */
    private void endUpdating() {
        synchronized (mUpdateRecords) {
            final String id = parseUser().getObjectId();
            UpdateRecord ur = mUpdateRecords.get(id);
            synchronized (ur.lock) {
                ur.updating = false;
                ur.lock.notifyAll();
            }
        }
    }

    /**
     * Blocking form: fetches on the calling thread, or waits on the calling thread for another
     * thread's fetch.
     */
    private void updateIfNeeded() {
        UpdateReturn updating = startUpdating();
        if (updating.action == UpdateAction.Update) {
            // The data may have changed on the server. Therefore we should perform a get.
            try {
                mParseUser.fetch();
            } catch (ParseException e) {
                // There was an error fetching the data.
            }
            // Reached after both a successful and a failed fetch, so waiting threads are released
            // either way.
            endUpdating();
        } else if (updating.action == UpdateAction.Wait) {
            updating.waiter.run();
        }
    }

    /**
     * Callback form. On Update, r runs from the Parse fetch callback after endUpdating, even after
     * an error. On Wait, the wait happens on mRunService and r is then posted to the main looper.
     * On Use, r runs at once on the calling thread.
     */
    private void updateIfNeeded(final Runnable r) {
        final UpdateReturn updating = startUpdating();
        if (updating.action == UpdateAction.Update) {
            mParseUser.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e != null) {
                        Log.d("vexo", "error fetching user data");
                    }

                    endUpdating();

                    if (r != null) {
                        r.run();
                    }
                }
            });
        } else if (updating.action == UpdateAction.Wait) {
            mRunService.submit(new Runnable() {
                @Override
                public void run() {
                    updating.waiter.run();

                    if (r != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                r.run();
                            }
                        });
                    }
                }
            });
        } else if (r != null) {
            r.run();
        }
    }

    /**
     * Keys by the logged-in user's id rather than this wrapper's id. Returns null when no one is
     * logged in or nothing was stored.
     */
    public String countryAbbreviation(Context c) {
        ParseUser curUser = ParseUser.getCurrentUser();
        if (curUser != null) {
            String id = curUser.getObjectId();

            SharedPreferences prefs = getCurrentPreferences(c);
            return prefs.getString(id + "countryAbbreviation", null);
        } else {
            return null;
        }
    }

    public void setCountryAbbreviation(Context c, String countryCode) {
        String id = mParseUser.getObjectId();

        SharedPreferences prefs = getCurrentPreferences(c);
        // The key is the object id followed by countryAbbreviation. commit() writes synchronously.
        prefs.edit().putString(id + "countryAbbreviation", countryCode).commit();
    }

    public String phoneNumber(Context c) {
        String id = mParseUser.getObjectId();

        SharedPreferences prefs = getCurrentPreferences(c);
        return prefs.getString(id + "phoneNumber", null);
    }

    public void setPhoneNumber(Context c, String number) {
        String id = mParseUser.getObjectId();

        SharedPreferences prefs = getCurrentPreferences(c);
        prefs.edit().putString(id + "phoneNumber", number).commit();

        // Formatted as SharedModel.newPhoneNumbers formats contacts' numbers, so equal numbers give
        // equal phoneHash values.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Uses the stored country code as the default region. Numbers written without an
            // international prefix depend on that region to parse, so setCountryAbbreviation
            // should come first.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, countryAbbreviation(c));
            // The hash is computed over the E.164 form, so different spellings of one number give
            // the same hash.
            CryptoMethods.bcryptHash(phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164),
                    SharedModel.PHONE_SALT, new CryptoMethods.BcryptCallback() {
                @Override
                public void done(String hash) {
                    mParseUser.put(ParseNetwork.USER_PHONE_HASH, hash);
                    mParseUser.saveInBackground();
                }
            });
        } catch (NumberParseException e) {
            // a number that cannot be parsed publishes nothing
        }
    }

    /**
     * Caches the preferences from the first call, and later Contexts are ignored. The null check
     * and assignment are not synchronized.
     */
    private static SharedPreferences getCurrentPreferences(Context c) {
        if (mPrefs == null)
            mPrefs = c.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        return mPrefs;
    }
}
