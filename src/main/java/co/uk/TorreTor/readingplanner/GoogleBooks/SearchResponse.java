package co.uk.TorreTor.readingplanner.GoogleBooks;

/**
 * Top level of a Google Books volumes reply. items is null when the reply has none.
 */
public class SearchResponse {
    Item[] items;

    public Item[] getItems() {
        return items;
    }
}
