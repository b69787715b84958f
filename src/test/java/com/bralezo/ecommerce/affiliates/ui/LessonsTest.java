/*
 * Runs the lesson screens of MainActivity under Robolectric against the backend that TestSupport
 * starts. setUp resets the app's singletons and saves a returning user with a complete profile.
 * start launches the main activity, waits for the lesson config and lays the window out so list
 * rows exist. The private helpers click rows, buttons and drawer items and then idle the main
 * looper, so each assertion sees the fragments the click produced. restart closes every launched
 * activity and clears the singletons, so only what the app saved in preferences is left; the tests
 * use it to check saved progress.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.bralezo.ecommerce.affiliates.MainActivity;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.TutorialManager;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.attachmentviewer.ui.AttachmentActivity;
import com.bralezo.ecommerce.affiliates.model.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import static com.bralezo.ecommerce.affiliates.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lesson screens, reached through the main menu, the list and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is launched: it sets the backend.url and storage.url
        // properties, brings the server back up and empties the list of requests it received.
        backend();
        // Clears the UserData instance (cancelling its retry timer) and sets Lesson.lessonCount
        // back to 0, so each test numbers its lessons from scratch.
        resetApp();
        // firstSession false plus a complete, posted profile makes this a returning user; tests
        // that need the profile lock remove user_profile before calling start.
        prefs().edit().putBoolean("firstSession", false).putString("user_profile", COMPLETE_PROFILE).commit();
    }

    /** Closes the app, so its pages' lock timers stop before the next test. */
    @After
    public void tearDown() {
        closeActivities();
    }

    private MainActivity start() throws Exception {
        MainActivity a = launch(MainActivity.class, null);
        // waitFor idles the main looper about every 20 ms; if the config has not arrived within 5
        // s the assertion fails the test here.
        assertTrue(waitFor(() -> UserData.Instance().RetrieveLessonsCompleted(), 5000));
        layout(a);
        return a;
    }

    /** The app closed and started again: only what it saved is left. */
    private MainActivity restart() throws Exception {
        // Closing first stops the old screens' lock timers, and resetApp then cancels UserData's
        // retry timer before the fresh launch.
        closeActivities();
        resetApp();
        return start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(MainActivity a) {
        idle();
        View d = a.getWindow().getDecorView();
        // The exact 1080x4000 px spec makes the list tall enough to bind every row the tests use,
        // down to position 7; findViewHolderForAdapterPosition only returns rows that have been
        // laid out.
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 4000);
        idle();
    }

    private static View row(MainActivity a, int position) {
        layout(a);
        // Gives null, and so a NullPointerException, for a row that was not laid out; position 1
        // holds lesson #1, so positions match lesson numbers.
        return ((RecyclerView) a.findViewById(R.id.lessons_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a list row and answers the viewer's current page. */
    private static Fragment open(MainActivity a, int position) {
        row(a, position).performClick();
        layout(a);
        ViewPager pager = (ViewPager) a.findViewById(R.id.lessons_pager);
        // Pages of a FragmentPagerAdapter are tagged "android:switcher:<pager id>:<position>", so
        // the pager's current item selects the page on screen.
        return a.getSupportFragmentManager().findFragmentByTag("LESSONS_VIEWER").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
    }

    private static View click(Fragment f, int id) {
        View v = f.getView().findViewById(id);
        v.performClick();
        idle();
        return v;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(View v, int id) {
        // getCreatedFromResId returns the resource the drawable was loaded from, so it can be
        // compared with R ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void back(MainActivity a) {
        // Pops at once instead of at the next idle, so the following lookup already sees the
        // previous screen.
        a.getSupportFragmentManager().popBackStackImmediate();
    }

    private static void begin(MainActivity a) {
        a.findViewById(R.id.mainmenu_button_begin).performClick();
    }

    private static void drawer(MainActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static void assertPlays(Fragment page, String id) {
        View player = page.getView().findViewById(R.id.tarkin_player);
        // The player stays hidden until the page's action area is clicked; the URI is built from
        // the video id, e.g. lesson01 gives .../videos/lesson01.mp4.
        assertEquals(View.GONE, player.getVisibility());
        click(page, R.id.action_container);
        assertEquals(View.VISIBLE, player.getVisibility());
        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        assertEquals("http://media.example/videos/" + id + ".mp4", shadowOf(video).getVideoURIString());
    }

    private static String checkoutUrl(MainActivity a) {
        // The checkout screen is found by its HOTMART_BUY tag, and the address it opens is its
        // "URL" argument.
        return a.getSupportFragmentManager().findFragmentByTag("HOTMART_BUY").getArguments().getString("URL");
    }

    /** Opens the AttachmentActivity the app started and answers how many pages it shows. */
    private static int attachmentPages(MainActivity a) {
        // getNextStartedActivity takes the intent off the queue, so each call answers the next
        // activity started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), intent.getComponent().getClassName());
        // Built here rather than through launch, so closeActivities does not destroy it.
        AttachmentActivity viewer = Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
        return ((ViewPager) viewer.findViewById(R.id.attachment_pager)).getAdapter().getCount();
    }

    @Test
    public void menuListViewerAndTutorialOnce() throws Exception {
        MainActivity a = start();
        View menu = a.findViewById(R.id.container);
        // "0/7": none of the 7 lessons in the sample config is watched yet.
        assertEquals("0/7", text(menu, R.id.mainmenu_progressbar_text));
        assertTrue(Integer.parseInt(text(menu, R.id.mainmenu_online_value)) >= 593);

        begin(a);
        View r1 = row(a, 1);
        assertEquals("Bienvenida al curso", text(r1, R.id.title));
        assertEquals("#1", text(r1, R.id.LessonDetailsNumber));
        assertEquals(R.mipmap.watched_off, icon(r1, R.id.lesson_watched));
        assertEquals(R.drawable.icon_play, icon(r1, R.id.action_btn));
        assertEquals(R.drawable.icon_blocked, icon(row(a, 5), R.id.action_btn));
        // Row 3 is the text lesson, which has no action button.
        assertEquals(View.GONE, row(a, 3).findViewById(R.id.action_btn).getVisibility());

        Fragment page = open(a, 2);
        // Row 2 lands on pager item 1, because pager items count from 0 and lesson rows from 1.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.lessons_pager)).getCurrentItem());
        assertEquals("El palacio de la memoria", text(page.getView(), R.id.LessonDetailsTitle));
        // Clicking the overlay dismisses the tutorial and records it in UserData, so opening
        // lesson 4 below must not show it again.
        a.getSupportFragmentManager().findFragmentByTag(TutorialManager.TUTORIAL_TAG).getView().performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag(TutorialManager.TUTORIAL_TAG));
        assertTrue(UserData.Instance().TutorialCompleted("2131361867"));

        back(a);
        open(a, 4);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(TutorialManager.TUTORIAL_TAG));
    }

    @Test
    public void playSlideshowTogglesShareAndRestart() throws Exception {
        MainActivity a = start();
        begin(a);
        Fragment video = open(a, 1);
        assertPlays(video, "lesson01");
        assertEquals(R.drawable.button_watched_on, icon(click(video, R.id.button_watched), R.id.button_watched));
        assertEquals(R.drawable.button_fav_on, icon(click(video, R.id.button_fav), R.id.button_fav));
        click(video, R.id.btn_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        // The share may come wrapped in a chooser; EXTRA_INTENT holds the actual send intent.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Estoy aprendiendo a memorizar con Memoria Ágil", share.getStringExtra(Intent.EXTRA_TEXT));

        back(a);
        click(open(a, 2), R.id.action_container);
        // Lesson 2 is a slideshow, and its action opens AttachmentActivity with its 3 images.
        assertEquals(3, attachmentPages(a));

        MainActivity again = restart();
        // The watched and favourite flags set on lesson 1 survive the restart, so progress reads
        // 1/7.
        assertEquals("1/7", text(again.findViewById(R.id.container), R.id.mainmenu_progressbar_text));
        begin(again);
        assertEquals(R.mipmap.watched_on, icon(row(again, 1), R.id.lesson_watched));
        assertEquals(R.mipmap.fav_on, icon(row(again, 1), R.id.lesson_fav));
    }

    @Test
    public void locks_profileDateAndLessonCountdown_textOnlyUnlocked() throws Exception {
        // Without a saved profile the app shows the PROFILE screen first, and profile-locked
        // lessons stay locked.
        prefs().edit().remove("user_profile").commit();
        MainActivity a = start();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("PROFILE")); // the profile screen asks first
        back(a);
        begin(a);
        View text = open(a, 3).getView();
        // A locked text lesson hides its description.
        assertEquals(View.GONE, text.findViewById(R.id.LessonDetailsDescription).getVisibility());
        back(a);

        String lockDate = UserData.Instance().GetLessons().get(6).getLockedDate();
        // Lesson 6 is locked until a date; the expected text is built from the date stored in the
        // model.
        assertEquals(String.format(a.getString(R.string.lesson_locked_date), lockDate), text(open(a, 6).getView(), R.id.locked_text));
        back(a);

        // Lesson 5 is locked until lesson #1 has been watched.
        assertEquals(String.format(a.getString(R.string.lesson_locked_reason), "#1"), text(open(a, 5).getView(), R.id.locked_text));
        back(a);
        click(open(a, 1), R.id.action_container); // watching lesson 1 starts lesson 5's 30 minutes
        back(a);
        View counting = open(a, 5).getView();
        String first = text(counting, R.id.locked_text);
        // The countdown starts at 30 minutes, so the first reading is 00:30:00 or, if a second has
        // already passed, 00:29:xx.
        assertTrue(first, first.contains("00:29:") || first.contains("00:30:00"));
        // A change in the text within 3 s shows that the page's timer is ticking.
        assertTrue(waitFor(() -> !text(counting, R.id.locked_text).equals(first), 3000));

        // 31 minutes later (lesson 1's view date moved back) lesson 5 is open, and so is the text
        // lesson once the profile is complete.
        Utils.SaveUserData("videoDates", "{\"lesson01\":" + (System.currentTimeMillis() - 31 * 60000L) + "}", a);
        // This profile has no "posted" flag, yet it is enough to unlock the text lesson.
        prefs().edit().putString("user_profile", "{\"name\":\"Ana\",\"mail\":\"ana@example.com\",\"conditions\":true}").commit();
        MainActivity later = restart();
        begin(later);
        assertEquals(R.drawable.icon_play, icon(row(later, 5), R.id.action_btn));
        assertEquals(View.GONE, open(later, 5).getView().findViewById(R.id.locked_text).getVisibility());
        back(later);
        View unlocked = open(later, 3).getView();
        assertEquals(View.VISIBLE, unlocked.findViewById(R.id.LessonDetailsDescription).getVisibility());
        assertEquals("Resumen\n\nRepasa cada día.", text(unlocked, R.id.LessonDetailsDescription).trim());
    }

    @Test
    public void locks_profileOpensProfileAndButtonLessonCountsDown() throws Exception {
        // The sample config with lesson 3 (profile lock) as a video and lesson 5 as a button lesson.
        serveConfig("\"Resumen del curso\", \"category\": \"text\"", "\"Resumen del curso\", \"category\": \"video\"",
                "\"Números y fechas\", \"category\": \"video\"", "\"Números y fechas\", \"category\": \"videoButton\"");
        prefs().edit().remove("user_profile").commit();
        MainActivity a = start();
        // Cleared once the config has been loaded, so later tests get the unchanged sample config.
        System.clearProperty("standin.config");
        // Leaves the PROFILE screen that opens at start.
        back(a);
        begin(a);
        click(open(a, 3), R.id.action_container);
        // Clicking a video that is locked by the profile opens the profile screen.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("PROFILE").isVisible());
        // Two pops: the profile screen, then the lesson viewer.
        back(a);
        back(a);
        click(open(a, 1), R.id.action_container);
        back(a);
        String locked = text(open(a, 5).getView(), R.id.locked_text);
        assertTrue(locked, locked.contains("00:29:") || locked.contains("00:30:00"));
    }

    /**
     * Leaves a locked page for the offer its banner opens and comes back, so that the page's view
     * is made again, then checks that the old view's lock timer stopped.
     */
    private static void assertOldTimerStopsOnReturn(MainActivity a, Fragment page) throws Exception {
        // Reads the page's private timer field by reflection, so the timer can be compared after
        // the view is made again.
        Field field = page.getClass().getDeclaredField("timer");
        field.setAccessible(true);
        Timer old = (Timer) field.get(page);
        // The banner opens an offer that replaces the viewer; popping it back makes the page
        // create its view again.
        click(page, R.id.banner_image);
        back(a);
        layout(a);
        assertNotSame(old, field.get(page));
        try {
            // Timer.schedule throws IllegalStateException once a timer has been cancelled, so
            // reaching fail means the old timer was not stopped.
            old.schedule(new TimerTask() { public void run() { } }, 60000);
            fail(page.getClass().getSimpleName() + ": the old view's timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void locks_pagesMadeAgainStopTheirOldTimers() throws Exception {
        prefs().edit().remove("user_profile").commit();
        MainActivity a = start();
        back(a);
        begin(a);
        assertOldTimerStopsOnReturn(a, open(a, 3)); // text lesson locked by the profile
        back(a);
        assertOldTimerStopsOnReturn(a, open(a, 5)); // video lesson locked by lesson 1
        drawer(a, R.id.extra_lessons);
        assertOldTimerStopsOnReturn(a, open(a, 2)); // extra lesson locked by lesson 2
    }

    @Test
    public void buttonAndWebinarOpenCheckoutWithActionUrl() throws Exception {
        MainActivity a = start();
        begin(a);
        Fragment button = open(a, 4);
        assertPlays(button, "lesson04");
        click(button, R.id.lesson_button_action);
        // The checkout address ends with the lesson's offer, e.g. off=lesson04 for lesson 4.
        assertTrue(checkoutUrl(a).endsWith("/hotmart/checkout?off=lesson04"));
        back(a);
        // Two pops: the checkout, then the viewer, back to the list.
        back(a);
        click(open(a, 7), R.id.webinar_button_begin);
        assertTrue(checkoutUrl(a).endsWith("/genndi/webinar"));
    }

    @Test
    public void drawerExtraLessonsAndWallpapers() throws Exception {
        MainActivity a = start();
        begin(a);
        click(open(a, 2), R.id.action_container); // viewing lesson 2 starts extra02's 60 minutes
        drawer(a, R.id.extra_lessons);
        // Clearing the log means only the analytics events from opening extra01 are checked below.
        ShadowLog.clear();
        assertPlays(open(a, 1), "extra01");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("LessonView {videoId=extra01}")));
        back(a);
        String locked = text(open(a, 2).getView(), R.id.locked_text);
        // extra02's countdown starts at 60 minutes, so the reading is 01:00:00 or 00:59:xx.
        assertTrue(locked, locked.contains("00:59:") || locked.contains("01:00:00"));

        drawer(a, R.id.wallpapers);
        // The wallpapers item opens AttachmentActivity with 3 pages.
        assertEquals(3, attachmentPages(a));
    }
}
