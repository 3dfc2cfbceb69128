/*
 * Shows one book from the user's reading list as an editable page. It reads the book once from
 * Firebase Realtime Database under BookInstances/<instance id> and fills the form, then attaches
 * an InstanceTextWatcher to each field. A separate live listener on that book's progress child
 * keeps the progress bar current until onDestroy removes it. The bookInstance field is shared by
 * every handler: the single read replaces it, the progress listener sets its progress list, and
 * the spinners, rating bar and image upload change it and pass it to Firebase.updateBook. A cover
 * picked with ImagePicker comes back through onActivityResult and is uploaded to Firebase Storage.
 * loadThumbnailImage then shows it and tints the page from the image's dominant Palette colour.
 */
package co.uk.TorreTor.readingplanner.UI;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.uk.TorreTor.readingplanner.Adapters.similarBooksAdapter;
import co.uk.TorreTor.readingplanner.Billing.BillingHandler;
import co.uk.TorreTor.readingplanner.Database.Firebase;
import co.uk.TorreTor.readingplanner.Date.format;
import co.uk.TorreTor.readingplanner.GoogleBooks.GoogleBooks;
import co.uk.TorreTor.readingplanner.Methods.AddReading;
import co.uk.TorreTor.readingplanner.Methods.Calculate;
import co.uk.TorreTor.readingplanner.Methods.InstanceTextWatcher;
import co.uk.TorreTor.readingplanner.Methods.Premium;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.Tutorial.CreateTutorial;
import co.uk.TorreTor.readingplanner.Tutorial.Tutorial;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.alhazmy13.mediapicker.Image.ImagePicker;

public class ReadingBook extends Activity {

    /**
     * Comes from the launching intent's "USER" extra. Its Firebase identifier forms the first
     * segment of the custom cover's storage path.
     */
    User currentUser;
    /**
     * Starts as the "BOOK" extra and is replaced by the database copy when the single read
     * arrives. The anonymous listeners read this field when they run, not when they are created,
     * so they see the replacement.
     */
    BookInstance bookInstance;
    /**
     * This field and the two below are assigned only inside the book listener's onDataChange, so
     * they stay null until the first read has arrived. onActivityResult relies on them being set
     * by then.
     */
    EditText bookImageURL;
    LinearLayout imageHolder;
    ImageView bookThumbnail;
    /**
     * Passed to Premium.activePremiumContentCheck when the upload button is pressed.
     */
    BillingHandler handler;

    static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyy");

    // Instantiation of storage reference
    StorageReference imageStorageRef;

    // The progress listener, taken off when the screen is destroyed
    DatabaseReference progressReference;
    /**
     * Kept as a field so onDestroy can hand the same listener object to removeEventListener.
     */
    ValueEventListener pageListener;

