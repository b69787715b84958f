package com.bralezo.adlib;

import android.os.Bundle;
import android.view.Gravity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AdsUtils
{
    private static final int[] VERTICAL = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
    private static final int[] HORIZONTAL = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};

    /**
     * A banner position is a cell of a 3x3 grid over the screen, row * 3 + column: 0 top left,
     * 1 top centre, 2 top right, 3 to 5 the middle row, 6 bottom left, 7 bottom centre, 8 bottom
     * right.
     */
    public static int GetLayoutGravityForCustomPosition(int position)
    {
        return VERTICAL[position / 3] | HORIZONTAL[position % 3];
    }

    /**
     * Reports a placement the network refused: to the log and as an "InvalidPlacement" event.
     */
    public static void SendInvalidPlacement(String packageName, String name, String placement)
    {
        Log.Error("Invalid placement " + placement + " for ad " + name + " in " + packageName);

        Bundle params = new Bundle();
        params.putString("package", packageName);
        params.putString("ad", name);
        params.putString("placement", placement);
        FirebaseAnalytics.getInstance(Ads.context).logEvent("InvalidPlacement", params);
    }
}
