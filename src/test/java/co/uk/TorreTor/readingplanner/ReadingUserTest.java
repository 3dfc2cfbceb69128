/*
 * Robolectric tests of the profile screen: pages toward the next level, the level in the ring,
 * today's and this week's reading status, and the fifteen badge images. The first test logs pages
 * through the list's completion dialog. The second writes books, a streak and the contributor flag
 * straight to the database and grants full access. image reads back which drawable resource each
 * ImageView was given, so badges are compared by resource id.
 */
package co.uk.TorreTor.readingplanner;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingPlanner;
import co.uk.TorreTor.readingplanner.UI.ReadingUser;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReadingUserTest extends AppTest {
    /**
     * The badge ImageViews in the order the earned array in the second test follows: four book,
     * four page and four time levels, then subscriber, contributor and other.
     */
    private static final int[] BADGES = {R.id.readBooks1, R.id.readBooks2, R.id.readBooks3, R.id.readBooks4,
            R.id.readPages1, R.id.readPages2, R.id.readPages3, R.id.readPages4, R.id.readTime1, R.id.readTime2,
            R.id.readTime3, R.id.readTime4, R.id.subscriber, R.id.contributor, R.id.other};

    @Test
    @Config(qualifiers = "en-rGB")
    public void profileShowsLevelTodaysAndWeeksChallengesAndBadges() {
        ReadingList list = startApp();
        ListView books = list.findViewById(R.id.readingListview);
        // The first row's completion button opens a dialog asking for pages read; dismissing it
        // with 49 filled in records them.
        books.getChildAt(0).findViewById(R.id.readingComplete).performClick();
        Dialog log = ShadowDialog.getLatestDialog();
        ((EditText) log.findViewById(R.id.confirmPages)).setText("49");
        log.dismiss();
        // Gives the recorded pages time to be saved before the profile reads them.
        idle(Duration.ofMillis(1600));
        list.findViewById(R.id.circleView).performClick();
        ReadingUser profile = open(list, ReadingUser.class);

        assertEquals("59/550", ((TextView) profile.findViewById(R.id.pagesToLevelUp)).getText().toString());
        // The ring keeps its text in a private field with no getter, so the test reads it by
        // reflection.
        assertEquals("1", ReflectionHelpers.getField(profile.findViewById(R.id.circleView), "text"));
        Calendar today = Calendar.getInstance();
        // Today's date is shown day first, with no zero padding.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR),
                ((TextView) profile.findViewById(R.id.dailyReadingDate)).getText().toString());
        assertEquals(R.drawable.book_complete, image(profile, R.id.dailyStatus));
        assertEquals(R.drawable.target_missed, image(profile, R.id.weeklyStatus));
        int[] week = {R.id.w1Status, R.id.w2Status, R.id.w3Status, R.id.w4Status, R.id.w5Status, R.id.w6Status, R.id.w7Status};
        // monday holds today's index in a Monday-first week: Calendar numbers Sunday 1 to Saturday
        // 7, so Monday (2) gives 0, Wednesday (4) gives 2 and Sunday (1) gives 6.
        int monday = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int i = 0; i < week.length; i++) {
            // Only today's slot shows the completed book; every other day of the week shows
            // missed.
            assertEquals(i == monday ? R.drawable.book_complete : R.drawable.target_missed, image(profile, week[i]));
        }
        // Nothing is earned yet, so every badge shows the unknown image.
        for (int badge : BADGES) {
            assertEquals(R.drawable.unknown, image(profile, badge));
        }
    }

    @Test
    public void badgesAndLevelFollowTheirThresholds() {
        ReadingPlanner planner = signIn(true);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User user = stored(User.class, "Users/" + uid);
        // Nine 961-page books; only the first gets an entry covering all its pages, so it alone is
        // finished.
        for (int i = 0; i < 9; i++) {
            BookInstance book = new BookInstance(uid, "g" + i, "Book " + i, "Author", "961");
            if (i == 0) {
                book.addProgressItem(new ProgressItem(book.getInstanceIdentifier(), "g0", "961", "", "01/01/2020"));
            }
            new Firebase().addBook(user, book);
        }
        // The streak and the contributor flag are set directly in the user record.
        FirebaseDatabase.getInstance().getReference().child("Users/" + uid + "/readingStreak").setValue(7);
        FirebaseDatabase.getInstance().getReference().child("Users/" + uid + "/contributor").setValue(true);
        idle(Duration.ofMillis(2500));
        ReadingList list = open(planner, ReadingList.class);
        // Full access gives the subscriber badge.
        makePaid(list);
        list.findViewById(R.id.circleView).performClick();
        ReadingUser profile = open(list, ReadingUser.class);

        assertEquals("450/650", ((TextView) profile.findViewById(R.id.pagesToLevelUp)).getText().toString());
        assertEquals("2", ReflectionHelpers.getField(profile.findViewById(R.id.circleView), "text"));
        // Only the first level of the books, pages and time rows is earned, plus subscriber and
        // contributor; other stays unknown.
        int[] earned = {R.drawable.readbooks1, R.drawable.unknown, R.drawable.unknown, R.drawable.unknown,
                R.drawable.readpages1, R.drawable.unknown, R.drawable.unknown, R.drawable.unknown,
                R.drawable.readtime1, R.drawable.unknown, R.drawable.unknown, R.drawable.unknown,
                R.drawable.subscriber, R.drawable.contributor, R.drawable.unknown};
        for (int i = 0; i < BADGES.length; i++) {
            assertEquals(earned[i], image(profile, BADGES[i]));
        }
    }

    private static int image(ReadingUser profile, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so callers
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) profile.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
