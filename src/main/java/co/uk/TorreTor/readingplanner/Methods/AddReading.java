/*
 * Builds and shows the dialog where the user logs how many pages of a book they have now read,
 * with optional comments. Every save happens in the dialog's dismiss listener, so closing the
 * dialog in any way records the entry. On dismiss, the listener works out the pages gained since
 * the stored count and adds them to today's progress item. It then saves the book to Firebase,
 * adjusts the user's experience, and redeems the daily and weekly rewards. When the book is
 * finished it can also open a tweet and start a Goodreads lookup. The dialog's views are captured
 * as final locals that the listeners read when they fire.
 */
package co.uk.TorreTor.readingplanner.Methods;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Goodreads.Find;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.Rewards;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.UI.ReadingList;

import com.github.scribejava.core.model.OAuth1AccessToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class AddReading {

    public static void showReadingLogDialog(final Context context, final BookInstance bookInstance, final User currentUser, final String dateOfReadingToAdd) {

        String todaysComments = "";

        // Today's item may be null when the dialog opens, so the comments box then starts empty.
        final ProgressItem todaysProgressItem = bookInstance.getTodaysProgressItem();
        if (todaysProgressItem != null) {
            todaysComments = todaysProgressItem.getComments();
        }

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.activity_quick_page_log);
        dialog.setTitle(context.getString(R.string.bookUpdatePageTitle));

        ImageView image = dialog.findViewById(R.id.image);
        Ion.with(image).load(bookInstance.getImageURL());

        TextView textView = dialog.findViewById(R.id.title);
        textView.setText(bookInstance.getBookTitle());
        textView = dialog.findViewById(R.id.author);
        textView.setText(bookInstance.getBookAuthor());

        final EditText confirmPages = dialog.findViewById(R.id.confirmPages);
        // Converts the stored page count to its string form and truncates it, so a stored 150.0
        // shows as 150.
        confirmPages.setText((int) Double.parseDouble(bookInstance.getPagesRead() + "") + "");

        final LinearLayout sharingLayout = dialog.findViewById(R.id.sharingLayout);
        ImageView twitterImage = dialog.findViewById(R.id.twitterImage);
        final Switch twitterSwitch = dialog.findViewById(R.id.shareToTwitter);
        final LinearLayout commentsLayout = dialog.findViewById(R.id.readingComments);
        final EditText addedComments = dialog.findViewById(R.id.addedComments);

        try {
            addedComments.setText(todaysComments);
        } catch (Exception e) {
        }

        // This listener is attached after the field is prefilled, so the prefilled value never
        // runs it. The sharing row only appears once the user edits the entry to reach the total.
        // Non-numeric text leaves the row as it was.
        confirmPages.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int inserted = Integer.parseInt(confirmPages.getText().toString());
                    if (inserted >= Integer.parseInt(bookInstance.getTotalPages())) {
                        sharingLayout.setVisibility(LinearLayout.VISIBLE);
                    } else {
                        sharingLayout.setVisibility(LinearLayout.GONE);
                    }
                } catch (NumberFormatException e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final LinearLayout lateNightLayout = dialog.findViewById(R.id.lateNightReading);
        final Switch lateNightReadingSwitch = dialog.findViewById(R.id.lateNightReadingSwitch);

        // The two bounds and the current time are all parsed with the same time-only format, so
        // they fall on the same base date and only the time of day is compared. For example,
        // 02:30:00 lies strictly between 00:00:00 and 06:00:00, so the late-night option is shown,
        // while exactly midnight is not.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Date firstTime = sdf.parse("00:00:00");
            Calendar firstTimeCal = Calendar.getInstance();
            firstTimeCal.setTime(firstTime);

            Date secondTime = sdf.parse("06:00:00");
            Calendar secondTimeCal = Calendar.getInstance();
            secondTimeCal.setTime(secondTime);

            Calendar timeNow = Calendar.getInstance();
            int timeNowSecond = timeNow.get(Calendar.SECOND);
            int timeNowMinute = timeNow.get(Calendar.MINUTE);
            int timeNowHour = timeNow.get(Calendar.HOUR_OF_DAY);

            // The parts are not zero-padded, for example 2:5:9, which still parses because colons
            // separate the fields.
            String convertedTime = timeNowHour + ":" + timeNowMinute + ":" + timeNowSecond;

            Date currentTime = sdf.parse(convertedTime);

            if (currentTime.after(firstTimeCal.getTime()) && currentTime.before(secondTimeCal.getTime())) {
                lateNightLayout.setVisibility(LinearLayout.VISIBLE);
            }
        } catch (ParseException e) {
        }

        // The prefix and suffix are picked independently, and nextInt(3) returns 0 to 2, matching
        // the three entries in each array.
        String[] twitterPrefix = {context.getString(R.string.twitterPrefix1), context.getString(R.string.twitterPrefix2), context.getString(R.string.twitterPrefix3)};
        String[] twitterSuffix = {context.getString(R.string.twitterSuffix1), context.getString(R.string.twitterSuffix2), context.getString(R.string.twitterSuffix3)};
        Random random = new Random();
        final String tweetText = twitterPrefix[random.nextInt(3)] + bookInstance.getBookTitle()
                + " (" + bookInstance.getBookAuthor() + ")" + twitterSuffix[random.nextInt(3)];

        textView = dialog.findViewById(R.id.shareText);
        textView.setText("\"" + tweetText + "\"");

        // Done and Next both just dismiss the dialog, which triggers the save in the dismiss
        // listener. Returning true consumes every editor action, including ones not handled here.
        confirmPages.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                switch (actionId & EditorInfo.IME_MASK_ACTION) {

                    case EditorInfo.IME_ACTION_DONE:
                        dialog.dismiss();

                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        dialog.dismiss();
                        break;
                }
                return true;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Unlike the dialog setup, this code uses today's item without a null check, so
                // the item must exist by the time the dialog closes.
                ProgressItem progressToday = bookInstance.getTodaysProgressItem();
                currentUser.removeExperience(Double.parseDouble(progressToday.getTodaysProgress()), true, context); //Remove the previous days progress xp

                // Stays at the stored pages read if the entry is empty or not a whole number.
                // Entries above the total are clamped, e.g. total 300 and entry 350 gives 300.
                int pagesRead = bookInstance.getPagesRead().intValue();
                try {
                    pagesRead = Integer.parseInt(confirmPages.getText().toString());
                    if (pagesRead >Integer.parseInt(bookInstance.getTotalPages())) {
                        pagesRead = Integer.parseInt(bookInstance.getTotalPages());
                    }
                } catch (NumberFormatException e) {
                }


                // The switch only matters if the late-night row was shown. It re-dates today's
                // item to yesterday in unpadded d/M/yyyy form, for example 5/3/2024.
                if (lateNightReadingSwitch.isChecked()) {
                    Calendar dt = Calendar.getInstance();
                    dt.add(Calendar.DAY_OF_MONTH, -1);
                    progressToday.setDateStamp(dt.get(Calendar.DAY_OF_MONTH) + "/" + (dt.get(Calendar.MONTH) + 1) + "/" + dt.get(Calendar.YEAR));
                }

                // The stored count is still the old value at this point, because the progress item
                // is added further down. For example, stored 150 and entry 180 give 30. An entry
                // lower than the stored count gives a negative gain.
                int progressGained = (int) (pagesRead - bookInstance.getPagesRead());

                ReadingList.displayXpGain(progressGained, context); //Display the xp gained animation

                // Adds the gain to what was already logged today, for example 20 earlier plus 30
                // now gives 50. If the stored value is not a whole number, such as 20.0, the parse
                // fails and only the new gain is kept.
                try {
                    int previousProgress = Integer.parseInt(progressToday.getTodaysProgress());
                    progressGained = previousProgress + progressGained;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DB Error", "Error collecting past progress from DB");
                }

                progressToday.setTodaysProgress(progressGained + "");
                progressToday.setComments(addedComments.getText().toString());
                bookInstance.addProgressItem(progressToday);
                new Firebase().updateBook(currentUser, bookInstance);

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.logEvent("add_reading", null);

                Rewards rewards = new Rewards();
                rewards.redeemOpportunity("DAILY", currentUser, context);
                rewards.redeemOpportunity("WEEKLY", currentUser, context);
                // This re-adds experience for the whole day total, balancing the earlier removal
                // of the old total. For example, 20 removed and then 50 added nets 30.
                currentUser.addExperience(Double.parseDouble(progressToday.getTodaysProgress()), false, context);

                // A tweet opens only if the switch is on and the entered pages reached the total
                // at the last edit, which is what makes the sharing row visible.
                if (twitterSwitch.isChecked()) {
                    if (sharingLayout.getVisibility() == LinearLayout.VISIBLE) {
                        // Only the tweet text is percent-encoded. The link parameter is appended
                        // as it stands.
                        String url = "https://twitter.com/intent/tweet?text=" + Uri.encode(tweetText) + " &url=https://goo.gl/xKXx03";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);
                    }
                }

                // The check uses the clamped entry, so any entry at or above the total counts as
                // finished.
                if (pagesRead >= Integer.parseInt(bookInstance.getTotalPages())) {

                    //If Finished, check for prompt to sync on Goodreads
                    Gson gson = new Gson();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    Boolean syncGoodreads = preferences.getBoolean("GOODREADS_SYNC", false);
                    String savedGoodreadsAuth = preferences.getString("GOODREADS_AUTH", "empty");
                    // All three must hold: the sync preference is on, the premium check passes,
                    // and an auth value was saved instead of the default "empty".
                    if (syncGoodreads && Premium.passivePremiumContentCheck(context) && !savedGoodreadsAuth.equals("empty")) {
                        //Find the book on Goodreads
                        Log.d("GOODREADS", "Find on goodreads.");
                        // The saved auth is a Gson-serialised OAuth1AccessToken and is read back
                        // into that type.
                        OAuth1AccessToken token = gson.fromJson(savedGoodreadsAuth, OAuth1AccessToken.class);
                        new Find(token, bookInstance.getGoogleIdentifier(), context).execute();
                    }
                }
            }
        });

        // The method returns as soon as the dialog is shown. The logging itself runs later, in the
        // dismiss listener.
        dialog.show();

    }
}
