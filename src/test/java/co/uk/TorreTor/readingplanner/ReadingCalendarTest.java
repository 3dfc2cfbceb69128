/*
 * Robolectric tests for the reading calendar screen. openCalendar starts the app, clicks the
 * calendar button and keeps the intent it fires, edits the stored first book through Firebase,
 * then builds ReadingCalendar from that same intent so the screen loads the edited book. The
 * remaining helpers find Caldroid cells by date: cell renders one, mark reports its single visible
 * run marker, and tap clicks it on the page now shown. The first test checks how a month of logged
 * reading is marked and how the timeline is ordered. The second toggles days off and follows their
 * effect on stored dates, cell colours and the plan shown in the reading list.
 */
package co.uk.TorreTor.readingplanner;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Database.DBController;
import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.UI.ReadingCalendar;
import co.uk.TorreTor.readingplanner.UI.ReadingList;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import hirondelle.date4j.DateTime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReadingCalendarTest extends AppTest {
    /**
     * The four run markers a day cell can show; mark requires that at most one of them is visible.
     */
    private static final int[] MARKS = {R.id.read_start, R.id.read_continue, R.id.read_end, R.id.read_standalone};

    @Test
    public void calendarMarksReadRunsAndListsTheLogNewestFirst() {
        // Logs into last month so every marked day is in a month Caldroid has already built a grid
        // for.
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // Builds the "/MM/yyyy" suffix with a 1-based, zero-padded month, so month index 2 gives
        // "/03/" followed by the year.
        String month = String.format("/%02d/%d", last.get(Calendar.MONTH) + 1, last.get(Calendar.YEAR));
        ReadingCalendar calendar = openCalendar(book -> {
            // Days 10 to 12 form one run and 14 stands alone; 13 is left empty to split them.
            for (String day : new String[]{"10", "11", "12", "14"}) {
                book.addProgressItem(new ProgressItem(book.getInstanceIdentifier(), "", "2", "", day + month));
            }
            // This entry dated 09/08/2016 does not appear among the expected timeline stamps
            // below.
            book.addProgressItem(new ProgressItem(book.getInstanceIdentifier(), "", "0", "", "09/08/2016"));
        });
        CaldroidFragment caldroid = caldroid(calendar);
        // The run reads start, continue, end; the gap day has no marker (0); the lone day is
        // standalone.
        assertEquals(Arrays.asList(R.id.read_start, R.id.read_continue, R.id.read_end, 0, R.id.read_standalone),
                Arrays.asList(mark(caldroid, last, 10), mark(caldroid, last, 11), mark(caldroid, last, 12), mark(caldroid, last, 13), mark(caldroid, last, 14)));

        ViewGroup timeline = calendar.findViewById(R.id.timeline);
        List<String> stamps = new ArrayList<>();
        // The first and last children of the timeline are skipped; only the rows between them
        // carry date stamps.
        for (int i = 1; i < timeline.getChildCount() - 1; i++) {
            stamps.add(((TextView) timeline.getChildAt(i).findViewById(R.id.dateStamp)).getText().toString());
        }
        // The stamps are expected newest first: this month's four days come before the 2016
        // entries.
        assertEquals(Arrays.asList("14" + month, "12" + month, "11" + month, "10" + month,
                "11/08/2016", "10/08/2016", "08/08/2016", "06/08/2016", "05/08/2016"), stamps);
    }

    @Test
    public void daysOffToggleFromTodayOnAndMoveThePlan() {
        // Pages per day at 10 a day gives the list a finish date that days off can push back.
        ReadingCalendar calendar = openCalendar(book -> {
            book.setPlanningMethod(RuntimeEnvironment.getApplication().getString(R.string.planningMethodOptionPagesPerDay));
            book.setPlanningExtra("10");
        });
        CaldroidFragment caldroid = caldroid(calendar);
        Calendar day = Calendar.getInstance();
        // Today and tomorrow are tapped once each; the day after is tapped twice, so it toggles
        // off and back on.
        tap(caldroid, day);
        day.add(Calendar.DAY_OF_MONTH, 1);
        tap(caldroid, day);
        day.add(Calendar.DAY_OF_MONTH, 1);
        tap(caldroid, day);
        tap(caldroid, day);
        SimpleDateFormat dates = new SimpleDateFormat("dd/MM/yyyy");
        DBController controller = new DBController(calendar);
        // The twice-tapped day is stored as readable again; today, reached by going back two days,
        // stays off.
        assertEquals("true", controller.getOneDate(dates.format(day.getTime())).get("canRead"));
        day.add(Calendar.DAY_OF_MONTH, -2);
        assertEquals("false", controller.getOneDate(dates.format(day.getTime())).get("canRead"));
        View dayOff = cell(caldroid, day, null);
        // A day off is drawn with a black background.
        assertEquals(calendar.getColor(R.color.Black), ((ColorDrawable) dayOff.getBackground()).getColor());
        // Makes the standalone marker visible on the view and passes it back as the recycled view,
        // to show the adapter hides markers it does not need.
        dayOff.findViewById(R.id.read_standalone).setVisibility(View.VISIBLE);
        assertEquals(View.GONE, cell(caldroid, day, dayOff).findViewById(R.id.read_standalone).getVisibility());

        // A book update that logs no progress, here a new rating, must leave the timeline's entry
        // count unchanged.
        ViewGroup timeline = calendar.findViewById(R.id.timeline);
        int entries = timeline.getChildCount();
        User user = (User) calendar.getIntent().getSerializableExtra("USER");
        BookInstance book = stored(BookInstance.class, "BookInstances/" + user.getBookInstances().get(0));
        book.setBookRating(3);
        new Firebase().updateBook(user, book);
        idle(Duration.ofMillis(300));
        assertEquals(entries, timeline.getChildCount());

        // Tapping the same day in the previous month is refused with the past-date toast and
        // stores nothing, so only the three days tapped above are stored.
        caldroid.prevMonth();
        day.add(Calendar.MONTH, -1);
        tap(caldroid, day);
        assertEquals(calendar.getString(R.string.calendarDateInPast), ShadowToast.getTextOfLatestToast());
        assertEquals(3, controller.getAllDates().size());

        // Going back to the list, the first row shows the skip message because today is a day off.
        // It also expects a finish 53 + 1 days from today.
        calendar.onBackPressed();
        ReadingList back = open(calendar, ReadingList.class);
        View row = ((ViewGroup) back.findViewById(R.id.readingListview)).getChildAt(0);
        assertEquals(back.getString(R.string.planningSkip), ((TextView) row.findViewById(R.id.planProgress)).getText().toString());
        Calendar finish = Calendar.getInstance();
        finish.add(Calendar.DAY_OF_MONTH, 53 + 1);
        assertEquals("Expected finish by: " + dates.format(finish.getTime()), ((TextView) row.findViewById(R.id.finishBefore)).getText().toString());
    }

    /**
     * The book is changed and written, and the queue is idled, before the activity is built, so
     * the calendar reads the updated book. The 300 ms idle lets its loading settle before the
     * caller inspects it.
     */
    private static ReadingCalendar openCalendar(Consumer<BookInstance> change) {
        ReadingList list = startApp();
        list.findViewById(R.id.calendar).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        User user = (User) intent.getSerializableExtra("USER");
        BookInstance book = stored(BookInstance.class, "BookInstances/" + user.getBookInstances().get(0));
        change.accept(book);
        new Firebase().updateBook(user, book);
        idle(Duration.ZERO);
        ReadingCalendar calendar = Robolectric.buildActivity(ReadingCalendar.class, intent).setup().get();
        idle(Duration.ofMillis(300));
        return calendar;
    }

    /**
     * The Caldroid fragment is the one placed in the R.id.calendar container.
     */
    private static CaldroidFragment caldroid(ReadingCalendar calendar) {
        return (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar);
    }
    /**
     * Builds a midnight DateTime with a 1-based month so that it equals the entries in Caldroid's
     * date lists.
     */
    private static DateTime dateTime(Calendar calendar) {
        return new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
    }

    /**
     * Searches every pager adapter because neighbouring months are held in separate adapters. It
     * renders the first one that lists the date and fails the test if none does.
     */
    private static View cell(CaldroidFragment caldroid, Calendar calendar, View convertView) {
        DateTime date = dateTime(calendar);
        for (CaldroidGridAdapter adapter : caldroid.getDatePagerAdapters()) {
            int position = adapter.getDatetimeList().indexOf(date);
            if (position >= 0) {
                return adapter.getView(position, convertView, null);
            }
        }
        throw new AssertionError("No cell for " + date);
    }

    /**
     * Clones the month so the caller's Calendar is not moved. It returns 0 when no marker shows
     * and fails if a second marker is visible.
     */
    private static int mark(CaldroidFragment caldroid, Calendar month, int day) {
        Calendar date = (Calendar) month.clone();
        date.set(Calendar.DAY_OF_MONTH, day);
        View cell = cell(caldroid, date, null);
        int shown = 0;
        for (int id : MARKS) {
            if (cell.findViewById(id).getVisibility() == View.VISIBLE) {
                assertEquals(0, shown);
                shown = id;
            }
        }
        return shown;
    }

    private static void tap(CaldroidFragment caldroid, Calendar calendar) {
        // Picks the grid fragment by the pager's current position modulo 4 and clicks the date's
        // index in that grid. It then idles 100 ms for the click to be handled.
        DateGridFragment grid = caldroid.getFragments().get(caldroid.getDateViewPager().getCurrentItem() % 4);
        grid.getGridView().performItemClick(null, grid.getGridAdapter().getDatetimeList().indexOf(dateTime(calendar)), 0);
        idle(Duration.ofMillis(100));
    }
}
