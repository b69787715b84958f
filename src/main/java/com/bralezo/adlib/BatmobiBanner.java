/*
 * Shows Batmobi 320x50 banners either inside a given LinearLayout or in a popup window over an
 * activity. Each showBanner call first hides the current banner, records the mode and size, and
 * then requestNew starts a load whose listener keeps the builder it was made for. When the load
 * finishes, the listener places the view only if that builder is still mBuilder, so hideBanner, by
 * clearing mBuilder, stops delivery of any pending ad. Interstitial requests always fail through
 * onBaseAdError.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.batmobi.AdError;
import com.batmobi.BatAdBuild;
import com.batmobi.BatAdType;
import com.batmobi.BatBannerAd;
import com.batmobi.BatmobiLib;

public class BatmobiBanner extends BannerBase
{
    /**
     * Ad of the last delivered load; null while none is attached.
     */
    BatBannerAd mBannerAd;
    /**
     * Builder of the current request; the listener compares against it to spot stale loads.
     */
    BatAdBuild.Builder mBuilder;
    /**
     * Target container in container mode; null in popup mode, where mActivity is set instead.
     */
    LinearLayout layout;

    public BatmobiBanner(String name, String configParameter, Context context)
    {
        super(name, Network.BATMOBI, configParameter, context);
    }

    protected void requestNew(AdSize bannerSize)
    {
        updatePlacement();

        // A placement equal to "000000" reports an error without contacting the SDK.
        if (getPlacement().equals("000000"))
        {
            onBaseAdError(this);
        }
        else
        {
            BMBannerListener bannerListener = new BMBannerListener(this);
            mBuilder = new BatAdBuild.Builder(context, getPlacement(), BatAdType.Banner.BANNER_320X50.getType(), bannerListener);
            // Set after construction because the listener must exist before the builder that takes
            // it.
            bannerListener.builder = mBuilder;
            BatmobiLib.load(mBuilder.build());
        }

    }

    public void cancelLoad()
    {

    }

    public void showBanner(LinearLayout bannerContainer, AdSize bannerSize)
    {
        // Container mode: mActivity is cleared and layout is set, so onAdLoadFinish adds the view
        // to the container.
        mActivity = null;
        layout = bannerContainer;
        hideBanner();
        mBannerSize = bannerSize;
        requestNew(bannerSize);
    }

    public void showBanner(Activity activity, AdSize bannerSize, int bannerPosition)
    {
        mActivity = activity;
        layout = null;
        hideBanner();
        mBannerPosition = bannerPosition;
        mBannerSize = bannerSize;

        requestNew(bannerSize);
    }

    /**
     * Detaches the current view from any parent and drops it, with any pending request. An open
     * popup is dismissed.
     */
    public void hideBanner()
    {
        mBuilder = null;
        if (mBannerAd != null)
        {
            ViewParent parent = mBannerAd.getView().getParent();
            if (parent != null && parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(mBannerAd.getView());

            mBannerAd = null;

            if (mPopUpWindow != null)
            {
                mPopUpWindow.dismiss();
            }
        }
    }

    public void showInterstitial()
    {
        onBaseAdError(this);
    }

    private class BMBannerListener implements com.batmobi.IAdListener
    {
        IAd ad;
        BatAdBuild.Builder builder;

        BMBannerListener(IAd ourAd)
        {
            ad = ourAd;
        }

        public void onAdLoadFinish(Object o)
        {
            Log.Debug(" BATMOBI BANNER => onAdLoaded");
            // The ad of a request hidden or replaced before it arrived is not shown.
            if (builder != mBuilder) return;
            // Loaded is still reported to the base even when the object is not a BatBannerAd, in
            // which case nothing is shown.
            if (o instanceof BatBannerAd)
            {
                mBannerAd = (BatBannerAd) o;
                mBannerAd.getView().setVisibility(View.VISIBLE);

                if (mActivity != null)
                {
                    // The popup is shown only if it is not already visible, anchored to the
                    // activity's root view with gravity taken from mBannerPosition.
                    CreatePopupWindow(mBannerAd.getView());
                    if (mPopUpWindow != null && !mPopUpWindow.isShowing())
                    {
                        int gravity = AdsUtils.GetLayoutGravityForCustomPosition(mBannerPosition);
                        // Root view of the activity window anchors the popup
                        android.view.View view = mActivity.getWindow().getDecorView().getRootView();

                        // Showing the popup window at specified location
                        mPopUpWindow.showAtLocation(view, gravity, 0, 0);
                    }
                }
                else if (layout != null)
                {
                    layout.addView(mBannerAd.getView());
                }
            }

            onBaseAdLoaded(ad);
        }

        public void onAdError(AdError adError)
        {
            Log.Debug(" BATMOBI BANNER => onAdError");
            onBaseAdError(ad);
        }

        public void onAdShowed()
        {
            Log.Debug(" BATMOBI BANNER => onAdDisplayed");
            onBaseAdDisplayed(ad);
        }

        public void onAdClosed()
        {
            Log.Debug(" BATMOBI BANNER => onAdClosed");
            onBaseAdClosed(ad);
        }

        public void onAdClicked()
        {

        }
    }
}
