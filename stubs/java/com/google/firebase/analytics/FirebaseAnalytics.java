// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), a Google service that
// can't be had here. Only the members the app calls; each event and user property is written to
// the Android log under the tag "FirebaseAnalytics" instead of being sent to Google.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics
{
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics()
    {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params)
    {
        Log.i(TAG, "logEvent " + name + " " + Describe(params));
    }

    public void setUserProperty(String name, String value)
    {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    static String Describe(Bundle params)
    {
        if (params == null)
        {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : params.keySet())
        {
            if (sb.length() > 1) sb.append(", ");
            sb.append(key).append('=').append(params.get(key));
        }
        return sb.append('}').toString();
    }
}
