/*
 * Robolectric tests for the reading list screen. signInWithBooks signs in and adds three books
 * beside the existing Dracula entry, then openList waits for the data and opens the list. The
 * tests check row content and ordering, the progress ring, the buttons that launch other screens,
 * the premium split into current and completed lists, the long-press edit and delete dialog, and a
 * first-use tutorial that runs once. Shared helpers read row text and drawable resource ids.
 */
package co.uk.TorreTor.readingplanner;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import co.mobiwise.materialintro.view.MaterialIntroView;

import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.UI.ReadingBook;
import co.uk.TorreTor.readingplanner.UI.ReadingCalendar;
import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingPlanner;
import co.uk.TorreTor.readingplanner.UI.ReadingSearch;
import co.uk.TorreTor.readingplanner.UI.ReadingSettings;
import co.uk.TorreTor.readingplanner.UI.ReadingStatistics;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadingListTest extends AppTest {

    /**
     * Formats today plus offset days as d/M/yyyy without zero padding, so day 5 of month index 2
     * gives "5/3/" followed by the year.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }

    /**
     * Entries come in pairs of a page value and a date, so their count must be even. Only Carmilla
     * gets a pages-per-day plan of 20; every other book is stored with "None".
     */
    private static void add(User user, String title, String pages, String... entries) {
        BookInstance book = new BookInstance(user.getFirebaseIdentifier(), "g-" + title, title, "Author of " + title, pages);
        for (int i = 0; i < entries.length; i += 2) {
            book.addProgressItem(new ProgressItem(book.getInstanceIdentifier(), "g-" + title, entries[i], "", entries[i + 1]));
        }
        book.setPlanningMethod(title.equals("Carmilla") ? "Pages per day" : "None");
        book.setPlanningExtra(title.equals("Carmilla") ? "20" : "");
        book.setBookSeries("Series of " + title);
        new Firebase().addBook(user, book);
    }

    /** Beside Dracula (39 of 560, last read in 2016): one read today, one finished yesterday, one not begun. */
    private static ReadingPlanner signInWithBooks() {
        ReadingPlanner planner = signIn(true);
        User user = stored(User.class, "Users", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Frankenstein is complete at 600 of 600; Emma has no entries; Carmilla logs 20 yesterday
        // and 10 today, so its current page is 30.
        add(user, "Frankenstein", "600", "600", day(-1));
        add(user, "Emma", "200");
        add(user, "Carmilla", "100", "20", day(-1), "10", day(0));
        return planner;
    }

    private static ReadingList openList(ReadingPlanner planner) {
        // Waits 2.5 s for the added books to reach the stored user before the list screen opens.
        idle(Duration.ofMillis(2500));
        return open(planner, ReadingList.class);
    }

    /**
     * Returns the resource id the row's image was created from, so the drawable can be compared
     * with an R.drawable id.
     */
    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsBooksInOrderWithTheirPlans() {
        ReadingList list = openList(signInWithBooks());
        ListView rows = list.findViewById(R.id.readingListview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(text(rows.getAdapter().getView(i, null, rows), R.id.title));
        }
        // The rows are expected in this order: Carmilla, Dracula, Emma, Frankenstein.
        assertEquals(Arrays.asList("Carmilla", "Dracula", "Emma", "Frankenstein"), titles);

        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Author of Carmilla", text(row, R.id.author));
        assertEquals("Series of Carmilla", text(row, R.id.series));
        assertEquals("100 pages", text(row, R.id.totalPages));
        // 30 of 100 pages gives 30%. With 20 planned today and 10 read today, 10 are left.
        assertEquals("30%", text(row, R.id.completePercent));
        assertEquals("30", text(row, R.id.currentPage));
        assertEquals("10 pages left to read today", text(row, R.id.planProgress));
        assertEquals(R.drawable.target_in_progress, image(row, R.id.readingComplete));
        Calendar finish = Calendar.getInstance();
        finish.add(Calendar.DATE, 4);
        assertEquals("Expected finish by: " + new SimpleDateFormat("dd/MM/yyyy").format(finish.getTime()), text(row, R.id.finishBefore));
        row = rows.getAdapter().getView(3, null, rows);
        // A finished book shows its page count as a float and the completed drawable.
        assertEquals("Finished, pages read: 600.0", text(row, R.id.planProgress));
        assertEquals("100%", text(row, R.id.completePercent));
        assertEquals(R.drawable.book_complete, image(row, R.id.readingComplete));

        CircleProgressView ring = list.findViewById(R.id.circleView);
        assertEquals("2", ReflectionHelpers.getField(ring, "text"));
        // The ring's value is expected to be 669 - 550. 669 matches 39 + 600 + 30, the pages
        // logged across the books. Its maximum is expected to be 650.
        assertEquals(669f - 550f, (float) ReflectionHelpers.getField(ring, "value"), 0);
        assertEquals(650f, (float) ReflectionHelpers.getField(ring, "maxValue"), 0);
        // Without the premium multi-list, the current-reading header is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.currentReading).getVisibility());

        // Clears the activities started so far, so each click below is matched with the activity
        // it started.
        shadowOf(list).clearNextStartedActivities();
        int[] buttons = {R.id.settings, R.id.calendar, R.id.addNew};
        Class<?>[] screens = {ReadingSettings.class, ReadingCalendar.class, ReadingSearch.class};
        for (int i = 0; i < buttons.length; i++) {
            list.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(list).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each of these screens receives the user with all four books.
            assertEquals(4, ((User) intent.getSerializableExtra("USER")).getBookInstances().size());
        }
        // In this free setup, the statistics button starts no activity.
        list.findViewById(R.id.statistics).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void premiumSplitsCurrentAndCompletedLists() {
        ReadingPlanner planner = signInWithBooks();
        // The MULTI_LIST preference and paid status together make the list split into current and
        // completed.
        PreferenceManager.getDefaultSharedPreferences(planner).edit().putBoolean("MULTI_LIST", true).commit();
        makePaid(planner);
        ReadingList list = openList(planner);

        assertEquals("3", ((TextView) list.findViewById(R.id.currentReadingCount)).getText().toString());
        assertEquals("1", ((TextView) list.findViewById(R.id.completedReadingCount)).getText().toString());
        ListView current = list.findViewById(R.id.readingListview);
        ListView completed = list.findViewById(R.id.completedListview);
        assertEquals("Frankenstein", text(completed.getAdapter().getView(0, null, completed), R.id.title));

        // Opening the completed list hides the current one and swaps the expand icon to contract.
        // Opening the current list reverses both.
        list.findViewById(R.id.completedReading).performClick();
        assertEquals(View.GONE, current.getVisibility());
        assertEquals(View.VISIBLE, completed.getVisibility());
        assertEquals(R.drawable.contract, image(list.getWindow().getDecorView(), R.id.completedReadingExpand));
        list.findViewById(R.id.currentReading).performClick();
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals(View.GONE, completed.getVisibility());
        assertEquals(R.drawable.expand, image(list.getWindow().getDecorView(), R.id.completedReadingExpand));

        list.findViewById(R.id.statistics).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ReadingStatistics.class.getName(), intent.getComponent().getClassName());
        // Statistics is reached only on this paid path, and gets all four books.
        assertEquals(4, ((ArrayList<?>) intent.getSerializableExtra("BOOKS")).size());

        // Emma, finished after a resume rebuilt the lists, moves to the completed list alone.
        ListAdapter earlier = completed.getAdapter();
        list.onResume();
        idle(Duration.ZERO);
        // Marks Emma read to its full 200 pages today and writes it through Firebase, which moves
        // it from current to completed.
        for (Object each : (ArrayList<?>) intent.getSerializableExtra("BOOKS")) {
            BookInstance book = (BookInstance) each;
            if (book.getBookTitle().equals("Emma")) {
                book.addProgressItem(new ProgressItem(book.getInstanceIdentifier(), "g-Emma", "200", "", day(0)));
                new Firebase().updateBook(stored(User.class, "Users", book.getUserIdentifier()), book);
            }
        }
        idle(Duration.ZERO);
        assertEquals(2, current.getAdapter().getCount());
        assertEquals(2, completed.getAdapter().getCount());
        assertEquals("2", ((TextView) list.findViewById(R.id.currentReadingCount)).getText().toString());
        assertEquals("2", ((TextView) list.findViewById(R.id.completedReadingCount)).getText().toString());
        // The adapter held before the resume still counts one book, so the resume gave the list
        // new adapters rather than refreshing the old one.
        assertEquals(1, earlier.getCount());
    }

    @Test
    public void longPressEditsOrDeletesBook() {
        // With the seeded data, row 0 is Dracula.
        ReadingList list = startApp();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        ListView rows = list.findViewById(R.id.readingListview);
        rows.getAdapter().getView(0, null, rows).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.editBook).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ReadingBook.class.getName(), intent.getComponent().getClassName());
        BookInstance book = (BookInstance) intent.getSerializableExtra("BOOK");
        assertEquals("Dracula", book.getBookTitle());

        // The dialog is still reachable after the edit click, so delete is pressed on the same
        // dialog.
        dialog.findViewById(R.id.deleteBook).performClick();
        idle(Duration.ZERO);
        assertFalse(dialog.isShowing());
        // Deleting takes back the 39 pages of Dracula as experience, shown as "-39 xp".
        assertEquals("-39 xp", text(list.getWindow().getDecorView(), R.id.xpGain));
        assertEquals(0, rows.getAdapter().getCount());
        assertNull(stored(BookInstance.class, "BookInstances", book.getInstanceIdentifier()));
        assertEquals(0, stored(User.class, "Users", uid).getBookInstances().size());
        // Removes the book from both the book store and the user's list, then restarts the reading
        // list.
        assertEquals(ReadingList.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstUseTutorialStepsThroughTheButtonsOnceAndEndsInSearch() {
        ReadingList list = startApp();
        ViewGroup decor = (ViewGroup) list.getWindow().getDecorView();
        // The five tutorial steps, in the order the overlays are expected to show them.
        String[] steps = {list.getString(R.string.tutorialLevel), list.getString(R.string.tutorialSettings),
                list.getString(R.string.tutorialDiaryClick), list.getString(R.string.tutorialStatistics),
                list.getString(R.string.tutorialAddNewClick)};
        // Each overlay is the newest child of the decor view; its first child holds the step text.
        // A click moves on to the next step.
        for (String step : steps) {
            idle(Duration.ofMillis(200));
            View overlay = decor.getChildAt(decor.getChildCount() - 1);
            assertTrue(overlay instanceof MaterialIntroView);
            assertEquals(step, ((TextView) ((ViewGroup) overlay).getChildAt(0)).getText().toString());
            overlay.performClick();
        }
        // The last step ends by opening search.
        assertEquals(ReadingSearch.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Rebuilding the list with the same intent shows no overlay, so the tutorial is recorded
        // as seen.
        ReadingList again = Robolectric.buildActivity(ReadingList.class, list.getIntent()).setup().get();
        idle(Duration.ofMillis(200));
        ViewGroup againDecor = (ViewGroup) again.getWindow().getDecorView();
        assertFalse(againDecor.getChildAt(againDecor.getChildCount() - 1) instanceof MaterialIntroView);

        // The first book added shows the library tutorial once; the one list comes back after it.
        again.findViewById(R.id.addNew).performClick();
        ReadingSearch search = open(again, ReadingSearch.class);
        ((EditText) search.findViewById(R.id.searchField)).setText("seven stars");
        // Waits past the search pause so the typed query is sent before the first result is
        // tapped.
        idle(Duration.ofMillis(700));
        ((ListView) search.findViewById(R.id.listView)).getChildAt(0).performClick();
        ReadingList withBook = open(search, ReadingList.class);
        ViewGroup withBookDecor = (ViewGroup) withBook.getWindow().getDecorView();
        // Clicks through the two overlays of the library tutorial.
        for (int step = 0; step < 2; step++) {
            idle(Duration.ofMillis(200));
            withBookDecor.getChildAt(withBookDecor.getChildCount() - 1).performClick();
        }
        assertEquals(View.VISIBLE, withBook.findViewById(R.id.readingListview).getVisibility());
        assertEquals(View.GONE, withBook.findViewById(R.id.completedListview).getVisibility());
    }
}
