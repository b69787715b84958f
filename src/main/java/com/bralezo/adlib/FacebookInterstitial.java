/*
 * Wraps a Facebook interstitial that is preloaded, cached for up to CACHE_MINUTES and shown on
 * demand, with one switch to a fallback placement. showInterstitial shows a loaded, fresh ad, or
 * else flags a show and calls requestNew. requestNew resolves the placement, recreates the ad only
 * when the placement id changed, and starts loadAd. The listener records the load time, shows a
 * queued ad and reloads after dismissal. On a blocked-placement error it reports the placement,
 * sets fallback and retries with the placement from the fallback config key. Banner calls always
 * fail through onBaseAdError.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Date;

public class FacebookInterstitial extends InterstitialBase
{
    InterstitialAd mInterstitialAd;
    boolean showInterstitialAfterLoad;
    boolean isLoading;
    /**
     * Once set it is never cleared in this class, so every later placement lookup uses the
     * fallback key.
     */
    boolean fallback;
    /**
     * Time of the last successful load; null until the first one, which hasExpired treats as
     * fresh.
     */
    Date lastLoadedDate;
    /**
     * Appended to the network prefix to form the config key of the fallback placement.
     */
    static final String fallbackSufix = "Fallback";
    static final int CACHE_MINUTES = 30;

    public FacebookInterstitial(String name, String configParameter, Context context)
    {
        super(name, Network.FACEBOOK, configParameter, context);
        CreateInterstitial();
    }

    public Date getLastLoadedDate()
    {
        return lastLoadedDate;
    }

    protected void requestNew(boolean force)
    {
        if (force || mInterstitialAd == null || !mInterstitialAd.isAdLoaded())
        {
            String newPlacementId = GetInterstitialPlacement();

            if (newPlacementId.equals("000000"))
            {
                onBaseAdError(this);
            }
            else
            {
                // An empty id when no ad exists, so any non-empty placement creates one.
                String currentPlacementId = "";

                if (mInterstitialAd != null)
                {
                    currentPlacementId = mInterstitialAd.getPlacementId();
                }

                // An empty placement keeps the current ad; if no ad exists, no load is started.
                if (!currentPlacementId.equals(newPlacementId) && !newPlacementId.isEmpty())
                {
                    CreateInterstitialWithPlacementId(newPlacementId);
                }

                if (mInterstitialAd != null)
                {
                    mInterstitialAd.loadAd();
                    isLoading = true;
                }
            }
        }
    }

    protected boolean hasExpired()
    {
        Date checkDate = new Date();


        Long timeDiffMins = 0L;
        if (lastLoadedDate != null)
        {
            Long timeDiff = checkDate.getTime() - lastLoadedDate.getTime();
            // Whole minutes by integer division: 29 min 59 s gives 29, still fresh; 30 min 0 s
            // gives 30, expired against a CACHE_MINUTES of 30.
            timeDiffMins = timeDiff / (60 * 1000);
        }

        if (timeDiffMins < CACHE_MINUTES)
        {
            Log.Debug("HasExpired => FALSE");
            return false;
        }
        else
        {
            Log.Debug("HasExpired => TRUE");
            return true;
        }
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
        if (hasExpired() || mInterstitialAd == null || !mInterstitialAd.isAdLoaded())
        {
            showInterstitialAfterLoad = true;
            if (!isLoading)
            {
                requestNew(true);
            }
        }
        else
        {
            mInterstitialAd.show();
        }

    }

    void CreateInterstitial()
    {
        String interstitialPlacementId = GetInterstitialPlacement();

        if (interstitialPlacementId.equals("000000"))
        {
            onBaseAdError(this);
        }
        else
        {
            CreateInterstitialWithPlacementId(interstitialPlacementId);
        }

    }

    void CreateInterstitialWithPlacementId(String interstitialPlacementId)
    {
        mInterstitialAd = new com.facebook.ads.InterstitialAd(context, interstitialPlacementId);
        mInterstitialAd.setAdListener(new FAInterstitialListener(this));
    }

    String GetInterstitialPlacement()
    {
        if (fallback)
        {
            // Reads the config value under the network prefix plus "Fallback" instead of the
            // regular placement.
            setPlacement(AdsConfig.getConfigValue(configParameter, getNetwork().prefix() + fallbackSufix));
        }
        else
        {
            updatePlacement();
        }

        return getPlacement();
    }

    private boolean IsBlockedPlacementError(com.facebook.ads.AdError adError)
    {
        String desc = adError.getErrorMessage();
        desc = desc.toLowerCase();

        // Matches error code 1203, or a message that mentions block or invalid in any letter case.
        return adError.getErrorCode() == 1203 || desc.contains("block") || desc.contains("invalid");
    }

    private class FAInterstitialListener implements InterstitialAdListener
    {
        IAd ad;

        FAInterstitialListener(IAd ourAd)
        {
            ad = ourAd;
        }

        public void onInterstitialDisplayed(Ad ad)
        {
            onBaseAdDisplayed(this.ad);
        }

        public void onInterstitialDismissed(Ad ad)
        {
            // Preloads the next ad as soon as the current one is dismissed.
            requestNew(false);
            onBaseAdClosed(this.ad);
        }

        public void onError(Ad ad, AdError adError)
        {
            // Saved first because the next lines clear the flag that the fallback branch still
            // consults.
            boolean showAfterLoad = showInterstitialAfterLoad;
            isLoading = false;
            showInterstitialAfterLoad = false;

            Log.Info("Facebook interstitial error: " + adError.getErrorMessage());

            if (IsBlockedPlacementError(adError))
            {
                if (!fallback)
                {
                    fallback = true;
                    AdsUtils.SendInvalidPlacement(context.getPackageName(), getName(), getPlacement());
                    Ads.TrackEvent("FB" + "invalidInterstitialAd");
                    // Dropping the ad makes the next request load the fallback placement. It is
                    // shown once loaded only if a show was waiting for the failed load.
                    mInterstitialAd = null;
                    if (showAfterLoad) showInterstitial(); else requestNew(true);
                }
                else
                {
                    // A second blocked error, on the fallback placement, is reported as a plain
                    // failure with no further retry.
                    onBaseAdError(this.ad);
                }
            }
            else
            {
                onBaseAdError(this.ad);
            }
        }

        public void onAdLoaded(Ad ad)
        {
            isLoading = false;
            // Stamps the load time from which hasExpired measures the cache age.
            lastLoadedDate = new Date();
            if (showInterstitialAfterLoad)
            {
                mInterstitialAd.show();
                showInterstitialAfterLoad = false;
            }

            onBaseAdLoaded(this.ad);
        }

        public void onAdClicked(Ad ad)
        {

        }

        public void onLoggingImpression(Ad ad)
        {

        }
    }
}
