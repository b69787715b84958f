/*
 * Robolectric tests of the ad library: the Loading launch screen with its blinking text, splash ad
 * and tap-to-skip, banners in a container and in a pop-up, interstitial show and close sequences
 * per network prefix, and the facebook fallback placement. The listener recorder appends one word
 * per ad event to events, so a whole sequence is checked as one string such as "displayed closed
 * ". Ads are found through the latest dialog whose text names the placement or tag, and dismissed
 * through its Close view. resetStatics clears static state by reflection before each test, because
 * statics outlive each activity.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.TestSupport;
import com.bralezo.userlib.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch screen, banners and interstitials, on the ad SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /**
     * Matched in startedMain against the component class name of the next started Intent.
     */
    private static final String MAIN = "com.bralezo.ecommerce.affiliates.MainActivity";
    private final StringBuilder events = new StringBuilder();
    private final IAd.Listener recorder = new IAd.Listener()
    {
        public void onAdLoaded(IAd ad) { events.append("loaded "); }
        public void onAdError(IAd ad) { events.append("error "); }
        public void onAdDisplayed(IAd ad) { events.append("displayed "); }
        public void onAdClosed(IAd ad) { events.append("closed "); }
    };

    @Before
    public void resetStatics() throws Exception
    {
        // A timer task left running by an earlier test would keep firing into this one, so it is
        // cancelled before the counters are zeroed.
        TimerTask task = (TimerTask) field(Loading.class, "configCheckTask").get(null);
        if (task != null) task.cancel();
        field(Loading.class, "numClicks").set(null, 0);
        field(Loading.class, "bConfigFetched").set(null, false);
        // 100 is the value UserInfo starts with, so a test that sets quality 0 leaves nothing
        // behind for the next one.
        field(UserInfo.class, "userQuality").set(null, 100);
    }

    private static Field field(Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Every wait in this class polls for up to 5 s; the bare TestSupport.waitFor calls with a
     * condition that is never true are plain pauses of the given length.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception
    {
        return TestSupport.waitFor(condition, 5000);
    }

    /** The dialog on screen, if its text names the placement or tag. */
    private static Dialog adShowing(String text)
    {
        // Only the most recent dialog is looked at, so an older ad still on screen behind it is
        // not found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return hasText(dialog.getWindow().getDecorView(), text) ? dialog : null;
    }

    private static boolean hasText(View view, String text)
    {
        ArrayList<View> found = new ArrayList<View>();
        // Android matches any view whose text contains the string, ignoring case, so "1001" also
        // finds a longer text that names the placement.
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static void clickClose(Dialog dialog)
    {
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
        // Taps the first match; with no Close view get(0) throws and the test fails there.
        found.get(0).performClick();
    }

    private static boolean startedMain(Activity activity)
    {
        // Robolectric removes the Intent it returns from its queue, so startedMain is true at most
        // once per started activity and a later call sees the next one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MAIN);
    }

    @Test
    public void launchShowsBlinkingLoadingThenSplashThenMainActivity() throws Exception
    {
        // setup() runs create, start, resume and visible, so the splash flow begins at once.
        final Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        TextView text = loading.findViewById(R.id.Loading);
        assertEquals("Cargando...", text.getText().toString());
        assertEquals(Animation.INFINITE, text.getAnimation().getRepeatCount());

        // The default config shows the splash through Batmobi, placement 1001.
        assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return adShowing("1001") != null; } }));
        // No activity may start while the splash is on screen; the main activity follows only its
        // close.
        assertNull(shadowOf(loading).getNextStartedActivity());
        clickClose(adShowing("1001"));
        assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return startedMain(loading); } }));
    }

    @Test
    public void sixTapsSkipTheSplashAndSetQualityZero() throws Exception
    {
        // Only create runs first, so the six taps reach the screen before it starts and resumes.
        ActivityController<Loading> controller = Robolectric.buildActivity(Loading.class).create();
        final Loading loading = controller.get();
        View screen = loading.findViewById(R.id.LoadingLayout);
        for (int i = 0; i < 6; i++) screen.performClick();
        controller.start().resume().visible();

        assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return startedMain(loading); } }));
        // Read by reflection because UserInfo offers no getter.
        assertEquals(0, field(UserInfo.class, "userQuality").get(null));
        // The taps skip the splash entirely, so no dialog was ever created.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRecreatedLoadingScreenStopsTheTimerOfTheOldOne() throws Exception
    {
        // recreate destroys the first screen and builds a second one, and both share Loading's
        // static timer fields.
        Robolectric.buildActivity(Loading.class).create().recreate();
        assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return adShowing("1001") != null; } }));
        // a tick of the new screen's task, which stops it; then only a leftover task could time out
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } }, 600);
        // Backdating the shared start time to 0 is what lets a leftover task time out during the
        // next 1.2 s pause; the assertion below requires that no timeout event was sent.
        field(Loading.class, "configTimerStartTime").set(null, 0L);
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } }, 1200);
        assertFalse(TestSupport.eventSent("AdsFetchConfigTimeout"));
    }

    @Test
    public void bannersShowInContainerAndPopupAndHide() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout container = new LinearLayout(activity);
        activity.setContentView(container);
        Network.BATMOBI.init(activity);

        for (String prefix : new String[]{"batmobi", "startapp"})
        {
            // One placement string serves every network: each prefix picks its own entry, bm_b for
            // batmobi and sa_b for startapp.
            final BannerBase banner = Network.fromString(prefix).getBanner("Banner", "batmobi=bm_b;startapp=sa_b", activity);
            banner.showBanner(container, AdSize.BANNER);
            assertTrue(prefix, waitFor(new Callable<Boolean>() { public Boolean call()
            {
                // The banner counts as shown once it is the container's only child, visible, and
                // its text contains "ad ".
                return container.getChildCount() == 1 && container.getChildAt(0).isShown()
                        && hasText(container.getChildAt(0), "ad ");
            } }));
            banner.hideBanner();
            // hideBanner removes the view from the container at once, with no wait.
            assertEquals(0, container.getChildCount());

            banner.showBanner(activity, AdSize.BANNER, 7);
            assertTrue(prefix, waitFor(new Callable<Boolean>() { public Boolean call()
            {
                return banner.mPopUpWindow != null && banner.mPopUpWindow.isShowing();
            } }));
            View root = banner.mPopUpWindow.getContentView().getRootView();
            // The pop-up window sits at the bottom centre of the screen.
            assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((WindowManager.LayoutParams) root.getLayoutParams()).gravity);
            banner.hideBanner();
            assertFalse(banner.mPopUpWindow.isShowing());

            // hidden before its ad arrives, it stays hidden
            banner.showBanner(activity, AdSize.BANNER, 7);
            banner.hideBanner();
            // A pause long enough for the ad to arrive; the pop-up must still be hidden
            // afterwards.
            TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } }, 300);
            assertFalse(prefix, banner.mPopUpWindow.isShowing());

            BannerBase off = Network.fromString(prefix).getBanner("Off", "batmobi=000000;startapp=000000", activity);
            events.setLength(0);
            off.listener = recorder;
            off.showBanner(container, AdSize.BANNER);
            TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } }, 300);
            // A banner with these placements reports exactly one error event and adds no view.
            assertEquals(prefix, "error ", events.toString());
            assertEquals(0, container.getChildCount());
        }
    }

    @Test
    public void interstitialsShowOnceLoadedAndReloadAfterClose() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ads.context = activity;
        Network.BATMOBI.init(activity);
        // Each case holds the prefix, the text that identifies its dialog and the expected events;
        // batmobi and facebook report loaded again after the close, while startapp shows its tag
        // "Inter" and reports no load.
        String[][] cases = {{"batmobi", "bm_i", "displayed loaded closed loaded "},
                {"facebook", "fb_i", "displayed loaded closed loaded "}, {"startapp", "Inter", "displayed closed "}};
        for (final String[] c : cases)
        {
            events.setLength(0);
            InterstitialBase ad = Network.fromString(c[0]).getInterstitial("Inter", "batmobi=bm_i;facebook=fb_i;startapp=sa_i", activity);
            ad.listener = recorder;
            ad.showInterstitial();
            // Right after showInterstitial nothing is on screen; the ad shows only once its load
            // completes.
            assertNull(c[0], adShowing(c[1]));
            assertTrue(c[0], waitFor(new Callable<Boolean>() { public Boolean call() { return adShowing(c[1]) != null; } }));
            clickClose(adShowing(c[1]));
            // The wait's result is ignored so that the assertEquals below reports the actual
            // sequence on a mismatch.
            waitFor(new Callable<Boolean>() { public Boolean call() { return events.toString().equals(c[2]); } });
            assertEquals(c[0], c[2], events.toString());

            // A reloaded ad shows at once; StartApp loads again when asked to show.
            ad.showInterstitial();
            assertTrue(c[0], waitFor(new Callable<Boolean>() { public Boolean call() { return adShowing(c[1]) != null; } }));
            // Cleared so that the second close adds no events to a case already checked.
            ad.listener = null;
            clickClose(adShowing(c[1]));
        }

        // The prefixes are listed in the order of Network.values(), so index i checks that prefix
        // i maps to constant i.
        String[] prefixes = {"admob", "facebook", "startapp", "appnext", "ogury", "batmobi"};
        for (int i = 0; i < prefixes.length; i++)
            assertSame(Network.values()[i], Network.fromString(prefixes[i]));
        assertNull(Network.fromString("unknown"));
    }

    @Test
    public void facebookBlockedPlacementFallsBackOnce() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ads.context = activity;
        // The primary placement blocked_1 fails and the facebookFallback entry fb_2 is loaded and
        // shown instead, giving one displayed and one loaded event.
        InterstitialBase ad = Network.fromString("facebook").getInterstitial("Inter", "facebook=blocked_1;facebookFallback=fb_2", activity);
        ad.listener = recorder;
        ad.showInterstitial();
        assertTrue(waitFor(new Callable<Boolean>() { public Boolean call() { return adShowing("fb_2") != null; } }));
        assertEquals("displayed loaded ", events.toString());
        ad.listener = null;
        clickClose(adShowing("fb_2"));

        events.setLength(0);
        InterstitialBase twice = Network.fromString("facebook").getInterstitial("Inter", "facebook=invalid_1;facebookFallback=blocked_2", activity);
        twice.listener = recorder;
        twice.showInterstitial();
        waitFor(new Callable<Boolean>() { public Boolean call() { return events.length() > 0; } });
        // Extra pause so that a late second error or a fallback show would still be caught.
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } }, 200);
        // The fallback is tried only once: when it fails too, a single error is reported and
        // nothing shows.
        assertEquals("error ", events.toString());
        assertNull(adShowing("blocked_2"));

        // no show is waiting: the fallback loads but shows only when asked
        InterstitialBase cancelled = Network.fromString("facebook").getInterstitial("Inter", "facebook=blocked_3;facebookFallback=fb_3", activity);
        cancelled.showInterstitial();
        cancelled.cancelLoad();
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } }, 300);
        // With the show cancelled, the loaded fallback must not appear on its own.
        assertNull(adShowing("fb_3"));
        cancelled.showInterstitial();
        // Checked with no wait: the fallback has already loaded, so the show is immediate.
        assertNotNull(adShowing("fb_3"));
    }
}
