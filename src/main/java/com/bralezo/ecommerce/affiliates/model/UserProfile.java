/*
 * Keeps the user's profile as a JSON object in the default SharedPreferences under "user_profile",
 * and saves it again on every setter call. A profile counts as complete once it has a name, a mail
 * and accepted contact conditions. The constructor loads the profile and posts it if it is
 * complete but not yet marked as posted. PostUserProfile retries on a background thread until the
 * backend accepts the profile, then marks it as posted. The setters and getUserProfileString are
 * synchronized on the instance, so the background post reads a whole snapshot while the UI thread
 * writes.
 */
package com.bralezo.ecommerce.affiliates.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bralezo.ecommerce.affiliates.backend.BackEndApi;

import org.json.JSONObject;

public class UserProfile {
    private static final String USER_PROFILE = "user_profile";
    Context context;
    JSONObject userProfile;

    // The property names must not be changed, because the profile is sent to the backend with them.
    public static final String NAME = "name";
    public static final String MAIL = "mail";
    public static final String GENDER = "gender";
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    public static final String BIRTH_YEAR = "birth_year";
    public static final String ACCEPT_CONTACT_CONDITIONS = "conditions";
    public static final String ACCEPT_COMMERCIAL_CONDITIONS = "comercial_conditions";
    public static final String CAMPAIGN = "campaign";
    public static final String JOIN_WEBINAR = "join_webinar";
    public static final String CHECKOUT_MAIL_POSTED = "checkout_posted";
    public static final String CHECKOUT_COMPLETE = "checkout_complete";
    public static final String PROFILE_POSTED = "posted";

    /**
     * Package-private: instances are made only from within the model package.
     */
    UserProfile(Context context) {
        this.context = context;
        LoadUserProfile();
        if (Completed() && !getBoolProperty(PROFILE_POSTED))
            PostUserProfile();
    }

    private void LoadUserProfile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String savedProfile = prefs.getString(USER_PROFILE, "");
        // With no saved value the profile starts as an empty JSON object.
        if (!savedProfile.isEmpty()) {
            try {
                this.userProfile = new JSONObject(savedProfile);
            } catch (Exception e) {}
        } else {
            this.userProfile = new JSONObject();
        }
    }

    private void SaveUserProfile() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(USER_PROFILE, userProfile.toString());
        // commit writes before returning, on whichever thread calls the setter, including the
        // posting thread.
        editor.commit();
    }

    public boolean Completed() {
        return !getProperty(NAME).isEmpty() && !getProperty(MAIL).isEmpty() && AcceptedContactConditions();
    }

    public synchronized String getUserProfileString() { return userProfile.toString(); }

    /**
     * Absent keys read as "", so callers can test isEmpty without a null check.
     */
    public String getProperty(String ID) { return userProfile.optString(ID, ""); }

    public boolean getBoolProperty(String ID) { return userProfile.optBoolean(ID, false); }

    public boolean AcceptedContactConditions() { return getBoolProperty(ACCEPT_CONTACT_CONDITIONS); }

    public boolean AcceptedCommercialConditions() {
        return getBoolProperty(ACCEPT_COMMERCIAL_CONDITIONS);
    }

    public synchronized void setProperty(String ID, String value) {
        try {
            userProfile.put(ID, value);
            SaveUserProfile();
        } catch (Exception e) {}
    }

    public synchronized void setProperty(String ID, Boolean value) {
        try {
            userProfile.put(ID, value);
            SaveUserProfile();
        } catch (Exception e) {}
    }

    /**
     * The posted flag is cleared and saved first. If the app stops before the post succeeds, the
     * next load finds a complete profile that is not posted and posts it again.
     */
    public void PostUserProfile() {
        setProperty(PROFILE_POSTED, false);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Retry until posted, doubling the wait each time
                int sleepSeconds = 5;
                // The profile is read again on each attempt, so edits made during the retries are
                // sent. The waits grow as 5, 10, 20, 40 s and so on, with no upper limit.
                while (!BackEndApi.PostUserProfile(getUserProfileString())) {
                    try {
                        Thread.sleep(sleepSeconds * 1000);
                        sleepSeconds *= 2;
                    } catch (Exception e) {}
                }
                setProperty(PROFILE_POSTED, true);
            }
        });
    }
}
