// Stand-in for Facebook App Links (com.facebook.android:facebook-applinks), a Facebook service
// that can't be had here. Only the members the app calls: the link is read from the intent's
// "al_applink_data" Bundle extra, whose "target_url" is the link to open (the App Links protocol).
package com.facebook.applinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AppLinkData
{
    private final Uri targetUri;

    private AppLinkData(Uri targetUri)
    {
        this.targetUri = targetUri;
    }

    public static AppLinkData createFromAlApplinkData(Intent intent)
    {
        if (intent == null)
        {
            return null;
        }
        Bundle applinkData = intent.getBundleExtra("al_applink_data");
        if (applinkData == null)
        {
            return null;
        }
        String targetUrl = applinkData.getString("target_url");
        return new AppLinkData(targetUrl == null ? null : Uri.parse(targetUrl));
    }

    public Uri getTargetUri()
    {
        return targetUri;
    }
}
