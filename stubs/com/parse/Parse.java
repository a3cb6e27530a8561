// Stand-in for the Parse SDK's Parse entry point: restores the session saved under the app's files.
package com.parse;

import android.content.Context;

import java.io.File;

public class Parse {
    /**
     * The application id and client key are ignored; the Parse SDK uses them to identify the app
     * to its server.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        ParseUser.restoreSession(new File(context.getFilesDir(), "parseSession"));
    }
}
