/*
 * Shows a month calendar that marks days flagged in the local database as available for reading
 * and days with logged reading progress from Firebase, plus a newest-first timeline of that
 * progress. Tapping today or a later date toggles its canRead flag in the local database, and each
 * change rebuilds the marks through updateCalendar. That method loads the user's book instances
 * asynchronously and calls createTimeline once all of them have arrived, which builds and sorts
 * the rows in the background and then inflates them. Both the back button and system back open
 * ReadingList with the same user.
 */
package co.uk.TorreTor.readingplanner.UI;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import co.uk.TorreTor.readingplanner.Calendar.CaldroidCustomFragment;
import co.uk.TorreTor.readingplanner.Database.DBController;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.Tutorial.CreateTutorial;
import co.uk.TorreTor.readingplanner.Tutorial.Tutorial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.koushikdutta.ion.Ion;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReadingCalendar extends FragmentActivity {
    /**
     * Formats tapped dates zero-padded for local database lookups: day 5 of month 3 becomes 05/03
     * here, but 5/3 in the calendar keys made by updateCalendar.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat(
            "dd/MM/yyyy");
    User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_calendar);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a serializable User under "USER"; with no extras at all
        // this line throws.
        currentUser = (User) extras.getSerializable("USER");

        LinearLayout calendarContainer = findViewById(R.id.calendar);
        final CaldroidCustomFragment caldroidFragment = new CaldroidCustomFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so adding 1 turns January's 0 into 1 and gives a month in
        // the range 1–12.
        args.putInt( "month", cal.get(Calendar.MONTH) + 1);
        args.putInt( "year", cal.get(Calendar.YEAR));
        args.putInt( "startDayOfWeek", CaldroidFragment.MONDAY);
        caldroidFragment.setArguments(args);

        ImageButton back = findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike onBackPressed, this opens ReadingList without finishing the current
                // activity.
                Intent intent = new Intent(ReadingCalendar.this, ReadingList.class);
                intent.putExtra("USER", currentUser);
                ReadingCalendar.this.startActivity(intent);
            }
        });

        // Fills the calendar marks before the fragment is attached; Firebase callbacks refresh the
        // view again as they arrive.
        updateCalendar(caldroidFragment, currentUser);
        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                String formattedDate = dateFormatter.format(date);
                DBController controller = new DBController(ReadingCalendar.this);
                HashMap<String, String> dbResult = controller.getOneDate(formattedDate);
                HashMap<String, String> dateValues = new HashMap<String, String>();
                dateValues.put("date", formattedDate);

                Calendar customDate = Calendar.getInstance();
                // The cutoff is the current moment minus one day, so a tapped date is refused only
                // when it lies before that instant; the start of today still passes.
                customDate.add(Calendar.DAY_OF_MONTH, -1);

                if(date.before(customDate.getTime())){
                    Toast.makeText(ReadingCalendar.this, R.string.calendarDateInPast, Toast.LENGTH_LONG).show();
                    return;
                }

                // A date with no row is inserted with canRead "false" rather than toggled, so the
                // first tap on a new day stores it as not available.
                if(dbResult.size()<1){
                    Log.d("calendarDebug", "Add new date: "+formattedDate);
                    dateValues.put("canRead", "false");
                    controller.addNewDate(dateValues);
                }else{
                    dateValues.put("id", dbResult.get("id"));
                    // Spaces are stripped before comparing, so a stored " true" still matches; any
                    // value other than true or false leaves the row unchanged, but the calendar is
                    // still redrawn.
                    String canReadComp = dbResult.get("canRead").replace(" ", "");
                    if(canReadComp.equals("true")){
                        dateValues.put("canRead", "false");
                        controller.updateDateSingleValue(dateValues, "canRead");
                        Log.d("calendarDebug", "Set canRead: false");
                    }else if(canReadComp.equals("false")){
                        dateValues.put("canRead", "true");
                        controller.updateDateSingleValue(dateValues, "canRead");
                        Log.d("calendarDebug", "Set canRead: true");
                    }

                }

                // Redraws by reloading every stored date and querying Firebase again, not by
                // patching only the tapped day.
                updateCalendar(caldroidFragment, currentUser);
            }
        };

        caldroidFragment.setCaldroidListener(listener);
        FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();
        t.replace(R.id.calendar, caldroidFragment);
        t.commit();

        //Tutorial
        ArrayList<Tutorial> tutorials = new ArrayList<>();
        tutorials.add(new Tutorial(calendarContainer, getString(R.string.tutorialCalendarSelect), getString(R.string.tutorialAccept), false));

        CreateTutorial createTutorial = new CreateTutorial();
        createTutorial.buildMaterialIntroSequence(this, tutorials, "b764ub764bu674bu", null);
    }

    /**
     * Writes marks into the fragment's extra-data map, keyed by unpadded d/M/yyyy strings. Local
     * rows map to their canRead value, and days with logged progress map to "read", which
     * overwrites the canRead value for the same key. The Firebase reads finish after this method
     * returns, so the "read" marks and the timeline appear later.
     */
    private void updateCalendar(final CaldroidFragment caldroidFragment, final User currentUser){
        // Parsing with d/M also accepts zero-padded text such as 05/03, and formatting then yields
        // 5/3. As a result, keys from the database loop and from the Firebase loop share one form.
        SimpleDateFormat dateFormatForDB = new SimpleDateFormat(
                "d/M/yyyy");
        final Map<String, Object> extraData = caldroidFragment.getExtraData();
        DBController controller = new DBController(ReadingCalendar.this);
        ArrayList<HashMap<String, String>> dbDates = controller.getAllDates();
        // Shared by every callback of this update; its size counts how many instances have loaded
        // so far.
        final ArrayList<BookInstance> bookInstances = new ArrayList<>();

        Log.d("calendarDebug", "Month: " +caldroidFragment.getMonth());

        //Add entries to calendar from data stored in DB
        for (HashMap<String, String> item : dbDates){
            Date entryDate;
            try{
                // A row whose date fails to parse is skipped without any mark.
                entryDate = dateFormatForDB.parse(item.get("date"));
                String entryValue = item.get("canRead");
                String entryValueWithoutWhiteSpaces = entryValue.replace(" ", "");
                extraData.put(dateFormatForDB.format(entryDate), entryValueWithoutWhiteSpaces);
            }catch(ParseException e){}
        }

        for(final String bookInstanceID : currentUser.getBookInstances()) {
            // Read once on each update, so every update adds each instance once. Callbacks arrive
            // in any order.
            FirebaseDatabase.getInstance().getReference().child("BookInstances").child(bookInstanceID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Get BookInstance object
                    BookInstance bookInstance = dataSnapshot.getValue(BookInstance.class);
                    // A missing instance is not counted, so its callback returns before the
                    // completion check; if any id is missing, the count never reaches the total
                    // and this update builds no timeline.
                    if(bookInstance != null){
                        bookInstances.add(bookInstance);
                    }else{
                        return;
                    }

                    for (ProgressItem item : bookInstance.getProgress()) {
                        try {
                            String dateStamp = item.getDateStamp();
                            SimpleDateFormat dbDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            Date entryDate = dbDateFormat.parse(dateStamp);
                            // Each progress date turns its day into "read", and the view is
                            // refreshed after every item.
                            extraData.put(dateFormatForDB.format(entryDate), "read");
                            caldroidFragment.refreshView();
                        } catch (ParseException e) {
                        }
                    }

                    // Callbacks arrive in any order, so completion is detected by count. For
                    // example, with three ids, the third instance to load, whichever it is,
                    // triggers the timeline. The count rises by one per load, so this fires once
                    // per update.
                    if(bookInstances.size() >= currentUser.getBookInstances().size()){
                        //If this runs last
                        createTimeline(bookInstances);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Getting BookInstance failed, log a message
                    Log.w("ContentValues", "loadPost:onCancelled", databaseError.toException());
                }
            });
        }

        // Shows the database marks right away, before any Firebase callback has run.
        caldroidFragment.refreshView();
    }

    @Override
    public void onBackPressed() {
        // Finishes this activity before opening ReadingList, so it is removed from the back stack,
        // unlike with the back button.
        finish();
        Intent intent = new Intent(this, ReadingList.class);
        intent.putExtra("USER", currentUser);
        this.startActivity(intent);
    }

    /**
     * Turns every progress item of every loaded instance into a row map that also carries its
     * book's title and image URL. The rows are sorted off the main thread, and onPostExecute
     * replaces the timeline contents with them.
     */
    public void createTimeline(final ArrayList<BookInstance> bookInstances){
        new AsyncTask<Void, Void, ArrayList<HashMap<String, String>>>(){

            @Override
            protected ArrayList<HashMap<String, String>> doInBackground(Void... voids) {
                ArrayList<HashMap<String, String>> timelineMapList = new ArrayList<>();

                for(BookInstance newBook : bookInstances){
                    for (ProgressItem progressItem : newBook.getProgress()) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("progressIdentifier", progressItem.getProgressIdentifier());
                        map.put("dateStamp", progressItem.getDateStamp());
                        map.put("todaysProgress", progressItem.getTodaysProgress());
                        map.put("bookImage", newBook.getImageURL());
                        map.put("bookTitle", newBook.getBookTitle());
                        timelineMapList.add(map);
                    }
                }
                // Dates are parsed as dd/MM/yyyy on each comparison, and date2.compareTo(date1)
                // gives descending order: an entry from day 10 of a month comes before one from
                // day 2.
                Collections.sort(timelineMapList, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                        SimpleDateFormat dateFormatterForSort = new SimpleDateFormat("dd/MM/yyyy");
                        String date1String = o1.get("dateStamp");
                        String date2String = o2.get("dateStamp");
                        Date date1 = null;
                        Date date2 = null;
                        try {
                            date1 = dateFormatterForSort.parse(date1String);
                            date2 = dateFormatterForSort.parse(date2String);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        return date2.compareTo(date1);
                    }
                });

                return timelineMapList;
            }

            @Override
            protected void onPostExecute(ArrayList<HashMap<String, String>> timelineMapList) {
                super.onPostExecute(timelineMapList);
                LinearLayout timelineContainer = findViewById(R.id.timeline);
                // Clearing first keeps repeated updates from stacking duplicate rows.
                timelineContainer.removeAllViews();

                //Add view items
                LayoutInflater inflater = getLayoutInflater();
                View header = inflater.inflate(R.layout.log_header, null);
                timelineContainer.addView(header);
                // The header and footer are always added, even when no row qualifies.
                for (HashMap<String, String> map : timelineMapList) {
                    int todaysProgress = Integer.parseInt(map.get("todaysProgress"));
                    // Entries whose progress is zero or less are left out of the timeline but
                    // still mark their day as "read" in the calendar.
                    if (todaysProgress > 0) {
                        View logInstance = inflater.inflate(R.layout.log_item, null);

                        TextView dateStamp = logInstance.findViewById(R.id.dateStamp);
                        TextView progress = logInstance.findViewById(R.id.daysProgress);
                        TextView comment = logInstance.findViewById(R.id.comment);
                        ImageView image = logInstance.findViewById(R.id.bookImage);
                        image.setVisibility(View.VISIBLE);

                        dateStamp.setText(map.get("dateStamp"));
                        progress.setText(map.get("todaysProgress"));
                        comment.setText(map.get("bookTitle"));

                        Ion.with(image)
                                .smartSize(true)
                                .fadeIn(true) // Fade in the content
                                .load("" + map.get("bookImage"));

                        timelineContainer.addView(logInstance);
                    }
                }
                View footer = inflater.inflate(R.layout.log_footer, null);
                timelineContainer.addView(footer);
            }
        }.execute();
    }
}