    /**
     * Reads the intent extras, then registers two Firebase listeners. Everything that depends on
     * the stored book, including both helper methods, runs inside the single-read callback, so the
     * form is only built from the database copy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_view);

        // Keeps the soft keyboard closed when the page opens, even though the page is made of
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent intent = getIntent();
        // Both extras are required. getExtras() returns null for an intent with no extras, and the
        // book's instance identifier is needed straight away for the database paths.
        currentUser = (User) intent.getExtras().getSerializable("USER");
        bookInstance = (BookInstance) intent.getExtras().getSerializable("BOOK");

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. Day and month are not zero-padded, so day 5
        // of month 3 becomes "5/3/" followed by the year. This string is handed to the reading log
        // dialog as today's date.
        final String date = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);

        Log.d("EDIT_BOOK_START", bookInstance.getBookTitle() + " - " + bookInstance.getInstanceIdentifier());

        // Instantiating a new instance of the firebase database
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference reference = database.getReference();
        // The whole book record is read from this path. The progress reference below points at its
        // "progress" child, so progress changes are watched on their own without re-reading the
        // book.
        DatabaseReference bookReference = reference.child("BookInstances").child(bookInstance.getInstanceIdentifier());
        progressReference = reference.child("BookInstances").child(bookInstance.getInstanceIdentifier()).child("progress");
        imageStorageRef = FirebaseStorage.getInstance().getReference();

        handler = new BillingHandler(ReadingBook.this);

        // Initiate a new ValueEvent listener to watch the Firebase database
        ValueEventListener bookListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // From here on, the field holds the stored record rather than the object passed in
                // the intent.
                bookInstance = dataSnapshot.getValue(BookInstance.class);

                // Sets the book title and image
                final EditText bookTitle = findViewById(R.id.bookTitle);
                bookThumbnail = findViewById(R.id.bookThumbnail);
                imageHolder = findViewById(R.id.imageHolder);
                bookImageURL = findViewById(R.id.bookImageURL);
                EditText bookAuthor = findViewById(R.id.bookAuthor);
                EditText bookPages = findViewById(R.id.bookPages);
                TextView otherBooks = findViewById(R.id.otherBooks);
                TextView bookDescription = findViewById(R.id.bookDescription);
                RatingBar bookRatingBar = findViewById(R.id.bookRatingBar);
                TextView cawpile_rate = findViewById(R.id.cawpileRate);

                Button addPages = findViewById(R.id.addPages);
                addPages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //date forces the date to be shown as todays date when presenting the dialog
                        AddReading.showReadingLogDialog(ReadingBook.this, bookInstance, currentUser, date);

                    }
                });

                // Set the values of the edittexts based on the retrieved values
                bookTitle.setText(bookInstance.getBookTitle());
                bookAuthor.setText(bookInstance.getBookAuthor());
                bookImageURL.setText(bookInstance.getImageURL());
                // Total pages is stored as a string that may carry a decimal part. Parsing it as a
                // double and casting to int turns "320.0" into 320, so the field shows "320".
                int pagesInCount = (int) Double.parseDouble(bookInstance.getTotalPages());
                bookPages.setText(pagesInCount + "");
                otherBooks.setText(getString(R.string.Otherbooks) + " " + bookInstance.getBookAuthor());
                bookDescription.setText(bookInstance.getDescription());
                bookRatingBar.setRating((float) bookInstance.getBookRating());

                // The description panel is hidden when there is no text, or when the text is under
                // ten characters. A three-character value such as "N/A" therefore never shows.
                if (bookInstance.getDescription() == null) {
                    findViewById(R.id.bookDescriptionHolder).setVisibility(LinearLayout.GONE);
                } else if (bookInstance.getDescription().length() < 10) {
                    findViewById(R.id.bookDescriptionHolder).setVisibility(LinearLayout.GONE);
                }

                // Add a listener for any changes in each of the fields
                bookTitle.addTextChangedListener(new InstanceTextWatcher(ReadingBook.this, currentUser, bookInstance, bookTitle));
                // Each watcher is added only after its field has been filled. setText fires any
                // watcher already attached, so adding them first would send the loaded values
                // straight back through the watchers.
                bookAuthor.addTextChangedListener(new InstanceTextWatcher(ReadingBook.this, currentUser, bookInstance, bookAuthor));
                bookPages.addTextChangedListener(new InstanceTextWatcher(ReadingBook.this, currentUser, bookInstance, bookPages));
                bookImageURL.addTextChangedListener(new InstanceTextWatcher(ReadingBook.this, currentUser, bookInstance, bookImageURL));

                // Both helpers read bookInstance, so they are called here, after the database copy
                // has replaced the intent's copy.
                manageAdditionalFields();
                managePlanningChanger();

                ArrayList<Tutorial> list = new ArrayList<>();
                // The tutorial helper is given an empty list of steps.
                new CreateTutorial().buildMaterialIntroSequence(ReadingBook.this,list,"b764u74ub764bu ", null);

                //Test to see if book has cawpile rating and present if present
                boolean doRateCheck = PreferenceManager.getDefaultSharedPreferences(ReadingBook.this).getBoolean("CAWPILE_RATING", false);
                // The CAWPILE score is shown only when the preference is on and the score is above
                // zero. Multiplying by ten, rounding, then dividing by ten keeps one decimal: 7.46
                // becomes 74.6, rounds to 75, and shows as "7.5 (CAWPILE)". rounded_rating is a
                // double, so the division is not integer division.
                if(doRateCheck) {
                    if (bookInstance.getBookCawpileRating() > 0) {
                        double rounded_rating = Math.round(bookInstance.getBookCawpileRating() * 10);
                        cawpile_rate.setText(rounded_rating / 10 + " (CAWPILE)");
                    }
                }

                // A stored custom cover is fetched only when the passive premium check passes and
                // the book is flagged as custom. On success the URL field is hidden, because the
                // cover no longer comes from it. On failure the book's own image URL is loaded
                // instead.
                if (Premium.passivePremiumContentCheck(ReadingBook.this) && bookInstance.isCustomImage()) {
                    imageStorageRef.child(currentUser.getFirebaseIdentifier() + "/" + bookInstance.getInstanceIdentifier() + ".jpg").getDownloadUrl()
                            .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    loadThumbnailImage(imageHolder, bookThumbnail, uri.toString());
                                    bookImageURL.setVisibility(View.GONE);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    // Handle any errors
                                    loadThumbnailImage(imageHolder, bookThumbnail, bookInstance.getImageURL());
                                }
                            });
                } else {
                    // Without a custom cover, the image comes from the URL field's value, so the
                    // field is shown for editing.
                    loadThumbnailImage(imageHolder, bookThumbnail, bookInstance.getImageURL());
                    bookImageURL.setVisibility(View.VISIBLE);
                }


                // Initialising the other books section. Begin by instantiating our recyclerview and setting it's layout to horizontal
                // This view is for the cardview of other books by the same author
                final RecyclerView otherBookView = findViewById(R.id.otherBooksView);
                otherBookView.setLayoutManager(new LinearLayoutManager(ReadingBook.this, LinearLayoutManager.HORIZONTAL, false));
                ArrayList<BookInstance> results = new ArrayList<BookInstance>();
                // The adapter starts empty. The Google Books callback below fills it once its
                // results arrive.
                final similarBooksAdapter adapter = new similarBooksAdapter(ReadingBook.this, results);
                otherBookView.setAdapter(adapter);

                // Initialising the image upload button
                ImageButton image = findViewById(R.id.uploadImage);
                // The picker is built only if the active premium check returns true. Its result
                // arrives in onActivityResult, with at most one image scaled to 600 by 600.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // launch image picker
                        if (Premium.activePremiumContentCheck(ReadingBook.this, handler)) {
                            new ImagePicker.Builder(ReadingBook.this)
                                    .mode(ImagePicker.Mode.CAMERA_AND_GALLERY)
                                    .compressLevel(ImagePicker.ComperesLevel.MEDIUM)
                                    .directory(ImagePicker.Directory.DEFAULT)
                                    .extension(ImagePicker.Extension.PNG)
                                    .scale(600, 600)
                                    .allowMultipleImages(false)
                                    .enableDebuggingMode(true)
                                    .build();
                        }
                    }
                });

                // Initialising the back button
                ImageButton bookBack = findViewById(R.id.back);
                // Returns to ReadingList by starting it with the same user extra, which is how
                // that screen receives the user.
                bookBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Creating a new intent to move back into the previous activity
                        Intent readingList = new Intent(ReadingBook.this, ReadingList.class);
                        /* Add our current user information into the next intent so that it can be retrieved there */
                        readingList.putExtra("USER", currentUser);
                        // Beginning the intent
                        startActivity(readingList);
                    }
                });

                GoogleBooks googleBooks = new GoogleBooks();
                // Start the API call which will return a list of books by the same author
                googleBooks.conductAPICall(ReadingBook.this, new GoogleBooks.VolleyCallback() {
                    @Override
                    public void onSuccess(ArrayList<BookInstance> books) {
                        for (BookInstance book : books) {
                            adapter.add(book);
                        }
                    }
                }, bookInstance.getBookAuthor().replace(" ", "+"));

                // This listener is attached after setRating above, so showing the stored rating
                // does not trigger a save. With CAWPILE on, the bar's value is not stored:
                // ReadingRating is opened with the current book, and the book is saved with its
                // rating unchanged. Otherwise the bar's value is copied into the book before
                // saving.
                bookRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        if (PreferenceManager.getDefaultSharedPreferences(ReadingBook.this).getBoolean("CAWPILE_RATING", false)) {
                            Intent readingRating = new Intent(ReadingBook.this, ReadingRating.class);
                            readingRating.putExtra("USER", currentUser);
                            readingRating.putExtra("BOOK", bookInstance);
                            startActivity(readingRating);
                        } else {
                            bookInstance.setBookRating(ratingBar.getRating());
                        }
                        Firebase firebase = new Firebase();
                        firebase.updateBook(currentUser, bookInstance);
                    }
                });
            }

            // A cancelled read only logs. The page keeps whatever the layout showed before any
            // data arrived.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed. log a message
                Log.w("ContentValues", "loadPost:onCancelled", databaseError.toException());
            }
        };

        // Runs on registration and again on every change under the progress child. Each time, the
        // list is rebuilt from all child snapshots and replaces the book's progress, rather than
        // being added to it.
        pageListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                ArrayList<ProgressItem> progresses = new ArrayList<ProgressItem>();
                for (DataSnapshot progress : dataSnapshot.getChildren()) {
                    progresses.add(progress.getValue(ProgressItem.class));
                }
                bookInstance.setProgress(progresses);

                // Setting the book status
                ProgressBar status = findViewById(R.id.progressBar);
                TextView statusField = findViewById(R.id.progressField);
                // The bar's maximum is the total page count, and pages read is truncated to an
                // int. For example, 120 pages read of 300 fills 40 percent of the bar and shows
                // "120 / 300 Pages".
                status.setMax(Integer.parseInt(bookInstance.getTotalPages()));
                status.setProgress(bookInstance.getPagesRead().intValue());
                statusField.setText(bookInstance.getPagesRead().intValue() + " / " + bookInstance.getTotalPages() + " Pages");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed. log a message
                Log.w("ContentValues", "loadPost:onCancelled", databaseError.toException());
            }
        };

        // Single read for the book details; the progress listener below stays registered and
        // updates the bar on every change until the screen is destroyed.
        bookReference.addListenerForSingleValueEvent(bookListener);
        // Unlike the book listener, this one stays registered, which is why it is held in a field.
        progressReference.addValueEventListener(pageListener);

    }

    /**
     * The progress listener is removed before the superclass teardown so Firebase stops calling
     * into this screen's views. The activity is also handed to InstanceTextWatcher.release.
     */
    @Override
    protected void onDestroy() {
        progressReference.removeEventListener(pageListener);
        InstanceTextWatcher.release(this);
        super.onDestroy();
    }

    //Handle the response from the image picker and upload the file to firebase as <user id>/<book instance id>.jpg
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 42141 is the image picker's request code
        if (requestCode == 42141 && resultCode == RESULT_OK) {
            // Only the first path is used, because the picker was built with
            // allowMultipleImages(false).
            List<String> mPaths = data.getStringArrayListExtra("EXTRA_IMAGE_PATH");

            // Logic to add image to firebase
            FileInputStream stream = null;
            try {
                // Any exception from here on is caught below and only printed. That includes a
                // missing result list or an unreadable file. The page is left unchanged.
                stream = new FileInputStream(new File(mPaths.get(0)));


                // Uses the same <user id>/<instance id>.jpg path that onCreate reads the custom
                // cover from, so a later visit finds this upload.
                final StorageReference imageBookRef = imageStorageRef.child(currentUser.getFirebaseIdentifier() + "/" + bookInstance.getInstanceIdentifier() + ".jpg");

                UploadTask uploadTask = imageBookRef.putStream(stream);
                // These two listeners only report the upload. The continuation below is what
                // updates the page.
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Handle unsuccessful uploads
                        exception.printStackTrace();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                    }
                });


                // Waits to check that the image has been uploaded
                uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    // Rethrowing the upload's failure makes the chained task fail. The completion
                    // listener then skips the update instead of asking for the URL of a file that
                    // was never stored.
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }

                        // Continue with the task to get the download URL
                        return imageBookRef.getDownloadUrl();

                    }
                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        // The book is flagged as custom and saved only after the download URL has
                        // been obtained. A failed upload or URL lookup therefore never marks the
                        // book as having a custom cover.
                        if (task.isSuccessful()) {
                            Uri downloadUri = task.getResult();
                            loadThumbnailImage(imageHolder, bookThumbnail, downloadUri.toString());
                            bookImageURL.setVisibility(View.GONE);
                            bookInstance.setCustomImage(true);
                            Firebase firebase = new Firebase();
                            firebase.updateBook(currentUser, bookInstance);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    // Method for managing the planningChanger on the activity
    private void managePlanningChanger(){
        // Planning uses the spinner to choose how the finish is planned. The two layouts hold the
        // per-method input fields, and the method's value lives in the book's planning extra.
        final Spinner planningChanger = findViewById(R.id.planningSpinner);
        final LinearLayout pagesPerDay = findViewById(R.id.pagesPerDay);
        final EditText pagesPerDayField = findViewById(R.id.pagesPerDayField);
        final LinearLayout finishByDate = findViewById(R.id.finishByDate);
        final EditText dateViewField = findViewById(R.id.datePicker);

        //Opens a dateview dialogue for choosing the finish date on
        Calendar newCalendar = Calendar.getInstance();
        // The dialog opens on today's date. The chosen date is built as d/M/yyyy, with the
        // zero-based month plus one, and converted to the user's display format before being put
        // in the field. The field's watcher, attached at the end of this method, sees that text.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String dateIn = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                dateViewField.setText(format.forUser(dateIn, ReadingBook.this));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // The date field is filled only through this dialog, which opens when the field is tapped.
        dateViewField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        //First set up the options for the drop down
        String[] options = new String[]{
                getString(R.string.planningMethodOptionNone),
                getString(R.string.planningMethodOptionFinishBefore),
                getString(R.string.planningMethodOptionPagesPerDay)
        };

        // The option texts are matched against the stored planning method by string equality
        // below. A book's saved method must therefore equal one of these resource strings to be
        // preselected.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, R.layout.planning_dropdown, options);
        // Set the array adapter to our spinner
        planningChanger.setAdapter(spinnerArrayAdapter);

        // Iterate through the spinner options, selecting the one matching the book's planning method.
        int j = 0;
        while (j < planningChanger.getCount()) {
            if (planningChanger.getItemAtPosition(j).equals(bookInstance.getPlanningMethod())) {
                // The selection is set before the item listener exists, but a Spinner still
                // delivers onItemSelected for its first laid-out selection. The tag records the
                // loaded method so the listener can tell that callback apart from a real user
                // change. A stored method that matches none of the options leaves the tag unset,
                // so the first callback saves the option it shows.
                planningChanger.setSelection(j);
                planningChanger.setTag(bookInstance.getPlanningMethod());
            }
            j++;
        }

        // This on item selected listener allows the user to make a new selection and gets the data returned
        planningChanger.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The chosen method is written into the book, and the matching input row is shown or
            // hidden. The tag holds the last saved method and is compared after the branches to
            // decide whether to save.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String planningMethod = planningChanger.getItemAtPosition(pos).toString();
                Object currentMethod = planningChanger.getTag();
                // "None" hides both input rows and the expected finish label, then empties the
                // planning extra and both input fields.
                if(planningMethod.equals(getString(R.string.planningMethodOptionNone))) {
                    finishByDate.setVisibility(LinearLayout.GONE);
                    pagesPerDay.setVisibility(LinearLayout.GONE);
                    setExpectedFinish(bookInstance, false, ReadingBook.this);
                    bookInstance.setPlanningMethod(getString(R.string.planningMethodOptionNone));
                    bookInstance.setPlanningExtra("");
                    dateViewField.setText("");
                    pagesPerDayField.setText("");
                } else if (planningMethod.equals(getString(R.string.planningMethodOptionFinishBefore))) {
                    bookInstance.setPlanningMethod(getString(R.string.planningMethodOptionFinishBefore));
                    try {
                        // The stored extra is shown in the user's date format; the field's watcher
                        // keeps the extra in the database format. If conversion fails, both the
                        // field and the extra are cleared rather than keeping a value that cannot
                        // be read.
                        dateViewField.setText(format.forUser(bookInstance.getPlanningExtra(), ReadingBook.this));
                    } catch (Exception e) {
                        dateViewField.setText("");
                        bookInstance.setPlanningExtra("");
                        e.printStackTrace();
                    }
                    // Passing false keeps the expected finish label hidden for the finish-before
                    // method; only pages-per-day shows it.
                    setExpectedFinish(bookInstance, false, ReadingBook.this);
                    finishByDate.setVisibility(LinearLayout.VISIBLE);
                    pagesPerDay.setVisibility(LinearLayout.GONE);
                } else if (planningMethod.equals(getString(R.string.planningMethodOptionPagesPerDay))) {
                    bookInstance.setPlanningMethod(getString(R.string.planningMethodOptionPagesPerDay));

                    try {
                        // The extra is parsed as a whole number, so "25" shows as "25" and the
                        // label is updated. An empty or non-numeric extra throws, which resets
                        // both the field and the extra to "0" and leaves the label as it was.
                        pagesPerDayField.setText(Integer.parseInt(bookInstance.getPlanningExtra()) + "");
                        setExpectedFinish(bookInstance, true, ReadingBook.this);
                    } catch (Exception e) {
                        pagesPerDayField.setText("0");
                        bookInstance.setPlanningExtra("0");
                    }
                    finishByDate.setVisibility(LinearLayout.GONE);
                    pagesPerDay.setVisibility(LinearLayout.VISIBLE);
                }
                // Only a move away from the last saved method is written to Firebase, and the tag
                // then follows it. The initial selection callback therefore causes no write, even
                // though the branches above may reformat the planning extra in memory.
                if (!planningMethod.equals(currentMethod)) {
                    Firebase firebase = new Firebase();
                    firebase.updateBook(currentUser, bookInstance);
                    planningChanger.setTag(planningMethod);
                }
            }
            // Nothing to do when the selection is cleared; the current method stays.
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        // Add a listener for any changes in each of the fields
        pagesPerDayField.addTextChangedListener(new InstanceTextWatcher(
                ReadingBook.this, currentUser, bookInstance, pagesPerDayField));
        dateViewField.addTextChangedListener(new InstanceTextWatcher(ReadingBook.this,
                currentUser, bookInstance, dateViewField));
    }

    // Method for managing the additional fields on the bookpage
    private void manageAdditionalFields() {

        // The first option is a title entry. Picking any other option reveals that field's row and
        // removes the option, so each field can be added once. The spinner is hidden when only the
        // title is left.
        final Spinner additionalFields = findViewById(R.id.additionalFields);

        final EditText bookStartingPage = findViewById(R.id.bookStartingPage);

        final EditText bookLoanee = findViewById(R.id.bookLoanee);

        final EditText bookGenre = findViewById(R.id.bookGenre);

        final EditText bookSeries = findViewById(R.id.bookSeries);

        // The adapter below is built on this same list. The options.remove calls further down
        // therefore also shrink what the spinner offers, removing fields that already have a
        // value.
        final ArrayList<String> options = new ArrayList<String>();
        options.add(getString(R.string.bookFieldsAdditionalTitle));
        options.add(getString(R.string.bookFieldsAdditionalStartingPage));
        options.add(getString(R.string.bookFieldsAdditionalLoanedBy));
        options.add(getString(R.string.bookFieldsAdditionalGenre));
        options.add(getString(R.string.bookFieldsAdditionalSeries));


        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, options);


        // The spinner keeps its adapter only while it offers something besides the title entry.
        // Otherwise its whole row is hidden.
        if (spinnerArrayAdapter.getCount() > 1) {
            additionalFields.setAdapter(spinnerArrayAdapter);
        } else {
            ((LinearLayout) additionalFields.getParent()).setVisibility(LinearLayout.GONE);
        }

        // The starting page is stored as a string. A value above zero, such as "12", shows its row
        // filled with 12 and removes the option. "0" keeps the row hidden and selectable.
        if (Integer.parseInt(bookInstance.getStartingPage()) > 0) {
            ((LinearLayout) bookStartingPage.getParent()).setVisibility(LinearLayout.VISIBLE);
            bookStartingPage.setText(Integer.parseInt(bookInstance.getStartingPage()) + "");
            options.remove(getString(R.string.bookFieldsAdditionalStartingPage));
        }

        // The loanee, genre and series blocks follow the same rule: a non-null, non-empty value
        // shows its row with the text and removes its option.
        if (bookInstance.getBookLoanee() != null && !bookInstance.getBookLoanee().equals("")) {
            ((LinearLayout) bookLoanee.getParent()).setVisibility(LinearLayout.VISIBLE);
            bookLoanee.setText(bookInstance.getBookLoanee());
            options.remove(getString(R.string.bookFieldsAdditionalLoanedBy));
        }


        if (bookInstance.getBookGenre() != null && !bookInstance.getBookGenre().equals("")) {
            ((LinearLayout) bookGenre.getParent()).setVisibility(LinearLayout.VISIBLE);
            bookGenre.setText(bookInstance.getBookGenre());
            options.remove(getString(R.string.bookFieldsAdditionalGenre));
        }

        if (bookInstance.getBookSeries() != null && !bookInstance.getBookSeries().equals("")) {
            ((LinearLayout) bookSeries.getParent()).setVisibility(LinearLayout.VISIBLE);
            bookSeries.setText(bookInstance.getBookSeries());
            options.remove(getString(R.string.bookFieldsAdditionalSeries));
        }

        // Add a listener for any changes in each of the fields
        bookStartingPage.addTextChangedListener(new InstanceTextWatcher(
                ReadingBook.this, currentUser, bookInstance, bookStartingPage));
        // As in onCreate, these watchers are added after the fields have been filled, so loading
        // values does not fire them.
        bookLoanee.addTextChangedListener(new InstanceTextWatcher(ReadingBook.this,
                currentUser, bookInstance, bookLoanee));
        bookGenre.addTextChangedListener(new InstanceTextWatcher(
                ReadingBook.this, currentUser, bookInstance, bookGenre));
        bookSeries.addTextChangedListener(new InstanceTextWatcher(ReadingBook.this,
                currentUser, bookInstance, bookSeries));



        additionalFields.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The title entry, including the spinner's first callback and the reset to position 0
            // below, matches no branch, so it only refreshes and reselects the title. When all
            // four fields have been revealed, only the title is left and the spinner's row is
            // hidden.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selectedField = additionalFields.getSelectedItem().toString();

                if(selectedField.equals(getString(R.string.bookFieldsAdditionalStartingPage))){
                    ((LinearLayout) bookStartingPage.getParent()).setVisibility(LinearLayout.VISIBLE);
                    spinnerArrayAdapter.remove(selectedField);
                } else if(selectedField.equals(getString(R.string.bookFieldsAdditionalLoanedBy))){
                    ((LinearLayout) bookLoanee.getParent()).setVisibility(LinearLayout.VISIBLE);
                    spinnerArrayAdapter.remove(selectedField);
                } else if(selectedField.equals(getString(R.string.bookFieldsAdditionalGenre))){
                    ((LinearLayout) bookGenre.getParent()).setVisibility(LinearLayout.VISIBLE);
                    spinnerArrayAdapter.remove(selectedField);
                } else if(selectedField.equals(getString(R.string.bookFieldsAdditionalSeries))){
                    ((LinearLayout) bookSeries.getParent()).setVisibility(LinearLayout.VISIBLE);
                    spinnerArrayAdapter.remove(selectedField);
                }

                spinnerArrayAdapter.notifyDataSetChanged();
                // Going back to the title keeps the next real pick a fresh selection. Selecting
                // the same position again would not fire this listener.
                additionalFields.setSelection(0);

                if (spinnerArrayAdapter.getCount() <= 1) {
                    ((LinearLayout) additionalFields.getParent()).setVisibility(LinearLayout.GONE);
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

    }

    /*
    Loads the thumbnail and calculates the background colour based on the dominant colour pulled from the image
     */

    private void loadThumbnailImage(final LinearLayout imagePanel, final ImageView thumbnail, final String URLToLoad) {

        // The panel's size is known only after layout, so the image load waits for the next global
        // layout. The listener removes itself first so it runs once per call, not on every later
        // layout pass.
        imagePanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                imagePanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = imagePanel.getHeight();
                int width = imagePanel.getWidth();

                final EditText bookTitle = findViewById(R.id.bookTitle);
                final EditText bookAuthor = findViewById(R.id.bookAuthor);

                System.out.println("Height: " + height + " Width: " + width);

                // The image is resized to the panel's measured height. The colour work runs in the
                // completion callback, once the bitmap is in the view.
                Ion.with(thumbnail).smartSize(true).resizeHeight(height).fadeIn(true)
                        .load(URLToLoad).setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView result) {
                        Log.i("COLOUR_TEST", "Callback received");
                        try {
                            Bitmap image = Ion.with(thumbnail).getBitmap();
                            LinearLayout backgroundColour = findViewById(R.id.backgroundColour);
                            TextView pageTitle = findViewById(R.id.pageTitle);
                            TextView expectedFinish = findViewById(R.id.expectedFinish);
                            TextView descriptionLabel = findViewById(R.id.bookDescriptionLabel);

                            TextView planningLabel = findViewById(R.id.bookPlanningLabel);
                            TextView planningFinishByLabel = findViewById(R.id.bookPlanningFinishByLabel);
                            TextView planningPagesPerDayLabel = findViewById(R.id.bookPlanningPagesPerDayLabel);

                            TextView totalPagesLabel = findViewById(R.id.bookTotalPagesLabel);

                            TextView startingPageLabel = findViewById(R.id.bookStartingPageLabel);
                            TextView seriesLabel = findViewById(R.id.bookSeriesLabel);
                            TextView genreLabel = findViewById(R.id.bookGenreLabel);
                            TextView loanLabel = findViewById(R.id.bookLoanLabel);
                            TextView additionalFieldsLabelField = findViewById(R.id.bookAdditionalFieldsLabel);

                            TextView otherBooksLabel = findViewById(R.id.otherBooks);

                            // The dominant swatch drives two colours. Its title text colour is
                            // used for text placed over the coloured background, and its RGB
                            // colour for the background itself and for the section labels on the
                            // rest of the page.
                            Palette palette = Palette.from(image).generate();
                            Palette.Swatch dominant = palette.getDominantSwatch();

                            expectedFinish.setTextColor(dominant.getTitleTextColor());
                            bookTitle.setTextColor(dominant.getTitleTextColor());
                            bookAuthor.setTextColor(dominant.getTitleTextColor());
                            pageTitle.setTextColor(dominant.getTitleTextColor());
                            backgroundColour.setBackgroundColor(dominant.getRgb());
                            descriptionLabel.setTextColor(dominant.getRgb());

                            planningLabel.setTextColor(dominant.getRgb());
                            planningFinishByLabel.setTextColor(dominant.getRgb());
                            planningPagesPerDayLabel.setTextColor(dominant.getRgb());

                            totalPagesLabel.setTextColor(dominant.getRgb());
                            startingPageLabel.setTextColor(dominant.getRgb());
                            seriesLabel.setTextColor(dominant.getRgb());
                            genreLabel.setTextColor(dominant.getRgb());
                            loanLabel.setTextColor(dominant.getRgb());
                            additionalFieldsLabelField.setTextColor(dominant.getRgb());

                            otherBooksLabel.setTextColor(dominant.getRgb());

                        } catch (Exception ex) {
                            // Any failure, such as no bitmap in the view or no dominant swatch,
                            // falls back to a black background with white title and author. The
                            // section labels keep their layout colours.
                            int bgColor = Color.parseColor("#000000");
                            int fgColor = Color.parseColor("#ffffff");
                            ex.printStackTrace();
                            findViewById(R.id.backgroundColour).setBackgroundColor(bgColor);
                            bookTitle.setTextColor(fgColor);
                            bookAuthor.setTextColor(fgColor);
                        }
                    }
                });
            }
        });

    }

    /*
    Method for checking and setting the finish date
     */

    private void setExpectedFinish(BookInstance book, boolean speciallyPlannedFinish, Context context) {

        // Calculate.bookFinishDate works out the date from the book and context. The label shows
        // it only when there is a result and the caller asked for a planned finish. INVISIBLE,
        // unlike GONE, keeps the label's space in the layout.
        TextView expectedFinish = findViewById(R.id.expectedFinish);
        String expectedFinishString = Calculate.bookFinishDate(book, context);

        if (expectedFinishString != null && speciallyPlannedFinish) {
            expectedFinish.setVisibility(TextView.VISIBLE);
            expectedFinish.setText(context.getString(R.string.bookExpectedFinishBeforePrefix) + " " + expectedFinishString);
        } else {
            expectedFinish.setVisibility(TextView.INVISIBLE);
        }

    }


    /**
     * Chooses the status drawable for a book from its overall and today's progress. For example,
     * with 150 of 300 pages read and the current date equal to bookFinish, 20 of 20 pages today
     * gives target_acheived, 10 of 20 gives target_in_progress, and 0 gives target_missed. A
     * different date also gives target_missed.
     */
    private int updateDailyStatus(int currentProgressValue, int totalPages,
                                  String bookFinish, String currentDate, int totalDayProgress, int totalDayPages) {

        //If not at maximum value then show the various proportions of target completed on the list view
        if (currentProgressValue < totalPages) {

            //If user has set a realistic target for the day then mark target as complete on the card view
            if (currentDate.equals(bookFinish) && totalDayProgress >= totalDayPages) {
                return R.drawable.target_acheived;

                //Change apropriately if there's additional progress that hasnt been acheived
            } else if (currentDate.equals(bookFinish) && totalDayProgress < totalDayPages && totalDayProgress != 0) {
                return R.drawable.target_in_progress;
            } else {
                //Target not set or not acheived so display no progress on the list view
                return R.drawable.target_missed;
            }

            //Return book complete when current progress has matched the maximum value
        } else if (currentProgressValue >= totalPages) {
            // Reached once pages read meets or passes the total. For example, 300 of 300 or 320 of
            // 300 both return book_complete, whatever today's counts are.
            Log.d("Output", currentProgressValue + ">=" + totalPages);
            return R.drawable.book_complete;
        }

        return R.drawable.target_missed;
    }


}
