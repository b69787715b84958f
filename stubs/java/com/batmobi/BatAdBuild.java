// Stand-in for the Batmobi ad SDK, which can't be had here: the request BatmobiLib.load takes.
package com.batmobi;

import android.content.Context;

public class BatAdBuild
{
    final Context context;
    final String placementId;
    final int adType;
    final IAdListener listener;

    private BatAdBuild(Builder builder)
    {
        context = builder.context;
        placementId = builder.placementId;
        adType = builder.adType;
        listener = builder.listener;
    }

    public static class Builder
    {
        private final Context context;
        private final String placementId;
        private final int adType;
        private final IAdListener listener;

        public Builder(Context context, String placementId, int adType, IAdListener listener)
        {
            this.context = context;
            this.placementId = placementId;
            this.adType = adType;
            this.listener = listener;
        }

        public BatAdBuild build()
        {
            return new BatAdBuild(this);
        }
    }
}
