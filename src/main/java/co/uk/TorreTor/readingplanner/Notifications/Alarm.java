package co.uk.TorreTor.readingplanner.Notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Setup/Add an alarm to remind user of book update. Sets up repeating interval notification.
 */
public class Alarm {

    public static void add(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first trigger is tomorrow at 18:30 local time. Seconds and milliseconds are kept
        // from the current time.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 30);

        // Create intent and add an action to identify the alarm
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // The action and the request code 192837 must match those used in AlarmReceiver. Otherwise
        // the cancel below misses the alarm and the receiver treats the broadcast as a reset.
        alarmIntent.setAction("192837");

        //Create alarm manager instance
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //Deletes and clear any existing alarm to prevent conflicts
        try {
            // FLAG_NO_CREATE returns null when no such alarm exists. The resulting
            // NullPointerException is what the catch absorbs.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 192837, alarmIntent, PendingIntent.FLAG_NO_CREATE);
            pendingIntent.cancel();
        }catch (Exception e){
            //Alarm doesn't exist.
        }
        //Rebuild alarm
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 192837, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Set the new repeating alarm
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
