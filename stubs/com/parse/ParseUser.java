// Stand-in for the Parse SDK's ParseUser, backed by the in-process backend in ParseBackend.
package com.parse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The current user's id is kept in a session file under the app's files, as the SDK keeps its session. */
public class ParseUser extends ParseObject {
    private static ParseUser sCurrent;
    private static File sSessionFile;

    private String mPassword;

    public ParseUser() {
        super("_User");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public String getUsername() {
        return getString("username");
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public String getEmail() {
        return getString("email");
    }

    public void signUpInBackground(SignUpCallback callback) {
        ParseBackend.inBackground(() -> {
            send(fields -> ParseBackend.signUp(fields, mPassword));
            setCurrent(this);
            return null;
        }, (result, e) -> callback.done(e));
    }

    public static void logInInBackground(String username, String password, LogInCallback callback) {
        ParseBackend.inBackground(() -> {
            ParseUser user = new ParseUser();
            user.apply(ParseBackend.logIn(username, password));
            setCurrent(user);
            return user;
        }, callback::done);
    }

    public static synchronized ParseUser getCurrentUser() {
        return sCurrent;
    }

    public static void logOut() {
        setCurrent(null);
    }

    /** Parse.initialize: the session saved by an earlier run of the app, if any, becomes current. */
    static synchronized void restoreSession(File sessionFile) {
        sSessionFile = sessionFile;
        sCurrent = null;
        try {
            String id = new String(Files.readAllBytes(sessionFile.toPath()), StandardCharsets.UTF_8);
            sCurrent = createWithoutData(ParseUser.class, id);
            // The fields come from ParseBackend at start-up, where the SDK reads its cached user
            // from disk without a fetch.
            sCurrent.fetch();
        } catch (IOException | ParseException e) {
            // No saved session, or its user is gone; the app's doIExist check then logs out.
        }
    }

    private static synchronized void setCurrent(ParseUser user) {
        sCurrent = user;
        if (sSessionFile != null) {
            try {
                if (user == null) {
                    Files.deleteIfExists(sSessionFile.toPath());
                } else {
                    // Only the user id is written here, while the SDK persists the user together
                    // with its session token.
                    Files.write(sSessionFile.toPath(), user.getObjectId().getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // As in the SDK, a session that cannot be written stays in memory only.
            }
        }
    }
}
