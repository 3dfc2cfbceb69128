/*
 * Shows the user's level progress, reading challenge states and badges, using the User passed in
 * the USER extra. onCreate fills the circular progress view and its caption from the user's
 * experience values and wires the back button to ReadingList. It then fills the daily and weekly
 * challenge views from Rewards.collectOpportunityState. Finally it sets each badge image from
 * Badge.getStatus.
 */
package co.uk.TorreTor.readingplanner.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import co.uk.TorreTor.readingplanner.Badges.Badge;
import co.uk.TorreTor.readingplanner.Objects.Rewards;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;

import java.util.LinkedHashMap;

public class ReadingUser  extends Activity {
    /**
     * Set from the USER extra in onCreate and read by the back button and by updateBadges, so it
     * must be assigned before either runs.
     */
    User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user);

        Intent incomingIntent = getIntent();
        currentUser = (User) incomingIntent.getExtras().getSerializable("USER");
        Log.d("RECEIVED_USER", "User " + currentUser.getFirebaseIdentifier());

        //GOAL PROGRESS
        //Update goal progress bar
        CircleProgressView progressView = findViewById(R.id.circleView);
        // The arc shows outstanding experience out of the experience goal. Because of
        // TextMode.TEXT, the centre shows the level text rather than a percentage.
        progressView.setValue(currentUser.getOutstandingExperience());
        progressView.setMaxValue(currentUser.getExperienceGoal());
        progressView.setBarColor(getResources().getColor(R.color.InProgress), getResources().getColor(R.color.Complete));
        progressView.setText("" + currentUser.getUserLevel());
        progressView.setTextMode(TextMode.TEXT);

        //update progress text on circle
        TextView pagesRemainingText = findViewById(R.id.pagesToLevelUp);
        // Shows the same two values as a fraction. Example: 40 experience toward a goal of 100
        // reads "40/100".
        pagesRemainingText.setText(currentUser.getOutstandingExperience() + "/" + currentUser.getExperienceGoal());


        ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves by starting ReadingList with a new Intent, carrying the user as USER.
                Intent i = new Intent(ReadingUser.this, ReadingList.class);
                i.putExtra("USER", currentUser);
                //return to the reading list
                startActivity(i);
            }
        });


        //Update daily and weekly challenges
        updateDailyChallenge();
        updateWeeklyChallenge();

        updateBadges();
    }


    //Update daily challenge
    private LinearLayout updateDailyChallenge (){
        Rewards rewardController = new Rewards();
        // LinkedHashMap keeps insertion order. The DAILY request drives one date label and one
        // status icon.
        LinkedHashMap<String, Boolean> rewards = rewardController.collectOpportunityState("DAILY", this);

        TextView date = findViewById(R.id.dailyReadingDate);
        ImageView checkBox = findViewById(R.id.dailyStatus);

        // Each pass overwrites the same label and icon, so only the last entry stays visible. An
        // empty map leaves both as the layout defines them.
        for (String key : rewards.keySet()) {
            date.setText(key);
            if (rewards.get(key)) {
                checkBox.setImageResource(R.drawable.book_complete);
            } else {
                checkBox.setImageResource(R.drawable.target_missed);
            }
        }
            // Always returns null, and onCreate ignores the result.
            return null;
    }


    private LinearLayout updateWeeklyChallenge(){
        Rewards rewardController = new Rewards();
        LinkedHashMap<String, Boolean> rewards = rewardController.collectOpportunityState("WEEKLY", this);

        ImageView weeklyCheckBox = findViewById(R.id.weeklyStatus);
        ImageView dailyCheckBox1 = findViewById(R.id.w1Status);
        ImageView dailyCheckBox2 = findViewById(R.id.w2Status);
        ImageView dailyCheckBox3 = findViewById(R.id.w3Status);
        ImageView dailyCheckBox4 = findViewById(R.id.w4Status);
        ImageView dailyCheckBox5 = findViewById(R.id.w5Status);
        ImageView dailyCheckBox6 = findViewById(R.id.w6Status);
        ImageView dailyCheckBox7 = findViewById(R.id.w7Status);

        // Defaults set before reading the rewards: the week shows as met and every day as missed.
        // The loop below then marks met days and switches the week to missed on any false entry.
        weeklyCheckBox.setImageResource(R.drawable.book_complete);
        dailyCheckBox1.setImageResource(R.drawable.target_missed);
        dailyCheckBox2.setImageResource(R.drawable.target_missed);
        dailyCheckBox3.setImageResource(R.drawable.target_missed);
        dailyCheckBox4.setImageResource(R.drawable.target_missed);
        dailyCheckBox5.setImageResource(R.drawable.target_missed);
        dailyCheckBox6.setImageResource(R.drawable.target_missed);
        dailyCheckBox7.setImageResource(R.drawable.target_missed);

        //change value if met
        int counter = 1;
        // Entries map to day icons by position in insertion order, with counter running 1 to 7.
        // Entries past the seventh change no day icon, but a false one still marks the week
        // missed. Example: true, false, true marks days 1 and 3 complete, leaves day 2 missed and
        // shows the week as missed.
        for (String key : rewards.keySet()) {
            Log.d("WEEKLY_REWARD", key +" - " + rewards.get(key));
            if (rewards.get(key)) {
                if(counter == 1) {
                    dailyCheckBox1.setImageResource(R.drawable.book_complete);
                }
                else if(counter == 2) {
                    dailyCheckBox2.setImageResource(R.drawable.book_complete);
                }
                else if(counter == 3) {
                    dailyCheckBox3.setImageResource(R.drawable.book_complete);
                }
                else if(counter == 4) {
                    dailyCheckBox4.setImageResource(R.drawable.book_complete);
                }
                else if(counter == 5) {
                    dailyCheckBox5.setImageResource(R.drawable.book_complete);
                }
                else if(counter == 6) {
                    dailyCheckBox6.setImageResource(R.drawable.book_complete);
                }
                else if(counter == 7) {
                    dailyCheckBox7.setImageResource(R.drawable.book_complete);
                }
            } else {
                weeklyCheckBox.setImageResource(R.drawable.target_missed);
            }
            counter++;
        }
        return null;
    }



    /**
     * Each badge view is passed to Badge.getStatus together with the activity and the user. The
     * returned drawable resource id becomes that view's image. All fifteen views come from the
     * activity_user layout.
     */
    private void updateBadges(){

        ImageView readBooks1 = findViewById(R.id.readBooks1);
        ImageView readBooks2 = findViewById(R.id.readBooks2);
        ImageView readBooks3 = findViewById(R.id.readBooks3);
        ImageView readBooks4 = findViewById(R.id.readBooks4);

        ImageView readTime1 = findViewById(R.id.readTime1);
        ImageView readTime2 = findViewById(R.id.readTime2);
        ImageView readTime3 = findViewById(R.id.readTime3);
        ImageView readTime4 = findViewById(R.id.readTime4);

        ImageView readPages1 = findViewById(R.id.readPages1);
        ImageView readPages2 = findViewById(R.id.readPages2);
        ImageView readPages3 = findViewById(R.id.readPages3);
        ImageView readPages4 = findViewById(R.id.readPages4);

        ImageView subscriber = findViewById(R.id.subscriber);
        ImageView contributor = findViewById(R.id.contributor);
        ImageView other = findViewById(R.id.other);

        readBooks1.setImageResource(Badge.getStatus(this, currentUser,readBooks1));
        readBooks2.setImageResource(Badge.getStatus(this, currentUser, readBooks2));
        readBooks3.setImageResource(Badge.getStatus(this, currentUser,readBooks3));
        readBooks4.setImageResource(Badge.getStatus(this, currentUser,readBooks4));

        readTime1.setImageResource(Badge.getStatus(this, currentUser,readTime1));
        readTime2.setImageResource(Badge.getStatus(this, currentUser,readTime2));
        readTime3.setImageResource(Badge.getStatus(this, currentUser,readTime3));
        readTime4.setImageResource(Badge.getStatus(this, currentUser,readTime4));

        readPages1.setImageResource(Badge.getStatus(this, currentUser,readPages1));
        readPages2.setImageResource(Badge.getStatus(this, currentUser,readPages2));
        readPages3.setImageResource(Badge.getStatus(this, currentUser,readPages3));
        readPages4.setImageResource(Badge.getStatus(this, currentUser,readPages4));

        subscriber.setImageResource(Badge.getStatus(this, currentUser,subscriber));
        contributor.setImageResource(Badge.getStatus(this, currentUser,contributor));
        other.setImageResource(Badge.getStatus(this, currentUser,other));
    }


}
