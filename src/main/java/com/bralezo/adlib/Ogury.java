package com.bralezo.adlib;

import android.content.Context;

/**
 * A network Network knows by its prefix, without an SDK or ad classes in this library: it has
 * nothing to start and no banner or interstitial to give.
 */
public class Ogury implements INetwork
{
    private final String PREFIX = "ogury";

    public void init(Context context)
    {
        Log.Info("Ogury: no ads of this network in this library");
    }

    public String getPrefix()
    {
        return PREFIX;
    }

    public BannerBase getBanner(String name, String configParameter, Context context)
    {
        return null;
    }

    public InterstitialBase getInterstitial(String name, String configParameter, Context context)
    {
        return null;
    }
}
