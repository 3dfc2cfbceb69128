/*
 * Robolectric tests for the book search screen, checked against the requests logged by the
 * googleBooks test server. openSearch reaches the screen through the list's add button.
 * searchesSent picks out the volume queries, and await repeatedly idles until a condition holds.
 * One test covers the pause before a search, the result row, its cover download and adding the
 * book. The other covers a query too short to send, an unmatched query, and adding a book by hand
 * from the empty line.
 */
package co.uk.TorreTor.readingplanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingSearch;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReadingSearchTest extends AppTest {

    private static ReadingSearch openSearch() {
        ReadingList list = startApp();
        list.findViewById(R.id.addNew).performClick();
        return open(list, ReadingSearch.class);
    }

    private static List<String> searchesSent() {
        List<String> searches = new ArrayList<>();
        for (String request : googleBooks.requests()) {
            // Only volume searches are kept; cover downloads and other requests are left out.
            if (request.startsWith("GET /books/v1/volumes")) {
                searches.add(request);
            }
        }
        return searches;
    }

    private static List<String> titles(ListView listView) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void await(BooleanSupplier done) {
        // Idles at most 100 times, then returns whether the condition holds or not; callers assert
        // afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(Duration.ZERO);
        }
    }

    @Test
    public void typedTitleIsSearchedAfterPauseAndTappedResultIsAdded() {
        ReadingSearch search = openSearch();
        int before = searchesSent().size();
        ((EditText) search.findViewById(R.id.searchField)).setText("seven stars");
        // At 390 ms after typing no search has gone out; the extra 10 ms reaches the pause after
        // which the query is sent.
        idle(Duration.ofMillis(390));
        assertEquals(before, searchesSent().size());
        ListView results = search.findViewById(R.id.listView);
        idle(Duration.ofMillis(10));
        await(() -> results.getChildCount() > 0);
        // Spaces in the query are sent as '+'.
        assertEquals("GET /books/v1/volumes?q=seven+stars", searchesSent().get(before));
        View row = results.getChildAt(0);
        assertEquals(1, results.getChildCount());
        assertEquals("The Jewel of Seven Stars", ((TextView) row.findViewById(R.id.title)).getText());
        assertEquals("Bram Stoker", ((TextView) row.findViewById(R.id.author)).getText());
        // Drawing the row onto a bitmap starts its cover download, which the next lines wait for.
        row.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        await(() -> googleBooks.requests().contains("GET /covers/1847492215.png"));
        assertTrue(googleBooks.requests().contains("GET /covers/1847492215.png"));

        row.performClick();
        ReadingList list = open(search, ReadingList.class);
        ListView books = list.findViewById(R.id.readingListview);
        // The tapped result is added next to the existing Dracula, giving two books.
        await(() -> books.getAdapter().getCount() == 2);
        assertTrue(titles(books).containsAll(List.of("Dracula", "The Jewel of Seven Stars")));
    }

    @Test
    public void shortOrUnmatchedSearchLeavesEmptyLineThatAddsBookByHand() {
        ReadingSearch search = openSearch();
        EditText field = search.findViewById(R.id.searchField);
        int before = searchesSent().size();
        // A one-letter query sends no search even after 500 ms.
        field.setText("D");
        idle(Duration.ofMillis(500));
        assertEquals(before, searchesSent().size());

        field.setText("no such book");
        idle(Duration.ofMillis(400));
        // The search analytics event is logged once the search finishes, so waiting on it lets the
        // empty result be checked.
        await(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("Event search_book")));
        assertEquals("GET /books/v1/volumes?q=no+such+book", searchesSent().get(before));
        View empty = search.findViewById(R.id.empty_list_item);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, ((ListView) search.findViewById(R.id.listView)).getAdapter().getCount());

        // Tapping the empty line adds a book titled with the title prompt string.
        empty.performClick();
        ReadingList list = open(search, ReadingList.class);
        ListView books = list.findViewById(R.id.readingListview);
        await(() -> books.getAdapter().getCount() == 2);
        assertTrue(titles(books).contains(search.getString(R.string.bookTitlePrompt)));
    }
}
