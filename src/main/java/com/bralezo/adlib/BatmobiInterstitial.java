/*
 * Wraps a Batmobi 320x480 interstitial that is loaded ahead of time and shown on demand. The
 * constructor builds a builder for the configured placement, and requestNew builds a fresh one and
 * starts a load. The listener stores the loaded ad, clears isLoading and shows the ad at once if
 * showInterstitial asked while none was ready. Closing an ad triggers a non-forced reload so that
 * the next one is preloaded. Banner calls always fail through onBaseAdError.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.batmobi.AdError;
import com.batmobi.BatAdBuild;
import com.batmobi.BatAdType;
import com.batmobi.BatInterstitialAd;
import com.batmobi.BatmobiLib;

public class BatmobiInterstitial extends InterstitialBase
{
    BatInterstitialAd mInterstitial;
    BatAdBuild.Builder mBuilder;

    /**
     * Set when a show was requested before an ad was ready; cleared by the show, by a load error
     * or by cancelLoad.
     */
    boolean showInterstitialAfterLoad;
    /**
     * Keeps showInterstitial from starting a second load while one is pending.
     */
    boolean isLoading;

    public BatmobiInterstitial(String name, String configParameter, Context context)
    {
        super(name, Network.BATMOBI, configParameter, context);
        CreateInterstitial();
    }

    protected void requestNew(boolean force)
    {
        // Without force, a reload happens only if a builder exists and no loaded ad is held, so a
        // ready ad is not replaced.
        if (force || (mBuilder != null && (mInterstitial == null || !mInterstitial.isAdLoaded())))
        {
            updatePlacement();

            if (getPlacement().equals("000000"))
            {
                onBaseAdError(this);
            }
            else
            {
                CreateInterstitialWithPlacementId(getPlacement());

                if (mBuilder != null)
                {
                    BatmobiLib.load(mBuilder.build());
                    isLoading = true;
                }
            }
        }
    }

    /**
     * Batmobi ads are never treated as stale, so a loaded ad is shown regardless of its age.
     */
    protected boolean hasExpired()
    {
        return false;
    }

    public void cancelLoad()
    {
        showInterstitialAfterLoad = false;
    }

    public void showBanner(LinearLayout bannerContainer, AdSize bannerSize)
    {
        onBaseAdError(this);
    }

    public void showBanner(Activity activity, AdSize bannerSize, int bannerPosition)
    {
        onBaseAdError(this);
    }

    public void hideBanner()
    {
        onBaseAdError(this);
    }

    public void showInterstitial()
    {
        // With no ready ad, the show is queued and a load starts, unless a load is already running
        // and will show the ad on completion.
        if (hasExpired() || mInterstitial == null || !mInterstitial.isAdLoaded())
        {
            showInterstitialAfterLoad = true;
            if (!isLoading)
            {
                requestNew(true);
            }
        }
        else
        {
            mInterstitial.show();
        }

    }

    void CreateInterstitial()
    {
        updatePlacement();

        if (getPlacement().equals("000000"))
        {
            onBaseAdError(this);
        }
        else
        {
            CreateInterstitialWithPlacementId(getPlacement());
        }

    }

    void CreateInterstitialWithPlacementId(String interstitialPlacementId)
    {
        mBuilder = new BatAdBuild.Builder(context, interstitialPlacementId, BatAdType.INTERSTITIAL_320X480.getType(), new BMInterstitialListener(this));
    }

    private class BMInterstitialListener implements com.batmobi.IAdListener
    {
        IAd ad;

        BMInterstitialListener(IAd ourAd)
        {
            ad = ourAd;
        }

        public void onAdLoadFinish(Object o)
        {
            isLoading = false;
            if (o instanceof BatInterstitialAd)
            {
                mInterstitial = (BatInterstitialAd) o;

                if (showInterstitialAfterLoad)
                {
                    mInterstitial.show();
                    showInterstitialAfterLoad = false;
                }
            }

            onBaseAdLoaded(ad);
        }

        public void onAdError(AdError adError)
        {
            isLoading = false;
            showInterstitialAfterLoad = false;
            onBaseAdError(ad);
        }

        public void onAdShowed()
        {
            onBaseAdDisplayed(ad);
        }

        public void onAdClosed()
        {
            onBaseAdClosed(ad);
            requestNew(false);
        }

        public void onAdClicked()
        {

        }
    }
}
