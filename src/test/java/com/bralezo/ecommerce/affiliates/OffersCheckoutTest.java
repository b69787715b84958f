/*
 * Tests the timed offers behind the main banner, the interstitial screens and where their actions
 * lead, the checkout web view with its thanks pages and abandoned-cart mail, and checkout links
 * that arrive from outside the app. Offer start times sit in the saved "user_offers" object under
 * keys Offer_1, Offer_2 and so on. Tests read that object and preset it to move from one offer to
 * the next. Backend requests are counted through the Received helper and analytics events through
 * TestSupport.eventSent. The backend is switched down to hold requests back until a chosen point
 * in a test.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserOffers;
import com.bralezo.ecommerce.affiliates.model.UserProfile;
import com.bralezo.ecommerce.affiliates.ui.FragmentDisplayAndAction;
import com.bralezo.ecommerce.affiliates.ui.FragmentSubscribe;
import com.bralezo.ecommerce.affiliates.ui.HotmartBuyFragment;
import com.bralezo.ecommerce.affiliates.ui.WebLinkActivity;
import com.bralezo.standin.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offers banner, interstitials, checkout and the deep link checkout. */
@RunWith(RobolectricTestRunner.class)
public class OffersCheckoutTest
{
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetApp();
        backend = TestSupport.backend();
    }

    @After
    public void tearDown()
    {
        TestSupport.closeActivities();
    }

    /**
     * Polls with a 5000 ms limit until the number of received backend requests whose path starts
     * with the given prefix equals count exactly; a count that stays below or above the target
     * never matches, so the result is false.
     */
    private boolean Received(final String path, final int count) throws Exception
    {
        return TestSupport.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                int n = 0;
                // A prefix match, so query strings or sub-paths after the prefix still count as
                // the same request.
                for (BackendStandIn.Request r : backend.received()) if (r.path.startsWith(path)) n++;
                return n == count;
            }
        }, 5000);
    }

    @Test
    public void firstOfferStartsAndTheBannerCountsDown() throws Exception
    {
        MainActivity activity = TestSupport.startMain(TestSupport.COMPLETE_PROFILE);
        // The first offer's start time is saved at launch under Offer_1.
        assertTrue(Utils.RetrieveSavedDataObject("user_offers", activity).has("Offer_1"));
        TextView percent = (TextView) activity.findViewById(R.id.main_banner).findViewById(R.id.percent);
        TextView timer = (TextView) activity.findViewById(R.id.main_banner).findViewById(R.id.timer);
        assertEquals("50%", percent.getText().toString());
        String before = timer.getText().toString();
        // Just after the start the timer reads 23:59 and some seconds, which fits a 24-hour first
        // offer counted down from its start.
        assertTrue(before, before.matches("23:59:\\d\\d"));

        // Both a real pause and one second of looper time pass, so the remaining time shown has
        // moved whichever clock the countdown reads.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, timer.getText().toString());

        // no remote prices are set: the in-app ones stay
        UserOffers offers = UserData.Instance().GetOffers();
        // The in-app prices 100 and 50 agree with the 50% banner: (100 - 50) / 100 = 50%.
        assertEquals("100", offers.GetOldPrice(0));
        assertEquals("50", offers.GetPrice(0));
    }

    @Test
    public void nextOfferStartsWhereTheExpiredOneEnds() throws Exception
    {
        // Offer_1 is backdated by 25 hours (90,000,000 ms), so its 24 hours ran out an hour before
        // launch.
        long firstStart = System.currentTimeMillis() - 25 * 3600 * 1000L;
        Utils.SaveUserData("user_offers", new JSONObject().put("Offer_1", firstStart).toString(), RuntimeEnvironment.getApplication());
        MainActivity activity = TestSupport.startMain(TestSupport.COMPLETE_PROFILE);

        JSONObject saved = Utils.RetrieveSavedDataObject("user_offers", activity);
        // Offer_2 starts where Offer_1 ended, firstStart plus 86,400,000 ms, not at launch, so the
        // second offer already has an hour used.
        assertEquals(firstStart + 24 * 3600 * 1000L, saved.getLong("Offer_2"));
        assertEquals("30%", ((TextView) activity.findViewById(R.id.main_banner).findViewById(R.id.percent)).getText().toString());

        // an offer with no time limit ends when its lesson is completed, and the next starts then
        Utils.SaveUserData("user_offers", "{}", activity);
        UserOffers byLesson = new UserOffers();
        // The first offer has duration -1 and is tied to lesson01 with reason video; the second
        // lasts 24 hours.
        byLesson.Init(activity, new JSONArray("[{\"url\":\"a\",\"duration\":-1,\"reason\":\"video\",\"reasonID\":\"lesson01\"},{\"url\":\"b\",\"duration\":24}]"));
        // Taken before the lesson is saved as completed, so the next offer's saved start must be
        // at or after this instant.
        long completed = System.currentTimeMillis();
        UserData.Instance().SaveLessonCompleted("lesson01", true);
        assertTrue(byLesson.HasExpired(0));
        assertTrue(Utils.RetrieveSavedDataObject("user_offers", activity).getLong("Offer_2") >= completed);
    }

    @Test
    public void interstitialsOpenTheCheckoutAndClose() throws Exception
    {
        MainActivity activity = TestSupport.startMain(TestSupport.COMPLETE_PROFILE);
        FragmentManager fm = activity.getSupportFragmentManager();

        // the drawer's exclusive content: the book offer, its action opens the checkout
        activity.navigationView.getMenu().performIdentifierAction(R.id.exclusive_content, 0);
        assertTrue(fm.findFragmentByTag(Constants.INTERSTITIAL_BOOK) instanceof FragmentDisplayAndAction);
        // The offer action on the book interstitial opens the checkout fragment, whose URL
        // argument is the backend's book path.
        activity.findViewById(R.id.offer_active_1).performClick();
        assertTrue(TestSupport.current(activity) instanceof HotmartBuyFragment);
        assertEquals(backend.baseUrl() + "/hotmart/book", TestSupport.current(activity).getArguments().getString("URL"));
        // Popping the checkout first puts the interstitial's close button back on screen.
        fm.popBackStackImmediate();
        activity.findViewById(R.id.interstitial_close).performClick();
        // Pending transactions run before the tag lookup so the removal done by close is applied.
        fm.executePendingTransactions();
        assertTrue(fm.findFragmentByTag(Constants.INTERSTITIAL_BOOK) == null);
        assertTrue(TestSupport.eventSent("CloseInterstitial"));

        // a facebook page opens outside the app
        Utils.OpenFragment(fm, FragmentDisplayAndAction.newInstance(Constants.LAYOUT_INTERSTITIAL_BOOK, "https://www.facebook.com/page"));
        activity.findViewById(R.id.offer_active_1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.facebook.com/page", view.getDataString());
        // Clearing every fragment brings the main menu's banner view back within reach.
        Utils.PopBackAllFragments(fm);

        // a banner click shows the offer at once
        activity.findViewById(R.id.mainmenu_bannerview).findViewById(R.id.banner_image).performClick();
        Fragment offer = fm.findFragmentByTag(Constants.INTERSTITIAL_FRAGMENT);
        assertTrue(offer instanceof FragmentDisplayAndAction);
        // One banner click is recorded both as a displayed interstitial and as a banner click.
        assertTrue(TestSupport.eventSent("InterstitialDisplayed"));
        assertTrue(TestSupport.eventSent("ClickBanner"));
        fm.popBackStackImmediate();

        // a lesson click shows one only after timeBetweenInterstitial, then the webinar subscription
        Utils.ShowInterstitial(activity, false);
        // The first call shows nothing: the current fragment has no tag, so no interstitial was
        // added.
        assertTrue(TestSupport.current(activity).getTag() == null);
        // Moving the last display 121 s into the past lets the second call pass the wait that held
        // back the first; the one shown then is the webinar subscription.
        UserData.Instance().lastInterstitialDisplayed -= 121 * 1000;
        Utils.ShowInterstitial(activity, false);
        assertTrue(fm.findFragmentByTag(Constants.INTERSTITIAL_WEBINAR) instanceof FragmentSubscribe);
    }

    @Test
    public void checkoutThanksPagesAndAbandonedCart() throws Exception
    {
        MainActivity activity = TestSupport.startMain(TestSupport.COMPLETE_PROFILE);
        FragmentManager fm = activity.getSupportFragmentManager();
        UserProfile profile = UserData.Instance().getProfile();
        String checkout = backend.baseUrl() + "/hotmart/checkout?off=1";

        // leaving unpaid with a saved mail sends the abandoned-cart mail once, even when it was
        // left twice before the mail could get through
        backend.setDown(true);
        Utils.OpenFragment(fm, HotmartBuyFragment.newInstance(checkout, 1));
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals(checkout, shadowOf(webView).getLastLoadedUrl());
        // First leaving, by the close button, while the backend is down so the mail cannot get
        // through.
        activity.findViewById(R.id.interstitial_close).performClick();
        fm.executePendingTransactions();
        // Second leaving, by popping the back stack, still with the backend down.
        Utils.OpenFragment(fm, HotmartBuyFragment.newInstance(checkout, 1));
        fm.popBackStackImmediate();
        backend.setDown(false);
        assertTrue(TestSupport.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // CHECKOUT_MAIL_POSTED on the profile marks that the abandoned-cart mail went
                // through.
                return UserData.Instance().getProfile().getBoolProperty(UserProfile.CHECKOUT_MAIL_POSTED);
            }
        }, 8000));
        // A third leaving after the flag is set must not send another mail.
        Utils.OpenFragment(fm, HotmartBuyFragment.newInstance(checkout, 1));
        fm.popBackStackImmediate();
        // The false check uses the full polling limit to catch a second request before the exact
        // count of one is confirmed.
        assertFalse(Received("/campaign/abandoned", 2));
        assertTrue(Received("/campaign/abandoned", 1));

        // the thanks page of the checkout
        Utils.OpenFragment(fm, HotmartBuyFragment.newInstance(checkout, 1));
        webView = (WebView) activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Clearing received requests makes the count below start from the thanks page alone.
        backend.clearReceived();
        // The web view client is called directly with the thanks URL, as if that page had finished
        // loading.
        client.onPageFinished(webView, backend.baseUrl() + "/hotmart/thanks");
        assertTrue(profile.getBoolProperty(UserProfile.CHECKOUT_COMPLETE));
        assertTrue(TestSupport.eventSent("PurchaseOK"));
        // Received compares paths relative to the base URL, so the base URL is cut from the front
        // of the backend URL before /mail is added.
        assertTrue(Received(backend.backendUrl().substring(backend.baseUrl().length()) + "/mail", 1));

        // the webinar's thank-you page goes back
        client.onPageFinished(webView, backend.baseUrl() + "/genndi/thankyou");
        assertTrue(profile.getBoolProperty(UserProfile.JOIN_WEBINAR));
        fm.executePendingTransactions();
        assertFalse(TestSupport.current(activity) instanceof HotmartBuyFragment);
    }

    @Test
    public void deepLinksLoadTheCheckoutAndKeepTheCampaign() throws Exception
    {
        // WebLinkActivity is launched without startMain, so the complete profile is written
        // straight into the default preferences under user_profile, with commit, before launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_profile", TestSupport.COMPLETE_PROFILE).commit();
        String checkout = backend.baseUrl() + "/hotmart/checkout?off=link";
        // The checkout URL is encoded into the l parameter of the deep link, and the deep link is
        // encoded again into the link parameter of the dynamic link, so the app has two levels to
        // unwrap.
        String deepLink = "https://memoriaagil.example/buy?l=" + Uri.encode(checkout) + "&adset=camp7";
        Intent dynamicLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://memoriaagil.page.link/?link=" + Uri.encode(deepLink)));
        final WebLinkActivity activity = TestSupport.launch(WebLinkActivity.class, dynamicLink);
        final WebView webView = (WebView) activity.findViewById(R.id.webView);
        // Polls until a profile exists and its CAMPAIGN holds the adset value carried by the deep
        // link.
        assertTrue(TestSupport.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return UserData.Instance().getProfile() != null
                        && "camp7".equals(UserData.Instance().getProfile().getProperty(UserProfile.CAMPAIGN));
            }
        }, 5000));
        assertEquals(checkout, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, backend.baseUrl() + "/hotmart/thanks");
        assertTrue(UserData.Instance().getProfile().getBoolProperty(UserProfile.CHECKOUT_COMPLETE));
        assertTrue(TestSupport.eventSent("PurchaseOK"));
        activity.findViewById(R.id.interstitial_close).performClick();
        // Close on this screen finishes the whole activity rather than popping a fragment.
        assertTrue(activity.isFinishing());

        // an app link carries the same link in its data
        Bundle appLinkData = new Bundle();
        // The app link gives the link as target_url inside the al_applink_data bundle; a 2 is
        // added to the checkout URL so the second load can be told apart from the first.
        appLinkData.putString("target_url", "https://memoriaagil.example/buy?l=" + Uri.encode(checkout + "2"));
        Intent appLink = new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData);
        WebLinkActivity second = TestSupport.launch(WebLinkActivity.class, appLink);
        assertEquals(checkout + "2", shadowOf((WebView) second.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
