package co.uk.TorreTor.readingplanner.Objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import co.uk.TorreTor.readingplanner.R;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Daily, weekly and monthly reading challenges. Daily completion is stored as booleans in the
 * default SharedPreferences under "DAILY - " plus the zero-padded dd/MM/yyyy date. Weekly and
 * monthly completion are derived from those daily flags.
 */
public class Rewards {

    private int dailyBonus = 10; // xp bonus given for completing a daily task.
    private int weeklyBonus = 100; // xp bonus given for completing a weekly task.
    private int monthlyBonus = 1000; // xp bonus given for completing a monthly task.

    /* utility methods that prepare the current set of reward opportunities */
    public HashMap<String, String> collectOpportunities(Context context){
        HashMap<String, String> opportunities = new HashMap<>();
        opportunities.put("DAILY",context.getString(R.string.challengeDailyInstructionBody));
        opportunities.put("WEEKLY",context.getString(R.string.challengeWeeklyInstructionBody));
        opportunities.put("MONTHLY",context.getString(R.string.challengeMonthlyInstructionBody));
        return opportunities;
    }

    /* returns a key set and it is the responsibility of the overseeing class to convert the date
    * to a readable format when displaying a fragment.*/
        public LinkedHashMap<String, Boolean> collectOpportunityState(String opportunityStringConstant, Context context){
        // Insertion order is kept so days come out in calendar order for display.
        LinkedHashMap<String, Boolean> expectedTimeline = new LinkedHashMap<>();

        // get todays date (once again)
            Calendar c = Calendar.getInstance();
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        int monthOfYear = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        // Only the DAILY entry is keyed by this unpadded date. WEEKLY and MONTHLY entries are
        // keyed by the zero-padded format, so map keys differ in form between modes.
        String date = dayOfMonth+"/"+(monthOfYear+1)+"/"+year;

        /* retrieve preferences */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy"); // fixed format

            /* assess for daily completeness */
            if (opportunityStringConstant.equals("DAILY")) { // we are checking for today.
                // Must match the key written by redeemOpportunity exactly, so both use the same
                // fixed pattern.
                String dailyState = "DAILY - "+sdf.format(c.getTime());
                boolean completed = prefs.getBoolean(dailyState, false);
                expectedTimeline.put(date, completed);
            } else if (opportunityStringConstant.equals("WEEKLY")) { // iterate over the current week

                //get the max days for the week.
                Calendar cal = Calendar.getInstance();
                // For a seven-day week i runs 2 to 8, starting at Calendar.MONDAY. 8 is past
                // SATURDAY, and lenient Calendar carries it over to a Sunday. Which week is meant
                // follows the default locale's week fields.
                int maxDay = cal.getActualMaximum(Calendar.DAY_OF_WEEK);

                    /* iterate over the week and check if the associated day has been completed */
                    for (int i = 2; i < maxDay+2; i++) {
                        cal.set(Calendar.DAY_OF_WEEK, i);
                        System.out.println(sdf.format(cal.getTime()));
                    /* check to see if this day has been completed. */
                        String dailyState = "DAILY - "+sdf.format(cal.getTime());
                        boolean completed = prefs.getBoolean(dailyState, false);
                        expectedTimeline.put(sdf.format(cal.getTime()),completed);
                    }
            } else if (opportunityStringConstant.equals("MONTHLY")) { // iterate over the current month

                //get the max days for the month.
                Calendar cal = Calendar.getInstance();
                int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                    /* iterate over the month and check if the associated day has been completed */
                    for (int i = 1; i <= maxDay; i++) {
                        // Covers every day of the current month, 28 to 31 entries.
                        cal.set(Calendar.DAY_OF_MONTH, i);
                        System.out.println(sdf.format(cal.getTime()));
                    /* check to see if this day has been completed. */
                        String dailyState = "DAILY - "+sdf.format(cal.getTime());
                        boolean completed = prefs.getBoolean(dailyState, false);
                        expectedTimeline.put(sdf.format(cal.getTime()),completed);
                    }

            }
        return expectedTimeline;
    }

