// Stand-in for the Parse SDK's SaveCallback: receives null after a save, or the error.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
