/*
 * Shows the signed-in user's books in a reading list and, when the MULTI_LIST preference is on and
 * premium content is available, a separate completed list, together with a level ring and buttons
 * to other screens. onCreate binds the views, wires the buttons and starts the intro tutorial.
 * onResume calls reconfirmCurrentUser, which loads the user record once from the database and then
 * calls updateListView. updateListView builds fresh adapters and attaches one live listener per
 * book, keeping each in bookListeners so the next rebuild or onDestroy can detach it. Each book
 * callback refreshes bookInstances, moves the book between lists as needed and redraws the ring
 * through updateUserLevel, which can also start the second tutorial part.
 */
package co.uk.TorreTor.readingplanner.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import co.uk.TorreTor.readingplanner.Adapters.bookListAdapter;
import co.uk.TorreTor.readingplanner.Billing.BillingHandler;
import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Methods.Premium;
import co.uk.TorreTor.readingplanner.Methods.accessPreferences;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.LibraryListItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.Tutorial.CreateTutorial;
import co.uk.TorreTor.readingplanner.Tutorial.Tutorial;
import co.uk.TorreTor.readingplanner.Tutorial.TutorialCompleteListener;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;

/*
 The main list of reading targets. This has options to access other parts of the application.
 */
public class ReadingList extends Activity {

    /**
     * Replaced on every database load in reconfirmCurrentUser and passed as the USER extra to each
     * screen opened from here; its experience totals are cleared and rebuilt from the books on
     * each list build.
     */
    User currentUser;

    /**
     * Holds one entry per book that currently exists in the database; it is replaced on each
     * rebuild and sent as the BOOKS extra to statistics, so it contains whichever books have
     * loaded by the time of the tap.
     */
    ArrayList<BookInstance> bookInstances = new ArrayList<>();

    /**
     * Used for the premium check on the statistics button and the promotion check, and in onResume
     * to restore purchases.
     */
    BillingHandler handler;

