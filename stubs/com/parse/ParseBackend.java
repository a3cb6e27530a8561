// Stand-in for the Parse server with the app's cloud functions: one in-process backend (rows, users, lists, files).
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class ParseBackend {
    private static final String USER = "_User";
    private static final String MESSAGE = "Messages";
    private static final String IMAGE = "Images";

    /** One stored row; fetch and save hand out copies. */
    static final class Row {
        final String className;
        final String id;
        /**
         * Rows record only when they were made; the Parse server also keeps updatedAt, set on
         * every save.
         */
        final Date createdAt;
        final Map<String, Object> data = new HashMap<>();

        Row(String className, String id, Date createdAt) {
            this.className = className;
            this.id = id;
            this.createdAt = createdAt;
        }

        Row copy() {
            Row row = new Row(className, id, createdAt);
            for (Map.Entry<String, Object> e : data.entrySet()) {
                row.data.put(e.getKey(), copyValue(e.getValue()));
            }
            return row;
        }
    }

    /** Every row by object id, in creation order. */
    private static final Map<String, Row> sRows = new LinkedHashMap<>();
    private static final Map<String, String> sPasswords = new HashMap<>();
    private static final Map<String, Set<String>> sFriends = new HashMap<>();
    private static final Map<String, Set<String>> sBlocked = new HashMap<>();
    private static File sFileDir;

    private ParseBackend() {
    }

    // Mark: - Background calls

    interface Call<T> {
        T run() throws ParseException;
    }

    interface Done<T> {
        void done(T result, ParseException e);
    }

    private static final Executor sExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ParseBackend");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs call off the main thread and hands its result or error to done on the main looper. */
    static <T> void inBackground(Call<T> call, Done<? super T> done) {
        sExecutor.execute(() -> {
            T result = null;
            ParseException error = null;
            try {
                result = call.run();
            } catch (ParseException e) {
                error = e;
            } catch (RuntimeException e) {
                error = new ParseException(e);
            }
            if (done != null) {
                T r = result;
                ParseException e = error;
                new Handler(Looper.getMainLooper()).post(() -> done.done(r, e));
            }
        });
    }

    // Mark: - Rows

    private static Object copyValue(Object value) {
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        } else if (value instanceof ParseObject) {
            ParseObject pointer = (ParseObject) value;
            return ParseObject.createWithoutData(pointer.mClassName, pointer.getObjectId());
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copyValue(item));
            }
            return list;
        }
        return value;
    }

    private static Row insert(String className) {
        String id;
        do {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        } while (sRows.containsKey(id));
        Row row = new Row(className, id, new Date());
        sRows.put(id, row);
        return row;
    }

    private static Row row(String className, String id) throws ParseException {
        Row row = sRows.get(id);
        if (row == null || !row.className.equals(className)) {
            throw new ParseException("No " + className + " object " + id);
        }
        return row;
    }

    private static void putAll(Row row, Map<String, ?> fields) {
        for (Map.Entry<String, ?> e : fields.entrySet()) {
            row.data.put(e.getKey(), copyValue(e.getValue()));
        }
    }

    static synchronized Row fetch(String className, String id) throws ParseException {
        return row(className, id).copy();
    }

    static synchronized Row save(String className, String id, Map<String, Object> changes) throws ParseException {
        if (className.equals(USER) && id == null) {
            throw new ParseException("A user must sign up before it is saved");
        }
        // Writes whatever row the id names, with no check of who is saving; on the Parse server a
        // _User row is by default writable only by that user's own session.
        Row row = id == null ? insert(className) : row(className, id);
        putAll(row, changes);
        return row.copy();
    }

    static synchronized String saveFile(byte[] data) throws ParseException {
        try {
            if (sFileDir == null) {
                sFileDir = Files.createTempDirectory("parsefiles").toFile();
                sFileDir.deleteOnExit();
            }
            File file = new File(sFileDir, UUID.randomUUID().toString());
            Files.write(file.toPath(), data);
            file.deleteOnExit();
            // Returns a file: URI for a local temporary file, where the Parse server answers with
            // an http(s) URL from which it serves the file.
            return file.toURI().toString();
        } catch (IOException e) {
            throw new ParseException(e);
        }
    }

    // Mark: - Users

    private static Row userByName(String username) {
        for (Row row : sRows.values()) {
            if (row.className.equals(USER) && username.equals(row.data.get("username"))) {
                return row;
            }
        }
        return null;
    }

    static synchronized Row signUp(Map<String, Object> fields, String password) throws ParseException {
        Object username = fields.get("username");
        if (!(username instanceof String) || ((String) username).isEmpty()) {
            throw new ParseException("Username is required");
        } else if (password == null || password.isEmpty()) {
            throw new ParseException("Password is required");
        } else if (userByName((String) username) != null) {
            throw new ParseException("Account already exists for this username");
        }
        Row row = insert(USER);
        putAll(row, fields);
        sPasswords.put(row.id, password);
        return row.copy();
    }

    static synchronized Row logIn(String username, String password) throws ParseException {
        Row row = userByName(username);
        if (row == null || !sPasswords.get(row.id).equals(password)) {
            throw new ParseException("Invalid username/password");
        }
        return row.copy();
    }

    // Mark: - Cloud functions

    private static Set<String> set(Map<String, Set<String>> lists, String userId) {
        return lists.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    private static String userParam(Map<String, ?> params, String key) throws ParseException {
        return row(USER, (String) params.get(key)).id;
    }

    /** A Messages row addressed to userId. */
    private static Row myMessage(String userId, Map<String, ?> params) throws ParseException {
        Row row = row(MESSAGE, (String) params.get("messageId"));
        if (!userId.equals(row.data.get("recipientId"))) {
            throw new ParseException("No message " + row.id + " for this user");
        }
        return row;
    }

    private static boolean contains(Object text, String part) {
        return text instanceof String && ((String) text).toLowerCase().contains(part);
    }

    private static boolean among(Object hash, Object hashes) {
        return hash != null && hashes instanceof List && ((List<?>) hashes).contains(hash);
    }

    /** Runs the cloud function name as the user me (null when logged out). */
    static synchronized Object callFunction(String name, String me, Map<String, ?> params) throws ParseException {
        if (me == null || !sRows.containsKey(me)) {
            throw new ParseException("No user is logged in");
        }
        switch (name) {
            case "doIExist":
                return Boolean.TRUE;
            case "getMessages": {
                ArrayList<String> ids = new ArrayList<>();
                for (Row row : sRows.values()) {
                    if (row.className.equals(MESSAGE) && me.equals(row.data.get("recipientId"))
                            && !set(sBlocked, me).contains(row.data.get("senderId"))) {
                        ids.add(row.id);
                    }
                }
                return ids;
            }
            case "createMessage":
                return createMessage(me, params);
            case "setViewed":
                myMessage(me, params).data.put("everViewed", true);
                return null;
            case "updateDuration":
                myMessage(me, params).data.put("duration", ((Number) params.get("duration")).intValue());
                return null;
            case "deleteMessage":
                sRows.remove(myMessage(me, params).id);
                return null;
            case "deleteAllMyMessages":
                sRows.values().removeIf(row -> row.className.equals(MESSAGE) && me.equals(row.data.get("recipientId")));
                return null;
            case "getFriends":
                return new ArrayList<>(set(sFriends, me));
            case "addFriend":
                set(sFriends, me).add(userParam(params, "friend"));
                return null;
            case "deleteFriend":
                set(sFriends, me).remove(params.get("friend"));
                return null;
            case "getBlocked":
                return new ArrayList<>(set(sBlocked, me));
            case "blockUser":
                set(sBlocked, me).add(userParam(params, "user"));
                return null;
            case "unblockUser":
                set(sBlocked, me).remove(params.get("user"));
                return null;
            case "userSearch": {
                String part = ((String) params.get("searchString")).toLowerCase();
                ArrayList<String> ids = new ArrayList<>();
                for (Row row : sRows.values()) {
                    if (row.className.equals(USER) && !row.id.equals(me)
                            && (contains(row.data.get("username"), part) || contains(row.data.get("fullName"), part))) {
                        ids.add(row.id);
                    }
                }
                return ids;
            }
            case "discoverFriends": {
                // The client hashes with fixed salts, so equal addresses give equal hashes. Only
                // users not yet friends or blocked are returned; the client adds them as friends.
                ArrayList<String> ids = new ArrayList<>();
                for (Row row : sRows.values()) {
                    if (row.className.equals(USER) && !row.id.equals(me)
                            && !set(sFriends, me).contains(row.id) && !set(sBlocked, me).contains(row.id)
                            && (among(row.data.get("emailHash"), params.get("emailHashes"))
                                    || among(row.data.get("phoneHash"), params.get("phoneHashes")))) {
                        ids.add(row.id);
                    }
                }
                return ids;
            }
            default:
                throw new ParseException("Unknown cloud function " + name);
        }
    }

    /**
     * One Images row per [url, encrypted tagline] in images, and one Messages row per
     * [recipient id, encrypted symmetric key] in recipients, pointing at image0, image1, ...
     */
    private static ArrayList<String> createMessage(String me, Map<String, ?> params) throws ParseException {
        List<?> recipients = (List<?>) params.get("recipients");
        for (Object recipient : recipients) {
            row(USER, (String) ((List<?>) recipient).get(0));
        }
        List<ParseObject> images = new ArrayList<>();
        for (Object image : (List<?>) params.get("images")) {
            Row row = insert(IMAGE);
            row.data.put("imageUrl", ((List<?>) image).get(0));
            row.data.put("tagline", copyValue(((List<?>) image).get(1)));
            images.add(ParseObject.createWithoutData(IMAGE, row.id));
        }
        ArrayList<String> ids = new ArrayList<>();
        for (Object recipient : recipients) {
            Row row = insert(MESSAGE);
            row.data.put("senderId", me);
            row.data.put("recipientId", ((List<?>) recipient).get(0));
            row.data.put("encSymKey", copyValue(((List<?>) recipient).get(1)));
            row.data.put("everViewed", false);
            for (String key : new String[] {"initVector", "messageType", "duration", "startDate", "endDate"}) {
                if (params.containsKey(key)) {
                    row.data.put(key, copyValue(params.get(key)));
                }
            }
            for (int i = 0; i < images.size(); ++i) {
                row.data.put("image" + i, images.get(i));
            }
            ids.add(row.id);
        }
        return ids;
    }
}
