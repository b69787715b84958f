package com.bralezo.adlib;

import android.content.Context;

public class Facebook implements INetwork
{
    private final String PREFIX = "facebook";

    public void init(Context context)
    {
        // The Audience Network SDK takes no app key: each InterstitialAd starts it with its own
        // placement.
        Log.Debug("Facebook: no init needed");
    }

    public String getPrefix()
    {
        return PREFIX;
    }

    /**
     * No Facebook banner exists in this library.
     */
    public BannerBase getBanner(String name, String configParameter, Context context)
    {
        return null;
    }

    public InterstitialBase getInterstitial(String name, String configParameter, Context context)
    {
        return new FacebookInterstitial(name, configParameter, context);
    }
}
