package co.uk.TorreTor.readingplanner.Objects;

import java.io.Serializable;
import java.util.UUID;

/**
 * One reading entry for a book instance. The no-argument constructor leaves every field null,
 * including the progress identifier that BookInstance lookups call equals on.
 */
public class ProgressItem implements Serializable {

    // identifiers
    private String progressIdentifier; // custom made using random uuid
    private String instanceIdentifier; // book instance to whom this progress item relates.
    private String googleIdentifier; // global identifier of the book
    /**
     * Kept as text but summed by BookInstance.getPagesRead with Double.parseDouble, so it must
     * hold a number.
     */
    private String todaysProgress; // progress as per the number of pages read
    private String comments; // mini comment as per progress item
    /**
     * Matched as an exact string against the unpadded stamp in BookInstance.getTodaysProgressItem,
     * and parsed as dd/MM/yyyy in getLatestProgressItem.
     */
    private String dateStamp; // day/month/year

    //constructor
    public ProgressItem(){}

    /**
     * Each construction gets a new random identifier. There is no setter, so it changes only
     * through deserialisation.
     */
    public ProgressItem(String bookInstanceIdentifier, String googleIdentifier, String todaysProgress, String comments, String date) {

        /* Set progress item */
        this.progressIdentifier = UUID.randomUUID().toString();

        // set progress item attributes.
        this.instanceIdentifier = bookInstanceIdentifier;
        this.googleIdentifier = googleIdentifier;
        this.todaysProgress = todaysProgress;
        this.comments = comments;
        this.dateStamp = date;

    }
    /* modifier methods */
    public void setDateStamp(String dateStamp) { this.dateStamp = dateStamp; }
    public void setTodaysProgress(String todaysProgress) { this.todaysProgress = todaysProgress; }
    public void setComments(String comments) { this.comments = comments; }
    /* return instance attributes */
    public String getProgressIdentifier() { return this.progressIdentifier; }
    public String getInstanceIdentifier() { return this.instanceIdentifier; }
    public String getGoogleIdentifier() { return this.googleIdentifier; }
    public String getTodaysProgress() { return this.todaysProgress; }
    public String getComments() { return this.comments; }
    public String getDateStamp() { return this.dateStamp; }

}
