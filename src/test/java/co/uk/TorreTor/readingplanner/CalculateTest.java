/*
 * Checks the plan text and icon Calculate gives a book, its expected finish date, BookInstance's
 * page totals and entry lookup, User's level curve and the daily, weekly and monthly awards of
 * Rewards. Books are built in memory with 300 pages, one entry dated 01/01/2020 and one for today.
 * Days off are written through DBController and stay for the rest of the test, so later plans in
 * the same test see them. Every date is counted from the real today, so expected texts are fixed
 * while the dates move.
 */
package co.uk.TorreTor.readingplanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.uk.TorreTor.readingplanner.Database.DBController;
import co.uk.TorreTor.readingplanner.Methods.Calculate;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.Rewards;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.UI.ReadingList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import static co.uk.TorreTor.readingplanner.AddReadingTest.flagWeekAroundToday;
import static co.uk.TorreTor.readingplanner.AddReadingTest.storedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CalculateTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Calculate calculate = new Calculate();

    /**
     * Formats today shifted by offset days; dd/MM/yyyy matches plan deadlines and days off,
     * d/M/yyyy matches entry stamps.
     */
    private static String day(int offset, String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(pattern).format(day.getTime());
    }

    /**
     * Stores the day with canRead "false", which the finish-before plan and the finish date then
     * leave out.
     */
    private void dayOff(int offset) {
        HashMap<String, String> date = new HashMap<>();
        date.put("date", day(offset, "dd/MM/yyyy"));
        date.put("canRead", "false");
        new DBController(context).addNewDate(date);
    }

    /** A 300-page book with pages read before today and today's entry. */
    private static BookInstance book(String method, String extra, String before, String today) {
        BookInstance book = new BookInstance("user", "google", "Title", "Author", "300");
        book.setPlanningMethod(method);
        book.setPlanningExtra(extra);
        // The old stamp counts toward pages read but never as today's entry.
        book.addProgressItem(new ProgressItem("book", "google", before, "", "01/01/2020"));
        book.addProgressItem(new ProgressItem("book", "google", today, "", day(0, "d/M/yyyy")));
        return book;
    }

    private void plan(BookInstance book, String text, int icon) throws ParseException {
        // Today at midnight, parsed back from its dd/MM/yyyy text, as the date Calculate measures
        // from.
        Date today = new SimpleDateFormat("dd/MM/yyyy").parse(day(0, "dd/MM/yyyy"));
        assertEquals(text, calculate.progressText(context, book, today));
        assertEquals(icon, (int) calculate.progressImage(context, book, today));
    }

    @Test
    public void pagesPerDayPlanCapsAtWhatIsLeftAndFinishedBookHasNoTarget() throws ParseException {
        // Target 25 with 20 read today leaves 5.
        plan(book("Pages per day", "25", "150", "20"), "5 pages left to read today", R.drawable.target_in_progress);
        plan(book("Pages per day", "20", "150", "20"), "Today's target met", R.drawable.target_acheived);
        plan(book("Pages per day", "15", "150", "20"), "Today's target beaten by 5 pages", R.drawable.target_acheived);
        // 286 read before today leaves 14, below the 25 target, so today's target is 14 and 4 read
        // leaves 10.
        plan(book("Pages per day", "25", "286", "4"), "10 pages left to read today", R.drawable.target_in_progress);
        // A finished book gets empty text and the achieved icon.
        plan(book("Pages per day", "25", "300", "0"), "", R.drawable.target_acheived);
        // The "None" method shows its own name as the text.
        plan(book("None", "", "100", "10"), "None", R.drawable.target_acheived);
    }

    @Test
    public void finishBeforePlanSpreadsRemainingPagesOverDaysLessDaysOff() throws ParseException {
        // 200 pages left before today over the 10 days to the deadline is 20 a day; 10 are read,
        // so 10 remain.
        plan(book("Finish before", day(10, "dd/MM/yyyy"), "100", "10"), "10 pages left to read today", R.drawable.target_in_progress);
        plan(book("Finish before", day(-3, "dd/MM/yyyy"), "100", "10"), "Finish date missed by 3 days", R.drawable.target_missed);
        // A deadline of today asks for all 200, which is 190 after today's 10.
        plan(book("Finish before", day(0, "dd/MM/yyyy"), "100", "10"), "190 pages left to read today", R.drawable.target_in_progress);
        BookInstance started = book("Finish before", day(10, "dd/MM/yyyy"), "80", "20");
        // The starting page counts as read: 300 - 100 - 80 = 120 over 10 days is 12, so 20 beats
        // it by 8.
        started.setStartingPage("100");
        plan(started, "Today's target beaten by 8 pages", R.drawable.target_acheived);
        // Two days off inside the window leave 8 days: 200 / 8 = 25, so 15 are left after today's
        // 10.
        dayOff(3);
        dayOff(5);
        plan(book("Finish before", day(10, "dd/MM/yyyy"), "100", "10"), "15 pages left to read today", R.drawable.target_in_progress);
        // With today itself off, the plan asks for nothing.
        dayOff(0);
        plan(book("Finish before", day(10, "dd/MM/yyyy"), "100", "10"), "Day off today", R.drawable.target_acheived);
    }

    @Test
    public void unreadablePlanShowsErrorToastAndMissedIcon() throws ParseException {
        // A missing planning method falls back to "None" text but with the missed icon and an
        // error toast.
        plan(book(null, "", "100", "10"), "None", R.drawable.target_missed);
        assertEquals("Error in reading plan.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expectedFinishRoundsUpFromStartingPageAndSkipsDaysOff() {
        BookInstance book = book("Pages per day", "20", "100", "0");
        book.setStartingPage("50");
        // 300 - 50 - 100 = 150 pages at 20 a day is 7.5, rounded up to 8 days on.
        assertEquals(day(8, "dd/MM/yyyy"), Calculate.bookFinishDate(book, context));
        dayOff(2);
        dayOff(20);
        // The day off two days on pushes the finish back by one; the one twenty days on falls
        // after it and changes nothing.
        assertEquals(day(9, "dd/MM/yyyy"), Calculate.bookFinishDate(book, context));
        book.setPlanningExtra("0");
        // A rate of 0 or an empty rate gives no finish date.
        assertNull(Calculate.bookFinishDate(book, context));
        book.setPlanningExtra("");
        assertNull(Calculate.bookFinishDate(book, context));
    }

    @Test
    public void bookTotalsTodaysAndLatestEntries() {
        BookInstance book = new BookInstance("user", "google", "Title", "Author", "320 pages");
        // A page count that is not a plain number reads as "0".
        assertEquals("0", book.getTotalPages());
        ProgressItem early = new ProgressItem("book", "google", "12", "", "05/08/2016");
        ProgressItem undated = new ProgressItem("book", "google", "3", "", "someday");
        ProgressItem late = new ProgressItem("book", "google", "7.5", "", "11/08/2016");
        book.addProgressItem(early).addProgressItem(undated).addProgressItem(late);
        // The undated entry still counts: 12 + 3 + 7.5 = 22.5.
        assertEquals(22.5, book.getPagesRead(), 0);
        // Latest is chosen by date stamp, and the undated entry is not chosen.
        assertSame(late, book.getLatestProgressItem());

        // With no entry for today, a fresh "0" entry stamped today is returned but not added to
        // the list.
        ProgressItem none = book.getTodaysProgressItem();
        assertEquals("0", none.getTodaysProgress());
        assertEquals(day(0, "d/M/yyyy"), none.getDateStamp());
        assertFalse(book.getProgress().contains(none));
        ProgressItem today = new ProgressItem("book", "google", "20", "", day(0, "d/M/yyyy"));
        // Adding late again moves it to the end rather than duplicating it, leaving early,
        // undated, today, late.
        book.addProgressItem(today).addProgressItem(late);
        assertSame(today, book.getTodaysProgressItem());
        assertSame(today, book.getLatestProgressItem());
        assertEquals(4, book.getProgress().size());
        assertSame(late, book.getProgress().get(3));
        book.removeProgressItem(early.getProgressIdentifier());
        // Removing early leaves 3 + 20 + 7.5 = 30.5.
        assertEquals(30.5, book.getPagesRead(), 0);
    }

    @Test
    public void levelCurveUsesBonusAndStrictThresholds() {
        User user = new User();
        // Level 1's goal is 550, and reaching it exactly does not level up.
        user.addExperience(550, false, null);
        assertEquals(1, user.getUserLevel());
        assertEquals(550, user.getOutstandingExperience());
        assertEquals(550, user.getExperienceGoal());
        // 1.9 adds one whole point, making 551, which passes 550: level 2 with 1 outstanding and a
        // goal 100 higher.
        user.addExperience(1.9, false, null);
        assertEquals(2, user.getUserLevel());
        assertEquals(1, user.getOutstandingExperience());
        assertEquals(650, user.getExperienceGoal());
        // Bonus counts toward the level: 551 + 649 = 1200 only equals level 3's threshold of 550 +
        // 650.
        user.setBonusExperience("649");
        assertEquals(2, user.getUserLevel());
        // One more bonus point passes it, giving level 3 with 1 outstanding and a goal of 750.
        user.addBonusExperience(1, false, null);
        assertEquals("650", user.getBonusExperience());
        assertEquals(3, user.getUserLevel());
        assertEquals(1, user.getOutstandingExperience());
        assertEquals(750, user.getExperienceGoal());
        // An unreadable bonus counts as none, and 551 - 1000 = -449 drops back to level 1.
        user.setBonusExperience("lots");
        user.removeExperience(1000, false, null);
        assertEquals(-449, user.getUserExperience());
        assertEquals(1, user.getUserLevel());
    }

    @Test
    public void dailyAwardedOncePerDayAndWeeklyOnceForAFullWeek() {
        ReadingList list = startApp();
        User user = storedUser();
        Rewards rewards = new Rewards();
        // Weekly fails while the week's other days are unflagged.
        assertFalse(rewards.redeemOpportunity("WEEKLY", user, list));
        // Daily pays 10 bonus points once a day; a second claim the same day is refused.
        assertTrue(rewards.redeemOpportunity("DAILY", user, list));
        assertFalse(rewards.redeemOpportunity("DAILY", user, list));
        assertEquals("10", user.getBonusExperience());
        flagWeekAroundToday(list);
        assertTrue(rewards.redeemOpportunity("WEEKLY", user, list));
        // A second weekly claim returns true but pays nothing, so the bonus stays 10 + 100 = 110,
        // in memory and stored.
        assertTrue(rewards.redeemOpportunity("WEEKLY", user, list));
        assertEquals("110", user.getBonusExperience());
        assertEquals("110", storedUser().getBonusExperience());
        SharedPreferences.Editor flags = PreferenceManager.getDefaultSharedPreferences(list).edit();
        Calendar day = Calendar.getInstance();
        // Flags every day of the current month, today included.
        for (int i = 1; i <= day.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
            day.set(Calendar.DAY_OF_MONTH, i);
            flags.putBoolean("DAILY - " + new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), true);
        }
        flags.commit();
        assertTrue(rewards.redeemOpportunity("MONTHLY", user, list));
        // Monthly likewise pays 1000 only once: 110 + 1000 = 1110.
        assertTrue(rewards.redeemOpportunity("MONTHLY", user, list));
        assertEquals("1110", storedUser().getBonusExperience());
    }
}
