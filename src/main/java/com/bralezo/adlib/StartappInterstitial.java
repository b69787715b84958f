/*
 * Wraps a StartApp interstitial in the ad library's InterstitialBase, loading through requestNew
 * and showing through showInterstitial. Two flags coordinate them: isLoading stops a second load
 * while one is in flight, and showInterstitialAfterLoad lets a show request made before the ad is
 * ready be served from the load callback. SDK callbacks are relayed to the base class's onBaseAd
 * methods with this wrapper as the ad, and banner calls report an error.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartappInterstitial extends InterstitialBase {

    StartAppAd mInterstitial = null;
    boolean showInterstitialAfterLoad;
    boolean isLoading;

    public StartappInterstitial(String name, String configParameter,  Context context)
    {
        super(name, Network.STARTAPP, configParameter, context);
        mInterstitial = new StartAppAd(context);
    }

    @Override
    protected void requestNew(boolean force) {

        // Reads as force || (mInterstitial != null && !isReady()), so a forced call always reaches
        // the placement check, while an unforced one loads only when no ad is ready yet.
        if( force || mInterstitial != null && ! mInterstitial.isReady() )
        {

            updatePlacement();

            // When updatePlacement leaves this particular placement value, no load starts and the
            // error callback fires at once.
            if( getPlacement().equals("000000") )
                onBaseAdError(this);
            else if( mInterstitial != null )
            {
                mInterstitial.loadAd(StartAppAd.AdMode.AUTOMATIC, new STARTAPPAdEventListener(this));
                isLoading = true;
            }
        }
    }

    @Override
    protected boolean hasExpired() {
        Log.Debug("HasExpired => FALSE");
        return false;
    }

    @Override
    public void cancelLoad() {
        // Only drops the pending show; a load already running continues and isLoading stays set
        // until its callback arrives.
        showInterstitialAfterLoad = false;
    }

    @Override
    public void showBanner(LinearLayout adcontainer, AdSize size) {
        onBaseAdError(this);
    }

    @Override
    public void showBanner(Activity activity, AdSize size, int bannerPosition)
    {
        onBaseAdError(this);
    }

    @Override
    public void hideBanner() {
        onBaseAdError(this);
    }

    @Override
    public void showInterstitial() {

        if( mInterstitial != null && mInterstitial.isReady() )
            mInterstitial.showAd(name, new STARTAPPAdDisplayListener(this));
        else {
            // Not ready: remember to show once loaded, and start a forced load unless one is
            // already running.
            showInterstitialAfterLoad = true;
            if( !isLoading )
                requestNew(true);
        }

    }

    private class STARTAPPAdDisplayListener implements AdDisplayListener {
        IAd ad;
        STARTAPPAdDisplayListener(IAd ad) {
            this.ad = ad;
        }

        public void adHidden(Ad ad) {
            onBaseAdClosed(this.ad);
        }

        public void adDisplayed(Ad ad) {
            onBaseAdDisplayed(this.ad);
        }

        public void adClicked(Ad ad) {

        }

        public void adNotDisplayed(Ad ad) {
        }

    };

    private class STARTAPPAdEventListener implements AdEventListener {
        IAd ad;
        STARTAPPAdEventListener(IAd ad) {
            this.ad = ad;
        }

        public void onReceiveAd(Ad paramAd) {
            // Cleared first so a later showInterstitial can start a fresh load.
            isLoading = false;
            if( showInterstitialAfterLoad ) {

                mInterstitial.showAd(name, new STARTAPPAdDisplayListener(ad));
                showInterstitialAfterLoad = false;
            }
        }

        public void onFailedToReceiveAd(Ad paramAd) {
            isLoading = false;
            showInterstitialAfterLoad = false;
            onBaseAdError(ad);
        }
    };
}
