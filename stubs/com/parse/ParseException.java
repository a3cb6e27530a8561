// Stand-in for the Parse SDK's ParseException, raised by the in-process backend in ParseBackend.
package com.parse;

public class ParseException extends Exception {
    /**
     * Carries no error code, unlike the SDK's exceptions built from an int code and a message.
     */
    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
