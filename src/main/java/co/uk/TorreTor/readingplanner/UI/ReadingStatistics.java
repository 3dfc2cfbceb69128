/*
 * Builds a screen of reading statistics from the user and the book list passed in the starting
 * Intent. onCreate unpacks both extras, wires the back button and attaches a statisticsAdapter to
 * the list view. It then calls fifteen private helpers. Each helper scans the shared bookInstances
 * list (skippedDays reads the database instead) and returns a map of TITLE, DESCRIPTION and VALUE
 * strings. A book counts as finished once its pages read reach its total pages. The date-based
 * helpers take the last progress entry of a finished book as its finish date, parsed as
 * dd/MM/yyyy.
 */
package co.uk.TorreTor.readingplanner.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import co.uk.TorreTor.readingplanner.Adapters.statisticsAdapter;
import co.uk.TorreTor.readingplanner.Database.DBController;
import co.uk.TorreTor.readingplanner.Objects.BookInstance;
import co.uk.TorreTor.readingplanner.Objects.ProgressItem;
import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ReadingStatistics extends Activity {

    /**
     * Held in a static field, so it is shared by every instance of this activity and reassigned on
     * each onCreate.
     */
    static ListView listview;
    /**
     * Replaced by the BOOKS extra in onCreate. Every helper except skippedDays reads this list, so
     * the helpers must run after that assignment.
     */
    ArrayList<BookInstance> bookInstances = new ArrayList<BookInstance>();
    User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        Intent incomingIntent = getIntent();
        // Both USER and BOOKS must be present as Serializable extras. The casts assume a User and
        // an ArrayList of BookInstance.
        currentUser = (User) incomingIntent.getExtras().getSerializable("USER");
        bookInstances = (ArrayList<BookInstance>) incomingIntent.getExtras().getSerializable("BOOKS");
        Log.d("RECEIVED_USER", "User " + currentUser.getFirebaseIdentifier());

        ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves by starting ReadingList with a new Intent, passing the same user back out
                // as the USER extra.
                Intent i = new Intent(ReadingStatistics.this, ReadingList.class);
                i.putExtra("USER", currentUser);
                startActivity(i);
            }
        });

        //initialise the list
        listview = findViewById(R.id.listview);
        // The adapter starts from this empty list, so the only rows it gets come from the
        // addStatistic calls below.
        ArrayList<HashMap<String, String>> statisticsList = new ArrayList<>();
        statisticsAdapter customAdapter = new statisticsAdapter(this, statisticsList, listview, currentUser);
        listview.setAdapter(customAdapter);

        //populate the list with each statistic
        customAdapter.addStatistic(tbrPile());
        customAdapter.addStatistic(currentlyReading());
        customAdapter.addStatistic(totalPagesRead());
        customAdapter.addStatistic(totalBooksRead());
        customAdapter.addStatistic(mostPagesReadInOneDay());

        customAdapter.addStatistic(longestBook());
        customAdapter.addStatistic(shortestBook());
        customAdapter.addStatistic(mostReadAuthor());
        customAdapter.addStatistic(skippedDays());
        customAdapter.addStatistic(totalBooksThisMonth());
        customAdapter.addStatistic(totalBooksLastMonth());
        customAdapter.addStatistic(bestMonth());
        customAdapter.addStatistic(totalBooksThisYear());
        customAdapter.addStatistic(totalBooksLastYear());
        customAdapter.addStatistic(bestYear());
    }



    //Get number of books started but not finished
    private HashMap<String, String> currentlyReading(){

        int total = 0;
        for (BookInstance book : bookInstances) {
            // Started means at least one page read. A book whose pages read equal or exceed its
            // total is finished and left out. Example: 50 of 300 counts, but 0 of 300 and 300 of
            // 300 do not.
            if(book.getPagesRead() > 0 && book.getPagesRead() < Double.parseDouble(book.getTotalPages())) {
                total += 1;
            }
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Currently reading");
        statisticData.put("DESCRIPTION", "The total number of books started, but not finished.");
        statisticData.put("VALUE", "" + total);
        return statisticData;
    }



    //Get number of books not yet started
    private HashMap<String, String> tbrPile(){

        int total = 0;
        for (BookInstance book : bookInstances) {
            // Only an exact zero counts, so any recorded progress moves a book out of this pile.
            if(book.getPagesRead() == 0) {
                total += 1;
            }
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "TBR pile");
        statisticData.put("DESCRIPTION", "The total number of books added, but not started.");
        statisticData.put("VALUE", "" + total);
        return statisticData;
    }

    //Get books finished this month
    private HashMap<String, String> totalBooksThisMonth(){

        int total = 0;
        for (BookInstance book : bookInstances) {
            try {
                // The catch below skips just this book if Integer.parseInt cannot read the total,
                // if the progress list is empty, or if the date stamp does not parse.
                if (book.getPagesRead() >= Integer.parseInt(book.getTotalPages())) {
                    //the last progress entry marks when the book was finished
                    ProgressItem bookProgress = book.getProgress().get(book.getProgress().size()-1);
                    Calendar now = Calendar.getInstance();
                    int month = now.get(Calendar.MONTH);
                    int year = now.get(Calendar.YEAR);
                    //create date for this item
                    Calendar dateCheck = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",  Locale.ENGLISH);
                    Date finishDate = dateFormat.parse(bookProgress.getDateStamp());
                    dateCheck.setTime(finishDate);
                    int itemMonth = dateCheck.get(Calendar.MONTH);
                    int itemYear = dateCheck.get(Calendar.YEAR);

                    // Month and year must both match, so the same month of an earlier year is not
                    // counted.
                    if(itemYear == year) {
                        if (itemMonth == month) {
                            total += 1;
                        }
                    }
                }
            }catch(Exception e){e.printStackTrace();}
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Books this month");
        statisticData.put("DESCRIPTION", "Total number of books read so far this month.");
        statisticData.put("VALUE", "" + total);
        return statisticData;
    }

    //Get books last month
    private HashMap<String, String> totalBooksLastMonth(){

        int total = 0;
        for (BookInstance book : bookInstances) {
            try {
                if (book.getPagesRead() >= Integer.parseInt(book.getTotalPages())) {
                    //the last progress entry marks when the book was finished
                    ProgressItem bookProgress = book.getProgress().get(book.getProgress().size() - 1);
                    Calendar now = Calendar.getInstance();
                    // Calendar.add also rolls the year. Run in January, now moves to December of
                    // the previous year, so month and year both point at last month.
                    now.add(Calendar.MONTH, -1);
                    int month = now.get(Calendar.MONTH);
                    int year = now.get(Calendar.YEAR);
                    //create date for this item
                    Calendar dateCheck = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    Date finishDate = dateFormat.parse(bookProgress.getDateStamp());
                    dateCheck.setTime(finishDate);
                    int itemMonth = dateCheck.get(Calendar.MONTH);
                    int itemYear = dateCheck.get(Calendar.YEAR);

                    if(itemYear == year) {
                        if (itemMonth == month) {
                            total += 1;
                        }
                    }
                }
            }catch(Exception e){e.printStackTrace();}
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Books last month");
        statisticData.put("DESCRIPTION", "Total number of books read last month.");
        statisticData.put("VALUE", "" + total);
        return statisticData;
    }

    //Get month where most books were read
    private HashMap<String, String> bestMonth(){

        HashMap<String, Integer> months = new HashMap<>();

        int total = 0;
        for (BookInstance book : bookInstances) {
            try {
                if (book.getPagesRead() >= Integer.parseInt(book.getTotalPages())) {
                    //the last progress entry marks when the book was finished
                    ProgressItem bookProgress = book.getProgress().get(book.getProgress().size() - 1);
                    //create date for this item
                    Calendar dateCheck = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    Date finishDate = dateFormat.parse(bookProgress.getDateStamp());
                    dateCheck.setTime(finishDate);
                    // Calendar.MONTH is zero-based, so adding 1 gives natural month numbers. A
                    // book finished in March has MONTH 2, which becomes 3, giving the key
                    // "3/<year>".
                    int itemMonth = dateCheck.get(Calendar.MONTH)+1;
                    int itemYear = dateCheck.get(Calendar.YEAR);

                    // Keys combine month and year, so the same month in different years is tallied
                    // separately. Example: two finishes in March and one in April of one year give
                    // {"3/y": 2, "4/y": 1}.
                    if(months.containsKey(itemMonth + "/" +itemYear))
                    {
                        total = months.get(itemMonth + "/" + itemYear)+1;
                        months.put(itemMonth + "/" + itemYear, total);
                    }else{
                        months.put(itemMonth + "/" + itemYear, 1);
                    }
                }
            }catch(Exception e){ }
        }

        //find the highest month read
        String mostProductiveMonth = "";
        int value = 0;
        // The strict > keeps the first maximum met, and HashMap iteration order is unspecified, so
        // a tie may report either month. With no finished books the value is an empty month
        // followed by "(0 books)".
        for (String month : months.keySet()) {
            if(months.get(month) > value){
                mostProductiveMonth = month;
                value = months.get(month);
            }
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Best month");
        statisticData.put("DESCRIPTION", "Month when most books were read.");
        statisticData.put("VALUE", mostProductiveMonth + "\n(" + value +" books)");
        return statisticData;
    }


    //Get books read this year
    private HashMap<String, String> totalBooksThisYear(){

        int total = 0;
        for (BookInstance book : bookInstances) {
            try {
                if (book.getPagesRead() >= Integer.parseInt(book.getTotalPages())) {
                    //the last progress entry marks when the book was finished
                    ProgressItem bookProgress = book.getProgress().get(book.getProgress().size() - 1);
                    Calendar now = Calendar.getInstance();
                    int year = now.get(Calendar.YEAR);
                    //create date for this item
                    Calendar dateCheck = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    Date finishDate = dateFormat.parse(bookProgress.getDateStamp());
                    dateCheck.setTime(finishDate);
                    int itemYear = dateCheck.get(Calendar.YEAR);

                    if(itemYear == year) {
                        total += 1;
                    }
                }
            }catch(Exception e){e.printStackTrace();}
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Books this year");
        statisticData.put("DESCRIPTION", "Total number of books read so far this year.");
        statisticData.put("VALUE", "" + total);
        return statisticData;
    }

    //Get books last year
    private HashMap<String, String> totalBooksLastYear(){

        int total = 0;
        for (BookInstance book : bookInstances) {
            try {
                if (book.getPagesRead() >= Integer.parseInt(book.getTotalPages())) {
                    //the last progress entry marks when the book was finished
                    ProgressItem bookProgress = book.getProgress().get(book.getProgress().size() - 1);
                    Calendar now = Calendar.getInstance();
                    int year = now.get(Calendar.YEAR);
                    //create date for this item
                    Calendar dateCheck = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    Date finishDate = dateFormat.parse(bookProgress.getDateStamp());
                    dateCheck.setTime(finishDate);
                    int itemYear = dateCheck.get(Calendar.YEAR);

                    // Compares calendar years only, so the window is the whole previous year, not
                    // the last twelve months.
                    if(itemYear == year-1) {
                        total += 1;
                    }
                }
            }catch(Exception e){e.printStackTrace();}
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Books last year");
        statisticData.put("DESCRIPTION", "Total number of books read last year.");
        statisticData.put("VALUE", "" + total);
        return statisticData;
    }


    //Get year where most books were read
    private HashMap<String, String> bestYear(){

        HashMap<String, Integer> years = new HashMap<>();

        int total = 0;
        for (BookInstance book : bookInstances) {
            try {
                if (book.getPagesRead() >= Integer.parseInt(book.getTotalPages())) {
                    //the last progress entry marks when the book was finished
                    ProgressItem bookProgress = book.getProgress().get(book.getProgress().size() - 1);
                    //create date for this item
                    Calendar dateCheck = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    Date finishDate = dateFormat.parse(bookProgress.getDateStamp());
                    dateCheck.setTime(finishDate);
                    int itemYear = dateCheck.get(Calendar.YEAR);

                    // Same tally as bestMonth but keyed by the year alone as a string. Finishes
                    // spread over two years give one entry for each year.
                    if(years.containsKey("" + itemYear))
                    {
                        total = years.get("" + itemYear)+1;
                        years.put(itemYear + "", total);
                    }else{
                        years.put(itemYear + "", 1);
                    }
                }
            }catch(Exception e){ }
        }

        //find the highest year read
        String mostProductiveYear = "";
        int value = 0;
        // Ties and the empty case behave as in bestMonth: the first maximum in iteration order
        // wins, or an empty year is shown with 0 books.
        for (String year : years.keySet()) {
            if(years.get(year) > value){
                mostProductiveYear = year;
                value = years.get(year);
            }
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Best year");
        statisticData.put("DESCRIPTION", "Year when most books were read.");
        statisticData.put("VALUE", mostProductiveYear + "\n(" + value +" books)");
        return statisticData;
    }



    //Get number of days skipped
    private HashMap<String, String> skippedDays(){

        //open connection to database
        DBController databaseController = new DBController(this);

        //get all dates from database
        ArrayList<HashMap<String, String>> daysReading =  databaseController.getAllDates();
        int total = 0;
        for (int i = 0; i < daysReading.size(); i++) {
            HashMap<String, String> dayItem = daysReading.get(i);
            // Only rows whose canRead value is exactly the string "false" count. equals is called
            // on that value, so every row must carry a canRead entry.
            if(dayItem.get("canRead").equals("false")){
                total += 1;
            }
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Skipped days");
        statisticData.put("DESCRIPTION", "Total number of days skipped.");
        statisticData.put("VALUE", "" + total);
        return statisticData;
    }


    //Get day with the most pages read across all books
    private HashMap<String, String> mostPagesReadInOneDay(){

        HashMap<String, String> pagesPerDay = new HashMap<>();

        // Date stamps are used as raw string keys, so progress from different books on the same
        // day is summed. Example: 20 pages of one book and 15 of another stamped the same day give
        // 35 for that day.
        for (BookInstance book: bookInstances) {
            for (ProgressItem item : book.getProgress()) {
                if (pagesPerDay.containsKey(item.getDateStamp())) {
                    // Running totals are stored as strings and reparsed on each addition, so every
                    // todaysProgress value must parse as an int.
                    int updatedValue = Integer.parseInt(pagesPerDay.get(item.getDateStamp())) + Integer.parseInt(item.getTodaysProgress());
                    pagesPerDay.put(item.getDateStamp(), "" + updatedValue);
                } else {
                    pagesPerDay.put(item.getDateStamp(), item.getTodaysProgress());
                }
            }
        }

        String mostProductiveDay = "";
        int value = 0;
        // The strict > keeps the first maximum in HashMap order. A day needs a total above 0 to be
        // picked, so with no positive totals the value shows an empty day and 0 pages.
        for (String day : pagesPerDay.keySet()) {
            if(Integer.parseInt(pagesPerDay.get(day)) > value){
                mostProductiveDay = day;
                value = Integer.parseInt(pagesPerDay.get(day));
            }
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Best day");
        statisticData.put("DESCRIPTION", "Your most productive day.");
        statisticData.put("VALUE", mostProductiveDay + "\n(" + value +" pages)");
        return statisticData;
    }


    //Get the author with the most books
    private HashMap<String, String> mostReadAuthor(){

        HashMap<String, Integer> authorReads = new HashMap<>();
        int total = 0;

        //Count the books for each author
        for (BookInstance book : bookInstances) {
            if( authorReads.containsKey(book.getBookAuthor())) {
                total = authorReads.get(book.getBookAuthor()) + 1;
                authorReads.put(book.getBookAuthor(), total);
            }else{
                authorReads.put(book.getBookAuthor(), 1);
            }
        }

        //Find out which author has the most reads
        String favAuthor = "";
        int value = 0;
        for (String author : authorReads.keySet()) {
            if(authorReads.get(author) > value){
                favAuthor = author;
                value = authorReads.get(author);
            }
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Favorite author");
        statisticData.put("DESCRIPTION", "Your most popular author.");
        statisticData.put("VALUE", favAuthor);

        return statisticData;
    }


    //Shortest finished book
    private HashMap<String, String> shortestBook(){

        // Starts from a large sentinel so any finished book shorter than it replaces it. If no
        // book is finished, the value stays an empty string.
        int pages = 9999999;
        String shortestBook = "";

        for (BookInstance book : bookInstances) {
            // Finished means pages read are at least the total pages, the same test totalBooksRead
            // uses.
            if(book.getPagesRead()>= Double.parseDouble(book.getTotalPages())){
                //if this book has less pages than current, change current
                if(Double.parseDouble(book.getTotalPages()) < pages){
                    // The page count is truncated to int, both for display and for later
                    // comparisons. Example: 250.7 becomes 250.
                    pages = (int)Double.parseDouble(book.getTotalPages());
                    shortestBook = book.getBookTitle() + "\n(" + pages +" pages)";

                }
            }
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Shortest book");
        statisticData.put("DESCRIPTION", "The shortest book read.");
        statisticData.put("VALUE", shortestBook);

        return statisticData;
    }

    //Longest finished book
    private HashMap<String, String> longestBook(){

        // Starts at 0, so only a finished book with a positive page count can be chosen; otherwise
        // the value stays empty. Because the test is strict, a tie keeps the first book met.
        int pages = 0;
        String longestBook = "";

        for (BookInstance book : bookInstances) {
            if(book.getPagesRead()>= Double.parseDouble(book.getTotalPages())){
                //if this book has more pages than current, change current
                if(Double.parseDouble(book.getTotalPages()) > pages){
                    pages = (int)Double.parseDouble(book.getTotalPages());
                    longestBook = book.getBookTitle() + "\n(" + pages +" pages)";
                }
            }
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Longest book");
        statisticData.put("DESCRIPTION", "The longest book read.");
        statisticData.put("VALUE", longestBook);

        return statisticData;
    }


    //Get number of books completed
    private HashMap<String, String> totalBooksRead(){

        int total = 0;

        for (BookInstance book : bookInstances) {
            // Books with more pages read than their total also count as finished.
            if(book.getPagesRead()>= Double.parseDouble(book.getTotalPages())){
                total += 1;
            }
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Total books");
        statisticData.put("DESCRIPTION", "The total number of books read.");
        statisticData.put("VALUE", "" + total);

        return statisticData;
    }

    //Total pages read
    private HashMap<String, String> totalPagesRead(){

        int total = 0;

        for (BookInstance book : bookInstances) {
            // Adds the pages read of every book, including partial progress on unfinished ones.
            total += book.getPagesRead();
        }

        HashMap<String, String> statisticData = new HashMap<>();
        statisticData.put("TITLE", "Total pages");
        statisticData.put("DESCRIPTION", "The total number of pages read.");
        statisticData.put("VALUE", "" + total);

        return statisticData;
    }


}
