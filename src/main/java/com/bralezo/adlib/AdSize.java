package com.bralezo.adlib;

/**
 * The banner size a caller asks for; the banners keep it in mBannerSize.
 */
public enum AdSize
{
    /** 320x50, the size the banners here request. */
    BANNER
}
