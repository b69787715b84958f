// Stand-in for the Batmobi ad SDK, which can't be had here: what a request reports to.
package com.batmobi;

public interface IAdListener
{
    void onAdLoadFinish(Object ad);

    void onAdError(AdError adError);

    void onAdShowed();

    void onAdClosed();

    void onAdClicked();
}
