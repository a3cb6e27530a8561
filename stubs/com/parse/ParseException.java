// Stand-in for the Parse SDK's ParseException, raised by the in-process backend in ParseBackend.
package com.parse;

public class ParseException extends Exception {
    public static final int OTHER_CAUSE = -1;
    public static final int OBJECT_NOT_FOUND = 101;
    public static final int SCRIPT_ERROR = 141;
    public static final int USERNAME_MISSING = 200;
    public static final int PASSWORD_MISSING = 201;
    public static final int USERNAME_TAKEN = 202;
    public static final int SESSION_MISSING = 206;

    private final int mCode;

    public ParseException(int code, String message) {
        super(message);
        mCode = code;
    }

    public ParseException(Throwable cause) {
        super(cause.getMessage(), cause);
        mCode = OTHER_CAUSE;
    }

    public int getCode() {
        return mCode;
    }
}
