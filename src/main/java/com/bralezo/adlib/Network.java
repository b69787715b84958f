/*
 * Lists the supported ad networks and dispatches to one INetwork object per constant, created
 * lazily by buildInstance. Each constant holds its own array sized to all the constants but fills
 * only its own ordinal slot. prefix, getBanner and getInterstitial index that slot without
 * building it, so init or fromString must have run for the constant first, or the call fails with
 * a NullPointerException.
 */
package com.bralezo.adlib;

import android.content.Context;

public enum Network
{
    ADMOB,
    FACEBOOK,
    STARTAPP,
    APPNEXT,
    OGURY,
    BATMOBI;

    private INetwork instances[] = null;

    private void buildInstance()
    {
        if (instances == null)
        {
            instances = new INetwork[Network.values().length];
        }

        // Building only when the slot is empty keeps one INetwork per constant across repeated
        // init and fromString calls.
        if (instances[this.ordinal()] == null)
        {
            switch (this)
            {
                case ADMOB:
                    instances[this.ordinal()] = new Admob();
                    break;
                case FACEBOOK:
                    instances[this.ordinal()] = new Facebook();
                    break;
                case STARTAPP:
                    instances[this.ordinal()] = new Startapp();
                    break;
                case APPNEXT:
                    instances[this.ordinal()] = new Appnext();
                    break;
                case OGURY:
                    instances[this.ordinal()] = new Ogury();
                    break;
                case BATMOBI:
                    instances[this.ordinal()] = new Batmobi();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the first constant whose prefix equals the given one, building instances along the
     * way; returns null when none matches, as for an unknown prefix.
     */
    public static Network fromString(String prefix)
    {
        Network result = null;

        int length = Network.values().length;

        for (int i = 0; i < length && result == null; ++i)
        {
            Network currentNetwork = Network.values()[i];
            currentNetwork.buildInstance();

            if (currentNetwork.prefix().equals(prefix))
            {
                result = currentNetwork;
            }
        }

        return result;
    }

    public void init(Context context)
    {
        buildInstance();
        instances[this.ordinal()].init(context);
    }

    public String prefix()
    {
        return instances[this.ordinal()].getPrefix();
    }

    public BannerBase getBanner(String name, String configParameter, Context context)
    {
        return instances[this.ordinal()].getBanner(name, configParameter, context);
    }

    public InterstitialBase getInterstitial(String name, String configParameter, Context context)
    {
        return instances[this.ordinal()].getInterstitial(name, configParameter, context);
    }
}
