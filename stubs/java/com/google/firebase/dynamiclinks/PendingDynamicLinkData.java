// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), a Google
// service that can't be had here: the data of a received link, made by FirebaseDynamicLinks from
// the intent. Only the member the app calls.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData
{
    private final Uri link;

    PendingDynamicLinkData(Uri link)
    {
        this.link = link;
    }

    public Uri getLink()
    {
        return link;
    }
}
