// Stand-in for Facebook App Events (com.facebook.android:facebook-core), a Facebook service that
// can't be had here. Only the members the app calls; each event is written to the Android log
// under the tag "AppEventsLogger" instead of being sent to Facebook.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger
{
    private static final String TAG = "AppEventsLogger";
    private final String packageName;

    private AppEventsLogger(String packageName)
    {
        this.packageName = packageName;
    }

    public static AppEventsLogger newLogger(Context context)
    {
        return new AppEventsLogger(context.getPackageName());
    }

    public void logEvent(String eventName, Bundle parameters)
    {
        StringBuilder sb = new StringBuilder("{");
        if (parameters != null)
        {
            for (String key : parameters.keySet())
            {
                if (sb.length() > 1) sb.append(", ");
                sb.append(key).append('=').append(parameters.get(key));
            }
        }
        Log.i(TAG, packageName + " logEvent " + eventName + " " + sb.append('}'));
    }
}
