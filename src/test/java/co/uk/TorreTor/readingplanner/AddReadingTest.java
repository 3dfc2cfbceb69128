package co.uk.TorreTor.readingplanner;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.UI.ReadingBook;
import co.uk.TorreTor.readingplanner.UI.ReadingList;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddReadingTest extends AppTest {
    static User storedUser() {
        return stored(User.class, "Users", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    static BookInstance storedBook() {
        // Takes the first id in the user's book list, which after startApp is the example book,
        // and reads that record from BookInstances.
        return stored(BookInstance.class, "BookInstances", storedUser().getBookInstances().get(0));
    }

    /** Taps the row of the list at the position, which opens its book. */
    static ReadingBook openBook(ReadingList list, int row) {
        ListView rows = list.findViewById(R.id.readingListview);
        // Builds the row's view from the adapter rather than taking a visible child; its click
        // starts ReadingBook, which open then builds from the started intent.
        rows.getAdapter().getView(row, null, rows).performClick();
        return open(list, ReadingBook.class);
    }

    /** Marks the daily challenge done on every day of any week holding today, but not today. */
    static void flagWeekAroundToday(Context context) {
        // Keys are "DAILY - " plus the date as dd/MM/yyyy, the flags that let the weekly award
        // through in the tests here.
        SharedPreferences.Editor flags = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -6);
        // Starts six days back and walks 13 days to six days ahead, so every seven-day span
        // holding today is covered; today is left unflagged so the daily award can still be
        // earned.
        for (int i = -6; i <= 6; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (i != 0) flags.putBoolean("DAILY - " + new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), true);
        }
        flags.commit();
    }

    /**
     * Clicks the plan icon on the first laid-out row and returns the dialog it shows.
     */
    private static Dialog logFromPlanIcon(ReadingList list) {
        ((ListView) list.findViewById(R.id.readingListview)).getChildAt(0).findViewById(R.id.readingComplete).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void planIconLogSavesTodaysEntryAwardsDailyAndWeeklyAndRedrawsRow() {
        ReadingList list = startApp();
        flagWeekAroundToday(list);

        Dialog dialog = logFromPlanIcon(list);
        assertEquals("Dracula", text(dialog.getWindow().getDecorView(), R.id.title));
        EditText pages = dialog.findViewById(R.id.confirmPages);
        // The dialog offers the current page, 39, as its starting value.
        assertEquals("39", pages.getText().toString());
        pages.setText("100");
        ((EditText) dialog.findViewById(R.id.addedComments)).setText("Harker reaches the castle");
        dialog.dismiss();
        idle(Duration.ofMillis(100));

        ProgressItem today = storedBook().getTodaysProgressItem();
        // The entry stores pages read today, not the page reached: 100 - 39 = 61.
        assertEquals("61", today.getTodaysProgress());
        assertEquals("Harker reaches the castle", today.getComments());
        // 10 for the daily challenge plus 100 for the weekly one, which the flagged days complete.
        assertEquals("110", storedUser().getBonusExperience());
        View row = ((ListView) list.findViewById(R.id.readingListview)).getChildAt(0);
        assertEquals("100", text(row, R.id.currentPage));
        // 100 of 560 pages is 17.9%, shown as 17%.
        assertEquals("17%", text(row, R.id.completePercent));
        // Reopening the dialog shows today's saved comment again.
        assertEquals("Harker reaches the castle", ((EditText) logFromPlanIcon(list).findViewById(R.id.addedComments)).getText().toString());
    }

    @Test
    public void bookScreenKeepsPagesForEmptyEntryAndClampsPastLastPageWithTweet() {
        ReadingBook book = openBook(startApp(), 0);
        book.findViewById(R.id.addPages).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.confirmPages)).setText("");
        dialog.dismiss();
        idle(Duration.ofMillis(100));
        assertEquals("39 / 560 Pages", text(book.getWindow().getDecorView(), R.id.progressField));

        book.findViewById(R.id.addPages).performClick();
        dialog = ShadowDialog.getLatestDialog();
        EditText pages = dialog.findViewById(R.id.confirmPages);
        View share = dialog.findViewById(R.id.sharingLayout);
        pages.setText("559");
        // Sharing stays hidden below the last page, 560, and appears once the entry passes it.
        assertEquals(View.GONE, share.getVisibility());
        pages.setText("999");
        assertEquals(View.VISIBLE, share.getVisibility());
        ((Switch) dialog.findViewById(R.id.shareToTwitter)).setChecked(true);
        dialog.dismiss();
        idle(Duration.ofMillis(100));

        // 999 is clamped to the book's 560 pages, both on screen and in the stored record.
        assertEquals("560 / 560 Pages", text(book.getWindow().getDecorView(), R.id.progressField));
        assertEquals(560, storedBook().getPagesRead(), 0);
        // With the Twitter switch on, dismissing starts a view intent whose percent-encoded text
        // names the book with its author.
        Intent tweet = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        assertTrue(tweet.getDataString().contains("Dracula%20(Bram%20Stoker)"));
    }

    @Test
    public void lateNightSwitchSavesTheReadingAsYesterdays() {
        TimeZone zone = TimeZone.getDefault();
        int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Picks a zone whose local hour is 3 whatever the UTC hour h: floorMod(15 - h, 24) - 12
        // lies in -12..+11, and h plus it is 3 modulo 24; for h = 10 the offset is -7.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(15 - hour, 24) - 12)));
        try {
            ReadingList list = startApp();
            Dialog dialog = logFromPlanIcon(list);
            // At that hour the dialog shows the late-night switch.
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.lateNightReading).getVisibility());
            ((Switch) dialog.findViewById(R.id.lateNightReadingSwitch)).setChecked(true);
            ((EditText) dialog.findViewById(R.id.confirmPages)).setText("45");
            dialog.dismiss();
            idle(Duration.ofMillis(100));

            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            // Built unpadded, as d/M/yyyy, to match the stamps entries carry.
            String stamp = yesterday.get(Calendar.DAY_OF_MONTH) + "/" + (yesterday.get(Calendar.MONTH) + 1) + "/" + yesterday.get(Calendar.YEAR);
            BookInstance book = storedBook();
            // 45 entered with 39 already read saves 6 pages under yesterday and leaves today's
            // entry at 0.
            assertEquals("0", book.getTodaysProgressItem().getTodaysProgress());
            assertEquals(stamp, book.getLatestProgressItem().getDateStamp());
            assertEquals("6", book.getLatestProgressItem().getTodaysProgress());
        } finally {
            // Restores the default zone so later tests see the machine's local time.
            TimeZone.setDefault(zone);
        }
    }
}
