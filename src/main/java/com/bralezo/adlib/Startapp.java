package com.bralezo.adlib;

import android.content.Context;

public class Startapp implements INetwork
{
    private final String PREFIX = "startapp";

    public void init(Context context)
    {
        // The StartApp ads here load by their own context and ad tag: nothing to start first.
        Log.Debug("Startapp: no init needed");
    }

    public String getPrefix()
    {
        return PREFIX;
    }

    public BannerBase getBanner(String name, String configParameter, Context context)
    {
        return new StartappBanner(name, configParameter, context);
    }

    public InterstitialBase getInterstitial(String name, String configParameter, Context context)
    {
        return new StartappInterstitial(name, configParameter, context);
    }
}
