// Stand-in for the Parse SDK's SignUpCallback: receives null after a sign-up, or the error.
package com.parse;

public interface SignUpCallback {
    void done(ParseException e);
}
