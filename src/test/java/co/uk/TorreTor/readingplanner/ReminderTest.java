/*
 * Robolectric tests of the daily reading reminder: the alarm the app keeps set and the
 * notification its receiver posts. dailyAlarm checks that exactly one alarm exists, repeating
 * daily at 18:30 on a given day and aimed at AlarmReceiver, and returns it so a test can fire it.
 * App start, boot and a receiver broadcast with another action each set the alarm again. The
 * reminder is posted while a book is unfinished, and not when none is, when no one is signed in,
 * or when the user record is gone.
 */
package co.uk.TorreTor.readingplanner;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Notifications.Alarm;
import co.uk.TorreTor.readingplanner.Notifications.AlarmReceiver;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.UI.ReadingPlanner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReminderTest extends AppTest {

    /**
     * Shared by every test; the alarm and notification managers are read through their Robolectric
     * shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Checks the one alarm set: daily, at 18:30 on the given day from today, to AlarmReceiver. */
    private ShadowAlarmManager.ScheduledAlarm dailyAlarm(int days) {
        // Exactly one alarm, so setting it again must replace the earlier one rather than add
        // another.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // Only the day of the year is compared, alongside the hour and minute.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        return alarm;
    }

    @Test
    public void alarmPostsOneReminderWhenABookIsUnfinished() {
        startApp();
        // After start-up the alarm is already set, for tomorrow.
        dailyAlarm(1);
        // Adding the alarm again still leaves one, as the next dailyAlarm check requires.
        Alarm.add(app);
        // Fires the alarm's pending broadcast; the idle lets the receiver post its notification.
        shadowOf(alarms).fireAlarm(dailyAlarm(1));
        idle(Duration.ZERO);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        String title = notification.extras.getString(Notification.EXTRA_TITLE);
        // Any one of the five reminder titles passes, and the actual title serves as the failure
        // message.
        assertTrue(title, Arrays.asList(app.getString(R.string.notificationTitle1), app.getString(R.string.notificationTitle2),
                app.getString(R.string.notificationTitle3), app.getString(R.string.notificationTitle4),
                app.getString(R.string.notificationTitle5)).contains(title));
        // Tapping the notification opens ReadingPlanner.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ReadingPlanner.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void noReminderWithoutAnUnfinishedBook() {
        // The receiver's reminder action; sent first with no one signed in, it posts nothing.
        Intent alarm = new Intent(app, AlarmReceiver.class).setAction("192837");
        app.sendBroadcast(alarm);
        idle(Duration.ZERO);

        signIn(true);
        User user = stored(User.class, "Users", FirebaseAuth.getInstance().getCurrentUser().getUid());
        BookInstance dracula = stored(BookInstance.class, "BookInstances", user.getBookInstances().get(0));
        // Adding 521 pages to the example book's 39 reaches its 560, so no book is left
        // unfinished.
        dracula.addProgressItem(new ProgressItem(dracula.getInstanceIdentifier(), "", "521", "", "12/08/2016"));
        new Firebase().updateBook(user, dracula);
        app.sendBroadcast(alarm);
        idle(Duration.ZERO);
        // The count covers both broadcasts so far.
        assertEquals(0, shadowOf(notifications).size());

        // With the user record removed, the reminder still is not posted.
        FirebaseDatabase.getInstance().getReference().child("Users").child(user.getFirebaseIdentifier()).removeValue();
        app.sendBroadcast(alarm);
        idle(Duration.ZERO);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootOrAnyOtherBroadcastSetsTheAlarmAgain() {
        // After a boot broadcast the alarm is set for today.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ZERO);
        dailyAlarm(0);

        // Cancelling first means the one alarm found next was set again by the receiver for the
        // other action.
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction("other"));
        idle(Duration.ZERO);
        dailyAlarm(0);
    }
}
