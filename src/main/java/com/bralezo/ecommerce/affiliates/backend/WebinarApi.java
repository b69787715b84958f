package com.bralezo.ecommerce.affiliates.backend;

import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The weekly webinar: its next date from the config's webinarSchedules and the registration of
 * the profile with the backend.
 */
public class WebinarApi
{
    /**
     * The nearest future date of the config's webinarSchedules, weekly entries such as
     * "Tue 20:00" (English day, 24 h time, in the device's time zone); null without any.
     */
    public static Calendar GetNextWebinarDate()
    {
        Object schedules = UserData.Instance().GetConfigOption(Constants.WEBINAR_SCHEDULES);
        if (!(schedules instanceof JSONArray))
        {
            return null;
        }

        JSONArray entries = (JSONArray) schedules;
        SimpleDateFormat format = new SimpleDateFormat("EEE HH:mm", Locale.ENGLISH);
        Calendar now = Calendar.getInstance();
        Calendar next = null;
        for (int i = 0; i < entries.length(); i++)
        {
            Calendar schedule = Calendar.getInstance();
            try
            {
                schedule.setTime(format.parse(entries.optString(i)));
            }
            catch (Exception e)
            {
                Log.Error("Invalid webinar schedule " + entries.optString(i));
                continue;
            }

            Calendar date = (Calendar) now.clone();
            date.set(Calendar.HOUR_OF_DAY, schedule.get(Calendar.HOUR_OF_DAY));
            date.set(Calendar.MINUTE, schedule.get(Calendar.MINUTE));
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            date.add(Calendar.DAY_OF_MONTH, (schedule.get(Calendar.DAY_OF_WEEK) - now.get(Calendar.DAY_OF_WEEK) + 7) % 7);
            if (!date.after(now))
            {
                date.add(Calendar.DAY_OF_MONTH, 7);
            }
            if (next == null || date.before(next))
            {
                next = date;
            }
        }
        return next;
    }

    /**
     * Registers the profile's name and mail for the config's webinarId. Called on the UI thread:
     * the request runs on its own thread and this waits for its answer.
     */
    public static boolean RegisterWebinar()
    {
        UserProfile profile = UserData.Instance().getProfile();
        final String url = BackEndApi.BackendUrl() + "/webinar/register";
        final String form = BackEndApi.Form("webinarId", UserData.Instance().GetConfigOptionString(Constants.WEBINAR_ID),
                UserProfile.NAME, profile.getProperty(UserProfile.NAME), UserProfile.MAIL, profile.getProperty(UserProfile.MAIL));

        FutureTask<Boolean> request = new FutureTask<Boolean>(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return BackEndApi.Post(url, BackEndApi.FORM, form);
            }
        });
        new Thread(request, "registerWebinar").start();
        try
        {
            return request.get();
        }
        catch (Exception e)
        {
            Log.Error("RegisterWebinar failed: " + e);
            return false;
        }
    }
}
