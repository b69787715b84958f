// Stand-in for the Batmobi ad SDK, which can't be had here: only the members this app calls. A load
// answers on the main looper from the app key and placement it is given; ads show as plain views.
package com.batmobi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BatmobiLib
{
    private static String appKey;

    public static void init(Context context, String key)
    {
        appKey = key;
        android.util.Log.i("BatmobiLib", "init " + context.getPackageName() + " key " + key);
    }

    /**
     * Answers the builder's listener on the main looper: an error without init or placement,
     * otherwise the ad of the builder's type.
     */
    public static void load(final BatAdBuild build)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                if (appKey == null || appKey.isEmpty())
                    fail(build, "BatmobiLib is not initialised");
                else if (build.placementId == null || build.placementId.isEmpty())
                    fail(build, "No placement id");
                else if (build.adType == BatAdType.Banner.BANNER_320X50.getType())
                    build.listener.onAdLoadFinish(new BatBannerAd(build));
                else if (build.adType == BatAdType.INTERSTITIAL_320X480.getType())
                    build.listener.onAdLoadFinish(new BatInterstitialAd(build));
                else
                    fail(build, "Unknown ad type " + build.adType);
            }
        });
    }

    private static void fail(BatAdBuild build, String message)
    {
        android.util.Log.i("BatmobiLib", "load " + build.placementId + " failed: " + message);
        build.listener.onAdError(new AdError(message));
    }
}
