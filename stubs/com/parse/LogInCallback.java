// Stand-in for the Parse SDK's LogInCallback: receives the logged-in user or the error.
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
