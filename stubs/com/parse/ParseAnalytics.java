// Stand-in for the Parse SDK's ParseAnalytics: there is no analytics service here, so it records nothing.
package com.parse;

import android.content.Intent;

public class ParseAnalytics {
    /**
     * The intent is ignored, though the Parse SDK reads push data from it.
     */
    public static void trackAppOpened(Intent intent) {
    }
}
