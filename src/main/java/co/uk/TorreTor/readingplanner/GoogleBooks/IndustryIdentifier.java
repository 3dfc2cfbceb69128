package co.uk.TorreTor.readingplanner.GoogleBooks;

/**
 * One identifier of a volume, such as type "ISBN_10" with its number. The getter is spelled
 * getIdentifer, as GoogleBooks calls it, while the field follows the reply's "identifier".
 */
public class IndustryIdentifier {
    String type;
    String identifier;

    public String getType() {
        return type;
    }

    public String getIdentifer() {
        return identifier;
    }
}
