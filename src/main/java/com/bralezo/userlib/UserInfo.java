package com.bralezo.userlib;

/**
 * The user's quality as the launch screen judged it: 0 for a user who tapped through the splash
 * ad.
 */
public class UserInfo
{
    private static int userQuality = 100;

    public static void SetUserQuality(int quality)
    {
        userQuality = quality;
    }
}
