// Stand-in for the Parse SDK's PushService: there is no push service here, so it does nothing.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
    /**
     * The SDK records cls as the activity to open when a push notification is tapped.
     */
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }
}
