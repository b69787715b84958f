/*
 * Shows StartApp banners in a LinearLayout or in a popup window over an activity. Each showBanner
 * call hides the current banner, records the mode and size, creates a new Banner through
 * requestNew, and attaches it to the container or wraps it in the popup. The listener keeps the
 * Banner it was created with and ignores onReceiveAd unless that Banner is still mBanner.
 * Interstitial requests always fail through onBaseAdError.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;

public class StartappBanner extends BannerBase
{
    Banner mBanner = null;

    public StartappBanner(String name, String configParameter, Context context)
    {
        super(name, Network.STARTAPP, configParameter, context);
    }

    protected void requestNew(AdSize bannerSize)
    {
        updatePlacement();

        // A placement equal to "000000" reports an error and leaves mBanner null, so showBanner
        // attaches nothing.
        if (getPlacement().equals("000000"))
        {
            onBaseAdError(this);
        }
        else
        {
            STARTAPPBannerListener bannerListener = new STARTAPPBannerListener(this);
            mBanner = new Banner(context, bannerListener);
            // Set after construction since the Banner needs the listener first; onReceiveAd
            // compares it to mBanner.
            bannerListener.banner = mBanner;
            mBanner.setBackgroundColor(Color.TRANSPARENT);
            mBanner.setAdTag(name);
        }
    }

    public void cancelLoad()
    {

    }

    public void showBanner(LinearLayout bannerContainer, AdSize bannerSize)
    {
        // Cleared so that onReceiveAd treats this as container mode.
        mActivity = null;

        hideBanner();
        mBannerSize = bannerSize;
        requestNew(bannerSize);
        if (mBanner != null)
        {
            bannerContainer.addView(mBanner);
        }
    }

    public void showBanner(Activity activity, AdSize bannerSize, int bannerPosition)
    {
        // Unlike the container variant, setting mActivity selects popup mode for onReceiveAd.
        mActivity = activity;
        hideBanner();
        mBannerPosition = bannerPosition;
        mBannerSize = bannerSize;
        requestNew(bannerSize);
        if (mBanner != null)
        {
            CreatePopupWindow(mBanner);
            mBanner.getViewTreeObserver().dispatchOnGlobalLayout();
        }
    }

    public void hideBanner()
    {
        if (mBanner != null)
        {

            ViewParent parent = mBanner.getParent();
            if (parent != null && parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(mBanner);

            mBanner.hideBanner();
            mBanner = null;

            if (mPopUpWindow != null)
                mPopUpWindow.dismiss();
        }
    }

    public void showInterstitial()
    {
        onBaseAdError(this);
    }

    private class STARTAPPBannerListener implements BannerListener
    {
        IAd ad;
        Banner banner;

        STARTAPPBannerListener(IAd ourAd)
        {
            ad = ourAd;
        }

        public void onReceiveAd(android.view.View view)
        {
            Log.Debug("STARTAPP BANNER => onReceiveAd");
            // A banner hidden or replaced before its ad arrived stays hidden.
            if (banner != mBanner) return;
            // Displayed is reported on receipt, before the popup is shown.
            onBaseAdDisplayed(ad);
            if (mActivity != null)
            {
                // In popup mode the popup opens only if it is not already showing, anchored to the
                // activity's root view with gravity from mBannerPosition.
                if (!mPopUpWindow.isShowing())
                {
                    int gravity = AdsUtils.GetLayoutGravityForCustomPosition(mBannerPosition);
                    // Root view of the activity window anchors the popup
                    View rootView = mActivity.getWindow().getDecorView().getRootView();
                    // Showing the popup window at specified location
                    mPopUpWindow.showAtLocation(rootView, gravity, 0, 0);
                }
            }
            mBanner.showBanner();
        }

        public void onFailedToReceiveAd(android.view.View view)
        {
            Log.Info("STARTAPP BANNER => onFailedToReceiveAd");
            onBaseAdError(ad);
        }

        public void onClick(android.view.View view)
        {

        }
    }
}
