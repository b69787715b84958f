package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The ads of the launch screen. Their config is the remote config entry SPLASH_CONFIG, in the
 * format AdsConfig reads; its in-app default is in res/xml/remote_config_defaults.xml.
 */
public class Ads
{
    static final String SPLASH_CONFIG = "SplashAd";
    static final String SPLASH_NAME = "Splash";

    static Context context;

    /**
     * Keeps the context and starts the remote config fetch; Loading.ConfigFetched runs when it
     * completes.
     */
    public static void Init(Activity activity)
    {
        context = activity;

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>()
        {
            public void onComplete(Task<Boolean> task)
            {
                Log.Info("Remote config fetched: " + task.isSuccessful());
                Loading.ConfigFetched();
            }
        });
    }

    /**
     * Inits every network that has an entry in the splash config.
     */
    public static void InitNetworks()
    {
        String config = FirebaseRemoteConfig.getInstance().getString(SPLASH_CONFIG);
        for (String entry : config.split(";"))
        {
            Network network = Network.fromString(entry.split("=")[0].trim());
            if (network != null)
                network.init(context);
        }
    }

    /**
     * Shows the interstitial of the network the splash config names, and runs onFinished once
     * when it closes or fails, or at once when no network with interstitials is named.
     */
    public static void ShowSplash(final Runnable onFinished)
    {
        String config = FirebaseRemoteConfig.getInstance().getString(SPLASH_CONFIG);
        Network network = Network.fromString(AdsConfig.getConfigValue(config, "network"));
        InterstitialBase splash = null;
        if (network != null)
            splash = network.getInterstitial(SPLASH_NAME, config, context);

        if (splash == null)
        {
            Log.Info("No splash ad configured");
            onFinished.run();
            return;
        }

        splash.listener = new IAd.Listener()
        {
            boolean finished = false;

            void Finish()
            {
                if (!finished)
                {
                    finished = true;
                    onFinished.run();
                }
            }

            public void onAdLoaded(IAd ad)
            {
            }

            public void onAdError(IAd ad)
            {
                Finish();
            }

            public void onAdDisplayed(IAd ad)
            {
            }

            public void onAdClosed(IAd ad)
            {
                Finish();
            }
        };
        splash.showInterstitial();
    }

    /**
     * Sends an analytics event with no parameters.
     */
    public static void TrackEvent(String name)
    {
        FirebaseAnalytics.getInstance(context).logEvent(name, new Bundle());
    }
}
