/*
 * A Robolectric test that seeds a signed-in account with books, progress entries and skipped
 * dates. It opens the statistics screen once full access is granted, renders every statistics row
 * as "title=value" and compares the whole list with the expected one. The month and year figures
 * are computed from today, so the test holds in any month.
 */
package co.uk.TorreTor.readingplanner;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Database.DBController;
import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingPlanner;
import co.uk.TorreTor.readingplanner.UI.ReadingStatistics;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ReadingStatisticsTest extends AppTest {

    @Test
    public void statisticsCountTheBooksAndDaysOff() {
        ReadingPlanner planner = signIn(true);
        // Drops what sign-in started, so the list opened later is the one the planner starts after
        // its wait.
        shadowOf(planner).clearNextStartedActivities();
        User user = stored(User.class, "Users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
        Calendar last = Calendar.getInstance();
        // One month back; in January this falls in last year, and sameYear then moves the finished
        // book from this year's count to last year's.
        last.add(Calendar.MONTH, -1);
        int year = last.get(Calendar.YEAR);
        boolean sameYear = year == Calendar.getInstance().get(Calendar.YEAR);
        // Has no progress, so it is the one book on the TBR pile.
        BookInstance unread = new BookInstance(user.getFirebaseIdentifier(), "g1", "Frankenstein", "Mary Shelley", "280");
        BookInstance finished = new BookInstance(user.getFirebaseIdentifier(), "g2", "The Lair of the White Worm", "Bram Stoker", "200");
        // The two 100-page entries add up to the book's 200 pages, so it is finished on the second
        // date, the 15th of last month; that gives Books last month=1 and the best month.
        finished.addProgressItem(new ProgressItem(finished.getInstanceIdentifier(), "g2", "100", "", "11/08/2016"));
        finished.addProgressItem(new ProgressItem(finished.getInstanceIdentifier(), "g2", "100", "",
                String.format("15/%02d/%d", last.get(Calendar.MONTH) + 1, year)));
        new Firebase().addBook(user, unread);
        new Firebase().addBook(user, finished);
        DBController dates = new DBController(planner);
        // Two of the three dates have canRead false, giving Skipped days=2.
        for (String[] day : new String[][]{{"20/01/2030", "false"}, {"21/01/2030", "true"}, {"22/01/2030", "false"}}) {
            HashMap<String, String> row = new HashMap<>();
            row.put("date", day[0]);
            row.put("canRead", day[1]);
            dates.addNewDate(row);
        }
        // Long enough for the planner to start the list screen, which StartTest shows happens
        // after 2400 ms and by 2500 ms.
        idle(Duration.ofMillis(2500));
        ReadingList list = open(planner, ReadingList.class);

        list.findViewById(R.id.statistics).performClick();
        // Without full access the statistics button starts nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
        makePaid(list);
        list.findViewById(R.id.statistics).performClick();
        ReadingStatistics statistics = open(list, ReadingStatistics.class);

        ListView listView = statistics.findViewById(R.id.listview);
        ListAdapter adapter = listView.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so the check does
            // not depend on the list having been laid out.
            View row = adapter.getView(i, null, listView);
            shown.add(((TextView) row.findViewById(R.id.title)).getText() + "=" + ((TextView) row.findViewById(R.id.value)).getText());
        }
        // Only the finished book shows as longest and shortest; the unread 280-page one is left
        // out.
        assertEquals(Arrays.asList("TBR pile=1", "Currently reading=1", "Total pages=239", "Total books=1",
                "Best day=11/08/2016\n(115 pages)", "Longest book=The Lair of the White Worm\n(200 pages)",
                "Shortest book=The Lair of the White Worm\n(200 pages)", "Favorite author=Bram Stoker", "Skipped days=2",
                "Books this month=0", "Books last month=1", "Best month=" + (last.get(Calendar.MONTH) + 1) + "/" + year + "\n(1 books)",
                "Books this year=" + (sameYear ? 1 : 0), "Books last year=" + (sameYear ? 0 : 1), "Best year=" + year + "\n(1 books)"), shown);
    }
}
