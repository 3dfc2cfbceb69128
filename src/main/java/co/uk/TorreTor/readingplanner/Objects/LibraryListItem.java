/*
 * Wraps a BookInstance as a list entry tagged with a type string; the only constructor tags it as
 * a book, and getBookItem releases the instance only when asked for that same type.
 */
package co.uk.TorreTor.readingplanner.Objects;

public class LibraryListItem {

    // item type definitions
    public static String bookType = "BOOK_TYPE";
    public static String challengeType = "CHALLENGE_TYPE";
    public static String groupBookType = "GROUP_BOOK_TYPE";
    public static String advertType = "ADVERT_TYPE";

    private BookInstance bookInstance;
    private String itemType;

    public LibraryListItem(BookInstance bookInstance) {
        this.bookInstance = bookInstance;
        this.itemType = bookType;
    }

    public String getItemType() { return this.itemType; }
    /**
     * Any other type string, such as challengeType, yields null, so callers must check or handle
     * it.
     */
    public BookInstance getBookItem(String desiredItemType) {
        if (itemType.equals(desiredItemType)){
            return this.bookInstance;
        } else {
            return null;
        }
    }
}
