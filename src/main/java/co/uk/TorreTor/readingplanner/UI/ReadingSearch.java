/*
 * Searches for books as the user types, debouncing keystrokes so that only the latest edit reaches
 * the GoogleBooks call after a 400 ms pause. Each keystroke stamps a random identifier into the
 * static searchIdentifier, and a delayed task runs the search only if its own identifier is still
 * the latest. Results fill a fresh bookSearchAdapter on the list. When the list is empty, its
 * empty view lets the user add a placeholder book through Firebase and move to ReadingList.
 * Tutorial overlays introduce the search field and, once results arrive, the list.
 */
package co.uk.TorreTor.readingplanner.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Adapters.bookSearchAdapter;
import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.GoogleBooks.GoogleBooks;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.Tutorial.CreateTutorial;
import co.uk.TorreTor.readingplanner.Tutorial.Tutorial;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Random;

public class ReadingSearch extends Activity {

    User currentUser;
    EditText searchField;
    ListView listView;

    /**
     * Static, so it is shared by every instance of this activity; it holds the identifier of the
     * most recent pending search.
     */
    static int searchIdentifier = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_search);

        Intent intent = getIntent();
        currentUser = (User) intent.getExtras().getSerializable("USER");

        searchField = findViewById(R.id.searchField);

        TextView emptyElement = findViewById(R.id.empty_list_item);

        // Tapping the empty view saves a book whose title and author are the prompt strings, with
        // an empty image URL and the "none" planning method, then opens the reading list.
        emptyElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookInstance bookInstance = new BookInstance(currentUser.getFirebaseIdentifier(),"",getString(R.string.bookTitlePrompt), getString(R.string.bookAuthorPrompt), "0");
                bookInstance.setImageURL("");
                bookInstance.setPlanningMethod(getString(R.string.planningMethodOptionNone));
                bookInstance.setPlanningExtra("");
                new Firebase().addBook(currentUser, bookInstance);
                Intent intent = new Intent(ReadingSearch.this, ReadingList.class);
                intent.putExtra("USER", currentUser);
                startActivity(intent);
            }
        });

        listView = findViewById(R.id.listView);
        // The list shows this view whenever the adapter has no rows, including while a search is
        // pending, because a fresh empty adapter is set before each call.
        listView.setEmptyView(emptyElement);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, so each keystroke schedules its own delayed task.
                prepareAPICall(searchField);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ArrayList<Tutorial> sequence = new ArrayList<>();

        sequence.add(new Tutorial(searchField, getString(R.string.tutorialSearch), getString(R.string.tutorialAccept), true));

        new CreateTutorial().buildMaterialIntroSequence(this, sequence, "v356y35yc3", null);

    }

    private void prepareAPICall(final EditText searchField){
        searchIdentifier = 0;
        // A new random number is drawn per keystroke, so when earlier tasks fire they see a
        // different stored value and skip the call.
        final int identifier = new Random().nextInt(10000000);
        searchIdentifier = identifier;

        // Debounce: only the most recent keystroke's call proceeds after the delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The text is read when the task runs, not when it was scheduled, and spaces
                // become plus signs, so "dune " becomes "dune+".
                String searchString = searchField.getText().toString().replace(" ","+");

                // Strings of one character or fewer are skipped, as is the single special string
                // in this check.
                if(!searchString.equals("*#06#") && searchString.length() > 1 ) {
                    // Only one trailing plus is dropped, so "dune+" becomes "dune" but "dune++"
                    // becomes "dune+".
                    if (searchString.substring(searchString.length() - 1).equals("+")) {
                        searchString = searchString.substring(0, searchString.length() - 1);
                    }

                    if(searchIdentifier == identifier) {
                        System.out.println("Start call");
                        // A new empty adapter replaces the old one, clearing earlier results
                        // before the request goes out.
                        final bookSearchAdapter adapter = new bookSearchAdapter(ReadingSearch.this, new ArrayList<BookInstance>(), listView, currentUser);
                        listView.setAdapter(adapter);

                        new GoogleBooks().conductAPICall(ReadingSearch.this, new GoogleBooks.VolleyCallback() {
                            @Override
                            public void onSuccess(ArrayList<BookInstance> result) {
                                // The adapter is cleared and then refilled from the result list in
                                // order.
                                adapter.clearResults();
                                for (BookInstance bookInstance : result) {
                                    adapter.addResult(bookInstance);
                                }

                                ArrayList<Tutorial> sequence = new ArrayList<>();

                                sequence.add(new Tutorial(listView, getString(R.string.tutorialSearchSelect), getString(R.string.tutorialAccept), true));

                                new CreateTutorial().buildMaterialIntroSequence(ReadingSearch.this, sequence, "563by4765yf45y56b56", null);

                                // Logs one analytics event per successful search response.
                                FirebaseAnalytics.getInstance(ReadingSearch.this).logEvent("search_book", null);
                            }
                        }, searchString);
                    }
                }
            }
        }, 400);
    }
}
