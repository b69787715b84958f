// Stand-in for the Facebook Audience Network SDK, which can't be had here: what the listener
// callbacks name (the app calls none of its members).
package com.facebook.ads;

public interface Ad
{
}
