// Stand-in for the Parse SDK's GetCallback: receives a fetched object or the error.
package com.parse;

public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
