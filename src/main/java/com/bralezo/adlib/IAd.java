package com.bralezo.adlib;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * An ad of any network: what the ads hand to the onBaseAd* callbacks. A banner answers
 * showInterstitial, and an interstitial the banner calls, with an error.
 */
public interface IAd
{
    void showBanner(LinearLayout bannerContainer, AdSize bannerSize);

    void showBanner(Activity activity, AdSize bannerSize, int bannerPosition);

    void hideBanner();

    void showInterstitial();

    void cancelLoad();

    /**
     * Told what became of an ad, by whoever asked for it (the ad's listener field).
     */
    interface Listener
    {
        void onAdLoaded(IAd ad);

        void onAdError(IAd ad);

        void onAdDisplayed(IAd ad);

        void onAdClosed(IAd ad);
    }
}
