package co.uk.TorreTor.readingplanner.Objects;

import android.content.Context;
import android.util.Log;

import co.uk.TorreTor.readingplanner.Goodreads.Objects.OAuthParameters;
import co.uk.TorreTor.readingplanner.UI.ReadingList;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A player profile saved to Firebase under its firebaseIdentifier. Total experience is
 * userExperience plus the parsed bonusExperience, and it drives the level curve below.
 */
public class User implements Serializable {

    /* Goodreads information regarding the user. */
     private OAuthParameters goodReadsAuth; // user preferences for accessing goodreads.

    /* Firebase Data Attributes (Were saved to firebase) */
    private String firebaseIdentifier; // firebase identifier of the user.
    private String name; // store name of user
    private String email; // store email of user
    /**
     * Kept as text; null or non-numeric content counts as 0 wherever it is parsed.
     */
    private String bonusExperience; // bonus experience stored as a string.
    private int readingStreak; // current reading streak
    private ArrayList<String> bookInstances = new ArrayList<>(); // container for book instances.
    private ArrayList<String> groupMemberships = new ArrayList<>(); //container for group memberships.
    private boolean contributor = false;

    /* Utility attributes */
    private int userExperience; // experience earned by the user.
    private int linearIncrease = 500; // assessed at 500
    /**
     * Experience needed to reach level L is 500*(L-1) + 50*(L-1)^2. Level 2 needs 550, level 3
     * needs 1200 and level 4 needs 1950.
     */
    private int exponentialIncrease = 50; // quadratic factor of the level curve.

    /* Set up constructor methods */
    public User(){

    }

    /* Goodreads functionality */
    public OAuthParameters getGoodReadsAuth(){ return goodReadsAuth; }
    public void setGoodReadsAuth(OAuthParameters auth){ goodReadsAuth = auth;}

    /* Methods to instantiate link to firebase */
    public User attachToFirebase(String firebaseIdentifier) {
        this.firebaseIdentifier = firebaseIdentifier;
        return this;
    }

    /**
     * @brief Method that is set up to add experience to the user
     * @return this user
     */
    @Exclude
    public User addExperience(double experienceGain, boolean displayXp, Context context) {
        /* include a prompt that a certain amount of experience has been awarded; pop up a prompt */
        if (displayXp) {
            // The displayed amount is truncated toward zero.
            ReadingList.displayXpGain((int) experienceGain, context);
        }

        // The sum is taken in double and then truncated, e.g. 10 + 2.7 stores 12.
        this.userExperience = (int) (userExperience + experienceGain);
        return this;
    }
    @Exclude
    public User addBonusExperience(int xp, boolean displayXp, Context context) {

        if (displayXp) {
            ReadingList.displayXpGain(xp, context);
        }
        int xpValue = 0;
        try {
            xpValue = Integer.parseInt(bonusExperience) + xp;
        } catch (Exception e){
            // A null or non-numeric stored bonus is treated as 0, so the result is just xp.
            xpValue =  xp;
        }
        this.bonusExperience = xpValue+"";
        return this;
    }

    @Exclude
    public User removeExperience(double experienceLoss, boolean displayXp, Context context) {

        if (displayXp) {
            ReadingList.displayXpGain(-(int) experienceLoss, context);
        }
        // Can go negative; getUserLevel then stays at 1.
        this.userExperience = (int) (userExperience - experienceLoss);
        return this;
    }

    public User setBonusExperience(String experience) {

        /* stored as given; parsed when the experience is evaluated. */
        this.bonusExperience = experience;
        return this;
    }

    @Exclude
    public User resetExperience(){

        this.userExperience = 0;

        return this;
    }

    /**
     * Replaces the list reference; passing null makes add and remove throw.
     */
    public User setBookInstances(ArrayList<String> bookInstances) {
        this.bookInstances = bookInstances;
        return this;
    }

    public User addBookInstance(String bookInstance) {
        // Identifiers are kept unique; removeBookInstance drops at most one occurrence.
        if (!this.bookInstances.contains(bookInstance)){
            this.bookInstances.add(bookInstance);
        }
        return this;
    }

