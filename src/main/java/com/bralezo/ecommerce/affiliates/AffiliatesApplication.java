package com.bralezo.ecommerce.affiliates;

import android.app.Application;

/**
 * Every start passes here (the launcher's, a deep link's, an alarm's), so the analytics loggers
 * are ready before any event.
 */
public class AffiliatesApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Analytics.Init(this);
    }
}
