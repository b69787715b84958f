/*
 * Tests the reminder alarms set when the main activity leaves the screen, the notifications they
 * post when fired, and what a new start clears. The activity runs through a controller, so pause,
 * stop and destroy are stepped by hand. Alarms are read from the shadow alarm manager and keyed by
 * request code: lesson alarms take 0, 1 and so on in list order, and the webinar ones use 774, 775
 * and 777.
 */
package com.bralezo.ecommerce.affiliates;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.bralezo.ecommerce.affiliates.model.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders set when the app leaves the screen, shown when they fire, cancelled on start. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.backend();
        TestSupport.resetApp();
    }

    @After
    public void tearDown()
    {
        TestSupport.closeActivities();
    }

    /** The scheduled alarms by request code. */
    private static Map<Integer, ShadowAlarmManager.ScheduledAlarm> Alarms(Context context)
    {
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
        {
            alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        }
        return alarms;
    }

    private static void AssertAround(long expected, ShadowAlarmManager.ScheduledAlarm alarm)
    {
        // Lock dates have minute precision.
        assertTrue("trigger " + alarm.triggerAtTime + " expected about " + expected, Math.abs(alarm.triggerAtTime - expected) < 2 * 60000L);
    }

    @Test
    public void leavingSetsAlarmsTheyPostTheirTextsAndStartingAgainCancelsTheCountedOnes() throws Exception
    {
        // The sample config with lesson06 a month ahead: alarms that far keep their time.
        TestSupport.serveConfig("{{days:2}}", "{{days:30}}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waits up to 5000 ms for the lessons before any date is saved or the screen is left.
        assertTrue(TestSupport.waitFor(() -> UserData.Instance().RetrieveLessonsCompleted(), 5000));
        System.clearProperty("standin.config");

        long now = System.currentTimeMillis();
        // The webinar is set 40 days ahead, 3,456,000,000 ms.
        long webinar = now + 40 * 86400000L;
        // Saving lesson01's date now is what places lesson05's alarm 30 minutes from now.
        UserData.Instance().SaveLessonDate("lesson01");
        Utils.SaveUserData(UserData.WEBINAR_SUBSCRIBED, "" + webinar, activity);
        // Pause then stop is the leaving that schedules the alarms.
        controller.pause().stop();

        // lesson05 (30 min after lesson01) and lesson06 (date 30 days ahead) in list order, then
        // the webinar at its start, 15 and 60 minutes before.
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = Alarms(activity);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 774, 775, 777)), alarms.keySet());
        AssertAround(now + 30 * 60000L, alarms.get(0));
        AssertAround(now + 30 * 86400000L, alarms.get(1));
        AssertAround(webinar, alarms.get(777));
        AssertAround(webinar - 15 * 60000L, alarms.get(775));
        AssertAround(webinar - 60 * 60000L, alarms.get(774));

        // Fired alarms reach NotificationReceiver through the manifest.
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Only 775 and 0 are fired; each posts its notification under its own request code as the
        // id.
        alarmManager.fireAlarm(alarms.get(775));
        alarmManager.fireAlarm(alarms.get(0));
        // Idling the main looper lets the fired broadcasts be delivered and handled.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(activity.getString(R.string.notification_webinar_title), shadowOf(notifications.getNotification(775)).getContentTitle());
        assertEquals(activity.getString(R.string.notification_webinar_content2), shadowOf(notifications.getNotification(775)).getContentText());
        assertEquals(activity.getString(R.string.notification_title), shadowOf(notifications.getNotification(0)).getContentTitle());
        assertEquals(activity.getString(R.string.notification_content), shadowOf(notifications.getNotification(0)).getContentText());

        // A new start clears the notifications and the counted (lesson) alarms; the webinar's stay.
        controller.destroy();
        // The reset between destroy and the new launch makes the start behave like a fresh one.
        TestSupport.resetApp();
        TestSupport.launch(MainActivity.class, null);
        assertEquals(0, notifications.size());
        // Lesson code 1 was never fired yet is gone, so the start cancelled it, while the webinar
        // codes 774 and 777 remain.
        assertEquals(new HashSet<>(Arrays.asList(774, 777)), Alarms(activity).keySet());
    }
}
