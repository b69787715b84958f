// Stand-in for the StartApp SDK, which can't be had here: what a Banner reports to.
package com.startapp.android.publish.ads.banner;

import android.view.View;

public interface BannerListener
{
    void onReceiveAd(View view);

    void onFailedToReceiveAd(View view);

    void onClick(View view);
}
