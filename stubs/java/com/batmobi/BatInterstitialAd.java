// Stand-in for the Batmobi ad SDK, which can't be had here: a loaded interstitial shows once, as a
// plain dialog naming its placement with a close button, and reports shown and closed.
package com.batmobi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BatInterstitialAd
{
    private final BatAdBuild build;
    private boolean loaded = true;

    BatInterstitialAd(BatAdBuild build)
    {
        this.build = build;
    }

    public boolean isAdLoaded()
    {
        return loaded;
    }

    public void show()
    {
        if (!loaded)
            return;
        loaded = false;

        final Dialog dialog = new Dialog(build.context);
        LinearLayout layout = new LinearLayout(build.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(build.context);
        text.setText("Batmobi ad " + build.placementId);
        layout.addView(text);
        Button close = new Button(build.context);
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
                build.listener.onAdClosed();
            }
        });
        dialog.show();
        build.listener.onAdShowed();
    }
}
