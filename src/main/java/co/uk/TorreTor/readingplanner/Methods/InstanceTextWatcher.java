/*
 * Keeps one book field in step with one edit box, saving the whole book to Firebase after every
 * change. The box's view id picks which BookInstance field receives the text, and the date
 * picker's text is converted to the database date format first. Every watcher created is held in a
 * static list until release is called with the same Context.
 */
package co.uk.TorreTor.readingplanner.Methods;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Date.format;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;

import java.util.ArrayList;

public class InstanceTextWatcher implements TextWatcher {

    /**
     * Being static, this list keeps each watcher, and with it its Context and views, reachable
     * until release removes it.
     */
    private static ArrayList<InstanceTextWatcher> watchers = new ArrayList<>();

    private Context context;
    private User user;
    private BookInstance bookInstance;
    private View view;

    /**
     * Only records the edit box to read its id. Attaching the watcher to the box is left to the
     * caller.
     */
    public InstanceTextWatcher(Context context, User user, BookInstance bookInstance, EditText editText) {
        this.context = context;
        this.user = user;
        this.bookInstance = bookInstance;
        this.view = editText;
        watchers.add(this);
    }

    /** Drops the watchers made for a screen, so that the screen can be collected once destroyed. */
    public static void release(Context context) {
        // Walking backwards means removing an entry does not shift the indices still to be
        // visited. Contexts are matched by identity, not by equals.
        for (int i = watchers.size() - 1; i >= 0; i--) {
            if (watchers.get(i).context == context) {
                watchers.remove(i);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any failure, including an unknown field id, is printed and not passed on, so that change
        // is not saved.
        try {
            updateInstance(s.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateInstance(String string) throws Exception {

        // Runs on every edit, so each keystroke writes the book to Firebase.
        switch (view.getId()) {
            case R.id.bookTitle:
                bookInstance.setBookTitle(string);
                break;
            case R.id.bookAuthor:
                bookInstance.setBookAuthor(string);
                break;
            case R.id.bookPages:
                bookInstance.setTotalPages(string);
                break;
            case R.id.bookImageURL:
                bookInstance.setImageURL(string);
                break;
            case R.id.bookSeries:
                bookInstance.setBookSeries(string);
                break;
            case R.id.bookGenre:
                bookInstance.setBookGenre(string);
                break;
            case R.id.bookLoanee:
                bookInstance.setBookLoanee(string);
                break;
            case R.id.bookStartingPage:
                bookInstance.setStartingPage(string);
                break;
            case R.id.pagesPerDayField:
                bookInstance.setPlanningExtra(string);
                break;
            case R.id.datePicker:
                bookInstance.setPlanningExtra(format.forDatabase(string, context));
                break;
            default:
                // Throwing here skips the save, so a box with an unlisted id never writes to the
                // book.
                throw new Exception("Unknown update field " + view.getId());
        }

        //Save to database
        new Firebase().updateBook(user, bookInstance);
    }
}
