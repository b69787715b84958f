package com.bralezo.adlib;

import android.content.Context;

/**
 * An interstitial of one network: showInterstitial shows a loaded ad, or loads one and shows it
 * when it arrives.
 */
public abstract class InterstitialBase implements IAd
{
    protected String name;
    protected Context context;
    protected String configParameter;
    private Network network;
    private String placement = "";

    /** Told by onBaseAd* what became of the interstitial; set by whoever asked for it. */
    public IAd.Listener listener;

    public InterstitialBase(String name, Network network, String configParameter, Context context)
    {
        this.name = name;
        this.network = network;
        this.configParameter = configParameter;
        this.context = context;
    }

    /** Loads an ad; without force only when none is loaded. */
    protected abstract void requestNew(boolean force);

    /** Whether a loaded ad is too old to show. */
    protected abstract boolean hasExpired();

    /**
     * The placement is the value of the network's prefix in the config text; "000000" switches
     * the interstitial off.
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

    protected void onBaseAdLoaded(IAd ad)
    {
        Log.Debug(name + " interstitial loaded, placement " + placement);
        if (listener != null)
            listener.onAdLoaded(ad);
    }

    protected void onBaseAdError(IAd ad)
    {
        Log.Info(name + " interstitial error, placement " + placement);
        if (listener != null)
            listener.onAdError(ad);
    }

    protected void onBaseAdDisplayed(IAd ad)
    {
        Log.Debug(name + " interstitial displayed");
        if (listener != null)
            listener.onAdDisplayed(ad);
    }

    protected void onBaseAdClosed(IAd ad)
    {
        Log.Debug(name + " interstitial closed");
        if (listener != null)
            listener.onAdClosed(ad);
    }
}