    /** method to reward a challenge. decisions will be conditional on which reward is being attempted. */
    public boolean redeemOpportunity(String challengeStringConstant, User user, Context context){
        Log.d("Rewards", "Award "+challengeStringConstant+" reward.");

        // get todays date (once again)
        Calendar c = Calendar.getInstance();
        // Starts true, so an unrecognised constant returns true without awarding anything.
        boolean rewarded = true;

        /* retrieve preferences */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy"); // fixed format

        if (challengeStringConstant.equals("DAILY")){ // we are checking for today.

            // string which identifiers todays challenge
            String dailyState = "DAILY - "+sdf.format(c.getTime());
            boolean completed = prefs.getBoolean(dailyState, false);

            /* if not completed complete for the first time only and set state accordingly */
            if (!completed){
                // we can add experience!
                SharedPreferences.Editor editor = prefs.edit();
                // The flag is written before the bonus is added, so a repeat call on the same day
                // returns false and awards nothing.
                editor.putBoolean(dailyState, true);
                // commit writes synchronously; its boolean result is not checked.
                editor.commit(); // store preferences
                user.addBonusExperience(dailyBonus, true, context);
            } else {
                rewarded = false;
            }
        } else if (challengeStringConstant.equals("WEEKLY")){ // we are checking the days of the week

            //get the max days for the week.
            Calendar cal = Calendar.getInstance();
            // Same Monday-to-Sunday walk as collectOpportunityState, so both show and judge the
            // same seven days.
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_WEEK);
            boolean challengeCompleted = true; // boolean to track challenge completion

            /* iterate over the week and check if the associated day has been completed */
            for (int i = 2; i < maxDay+2; i++) {
                cal.set(Calendar.DAY_OF_WEEK, i);
                /* check to see if this day has been completed. */
                String dailyState = "DAILY - "+sdf.format(cal.getTime());
                boolean completed = prefs.getBoolean(dailyState, false);

                /* the challenge fails if any daily challenge is not yet completed */
                if (!completed){
                    challengeCompleted = false;
                }
            }
            // Reports whether all days are done, even when the weekly bonus was already granted.
            rewarded = challengeCompleted;

            // if the challenge was completed and we have not already been rewarded then do so!
            String challengeState = "WEEKLY - "+sdf.format(c.getTime());
            // The weekly flag is keyed on today's date and is written only after a successful
            // award.
            boolean completed = prefs.getBoolean(challengeState, false);

            if (challengeCompleted && !completed) {
                user.addBonusExperience(weeklyBonus, true, context);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(challengeState, true);
                editor.commit(); // store preferences

            }

        } else if (challengeStringConstant.equals("MONTHLY")){ // we are checking the days of the month

            //get the max days for the month.
            Calendar cal = Calendar.getInstance();
            // Every day of the current month must be flagged for the monthly bonus.
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            boolean challengeCompleted = true; // boolean to track challenge completion

            /* iterate over the month and check if the associated day has been completed */
            for (int i = 1; i <= maxDay; i++) {
                cal.set(Calendar.DAY_OF_MONTH, i);
                /* check to see if this day has been completed. */
                String dailyState = "DAILY - "+sdf.format(cal.getTime());
                boolean completed = prefs.getBoolean(dailyState, false);

                /* the challenge fails if any daily challenge is not yet completed */
                if (!completed){
                    challengeCompleted = false;
                }
            }
            rewarded = challengeCompleted;

            // Like the weekly flag, keyed on today's date and written only after an award.
            String challengeState = "MONTHLY - "+sdf.format(c.getTime());
            boolean completed = prefs.getBoolean(challengeState, false);

            /* convert the value of boolean complete into relevant award */
            if (challengeCompleted && !completed) {
                user.addBonusExperience(monthlyBonus, true, context);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(challengeState, true);
                editor.commit(); // store preferences
            }
        }

        /* if user has not logged in then dont save the users state to firebase */
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            // Runs after whichever branch was taken, even when nothing was awarded. setValue
            // replaces the whole Users/<firebaseIdentifier> node with this user, so the user must
            // already be attached through attachToFirebase.
            Log.d("Rewards", "Save "+user.getBonusExperience()+" bonus experience for "+user.getFirebaseIdentifier());
            FirebaseDatabase.getInstance().getReference()
                    .child("Users")
                    .child(user.getFirebaseIdentifier())
                    .setValue(user);
        }

        return rewarded;
    }
}
