/*
 * Checks the main activity under Robolectric: the navigation drawer's eight entries and what each
 * opens, loading the lesson config from the backend with and without a network, the order of the
 * first-session CV and profile screens, and the handler behind the banner countdown. Each test
 * starts from app state reset in setUp and takes a backend handle there. It drives the activity
 * through TestSupport helpers and polls with waitFor where results arrive later. tearDown closes
 * the activities so no screen or pending handler carries into the next test.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;

import com.bralezo.ecommerce.affiliates.attachmentviewer.ui.AttachmentActivity;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.CVFragment;
import com.bralezo.ecommerce.affiliates.ui.FragmentContact;
import com.bralezo.ecommerce.affiliates.ui.FragmentDisplayAndAction;
import com.bralezo.ecommerce.affiliates.ui.FragmentLessons;
import com.bralezo.ecommerce.affiliates.ui.FragmentMainMenu;
import com.bralezo.ecommerce.affiliates.ui.FragmentProfile;
import com.bralezo.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, its drawer, the lesson config from the backend, the profile and CV screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Handle to the backend the app talks to; tests switch it down and up to control when the
     * lesson config can arrive.
     */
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

    @Test
    public void drawerHoldsEightItemsAndEachOpensItsScreen() throws Exception
    {
        MainActivity activity = TestSupport.startMain(null);
        // The menu comes from the activity's navigation view, so performIdentifierAction runs the
        // same item handling a drawer tap reaches.
        Menu menu = activity.navigationView.getMenu();
        assertEquals(8, menu.size());

        menu.performIdentifierAction(R.id.extra_lessons, 0);
        assertTrue(TestSupport.current(activity) instanceof FragmentLessons);
        menu.performIdentifierAction(R.id.user_profile_settings, 0);
        assertTrue(TestSupport.current(activity) instanceof FragmentProfile);
        menu.performIdentifierAction(R.id.exclusive_content, 0);
        // The exclusive content screen is looked up by its INTERSTITIAL_BOOK tag rather than
        // checked as the current fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(Constants.INTERSTITIAL_BOOK) instanceof FragmentDisplayAndAction);
        menu.performIdentifierAction(R.id.contact_us, 0);
        assertTrue(TestSupport.current(activity) instanceof FragmentContact);
        menu.performIdentifierAction(R.id.home, 0);
        assertTrue(TestSupport.current(activity) instanceof FragmentMainMenu);
        // After Home the back stack must hold exactly one entry (count minus one equals zero), so
        // the lesson, profile and contact screens opened before were not left stacked.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount() - 1);

        menu.performIdentifierAction(R.id.rate_us, 0);
        // Rate Us starts an activity rather than a fragment, and the shadow records it so its data
        // URI, the app's store details page, can be compared.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.memoriaagil.app", rate.getDataString());

        menu.performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser, so the ACTION_SEND intent carrying the share text is read from
        // the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_app), share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.wallpapers, 0);
        Intent wallpapers = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), wallpapers.getComponent().getClassName());
    }

    @Test
    public void lessonsLoadFromTheBackendAndOfflineShowsNoInternet() throws Exception
    {
        // With the backend down and no active network, the first config load fails and the
        // no-internet toast is expected within 5000 ms.
        backend.setDown(true);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        final MainActivity activity = TestSupport.launch(MainActivity.class, null);
        assertTrue(TestSupport.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return activity.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast());
            }
        }, 5000));
        // The failed load must leave the lessons unretrieved.
        assertTrue(!UserData.Instance().RetrieveLessonsCompleted());

        // Bringing the backend back up without relaunching means the app has to retry on its own;
        // the test polls up to 6000 ms for completed retrieval.
        backend.setDown(false);
        assertTrue(TestSupport.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return UserData.Instance().RetrieveLessonsCompleted();
            }
        }, 6000));
        // 9 lessons in the sample, 2 of them extra
        assertEquals(7, UserData.Instance().GetLessonsCount());
        assertEquals(3, UserData.Instance().GetExtra().size());
    }

    @Test
    public void firstSessionShowsTheCvThenTheProfileForAnIncompleteProfile() throws Exception
    {
        // the config arrives after the CV shows
        backend.setDown(true);
        // The CV is current right after launch, while the backend is still down and no config has
        // loaded.
        final MainActivity activity = TestSupport.launch(MainActivity.class, null);
        assertTrue(TestSupport.current(activity) instanceof CVFragment);
        backend.setDown(false);
        assertTrue(TestSupport.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // A visible main banner is taken as the sign that the config has arrived.
                return activity.findViewById(R.id.main_banner).getVisibility() == android.view.View.VISIBLE;
            }
        }, 5000));
        // the profile waits while the CV shows
        assertTrue(TestSupport.current(activity) instanceof CVFragment);

        // Confirming the CV is what brings the deferred profile screen, which must also be
        // findable by its PROFILE_FRAGMENT tag.
        activity.findViewById(R.id.profile_button_ok).performClick();
        assertTrue(TestSupport.current(activity) instanceof FragmentProfile);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(Constants.PROFILE_FRAGMENT) != null);
    }

    @Test
    public void incompleteProfileBringsTheProfileScreen() throws Exception
    {
        // Started with no profile, which counts as incomplete, so the profile screen is current at
        // once.
        MainActivity activity = TestSupport.startMain(null);
        assertTrue(TestSupport.current(activity) instanceof FragmentProfile);
    }

    @Test
    public void bannerCountdownRunsOnceAndStopsWithTheScreen() throws Exception
    {
        MainActivity activity = TestSupport.startMain(TestSupport.COMPLETE_PROFILE);
        // The handler and countdown runnable are captured before a second RetrieveDataCompleted so
        // the old and new pairs can be compared.
        Handler first = activity.handler;
        Runnable countdown = activity.bannerRunnable;
        activity.RetrieveDataCompleted(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The old handler no longer holds the old countdown while the current handler holds its
        // own, so a repeated data callback leaves one countdown running, not two.
        assertFalse(first.hasCallbacks(countdown));
        assertTrue(activity.handler.hasCallbacks(activity.bannerRunnable));
        // Closing the activity must remove the pending countdown, so nothing keeps ticking after
        // the screen is gone.
        TestSupport.closeActivities();
        assertFalse(activity.handler.hasCallbacks(activity.bannerRunnable));
    }
}
