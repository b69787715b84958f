/*
 * Plugs the Batmobi SDK into the ad layer. init starts the SDK with the app key from string
 * resources, and the getters hand out banner and interstitial wrappers built for a given name and
 * config parameter.
 */
package com.bralezo.adlib;

import android.content.Context;

import com.batmobi.BatmobiLib;

public class Batmobi implements INetwork
{
    private final String PREFIX = "batmobi";

    public Batmobi()
    {
    }

    public void init(Context context)
    {
        BatmobiLib.init(context, context.getString(R.string.batmobi_appkey));
    }

    public String getPrefix()
    {
        return PREFIX;
    }

    public BannerBase getBanner(String name, String configParameter, Context context)
    {
        return new BatmobiBanner(name, configParameter, context);
    }

    public InterstitialBase getInterstitial(String name, String configParameter, Context context)
    {
        return new BatmobiInterstitial(name, configParameter, context);
    }
}
