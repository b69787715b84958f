package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A banner of one network. It shows either in a container or, over an activity, in a popup at
 * mBannerPosition (see AdsUtils.GetLayoutGravityForCustomPosition).
 */
public abstract class BannerBase implements IAd
{
    protected String name;
    protected Context context;
    protected String configParameter;
    protected Activity mActivity;
    protected PopupWindow mPopUpWindow;
    protected int mBannerPosition;
    protected AdSize mBannerSize;
    private Network network;
    private String placement = "";

    /** Told by onBaseAd* what became of the banner; set by whoever asked for it. */
    public IAd.Listener listener;

    public BannerBase(String name, Network network, String configParameter, Context context)
    {
        this.name = name;
        this.network = network;
        this.configParameter = configParameter;
        this.context = context;
    }

    /**
     * The placement is the value of the network's prefix in the config text; "000000" switches
     * the banner off.
     */
    protected void updatePlacement()
    {
        setPlacement(AdsConfig.getConfigValue(configParameter, network.prefix()));
    }

    public String getPlacement()
    {
        return placement;
    }

    public void setPlacement(String placement)
    {
        this.placement = placement;
    }

    public Network getNetwork()
    {
        return network;
    }

    public String getName()
    {
        return name;
    }

    /**
     * A new popup around the banner view; the caller shows it at the banner position.
     */
    protected void CreatePopupWindow(View view)
    {
        mPopUpWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected void onBaseAdLoaded(IAd ad)
    {
        Log.Debug(name + " banner loaded, placement " + placement);
        if (listener != null)
            listener.onAdLoaded(ad);
    }

    protected void onBaseAdError(IAd ad)
    {
        Log.Info(name + " banner error, placement " + placement);
        if (listener != null)
            listener.onAdError(ad);
    }

    protected void onBaseAdDisplayed(IAd ad)
    {
        Log.Debug(name + " banner displayed");
        if (listener != null)
            listener.onAdDisplayed(ad);
    }

    protected void onBaseAdClosed(IAd ad)
    {
        Log.Debug(name + " banner closed");
        if (listener != null)
            listener.onAdClosed(ad);
    }
}
