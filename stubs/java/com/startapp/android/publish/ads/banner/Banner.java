// Stand-in for the StartApp SDK, which can't be had here: only the members this app calls. Like the
// SDK's, the banner loads on its first layout (a global layout of its view tree) and answers its
// listener on the main looper from its ad tag: no tag, no ad; otherwise it shows a plain text
// naming the tag.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Banner extends FrameLayout
{
    private final BannerListener listener;
    private String adTag = "";
    private boolean loadStarted;

    public Banner(Context context, BannerListener bannerListener)
    {
        super(context);
        listener = bannerListener;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                if (!loadStarted)
                {
                    loadStarted = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        public void run()
                        {
                            load();
                        }
                    });
                }
            }
        });
    }

    private void load()
    {
        if (adTag == null || adTag.isEmpty())
        {
            android.util.Log.i("StartApp", "banner without ad tag: no ad");
            listener.onFailedToReceiveAd(this);
            return;
        }
        TextView text = new TextView(getContext());
        text.setText("StartApp ad " + adTag);
        addView(text);
        listener.onReceiveAd(this);
    }

    public void setAdTag(String tag)
    {
        adTag = tag;
    }

    public void showBanner()
    {
        setVisibility(VISIBLE);
    }

    public void hideBanner()
    {
        setVisibility(GONE);
    }
}