    public User removeBookInstance(String bookInstance) {

        Log.d("USER_DETAIL", this.bookInstances.size()+" books.");
        Log.d("UPDATE_USER", "Remove book "+bookInstance);
        this.bookInstances.remove(bookInstance);
        Log.d("USER_DETAIL", this.bookInstances.size()+" books.");
        return this;
    }

    public User setGroupMemberships(ArrayList<String> groupMemberships) {
        this.groupMemberships = groupMemberships;
        return this;
    }

    public User addGroupMembership(String groupIdentifier) {
        Log.d("GROUPS", groupMemberships +"  groups.");
        Log.d("GROUPS", "Add group "+groupIdentifier);
        // Memberships are kept unique the same way as book instances.
        if (!this.groupMemberships.contains(groupIdentifier)){
            this.groupMemberships.add(groupIdentifier);
        }
        return this;
    }

    public User removeGroupMembership(String groupIdentifier) {
        this.groupMemberships.remove(groupIdentifier);
        return this;
    }

    /* set up user for connection to firebase */
    public void setName(String name){
        this.name = name;
    }

    public void setEmail(String email){
        this.email = email;
    }


    /* accessor methods */
    public String getFirebaseIdentifier() { return this.firebaseIdentifier; }// store identifier linked to firebase.
    public int getUserExperience() {
        return this.userExperience;
    }
    public ArrayList<String> getBookInstances() {
        return bookInstances;
    }
    public ArrayList<String> getGroupMemberships() { return groupMemberships; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getBonusExperience() {
        return bonusExperience;
    }

    /* experience guard methods */
    @Exclude
    private int parseBonusExperience() {
        int bonusXpParsed = 0; // store bonus xp here
        try { /* see if there is any bonus xp*/
            // Integer.parseInt throws NumberFormatException for null too, so a missing bonus
            // yields 0.
            bonusXpParsed = Integer.parseInt(bonusExperience);
        } catch (NumberFormatException e){
            /* its just that there is currently no bonus experience; the user hasn't completed loads of challenges yet. */
        }

        return bonusXpParsed;
    }

    @Exclude
    public int getUserLevel() {

        /* attributes we may need for the user level */
        int userLevel = 1; // user level established by the situated x^2 function

        /* compute the user level */
        int totalExperience = this.userExperience + parseBonusExperience();
        // The level is the highest L whose threshold is strictly below total experience, never
        // less than 1. Example: 550 stays at level 1 and 551 reaches level 2. Zero or negative
        // experience gives level 1.
        int levelX = 1;

        /* iterate over levels until we get a level that is within this range */
        while (((levelX-1)*linearIncrease)+(exponentialIncrease*(levelX-1)*(levelX-1)) < totalExperience) {

            // if the experience at this level is less than the total we can proceed to the next level of experience
            userLevel = levelX;
            levelX++; // if there is no room for experience then go to the next level

        }

        /* return the users level */
        return userLevel;
    }

    @Exclude
    public int getOutstandingExperience() {

        /* attributes we may need for the user level */
        int userLevel = getUserLevel();
        int totalExperience = this.userExperience + parseBonusExperience();

        // Experience earned past the current level's threshold, e.g. 700 total at level 2 leaves
        // 700 - 550 = 150. Because the thresholds are strict, exactly 550 gives level 1 with 550
        // outstanding, equal to its goal.
        return totalExperience - (((userLevel-1)*linearIncrease)+(exponentialIncrease*(userLevel-1)*(userLevel-1)));
    }

    @Exclude
    public int getExperienceGoal(){

        int userLevel = getUserLevel();
        // Width of the current level: 500 + 50*(2L-1). That is 550 for level 1, 650 for level 2
        // and 750 for level 3.
        return ((userLevel*linearIncrease)+(exponentialIncrease*userLevel*userLevel)) - (((userLevel-1)*linearIncrease)+(exponentialIncrease*(userLevel-1)*(userLevel-1)));
    }

    public boolean getContributor() { return contributor; }

    public int getReadingStreak() {
        return readingStreak;
    }

    public void setReadingStreak(int readingStreak) {
        this.readingStreak = readingStreak;
    }
}
