package co.uk.TorreTor.readingplanner.GoogleBooks;

/**
 * One identifier of a volume, such as type "ISBN_10" with its number.
 */
public class IndustryIdentifier {
    String type;
    String identifier;

    public String getType() {
        return type;
    }

    public String getIdentifier() {
        return identifier;
    }
}
