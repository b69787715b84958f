// Stand-in for the StartApp SDK, which can't be had here: only the members this app calls. StartApp
// picks its interstitials by app, not by placement, so a load is answered with an ad on the main
// looper; a ready ad shows once, as a plain dialog naming the tag it is shown with and a close
// button.
package com.startapp.android.publish.adsCommon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad
{
    public enum AdMode
    {
        AUTOMATIC
    }

    private final Context context;
    private boolean ready;

    public StartAppAd(Context context)
    {
        this.context = context;
    }

    public boolean loadAd(final AdMode mode, final AdEventListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                android.util.Log.i("StartApp", "interstitial loaded, mode " + mode);
                ready = true;
                listener.onReceiveAd(StartAppAd.this);
            }
        });
        return true;
    }

    public boolean isReady()
    {
        return ready;
    }

    public boolean showAd(String tag, final AdDisplayListener listener)
    {
        if (!ready)
        {
            listener.adNotDisplayed(this);
            return false;
        }
        ready = false;

        final Dialog dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText("StartApp ad " + tag);
        layout.addView(text);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface d)
            {
                listener.adHidden(StartAppAd.this);
            }
        });
        dialog.show();
        listener.adDisplayed(this);
        return true;
    }
}
