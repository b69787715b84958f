package com.bralezo.ecommerce.affiliates.backend;

import android.app.Activity;
import android.os.AsyncTask;

import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;

/**
 * Leads: the profile's name and mail posted to a lead or webinar sign-up URL from the config, off
 * the UI thread. An empty URL posts nothing.
 */
public class LeadUtil
{
    public static void PostLead(Activity activity, String url)
    {
        Post(activity, url, null);
    }

    /**
     * Once the sign-up is accepted, the profile's boolean property lessonId is set, so that the
     * webinar lesson posts only once.
     */
    public static void PostWebinar(Activity activity, String signUpUrl, final String lessonId)
    {
        Post(activity, signUpUrl, new Runnable()
        {
            public void run()
            {
                UserData.Instance().getProfile().setProperty(lessonId, true);
            }
        });
    }

    /**
     * accepted runs on the UI thread after a 2xx answer.
     */
    private static void Post(final Activity activity, final String url, final Runnable accepted)
    {
        if (url == null || url.isEmpty())
        {
            return;
        }

        UserProfile profile = UserData.Instance().getProfile();
        final String form = BackEndApi.Form(UserProfile.NAME, profile.getProperty(UserProfile.NAME),
                UserProfile.MAIL, profile.getProperty(UserProfile.MAIL));
        AsyncTask.execute(new Runnable()
        {
            public void run()
            {
                if (BackEndApi.Post(url, BackEndApi.FORM, form) && accepted != null)
                {
                    activity.runOnUiThread(accepted);
                }
            }
        });
    }
}
