package com.bralezo.adlib;

/**
 * An ad's config text is a list of key=value entries split by ';', for example
 * "network=batmobi;batmobi=1001;facebook=2001;facebookFallback=2002": the network keys hold the
 * placements, "network" names the network that shows the splash.
 */
public class AdsConfig
{
    /**
     * The value of key in configParameter, or "" when it has none.
     */
    public static String getConfigValue(String configParameter, String key)
    {
        for (String entry : configParameter.split(";"))
        {
            int equals = entry.indexOf('=');
            if (equals > 0 && entry.substring(0, equals).trim().equals(key))
                return entry.substring(equals + 1).trim();
        }
        return "";
    }
}
