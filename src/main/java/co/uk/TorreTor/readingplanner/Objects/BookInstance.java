package co.uk.TorreTor.readingplanner.Objects;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class BookInstance implements Serializable {

    /* string relationship identifiers */
    private String instanceIdentifier;  // the identifier for this instance of a book that is attached to a user.
    private String googleIdentifier; // the inherent identifier for the book as per the google books API
    private String userIdentifier; // stores the identifier for the user that has this book instance in their readingList.

    /* book attributes */
    private String bookTitle; // Book Title;
    private String bookSeries; //book series.
    private String bookAuthor; // take for provision as books may have more than one author
    private String bookGenre; // book genre
    private String totalPages; // Total Pages
    private String imageURL; // the url of the cover image
    private String description; // book description
    private double averageRating; // On a scale of 1-5 as per the google rating.
    private double bookRating; //The readers rating of the book out of 5
    private boolean customImage;
    private double bookCawpileRating; //Cawpile rating of the book out of 10.

    /* book loan information */
    private String bookLoanee; // put the persons name who you lent the book to here.

    /* object specific attributes */
    private String planningMethod;
    private String planningExtra; // nature of the extra planning method should be defined by this extra
    private String startingPage; //starting page
    private ArrayList<ProgressItem> progress = new ArrayList<>();


    /*** This is the definition of a book and should be used for tracking book progress ; */
    public BookInstance(){ }

    public BookInstance(String userIdentifier, String googleIdentifier, String newTitle, String newAuthor, String totalPages) {

        this.setGoogleIdentifier(googleIdentifier); // set identifiers
        this.setBookTitle(newTitle); // set title
        this.setBookAuthor(newAuthor);
        this.setTotalPages(totalPages); // set pages
        // A fresh random instance identifier is made on every construction, so adding the same
        // Google book twice gives two separate instances.
        this.setInstanceIdentifier(UUID.randomUUID().toString());
        this.setUserIdentifier(userIdentifier); // attach the user identifier
    }

    /*** Setter Methods */

    /*** Set Book Title. */
    public BookInstance setBookTitle(String bookTitle) {
        // set Book Title!
        this.bookTitle = bookTitle;
        return this;
    }
    /*** Send identifiers for later loading */
    public BookInstance setGoogleIdentifier(String googleIdentifier) {
        this.googleIdentifier = googleIdentifier;
        return this;
    }
    public BookInstance setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
        return this;
    }
    public BookInstance setInstanceIdentifier(String instanceIdentifier) {
        this.instanceIdentifier = instanceIdentifier;
        return this;
    }
    public BookInstance setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
        return this;
    }

    /*** Set Total Pages */
    public BookInstance setTotalPages(String pages) {
        // non-numeric page counts are stored as "0"
        try {
            // Parsing and re-printing normalises the count, e.g. "0320" becomes "320". Null,
            // blank, "320 pages" or a value beyond int range are stored as "0".
            this.totalPages = ""+Integer.parseInt(pages);
        } catch (NumberFormatException e){
            this.totalPages = "0";
        }
        return this;
    }

    /*** URL of the cover image */
    public BookInstance setImageURL(String imageURL) {
        // holds the value for the cover of this book
        this.imageURL = imageURL;
        return this;
    }

    /* Method of planning, a user can get this book to pick an approach of reading*/
    public BookInstance setPlanningMethod(String planningMethod) {
        // text descriptor of the planning approach selected for this book
        this.planningMethod = planningMethod;
        return this;
    }

    public BookInstance setPlanningExtra(String planningExtra) {
        // Extra planning method, nature should be defined by extra.
        this.planningExtra = planningExtra;
        return this;
    }

    public void setStartingPage(String page) {
        // starting page given by the user from which the planning is taken.
        try {
            // Same normalisation as total pages: anything that is not a plain int is stored as
            // "0".
            this.startingPage = ""+Integer.parseInt(page);
        } catch (NumberFormatException e){
            this.startingPage = "0";
        }
    }

    public void setBookLoanee(String bookLoanee) {
        this.bookLoanee = bookLoanee;
    }
    public void setBookGenre(String bookGenre) {
        this.bookGenre = bookGenre;
    }
    public void setBookSeries(String bookSeries) {
        this.bookSeries = bookSeries;
    }
    /**
     * Replaces the list reference; a null list here makes the add, remove and lookup methods
     * throw.
     */
    public void setProgress(ArrayList<ProgressItem> progress) { this.progress = progress; }
    public void setAverageRating(double averageRating) { this.averageRating = averageRating; }

    /* methods to add and remove progress instances */
    public BookInstance addProgressItem(ProgressItem progressItem) {
        // use this method to add reading instances.

        // if this progress item has already been added then move it to the end
        if (this.progress.contains(progressItem)){
            // contains and remove match by object identity, since ProgressItem does not override
            // equals. A different object carrying the same progress identifier is appended as a
            // second entry rather than moved.
            this.progress.remove(progressItem);
        }
        // add the progress item
        this.progress.add(progressItem);

        return this;

    }
    /* methods to add and remove progress instances */
    public BookInstance removeProgressItem(String progressIdentifier) {
        // use this method to remove reading instances.
        ProgressItem removeItem = null; // placeholder to prevent concurrent modification exceptions

        // Every item must have a non-null progress identifier or equals throws. If several share
        // the identifier the last one wins and only that one is removed; an unknown identifier
        // leaves the list as is.
        for (ProgressItem pi : this.progress){
            if (pi.getProgressIdentifier().equals(progressIdentifier)){
                removeItem = pi;
            }
        }
        // if we have a progress item to remove
        if (removeItem != null){
            this.progress.remove(removeItem);
        }
        return this;

    }

    /*** GETTER METHODS */
    public String getInstanceIdentifier() { return this.instanceIdentifier; }
    public String getUserIdentifier() { return this.userIdentifier; }
    public String getGoogleIdentifier() { return this.googleIdentifier; }
    public String getBookTitle() { return this.bookTitle; } // Get Book Title
    public String getBookAuthor() { return this.bookAuthor; } // Get Book Author
    public String getTotalPages() {
        try {
            // Re-parsed on read as well, so a null or non-numeric value held in the field reads as
            // "0".
            return ""+Integer.parseInt(this.totalPages);
        } catch (NumberFormatException e){
            return "0";
        }
    }
    public String getImageURL() { return imageURL; } // return the url for the image for this book
    public String getPlanningMethod() { return planningMethod; } // Get Planning Method!
    public String getPlanningExtra() { return planningExtra; } // Get Planning Extras!
    public ArrayList<ProgressItem> getProgress() { return progress; } // Get the progress details!
    public String getStartingPage() { try {
        // Same read-side normalisation as getTotalPages.
        return ""+Integer.parseInt(startingPage);
    } catch (NumberFormatException e){
        return "0";
        } }


    public String getBookLoanee() { return bookLoanee; }
    public String getBookGenre() { return bookGenre; }
    public String getBookSeries() { return bookSeries; }

    /** returns an instance of a progress item specified by the provided identifier. */
    public ProgressItem getProgressItem(String progressItemIdentifier) { // get the progress item from the reading instance
        // work through the progress items in this book until a match is found.
        for (final ProgressItem pi : progress){
            // Returns the first match, whereas removeProgressItem removes the last; null when
            // nothing matches.
            if (pi.getProgressIdentifier().equals(progressItemIdentifier)){
                return pi;
            }
        }
        return null; // if no progress item found then return null;
    }

    public double getAverageRating() { return this.averageRating; } /* the average rating as per the google rating.*/

    /* computation of methods to describe the current reading state/projected reading state */
    @Exclude
    public Double getPagesRead(){
        //returns the current number of pages that you have read.
        Double pagesRead = 0.0;
        for (final ProgressItem pi : progress){
            // Each todaysProgress must be a number string; a null or non-numeric entry throws and
            // aborts the whole sum. Example: "12" and "7.5" give 19.5.
            pagesRead = pagesRead + Double.parseDouble(pi.getTodaysProgress()); // this needs to be parsed
        }
        return pagesRead;
    }

    @Exclude
    /** returns a ProgressItem reflecting todays progress */
    public ProgressItem getTodaysProgressItem(){
        
        /* begin process of searching for a progress item that matches today. */
        ProgressItem todaysProgress = null;
        // get todays date stamp
        Calendar c = Calendar.getInstance();
        // Day and month carry no leading zeros, and Calendar.MONTH is zero-based, hence the +1.
        // The lookup below is an exact string comparison, so stored stamps must use this same
        // unpadded form.
        String todayStamp = c.get(Calendar.DAY_OF_MONTH)+"/"+(c.get(Calendar.MONTH)+1)+"/"+c.get(Calendar.YEAR);
        
        // begin the search for todays progress item
        todaysProgress = new ProgressItem(this.instanceIdentifier, this.googleIdentifier, "0", "", todayStamp);
        for (final ProgressItem progressItem : progress){
            if (progressItem.getDateStamp().equals(todayStamp)){
                todaysProgress = progressItem;
            }
        }
        
        return todaysProgress;
        
    }

    @Exclude
    /** returns the ProgressItem with the latest date stamp */
    public ProgressItem getLatestProgressItem(){
        // The dd/MM/yyyy pattern below also parses unpadded stamps such as those built in
        // getTodaysProgressItem, because numeric fields are read regardless of digit count.
        // Returns null for an empty list.
        ProgressItem latestProgressItem = null;

        // format used to compare the date stamps.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        // begin the search for the latest progress item
        for (final ProgressItem progressItem : progress){

            try {
                // The first item is taken without parsing its stamp. Later items replace it only
                // when both stamps parse and the new one is strictly later, so ties keep the
                // earlier list position.
                if (latestProgressItem != null) {

                    Date latestDate = sdf.parse(latestProgressItem.getDateStamp());
                    Date evaluatedDate = sdf.parse(progressItem.getDateStamp());

                    if (evaluatedDate.after(latestDate)) {

                        // make this our new most recently encountered date.
                        latestProgressItem = progressItem;

                    }
                } else {
                    // make this our new most recently encountered date.
                    latestProgressItem = progressItem;
                }
            } catch (Exception e){
                // A stamp that fails to parse, including a null one, skips that item.
                continue;
            }
        }
        return latestProgressItem;
    }

    /* add a description to the reading book */

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public boolean isCustomImage() {
        return customImage;
    }

    public void setCustomImage(boolean customImage) {
        this.customImage = customImage;
    }

    public double getBookRating() {
        return this.bookRating;
    }
    public void setBookRating(double bookRating) { this.bookRating = bookRating; }

    public double getBookCawpileRating() { return bookCawpileRating; }
    public void setBookCawpileRating(double bookCawpileRating) { this.bookCawpileRating = bookCawpileRating; }
}
