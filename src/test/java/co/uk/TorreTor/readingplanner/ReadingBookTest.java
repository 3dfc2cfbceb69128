/*
 * Exercises the ReadingBook screen end to end: what it shows for a stored book, how edits,
 * planning choices and cover uploads are saved, and how the reading list reflects them afterwards.
 * Books are opened with openBook and read back with storedBook and storedUser from AddReadingTest,
 * and googleBooks exposes the requests the app sent and the address they go to. The cover tests
 * chain the book screen, the image picker activity and its gallery request by hand with
 * Robolectric shadows. They write a real PNG so the uploaded file can be compared byte for byte
 * with the file behind the Firebase Storage reference.
 */
package co.uk.TorreTor.readingplanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Methods.InstanceTextWatcher;
import co.uk.TorreTor.readingplanner.Methods.accessPreferences;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.UI.ReadingBook;
import co.uk.TorreTor.readingplanner.UI.ReadingList;
import co.uk.TorreTor.readingplanner.UI.ReadingSearch;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.koushikdutta.ion.Ion;

import net.alhazmy13.mediapicker.Image.ImagePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static co.uk.TorreTor.readingplanner.AddReadingTest.openBook;
import static co.uk.TorreTor.readingplanner.AddReadingTest.storedBook;
import static co.uk.TorreTor.readingplanner.AddReadingTest.storedUser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadingBookTest extends AppTest {

    /**
     * No save button is pressed anywhere, so the tests rely on setText alone firing the screen's
     * watchers that store each change.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The idle lets the selection's listener run before the test inspects the screen.
     */
    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle(Duration.ZERO);
    }

    @Test
    public void bookScreenShowsProgressAndAuthorsBooksAndSavesEveryChange() {
        ReadingBook book = openBook(startApp(), 0);
        View screen = book.getWindow().getDecorView();
        // 39 is the stored book's pages read and 560 its total, and the progress bar uses the same
        // two numbers.
        assertEquals("39 / 560 Pages", text(screen, R.id.progressField));
        ProgressBar bar = book.findViewById(R.id.progressBar);
        assertEquals(560, bar.getMax());
        assertEquals(39, bar.getProgress());
        assertEquals(View.GONE, book.findViewById(R.id.bookDescriptionHolder).getVisibility());
        // The author's other books come from a Google Books query on the author name.
        assertTrue(googleBooks.requests().contains("GET /books/v1/volumes?q=Bram+Stoker"));
        RecyclerView others = book.findViewById(R.id.otherBooksView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < others.getChildCount(); i++) {
            titles.add(text(others.getChildAt(i), R.id.bookTitle));
        }
        // Titles are read from the laid-out child views, so this checks what the list actually
        // shows.
        assertEquals(List.of("Dracula", "The Jewel of Seven Stars", "The Lair of the White Worm"), titles);

        type(book, R.id.bookTitle, "Dracula's Guest");
        type(book, R.id.bookAuthor, "B. Stoker");
        type(book, R.id.bookPages, "600");
        type(book, R.id.bookImageURL, "http://127.0.0.1/guest.png");
        // Choosing position 1 four times reveals one optional field each time; once four are out,
        // the chooser's row is hidden and the series row shows.
        for (int i = 0; i < 4; i++) {
            select(book, R.id.additionalFields, 1);
        }
        assertEquals(View.GONE, ((View) book.findViewById(R.id.additionalFields).getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) book.findViewById(R.id.bookSeries).getParent()).getVisibility());
        type(book, R.id.bookStartingPage, "10");
        type(book, R.id.bookLoanee, "Mina");
        type(book, R.id.bookGenre, "Gothic");
        type(book, R.id.bookSeries, "Tales");
        ((RatingBar) book.findViewById(R.id.bookRatingBar)).setRating(4);
        idle(Duration.ZERO);

        // Every field edit and the rating change have already reached storage without any explicit
        // save.
        BookInstance saved = storedBook();
        assertEquals("Dracula's Guest", saved.getBookTitle());
        assertEquals("B. Stoker", saved.getBookAuthor());
        assertEquals("600", saved.getTotalPages());
        assertEquals("http://127.0.0.1/guest.png", saved.getImageURL());
        assertEquals("10", saved.getStartingPage());
        assertEquals("Mina", saved.getBookLoanee());
        assertEquals("Gothic", saved.getBookGenre());
        assertEquals("Tales", saved.getBookSeries());
        // The rating is a float, so it is compared with a delta of 0.
        assertEquals(4, saved.getBookRating(), 0);

        book.findViewById(R.id.back).performClick();
        // Back returns to the list, whose first row now shows the edited title and page count.
        View row = ((ListView) open(book, ReadingList.class).findViewById(R.id.readingListview)).getChildAt(0);
        assertEquals("Dracula's Guest", text(row, R.id.title));
        assertEquals("600 pages", text(row, R.id.totalPages));
    }

    @Test
    public void closedBookScreenKeepsNoFieldWatchers() {
        ReadingList list = startApp();
        ListView rows = list.findViewById(R.id.readingListview);
        rows.getAdapter().getView(0, null, rows).performClick();
        // The book activity is built from the intent the row click started, so the test can drive
        // its lifecycle itself.
        ActivityController<ReadingBook> screen = Robolectric.buildActivity(ReadingBook.class, shadowOf(list).getNextStartedActivity()).setup();
        idle(Duration.ZERO);
        // Destroying the screen must remove its entries from InstanceTextWatcher's static watchers
        // list; an entry whose context is still this activity would hold the destroyed screen.
        screen.pause().stop().destroy();
        for (Object watcher : ReflectionHelpers.<List<?>>getStaticField(InstanceTextWatcher.class, "watchers")) {
            assertNotSame(screen.get(), ReflectionHelpers.getField(watcher, "context"));
        }
    }

    @Test
    public void planningMethodsSaveInUsFormatAndFinishMatchesListRow() {
        ReadingList list = startApp();
        // With month-first display on, the picker text is month-first while the stored
        // planningExtra stays day-first.
        accessPreferences.save(list, "SELECTED_DATE_FORMAT", true);
        ReadingBook book = openBook(list, 0);
        // Position 1 is the finish-before-date method: only the date row shows, and expectedFinish
        // is INVISIBLE, keeping its space, rather than GONE.
        select(book, R.id.planningSpinner, 1);
        assertEquals(View.VISIBLE, book.findViewById(R.id.finishByDate).getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.pagesPerDay).getVisibility());
        assertEquals(View.INVISIBLE, book.findViewById(R.id.expectedFinish).getVisibility());
        book.findViewById(R.id.datePicker).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate's month is zero-based, so 0 is January.
        dialog.updateDate(2031, 0, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals("01/20/2031", text(book.getWindow().getDecorView(), R.id.datePicker));
        assertEquals("Finish before", storedBook().getPlanningMethod());
        assertEquals("20/01/2031", storedBook().getPlanningExtra());
        book.findViewById(R.id.back).performClick();
        // Reopening shows the stored day-first value month-first again, and an unrelated edit
        // rewrites it unchanged instead of re-reading the displayed text as day-first.
        book = openBook(open(book, ReadingList.class), 0);
        assertEquals("01/20/2031", text(book.getWindow().getDecorView(), R.id.datePicker));
        type(book, R.id.bookTitle, "Dracula");
        assertEquals("20/01/2031", storedBook().getPlanningExtra());

        // The expected finish covers the 521 pages left (560 minus 39) under pages per day. If
        // tomorrow's day number equals its month number, both date orders print alike and a swap
        // would go unnoticed. For example, on the third day of the third month the test plans two
        // days at 261 pages, 522 in total, which moves the finish one day later.
        Calendar finish = Calendar.getInstance();
        finish.add(Calendar.DAY_OF_MONTH, 1);
        int days = finish.get(Calendar.DAY_OF_MONTH) == finish.get(Calendar.MONTH) + 1 ? 2 : 1;
        finish.add(Calendar.DAY_OF_MONTH, days - 1);
        String finishDate = new SimpleDateFormat("MM/dd/yyyy").format(finish.getTime());
        // Position 2 is pages per day.
        select(book, R.id.planningSpinner, 2);
        assertEquals(View.VISIBLE, book.findViewById(R.id.pagesPerDay).getVisibility());
        type(book, R.id.pagesPerDayField, days == 1 ? "521" : "261");
        book.findViewById(R.id.back).performClick();
        list = open(book, ReadingList.class);
        // The list row and the book screen must show the same expected finish.
        assertEquals("Expected finish by: " + finishDate, text(((ListView) list.findViewById(R.id.readingListview)).getChildAt(0), R.id.finishBefore));
        book = openBook(list, 0);
        assertEquals(View.VISIBLE, book.findViewById(R.id.expectedFinish).getVisibility());
        assertEquals("Expected finish " + finishDate, text(book.getWindow().getDecorView(), R.id.expectedFinish));

        // Position 0 sets the method to "None" and clears the extra to an empty string.
        select(book, R.id.planningSpinner, 0);
        assertEquals(View.GONE, book.findViewById(R.id.pagesPerDay).getVisibility());
        assertEquals("None", storedBook().getPlanningMethod());
        assertEquals("", storedBook().getPlanningExtra());

        book.findViewById(R.id.back).performClick();
        book = openBook(open(book, ReadingList.class), 0);
        // Picking a date and then switching back to none within one visit must still leave "None"
        // both stored and shown in the list row.
        select(book, R.id.planningSpinner, 1);
        book.findViewById(R.id.datePicker).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        select(book, R.id.planningSpinner, 0);
        book.findViewById(R.id.back).performClick();
        list = open(book, ReadingList.class);
        assertEquals("None", storedBook().getPlanningMethod());
        assertEquals("None", text(((ListView) list.findViewById(R.id.readingListview)).getChildAt(0), R.id.planProgress));

        // Writes the book with a null planning method straight to Firebase; simply opening it must
        // store "None" back.
        new Firebase().updateBook(storedUser(), storedBook().setPlanningMethod(null));
        book.findViewById(R.id.back).performClick();
        openBook(open(book, ReadingList.class), 0);
        assertEquals("None", storedBook().getPlanningMethod());
    }

    @Test
    public void searchedBookShowsItsDescription() {
        ReadingList list = startApp();
        list.findViewById(R.id.addNew).performClick();
        ReadingSearch search = open(list, ReadingSearch.class);
        type(search, R.id.searchField, "seven stars");
        // Gives the typed search 700 ms to run before the first result is clicked.
        idle(Duration.ofMillis(700));
        ((ListView) search.findViewById(R.id.listView)).getChildAt(0).performClick();
        list = open(search, ReadingList.class);
        idle(Duration.ofMillis(100));

        // The added book is second in the list, after the stored one.
        ReadingBook book = openBook(list, 1);
        assertEquals(View.VISIBLE, book.findViewById(R.id.bookDescriptionHolder).getVisibility());
        assertTrue(text(book.getWindow().getDecorView(), R.id.bookDescription).startsWith("An Egyptologist lies in a trance"));
    }

    /** Taps the upload button and picks a new image from the gallery; returns the file the picker wrote. */
    private static File pickCover(ReadingBook book) throws IOException {
        book.findViewById(R.id.uploadImage).performClick();
        ShadowActivity.IntentForResult request = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(42141, request.requestCode);
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, request.intent).setup().get();
        // Item 1 of the picker's choice dialog leads to the gallery, whose GET_CONTENT request is
        // checked next.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File photo = new File(picker.getCacheDir(), "photo.png");
        // A 40 by 60 PNG stands as the gallery's answer, and the list row later checks those
        // dimensions.
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent picked = shadowOf(picker).getResultIntent();
        // The picker's result goes back to the book screen with the original request intent, as
        // the system would deliver it.
        shadowOf(book).receiveResult(request.intent, shadowOf(picker).getResultCode(), picked);
        idle(Duration.ofMillis(100));
        // The picker reports the path of the image it produced in EXTRA_IMAGE_PATH, and that file
        // is what must reach storage.
        return new File(picked.getStringArrayListExtra("EXTRA_IMAGE_PATH").get(0));
    }

    private static File storedCover(BookInstance book) {
        // The cover lives under the user id and the book's instance identifier with a .jpg name;
        // the download URL's result is read directly, and its path is used as a local file.
        String path = FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + book.getInstanceIdentifier() + ".jpg";
        return new File(FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl().getResult().getPath());
    }

    /** Draws the screen, which starts the cover loads its images wait for, and lets them arrive. */
    private static void draw(Activity activity, BooleanSupplier loaded) {
        View screen = activity.getWindow().getDecorView();
        // Drawing the whole screen onto an offscreen bitmap of its size starts the image loads,
        // and up to 50 idles then let them arrive.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < 50 && !loaded.getAsBoolean(); i++) {
            idle(Duration.ZERO);
        }
    }

    private static Bitmap shown(View image) {
        // Returns the bitmap Ion has set on the ImageView, or null until a load completes.
        return Ion.with((ImageView) image).getBitmap();
    }

    @Test
    public void paidCoverUploadIsStoredShownAndUsedByListRow() throws IOException {
        ReadingList list = startApp();
        makePaid(list);
        ReadingBook book = openBook(list, 0);
        String cover = "/covers/0486411095.png?custom";
        // A cover address is set first so the test can later show that the uploaded image replaces
        // it.
        type(book, R.id.bookImageURL, googleBooks.address() + cover);

        File picked = pickCover(book);
        // Once a custom image exists, the address field is hidden.
        assertEquals(View.GONE, book.findViewById(R.id.bookImageURL).getVisibility());
        BookInstance saved = storedBook();
        assertTrue(saved.isCustomImage());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(storedCover(saved).toPath()));
        draw(book, () -> shown(book.findViewById(R.id.bookThumbnail)) != null);
        assertNotNull(shown(book.findViewById(R.id.bookThumbnail)));

        book.findViewById(R.id.back).performClick();
        list = open(book, ReadingList.class);
        View row = ((ListView) list.findViewById(R.id.readingListview)).getChildAt(0);
        draw(list, () -> shown(row.findViewById(R.id.image)) != null);
        assertEquals(40, shown(row.findViewById(R.id.image)).getWidth());
        assertEquals(60, shown(row.findViewById(R.id.image)).getHeight());
        // The list row showed the uploaded 40 by 60 image and never requested the typed address.
        assertFalse(googleBooks.requests().contains("GET " + cover));
    }

    @Test
    public void missingStoredCoverFallsBackToCoverAddress() throws IOException {
        ReadingList list = startApp();
        makePaid(list);
        ReadingBook book = openBook(list, 0);
        type(book, R.id.bookImageURL, googleBooks.address() + "/covers/0486411095.png?book");
        pickCover(book);
        // Deleting the stored file makes the cover lookup fail for this book.
        assertTrue(storedCover(storedBook()).delete());

        book.findViewById(R.id.back).performClick();
        book = openBook(open(book, ReadingList.class), 0);
        // With no stored file, the screen falls back to the typed address and shows the address
        // field again for editing.
        draw(book, () -> googleBooks.requests().contains("GET /covers/0486411095.png?book"));
        assertTrue(googleBooks.requests().contains("GET /covers/0486411095.png?book"));
        assertEquals(View.VISIBLE, book.findViewById(R.id.bookImageURL).getVisibility());
        // The ?book and ?list suffixes tell the book screen's request apart from the list row's in
        // the request log.
        type(book, R.id.bookImageURL, googleBooks.address() + "/covers/0486411095.png?list");

        book.findViewById(R.id.back).performClick();
        draw(open(book, ReadingList.class), () -> googleBooks.requests().contains("GET /covers/0486411095.png?list"));
        assertTrue(googleBooks.requests().contains("GET /covers/0486411095.png?list"));
    }
}
