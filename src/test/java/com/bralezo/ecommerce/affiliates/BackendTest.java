/*
 * Robolectric tests that run MainActivity's profile, contact, subscribe and webinar lesson screens
 * against a local HTTP backend. They check both what the backend received and the toasts and
 * dialogs the user saw. setUp takes a fresh backend and resets the app before each test, and
 * tearDown closes the activities left open. posted gives the URL-decoded bodies received under a
 * path, so form posts compare as plain text. The last two tests call BackEndApi and WebinarApi
 * directly, with schedules swapping the config options by reflection.
 */
package com.bralezo.ecommerce.affiliates;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.backend.BackEndApi;
import com.bralezo.ecommerce.affiliates.backend.WebinarApi;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;
import com.bralezo.ecommerce.affiliates.ui.FragmentLessonsViewer;
import com.bralezo.ecommerce.affiliates.ui.FragmentSubscribe;
import com.bralezo.standin.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import static com.bralezo.ecommerce.affiliates.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The profile, contact, subscribe and webinar lesson screens against the backend stand-in, and the backend rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest
{
    private static final String PROFILE = TestSupport.COMPLETE_PROFILE;
    private BackendStandIn backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        backend = TestSupport.backend();
        TestSupport.resetApp();
    }

    @After
    public void tearDown()
    {
        TestSupport.closeActivities();
    }

    /** Starts the app past the first session (with this saved profile unless null) until the lessons are in. */
    private MainActivity start(String profile) throws Exception
    {
        activity = TestSupport.startMain(profile);
        return activity;
    }

    private FragmentManager fm() { return activity.getSupportFragmentManager(); }
    private TextView text(int id) { return (TextView) activity.findViewById(id); }
    private void click(int id) { activity.findViewById(id).performClick(); idle(); }
    /**
     * Waits on a condition that never holds, so that 50 ms pass for posted UI work and short
     * background work to finish.
     */
    private void idle() { try { waitFor(() -> false, 50); } catch (Exception e) { throw new RuntimeException(e); } }
    /**
     * performIdentifierAction runs the menu item the way a tap in the drawer would.
     */
    private void drawer(int item) { ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0); idle(); }
    private void pickYear()
    {
        click(R.id.profile_birthyearContainer);
        // Accepts the picker's preselected year, which the first test shows is the current year
        // minus 18.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
    private void assertToast(int res) { assertEquals(activity.getString(res), ShadowToast.getTextOfLatestToast()); }

    private List<String> posted(String path) throws Exception
    {
        List<String> bodies = new ArrayList<String>();
        for (BackendStandIn.Request r : backend.received())
            if (r.path.startsWith(path)) bodies.add(URLDecoder.decode(r.body, "UTF-8"));
        return bodies;
    }

    @Test
    public void profileChecksSkipsSavesAndPostsTheLead() throws Exception
    {
        // No saved profile, so the profile screen opens by itself.
        start(null);
        assertTrue(waitFor(() -> fm().findFragmentByTag(Constants.PROFILE_FRAGMENT) != null, 3000));
        click(R.id.profile_button_ok);
        // The checks come in a fixed order: mail, then missing fields, then terms; each step below
        // gets past one check and meets the next.
        assertToast(R.string.profile_mail_incorrect);
        text(R.id.profile_mail).setText("ana.example.com");
        click(R.id.profile_button_ok);
        assertToast(R.string.profile_mail_incorrect);
        // A failed check stores nothing, not even the rejected mail.
        assertEquals("", UserData.Instance().getProfile().getProperty(UserProfile.MAIL));
        text(R.id.profile_mail).setText("ana@example.com");
        click(R.id.profile_button_ok);
        assertToast(R.string.profile_missing_data);
        text(R.id.profile_name).setText("Ana9 Pérez");
        // Digits are removed from the name as it is typed.
        assertEquals("Ana Pérez", text(R.id.profile_name).getText().toString());
        pickYear();
        assertEquals("" + (Calendar.getInstance().get(Calendar.YEAR) - 18), text(R.id.profile_birthyear).getText().toString());
        click(R.id.profile_button_ok);
        assertToast(R.string.profile_terms_not_accepted);

        // Skipping closes the screen without saving what was typed.
        click(R.id.profile_button_skip);
        assertTrue(waitFor(() -> fm().findFragmentByTag(Constants.PROFILE_FRAGMENT) == null, 2000));
        assertEquals("", UserData.Instance().getProfile().getProperty(UserProfile.NAME));

        drawer(R.id.user_profile_settings);
        text(R.id.profile_name).setText("Ana Pérez");
        text(R.id.profile_mail).setText("ana@example.com");
        pickYear();
        click(R.id.contact_terms_radio);
        click(R.id.comercial_terms_radio);
        click(R.id.profile_button_ok);
        assertTrue(waitFor(() -> fm().findFragmentByTag(Constants.PROFILE_FRAGMENT) == null, 2000));
        // Saving sets the posted flag and sends exactly one lead, so the test waits for both
        // together.
        assertTrue(waitFor(() -> UserData.Instance().getProfile().getBoolProperty(UserProfile.PROFILE_POSTED) && posted("/lead").size() == 1, 5000));
        // The profile goes as JSON under /api/profile, and the lead goes as a form under /lead.
        JSONObject sent = new JSONObject(posted("/api/profile").get(0));
        assertEquals("Ana Pérez", sent.getString("name"));
        assertEquals("ana@example.com", sent.getString("mail"));
        assertEquals("name=Ana Pérez&mail=ana@example.com", posted("/lead").get(0));

        TestSupport.resetApp();
        // After a reset, the profile saved above is read back and counts as complete.
        start(null);
        assertEquals("ana@example.com", UserData.Instance().getProfile().getProperty(UserProfile.MAIL));
        assertTrue(UserData.Instance().getProfile().Completed());
    }

    @Test
    public void contactChecksPostsTheTemplateAndShowsTheOutcome() throws Exception
    {
        start(PROFILE);
        drawer(R.id.contact_us);
        text(R.id.contact_name).setText("Ana");
        text(R.id.contact_message).setText("Hola\nAdiós");
        click(R.id.contact_accept_button);
        assertToast(R.string.profile_missing_data);
        text(R.id.contact_email).setText("ana@example.com");
        text(R.id.contact_message).setText("");
        click(R.id.contact_accept_button);
        assertToast(R.string.profile_missing_data);
        text(R.id.contact_message).setText("Hola\nAdiós");
        click(R.id.contact_accept_button);
        assertToast(R.string.profile_terms_not_accepted);
        // Nothing reaches the backend while any check fails.
        assertTrue(backend.received().isEmpty());

        click(R.id.contact_terms_radio);
        click(R.id.contact_accept_button);
        assertTrue(waitFor(() -> dialogTitle().equals(activity.getString(R.string.contact_success_title)), 5000));
        String body = backend.received().get(0).body;
        // The body is an HTML template: each field ends in " <br>", and the newline in the message
        // turns into "<br>".
        assertTrue(body, body.contains("Nombre: Ana <br>Correo electronico: ana@example.com <br>Comentario: Hola<br>Adiós <br>"));
        // The profile JSON follows the contact fields in the same body.
        assertTrue(body, body.contains("Profile: <br>{\"name\":\"Ana\""));

        // With the backend down, the same screen shows the error dialog instead.
        backend.setDown(true);
        click(R.id.contact_accept_button);
        assertTrue(waitFor(() -> dialogTitle().equals(activity.getString(R.string.contact_error_title)), 5000));

        // an answer that comes after the screen is gone shows no dialog on it
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask.execute queues on the serial executor, so this latch holds back any AsyncTask
        // work submitted after it until countDown.
        AsyncTask.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        click(R.id.contact_accept_button);
        // The activities close while the post still waits its turn; only then is it let through.
        TestSupport.closeActivities();
        busy.countDown();
        // No new dialog may appear within a second of the late answer.
        assertFalse(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown, 1000));
    }

    private String dialogTitle()
    {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" rather than null when no dialog is showing, so waits can call equals on the
        // result.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    private String dialogMessage()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void subscribeShowsTheNextWebinarAndRegisters() throws Exception
    {
        start(PROFILE);
        // Moves the last interstitial time 121 s into the past before asking for an interstitial,
        // which here opens the webinar subscribe screen.
        UserData.Instance().lastInterstitialDisplayed -= 121000;
        Utils.ShowInterstitial(activity, false);
        assertNotNull(fm().findFragmentByTag(Constants.INTERSTITIAL_WEBINAR));
        assertEquals(activity.getString(R.string.subscribe_notice_webinar_date) + " 20:00", text(R.id.LessonDetailsDescription2).getText().toString());

        backend.setDown(true);
        click(R.id.subscribe_button_ok);
        assertEquals(activity.getString(R.string.subscribe_dialog_error_message), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // A failed registration leaves the preference empty.
        assertEquals("", Utils.ReadPreferences(UserData.WEBINAR_SUBSCRIBED, activity));

        backend.setDown(false);
        click(R.id.subscribe_button_ok);
        assertEquals(activity.getString(R.string.subscribe_dialog_message), dialogMessage());
        // The form keeps RegisterWebinar's order: webinarId, then name, then mail.
        assertEquals("webinarId=webinar-2026&name=Ana&mail=ana@example.com", posted("/api/webinar/register").get(0));
        // The saved value is the next webinar date in milliseconds.
        assertEquals("" + WebinarApi.GetNextWebinarDate().getTimeInMillis(), Utils.ReadPreferences(UserData.WEBINAR_SUBSCRIBED, activity));

        // with no webinar ahead the subscription is still saved and answered
        schedules();
        Utils.OpenFragmentWithTag(fm(), new FragmentSubscribe(), Constants.INTERSTITIAL_WEBINAR);
        click(R.id.subscribe_button_ok);
        assertEquals(activity.getString(R.string.subscribe_dialog_message), dialogMessage());
        assertEquals("0", Utils.ReadPreferences(UserData.WEBINAR_SUBSCRIBED, activity));
    }

    @Test
    public void webinarLessonPostsTheLeadOnce() throws Exception
    {
        start(PROFILE);
        // Finds the first lesson whose category is webinar.
        int index = 0;
        while (!UserData.Instance().GetLessons().get(index).getCategory().equals("webinar")) index++;
        for (int open = 0; open < 2; open++)
        {
            // index - 1 is what the lesson list passes to the viewer for a row, so the viewer
            // opens on the webinar lesson.
            Utils.OpenFragment(fm(), FragmentLessonsViewer.newInstance(index - 1, UserData.UIMode.ALL));
            idle();
            assertNotNull(activity.findViewById(R.id.webinar_button_begin));
            // Acceptance of the sign-up sets the profile's webinar01 flag.
            assertTrue(waitFor(() -> UserData.Instance().getProfile().getBoolProperty("webinar01"), 5000));
            waitFor(() -> false, 300);
            // There is still one sign-up after the second opening, because the flag set by the
            // first keeps the lesson from posting again.
            assertEquals(1, posted("/webinar/signup").size());
            fm().popBackStackImmediate();
        }
        assertEquals("name=Ana&mail=ana@example.com", posted("/webinar/signup").get(0));
    }

    @Test
    public void getDataIsNullWhenTheStorageFailsOrAnswersNoJson() throws Exception
    {
        // With the backend up, the config arrives and holds lessons.
        assertTrue(BackEndApi.GetData().has("lessons"));
        backend.setDown(true);
        assertNull(BackEndApi.GetData());
        backend.setDown(false);
        // Points the storage at a path whose answer is not a JSON object, which GetData turns into
        // null.
        System.setProperty("storage.url", backend.baseUrl() + "/pages");
        assertNull(BackEndApi.GetData());
        TestSupport.backend();
    }

    @Test
    public void nextWebinarIsTheNearestFutureOneAcrossTheWeekEnd() throws Exception
    {
        SimpleDateFormat f = new SimpleDateFormat("EEE HH:mm", Locale.ENGLISH);
        // passed is two minutes ago at whole minutes, so its "EEE HH:mm" text parses back to the
        // same time of day.
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -2);
        passed.set(Calendar.SECOND, 0);
        passed.set(Calendar.MILLISECOND, 0);
        Calendar yesterday = (Calendar) passed.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar threeDaysAgo = (Calendar) passed.clone();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);

        // Worked case: the entry from two minutes ago moves 7 days on, yesterday's lands 6 days
        // ahead and three days ago's lands 4 days ahead, so the last one wins; "Someday" does not
        // parse and is skipped.
        schedules(f.format(passed.getTime()), f.format(yesterday.getTime()), f.format(threeDaysAgo.getTime()), "Someday");
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(threeDaysAgo.getTime(), WebinarApi.GetNextWebinarDate().getTime());
        // An entry that passed minutes ago means next week, not today.
        schedules(f.format(passed.getTime()));
        passed.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(passed.getTime(), WebinarApi.GetNextWebinarDate().getTime());
        schedules();
        assertNull(WebinarApi.GetNextWebinarDate());
    }

    private void schedules(String... entries) throws Exception
    {
        // Replaces the whole config object, so only webinarSchedules is set while a test runs.
        Field options = UserData.class.getDeclaredField("configOptions");
        options.setAccessible(true);
        JSONArray array = new JSONArray();
        for (String entry : entries) array.put(entry);
        options.set(UserData.Instance(), new JSONObject().put(Constants.WEBINAR_SCHEDULES, array));
    }
}
