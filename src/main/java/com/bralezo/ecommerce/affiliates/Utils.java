/*
 * Static helpers for the screens. Navigation puts each screen into R.id.container on the back
 * stack. The offer helpers take the first active offer from UserData's offers and either fill a
 * banner or open an interstitial screen; timed interstitials are spaced by
 * UserData.lastInterstitialDisplayed and the TIME_BETWEEN_INTERSTITIAL option. Saved data is kept
 * as strings in the default SharedPreferences, and the JSON readers parse those strings, giving an
 * empty array or object when the text does not parse. The rest wrap connectivity, e-mail checks,
 * input filtering, the keyboard, WebView cookies and share or store intents.
 */
package com.bralezo.ecommerce.affiliates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.backend.WebinarApi;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserOffers;
import com.bralezo.ecommerce.affiliates.ui.FragmentDisplayAndAction;
import com.bralezo.ecommerce.affiliates.ui.FragmentProfile;
import com.bralezo.ecommerce.affiliates.ui.FragmentSubscribe;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: fragment navigation, the saved user data, the offer banner and
 * interstitial, and small view and intent helpers.
 */
public class Utils
{
    ///////////////////////////////////////////////
    // Fragments
    ///////////////////////////////////////////////

    public static void PopBackAllFragments(FragmentManager fragmentManager)
    {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry at once, so the
        // container returns to what it held before the first addToBackStack, such as
        // BaseActivity's main menu.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void OpenFragment(FragmentManager fragmentManager, Fragment fragment)
    {
        OpenFragmentWithTag(fragmentManager, fragment, null);
    }

    /**
     * Replaces the screen in R.id.container, on the back stack so that Back returns, and applies
     * it at once.
     */
    public static void OpenFragmentWithTag(FragmentManager fragmentManager, Fragment fragment, String tag)
    {
        fragmentManager.beginTransaction().replace(R.id.container, fragment, tag).addToBackStack(null).commit();
        // Once pending transactions run, the fragment is added before this returns, so
        // findFragmentByTag with its tag already finds it.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Closes the CV screen, then opens the profile screen that MainActivity held back while the CV
     * showed.
     */
    public static void CheckActionsBeforeRemovingFragment(Activity activity)
    {
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        // The pop is immediate, so the profile screen below is stacked on the screen under the CV
        // and not on the CV itself.
        fragmentManager.popBackStackImmediate();

        // The profile opens only when the lessons are completed and the profile is not; otherwise
        // the pop is all that happens.
        if (UserData.Instance().RetrieveLessonsCompleted() && !UserData.Instance().getProfile().Completed())
        {
            OpenFragmentWithTag(fragmentManager, new FragmentProfile(), Constants.PROFILE_FRAGMENT);
        }
    }

    ///////////////////////////////////////////////
    // Offers
    ///////////////////////////////////////////////

    private static int GetActiveOffer(UserOffers offers)
    {
        // The first active index wins, so when several offers are active, their order in
        // UserOffers decides which one is shown.
        for (int i = 0; i < offers.Count(); i++)
        {
            if (offers.IsActive(i))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the active offer's discount in percent and its remaining time in the banner's timer;
     * banner may be the timer view itself. Answers true while an offer's time runs.
     */
    public static boolean UpdateBannerUI(Context context, TextView percent, View banner, boolean mainBanner)
    {
        UserOffers offers = UserData.Instance().GetOffers();
        int index = GetActiveOffer(offers);
        if (index == -1)
        {
            return false;
        }

        String timeRemaining = offers.GetTimeRemaining(index);
        percent.setText(offers.GetDiscount(index));
        // findViewById also matches the view it is called on, which is why banner can be the timer
        // itself; when no R.id.timer is found, only the percent text is set.
        TextView timer = (TextView) banner.findViewById(R.id.timer);
        if (timer != null)
        {
            timer.setText(timeRemaining);
        }

        // An active offer whose remaining time is an empty string still fills the texts but
        // answers false.
        return !timeRemaining.isEmpty();
    }

    /**
     * Forced (banner clicks) or once timeBetweenInterstitial seconds have passed since the last
     * one. The timed one is the webinar subscription while a webinar is ahead and the user has not
     * subscribed; otherwise it is the active offer.
     */
    public static void ShowInterstitial(Activity activity, boolean force)
    {
        UserData userData = UserData.Instance();
        long now = System.currentTimeMillis();
        // The option is in seconds and is turned into milliseconds: 120 gives 120000, so a timed
        // call shows again only once now minus the last display reaches 120000.
        long timeBetween = userData.GetConfigOptionLong(Constants.TIME_BETWEEN_INTERSTITIAL) * 1000;

        if (!force && now - userData.lastInterstitialDisplayed < timeBetween)
        {
            return;
        }

        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        // Only timed calls can show the webinar screen; a forced call always goes to the offer
        // branch.
        if (!force && ReadPreferences(UserData.WEBINAR_SUBSCRIBED, activity).isEmpty() && WebinarApi.GetNextWebinarDate() != null)
        {
            OpenFragmentWithTag(fragmentManager, new FragmentSubscribe(), Constants.INTERSTITIAL_WEBINAR);
        }
        else
        {
            UserOffers offers = userData.GetOffers();
            int index = GetActiveOffer(offers);
            if (index == -1)
            {
                // Returning here skips the time stamp below, so with no active offer the next
                // timed call tries again without waiting.
                return;
            }
            OpenFragmentWithTag(fragmentManager,
                    FragmentDisplayAndAction.newInstance(Constants.LAYOUT_INTERSTITIAL_BOOK, offers.GetUrl(index)),
                    Constants.INTERSTITIAL_FRAGMENT);
        }

        // The time is stamped only after a screen was opened, in either branch, and this also
        // holds for forced calls, which restart the wait.
        userData.lastInterstitialDisplayed = now;
        Analytics.InterstitialDisplayed();
    }

    public static String GetSubscribePosterURL()
    {
        // The poster's name is the SUBSCRIBE_VIDEO_ID config value followed by "_poster.jpg".
        return "http://media.example/images/" + UserData.Instance().GetConfigOptionString(Constants.SUBSCRIBE_VIDEO_ID) + "_poster.jpg";
    }

    ///////////////////////////////////////////////
    // Saved data
    ///////////////////////////////////////////////

    public static void SaveUserData(String key, String value, Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * "" when nothing is saved under key.
     */
    public static String ReadPreferences(String key, Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static JSONArray RetrieveSavedData(String key, Context context)
    {
        try
        {
            // When nothing is saved, the empty text is not valid JSON, so like any text that does
            // not parse, it ends in the catch with an empty array.
            return new JSONArray(ReadPreferences(key, context));
        }
        catch (Exception e)
        {
            return new JSONArray();
        }
    }

    public static JSONObject RetrieveSavedDataObject(String key, Context context)
    {
        try
        {
            return new JSONObject(ReadPreferences(key, context));
        }
        catch (Exception e)
        {
            return new JSONObject();
        }
    }

    public static boolean JSONArrayHasEntry(JSONArray array, String entry)
    {
        return GetIndexFromJSONArrayEntry(array, entry) != -1;
    }

    /**
     * -1 when entry is not in array.
     */
    public static int GetIndexFromJSONArrayEntry(JSONArray array, String entry)
    {
        for (int i = 0; i < array.length(); i++)
        {
            // optString turns a non-string entry into its text, so the number 5 matches the entry
            // "5"; a null entry gives an empty string.
            if (array.optString(i).equals(entry))
            {
                return i;
            }
        }
        return -1;
    }

    ///////////////////////////////////////////////
    // Device, views and intents
    ///////////////////////////////////////////////

    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean CheckEmail(String email)
    {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Letters and the spaces between names only.
     */
    public static void ApplyLetterOnlyFilter(EditText editText)
    {
        editText.setFilters(new InputFilter[]{new InputFilter()
        {
            // The filter keeps only letters and space characters from the inserted range; for
            // example, typing "Ann3" in one insertion leaves "Ann".
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                StringBuilder letters = new StringBuilder();
                for (int i = start; i < end; i++)
                {
                    char c = source.charAt(i);
                    if (Character.isLetter(c) || Character.isSpaceChar(c))
                    {
                        letters.append(c);
                    }
                }
                // Returning null accepts the insertion unchanged, which happens when no character
                // was dropped; otherwise the kept characters replace it.
                return letters.length() == end - start ? null : letters.toString();
            }
        }});
    }

    public static void HideSoftKeyboard(Activity activity)
    {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void EnableCookies(WebView webView)
    {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from Lollipop (API 21), so older devices get just
        // the global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    public static void RateApp(Context context, String packageName)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        context.startActivity(intent);
    }

    public static void ShareContent(Activity activity, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser with a null title lets the user pick the app that receives the text each time.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
