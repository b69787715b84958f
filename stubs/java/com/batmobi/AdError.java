// Stand-in for the Batmobi ad SDK, which can't be had here: why a load failed.
package com.batmobi;

public class AdError
{
    private final String message;

    AdError(String message)
    {
        this.message = message;
    }

    public String toString()
    {
        return message;
    }
}
