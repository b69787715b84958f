// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), a Google
// service that can't be had here. Only the members the app calls. Instead of resolving the link
// through Google, it is read from the intent's data: a dynamic link carries its deep link in the
// "link" query parameter. The answer is a real play-services Task, completed at once; as with the
// real service its result is null when the intent holds no dynamic link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks
{
    private static final String TAG = "FirebaseDynamicLinks";
    private static FirebaseDynamicLinks instance;

    public static synchronized FirebaseDynamicLinks getInstance()
    {
        if (instance == null)
        {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent)
    {
        Uri data = intent == null ? null : intent.getData();
        String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        if (link == null)
        {
            return Tasks.forResult(null);
        }
        Log.i(TAG, "getDynamicLink " + data + " -> " + link);
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link)));
    }
}
