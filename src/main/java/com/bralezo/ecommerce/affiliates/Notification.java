/*
 * Schedules local reminders and turns them into system notifications. setAlarm sets an exact
 * wake-up alarm that broadcasts INTENT_ACTION_NAME carrying a request code; NotificationReceiver
 * passes that code to show, which picks the title and text and posts the notification. The request
 * code is reused as the PendingIntent request code and as the notification id, so each code has at
 * most one pending alarm and one visible notification. cancelNotifications and cancelAlarms clear
 * these.
 */
package com.bralezo.ecommerce.affiliates;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Calendar;

/**
 * Extending NotificationCompat makes its constants, such as DEFAULT_LIGHTS, reachable as
 * Notification.X below; inside this package the name refers to this class, not
 * android.app.Notification.
 */
public class Notification extends NotificationCompat {

    public final static String INTENT_ACTION_NAME = "notification_alarm";
    public final static String REQUEST_CODE_INTENT_PARAM = "requestcode";

    public static final String CHANNEL_ID = "notification";

    public static void show(Context context, int requestCode) {

        // Codes 774, 775 and 777 each have their own webinar text, 778 and 779 share one, and any
        // other code, including 0, gets the general title and text.
        switch( requestCode ) {
            case 774:
                createNotification(context, requestCode, context.getString(R.string.notification_webinar_title), context.getString(R.string.notification_webinar_content1));
                break;
            case 775:
                createNotification(context, requestCode, context.getString(R.string.notification_webinar_title), context.getString(R.string.notification_webinar_content2));
                break;
            case 777:
                createNotification(context, requestCode, context.getString(R.string.notification_webinar_title), context.getString(R.string.notification_webinar_content3));
                break;
            case 778:
            case 779:
                createNotification(context, requestCode, context.getString(R.string.notification_webinar_title), context.getString(R.string.notification_webinar_content4));
                break;
            default:
                createNotification(context, requestCode, context.getString(R.string.notification_title), context.getString(R.string.notification_content));
                break;
        }
    }

    private static void createNotification(Context context, int requestCode, String title, String content) {

        // Tapping the notification opens the app's launcher activity; the request code keeps each
        // PendingIntent distinct.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_DEFAULT);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            mBuilder.setSmallIcon(R.drawable.noti_icon);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        }
        else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting again with the same request code replaces the earlier notification rather than
        // adding one.
        notificationManager.notify(requestCode, mBuilder.build());
    }

    /**
     * The delay is in milliseconds from now, for example 60000 fires one minute later. Zero or
     * negative values set no alarm.
     */
    public static void setAlarm(Context context, long miliseconds, int requestCode) {

        if( miliseconds > 0 ) {
            Intent itAlarm = new Intent(INTENT_ACTION_NAME);
            itAlarm.putExtra(REQUEST_CODE_INTENT_PARAM, requestCode);
            // Intents with the same action match regardless of extras, so reusing a request code
            // returns the existing PendingIntent and the new alarm replaces the old one.
            PendingIntent pendingItAlarm = PendingIntent.getBroadcast(context, requestCode, itAlarm, 0);
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.setTimeInMillis(System.currentTimeMillis());
            alarmTime.setTimeInMillis(alarmTime.getTimeInMillis() + miliseconds);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            am.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingItAlarm);
        }
    }

    public static void cancelNotifications(Context context) {

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }

    public static void cancelAlarms(Context context, int howMany) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancels only request codes 0 through howMany-1, for example howMany 3 checks 0, 1 and 2;
        // FLAG_NO_CREATE returns null for codes with no alarm, which are skipped.
        for(int i=0;i<howMany;i++) {
            Intent it = new Intent(Notification.INTENT_ACTION_NAME);
            PendingIntent pendingItAlarm = PendingIntent.getBroadcast(context, i, it, PendingIntent.FLAG_NO_CREATE);
            if(pendingItAlarm != null)
                am.cancel(pendingItAlarm);
        }
    }


}