    /** The book listeners of the lists shown now, taken off before the lists are built again. */
    HashMap<DatabaseReference, ValueEventListener> bookListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_list);

        Intent intent = getIntent();

        // Pick up the user object passed
        try {
            // Missing extras make getExtras return null and throw, which the catch treats like a
            // null user: both fall back to loading the user from the database.
            currentUser = (User) intent.getExtras().getSerializable("USER");
            if(currentUser == null) {
                reconfirmCurrentUser();
            }
        }
        catch(Exception e) {
            reconfirmCurrentUser();
        }

        // Created before the buttons are wired so the statistics click and showPromotion have a
        // handler to use.
        handler = new BillingHandler(ReadingList.this);

        xpGainView = findViewById(R.id.xpGain);

        LinearLayout currentLayout = findViewById(R.id.currentReading);

        currentReadingCount = findViewById(R.id.currentReadingCount);
        currentReadingExpand = findViewById(R.id.currentReadingExpand);
        readingListview = findViewById(R.id.readingListview);

        LinearLayout completedLayout = findViewById(R.id.completedReading);

        completedReadingCount = findViewById(R.id.completedReadingCount);
        completedReadingExpand = findViewById(R.id.completedReadingExpand);
        completedListview = findViewById(R.id.completedListview);

        // Must run after the two list views, the counts and the expand icons are bound, because
        // both of its branches use them.
        readingListViewSwitch(currentLayout, completedLayout);

        // Buttons
        final CircleProgressView levelBar = findViewById(R.id.circleView);

        ImageButton settings = findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadingList.this, ReadingSettings.class);
                intent.putExtra("USER", currentUser);
                ReadingList.this.startActivity(intent);
            }
        });

        ImageButton diary = findViewById(R.id.calendar);
        diary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadingList.this, ReadingCalendar.class);
                intent.putExtra("USER", currentUser);
                ReadingList.this.startActivity(intent);
            }
        });

        ImageButton statistics = findViewById(R.id.statistics);
        statistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadingList.this, ReadingStatistics.class);
                intent.putExtra("USER", currentUser);
                intent.putExtra("BOOKS", bookInstances);
                // The intent is handed to Premium.utilisePremiumPage with the billing handler and
                // the "STATISTICS" key instead of being started here.
                Premium.utilisePremiumPage(
                        ReadingList.this,
                        handler,
                        "STATISTICS",
                        intent
                );
            }
        });

        ImageButton addNew = findViewById(R.id.addNew);
        addNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadingList.this, ReadingSearch.class);
                intent.putExtra("USER", currentUser);
                ReadingList.this.startActivity(intent);
            }
        });

        // Start Tutorial
        ArrayList<Tutorial> tutorial = new ArrayList();
        // Five steps shown in order: level ring, settings, diary, statistics, then add-new; only
        // the last one passes true as the final argument.
        tutorial.add(new Tutorial(levelBar, getString(R.string.tutorialLevel), getString(R.string.tutorialAccept), false));
        tutorial.add(new Tutorial(settings, getString(R.string.tutorialSettings), getString(R.string.tutorialAccept), false));
        tutorial.add(new Tutorial(diary, getString(R.string.tutorialDiaryClick), getString(R.string.tutorialAccept), false));
        tutorial.add(new Tutorial(statistics, getString(R.string.tutorialStatistics), getString(R.string.tutorialAccept), false));
        tutorial.add(new Tutorial(addNew, getString(R.string.tutorialAddNewClick), getString(R.string.tutorialAccept), true));

        // No completion listener is given for this sequence; finaliseTutorial runs the later
        // library steps under a different key.
        new CreateTutorial().buildMaterialIntroSequence(this, tutorial, "b7u46u7b4u6bu4", null);

        showPromotion();
    }

    private void showPromotion() {
        Premium.premiumContentSaleCheck(this, handler);
    }

    /**
     * With MULTI_LIST on and premium available, the two header rows act as tabs: tapping one shows
     * its list, hides the other and swaps the expand and contract icons. Otherwise only the
     * reading list is shown and both headers are hidden, which matches updateListView putting
     * every book in the reading list in that mode.
     */
    private void readingListViewSwitch(LinearLayout currentLayout, LinearLayout completedLayout) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // In the tab branch no initial state is set, so each list keeps the visibility its layout
        // gives it until a header is tapped.
        if(sharedPrefs.getBoolean("MULTI_LIST", false) && Premium.passivePremiumContentCheck(this)) {

            currentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readingListview.setVisibility(View.VISIBLE);
                    completedListview.setVisibility(View.GONE);
                    currentReadingExpand.setImageResource(R.drawable.contract);
                    completedReadingExpand.setImageResource(R.drawable.expand);
                }
            });

            completedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readingListview.setVisibility(View.GONE);
                    completedListview.setVisibility(View.VISIBLE);

                    currentReadingExpand.setImageResource(R.drawable.expand);
                    completedReadingExpand.setImageResource(R.drawable.contract);
                }
            });
        }
        else {
            readingListview.setVisibility(View.VISIBLE);
            completedListview.setVisibility(View.GONE);

            currentLayout.setVisibility(View.GONE);
            completedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Static so the static displayXpGain can reach the views; they refer to the views of the
     * instance whose onCreate ran last.
     */
    static ListView readingListview, completedListview;

    static TextView currentReadingCount, completedReadingCount;

    static ImageView currentReadingExpand, completedReadingExpand;

    static TextView xpGainView;
    /**
     * Builds a signed label, for example "+25 xp" for 25 and "-10 xp" for -10, while 0 gives "0
     * xp" with no sign. The label fades in, then after 1500 ms fades out and turns INVISIBLE,
     * keeping its space in the layout. xpGainView must already be bound by onCreate.
     */
    public static void displayXpGain(int xp, Context context) {
        String xpString;
        if(xp > 0) {
            xpString = "+"+xp+" xp";
        }
        else {
            xpString = xp+" xp";
        }
        xpGainView.setText(xpString);
        Animation animFadeIn = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_in);
        xpGainView.startAnimation(animFadeIn);
        xpGainView.setVisibility(View.VISIBLE);

        // A Handler built with no arguments uses the calling thread's looper, so this method has
        // to be called from a thread that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation animFadeOut = AnimationUtils.loadAnimation(context,
                        android.R.anim.fade_out);
                xpGainView.startAnimation(animFadeOut);
                xpGainView.setVisibility(View.INVISIBLE);
            }
        }, 1500);
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and the ones beneath it in the task, so back leaves
        // the app instead of returning to the splash screen.
        finishAffinity();
    }

    @Override
    public void onResume() {
        // Reloading on every resume picks up changes made on other screens; on first start this
        // runs right after onCreate.
        reconfirmCurrentUser();
        // Purchases are restored only when the handler exists and reports billingStatus as true.
        if(handler != null && handler.billingStatus == true)handler.restorePurchases(ReadingList.this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The book listeners stay attached until removed, so they are detached here to stop
        // callbacks reaching a destroyed activity.
        removeBookListeners();
        super.onDestroy();
    }

    /**
     * Detaches each stored listener from the reference it was added to, then clears the map so the
     * next build starts empty; with an empty map it does nothing.
     */
    private void removeBookListeners() {
        for(DatabaseReference bookReference : bookListeners.keySet()) {
            bookReference.removeEventListener(bookListeners.get(bookReference));
        }
        bookListeners.clear();
    }

    // Check to see a user is signed in.
    private void reconfirmCurrentUser() {
        // Reads the user record once rather than listening for changes. A found record leads to
        // updateListView; a missing account shows a toast and opens ReadingPlanner, which offers
        // sign-in. A cancelled read is only logged and the lists stay as they were.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if(mAuth.getCurrentUser() != null) {
            String userIdentifier = mAuth.getCurrentUser().getUid();
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("Users").child(userIdentifier);
            // Tags crash reports with the account ID.
            FirebaseCrashlytics.getInstance().setUserId(userIdentifier);

            // When loaded, update the UI with values.
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    currentUser = dataSnapshot.getValue(User.class);
                    // A null record sends the user to ReadingPlanner, which creates it, instead of
                    // updating the lists.
                    if(currentUser != null) updateListView();
                    else {
                        startActivity(new Intent(ReadingList.this, ReadingPlanner.class));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w("ContentValues", "loadPost:onCancelled", databaseError.toException());
                    Log.d("firebase", "User detail error");
                }
            };

            // Sets the event listener.
            mDatabase.addListenerForSingleValueEvent(postListener);
        } else {
            Toast.makeText(this, "Failed to authenticate", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(ReadingList.this, ReadingPlanner.class);
            ReadingList.this.startActivity(intent);
        }
    }

    // Update the UI
    private void updateListView() {
        // Every call throws away the previous adapters and listeners and starts from empty lists,
        // which the book callbacks then fill as each book's data arrives.
        if(currentUser != null) {
            { // Update user level
                // Drawn once from the freshly loaded record; each book callback redraws it after
                // changing the totals.
                updateUserLevel(true);
            }

            final String TAG = "ContentValues";

            // Set up list
            {
                ArrayList<LibraryListItem> bookList = new ArrayList<>();
                ArrayList<LibraryListItem> completedList = new ArrayList<>();

                // Both adapters share currentUser, whose experience is cleared just below, so the
                // totals come only from books added after this point.
                final bookListAdapter adapterReading = new bookListAdapter(this, bookList, readingListview, currentUser);
                final bookListAdapter adapterCompleted = new bookListAdapter(this, completedList, completedListview, currentUser);

                completedListview.setAdapter(adapterCompleted);
                readingListview.setAdapter(adapterReading);

                // Must run before any book listener fires; otherwise pages counted by the previous
                // build would be counted again.
                currentUser.resetExperience();

                bookInstances = new ArrayList<>();
                // Old listeners are removed before new ones are added so a previous build's
                // callbacks stop changing the shared book list and user.
                removeBookListeners();
                // One listener per stored book ID. addValueEventListener fires again on every
                // later change to that book, not just once, until the lists are built again.
                for(String bookIdentifier: currentUser.getBookInstances()) {
                    // Each stored ID is looked up under the BookInstances node.
                    DatabaseReference bookReference = FirebaseDatabase.getInstance().getReference().child("BookInstances").child(bookIdentifier);
                    final ValueEventListener bookListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A deleted or missing book arrives here as null.
                            BookInstance bookInstance = dataSnapshot.getValue(BookInstance.class);
                            // The book's earlier copy goes first, so statistics get each book once.
                            for(int i = bookInstances.size() - 1; i >= 0; i--) {
                                // Walking from the end lets remove(i) run without skipping the
                                // entry that moves into position i.
                                if(bookInstances.get(i).getInstanceIdentifier().equals(bookIdentifier)) bookInstances.remove(i);
                            }

                            if(bookInstance != null) {
                                LibraryListItem item = new LibraryListItem(bookInstance);

                                bookInstances.add(item.getBookItem(LibraryListItem.bookType));

                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ReadingList.this);

                                boolean multiList = sharedPrefs.getBoolean("MULTI_LIST", false);

                                // A book stored without an owner ID is given the current user's
                                // Firebase ID and saved through Firebase.updateBook.
                                if(bookInstance.getUserIdentifier() == null) {
                                    bookInstance.setUserIdentifier(currentUser.getFirebaseIdentifier());
                                    new Firebase().updateBook(currentUser, bookInstance);
                                }

                                if(multiList && Premium.passivePremiumContentCheck(ReadingList.this)) {
                                    // The total is a string parsed as a double: with "560", 560
                                    // pages read counts as completed and 559 stays in reading. A
                                    // total that is not a number makes parseDouble throw
                                    // NumberFormatException out of this callback.
                                    boolean completed = bookInstance.getPagesRead() >= Double.parseDouble(bookInstance.getTotalPages());
                                    // A book that moved between the lists leaves the one it was
                                    // in. Its pages there are withdrawn unseen, as addItem adds
                                    // them again.
                                    bookListAdapter other = completed ? adapterReading : adapterCompleted;
                                    // The loop walks a copy of the other list, so it is not
                                    // disturbed if removeItem changes that list.
                                    for(LibraryListItem old : new ArrayList<>(completed ? bookList : completedList)) {
                                        BookInstance oldBook = old.getBookItem(LibraryListItem.bookType);
                                        if(oldBook.getInstanceIdentifier().equals(bookIdentifier)) {
                                            other.removeItem(old);
                                            other.notifyDataSetChanged();
                                            currentUser.removeExperience(oldBook.getPagesRead(), false, ReadingList.this);
                                        }
                                    }
                                    if(completed) {
                                        Log.d(TAG, "Add " + bookInstance.getBookTitle() + " to completed list.");

                                        adapterCompleted.addItem(item);

                                        // Both counts are refreshed because a move may have
                                        // lowered the other list's count.
                                        completedReadingCount.setText(""+adapterCompleted.getCount());
                                        currentReadingCount.setText(""+adapterReading.getCount());
                                    }
                                    else {
                                        adapterReading.addItem(item);

                                        currentReadingCount.setText(""+adapterReading.getCount());
                                        completedReadingCount.setText(""+adapterCompleted.getCount());
                                        Log.d(TAG, "Add " + bookInstance.getBookTitle() + " to reading list.");
                                    }
                                }
                                else {
                                    // In single-list mode every book goes to the reading list,
                                    // finished or not.
                                    adapterReading.addItem(item);
                                    Log.d(TAG, "Add " + bookInstance.getBookTitle() + " to reading list.");
                                }
                            }
                            else {
                                // A book that no longer exists is taken out of both adapters by
                                // its ID.
                                adapterReading.removeBook(bookIdentifier);
                                adapterCompleted.removeBook(bookIdentifier);
                            }

                            // Redraws the ring after every book change; true keeps it visible.
                            updateUserLevel(true);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
                        }
                    };

                    // addValueEventListener returns the listener it was given, so the map holds
                    // the same object that removeBookListeners later detaches.
                    bookListeners.put(bookReference, bookReference.addValueEventListener(bookListener));
                }
            }
        }
    }

    /**
     * Sets the ring to the outstanding experience out of the experience goal, for example 40 of
     * 100 fills 40 percent, and shows the level number as its text; the argument only chooses
     * VISIBLE or GONE. Whether or not a user is loaded, it then checks the preferences that decide
     * whether the library tutorial should run.
     */
    public void updateUserLevel(boolean tutorial) {
        if(currentUser != null) {
            { // Update user level
                final CircleProgressView levelBar = findViewById(R.id.circleView);
                levelBar.setValue(currentUser.getOutstandingExperience());
                levelBar.setMaxValue(currentUser.getExperienceGoal());
                levelBar.setBarColor(getResources().getColor(R.color.InProgress), getResources().getColor(R.color.Complete));
                levelBar.setText("" + currentUser.getUserLevel());
                levelBar.setTextMode(TextMode.TEXT);

                if (tutorial) levelBar.setVisibility(View.VISIBLE);
                else levelBar.setVisibility(View.GONE);

                levelBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ReadingList.this, ReadingUser.class);
                        intent.putExtra("USER", currentUser);
                        startActivity(intent);
                    }
                });
            }
        }

        boolean completedTutorial = (boolean) accessPreferences.get(this, "TUTORIAL_SHOWN", "BOOLEAN");
        boolean bookAdded = (boolean) accessPreferences.get(this, "BOOK_ADDED", "BOOLEAN");

        // Runs only once a book has been added and the flag is unset; saving the flag straight
        // after means the later book callbacks, which also call this method, skip it.
        if(!completedTutorial && bookAdded) {
            finaliseTutorial(this);

            accessPreferences.save(this, "TUTORIAL_SHOWN", true);
        }
    }

    // Tutorial, hide the lists and show an example library entry instead
    public void finaliseTutorial(Context context) {
        // INVISIBLE keeps the lists' space while the sample entry is shown in front. The lists get
        // back the visibility they had when the tutorial completes.
        final int readingVisibility = readingListview.getVisibility();
        final int completedVisibility = completedListview.getVisibility();
        readingListview.setVisibility(View.INVISIBLE);
        completedListview.setVisibility(View.INVISIBLE);

        // The sample library entry's cover image and reading-log icon are the targets for the two
        // steps below.
        final ImageView libraryImage = findViewById(R.id.image);
        final ImageView readingLog = findViewById(R.id.readingComplete);

        final LinearLayout library = findViewById(R.id.tutorial);
        library.setVisibility(View.VISIBLE);
        // Ion loads the cover image into the sample entry's image view in the background.
        Ion.with(libraryImage)
                .load("http://books.google.co.uk/books/content?id=9g8QCgAAQBAJ&printsec=frontcover&img=1&zoom=1&edge=curl&source=gbs_api");

        ArrayList<Tutorial> tutorial = new ArrayList();
        tutorial.add(new Tutorial(library, getString(R.string.tutorialLibraryDisplay), getString(R.string.tutorialAccept), false));
        tutorial.add(new Tutorial(readingLog, getString(R.string.tutorialLibraryReadingLog), getString(R.string.tutorialAccept), false));

        // On completion the sample entry is hidden and both lists get back their saved visibility;
        // onProgress does nothing.
        new CreateTutorial().buildMaterialIntroSequence(this, tutorial, "65bu76ub674u7", new TutorialCompleteListener() {
            @Override
            public void onComplete() {
                library.setVisibility(View.GONE);
                readingListview.setVisibility(readingVisibility);
                completedListview.setVisibility(completedVisibility);
            }

            @Override
            public void onProgress() {

            }
        });
    }
}
