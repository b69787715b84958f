// Stand-in for the Facebook Audience Network SDK, which can't be had here: only the members this
// app calls. loadAd answers on the main looper from the placement id: an empty one has no fill, one
// whose text says it is blocked or invalid gets that error (code 1203), any other loads. A loaded
// ad shows once, as a plain dialog naming its placement with a close button.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InterstitialAd implements Ad
{
    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId)
    {
        this.context = context;
        this.placementId = placementId;
    }

    public String getPlacementId()
    {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                String text = placementId.toLowerCase();
                if (placementId.isEmpty())
                    fail(1001, "No fill");
                else if (text.contains("blocked"))
                    fail(1203, "Placement " + placementId + " is blocked");
                else if (text.contains("invalid"))
                    fail(1203, "Invalid placement " + placementId);
                else
                {
                    loaded = true;
                    if (listener != null)
                        listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    private void fail(int code, String message)
    {
        android.util.Log.i("AudienceNetwork", "load " + placementId + " failed: " + message);
        if (listener != null)
            listener.onError(this, new AdError(code, message));
    }

    public boolean isAdLoaded()
    {
        return loaded;
    }

    public boolean show()
    {
        if (!loaded)
            return false;
        loaded = false;

        final Dialog dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText("Facebook ad " + placementId);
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
                if (listener != null)
                    listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        dialog.show();
        if (listener != null)
            listener.onInterstitialDisplayed(InterstitialAd.this);
        return true;
    }
}
