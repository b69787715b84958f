// Stand-in for the Batmobi ad SDK, which can't be had here: a loaded banner is a plain view naming
// its placement, which reports shown when it is attached to a window.
package com.batmobi;

import android.view.View;
import android.widget.TextView;

public class BatBannerAd
{
    private final TextView view;

    BatBannerAd(final BatAdBuild build)
    {
        view = new TextView(build.context);
        view.setText("Batmobi ad " + build.placementId);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            public void onViewAttachedToWindow(View v)
            {
                build.listener.onAdShowed();
            }

            public void onViewDetachedFromWindow(View v)
            {
            }
        });
    }

    public View getView()
    {
        return view;
    }
}
