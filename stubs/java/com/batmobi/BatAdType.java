// Stand-in for the Batmobi ad SDK, which can't be had here: the ad types a request names.
package com.batmobi;

public enum BatAdType
{
    INTERSTITIAL_320X480(2);

    private final int type;

    BatAdType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public enum Banner
    {
        BANNER_320X50(1);

        private final int type;

        Banner(int type)
        {
            this.type = type;
        }

        public int getType()
        {
            return type;
        }
    }
}
