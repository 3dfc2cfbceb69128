/*
 * Handles the reading reminder alarm. When the broadcast carries the reminder action, it reads the
 * signed-in user's record from Firebase once, then fetches each of that user's book instances. If
 * any book has fewer pages read than its total, it posts one notification, picked at random from
 * five title and body pairs. Any other broadcast, including one whose null action makes the check
 * throw, schedules the daily 18:30 reminder again. The notificationSent field is shared by all the
 * book callbacks started from one receiver instance, so that instance sends at most one
 * notification.
 */
package co.uk.TorreTor.readingplanner.Notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.UI.ReadingPlanner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Receiver to alert app when the current time matches the alarm set-up to perform a book notification alert.
 */
public class AlarmReceiver extends BroadcastReceiver {

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Set by the first unfinished book found, so that later book callbacks from the same receiver
     * skip sending another notification.
     */
    private boolean notificationSent = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("alarmDebug", "Alarm received");
        try {
            // The action must match the one set in Alarm.add and createNewAlarm. An intent with no
            // action returns null here, and equals then throws; the catch below turns that into an
            // alarm reset.
            if (intent.getAction().equals("192837")) {
                //Handles the firebase call and check
                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                // With no signed-in user nothing happens, and the alarm already scheduled stays in
                // place.
                if (mAuth.getCurrentUser() != null) {
                    final String uid = mAuth.getCurrentUser().getUid();
                    // Reads Users/<uid> once. The callback runs asynchronously, after this call
                    // has returned.
                    FirebaseDatabase.getInstance().getReference().child("Users").child(uid)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    User user = dataSnapshot.getValue(User.class);
                                    // A user with no stored record has no books to remind of.
                                    if (user != null) checkForActiveBooks(user, context);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Log.w("ContentValues", "loadPost:onCancelled", databaseError.toException());
                                    Log.d("firebase", "User detail error");
                                }
                            });
                }
            } else {
                //Not an alarm callback reset
                createNewAlarm(context);
            }
        } catch (Exception e) {
            //Intent without the alarm action invoked the receiver, reset the alarm
            createNewAlarm(context);
        }
    }

    /**
     * Recreates the daily reading reminder alarm.
     */
    private void createNewAlarm(Context context) {
        Log.d("alarmDebug", "Alarm type, boot time alarm");
        // Unlike Alarm.add, no day is added here, so the first trigger is today at 18:30 even when
        // that time has already passed.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 30);
        // Create intent and add an action to identify the alarm
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction("192837");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code 192837 and the action both match Alarm.add, so this PendingIntent
        // equals the earlier one. Setting an alarm with it replaces the existing alarm rather than
        // adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 192837, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Set the alarm to repeat daily and be inexact
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        Log.d("alarmDebug", "Alarms Set");
    }

    /**
     * Checks for active book instances
     */
    private void checkForActiveBooks(User user, Context context) {
        Log.d("alarmDebug", "Check for active book.");
        // Starts one single-value read per stored ID. An empty list starts no reads, so no
        // notification is sent.
        for (String bookInstanceID : user.getBookInstances()) {
            Log.d("alarmDebug", "Check " + bookInstanceID);
            //Fetch the each book and assess if any are unfinished.
            FirebaseDatabase.getInstance().getReference().child("BookInstances").child(bookInstanceID)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.d("Firebase user books", "Snapshot response: " + dataSnapshot);
                            BookInstance bookInstance = dataSnapshot.getValue(BookInstance.class);
                            Log.d("Firebase user books", "Book response: " + bookInstance);
                            //Missing book instances are skipped
                            if (bookInstance != null) {
                                try {
                                    //Assess if the pages read < total
                                    int totalPages = (int) Double.parseDouble(bookInstance.getTotalPages());
                                    int pagesRead = bookInstance.getPagesRead().intValue();
                                    // For example, 350 total with 120 read notifies, while 350
                                    // with 350 read does not. Setting the flag before sending
                                    // keeps later callbacks from sending a duplicate.
                                    if (totalPages > pagesRead && !notificationSent) {
                                        notificationSent = true;
                                        Log.d("alarmDebug", "Active book confirmed," + totalPages + "/" + pagesRead);
                                        sendNotification(context, true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.w("ContentValues", "loadPost:onCancelled", databaseError.toException());
                        }
                    });
        }
    }

    /**
     * Send a notification to the user of awaiting book if one is present.
     */
    private static void sendNotification(Context context, boolean bookCheck) {
        Log.d("alarmDebug", "Send notification.");
        if (bookCheck) {
            Intent openAppIntent = new Intent(context, ReadingPlanner.class);
            // Tapping the notification opens ReadingPlanner. FLAG_UPDATE_CURRENT with request code
            // 0 reuses the same PendingIntent on each reminder.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            //Notification varied name pool
            HashMap<String, String> notificationTitles = new HashMap<String, String>();
            // Titles are the map keys and bodies the values. If two title strings were equal, the
            // later put would overwrite the earlier one and shrink the pool.
            notificationTitles.put(context.getString(R.string.notificationTitle1), context.getString(R.string.notificationBody1));
            notificationTitles.put(context.getString(R.string.notificationTitle2), context.getString(R.string.notificationBody2));
            notificationTitles.put(context.getString(R.string.notificationTitle3), context.getString(R.string.notificationBody3));
            notificationTitles.put(context.getString(R.string.notificationTitle4), context.getString(R.string.notificationBody4));
            notificationTitles.put(context.getString(R.string.notificationTitle5), context.getString(R.string.notificationBody5));
            Random random = new Random();
            List<String> keys = new ArrayList<String>(notificationTitles.keySet());
            // Copies the keys into a list so a random index can select a title, then looks up its
            // body. Each distinct title has an equal chance.
            String notificationTitle = keys.get(random.nextInt(keys.size()));
            String notificationBody = notificationTitles.get(notificationTitle);
            //Initialising the app notification within the notification manager
            String CHANNEL_ID = "READING_ALERT";
            String channelName;
            String channelDescription;
            // Notification channels exist only from Android O onward. Creating a channel whose ID
            // already exists does not add a duplicate, so this is repeated on every reminder.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                channelName = context.getString(R.string.channel_name);
                channelDescription = context.getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
                channel.setDescription(channelDescription);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationBody)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed ID means a new reminder replaces one still on screen instead of stacking
            // beside it.
            int notificationId = 1;
            notificationManager.notify(notificationId, builder.build());
        }
    }
}
