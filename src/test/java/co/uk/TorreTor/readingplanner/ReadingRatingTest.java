/*
 * Robolectric test of the CAWPILE rating flow. With the CAWPILE preference on, rating a book by
 * stars opens ReadingRating instead of saving. rate taps the bars by position, and the two pages
 * require three and then seven scores before moving on. The saved book is then checked for the
 * average and the star value.
 */
package co.uk.TorreTor.readingplanner;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;

import co.uk.TorreTor.readingplanner.Methods.accessPreferences;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.UI.ReadingBook;
import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingRating;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static co.uk.TorreTor.readingplanner.AddReadingTest.openBook;
import static co.uk.TorreTor.readingplanner.AddReadingTest.storedBook;
import static org.junit.Assert.assertEquals;

public class ReadingRatingTest extends AppTest {

    /** Touches the bar's cell for the score out of 10, as a finger would. */
    private static void rate(Activity activity, int bar, int score) {
        // The bar is split into ten cells; x lands in the middle of the cell for the score. For
        // score 7 on a 200 px bar, x is 6.5 * 200 / 10 = 130.
        View view = activity.findViewById(bar);
        float x = (score - 0.5f) * view.getWidth() / 10;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and time act as a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cawpileScoresNeedThreeThenSevenAndSaveAverageAndStars() {
        ReadingList list = startApp();
        accessPreferences.save(list, "CAWPILE_RATING", true);
        ReadingBook book = openBook(list, 0);
        ((RatingBar) book.findViewById(R.id.bookRatingBar)).setRating(2);
        idle(Duration.ZERO);
        assertEquals(0, storedBook().getBookRating(), 0);
        ReadingRating rating = open(book, ReadingRating.class);

        rate(rating, R.id.characterRate, 7);
        rate(rating, R.id.atmosphereRate, 8);
        // The first page needs at least three of its scores; with two, the toast reports "2/3" and
        // the page stays.
        rating.findViewById(R.id.nextRate).performClick();
        assertEquals(rating.getString(R.string.cawpileRateNotEnough) + " 2/3", toast());
        assertEquals(View.VISIBLE, rating.findViewById(R.id.ratings1).getVisibility());
        rate(rating, R.id.writingRate, 6);
        rate(rating, R.id.plotRate, 9);
        // Once three or more scores are set, the first page is hidden and the second shown. The 50
        // ms idle lets that switch settle.
        rating.findViewById(R.id.nextRate).performClick();
        assertEquals(View.GONE, rating.findViewById(R.id.ratings1).getVisibility());
        assertEquals(View.VISIBLE, rating.findViewById(R.id.ratings2).getVisibility());
        idle(Duration.ofMillis(50));

        rate(rating, R.id.intrigueRate, 5);
        rate(rating, R.id.relationshipsRate, 7);
        rating.findViewById(R.id.saveRate).performClick();
        // Saving needs all seven scores, so six gives "6/7".
        assertEquals(rating.getString(R.string.cawpileRateNotEnough) + " 6/7", toast());
        rate(rating, R.id.enjoymentRate, 8);
        rating.findViewById(R.id.saveRate).performClick();

        BookInstance saved = storedBook();
        // The average is (7 + 8 + 6 + 9 + 5 + 7 + 8) / 7 = 50 / 7, about 7.14. It is shown to one
        // decimal as 7.1, and the star rating is expected to be 4.
        assertEquals(50 / 7.0, saved.getBookCawpileRating(), 1e-9);
        assertEquals(4, saved.getBookRating(), 0);
        book = open(rating, ReadingBook.class);
        assertEquals("7.1 (CAWPILE)", text(book.getWindow().getDecorView(), R.id.cawpileRate));
        assertEquals(4, ((RatingBar) book.findViewById(R.id.bookRatingBar)).getRating(), 0);
    }
}
