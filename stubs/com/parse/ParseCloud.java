// Stand-in for the Parse SDK's ParseCloud: runs the app's cloud functions in ParseBackend as the current user.
package com.parse;

import java.util.Map;

public class ParseCloud {
    @SuppressWarnings("unchecked")
    public static <T> void callFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
        ParseUser user = ParseUser.getCurrentUser();
        String userId = user == null ? null : user.getObjectId();
        ParseBackend.inBackground(() -> (T) ParseBackend.callFunction(name, userId, params), callback::done);
    }
}
