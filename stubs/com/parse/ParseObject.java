// Stand-in for the Parse SDK's ParseObject: a client-side copy of one row of the in-process backend in ParseBackend.
package com.parse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** put() changes this copy until it is saved; fetch() refreshes it and keeps changes not yet saved. */
public class ParseObject {
    final String mClassName;
    private String mObjectId;
    private Date mCreatedAt;
    /** The backend's fields as last fetched or saved; null while only the id is known. */
    private Map<String, Object> mServerData = new HashMap<>();
    private final Map<String, Object> mUnsaved = new HashMap<>();

    /**
     * Package-private here, while the SDK's ParseObject(String) constructor is public.
     */
    ParseObject(String className) {
        mClassName = className;
    }

    public static ParseObject createWithoutData(String className, String objectId) {
        ParseObject object = new ParseObject(className);
        object.withoutData(objectId);
        return object;
    }

    public static <T extends ParseObject> T createWithoutData(Class<T> subclass, String objectId) {
        try {
            T object = subclass.getDeclaredConstructor().newInstance();
            object.withoutData(objectId);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + subclass.getName(), e);
        }
    }

    synchronized void withoutData(String objectId) {
        mObjectId = objectId;
        mServerData = null;
    }

    public synchronized String getObjectId() {
        return mObjectId;
    }

    public synchronized Date getCreatedAt() {
        return mCreatedAt;
    }

    public synchronized void put(String key, Object value) {
        mUnsaved.put(key, value);
    }

    private synchronized <V> V get(String key, Class<V> type) {
        // A key of an object whose fields were never fetched gives null, 0 or false here, where
        // the SDK throws IllegalStateException and asks for fetchIfNeeded().
        Object value = mUnsaved.containsKey(key) ? mUnsaved.get(key)
                : mServerData == null ? null : mServerData.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public String getString(String key) {
        return get(key, String.class);
    }

    public byte[] getBytes(String key) {
        return get(key, byte[].class);
    }

    public int getInt(String key) {
        Number value = get(key, Number.class);
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key, Boolean.class));
    }

    public Date getDate(String key) {
        return get(key, Date.class);
    }

    public ParseObject getParseObject(String key) {
        return get(key, ParseObject.class);
    }

    synchronized void apply(ParseBackend.Row row) {
        mObjectId = row.id;
        mCreatedAt = row.createdAt;
        mServerData = row.data;
    }

    public void fetch() throws ParseException {
        apply(ParseBackend.fetch(mClassName, getObjectId()));
    }

    public void fetchIfNeeded() throws ParseException {
        boolean needed;
        synchronized (this) {
            needed = mServerData == null;
        }
        if (needed) {
            fetch();
        }
    }

    public void fetchInBackground(GetCallback<ParseObject> callback) {
        ParseBackend.inBackground(() -> {
            fetch();
            return this;
        }, callback::done);
    }

    interface Sender {
        ParseBackend.Row send(Map<String, Object> changes) throws ParseException;
    }

    /** Sends the unsaved changes; a change put again while the send runs stays unsaved. */
    void send(Sender sender) throws ParseException {
        Map<String, Object> changes;
        synchronized (this) {
            changes = new HashMap<>(mUnsaved);
        }
        ParseBackend.Row row = sender.send(changes);
        synchronized (this) {
            apply(row);
            mUnsaved.entrySet().removeIf(e -> changes.containsKey(e.getKey())
                    && changes.get(e.getKey()) == e.getValue());
        }
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(SaveCallback callback) {
        ParseBackend.inBackground(() -> {
            send(changes -> ParseBackend.save(mClassName, getObjectId(), changes));
            return null;
        }, callback == null ? null : (result, e) -> callback.done(e));
    }

    public void saveEventually() {
        // There is no offline queue: the SDK keeps the save and retries it when the network
        // returns, while this only starts a background save.
        saveInBackground();
    }
}
