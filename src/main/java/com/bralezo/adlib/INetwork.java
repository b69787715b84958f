package com.bralezo.adlib;

import android.content.Context;

/**
 * One ad network: what Network builds for each of its constants.
 */
public interface INetwork
{
    void init(Context context);

    String getPrefix();

    BannerBase getBanner(String name, String configParameter, Context context);

    InterstitialBase getInterstitial(String name, String configParameter, Context context);
}
