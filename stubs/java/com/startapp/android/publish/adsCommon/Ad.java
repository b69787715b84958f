// Stand-in for the StartApp SDK, which can't be had here: what the listener callbacks name (the
// app calls none of its members).
package com.startapp.android.publish.adsCommon;

public abstract class Ad
{
}
