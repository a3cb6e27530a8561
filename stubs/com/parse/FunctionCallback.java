// Stand-in for the Parse SDK's FunctionCallback: receives a cloud function's result or error.
package com.parse;

public interface FunctionCallback<T> {
    void done(T object, ParseException e);
}
