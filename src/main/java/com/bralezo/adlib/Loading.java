/*
 * Splash activity that waits until ConfigFetched is called or a timeout passes, then moves to the
 * activity named by the nextActivity manifest meta-data. onCreate resets the shared state,
 * initialises Ads and starts a timer task that runs every 500 ms and posts its check to the main
 * thread; after FETCH_MILLISECONDS it calls ConfigFetched itself. ConfigFetched acts once per
 * reset: it initialises the ad networks and either shows a splash ad that launches the next
 * activity when done, or, after MAX_CLICKS taps, sets user quality 0 and launches directly.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bralezo.userlib.UserInfo;

import java.util.Timer;
import java.util.TimerTask;

public class Loading extends Activity
{
    static final int FETCH_MILLISECONDS = 7000;
    private static String nextActivity;
    /**
     * Last created instance; LaunchNextActivity starts the next activity from it.
     */
    private static Activity mActivity;
    /**
     * Taps on the loading screen since the last onCreate; at MAX_CLICKS or more the splash ad is
     * skipped.
     */
    private static int numClicks = 0;
    private static int MAX_CLICKS = 6;
    private static boolean bConfigFetched = false;
    private static long configTimerStartTime = 0;
    private static Timer configTimer = new Timer("configtimer");
    private static TimerTask configCheckTask = null;

    @Override
    @RequiresPermission(allOf = {"android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET", "android.permission.WAKE_LOCK"})
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        mActivity = this;
        final View loadingLayout = findViewById(R.id.LoadingLayout);
        loadingLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Loading.this.BotClick();
            }
        });

        bConfigFetched = false;
        numClicks = 0;

        Ads.Init(this);
        GetNextActivity();
        StartAnimation();
        WaitForFirebase();
    }

    private void StartAnimation()
    {
        TextView text = (TextView) findViewById(R.id.Loading);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
        text.startAnimation(animation);
    }

    private void GetNextActivity()
    {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Failures are only logged; without a class name, LaunchNextActivity logs an error
            // instead of navigating.
            nextActivity = ai.metaData.getString("nextActivity");
            Log.Debug(nextActivity);
        }
        catch (Exception ex)
        {
            Log.Error("GetNextActivity Exception: " + ex.toString());
        }
    }

    private static void LaunchNextActivity()
    {
        try
        {
            Class<?> classToOpen = Class.forName(nextActivity);
            Intent i = new Intent(mActivity, classToOpen);
            // NEW_TASK together with CLEAR_TASK removes this screen from the back stack, so back
            // does not return to it.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mActivity.startActivity(i);
        }
        catch (Exception ex)
        {
            Log.Error("LaunchNextActivity Exception: " + ex.toString());
        }
    }

    private void WaitForFirebase()
    {
        configTimerStartTime = System.currentTimeMillis();
        // A re-created screen (rotation) replaces the task of the one before, which stops here.
        if (configCheckTask != null) configCheckTask.cancel();
        configCheckTask = new ConfigCheckTimer();
        configTimer.schedule(configCheckTask, 0, 500);


    }

    private void BotClick()
    {
        numClicks++;
        Ads.TrackEvent("LoadScreenClick");
    }

    @RequiresPermission(allOf = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"})
    static void ConfigFetched()
    {
        // Later calls do nothing until onCreate resets the flag, so the timeout and an earlier
        // call cannot both launch.
        if (!bConfigFetched)
        {
            Ads.InitNetworks();
            bConfigFetched = true;
            if (numClicks < MAX_CLICKS)
            {
                Ads.ShowSplash(new java.lang.Runnable()
                {
                    public void run()
                    {
                        LaunchNextActivity();
                    }
                });
            }
            else
            {
                UserInfo.SetUserQuality(0);
                LaunchNextActivity();
            }
        }
    }


    static class ConfigCheckTimer extends TimerTask
    {

        @Override
        public void run()
        {

            Handler asyncHandler = new Handler(Looper.getMainLooper());
            asyncHandler.post(new Runnable()
            {
                @RequiresPermission(allOf = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"})
                public void run()
                {
                    // With the 500 ms period, the first tick after 7000 ms have elapsed, at about
                    // 7500 ms, times out; the tick at exactly 7000 does not, since the check is
                    // strictly greater.
                    if ((System.currentTimeMillis() - configTimerStartTime) > FETCH_MILLISECONDS)
                    {
                        ConfigFetched();
                        Log.Info("Config Check Timer: Fetch timeout.");

                        Ads.TrackEvent("AdsFetchConfigTimeout");
                    }

                    // Stops polling once ConfigFetched has run, whether by timeout or by an
                    // earlier call.
                    if (bConfigFetched == true)
                        configCheckTask.cancel();
                }
            });
        }
    }

}
